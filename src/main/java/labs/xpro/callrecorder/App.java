package labs.xpro.callrecorder;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;

import labs.xpro.callrecorder.content.Provider;

public class App extends Application
{
	public static final boolean ENABLE_LICENSING_CHECK=true;
	public static final String TAG=Application.class.getSimpleName();
	public static final boolean FULL_VERSION=true;
	public static final boolean WRITE_LOG_TO_FILE=false;
	public static final boolean PRINT_LOGCAT=false;
	public static final String apkVersionName="2.0";
	public static final boolean DELETE_ACTUAL_FILES=true;
	/**
	 * Returns the application context once onCreate has run. Before that it tries a bare App, and
	 * if that yields no context it falls back to CallStateReceiver.context, which may also be
	 * null.
	 */
	public static Context getContext()
	{
		if (instance==null)
		{
			instance=new App();
		}
		Context context=null;
		try
		{
			if (instance!=null)
			{
				context=instance.getApplicationContext();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (context==null)
		{
			context=CallStateReceiver.context;
		}
		return context;
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Kept so getContext can hand out this instance's application context from static code.
		instance=this;
	}

	private static App instance;

	/**
	 * Reads voice-note files from the home directory and bulk inserts only those the provider does
	 * not already hold; files whose parsing throws FileNotFoundException are skipped.
	 */
	private void importVoiceNotesFromSDCard()
	{
		File home=new File(RecorderDelegate.homeDirPath);
		File[] voiceNoteFiles=home.listFiles(new VoiceNotesFilefilter());
		// listFiles returns null when the directory is missing or unreadable
		if (voiceNoteFiles==null)
		{
			voiceNoteFiles=new File[0];
		}
		ArrayList<VoiceNoteItem> voiceNoteList=new ArrayList<VoiceNoteItem>();
		for (File file : voiceNoteFiles)
		{
			try
			{
				VoiceNoteItem voiceNote=VoiceNoteItem.parseFromFileName(file.getAbsolutePath());
				// import only the notes not yet present in the provider
				if (!voiceNote.isPresentInProvider(App.this.getApplicationContext()))
				{
					voiceNoteList.add(voiceNote);
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		ContentValues[] bulkInsertValues=new ContentValues[voiceNoteList.size()];
		for (int i=0;i < bulkInsertValues.length;i++)
		{
			try
			{
				bulkInsertValues[i]=voiceNoteList.get(i).toContentValues();
				Log.v(TAG,voiceNoteList.get(i).filePath + " import attempting from SDCard");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		// No provider call is made when nothing new was found.
		if (bulkInsertValues.length > 0)
		{
			App.this.getApplicationContext().getContentResolver().bulkInsert(Provider.VOICE_NOTES_URI,
					bulkInsertValues);
		}
		Log.v(TAG,"Imported Voice Notes From SD Card");
	}

	/**
	 * Inserts count generated notes; note j gets duration j * 1000, so note 3 gets 3000. Any
	 * exception outside the per-item conversion stops the whole batch.
	 */
	private void addTestVoiceNotesToProvider(int count)
	{
		try
		{
			ArrayList<VoiceNoteItem> voiceNoteList=new ArrayList<VoiceNoteItem>();
			for (int j=0;j < count;j++)
			{
				String fileName="testVoiceNote_" + j + ".3gp123123";
				VoiceNoteItem voiceNote=new VoiceNoteItem();
				voiceNote.filePath=RecorderDelegate.homeDirPath + fileName;
				voiceNote.date=new Date(2011 - 1900,2,23,1,4);
				voiceNote.duration=j * 1000;
				voiceNote.number=fileName;
				voiceNoteList.add(voiceNote);
			}
			ContentValues[] bulkInsertValues=new ContentValues[voiceNoteList.size()];
			for (int i=0;i < bulkInsertValues.length;i++)
			{
				try
				{
					bulkInsertValues[i]=voiceNoteList.get(i).toContentValues();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			Log.e(TAG," Adding " + bulkInsertValues.length + " test voiceNotes to content provider");
			// Stays 0 when count is 0 or less, since no insert is made.
			int bulkCount=0;
			if (bulkInsertValues.length > 0)
			{
				bulkCount=App.this.getApplicationContext().getContentResolver().bulkInsert(Provider.VOICE_NOTES_URI,
						bulkInsertValues);
			}
			Log.e(TAG,"Added " + bulkCount + " by voice Notes To DB");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs the 100-note insert off the main thread.
	 */
	private class AddTestVoiceNotesToProviderTask extends AsyncTask<Void,Integer,Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			addTestVoiceNotesToProvider(100);
			return null;
		}
	}

	/**
	 * The location of your application on Android Market.
	 *
	 * @return an intent that opens the application's market page
	 */
	public static Intent getIntentToShowAppInMarket()
	{
		Intent intent=new Intent(Intent.ACTION_VIEW);
		intent.setData(
		Uri.parse("market://search?q=" + "pname:labs.xpro.callrecorder"));
		return intent;
	}

	private static final String CHECKED_FOR_IMPORT_FROM_FS="checked_for_imported_from_fs";
}
