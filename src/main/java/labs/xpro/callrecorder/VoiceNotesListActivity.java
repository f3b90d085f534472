/*
 * Shows the recorded calls as a list, loading rows from a content provider on a background task
 * and revealing them to the list a few at a time. The static voiceNoteItemList is the shared
 * store: the fetch task replaces it, the adapter reads it by position, and the menu handlers and
 * dialogs change it or its items. While a fetch runs, the static fetching flag makes the adapter
 * report publishableAdapterCount instead of the list size, so the list only asks for rows already
 * parsed. Progress updates raise that count, and the end of the task hands back to the real size.
 * A data set observer, registered when a fetch completes, rewrites the footer with the count, disk
 * use and free space on every change. Context and options menu items are matched by their title
 * strings and drive playback, deletion, flagging, renaming, importing from storage and clearing
 * everything.
 */
package labs.xpro.callrecorder;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import labs.xpro.callrecorder.content.Provider;

public class VoiceNotesListActivity extends ListActivity {

	private static final String LOGTAG = VoiceNotesListActivity.class.getSimpleName();

	public static final boolean USE_SQLITE = true;
	private static final boolean USE_CURSOR_ADAPTER = false;

	/**
	 * These titles also identify the options menu items: onMenuItemSelected compares the chosen
	 * item's title against these same strings, so changing a text changes both the label and its
	 * match.
	 */
	public static final String ABOUT_MENU = "About";
	public static final String HELP_MENU = "Help";
	private static final String IMPORT_FROM_SD = "Import";
	private static final String CLEAR_CONTEXT_MENU = "Clear log";
	private static final String REFRESH_LOG = "Refresh log";

	/**
	 * Extra keys that launchVoicePlayerActivity puts on the player intent; the first carries the
	 * full file path, the second only the file's name.
	 */
	public static final String INTENT_EXTRA_VOICE_NOTE_TAG = "voice_note_path";
	public static final String INTENT_EXTRA_VOICE_NOTE_TITLE = "voice_note_title";
	/**
	 * Holds the list position of the row being added to contacts and is passed as the request
	 * code; onActivityResult refreshes without reading it.
	 */
	private static int REQUEST_CODE_ITEM_POSITION = 0;

	EfficientAdapter adapter;

	/**
	 * Static, so it outlives the activity instance and can be read directly by the static adapter
	 * class. The fetch task assigns a new list rather than clearing this one, so a handler that
	 * captured the old reference keeps editing the old list.
	 */
	static ArrayList<VoiceNoteItem> voiceNoteItemList;
	ListView lv;

	ProgressBar mProgressBar=null;

	/**
	 * While true, the adapter's getCount returns publishableAdapterCount instead of the list size.
	 * The fetch task sets it when it starts and on each progress step, and clears it when the
	 * published count reaches the row total or when the task finishes.
	 */
	public static boolean isFetchingVoiceNotesFromProviderTaskRunning=false;
	public static int publishableAdapterCount=0;
	
	/**
	 * Context menu labels. toString turns a constant into its menu title, and
	 * onContextItemSelected maps a title back by comparing it with the same toString, so the
	 * titles must stay distinct.
	 */
	public enum ContextMenuActions{
		DELETE,PLAY,EMAIL,RENAME_FILE,VIEW_CONTACT,ADD_TO_ADDRESS_BOOK,CALL,MARK_UNHEARD,MARK_HEARD,EDIT_SUBJECT,DETAILS,FLAG;

		@Override
		public String toString() {
			// Keeps the first letter, lowercases the rest and turns underscores into spaces:
			// RENAME_FILE gives "R" + "ename_file", then "Rename file"; ADD_TO_ADDRESS_BOOK gives
			// "Add to address book".
			return (name().charAt(0) + name().substring(1).toLowerCase()).replace("_", " ");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter must exist before setListAdapter runs and before the fetch task starts,
		// because the task's onPreExecute notifies it.
		adapter = new EfficientAdapter(this);

		setContentView(R.layout.voice_notes_list);
		lv = getListView();
		lv.setFastScrollEnabled(true);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		setListAdapter(adapter);
		// Loads asynchronously; the list shows no rows until the task's first progress update
		// raises the published count.
		makeVoiceNotesList();
	}

	/**
	 * Builds the list from the recording files themselves instead of from the provider, newest
	 * first, leaving an empty list when no file passes the filter.
	 */
	public void makeVoiceNotesListFromFS() {
		try {
			File home = new File(RecorderDelegate.homeDirPath);
			if (!home.exists()) {
				// Creating the directory first means listFiles returns an empty array rather than
				// null when nothing has been recorded yet. If listFiles still returns null,
				// reading its length throws, and the catch leaves the list empty.
				home.mkdirs();
			}

			if (voiceNoteItemList == null) {
				voiceNoteItemList = new ArrayList<VoiceNoteItem>();
			}

			// Clears the list in place, so anything holding this same reference sees the rebuild.
			voiceNoteItemList.clear();

			File[] voiceNoteFiles = home
					.listFiles(new VoiceNotesFilefilter());

			if (voiceNoteFiles.length > 0) {

				// Reverses the natural order of modification times so the newest file comes first:
				// for times 100 and 200, Long(100).compareTo(200) is -1, and times -1 gives 1,
				// which puts the file from time 200 ahead.
				Arrays.sort(voiceNoteFiles, new Comparator<File>() {
					public int compare(File f1, File f2) {
						return Long.valueOf(f1.lastModified()).compareTo(
								f2.lastModified())
								* -1;
					}
				});

				for (File file : voiceNoteFiles) {
					// Parses from the bare file name, not the full path.
					VoiceNoteItem voiceNote = VoiceNoteItem
							.parseFromFileName(file.getName());
					voiceNoteItemList.add(voiceNote);
					Log.v(VoiceNotesListActivity.class.getName(), file
							.getName() + " added");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the static list, on the calling thread, with every provider row in descending date
	 * order.
	 */
	public void makeVoiceNotesFromProvider() {
		Cursor cursor = managedQuery(Provider.VOICE_NOTES_URI, null, null,
				null, "date DESC");

		voiceNoteItemList = VoiceNoteItem.parseAll(cursor);
		try {
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the footer whenever the adapter reports a change or an invalidation. It is
	 * registered only in the fetch task's onPostExecute, so during a fetch the footer shows the
	 * task's "Retrieved" text instead.
	 */
	private DataSetObserver mDataSetObserver=new DataSetObserver(){
		public void onChanged() {
			super.onChanged();

			try {
				setRecordCount();
				Log.e(VoiceNotesListActivity.LOGTAG, "Adapter onChanged: adapter count"+adapter.getCount());
			} catch (Exception e) {
				e.printStackTrace();
			}
		};

		public void onInvalidated() {
			super.onInvalidated();
			try {
				setRecordCount();
				Log.e(VoiceNotesListActivity.LOGTAG, "Adapter onInvalidated: adapter count"+adapter.getCount());
			} catch (Exception e) {
				e.printStackTrace();
			}

		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering an observer that was never registered throws IllegalStateException,
			// for example when the activity is destroyed before any fetch finished; the catch
			// absorbs it.
			adapter.unregisterDataSetObserver(mDataSetObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads all provider rows on a worker thread and hands them to the list in steps. While it
	 * runs it owns the progress bar and the footer text, and at the end it hands over to the data
	 * set observer.
	 */
	private class FetchVoiceNotesFromProvider extends AsyncTask<Void,Integer,Void>{

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.e(LOGTAG, "onCancelled");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e(LOGTAG, "onPreExecute");
			try {
				// This runs on the UI thread before doInBackground, so getCount switches to the
				// published count, starting at 0, before any rows are added. The list is told at
				// once, or its next layout finds the count changed and throws.
				mProgressBar=((ProgressBar)findViewById(R.id.listProgressBar));
				mProgressBar.setProgress(0);
				mProgressBar.setMax(100);
				publishableAdapterCount=0;
				isFetchingVoiceNotesFromProviderTaskRunning=true;
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.e(LOGTAG, "doInBackground");
				isFetchingVoiceNotesFromProviderTaskRunning=true;
				Cursor cursor=null;
				try {
					cursor = getContentResolver().query(Provider.VOICE_NOTES_URI, null, null,
							null, "date DESC");

					// A fresh list is assigned here, and getView on the UI thread reads it while
					// rows are still being appended. It only asks for positions below
					// publishableAdapterCount, because that is what getCount reports.
					voiceNoteItemList = new ArrayList<VoiceNoteItem>();
					// The total row count travels as the second progress value and becomes the
					// progress bar maximum and the "of" figure in the footer.
					final int cursorCount=cursor.getCount();

					// progress is published for the first few rows, then ever more sparsely
					int currentPositionDivisor=10;
					int posToPublish=0;
					VoiceNoteItem voiceNoteItem=null;
					int actualCursorPosition=0;
					
					if (cursor.moveToFirst()) {
						do{
							// Rows that parse to null are skipped, so the list can end up shorter
							// than cursorCount.
							voiceNoteItem=VoiceNoteItem.parse(cursor);
							if(voiceNoteItem!=null){
								voiceNoteItemList.add(voiceNoteItem);
							}

							actualCursorPosition=cursor.getPosition();
							// Positions 0 to 5 are always published. After that, a position is
							// published only when it divides evenly by the divisor, which doubles
							// after each such publish past 6: 10 (divisor becomes 20), 20 (40), 40
							// (80), 80 (160). With 100 rows the published values are 0 to 5, 10,
							// 20, 40, 80, then the final size.
							if (actualCursorPosition%currentPositionDivisor==0||
									actualCursorPosition<6) {
								posToPublish=actualCursorPosition;

								// The position itself is sent as the count. At position 10, with
								// eleven rows parsed, the list shows rows 0 to 9, and the row just
								// parsed waits for a later step.
								publishProgress(posToPublish,cursorCount);
								
								if(actualCursorPosition>6){
									currentPositionDivisor*=2;
								}
							}
						}while(cursor.moveToNext());
					}
					// The final publish sends the parsed size; when it equals cursorCount,
					// onProgressUpdate clears the fetching flag. If rows were skipped the two
					// differ, and the flag stays set until onPostExecute.
					publishProgress(voiceNoteItemList.size(),cursorCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					// Closed in finally so the cursor is released even when parsing throws. A null
					// cursor fails at getCount and comes straight here.
					if(cursor!=null)
						cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			try {
				isFetchingVoiceNotesFromProviderTaskRunning=true;
				Log.e(LOGTAG, "onProgressUpdate");
				Log.e(LOGTAG, "NotifyingDataSetChanged when voiceNoteItemList.size()="+voiceNoteItemList.size());
				Log.e(LOGTAG, "AND NotifyingDataSetChanged when publishableAdapterCount="+values[0]);

				// Progress updates arrive on the UI thread in publish order, and each one widens
				// what getCount reports before the list is told to redraw.
				publishableAdapterCount=values[0].intValue();
				
				// Two values mean count and total. Equal values mean every row is visible, so
				// getCount can switch back to the list's real size.
				if(values.length>=2){
					if(values[0].intValue()==values[1].intValue()){
						isFetchingVoiceNotesFromProviderTaskRunning=false;
					}
				}
				
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Looked up again in case onPreExecute did not store the bar.
				if(mProgressBar==null){
					mProgressBar = (ProgressBar)findViewById(R.id.listProgressBar);
				}
				mProgressBar.setProgress(values[0].intValue());
				mProgressBar.setMax(values[1]);
				TextView textView = (TextView)findViewById(R.id.listFooterTextView);
				// Reads the static count just set above, so the footer matches what the list
				// shows. setRecordCount overwrites this text once the observer is registered.
				textView.setText("Retrieved " + VoiceNotesListActivity.publishableAdapterCount + " of " + values[1] + " recordings");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.e(LOGTAG, "onPostExecute");
			// Cleared in every case, so getCount returns the full list size even when skipped rows
			// kept the published count below the total.
			isFetchingVoiceNotesFromProviderTaskRunning=false;
			try {
				mProgressBar.setProgress(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Every fetch tries to register the observer. From the second fetch on it is
				// already registered, so the adapter throws IllegalStateException, which is
				// caught, and the observer stays registered once.
				adapter.registerDataSetObserver(mDataSetObserver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// This notify reaches the observer just registered, which replaces the "Retrieved"
				// footer with the record count and storage figures.
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	/**
	 * Calls Provider fetch method in a separate thread.
	 * Also takes care of registering DataSetObserver and notification on UI after fetch completes.
	 */
	private void makeVoiceNotesList(){
		// Each call starts a new task instance, since an AsyncTask can run only once. A call made
		// while a fetch is running starts another task that replaces the list again.
		try {
			new FetchVoiceNotesFromProvider().execute((Void)null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the footer as HTML: the row count, the combined size of the recording files and the
	 * free external storage. If a lookup throws, only its part is left out.
	 */
	private void setRecordCount() {

		try {
			TextView textView = (TextView) findViewById(R.id.listFooterTextView);
			StringBuffer sb=new StringBuffer();
			// Uses the adapter's count, which equals the list size once no fetch is running.
			sb.append(adapter.getCount() + " recordings");

			try {
				File recordDir=new File(RecorderDelegate.homeDirPath);
				File [] containingFiles=recordDir.listFiles(new VoiceNotesFilefilter());

				long allFilesSizes=0;
				// If the directory is missing, listFiles returns null and this loop throws; the
				// inner catch then drops only the size part.
				for(int i=0;i<containingFiles.length;i++){
					allFilesSizes+=containingFiles[i].length();
				}

				// Integer division picks the largest unit with a nonzero whole value and
				// truncates: 1,610,612,736 bytes shows 1 GB, 524,288,000 bytes shows 500 MB, and
				// anything under 1024 bytes shows 0 KB. The product 1073741824 fits in an int and
				// is widened for the long division.
				if((allFilesSizes/(1024*1024*1024))>0){
					sb.append(" ("+(allFilesSizes/(1024*1024*1024))+" GB)");
				}
				else if((allFilesSizes/(1024*1024))>0){
					sb.append(" ("+(allFilesSizes/(1024*1024))+" MB)");
				}
				else {
					sb.append(" ("+(allFilesSizes/1024)+" KB)");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

				// Both factors are widened to long before multiplying; 2,000,000 blocks of 4096
				// bytes is 8,192,000,000, which is beyond the int range.
				long sdFreeSize = ((long)stat.getAvailableBlocks()*(long)stat.getBlockSize());
				if((sdFreeSize/(1024*1024*1024))>0){
					sb.append(" , "+(sdFreeSize/(1024*1024*1024))+" GB free");
				}
				else{
					// Below 1 GB, free space under 100 MB is shown as a bold red warning. The tags
					// are plain text at this point and only become styling through Html.fromHtml
					// below.
					if((sdFreeSize/(1024*1024))<100){
						sb.append(" , ");
						SpannableString span1 = new SpannableString("<b> <font color='red'>ONLY "+(sdFreeSize/(1024*1024))+" MB left!</font></b>");
						sb.append(span1);
					}
					else{
						SpannableString span1 = new SpannableString(" , "+(sdFreeSize/(1024*1024))+" MB free");
						sb.append(span1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Html.fromHtml turns the bold and font tags into spans, and SPANNABLE stores the
			// result on the TextView as a Spannable.
			textView.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records that the activity went through onStop, so onStart refetches only on a return to the
	 * foreground and not on the first start, where onCreate has already fetched.
	 */
	private boolean ifEnteredOnStop=false;
	@Override
	protected void onStart() {
		super.onStart();

		try {
			if(ifEnteredOnStop){
				ifEnteredOnStop=false;
				makeVoiceNotesList();	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		ifEnteredOnStop=true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// The position indexes straight into the static list, which lines up with the rows
			// because getCount is derived from it. Playing clears the unread mark, and the notify
			// then redraws the row in the read style.
			launchVoicePlayerActivity(voiceNoteItemList.get(position), true, v.getContext());
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("listactivity", "List item clicked");
	}

	/**
	 * Passes the path, the bare file name as the title and the autoplay choice to the player. The
	 * intent uses the player's full class name as its action rather than naming a component, so it
	 * resolves through an activity that declares that action. SINGLE_TOP reuses a player already
	 * on top instead of stacking another.
	 */
	private static void launchVoicePlayerActivity(String voiceNoteFilePath,
			boolean autoPlay, Context context) {
		try {
			Intent intent = new Intent(
					VoiceNotesPlayerActivity.class.getName());
			intent.putExtra(
					VoiceNotesListActivity.INTENT_EXTRA_VOICE_NOTE_TAG,
					voiceNoteFilePath);
			intent.putExtra(
					VoiceNotesListActivity.INTENT_EXTRA_VOICE_NOTE_TITLE,
					new File(voiceNoteFilePath).getName());
			intent.putExtra("autoplay", autoPlay);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the player before clearing the unread mark, and catches a failure while clearing it
	 * separately, so such a failure does not stop playback.
	 */
	private static void launchVoicePlayerActivity(VoiceNoteItem voiceNoteItem,
			boolean autoPlay, Context context) {
		launchVoicePlayerActivity(voiceNoteItem.filePath, autoPlay, context);
		try {
			if (voiceNoteItem.isUnread()) {
				voiceNoteItem.setUnread(false, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the menu for the long-pressed row. Only one item of each pair is offered:
	 * MARK_UNHEARD or MARK_HEARD depending on the current unread state, and VIEW_CONTACT or
	 * ADD_TO_ADDRESS_BOOK depending on whether a contact lookup id is found.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			VoiceNoteItem voiceNoteItem = voiceNoteItemList
					.get(info.position);

			menu.setHeaderTitle("Action");
			
			menu.add(ContextMenuActions.EDIT_SUBJECT.toString());
			menu.add(ContextMenuActions.FLAG.toString());
			menu.add(ContextMenuActions.RENAME_FILE.toString());
			menu.add(ContextMenuActions.DELETE.toString());
			menu.add(ContextMenuActions.DETAILS.toString());
			menu.add(ContextMenuActions.EMAIL.toString());
			
			if (!voiceNoteItem.isUnread()) {
				menu.add(ContextMenuActions.MARK_UNHEARD.toString());
			} else {
				menu.add(ContextMenuActions.MARK_HEARD.toString());
			}

			menu.add(ContextMenuActions.CALL.toString());

			final String lookupID = voiceNoteItem
					.getLookupID(getApplicationContext());
			// An empty or null lookup id means no contact matched the number.
			if (TextUtils.isEmpty(lookupID)) {
				menu.add(ContextMenuActions.ADD_TO_ADDRESS_BOOK.toString());
			} else {
				menu.add(ContextMenuActions.VIEW_CONTACT.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the row from the menu info and dispatches on the item title. It returns true, marking
	 * the selection handled, even when no branch matched or an exception was caught.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		try {
			// acquire the list item and its data
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The list reference and position are captured now because the delete callback runs
			// later, after confirmation. It removes from this captured list even if a fetch has
			// replaced the static one in the meantime.
			final ArrayList<VoiceNoteItem> localVoiceNoteItemList=voiceNoteItemList;
			final int localPosition=info.position;
			// Each branch below tests its label with matches, which reads the menu title as a
			// regular expression. The labels contain only letters and spaces, so the test works as
			// whole-string equality.
			final VoiceNoteItem vni = voiceNoteItemList.get(info.position);
			// take different actions based on user's choice

			if(
					ContextMenuActions.DELETE.toString().matches((String)item.getTitle())){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete?");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				final VoiceNotesListActivity activity=this;
				builder.setMessage("Action cannot be reverted")
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									final int id) {
								Log.v(LOGTAG, "Trying to delete voice note: " + vni.filePath);
								try {
									// Deletes the file, then the provider row, then the in-memory
									// entry. The adapter is told afterwards, so the count shrinks
									// before the next layout.
									vni.delete(activity);
									vni.deleteOnlyFromContentProvider(activity);
									localVoiceNoteItemList.remove(localPosition);
									adapter.notifyDataSetChanged();
									// Moves the selection to the row above the removed one.
									lv.setSelection(localPosition - 1);
									Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

			}
			else if(ContextMenuActions.CALL.toString().matches((String)item.getTitle())){
				Intent dialIntent = new Intent(Intent.ACTION_DIAL);
				// Opens the dialer with the number rather than placing the call, then closes this
				// activity.
				dialIntent.setData(Uri.parse("tel://"+vni.number));
				startActivity(dialIntent);
				finish();
			}
			else if(ContextMenuActions.VIEW_CONTACT.toString().matches((String)item.getTitle())){
				// The lookup id is fetched again when the item is chosen; if it has become empty
				// since the menu was built, nothing happens.
				final String lookupID = vni.getLookupID(
						getApplicationContext());
				if (!TextUtils.isEmpty(lookupID)) {
					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					// Appends the lookup id as a path segment to the contacts content URI.
					viewIntent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + lookupID));
					startActivity(viewIntent);
					finish();
				}
			}
			else if(ContextMenuActions.ADD_TO_ADDRESS_BOOK.toString().matches((String)item.getTitle())){
				final String lookupID = vni.getLookupID(
						getApplicationContext());
				// Opens the contact editor with the recording's number filled in. The result comes
				// back through onActivityResult, which redraws the rows so a new contact name can
				// appear.
				Intent addIntent = new Intent(Intent.ACTION_INSERT);
				addIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				addIntent.putExtra(ContactsContract.Intents.Insert.PHONE,vni.number);
				VoiceNotesListActivity.REQUEST_CODE_ITEM_POSITION=info.position;
				startActivityForResult(addIntent,VoiceNotesListActivity.REQUEST_CODE_ITEM_POSITION);
				Log.e(LOGTAG,"Not found in Contacts: " + lookupID);
			}
			else if(ContextMenuActions.PLAY.toString().matches((String)item.getTitle())){
				launchVoicePlayerActivity(vni,true,getApplicationContext());
			}
			else if(ContextMenuActions.EMAIL.toString().matches((String)item.getTitle())){
				// Recordings of 25 MB or more only get a warning; the email intent is still
				// started.
				if (vni.getFileSizeInMB() >= 25.0f) {
					Toast.makeText(this, "Recording is more than 25MB large. Might not get sent!", 5000).show();
				}
				startActivity(vni.getEmailIntent());
			}
			else if(ContextMenuActions.RENAME_FILE.toString().matches((String)item.getTitle())){
				this.handleRenameFileEvent(vni);
			}else if(ContextMenuActions.MARK_UNHEARD.toString().matches((String)item.getTitle())){
				vni.setUnread(true,this);
				adapter.notifyDataSetChanged();
			}else if(ContextMenuActions.MARK_HEARD.toString().matches((String)item.getTitle())){
				vni.setUnread(false,this);
				adapter.notifyDataSetChanged();
			}
			else if(ContextMenuActions.EDIT_SUBJECT.toString().matches((String)item.getTitle())){
				this.editSubject(vni);
			}
			else if(ContextMenuActions.FLAG.toString().matches((String)item.getTitle())){
				showDialogToEditFlag(vni);
			}
			else if(ContextMenuActions.DETAILS.toString().matches((String)item.getTitle())){
				showDetails(vni);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Edits the subject in a text field dialog. The placeholder "(empty subject)" is shown as a
	 * hint rather than as text, so saving without typing sends an empty string, not the
	 * placeholder. When setSubject reports failure, a toast appears and the dialog is rebuilt with
	 * the item's current subject, repeating until it succeeds or the user cancels.
	 */
	private void editSubject(final VoiceNoteItem vni) {
		try {
			final EditText editText=new EditText(this);
			if(vni.getSubject().equals("(empty subject)")){
				editText.setHint("(empty subject)");
			}else{
				editText.setText(vni.getSubject());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setView(editText)
			.setMessage("Set the subject")
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						final int which) {

					boolean result=vni.setSubject(editText.getText().toString(),getApplicationContext());

					if(!result){
						Toast.makeText(getApplicationContext(), "Invalid subject, try different subject", 3500).show();
						dialog.dismiss();
						editSubject(vni);
					}
				}

			})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers every VoiceNoteItem.Flag in a single-choice list. The labels follow values() order,
	 * so the current flag's ordinal is the right preselected index and a clicked index maps back
	 * to the same constant. A tap applies the flag at once and closes the dialog; the list is
	 * invalidated only when setFlag reports success.
	 */
	private void showDialogToEditFlag(final VoiceNoteItem vni) {
		try {
			final VoiceNoteItem.Flag [] flagArray=VoiceNoteItem.Flag.values();
			final String flagNameStringArray[]=new String[flagArray.length];

			for(int i=0;i<flagArray.length;i++){
				// Keeps the first letter of the constant's name and lowercases the rest; unlike
				// ContextMenuActions.toString, underscores stay in place.
				flagNameStringArray[i]=flagArray[i].name().charAt(0) + flagArray[i].name().substring(1).toLowerCase();
			}
			final VoiceNotesListActivity activity=this;
			final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean result=vni.setFlag(flagArray[which],activity);
						
						if(result){
							adapter.notifyDataSetInvalidated();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			};
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle("Set a flag");
			alertDialogBuilder.setSingleChoiceItems(flagNameStringArray, vni.getFlag().ordinal(), onClickListener);
				final AlertDialog alertDialog=alertDialogBuilder.create();
				alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a plain-text message with blank lines between groups: the contact name when not
	 * empty, the number, the subject unless it is the placeholder, the date in locale format, the
	 * duration, the file path, the size, and any text from getText.
	 */
	private void showDetails(final VoiceNoteItem vni){
		try {
			StringBuffer sb=new StringBuffer();
			final String contactName=vni.getContactName(this);			
			if(!TextUtils.isEmpty(contactName)){
				sb.append("\n"+vni.getContactName(this));
			}
			// Leaves out the number when it equals the contact name ignoring case, so the same
			// string is not printed twice.
			if(!vni.getDisplayablePhoneNumber().equalsIgnoreCase(vni.getContactName(this)))
				sb.append("\n"+vni.getDisplayablePhoneNumber());
			
			sb.append("\n");
			
			if(!vni.getSubject().equals("(empty subject)"))
				sb.append("\n"+vni.getSubject()+"\n");
			
			sb.append("\n"+vni.date.toLocaleString());
			sb.append("\n"+vni.getDisplayableDuration()+" (mm:ss)\n");
			sb.append("\n"+vni.filePath+"\n");
			sb.append("\n"+vni.getDisplayableFileSize());
			
			final String details=vni.getText(this);
			if(!TextUtils.isEmpty(details)){
				sb.append("\n\n"+details+"\n");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setTitle("Details")
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						final int which) {
					dialog.dismiss();
				}

			});
			builder.setMessage(sb.toString());
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Prompts with the current file name, without its directory. If renameFileName reports
	 * failure, a toast appears and the prompt reopens for the same item, until a rename succeeds
	 * or Cancel is pressed.
	 */
	private void handleRenameFileEvent(final VoiceNoteItem vni) {
		try {
			final EditText editText=new EditText(this);
			editText.setText(new File(vni.filePath).getName());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
			.setView(editText)
			.setMessage("Rename the file")
			.setPositiveButton("Rename",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						final int which) {

					boolean result=vni.renameFileName(editText.getText().toString(),getApplicationContext());

					if(!result){
						Toast.makeText(getApplicationContext(), "Invalid name, try different name", 3500).show();
						dialog.dismiss();
						handleRenameFileEvent(vni);
					}
				}

			})
			.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Refreshes on every result, whatever the request code or outcome, so the rows read
		// contact names again after the contact editor closes.
		adapter.notifyDataSetChanged();
		Log.e(VoiceNotesListActivity.LOGTAG, "OnActivityResult, invalidated");
	}
	/**
	 * Caches a row's child views in the row's tag, so getView can rebind a recycled row without
	 * looking them up again.
	 */
	static class ViewHolder {
		ImageView background;
		TextView title, timestamp, subject,duration;
		ImageView flag;
		String filePath;
		View root;
	}

	/**
	 * Serves rows straight from the outer class's static list and fetch flag, with no copy of its
	 * own. Item ids are positions and getItem returns the position itself, so code that needs the
	 * VoiceNoteItem indexes into voiceNoteItemList.
	 */
	static class EfficientAdapter extends BaseAdapter {
		private static final String LOGTAG = EfficientAdapter.class.getSimpleName();

		private LayoutInflater mInflater;
		private Context context;

		public EfficientAdapter(Context iContext) {

			mInflater = LayoutInflater.from(iContext);
			context = iContext;
		}

		/**
		 * Returns publishableAdapterCount while a fetch runs; otherwise it returns the list size,
		 * or 0 when the list is null. Every change to these static fields must be followed by a
		 * notify on the UI thread before the next layout.
		 */
		public int getCount() {
			int count=0;
			if (!VoiceNotesListActivity.isFetchingVoiceNotesFromProviderTaskRunning) {
				if (voiceNoteItemList != null) {
					count=voiceNoteItemList.size();
					Log.e("EfficientAdapter", "returning VoiceNoteList getCount()=" + count);
				} else {
					count=0;
					Log.e(LOGTAG, "getCount()=0 voiceNoteItemList is null");
				}
			}
			else {
				count=VoiceNotesListActivity.publishableAdapterCount;
				Log.e(LOGTAG, "returning getCount = publishableAdapterCount=" + publishableAdapterCount);
			}

			return count; 
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ids are positions, so a row's id stays the same only while no row is inserted or removed
		 * before it.
		 */
		@Override
		public boolean hasStableIds() {
			super.hasStableIds();
			return true;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.e(LOGTAG,"getView() for position="+position);
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the view
			// supplied by
			// ListView is null.

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.voice_note_item,
						null);
				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.root = convertView.findViewById(R.id.voice_note_item_root);
				holder.title = (TextView) convertView.findViewById(R.id.voice_note_title);
				holder.timestamp = (TextView) convertView.findViewById(R.id.voice_note_timestamp);
				holder.duration = (TextView) convertView.findViewById(R.id.voice_note_duration);
				holder.subject = (TextView) convertView.findViewById(R.id.voice_note_subject);

				holder.flag = (ImageView) convertView.findViewById(R.id.voice_note_flag_image);

				// Bind the data efficiently with the holder.
				convertView.setTag(holder);

				// Each freshly inflated row has its own RelativeLayout around the flag, so the
				// delegate is installed once per inflated row and never on recycled ones.
				final TouchDelegate touchDelegate = ((RelativeLayout)holder.flag.getParent()).getTouchDelegate();

				if(touchDelegate==null){
					// enlarge the touchable area of the flag image
					Rect rect=new Rect();
					holder.flag.getHitRect(rect);
					// The rectangle from getHitRect is replaced by a fixed 90 by 90 pixel square
					// at the parent's top-left corner, and touches inside it are forwarded to the
					// flag image.
					rect.left = 0;
					rect.top = 0;
					rect.right=90;
					rect.bottom=90;
					final TouchDelegate touchDelegate1 =
							new TouchDelegate(rect, holder.flag);
					((RelativeLayout)holder.flag.getParent()).setTouchDelegate(touchDelegate1);
				}

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VoiceNoteItem voiceNoteItem=null;
			try {
				// When the position lies beyond the list, the row is returned without binding: a
				// freshly inflated row stays blank and a recycled one keeps its previous content.
				voiceNoteItem=voiceNoteItemList.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				return convertView;
			}

			holder.filePath = voiceNoteItem.filePath;
			holder.title.setText(voiceNoteItem.getContactName(context));
			holder.subject.setHint(voiceNoteItem.getSubject());

			voiceNoteItem.setFlag(holder.flag);
			// Stores the item on the flag view, so the touch listener reads whichever item the row
			// currently shows.
			holder.flag.setTag(voiceNoteItem);
			holder.flag.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try {
							// Only the finger lift opens the dialog. Returning true for every
							// event consumes the whole gesture, so a tap on the flag does not also
							// count as a row click.
							if(event.getAction()==MotionEvent.ACTION_UP){
								final VoiceNoteItem vni = (VoiceNoteItem)v.getTag();

								try {

									final VoiceNoteItem.Flag [] flagArray=VoiceNoteItem.Flag.values();
									final String flagNameStringArray[]=new String[flagArray.length];

									for(int i=0;i<flagArray.length;i++){
										flagNameStringArray[i]=
												flagArray[i].name().charAt(0) + flagArray[i].name().substring(1).toLowerCase();
									}
									final Context context=v.getContext();
									final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												boolean result=vni.setFlag(flagArray[which],context);
												
												if(result){
													// Called on the adapter itself, which redraws the
													// rows with the new flag and also reaches the footer
													// observer once it is registered.
													notifyDataSetChanged();
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											dialog.dismiss();
										}
									};
									final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
									alertDialogBuilder.setTitle("Set a flag");
									
									alertDialogBuilder.setSingleChoiceItems(flagNameStringArray, vni.getFlag().ordinal(), onClickListener);

									final AlertDialog alertDialog=alertDialogBuilder.create();
									alertDialog.show();

									return true;

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			});

			// Unread rows get bold white text and read rows plain silver. In each branch
			// setTextAppearance runs first because it applies the style's text color; the color
			// set explicitly afterwards is the one that remains.
			if (voiceNoteItem.isUnread()) {
				holder.title.setTextAppearance(context,
						android.R.style.TextAppearance_Medium
						);
				holder.title.setTextColor(Color.WHITE);
				holder.title.setText(
						Html.fromHtml("<b>"+voiceNoteItem.getContactName(context)+"</b>")
						);
				holder.timestamp.setTextAppearance(context,
						android.R.style.TextAppearance_Small
						);

				holder.timestamp.setTextColor(Color.WHITE);

				holder.duration.setTextAppearance(context,
						android.R.style.TextAppearance_Small
						);

				holder.duration.setTextColor(Color.WHITE);

				Log.e(EfficientAdapter.class.getSimpleName(), "UNREAD VoiceNoteItem at position " + position);

				try {
					holder.timestamp.setText
					(Html.fromHtml(
							"<b>"+voiceNoteItem.getRelativelyElapsedTime(context)+"</b>"
							));

					holder.duration.setText
					(
							Html.fromHtml("<b>"+voiceNoteItem.getDisplayableDuration()+"</b>"));

				} catch (Exception e) {
					e.printStackTrace();
					// If the elapsed time or the duration cannot be produced, the timestamp shows
					// "e", and the duration may keep whatever text the row last held.
					holder.timestamp.setText("e");
				}
			} else {
				final int silverColor = Color.parseColor("#c0c0c0");
				holder.title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				holder.title.setTextColor(silverColor);
				holder.title.setText(voiceNoteItem.getContactName(context));
				holder.timestamp.setTextAppearance(context, android.R.style.TextAppearance_Small);
				holder.timestamp
				.setTextColor(silverColor);

				holder.duration.setTextAppearance(context, android.R.style.TextAppearance_Small);
				holder.duration
				.setTextColor(silverColor);

				try {
					holder.timestamp
					.setText(
							voiceNoteItem.getRelativelyElapsedTime(context));

					holder.duration.setText(voiceNoteItem.getDisplayableDuration());
				} catch (Exception e) {
					e.printStackTrace();
					holder.timestamp.setText("e");
				}
			}

			return convertView;
		}
	}

	/**
	 * On click to IMPORT menu item handler
	 */
	private void showDialogOfNotesToImport() {
		try {
			// Scans the recordings directory for files that have no provider row yet, then lets
			// the user pick which ones to import. A single ProgressDialog field serves both the
			// search and the later import.
			class prepareListOfVoiceNotesToImport
			extends AsyncTask<Void, Integer, ArrayList<VoiceNoteItem>> {

				ProgressDialog dialog = null;

				@Override
				protected void onCancelled() {
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(final ArrayList<VoiceNoteItem> result) {
					super.onPostExecute(result);
					// When nothing is found, the progress dialog closes and only a toast is shown.
					if (result == null || result.size() == 0) {
						dialog.dismiss();
						Toast.makeText(
								VoiceNotesListActivity.this,
								"No records were found to import.", Toast.LENGTH_SHORT)
								.show();
					} else {

						// Each choice is labelled with the contact name, duration and elapsed
						// time. Every box starts checked, and the listener writes each toggle into
						// the same boolean array that the import reads.
						String[] voiceNotesStringList = new String[result
						                                           .size()];
						final boolean[] voiceNotesBooleanList = new boolean[result
						                                                    .size()];

						for (int i = 0; i < result.size(); i++) {
							VoiceNoteItem voiceNote = result.get(i);
							voiceNotesStringList[i] = "\n" + voiceNote.getContactName(VoiceNotesListActivity.this)+"\n";
							voiceNotesStringList[i] += voiceNote.getDisplayableDuration() + "s, ";
							voiceNotesStringList[i] += voiceNote.getRelativelyElapsedTime(VoiceNotesListActivity.this) + "\n";
							voiceNotesBooleanList[i] = true;
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(VoiceNotesListActivity.this);
						builder.setTitle("Import into app");
						builder.setMultiChoiceItems(
								voiceNotesStringList, voiceNotesBooleanList,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											final int which, boolean isChecked) {
										try {
											voiceNotesBooleanList[which] = isChecked;

										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, final int which) {

										// Runs after OK. Inside this class, dialog refers to the
										// outer task's ProgressDialog field, because the click
										// parameter is named dialogInterface. The field is not
										// null here, so onPreExecute reuses it and shows it again
										// with the number of candidates as its maximum.
										class ImportToProvider extends AsyncTask<Void, Integer, Void> {

											@Override
											protected void onPostExecute(Void result2) {
												super.onPostExecute(result2);

												// After importing, the list is fetched again from
												// the provider so the new rows appear.
												dialog.dismiss();
												makeVoiceNotesList();
											}

											@Override
											protected void onProgressUpdate(
													Integer... values) {
												super.onProgressUpdate(values);

												try {
													dialog.setProgress(values[0]);
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											@Override
											protected void onPreExecute() {
												super.onPreExecute();

												if (dialog == null) {
													dialog = new ProgressDialog(
															VoiceNotesListActivity.this);
												}

												dialog.setMessage("Importing...");
												dialog.setIndeterminate(false);
												dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
												dialog.setProgress(0);
												dialog.setMax(result.size());
												dialog.show();
											}

											@Override
											protected Void doInBackground(
													Void... params) {

												// Inserts only checked items and publishes the
												// zero-based index of each insertion, so the bar
												// jumps from one checked index to the next. A failed
												// insert is logged and the loop moves on.
												for (int i = 0; i < result
														.size(); i++) {
													try {
														if (voiceNotesBooleanList[i]) {
															result.get(i)
															.insertToContentProvider(
																	VoiceNotesListActivity.this);
															publishProgress(i);
														}
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
												return null;
											}
										}

										new ImportToProvider().execute((Void)null);
									}
								});

						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						// Closes the search progress dialog before the choice dialog appears.
						dialog.dismiss();
						builder.show();
					}
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();

					// The maximum starts at 0 until the first progress update supplies the file
					// count.
					dialog = new ProgressDialog(VoiceNotesListActivity.this);
					dialog.setMessage("Searching \n\n "
							+ RecorderDelegate.homeDirPath);
					dialog.setIndeterminate(false);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					dialog.setMax(0);
					dialog.setProgress(0);
					dialog.show();
				}

				@Override
				protected void onProgressUpdate(Integer... voiceNoteListLength) {
					super.onProgressUpdate(voiceNoteListLength);
					try {
						dialog.setProgress(voiceNoteListLength[0]);
						dialog.setMax(voiceNoteListLength[1]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				protected ArrayList<VoiceNoteItem> doInBackground(Void... params) {

					// If the directory is missing, listFiles returns null and the loop's null
					// guard yields an empty list.
					File home = new File(RecorderDelegate.homeDirPath);
					File[] voiceNoteFiles = home
							.listFiles(new VoiceNotesFilefilter());

					ArrayList<VoiceNoteItem> voiceNoteList = new ArrayList<VoiceNoteItem>();

					for (int i = 0; voiceNoteFiles != null
							&& i < voiceNoteFiles.length; i++) {
						try {
							// Published before each file, so the progress shows the index being
							// examined, from 0 to length minus 1.
							publishProgress(i, voiceNoteFiles.length);
							File file = voiceNoteFiles[i];
							// Parses the file from its absolute path and keeps it only if the
							// provider has no matching entry.
							VoiceNoteItem voiceNote = VoiceNoteItem
									.parseFromFileName(file.getAbsolutePath());
							if(!voiceNote.isPresentInProvider(VoiceNotesListActivity.this))
								voiceNoteList.add(voiceNote);
							
							// A cancelled scan returns null, and onPostExecute treats that the
							// same as finding nothing.
							if (isCancelled()) {
								return null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return voiceNoteList;
				}
			}
			;
			prepareListOfVoiceNotesToImport task = new prepareListOfVoiceNotesToImport();
			task.execute((Void) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On click to CLEAR LOG menu item handler
	 */
	private void deleteAll() {
		try {
			File f = new File(RecorderDelegate.homeDirPath);
			// Deletes every entry in the directory, not only files that pass VoiceNotesFilefilter,
			// and ignores deletion failures. It runs on a background thread from DeleteAllTask.
			File[] contents = f.listFiles();
			for (int i = 0; contents != null && i < contents.length; i++) {
				contents[i].delete();
			}
			// A null selection deletes every row of the voice notes table.
			getContentResolver().delete(Provider.VOICE_NOTES_URI, null,
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The titles identify the items; onMenuItemSelected compares the chosen title against the
		// same constants.
		menu.add(VoiceNotesListActivity.REFRESH_LOG).setIcon(R.drawable.ic_menu_refresh);
		menu.add(VoiceNotesListActivity.IMPORT_FROM_SD).setIcon(android.R.drawable.ic_menu_add);
		menu.add(VoiceNotesListActivity.CLEAR_CONTEXT_MENU).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(VoiceNotesListActivity.HELP_MENU).setIcon(android.R.drawable.ic_menu_help);
		menu.add(VoiceNotesListActivity.ABOUT_MENU).setIcon(android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Each title is checked in turn with matches, which uses the item title as a regular
		// expression; these titles are plain words, so it amounts to exact equality. Every path
		// ends in the superclass call.
		if(VoiceNotesListActivity.CLEAR_CONTEXT_MENU.matches(item.getTitle().toString())){

			// Confirmation is offered only when the list has rows; otherwise a toast says there is
			// nothing to delete.
			if(voiceNoteItemList != null && voiceNoteItemList.size()>0){

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete");
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage("All notes will be deleted.")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							final int id) {

						// Removes files and provider rows off the UI thread. The in-memory list is
						// cleared and the adapter told only in onPostExecute, back on the UI
						// thread.
						class DeleteAllTask extends AsyncTask<Void, Integer, Void>{

							@Override
							protected Void doInBackground(Void... params) {
								try {
									deleteAll();
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								try {
									voiceNoteItemList.clear();
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
						DeleteAllTask deleteAllTask=new DeleteAllTask();
						deleteAllTask.execute((Void)null);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else{
				Toast.makeText(this, "No records to delete.", Toast.LENGTH_SHORT).show();
			}
		}

		if(VoiceNotesListActivity.ABOUT_MENU.matches(item.getTitle().toString())){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(VoiceNotesListActivity.ABOUT_MENU);
			builder.setIcon(android.R.drawable.ic_menu_info_details);
			builder.setMessage(
					"Developed at Sample Studio\n\nEmail us at: info@studio.example\n\nWebsite: http://studio.example/"
					);
			AlertDialog alert = builder.create();
			alert.show();
		}
		if(VoiceNotesListActivity.HELP_MENU.matches(item.getTitle().toString())){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("How this works");
			builder.setIcon(android.R.drawable.ic_menu_help);
			builder
			.setMessage(
					R.string.welcome_text_message
					);
			AlertDialog alert = builder.create();
			alert.show();
		}
		if(VoiceNotesListActivity.IMPORT_FROM_SD.matches(item.getTitle().toString())){
			showDialogOfNotesToImport();
		}
		if(VoiceNotesListActivity.REFRESH_LOG.matches(item.getTitle().toString())){
			// Starts a fresh fetch with the same step-by-step loading as at creation.
			makeVoiceNotesList();
		}

		return super.onMenuItemSelected(featureId, item);
	}

}
