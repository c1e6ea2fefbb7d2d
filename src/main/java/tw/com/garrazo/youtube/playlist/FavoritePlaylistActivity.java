/*
 * Lists saved playlists from the playlist database, newest first, and lets the user open one, play
 * it, browse the author's other lists or delete entries. One DbAdapter and one cursor are held
 * across the lifecycle. onCreate and onResume both open the adapter if needed and query all rows,
 * onResume replaces the cursor and list adapter every time, and onDestroy closes both. Clicks and
 * context-menu actions read a row by moving the shared cursor to the list position, so the
 * cursor's order must match what the list shows. The options menu leads to the playlist and search
 * screens and, when a provider with a set authority is installed, to downloaded videos.
 */
package tw.com.garrazo.youtube.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class FavoritePlaylistActivity extends Activity {

	/**
	 * Shared by the list adapter, the item clicks and the context menu; list positions index
	 * straight into it.
	 */
	Cursor cursor;
	ListView playList;
	DbAdapter dbAdapter;
	PlaylistCursorAdapter adapter;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorite);
		playList = (ListView)findViewById(R.id.favoritePlayList);
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}
		// onResume runs right after this and replaces this cursor and adapter with fresh ones.
		cursor = dbAdapter.getAllPlayListEntries();
		adapter = new PlaylistCursorAdapter(this, cursor, true);
		playList.setAdapter(adapter);
		registerForContextMenu(playList);
		playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The adapter is bound to this same cursor, so the clicked position is the clicked
				// row; the content column travels as the "path" extra.
				if (cursor.moveToPosition(position)) {
					Intent i = new Intent(FavoritePlaylistActivity.this, YouTubeVideoListActivity.class);
					i.putExtra("path", cursor.getString(cursor.getColumnIndex("content")));
					i.putExtra("title", cursor.getString(cursor.getColumnIndex("title")));
					i.putExtra("summary", cursor.getString(cursor.getColumnIndex("summary")));
					i.putExtra("author", cursor.getString(cursor.getColumnIndex("author")));
					i.putExtra("numOfVideos", -1); // we don't know the numOfVideos, so make it -1
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
				}
			}});
        AdView adView = (AdView) findViewById(R.id.ad4);
	    adView.loadAd(new AdRequest());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling both fields makes the null checks in onResume build a fresh adapter and cursor.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Normally the adapter already exists from onCreate; it is rebuilt only if onDestroy
		// cleared it.
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}
		// The old cursor is closed before being replaced, so no resume leaves the previous query
		// open.
		if (cursor != null)
			cursor.close();
		cursor = dbAdapter.getAllPlayListEntries();
		adapter = new PlaylistCursorAdapter(this, cursor, true);
		playList.setAdapter(adapter);
		if (cursor != null) {
			cursor.requery();
			adapter.notifyDataSetChanged();
		}
		TextView textView = (TextView)findViewById(R.id.favoritePlayListCount);
		// The playLists string is formatted with the row count, so 3 saved rows fill in 3.
		textView.setText(getResources().getString(R.string.playLists, cursor.getCount()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getResources().getText(R.string.playList))
	    .setIcon(R.drawable.playlist);    
		menu.add(0, 1, 0, getResources().getText(R.string.search))
	    .setIcon(R.drawable.search);    
		// resolveContentProvider returns null unless a provider with this authority is installed,
		// so the third item appears only then.
		if (getPackageManager().resolveContentProvider("tw.com.garrazo.youtube_downloader", 0) != null) {
			menu.add(0, 2, 0, getResources().getText(R.string.downloaded))
		    .setIcon(R.drawable.save);   
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids match those given in onCreateOptionsMenu: 0 is the playlist browser, 1 is search and
		// 2 is downloaded videos.
		switch (item.getItemId()) {
		case 0:
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one,
			// and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
			Intent i = new Intent(this, YouTubePlaylistActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;
		case 1:
			i = new Intent(this, YouTubeSearchActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			break;
		case 2:
			// The provider is checked again when the item is picked; if it is absent, a dialog
			// offers to open a download page in the browser.
			if (getPackageManager().resolveContentProvider("tw.com.garrazo.youtube_downloader", 0) != null) {
				Intent dlIntent = new Intent(this, DownloadedVideoActivity.class);
				dlIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				dlIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(dlIntent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(getResources().getText(R.string.getLatestVersionDesc));
				builder.setPositiveButton(getResources().getText(R.string.get), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://slideme.org/application/garrazo-youtube-downloader"));
						startActivity(i);
					}
				});
				// The listener is empty; the dialog simply dismisses when Back is pressed.
				builder.setNeutralButton(getResources().getText(R.string.back), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position is the long-pressed list row; moving the shared cursor there supplies the
		// header title. Item ids 0, 2, 3 and 4 match the switch in onContextItemSelected.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (cursor.moveToPosition(info.position)) {
			menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("title")));
			menu.add(0, 0, 0, getResources().getText(R.string.playAll));
			menu.add(0, 2, 0, getResources().getText(R.string.morePlaylist));
			menu.add(0, 3, 0, getResources().getText(R.string.delete));
			menu.add(0, 4, 0, getResources().getText(R.string.deleteAll));
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (cursor.moveToPosition(info.position)) {
			//cursor corresponds to the "position" in the info
			final String playlistId = cursor.getString(cursor.getColumnIndex("playlistId"));
			// The row is looked up again by playlistId, and the actions run only if it still
			// exists, but their values come from the shared cursor.
			Cursor c = dbAdapter.getPlayListEntry(playlistId);
			if (c.moveToFirst()) {
				switch(id) {
				case 0: // play all
					Intent i = new Intent(this, PlayerActivity.class);
					i.putExtra("index", 0);
					i.putExtra("mode", "playlist");
					// Playback starts at index 0; numOfVideos is -1 here too, because the count is
					// not stored.
					i.putExtra("path", cursor.getString(cursor.getColumnIndex("content")));
					i.putExtra("numOfVideos", -1);
					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
					break;
				case 2: // more playlists of the author
					i = new Intent(this, YouTubePlaylistActivity.class);
					// The stored author column is passed as the owner whose playlists are listed.
					i.putExtra("playlistOwnerId", cursor.getString(cursor.getColumnIndex("author")));
					startActivity(i);
					break;
				case 3: // delete
					dbAdapter.removePlayListEntry(playlistId);
					// Requerying the shared cursor drops the deleted row, and the notification
					// makes the list redraw.
					cursor.requery();
					adapter.notifyDataSetChanged();
					Toast.makeText(this, getResources().getText(R.string.playListHasBeenDeleted), Toast.LENGTH_SHORT).show();
					break;
				case 4: // delete all
					dbAdapter.removeAllPlayListEntries();
					cursor.requery();
					adapter.notifyDataSetChanged();
					Toast.makeText(this, getResources().getText(R.string.allPlayListHasBeenDeleted), Toast.LENGTH_SHORT).show();
					break;
				default:
				}
			}
			c.close();
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Binds each playlist row into the playlist_entry layout: newView inflates an empty row and
	 * bindView fills its four text views from the cursor. The constructor always passes true to
	 * the superclass, whatever autoRequery is.
	 */
	class PlaylistCursorAdapter extends CursorAdapter {
		Context context;

		public PlaylistCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, true);
			this.context = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView t = (TextView) view.findViewById(R.id.playListTitle);
			t.setText(cursor.getString(cursor.getColumnIndex("title")));

			t = (TextView) view.findViewById(R.id.playListSummary);
			t.setText(cursor.getString(cursor.getColumnIndex("summary")));

			t = (TextView) view.findViewById(R.id.playListAuthor);
			t.setText(cursor.getString(cursor.getColumnIndex("author")));

			t = (TextView) view.findViewById(R.id.playListCount);
			// The playListCount view gets the save date, converted from the timeSaved
			// milliseconds.
			t.setText(Utility.millisecondsToDate(cursor.getLong(cursor.getColumnIndex("timeSaved"))));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater i = LayoutInflater.from(context);
			// attachToRoot is false because the list view attaches the rows itself.
			View v = i.inflate(R.layout.playlist_entry, parent, false);
			return v;
		}
	}
}
