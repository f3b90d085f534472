/*
 * Exposes the recordings table through content uris under the voicenotes path, routing insert,
 * query, update and delete through a UriMatcher that maps both the bare path and path/<segment> to
 * one code. A trailing segment other than the path name narrows the operation to the row whose
 * call_id equals it. onCreate opens the database through DBHelper and stores it in a static field
 * that every instance shares, so the other methods rely on onCreate having succeeded first.
 * Changes are announced through the content resolver so cursors registered on these uris can
 * reload.
 */
package labs.xpro.callrecorder.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import labs.xpro.callrecorder.Log;

/**
 *	Generic Voice Notes provider.
 *
 *	Generic voice notes are stored in an internal sqlite database.
 *
 */
public class Provider extends ContentProvider {
	
	public static final String TAG = Provider.class.getSimpleName();
	
	public static final String AUTHORITY = "labs.xpro.callrecorder";

	private static final String VOICE_NOTES_PATH = "voicenotes";
    public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY);
	public static final Uri VOICE_NOTES_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + VOICE_NOTES_PATH);

	private static final int GENERIC_VOICE_NOTES = 0;

    private static final int LIVE_FOLDERS = 1;

    private static final int SEARCH_SUGGESTS = 2;
    private static final int SEARCH = 3;

    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    
    public static boolean importFromFSToProvider = false;
	
    DBHelper dbHelper;
    /**
     * Static, so one open database is shared by all provider instances in the process and holds
     * whatever the most recent initializeDB opened.
     */
    public static SQLiteDatabase db;

	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.v(TAG, "Delete");

        // Deletes only for voicenotes paths; a trailing id adds call_id=id to the selection, as in
        // query. Other uris delete nothing and return 0.
        int affected = 0;

        // Validate the requested uri
        switch (URI_MATCHER.match(uri)) {
        
        case GENERIC_VOICE_NOTES:
        	Log.v(TAG, "Updating to Generic Voice Notes");
        	String id = uri.getLastPathSegment();
        	// String.matches treats the path name as a regular expression that must match the
        	// whole segment, so only a segment equal to voicenotes counts as the bare collection.
        	if (!TextUtils.isEmpty(id) && !id.matches(VOICE_NOTES_URI.getLastPathSegment())) {
        		// concatenateWhere wraps both parts in parentheses and joins them with AND, so a
        		// caller selection of unread=1 on voicenotes/7 becomes (unread=1) AND (call_id=?)
        		// with 7 appended after the caller's args.
        		selection = DatabaseUtils.concatenateWhere(selection, DBHelper.COL.CALL_ID + "=?");
        		selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
        	}
            affected = db.delete(DBHelper.RECORDINGS_TABLE_NAME, selection, selectionArgs);
            Log.e(TAG, "" + affected + " voice notes deleted from provider");
            break;
        	
        default:
            break;
        }
        Log.e(TAG, "Inserting on unimplemented uri " + uri.toString());
        // Notifies the uri as given, even when it did not match or no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return affected;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}


	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#bulkInsert(android.net.Uri, android.content.ContentValues[])
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		return super.bulkInsert(uri, values);
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.v(TAG, "Insert");
		final int match = URI_MATCHER.match(uri);
        Uri result = null;
        
        switch (match) {
        case GENERIC_VOICE_NOTES: {
            Log.v(TAG, "Inserting to Generic Voice Notes");
            result = insert(values);
            break;
        }
        default:
            Log.e(TAG, "Inserting on unimplemented uri " + uri.toString());
        }
		return result;
	}
	
    public Uri insert(ContentValues values) {
	    try {
	        // call_id is named as the null-column hack, so empty values still insert a row with a
	        // null call_id, which SQLite fills with the next rowid because call_id aliases it.
	        long row_id = db.insert(DBHelper.RECORDINGS_TABLE_NAME, DBHelper.COL.CALL_ID, values);
	        // insert returns -1 on failure; a positive id is appended to give a uri such as
	        // voicenotes/7, which the id filter in query, update and delete resolves back to this
	        // row.
	        if (row_id > 0) {
	            Uri nuri = ContentUris.withAppendedId(VOICE_NOTES_URI, row_id);
	            getContext().getContentResolver().notifyChange(nuri, null);
	            return nuri;
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
        return null;
    }
	
	private void initializeDB() {
		dbHelper = new DBHelper(getContext());
		// Runs before getWritableDatabase with the static handle, null on first start, so
		// DBHelper.onCreate opens the database itself; the IF NOT EXISTS makes running it again
		// harmless.
		dbHelper.onCreate(db);
		db = dbHelper.getWritableDatabase();
	}
	private static final UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(AUTHORITY, VOICE_NOTES_PATH, GENERIC_VOICE_NOTES);
        // The * wildcard matches one segment of any text, so voicenotes/abc also maps here; a
        // non-numeric id then matches no row in the integer call_id column.
        matcher.addURI(AUTHORITY, VOICE_NOTES_PATH + "/*", GENERIC_VOICE_NOTES);

        return matcher;
    }

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		try {
			initializeDB();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Returning false tells the framework that the provider failed to start.
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.v(TAG, "Query");

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Validate the requested uri
        switch (URI_MATCHER.match(uri)) {
        
        case GENERIC_VOICE_NOTES: {
            Log.v(TAG, "Query to Generic Voice Notes");
        	queryBuilder.setTables(DBHelper.RECORDINGS_TABLE_NAME);
        	String id = uri.getLastPathSegment();
        	String lastSegment = VOICE_NOTES_URI.getLastPathSegment();
        	// The bare collection uri ends in voicenotes, so only a trailing id filters;
        	// voicenotes/7 adds call_id='7', the row id that insert appends to its uri.
        	if (!TextUtils.isEmpty(id) && !id.matches(lastSegment)) {
        		queryBuilder.appendWhere(DBHelper.COL.CALL_ID + "=");
        		queryBuilder.appendWhereEscapeString(id);
        	}
        	break;
        }
        default:
            Log.e(TAG, "Inserting on unimplemented uri " + uri.toString());
            // The builder has no table for other uris, so they get no cursor.
            return null;
        }
        
		
        // Opens the shared handle again if it is still null, using the helper created in onCreate.
        if (db == null) {
			db = dbHelper.getWritableDatabase();
		}
        
        Cursor ret = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Registers the request uri so notifyChange calls on it reach the observers of this
        // cursor.
        ret.setNotificationUri(getContext().getContentResolver(), uri);
        return ret;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.v(TAG, "Update");

        // -1 marks an unmatched uri; 0 means the selection matched no rows. A trailing id limits
        // the update to that call_id, as in delete.
        int result = -1;

        // Validate the requested uri
        switch (URI_MATCHER.match(uri)) {
        
        case GENERIC_VOICE_NOTES: {
            Log.e(TAG, "Updating to Generic Voice Notes");
        	String id = uri.getLastPathSegment();
        	if (!TextUtils.isEmpty(id) && !id.matches(VOICE_NOTES_URI.getLastPathSegment())) {
        		selection = DatabaseUtils.concatenateWhere(selection, DBHelper.COL.CALL_ID + "=?");
        		selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
        	}
    		result = db.update(DBHelper.RECORDINGS_TABLE_NAME, values, selection,
    				selectionArgs);
    		// Notifies the collection uri, and only when at least one row changed.
    		if (result > 0) {
    			getContext().getContentResolver().notifyChange(VOICE_NOTES_URI, null);
    		}
        	break;
        }
        default:
            Log.e(TAG, "Inserting on unimplemented uri " + uri.toString());
        }
		return result;
	}

}
