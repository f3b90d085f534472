/*
 * Creates and versions the SQLite file provider.db, which holds one recordings table whose column
 * names COL supplies to callers building queries and values. onCreate issues CREATE TABLE IF NOT
 * EXISTS, so it can run again on an existing database without error, and onUpgrade ends by calling
 * it. Only an upgrade from version 0 to 1 drops the table first, which discards every stored row;
 * any other upgrade leaves the table unchanged.
 */
package labs.xpro.callrecorder.content;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import labs.xpro.callrecorder.Log;

public class DBHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "provider.db";

    // Notes table name
    public static final String RECORDINGS_TABLE_NAME = "recordings";
    
    // Common column names
    public static class COL {
        public static final String ID = "_id";
        public static final String CALL_ID = "call_id";
        public static final String NUMBER = "number";
        public static final String NAME = "contactname";
        public static final String DISPLAY_TITLE = "display_title";
        public static final String DATE = "date";
        public static final String DURATION = "duration";
        public static final String UNREAD = "unread";
        public static final String NOTES = "notes";
        public static final String FILE_PATH = "file_path";
        public static final String USER_TAGS = "user_tags";
        public static final String FLAG = "flag";
        public static final String TYPE = "type";
    }

    /**
     * Holds eleven of the thirteen columns; notes and type are not in it, so cursors built from
     * this array do not carry them.
     */
    public static final String[] projection = { COL.ID,
        COL.CALL_ID, COL.NUMBER, COL.NAME, COL.DISPLAY_TITLE, COL.DATE, COL.DURATION, COL.UNREAD,
        COL.FILE_PATH, COL.USER_TAGS, COL.FLAG };

    public static final String TAG = DBHelper.class.getSimpleName();
    
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// Because call_id is the single INTEGER primary key, SQLite makes it an alias of the
    	// rowid, so the id an insert returns equals the row's call_id; _id has no key or
    	// uniqueness.
    	try {
    		Log.v(TAG, "OnCreate");
    		
    		// Provider calls this directly with its static handle, which is null in a fresh
    		// process, so a writable database is opened here for the CREATE to run on.
    		if (db == null) db = getWritableDatabase();
	    	
	        // create recordings table
			db.execSQL("CREATE TABLE IF NOT EXISTS " + RECORDINGS_TABLE_NAME + " ("
					+ COL.ID + " INTEGER,"
					+ COL.CALL_ID + " INTEGER,"
					+ COL.NUMBER + " TEXT,"
					+ COL.NAME + " TEXT,"
					+ COL.DISPLAY_TITLE + " TEXT,"
					+ COL.DATE + " INTEGER,"
					+ COL.DURATION + " INTEGER,"
					+ COL.NOTES + " TEXT,"
					+ COL.UNREAD + " INTEGER,"
					+ COL.FILE_PATH + " TEXT,"
					+ COL.USER_TAGS + " TEXT,"
					+ COL.FLAG + " INTEGER,"
					+ COL.TYPE + " INTEGER "
					+ ",PRIMARY KEY ("+COL.CALL_ID+")" + ");");
	    } catch (SQLException e) {
	    	e.printStackTrace();
	    }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.e(TAG, "onUpgrade.. from "+oldVersion+" to "+newVersion);

        // on upgrade drop older tables
    	if (oldVersion ==0 && newVersion ==1) {
    		db.execSQL("DROP TABLE IF EXISTS " + RECORDINGS_TABLE_NAME);
    	}
    	
        // create new tables
        onCreate(db);
    }

}
