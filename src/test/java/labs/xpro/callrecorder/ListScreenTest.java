package labs.xpro.callrecorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import labs.xpro.callrecorder.content.Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest
{
	Context app;

	@Before
	public void setUp()
	{
		app=RuntimeEnvironment.getApplication();
		cleanHome();
	}

	/** The home folder is static and outlives each test's application: empty it. */
	static void cleanHome()
	{
		File home=new File(RecorderDelegate.homeDirPath);
		home.mkdirs();
		for (File file : home.listFiles())
		{
			file.delete();
		}
	}

	/** A one-second WAV of the number, minutesAgo old, with a provider row when listed. */
	static String recording(String number, int minutesAgo, boolean listed) throws Exception
	{
		String path=RecorderDelegate.homeDirPath + VoiceNoteItem.EncodePhoneNumberForFS(number) + "_" + minutesAgo + ".wav";
		WaveFileWriter writer=new WaveFileWriter(path,8000,(short)16,(short)1);
		writer.writeData(new short[8000],8000);
		writer.close();
		new File(path).setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),new ShadowMediaPlayer.MediaInfo(125000,0));
		if (listed)
		{
			VoiceNoteItem.parseFromFileName(path).insertToContentProvider(RuntimeEnvironment.getApplication());
		}
		return path;
	}

	VoiceNotesListActivity open() throws Exception
	{
		return (VoiceNotesListActivity)StartApp.launch();
	}

	static ListView list(VoiceNotesListActivity activity)
	{
		return activity.getListView();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ArrayList<String> titles(AlertDialog dialog)
	{
		ArrayList<String> titles=new ArrayList<String>();
		ListAdapter adapter=dialog.getListView().getAdapter();
		for (int i=0;i < adapter.getCount();i++)
		{
			Object item=adapter.getItem(i);
			titles.add(item instanceof MenuItem ? ((MenuItem)item).getTitle().toString() : item.toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the action from its context menu. */
	static void action(VoiceNotesListActivity activity, int position, String title) throws Exception
	{
		list(activity).getChildAt(position).performLongClick();
		AlertDialog menu=dialog();
		shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
		StartApp.settle();
	}

	/** Picks the title from the options menu, without waiting for what it starts. */
	static void select(VoiceNotesListActivity activity, String title)
	{
		RoboMenu menu=new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,menu.findMenuItem(title));
	}

	/** Picks the title from the options menu. */
	static void option(VoiceNotesListActivity activity, String title) throws Exception
	{
		select(activity,title);
		StartApp.settle();
	}

	static void press(AlertDialog dialog, int button) throws Exception
	{
		dialog.getButton(button).performClick();
		StartApp.settle();
	}

	Cursor row(String path)
	{
		Cursor cursor=app.getContentResolver().query(Provider.VOICE_NOTES_URI,null,"file_path=?",new String[]{path},null);
		cursor.moveToFirst();
		return cursor;
	}

	static String column(Cursor cursor, String name)
	{
		return cursor.getString(cursor.getColumnIndex(name));
	}

	Intent started()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startListsRecordingsNewestFirstWithFooter() throws Exception
	{
		recording("2125550123",30,true);
		String heard=recording("2125550199",5,true);
		VoiceNoteItem.getFromProvider(heard,app).setUnread(false,app);

		VoiceNotesListActivity activity=open();

		ListView list=list(activity);
		assertEquals(2,list.getChildCount());
		View newest=list.getChildAt(0), older=list.getChildAt(1);
		assertEquals("212-555-0199",StartApp.text(newest,R.id.voice_note_title));
		assertEquals("212-555-0123",StartApp.text(older,R.id.voice_note_title));
		assertEquals("02:05",StartApp.text(newest,R.id.voice_note_duration));
		assertEquals(VoiceNoteItem.EMPTY_SUBJECT,((TextView)newest.findViewById(R.id.voice_note_subject)).getHint());
		assertTrue(StartApp.text(newest,R.id.voice_note_timestamp).length() > 0);
		assertTrue(((ImageView)newest.findViewById(R.id.voice_note_flag_image)).getDrawable()!=null);
		TextView unheardTitle=older.findViewById(R.id.voice_note_title);
		assertEquals(Color.WHITE,unheardTitle.getCurrentTextColor());
		assertEquals(1,((Spanned)unheardTitle.getText()).getSpans(0,1,StyleSpan.class).length);
		assertEquals(Color.parseColor("#c0c0c0"),((TextView)newest.findViewById(R.id.voice_note_title)).getCurrentTextColor());
		String footer=StartApp.text(activity.getWindow().getDecorView(),R.id.listFooterTextView);
		assertTrue(footer,footer.matches("2 recordings \\(31 KB\\) , .*"));
		ProgressBar progress=activity.findViewById(R.id.listProgressBar);
		assertEquals(0,progress.getProgress());
		assertEquals(2,progress.getMax());
	}

	@Test
	public void tapPlaysTheRecordingAndMarksItHeard() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNotesListActivity activity=open();
		ListView list=list(activity);

		list.performItemClick(list.getChildAt(0),0,0);
		Intent intent=started();

		assertEquals(VoiceNotesPlayerActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent,0).activityInfo.name);
		ActivityController<VoiceNotesPlayerActivity> screen=Robolectric.buildActivity(VoiceNotesPlayerActivity.class,intent).setup();
		VoiceNotesPlayerActivity player=screen.get();
		ShadowMediaPlayer media=shadowOf(player.mediaPlayer);
		assertEquals(new File(path).getName(),player.getTitle().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED,media.getState());
		assertEquals(DataSource.toDataSource(path),media.getDataSource());
		assertEquals("0",column(row(path),"unread"));
		screen.destroy();
		assertEquals(ShadowMediaPlayer.State.END,media.getState());
	}

	@Test
	public void editSubjectStoresTagsAndRefusesAMissingFile() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Edit subject");
		((EditText)shadowOf(dialog()).getView()).setText("Budget call");
		press(dialog(),DialogInterface.BUTTON_POSITIVE);
		assertEquals("Budget call",column(row(path),"user_tags"));

		action(activity,0,"Edit subject");
		AlertDialog first=dialog();
		assertEquals("Budget call",((EditText)shadowOf(first).getView()).getText().toString());
		new File(path).delete();
		press(first,DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid subject, try different subject",ShadowToast.getTextOfLatestToast());
		assertNotSame(first,dialog());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void flagFromMenuOrImageIsStoredAndTinted() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Flag");
		assertEquals("[None, Favorite, Red, Blue, Green, Yellow, Orange]",titles(dialog()).toString());
		shadowOf(dialog()).clickOnItem(VoiceNoteItem.Flag.RED.ordinal());
		StartApp.settle();
		assertEquals("2",column(row(path),"flag"));
		ImageView flag=list(activity).getChildAt(0).findViewById(R.id.voice_note_flag_image);
		assertEquals(new android.graphics.PorterDuffColorFilter(Color.RED,android.graphics.PorterDuff.Mode.SRC_ATOP),flag.getColorFilter());

		flag.dispatchTouchEvent(MotionEvent.obtain(0,0,MotionEvent.ACTION_UP,1,1,0));
		shadowOf(dialog()).clickOnItem(VoiceNoteItem.Flag.FAVORITE.ordinal());
		StartApp.settle();
		assertEquals("1",column(row(path),"flag"));
	}

	@Test
	public void renameMovesFileAndRowAndRefusesABadName() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Rename file");
		((EditText)shadowOf(dialog()).getView()).setText("budget.wav");
		press(dialog(),DialogInterface.BUTTON_POSITIVE);
		String renamed=RecorderDelegate.homeDirPath + "budget.wav";
		assertTrue(new File(renamed).exists());
		assertFalse(new File(path).exists());
		assertEquals(1,row(renamed).getCount());
		assertEquals(0,row(path).getCount());

		action(activity,0,"Rename file");
		AlertDialog first=dialog();
		((EditText)shadowOf(first).getView()).setText("missing/folder.wav");
		press(first,DialogInterface.BUTTON_POSITIVE);
		assertEquals("Invalid name, try different name",ShadowToast.getTextOfLatestToast());
		assertEquals("budget.wav",((EditText)shadowOf(dialog()).getView()).getText().toString());
		assertTrue(new File(renamed).exists());
	}

	@Test
	public void deleteAfterConfirmingRemovesFileRowAndEntry() throws Exception
	{
		String kept=recording("2125550123",30,true);
		String path=recording("2125550199",5,true);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Delete");
		assertEquals("Delete?",shadowOf(dialog()).getTitle());
		press(dialog(),DialogInterface.BUTTON_POSITIVE);

		assertFalse(new File(path).exists());
		assertEquals(0,row(path).getCount());
		assertEquals(1,list(activity).getAdapter().getCount());
		assertEquals("212-555-0123",StartApp.text(list(activity).getChildAt(0),R.id.voice_note_title));
		assertTrue(new File(kept).exists());
	}

	@Test
	public void detailsShowNumberSubjectDurationPathSizeAndNotes() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNoteItem item=VoiceNoteItem.getFromProvider(path,app);
		item.setSubject("Budget",app);
		item.saveText("Call back Monday",app);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Details");

		String details=shadowOf(dialog()).getMessage().toString();
		assertEquals("Details",shadowOf(dialog()).getTitle());
		for (String part : new String[]{"212-555-0123","Budget","02:05 (mm:ss)",path,"15 KB","Call back Monday"})
		{
			assertTrue(details,details.contains(part));
		}
	}

	@Test
	public void emailSendsRecordingAndNoteAndWarnsWhenLarge() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNoteItem.getFromProvider(path,app).saveTextToFile("Call back Monday");
		RandomAccessFile file=new RandomAccessFile(path,"rw");
		file.setLength(25 * 1024 * 1024);
		file.close();
		VoiceNotesListActivity activity=open();

		action(activity,0,"Email");

		Intent intent=started();
		assertEquals(Intent.ACTION_SEND_MULTIPLE,intent.getAction());
		ArrayList<Uri> streams=intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(new File(path)),streams.get(0));
		assertEquals(Uri.fromFile(new File(path + ".txt")),streams.get(1));
		assertEquals("Recording is more than 25MB large. Might not get sent!",ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void markHeardAndUnheardOfferOnlyTheOppositeState() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNotesListActivity activity=open();

		list(activity).getChildAt(0).performLongClick();
		assertFalse(titles(dialog()).contains("Mark unheard"));
		action(activity,0,"Mark heard");
		assertEquals("0",column(row(path),"unread"));

		list(activity).getChildAt(0).performLongClick();
		assertFalse(titles(dialog()).contains("Mark heard"));
		action(activity,0,"Mark unheard");
		assertEquals("1",column(row(path),"unread"));
	}

	@Test
	public void callDialsTheNumberAndClosesTheList() throws Exception
	{
		recording("+12125550123",5,true);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Call");

		Intent intent=started();
		assertEquals(Intent.ACTION_DIAL,intent.getAction());
		assertEquals("tel://+12125550123",intent.getDataString());
		assertTrue(activity.isFinishing());
	}

	/** A contacts provider that knows every number as contact 7, Ann. */
	public static class Contacts extends android.content.ContentProvider
	{
		public boolean onCreate()
		{
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			android.database.MatrixCursor cursor=new android.database.MatrixCursor(projection);
			cursor.addRow(new Object[]{projection[0].equals(ContactsContract.PhoneLookup._ID) ? "7" : "Ann"});
			return cursor;
		}

		public String getType(Uri uri)
		{
			return null;
		}

		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	@Test
	public void addToAddressBookWithoutContactAndViewContactWithOne() throws Exception
	{
		recording("2125550123",5,true);
		VoiceNotesListActivity activity=open();

		action(activity,0,"Add to address book");
		Intent add=started();
		assertEquals(Intent.ACTION_INSERT,add.getAction());
		assertEquals("2125550123",add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		Robolectric.setupContentProvider(Contacts.class,ContactsContract.AUTHORITY);
		action(activity,0,"View contact");
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/7",started().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshLogLoadsNewRows() throws Exception
	{
		recording("2125550123",30,true);
		VoiceNotesListActivity activity=open();
		ListView list=list(activity);
		assertEquals(1,list.getAdapter().getCount());
		recording("2125550199",5,true);

		select(activity,"Refresh log");
		// Before the fetch's first progress update, the list is laid out again with new bounds,
		// without a measure (which would read the adapter's count afresh).
		list.layout(list.getLeft(),list.getTop(),list.getRight(),list.getBottom() - 1);
		StartApp.settle();

		assertEquals(2,list.getChildCount());
		assertTrue(shadowOf(activity).getManagedCursors().isEmpty());
	}

	@Test
	public void importOffersUnlistedRecordingsAndImportsTheChecked() throws Exception
	{
		recording("2125550123",30,true);
		String first=recording("2125550150",20,false);
		String second=recording("2125550199",10,false);
		VoiceNotesListActivity activity=open();

		option(activity,"Import");
		AlertDialog chooser=dialog();
		assertEquals("Import into app",shadowOf(chooser).getTitle());
		assertEquals(2,chooser.getListView().getCount());
		assertTrue(chooser.getListView().isItemChecked(0) && chooser.getListView().isItemChecked(1));
		int unchecked=titles(chooser).get(0).contains("212-555-0150") ? 0 : 1;
		shadowOf(chooser).clickOnItem(unchecked);
		press(chooser,DialogInterface.BUTTON_POSITIVE);

		assertEquals(0,row(first).getCount());
		assertEquals(1,row(second).getCount());
		assertEquals(2,list(activity).getChildCount());

		new File(first).delete();
		option(activity,"Import");
		assertTrue(ShadowToast.showedToast("No records were found to import."));
	}

	@Test
	public void clearLogDeletesEveryFileAndRowAfterConfirming() throws Exception
	{
		String path=recording("2125550123",5,true);
		VoiceNoteItem.getFromProvider(path,app).saveTextToFile("note");
		recording("2125550150",20,false);
		VoiceNotesListActivity activity=open();

		option(activity,"Clear log");
		press(dialog(),DialogInterface.BUTTON_POSITIVE);

		assertEquals(0,new File(RecorderDelegate.homeDirPath).listFiles().length);
		assertEquals(0,app.getContentResolver().query(Provider.VOICE_NOTES_URI,null,null,null,null).getCount());
		assertEquals(0,list(activity).getChildCount());

		option(activity,"Clear log");
		assertEquals("No records to delete.",ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAndAboutDialogs() throws Exception
	{
		VoiceNotesListActivity activity=open();

		option(activity,"Help");
		assertEquals("How this works",shadowOf(dialog()).getTitle());
		assertEquals(app.getString(R.string.welcome_text_message),shadowOf(dialog()).getMessage().toString());

		option(activity,"About");
		assertEquals("About",shadowOf(dialog()).getTitle());
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Developed at"));
	}
}
