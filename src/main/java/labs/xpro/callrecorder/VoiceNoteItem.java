/*
 * Represents one call recording by tying an audio file on disk to a row in the app's voice-notes
 * content provider, with the file's path as the key. An item is built either from a file path,
 * where parseFromFileName decodes the phone number from the file-name prefix, reads the
 * modification time, looks up the contact and measures the audio, or from a provider cursor
 * through parse and parseAll. setSubject, setFlag and setUnread write one column with an update
 * matched on the path, and change the in-memory field only when exactly one row changed. Phone
 * numbers are kept filesystem-friendly by spelling *, # and + as words. Several methods fall back
 * between CallStateReceiver.context and App.getContext() when no Context is passed.
 */
package labs.xpro.callrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import labs.xpro.callrecorder.content.Provider;

public class VoiceNoteItem{
	/**
	 * Shared by every item and created once when the class loads. Nothing in this class advances
	 * it, so getRelativelyElapsedTime compares against that fixed moment.
	 */
	public static GregorianCalendar cal = new GregorianCalendar();
	public static final boolean saveNotesToDB = true;

	/**
	 * Filled and cached by getLookupID; null or empty means the next call queries the contacts
	 * provider again.
	 */
	private String lookupId;
	private String callId;
	/**
	 * Taken from the provider's _id column, so it stays unset for items built from a file.
	 */
	private String rowId;
	/**
	 * Phone number as read from the file name or the provider row; display code still passes it
	 * through DecodePhoneNumberForFS before use.
	 */
	public String number;
	private String contactName;
	/**
	 * Either a contact's display name or the formatted phone number, as chosen by getContactName.
	 */
	private String displayTitle;
	public Date date;
	/**
	 * Length in whole seconds; 0 also means it could not be measured, and getDisplayableDuration
	 * then tries again.
	 */
	public long duration;
	private int type;
	private boolean unread;
	/**
	 * Backs the subject; getSubject substitutes EMPTY_SUBJECT when this is null or empty.
	 */
	private String userTags;
	/**
	 * Absolute path of the audio file; every provider update, query and delete here matches rows
	 * on this value.
	 */
	public String filePath;
	/**
	 * Loaded from the provider's notes column or, by getTextFromFile, from the sidecar text file.
	 */
	private String translatedText;
	private static final String TAG = VoiceNoteItem.class.getSimpleName();
	/**
	 * Appended to the whole audio path, not swapped for its extension: "/rec/a.3gp" gets the
	 * sidecar "/rec/a.3gp.txt".
	 */
	public static final String TEXT_FILE_EXTENSION = ".txt";
	
	public void getView(Context c)
	{
		
	}
	public static final String EMPTY_SUBJECT = "(empty subject)";
	/**
	 * These words stand in for *, # and + in file names; for example "*#+1" encodes to
	 * "STARPOUNDPLUS1" and decodes back.
	 */
	public static final String STAR_KEY_STRING = "STAR";
	private static final String PLUS_KEY_STRING = "PLUS";
	public static final String POUND_KEY_STRING = "POUND";
	
	public String getSubject()
	{
		String s = this.userTags;
		if (TextUtils.isEmpty(s))
			s =EMPTY_SUBJECT;
		return s;
	}
	
	/**
	 * Returns only the last path segment, or null when filePath is null or empty.
	 */
	public String getFileName(){
		String filename=null;
		if (!TextUtils.isEmpty(this.filePath)) {
			File file = new File(this.filePath);
			filename = file.getName();
		}
		return filename;
	}
	
	/**
	 * The provider is written first, and userTags changes only when that update hit exactly one
	 * row, so the field never gets ahead of the stored row.
	 */
	public boolean setSubject(String iSubject, Context iContext)
	{
		boolean success=false;
		success=updateSubjectToContentProvider(this.filePath, iSubject, iContext);
		if(success)
			this.userTags = iSubject;
		return success;
	}
	
	/**
	 * parseFromFileName throws when the file no longer exists; that is caught below, so the update
	 * is skipped and false is returned. The presence check only logs and does not gate the update.
	 */
	public static boolean updateSubjectToContentProvider(String filePath, String iSubject, Context iContext) {
		boolean success=false;
		int count=0;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("user_tags", iSubject);
			VoiceNoteItem vni = parseFromFileName (filePath);
			if (!vni.isPresentInProvider(iContext)) 
				Log.e(TAG,filePath +  " is not present in provider");
			else
				Log.e(TAG,filePath +  " is present in provider");
			// The fallback comes after isPresentInProvider, which has its own fallback. Without it
			// the null context would fail inside the try and yield false.
			if (iContext == null)
				iContext = CallStateReceiver.context;
			count = iContext.getContentResolver().update(Provider.VOICE_NOTES_URI, cv, "file_path=?", new String[]{filePath});			
			// Both 0 rows and more than one matched row count as failure.
			if (count == 1) {
			Log.e(TAG,"SUCCESS Updating subject= "+ iSubject + " for recording:"+filePath);
				success = true;
			}
			else
				Log.e(TAG,"Count="+count+" FAILURE Updating subject= "+ iSubject + " for recording:"+filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Replaces *, then #, then + with their key words; a null or empty number is returned
	 * unchanged.
	 */
	public static String EncodePhoneNumberForFS(String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			if (phoneNumber.contains("*"))
				phoneNumber = phoneNumber.replace("*", STAR_KEY_STRING);
			if (phoneNumber.contains("#"))
				phoneNumber = phoneNumber.replace("#", POUND_KEY_STRING);
			if (phoneNumber.contains("+"))
				phoneNumber = phoneNumber.replace("+", PLUS_KEY_STRING);
		}
		return phoneNumber;
	}
	
	/**
	 * File.length() yields 0 for a missing file, and an exception such as a null path also leaves
	 * 0, so callers cannot tell an empty file from an absent one.
	 */
	public long getFileSize()
	{
		long size=0;
		try
		{
			File file = new File(this.filePath);
			size= file.length();
		}
		catch(Exception e)
		{
			
		}
		return size;
	}
	
	public float getFileSizeInMB()
	{
		float size = getFileSize();
		// Float division gives fractions: 1572864 bytes becomes 1.5.
		size = size / (0x100000);//2^20=1048576
		return size;	
	}
	
	/**
	 * Uses the largest unit with a non-zero whole count. Long division drops the remainder, so
	 * 1572864 bytes shows "1 MB", 2047 shows "1 KB" and 500 shows "500 B".
	 */
	public String getDisplayableFileSize()
	{
		String sizeAsString;
		long size = getFileSize();
		if((size/0x100000)>0)//2^20=1048576
		{
			size= Math.round(size / 0x100000);//2^20=1048576
			sizeAsString = (int)size+" MB"; 
		}
		else if((size/0x400)>0)//2^10=1024
		{
			size= Math.round(size / 0x400);//2^10=1024
			sizeAsString = (int)size+" KB"; 
		}
		else
			sizeAsString = (int)size+" B";	
		return sizeAsString;
	}
	
	/**
	 * Reverses EncodePhoneNumberForFS by replacing STAR, then POUND, then PLUS: "PLUS1STAR"
	 * becomes "+1*".
	 */
	public static String DecodePhoneNumberForFS(String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			if (phoneNumber.contains(STAR_KEY_STRING))
				phoneNumber = phoneNumber.replace(STAR_KEY_STRING, "*");
			if (phoneNumber.contains(POUND_KEY_STRING))
				phoneNumber = phoneNumber.replace(POUND_KEY_STRING, "#");
			if (phoneNumber.contains(PLUS_KEY_STRING))
				phoneNumber = phoneNumber.replace(PLUS_KEY_STRING, "+");
		}
		return phoneNumber;
	}
	
	/**
	 * Takes the text before the first underscore: "PLUS15551234_x.3gp" gives "+15551234". A name
	 * with no underscore is decoded whole, extension included. A null name is caught and gives "".
	 */
	public static String getPhoneNumberFromFileName(String fileName) {
		String number = "";
		try{
			String[] split = fileName.split("_");
			number = DecodePhoneNumberForFS(split[0]);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return number;
	}

	/**
	 * A missing file is rethrown as FileNotFoundException so callers can tell it apart. Any other
	 * failure is logged and returns null.
	 */
	public static VoiceNoteItem parseFromFileName(String iFilePath) throws FileNotFoundException {
		VoiceNoteItem voiceNote = null;
		try {
			File file = new File(iFilePath);
			if (!file.exists())
				throw new FileNotFoundException(iFilePath);	
			voiceNote = new VoiceNoteItem();
			voiceNote.filePath = iFilePath;
			// Uses the same first-underscore rule as getPhoneNumberFromFileName.
			voiceNote.number = DecodePhoneNumberForFS(voiceNote.getFileName().split("_")[0]);
			try{
				// The file's last-modified time stands in for the call time.
				voiceNote.date = new Date (new File (iFilePath).lastModified());
			}
			catch(Exception e){
				e.printStackTrace();
			}
			// getContactName sets displayTitle as a side effect and returns it, so both fields end
			// up holding the same value: a contact name or a formatted number.
			voiceNote.contactName=voiceNote.getContactName(App.getContext());
			voiceNote.displayTitle=voiceNote.contactName;
			// Opens the file in MediaPlayer, so this step does media I/O for each parsed file.
			voiceNote.duration=voiceNote.getRecordingDuration();
			voiceNote.unread=true;
		} catch(FileNotFoundException e) {
			throw e;
		} catch (Exception e){
			e.printStackTrace();
			voiceNote=null;
		}
		return voiceNote;
	}
	
	/**
	 * Prepares the file, starts and stops it at zero volume, and reads getDuration in
	 * milliseconds. Integer division turns 61999 ms into 61 s, and any failure gives 0. The
	 * release in finally frees the native player on both paths.
	 */
	public long getRecordingDuration(){
		long duration=0L;
		MediaPlayer mp = null;
		try{
			mp = new MediaPlayer();
			mp.reset();
			mp.setDataSource(filePath);			
			mp.setAudioStreamType (AudioManager.STREAM_MUSIC);
			mp.prepare();
			mp.setVolume (0.0f, 0.0f);
			mp.start();
			int totalDuration=mp.getDuration();
			mp.stop();
			duration = (totalDuration/1000);//TODO fix rounding if any
		}
		catch(Exception e){
			e.printStackTrace();
			duration=0L;
		}
		finally{
			if(mp!=null)
				mp.release();
		}
		return duration;
	}
	
	/**
	 * A stored 0 triggers a fresh measurement, which is retried on each call while it keeps
	 * returning 0. formatElapsedTime turns 125 into "02:05".
	 */
	public String getDisplayableDuration() {
		if(this.duration==0L){
			this.duration=this.getRecordingDuration();
		}
		String newDuration = DateUtils.formatElapsedTime(this.duration);
		return newDuration;
	}

	/**
	 * Tries CallStateReceiver.context first and then App.getContext(); getFromProvider and
	 * isPresentInProvider check them in the opposite order.
	 */
	public void insertToContentProvider()
	{
		Context c = CallStateReceiver.context;
		if (c == null)
		      c = App.getContext();
		insertToContentProvider(c);
	}

	/**
	 * A null Uri from insert is turned into an exception and caught here, so the failure reaches
	 * only the log.
	 */
	public void insertToContentProvider(Context c) {
		try {
			ContentValues cv= this.toContentValues();
			Uri newRow = c.getContentResolver().insert(Provider.VOICE_NOTES_URI, cv);
			if(newRow==null){
				throw new Exception("InsertToContentProvider failed");
			}
			else{
				Log.e(TAG,"Inserted new record to provider "+ this.filePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the item from the file, then skips the insert when a row with the same path already
	 * exists, so repeated calls for one recording add a single row.
	 */
	public static void insertNewToContentProvider(String filePath)
	{
		try {
			Log.e(TAG,"insertNewToContentProvider()"+filePath);
			VoiceNoteItem vni = parseFromFileName(filePath);
			ContentValues cv= vni.toContentValues();
			Context context = CallStateReceiver.context;
			if(vni.isPresentInProvider(context))
				Log.e(TAG,"Cannot insert new voice note, its already present:"+filePath);
			else{
				Uri newFileUri = context.getContentResolver().insert(Provider.VOICE_NOTES_URI, cv);
				if(newFileUri==null){
					throw new Exception("InsertToContentProvider failed");			
				}
				else{
					Log.e(TAG,"Inserted new record to provider "+filePath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateDurationToContentProvider(Context iContext) {
		updateDurationToContentProvider(this.filePath, this.duration, iContext);
	}

	public void updateDurationToContentProvider(long duration, Context iContext) {
		updateDurationToContentProvider(this.filePath, duration, iContext);
	}
	
	/**
	 * As with the subject update, a missing file makes parseFromFileName throw before the update
	 * runs. The outcome is only logged.
	 */
	public static void updateDurationToContentProvider(String filePath, long durationInSeconds, Context iContext) {
		int count=0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("duration", durationInSeconds);
			VoiceNoteItem vni = parseFromFileName (filePath);
			if (!vni.isPresentInProvider(iContext)) 
				Log.e(TAG,filePath +  " is not present in provider");
			else
				Log.e(TAG,filePath +  " is present in provider");
			count = iContext.getContentResolver().update(Provider.VOICE_NOTES_URI, cv, "file_path=?", new String[]{filePath});
			if (count == 1 ) 
				Log.e(TAG,"SUCCESS Updating duration= "+ durationInSeconds + " for recording:"+filePath);
			else
				Log.e(TAG,"Count="+count+" FAILURE Updating duration= "+ durationInSeconds + " for recording:"+filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null unless exactly one row matches the path: zero rows and duplicate rows both end
	 * here. The cursor is closed in finally on every path.
	 */
	public static VoiceNoteItem getFromProvider(String filePath, Context c) {
		VoiceNoteItem voiceNoteItem=null;
		Cursor cursor=null;
		try {
			if(c== null){
				c=App.getContext();
				if(c== null)
					c = CallStateReceiver.context;	
			}
			cursor = c.getContentResolver().query(Provider.VOICE_NOTES_URI, null, "file_path=?", new String[]{filePath}, null);
			if (cursor.getCount()!=1) {
				throw new Exception(cursor.getCount()+" number of voiceNoteItems found in provider");
			}
			else {
				voiceNoteItem = parse(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(cursor!=null)
				cursor.close();
		}
		
		return voiceNoteItem;
	}
	
	/**
	 * Projects only file_path, since only the row count matters. Any failure, including a null
	 * cursor, leaves the answer false.
	 */
	public boolean isPresentInProvider(Context c) {
		boolean present=false;
		int count=0;
		Cursor cursor=null;
		try {
			if(c== null){
				c=App.getContext();
				if(c== null)
					c = CallStateReceiver.context;	
			}
			cursor = c.getContentResolver().query(Provider.VOICE_NOTES_URI, new String[]{"file_path"}, "file_path=?", new String[]{filePath}, null);
			count=cursor.getCount();
			try{cursor.close();}catch(Exception e){e.printStackTrace();}
			if(count>0){	
				Log.v(TAG,"Checked and found VoiceNote in Provider: "+ filePath);
				present= true;
			}
			else {
				Log.v(TAG,"Checked and NOT found VoiceNote in Provider: "+ filePath);
				present= false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(cursor!=null)
				cursor.close();
		}
		
		return present;
	}
	
	/**
	 * Maps fields to the provider's column names. The notes column is not included, so inserting
	 * or updating with these values leaves stored text alone. A null date makes getTime() throw
	 * here.
	 */
	public ContentValues toContentValues(){
		ContentValues cv= new ContentValues();
		cv.put("call_id",this.callId);
		cv.put("number", this.number);
		cv.put("contactname", this.contactName);
		cv.put("display_title", this.displayTitle);
		long date=this.date.getTime();
		// An epoch value of 0 is replaced by the current time.
		if (date==0)
			date=(new Date()).getTime();
		cv.put("date", date);
		cv.put("duration", this.duration);		
		cv.put("unread",this.unread);
		cv.put("file_path",this.filePath);
		cv.put("user_tags",this.userTags);
		// Stored as the enum ordinal, and parseToVoiceNote reads it back by indexing
		// Flag.values(), so reordering Flag changes the meaning of existing rows.
		cv.put("flag", this.flag==null ? null :this.flag.ordinal());
		cv.put("type",	0);
		return cv;
	}

	/**
	 * Rows that fail to parse are skipped, while a failure of the cursor itself makes the whole
	 * result null. The cursor is left open for the caller to close.
	 */
	public static ArrayList<VoiceNoteItem> parseAll(Cursor cursor) {
		ArrayList<VoiceNoteItem> voiceNoteList = null;
		VoiceNoteItem voicenoteitem;
		try {
			voiceNoteList= new ArrayList<VoiceNoteItem>();
			if (cursor.moveToFirst()) {
				do {	
					 voicenoteitem=parse(cursor);
					 if (voicenoteitem!=null) 
						 voiceNoteList.add(voicenoteitem);
				} while (cursor.moveToNext());
			}			
		} catch (Exception e) {
			e.printStackTrace();
			voiceNoteList=null;
		}
		return voiceNoteList;
	}
	
	/**
	 * Fills this item from the cursor's current row and then closes the cursor.
	 */
	public void parseAndSave(Cursor c) {
		try {
			VoiceNoteItem.parseToVoiceNote(c, this);
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the current row, or the first row if the cursor has not been moved yet. The _id, date
	 * and flag reads each have their own try, so a missing column or bad value leaves only that
	 * field untouched. Any other failure returns null, but the passed item may already be partly
	 * filled.
	 */
	public synchronized static VoiceNoteItem parseToVoiceNote(Cursor c, VoiceNoteItem vn) {
		try{
			if (c.isBeforeFirst()) {
			c.moveToFirst();
			}
			try{
				vn.rowId = c.getString(c.getColumnIndex("_id"));
			}
			catch(Exception e){
				e.printStackTrace();
			}
		vn.callId = c.getString(c.getColumnIndex("call_id"));
		vn.number = c.getString(c.getColumnIndex("number"));
		vn.contactName = c.getString(c.getColumnIndex("contactname"));
		vn.displayTitle = c.getString(c.getColumnIndex("display_title"));
			try {
				vn.date = new Date (c.getLong(c.getColumnIndex("date")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		vn.duration = c.getLong(c.getColumnIndex("duration"));
		// The unread flag is stored as an integer, and any non-zero value means unread.
		vn.unread=(c.getInt(c.getColumnIndex("unread")))!=0;
		vn.filePath=c.getString(c.getColumnIndex("file_path"));
		vn.userTags=c.getString(c.getColumnIndex("user_tags"));
		try{
			// An ordinal outside Flag's range throws and is caught, leaving flag as it was.
			vn.flag = Flag.values()[c.getInt(c.getColumnIndex("flag"))];
		}
		catch(Exception e){
			e.printStackTrace();
		}
		vn.translatedText=c.getString(c.getColumnIndex("notes"));
		vn.type=c.getInt(c.getColumnIndex("type"));
		}
		catch(Exception e){
			e.printStackTrace();
			vn=null;
		}
		return vn;
	}
	
	/**
	 * Wraps parseToVoiceNote with a fresh item, so a failed row cannot leave a half-filled
	 * existing object.
	 */
	public static VoiceNoteItem parse(Cursor c) {
		VoiceNoteItem vn = null;
		try{
			vn= parseToVoiceNote(c,new VoiceNoteItem());
		}
		catch(Exception e){
			e.printStackTrace();
			vn=null;
		}
		return vn;
	}

	/**
	 * Looks up the decoded number in the contacts PhoneLookup table and copies the first
	 * DISPLAY_NAME into displayTitle. The finally block then picks the fallback: an empty title
	 * becomes the formatted number; a title that equals the raw number, or a failed lookup, is
	 * decoded.
	 */
	public String getContactName(Context c) {
		boolean isPhoneNumberAvailable=false;
		Log.e(TAG,"getContactName()");
		try {
			// Uri.encode keeps characters like # and + from being read as URI syntax in the path
			// segment.
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(DecodePhoneNumberForFS(this.number)));
			Cursor cur = c.getContentResolver().query(lookupUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cur.moveToFirst()) {
				this.displayTitle = cur.getString(0);//TODO must check if this works
			}
			cur.close();
			// Reached only when the query and close succeed; it decides whether the finally block
			// decodes a leftover title.
			isPhoneNumberAvailable=true;
		}
		catch(CursorIndexOutOfBoundsException e){
			//TODO need to set it to a special value here?
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{		
			if(TextUtils.isEmpty(this.displayTitle)){
				Log.e(TAG,"If Contact number "+ this.number+"could not be found in address book");
				this.displayTitle=this.getDisplayablePhoneNumber();
			} else if(!isPhoneNumberAvailable || this.number.equals(this.displayTitle)) {
				this.displayTitle = DecodePhoneNumberForFS (this.displayTitle);
				Log.e(TAG,"Else Contact number "+ this.number +","+this.displayTitle+" could not be found in address book");
			}	
		}
		return this.displayTitle;
	}

	/**
	 * Caches the first contact _ID that matches the number. Unlike getContactName, the number is
	 * passed as stored, without decoding. When nothing matches, lookupId stays empty and later
	 * calls query again.
	 */
	public String getLookupID(Context context) {
		if (TextUtils.isEmpty(lookupId)) {
			try {
				Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				Cursor cur = context.getContentResolver().query(lookupUri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
				if (cur.moveToFirst()) {
					lookupId = cur.getString(0); //TODO must check if this works
				}
				cur.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lookupId;
	}

	/**
	 * Text always goes to the provider; the file variant is used only when called directly.
	 */
	public boolean saveText(String text, Context context) {
		boolean result = true;
			result = saveTextToDB (text, context);
		return result;
	}

	/**
	 * Returns the value cached from the notes column or the sidecar file; the context is not used.
	 */
	public String getText(Context context) {
		return this.translatedText;
	}

	/**
	 * Only the provider row changes. translatedText keeps its old value until the item is parsed
	 * again from a cursor.
	 */
	public boolean saveTextToDB(String text, Context iContext) {
		boolean success=false;
		int count=0;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("notes", text);
			if (!isPresentInProvider(iContext)) 
				Log.e(TAG,filePath +  " is not present in provider");
			else
				Log.e(TAG,filePath +  " is present in provider");	
			if (iContext == null)
				iContext = CallStateReceiver.context;
			count = iContext.getContentResolver().update(Provider.VOICE_NOTES_URI, cv, "file_path=?", new String[]{filePath});
			if (count == 1) {
			Log.e(TAG,"SUCCESS Updating notes= "+ text + " for recording:"+filePath);
				success = true;
			}
			else
				Log.e(TAG,"Count="+count+" FAILURE Updating notes= "+ text + " for recording:"+filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Overwrites the sidecar file, encoding with the platform default charset; try-with-resources
	 * closes the stream on both paths.
	 */
	public boolean saveTextToFile(String text) {
		boolean result = true;
		try (FileOutputStream textFileOutputStream = new FileOutputStream(filePath+TEXT_FILE_EXTENSION)) {
			byte[] bytes = text.getBytes();
			textFileOutputStream.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Reads the sidecar only while translatedText is empty, then trims and caches the result. A
	 * missing file is logged and returns the current, possibly null, value. Other errors return
	 * "".
	 */
	public String getTextFromFile() {
		if(TextUtils.isEmpty(this.translatedText)){
			try (FileInputStream textFileInputStream = new FileInputStream(filePath+TEXT_FILE_EXTENSION)) {
				StringBuffer fileContent = new StringBuffer();
				byte[] buffer = new byte[8192];
				int read;
				// only the bytes actually read belong to the text
				while ((read = textFileInputStream.read(buffer)) != -1) {
					fileContent.append(new String(buffer, 0, read));
				}translatedText = fileContent.toString().trim(); 
			}catch (FileNotFoundException e) {
				Log.w("VoiceNoteItem","File Not Found Exception " +filePath+TEXT_FILE_EXTENSION);
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		return this.translatedText;
	}

	public void clearText() {
		//do nothing has the text is always saved to and loaded from the DB itself
	}

	public void deleteRecording() {
		try{
			File file = new File (filePath);
			file.delete();
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * The file is deleted first, and the row delete runs even if the file could not be removed,
	 * because File.delete reports failure only through its ignored return value.
	 */
	public void delete(Context c) {
		this.clearText();
		this.deleteRecording();
		c.getContentResolver().delete(Provider.VOICE_NOTES_URI, "file_path=?",new String[]{this.filePath});
	}
	
	/**
	 * Drops the provider row and leaves the audio file on disk.
	 */
	public void deleteOnlyFromContentProvider(Context c){
		this.clearText();
		c.getContentResolver().delete(Provider.VOICE_NOTES_URI, "file_path=?",new String[]{this.filePath});
	}

	/**
	 * formatSameDayTime shows only the time when the date falls on the same day as cal, and the
	 * date otherwise. A null date is caught and gives "".
	 */
	public String getRelativelyElapsedTime(Context c) {
		String result="";
		try {
			result = DateUtils.formatSameDayTime(this.date.getTime(), cal.getTimeInMillis(),DateFormat.SHORT, DateFormat.SHORT).toString();
		} catch (Exception e) {
			e.printStackTrace();
			result="";
		}
		return result;
	}
	
	/**
	 * Builds a multi-attachment share intent with the recording and, when it has content, the
	 * sidecar text file. A missing sidecar has length 0 and is left out.
	 */
	public Intent getEmailIntent()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);  
        emailIntent.setType("plain/text");  
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Recording with " + this.displayTitle + "  on "+ this.date.toLocaleString()); 
        try{
        	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());            
        }
        catch(Exception e){
			e.printStackTrace();
		}
        ArrayList<Uri> uriList = new ArrayList<Uri>();
    	
    	File recording = new File(this.filePath);        
    	Uri uri = Uri.fromFile(recording);
		uriList.add(uri);

		File noteFile = new File(this.filePath+TEXT_FILE_EXTENSION);
		if (noteFile.length()>0) {
        Uri uriNotefile = Uri.fromFile(noteFile);
        uriList.add(uriNotefile); 
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);       
        return emailIntent;
	}
	
	public String getEmailBody() throws Exception {
		String message = "\n\nSent from phone.";
		return message;
	}
	
	/**
	 * Keeps the current directory: "/rec/a.3gp" renamed to "b.3gp" becomes "/rec/b.3gp".
	 */
	public boolean renameFileName(String newFileName, Context context){
		File oldfile = new File(this.filePath);
		String newFilePath = oldfile.getParent() + "/"+newFileName;
		return renameFilePath(newFilePath, context); 
	}

	/**
	 * Renames on disk first, then moves the row to the new path. If the update did not hit exactly
	 * one row, or the new path is not found afterwards, the file is renamed back and filePath
	 * restored.
	 */
	public boolean renameFilePath(String newFilePath, Context context) {
		boolean result=false;
		try {
			File oldfile = new File(this.filePath);
			File newfile = new File(newFilePath);
			Log.e(TAG,"Trying to rename:");
			Log.e(TAG,oldfile.getAbsolutePath()+" to");
			Log.e(TAG,newfile.getAbsolutePath());
			result = oldfile.renameTo(newfile);
			if(result){
				ContentValues cv = new ContentValues();
				cv.put("file_path", newFilePath);
				int count = context.getContentResolver().update(Provider.VOICE_NOTES_URI, cv, "file_path=?", new String[]{this.filePath});
				String oldFilePath = this.filePath;
				// Must be set before the check below, because isPresentInProvider queries by the
				// current filePath.
				this.filePath = newFilePath;
				if(count==1 && this.isPresentInProvider(context)){
					result=true;					
				}
				else{
					newfile.renameTo(oldfile);
					this.filePath = oldFilePath;
					result=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result=false;
		}
		return result;
	}
	
	/**
	 * Matches with LIKE and a leading %, so any stored path that ends with this path qualifies.
	 * Exactly one matched row is required before the field changes.
	 */
	public boolean setUnread(boolean iUnread, Context context)
	{
		boolean success;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("unread",iUnread);
			int count = context.getContentResolver().update(Provider.VOICE_NOTES_URI, cv, "file_path LIKE ?", new String[]{"%"+this.filePath});
			if (count != 1) {
				Log.e(TAG,"Trying to setUnread, but count ="+count);
				success=false;
			}else{
				Log.e(TAG,"Succesfully set unread, to="+iUnread+" for filename="+this.filePath);
				this.unread=iUnread;
				success=true;
			}
		}
		catch(Exception e)
	    {
	    	success=false;
	    	e.printStackTrace();
	    }
		return success;
	}
	
	
	
	public boolean isUnread()
	{
		return this.unread;
	}
	
	
	/**
	 * Ordinals are stored in the provider's flag column, so the order of these constants matters.
	 * NONE falls through to the default image.
	 */
	public enum Flag {
		NONE, FAVORITE, RED, BLUE, GREEN, YELLOW, ORANGE;
		
		public int getImageResource(){
			int imageResource;
			switch(this){
			case FAVORITE:
				imageResource= R.drawable.flagheart;
				break;
			case RED:
				imageResource= R.drawable.flagred;
				break;
			case BLUE:
				imageResource= R.drawable.flagblue;
				break;
			case GREEN:
				imageResource= R.drawable.flaggreen;
				break;
			case YELLOW:
				imageResource= R.drawable.flagyellow;
				break;
			case ORANGE:
				imageResource= R.drawable.flagorange;
				break;
			default: 
				imageResource= R.drawable.flagdefault;
				break;
			}
			return imageResource;
		}
	}
	private Flag flag;
	
	/**
	 * Replaces a null flag with NONE on the item itself before picking the image.
	 */
	public int getFlagImageResource(){
		if(this.flag==null)
			flag=Flag.NONE; 
		return flag.getImageResource();
	}
	
	/**
	 * FAVORITE shows the heart and skips the switch, so color stays 0 for the filter set at the
	 * end. NONE clears any tint and returns early. Every other flag tints the default image with
	 * SRC_ATOP.
	 */
	public void setFlag(ImageView image){
		try{
			int color = 0;
			if(this.getFlag() == Flag.FAVORITE) {
				image.setImageResource(R.drawable.flagheart);		
			}
			else {
				image.setImageResource(R.drawable.flagdefault);
				switch (this.getFlag()) {
				case NONE:
					image.setColorFilter(null);
					return;
				case RED:
					color = Color.RED;
					break;
				case BLUE:
					color = Color.BLUE;
					break;
				case GREEN:
					// Hand-picked green with red 0x92, green 0xD9 and blue 0x26.
					int colorGreen[] = {0x92, 0xD9, 0x26};
					color = Color.rgb(colorGreen[0],colorGreen[1],colorGreen[2]);
					break;
				case YELLOW:
					color = Color.YELLOW;
					break;
				case ORANGE:
					color = Color.parseColor("#FF8000");
					break;
				default:
					break;
				}
			}
			PorterDuffColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			image.setColorFilter(cf);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the ordinal first and changes the field only when exactly one row was updated.
	 */
	public boolean setFlag(Flag iFlag, Context iContext) {
		boolean success=false;
		success=updateFlagtoContentProvider(this.filePath, iFlag.ordinal(), iContext);
		if(success)
			this.flag = iFlag;
		return success;
	}
	
	public Flag getFlag() {
		return this.flag;
	}
	
	/**
	 * Same pattern as updateSubjectToContentProvider, but with no context fallback before the
	 * update: a null context fails inside the try and returns false.
	 */
	public static boolean updateFlagtoContentProvider(String filePath, int flag, Context iContext) {
		boolean success=false;
		int count=0;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("flag", flag);
			VoiceNoteItem vni = parseFromFileName (filePath);
			if (!vni.isPresentInProvider(iContext)) 
				Log.e(TAG,filePath +  " is not present in provider");
			else
				Log.e(TAG,filePath +  " is present in provider");
			count = iContext.getContentResolver().update(Provider.VOICE_NOTES_URI, cv, "file_path=?", new String[]{filePath});			
			if (count == 1) {
			Log.e(TAG,"SUCCESS Updating flag= "+ flag + " for recording:"+filePath);
				success = true;
			}
			else
				Log.e(TAG,"Count="+count+" FAILURE Updating duration= "+ flag + " for recording:"+filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * formatNanpNumber edits the Editable in place, so the text is read back after the call. Any
	 * exception gives "".
	 */
	public String getDisplayablePhoneNumber(){
		String format="";
		try {
			Editable e = new Editable.Factory().newEditable(VoiceNoteItem.DecodePhoneNumberForFS(number));
			PhoneNumberUtils.formatNanpNumber(e);
			format = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			format="";
		}
		return format;
	}
}
