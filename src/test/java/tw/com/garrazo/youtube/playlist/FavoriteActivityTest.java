/*
 * Checks the favorites screen over two playlists written straight to DbAdapter before launch, the
 * second with a later timeSaved. The tests cover the row order and contents, the intents started
 * by a tap and by the context menu, and deletion through that menu.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoriteActivityTest extends AppTestCase {
	FavoritePlaylistActivity activity;
	ListView list;

	/**
	 * Writes one favorite and closes the adapter; content holds the playlist's feed path, which
	 * the later intents carry.
	 */
	static void save(String playlistId, String title, String author, long timeSaved) {
		ContentValues values = new ContentValues();
		values.put("playlistId", playlistId);
		values.put("title", title);
		values.put("summary", "");
		values.put("author", author);
		values.put("content", playlistPath(playlistId));
		values.put("timeSaved", timeSaved);
		DbAdapter favorites = new DbAdapter(RuntimeEnvironment.getApplication());
		favorites.insertPlayListEntry(values);
		favorites.close();
	}

	@Before
	public void favorites() {
		save("PLa01", "Cooking basics", "alice", 1700049600000L);
		save("PLb02", "Party mix", "bob", 1700136000000L);
		activity = launch(FavoritePlaylistActivity.class, intent(FavoritePlaylistActivity.class)).get();
		list = activity.findViewById(R.id.favoritePlayList);
	}

	@Test
	public void listsTheFavoritesNewestFirstWithTheirSavedDate() {
		assertEquals("2 playlists", text(activity, R.id.favoritePlayListCount));
		// The older favorite sits at position 1, so the list is newest first; in its row the count
		// view shows the saved date instead of a count.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Cooking basics", ((TextView) row.findViewById(R.id.playListTitle)).getText().toString());
		assertEquals("2023/11/15", ((TextView) row.findViewById(R.id.playListCount)).getText().toString());

		shadowOf(list).performItemClick(1);
		Intent videos = nextStarted(activity);
		assertEquals(YouTubeVideoListActivity.class.getName(), videos.getComponent().getClassName());
		// A favorite stores no video count, so -1 is passed; the player tests show that -1 makes
		// the player read the count from the feed.
		assertEquals(-1, videos.getIntExtra("numOfVideos", 0));
		assertEquals(playlistPath("PLa01"), videos.getStringExtra("path"));
	}

	@Test
	public void playsAllAndOpensTheAuthorsPlaylists() throws Exception {
		// Position 0 holds the newer favorite, so play all targets its path.
		activity.onContextItemSelected(contextItem(0, 0));
		Intent player = nextStarted(activity);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(playlistPath("PLb02"), player.getStringExtra("path"));
		assertEquals(-1, player.getIntExtra("numOfVideos", 0));

		// Item 2 passes the author as the owner id; launching that intent loads the owner's three
		// playlists from the feed server.
		activity.onContextItemSelected(contextItem(2, 0));
		Intent author = nextStarted(activity);
		assertEquals("bob", author.getStringExtra("playlistOwnerId"));
		YouTubePlaylistActivity owners = launch(YouTubePlaylistActivity.class, author).get();
		waitFor(() -> owners.playlistEntries.size() == 3);
		assertEquals("Morning mix", owners.playlistEntries.get(2).title);
	}

	@Test
	public void deletesOneThenAll() {
		// Item 3 removes the row at position 0 and requeries, so the cursor and the adapter both
		// drop to one; item 4 removes the rest.
		activity.onContextItemSelected(contextItem(3, 0));
		assertEquals(1, activity.cursor.getCount());
		assertEquals(1, list.getAdapter().getCount());
		activity.onContextItemSelected(contextItem(4, 0));
		assertEquals(0, list.getAdapter().getCount());
	}
}
