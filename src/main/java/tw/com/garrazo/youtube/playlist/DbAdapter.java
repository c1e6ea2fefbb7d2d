/*
 * Stores saved playlists in one SQLite table and rebuilds that table, losing its rows, when the
 * database is upgraded from any version below 7. Each data method reopens a writable handle if the
 * cached one is null or closed, so callers may skip open(). close() releases the handle and clears
 * the field, so the next call starts fresh. Rows are keyed by a unique playlistId and listed
 * newest first by timeSaved.
 */
package tw.com.garrazo.youtube.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	private static final int DATABASE_VERSION = 7;
	static final String DATABASE_NAME = "youtube_download.db";
	private static Context context;
	private SQLiteDatabase db;
	private MyDbHelper dbHelper;
	static final boolean DEBUG = false;
	private static final String PLAY_LIST_TABLE = "play_list";
	/**
	 * playlistId is unique, so inserting a second row with the same id fails and insert returns -1
	 * instead of replacing the row.
	 */
	private static final String PLAY_LIST_TABLE_CREATE = "create table if not exists "
			+ PLAY_LIST_TABLE
			+ "(_id integer primary key autoincrement, "
			+ "playlistId varchar unique, " 
			+ "title varchar, " + "userDefinedName varchar, "
			+ "summary varchar, " + "author varchar, " + "content varchar, "
			+ "timeSaved bigint" + ")";

	private static class MyDbHelper extends SQLiteOpenHelper {
		public MyDbHelper(Context context, String name,
                          SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {
            database.execSQL(PLAY_LIST_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            // Every version before 7 is handled the same way: three tables are dropped and the
            // playlist table is recreated empty. Upgrades from 7 upward do nothing.
            if (oldVersion < 7) {
                database.execSQL("drop table if exists saved_video_entry_list");
                database.execSQL("drop table if exists "+PLAY_LIST_TABLE);
                database.execSQL("drop table if exists play_detail_list");
                database.execSQL(PLAY_LIST_TABLE_CREATE);
            }
		}
	}

	public DbAdapter(Context _context) {
		context = _context;
		dbHelper = new MyDbHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	// ---opens the database---
	public DbAdapter open() throws SQLException {
        // Fetches a handle only when none is cached; a cached but closed handle stays here, though
        // each data method below replaces it.
        if (db == null)
		    db = dbHelper.getWritableDatabase();
		return this;
	}

	// ---closes the database---
	public void close() {
        if (db != null && db.isOpen()) {
            db.close();
            // Nulling the field lets open() and the reopen checks get a new handle later.
            db = null;
        }
	}
	public boolean isOpen() {
        return (db != null) ? db.isOpen() : false;
	}

	// ---insert a entry---
	public long insertPlayListEntry(ContentValues contentValues) {
        if (db == null || !db.isOpen())
		    db = dbHelper.getWritableDatabase();
		return db.insert(PLAY_LIST_TABLE, null, contentValues);
	}
	/**
	 * Returns the number of rows changed, which is 0 when no row has that playlistId.
	 */
	public long updateListEntry(String playlistId, ContentValues contentValues) {
        if (db == null || !db.isOpen())
		    db = dbHelper.getWritableDatabase();
		return db.update(PLAY_LIST_TABLE, contentValues, 
				"playlistId = ?", new String[] { String.valueOf(playlistId) });
	}

	// ---deletes a particular row---
	public boolean removePlayListEntry(String playlistId) {
        if (db == null || !db.isOpen())
		    db = dbHelper.getWritableDatabase();
		// True only when at least one row matched.
		return db.delete(PLAY_LIST_TABLE, "playlistId = ?",
				new String[] { String.valueOf(playlistId) }) > 0;
	}

	// ---deletes all entries---
	public boolean removeAllPlayListEntries() {
        if (db == null || !db.isOpen())
		    db = dbHelper.getWritableDatabase();
		return db.delete(PLAY_LIST_TABLE, null, null) > 0;
	}
	// ---retrieves all the playList entries---
	public Cursor getAllPlayListEntries() {
        if (db == null || !db.isOpen())
		    db = dbHelper.getWritableDatabase();
		// Descending timeSaved puts the most recently saved playlist first; the caller owns the
		// cursor and must close it.
		Cursor cursor = db.query(PLAY_LIST_TABLE, null, null, null,
				null, null, "timeSaved desc");
		return cursor;
	}
	// ---retrieves a particular playlist---
	public Cursor getPlayListEntry(String playlistId) {
        if (db == null || !db.isOpen())
		    db = dbHelper.getWritableDatabase();
		String selectString = "playlistId = ?";
		// Because playlistId is unique, this cursor holds zero or one row.
		Cursor cursor = db.query(PLAY_LIST_TABLE, null,
				selectString, new String[] { String.valueOf(playlistId) }, null, null, null);
		return cursor;
	}
}
