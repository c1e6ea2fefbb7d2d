package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's media store (authority "media"), since Robolectric's own deletes only
 * by a row's address: it keeps the video rows that the downloader lists there (_display_name,
 * mime_type, tags) in SQLite and answers insert, query and delete by selection.
 */
public class MediaStoreProvider extends ContentProvider {
	SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table video(_id integer primary key autoincrement, _display_name varchar, mime_type varchar, tags varchar)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query("video", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(helper.getWritableDatabase().insert("video", null, values)));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete("video", selection, selectionArgs);
	}

	/**
	 * Update changes nothing and returns 0, unlike the device's media store, which updates
	 * matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
