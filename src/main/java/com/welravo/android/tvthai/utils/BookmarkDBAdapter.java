package com.welravo.android.tvthai.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BookmarkDBAdapter {
	// Database fields
    public static final String TABLE_NAME = "BookmarkItems";
    private static final String DATABASE_NAME = "TV_Thailand.sqlite";
    /**
     * Raising this runs onUpgrade, which changes nothing, so a schema change also needs migration
     * code there.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String KEY_PROGRAM_ID = "program_id";
    public static final String KEY_PROGRAM_TITLE = "program_title";
    
    private final Context context;
    private BookmarkDBHelper dbHelper;
    private SQLiteDatabase db;

	public BookmarkDBAdapter(Context context) {
        this.context = context;
        dbHelper = new BookmarkDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	/**
	 * Must run before any other call. If the writable open fails, the database is read-only and
	 * inserts and deletes will fail.
	 */
	public void open() {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
        	Log.e("openDB","Exception");
            db = dbHelper.getReadableDatabase();
        }
    }

    /**
     * Throws NullPointerException if open was never called.
     */
    public void close() {
    	db.close();
    }
    
    // Add a new set of values to the database.
    public long insertBookmark(String program_id, String program_title) {
        // Create a new row of values to insert.
        ContentValues newTaskValues = new ContentValues();
        
        // Assign values for each row.
        newTaskValues.put(KEY_PROGRAM_ID, program_id);
        // program_id is the primary key and title is NOT NULL. A duplicate id or a null title
        // makes insert return -1.
        newTaskValues.put(KEY_PROGRAM_TITLE, program_title);
        
        // Insert the row.
        return db.insert(TABLE_NAME, null, newTaskValues);
    }
    
    // Remove a bookmark by its program id
    public boolean deleteBookmark(String program_id) { 
        // True only if at least one row matched the id.
        return db.delete(TABLE_NAME, KEY_PROGRAM_ID + "=?", new String[]{ program_id }) > 0; 
    }
    
    // Return all data in the database.
    public Cursor getAllBookmarkItems() {
        // Sorted by title. The caller owns the cursor and must close it.
        return db.query(TABLE_NAME, new String[] { KEY_PROGRAM_ID, KEY_PROGRAM_TITLE }, null, null, null, null, KEY_PROGRAM_TITLE + " ASC");
    }
    
    private static class BookmarkDBHelper extends SQLiteOpenHelper {

		public BookmarkDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
    	
		// Called when no database exists in disk and the helper class needs
        // to create a new one. 
		@Override
		public void onCreate(SQLiteDatabase db) {
			String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + 
	                KEY_PROGRAM_ID + " TEXT PRIMARY KEY, " +
	                KEY_PROGRAM_TITLE + " TEXT NOT NULL);";
			db.execSQL(CREATE_TABLE);
		}
		
		// Called when there is a database version mismatch; nothing to migrate.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }
}
