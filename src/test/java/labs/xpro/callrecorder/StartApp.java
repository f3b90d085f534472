/*
 * Starts the app the way the launcher would, under Robolectric, and prints what the list screen
 * shows. It resolves the launcher activity from the package manager's launch intent and drives it
 * through setup. It then waits until background AsyncTasks and the results they post to the main
 * looper have finished. Only then does it read the title, every laid-out row and the footer text.
 */
package labs.xpro.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on Robolectric as the host does: the manifest's launcher activity, with its App
 * and provider, then prints what the list screen shows. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	/** Runs the main looper until the AsyncTasks' threads and the posted results are done. */
	static void settle() throws InterruptedException
	{
		// The cast lets the loop ask how many tasks are running and how many are queued.
		ThreadPoolExecutor pool=(ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
		do
		{
			// Idling runs every message posted so far, and the sleep gives pool threads time to
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			// The loop repeats because results posted while idling can start new tasks or post
			// more messages, so one pass is not enough.
			Thread.sleep(10);
		}
		while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle());
	}

	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception
	{
		Context context=RuntimeEnvironment.getApplication();
		Intent intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent's component names the launcher class, and Class.forName turns that
		// name into the class that buildActivity needs; this unchecked cast is why the annotation
		// is present.
		Class<? extends Activity> launcher=(Class<? extends Activity>)Class.forName(intent.getComponent().getClassName());
		Activity activity=Robolectric.buildActivity(launcher,intent).setup().get();
		settle();
		return activity;
	}

	static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception
	{
		Activity activity=launch();
		ListView list=activity.findViewById(android.R.id.list);
		System.out.println("== " + activity.getTitle());
		// getChildCount counts only the rows that have been laid out, not every item in the
		// adapter.
		for (int i=0;i < list.getChildCount();i++)
		{
			View row=list.getChildAt(i);
			// The subject column prints the field's hint rather than its text.
			System.out.println(text(row,R.id.voice_note_title) + " | " + text(row,R.id.voice_note_timestamp) + " | "
					+ text(row,R.id.voice_note_duration) + " | "
					+ ((TextView)row.findViewById(R.id.voice_note_subject)).getHint());
		}
		// The footer is looked up from the whole window, not from the list.
		System.out.println(text(activity.getWindow().getDecorView(),R.id.listFooterTextView));
	}
}
