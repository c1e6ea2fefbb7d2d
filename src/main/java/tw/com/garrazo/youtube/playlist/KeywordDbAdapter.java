/*
 * Keeps a search history of keywords in its own SQLite database, newest first by _id, capped at
 * MAX_LENGTH. Inserting a keyword first deletes any existing copy, so a repeated keyword moves to
 * the top. If the history is full and the keyword is new, the oldest row is deleted instead. Exact
 * and prefix lookups build their where clauses with single quotes doubled, and each method reopens
 * a writable handle when the cached one is null or closed.
 */
package tw.com.garrazo.youtube.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KeywordDbAdapter {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "keyword.db";
	private static final String KEYWORD_LIST_TABLE = "keyword_list";
	private static final String KEYWORD_LIST_TABLE_CREATE = "create table if not exists "+KEYWORD_LIST_TABLE +
																			"(_id integer primary key autoincrement, " +
																			"keyword varchar" +
																			")";
  private static Context context;
  private SQLiteDatabase db;
  private MyDbHelper dbHelper;
  static final boolean DEBUG = false;
  /**
   * History cap; once reached, insertKeywordEntry drops the oldest row before adding a new
   * keyword.
   */
  static final int MAX_LENGTH = 100;
  private static class MyDbHelper extends SQLiteOpenHelper {
    public MyDbHelper(Context context, String name,
      SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }
    // Called when no database exists in disk and the helper class needs
    // to create a new one.
    @Override
    public void onCreate(SQLiteDatabase database) {
      database.execSQL(KEYWORD_LIST_TABLE_CREATE);
    }
    // Called when there is a database version mismatch meaning that
    // the version of the database on disk needs to be upgraded to
    // the current version.
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
      int newVersion) {
      // Any version change drops the table and recreates it empty, discarding every saved keyword.
      Log.w("TaskDBAdapter", "Upgrading from version " + 
        oldVersion + " to " +
        newVersion + ", which will destroy all old data");
      database.execSQL("DROP TABLE IF EXISTS " + KEYWORD_LIST_TABLE);
      // Create a new one.
      onCreate(database);
    }
  }

  public KeywordDbAdapter(Context _context) {
    context = _context;
    dbHelper = new MyDbHelper(context, DATABASE_NAME, 
      null, DATABASE_VERSION);
  }
  public KeywordDbAdapter open() throws SQLException {
    if (db == null) {
      db = dbHelper.getWritableDatabase();
    }
    return this;
  }
  public void close() {
    if (db != null && db.isOpen()) {
      db.close();
      db = null;
    }
  }
  public boolean isOpen() {
    return (db != null) ? db.isOpen() : false;
  }
  public long insertKeywordEntry(String keyword) {
    if (db == null || !db.isOpen())
      db = dbHelper.getWritableDatabase();
	  // Ordered by _id descending, so the last row is the oldest keyword.
	  Cursor cursor = getAllKeywordEntries();
	  Cursor repeat = getKeywordEntry(keyword);
	  // At 100 stored keywords the oldest is removed to make room, unless the keyword is a repeat,
	  // which the else branch moves to the top.
	  if (cursor.getCount() >= MAX_LENGTH && !repeat.moveToFirst()) {
	    // For example, with rows _id 5 to 104, moveToLast lands on _id 5.
	    cursor.moveToLast();
	    String thisKeyword = cursor.getString(cursor.getColumnIndex("keyword"));
	    // Deletion matches on text, so every row holding that keyword goes.
	    removeKeywordEntry(thisKeyword);
	    cursor.close();
	  } else {
	    cursor.close();
	    // Deleting the old copy before the insert gives the keyword a new, higher _id, which puts
	    // it first in getAllKeywordEntries.
	    cursor = getKeywordEntry(keyword);
	    if (cursor.moveToFirst()) // The same keyword already exists, remove it!
	      removeKeywordEntry(keyword);
	    cursor.close();
	  }
	  repeat.close();
    ContentValues contentValues = new ContentValues();
    contentValues.put("keyword", keyword);
    // Returns the new row id, or -1 if the insert fails.
    return db.insert(KEYWORD_LIST_TABLE, null, contentValues);
  }
  public boolean removeKeywordEntry(String keyword) {
    if (db == null || !db.isOpen())
      db = dbHelper.getWritableDatabase();
    // Doubling single quotes keeps the SQL literal intact: rock'n'roll becomes rock''n''roll
    // inside the quotes.
    if (keyword.contains("'"))
      keyword = keyword.replace("'", "''");
	 String where = "keyword = '"+keyword+"'";
    return db.delete(KEYWORD_LIST_TABLE, where, null) > 0;	  
  }
  public boolean removeAllKeywordEntries() {
    if (db == null || !db.isOpen())
      db = dbHelper.getWritableDatabase();
    return db.delete(KEYWORD_LIST_TABLE, null, null) > 0;
  }
  public Cursor getAllKeywordEntries() {
    if (db == null || !db.isOpen())
      db = dbHelper.getWritableDatabase();
    Cursor cursor = db.query(KEYWORD_LIST_TABLE, null, null, null,
      null, null, "_id desc");
    return cursor;
  }
  
  public Cursor getAllPrefixKeywordEntries(String keyword) {
    if (db == null || !db.isOpen())
      db = dbHelper.getWritableDatabase();
    if (keyword.contains("'"))
      keyword = keyword.replace("'", "''");
    // The trailing % matches keywords that start with the input. SQLite LIKE ignores case for
    // ASCII letters, so "ab" also matches "ABC".
    String where = "keyword like '" + keyword + "%'";
    Cursor cursor = db.query(KEYWORD_LIST_TABLE, null, where,
    null, null, null, "_id desc");
    return cursor;
  }
  public Cursor getKeywordEntry(String keyword) {
    if (db == null || !db.isOpen())
      db = dbHelper.getWritableDatabase();
    if (keyword.contains("'"))
      keyword = keyword.replace("'", "''");
    // Exact match, returning zero or more rows; the caller closes the cursor.
    String where = "keyword = '"+keyword+"'";
    Cursor cursor = db.query(KEYWORD_LIST_TABLE, null, 
      where, null, null, null, null);
    return cursor;
  }
}
