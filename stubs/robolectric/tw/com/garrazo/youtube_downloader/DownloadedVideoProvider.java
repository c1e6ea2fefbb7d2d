/*
 * Creates the video table when its SQLite file is first opened, and passes query and insert
 * straight to that table. delete ignores the selection it is given and removes the rows whose
 * videoId equals the URI's last segment; update changes nothing and returns 0.
 */
package tw.com.garrazo.youtube_downloader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the companion downloader app's content provider (authority
 * tw.com.garrazo.youtube_downloader): it keeps the downloaded videos' rows in SQLite and answers
 * query of "video" in the sort order given, insert into "video" and delete of "video/{videoId}".
 */
public class DownloadedVideoProvider extends ContentProvider {
	static final String TABLE = "video";
	SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "youtube_downloader.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table " + TABLE + "(_id integer primary key autoincrement, videoId varchar, title varchar, "
						+ "description varchar, duration integer, timeSaved bigint, fileName varchar, extension varchar)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		helper.getWritableDatabase().insert(TABLE, null, values);
		return Uri.withAppendedPath(uri, values.getAsString("videoId"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, "videoId = ?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
