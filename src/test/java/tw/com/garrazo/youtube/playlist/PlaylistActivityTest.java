/*
 * Tests the account playlist screen against the feed server. It covers the account prompt, paging
 * in pages of ten with a loading footer, switching accounts mid-load, an owner's fixed list, the
 * context menu and the feed handler on its own. The account saved in default shared preferences
 * decides whether launch asks for one, so tests that skip the prompt save it first. updateThread
 * is non-null while a page loads, so tests wait for it to clear before checking a finished page.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PlaylistActivityTest extends AppTestCase {

	/**
	 * Writes the account that the activity reads at launch, so no prompt appears.
	 */
	static void saveAccount(String account) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("account", account).commit();
	}

	/**
	 * Fills the latest dialog's account field and confirms it, as the user would.
	 */
	static void enterAccount(String account) {
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.account)).setText(account);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void firstStartAsksForTheAccountThenPagesItsPlaylists() throws Exception {
		YouTubePlaylistActivity activity = launch(YouTubePlaylistActivity.class, intent(YouTubePlaylistActivity.class)).get();
		assertEquals("YouTube account", shadowOf(dialog()).getTitle().toString());
		enterAccount("alice");
		// The first page holds ten of the account's twelve playlists; the header count comes from
		// the feed's total, not from the entries loaded so far.
		waitFor(() -> activity.playlistEntries.size() == 10 && activity.updateThread == null);
		assertEquals("12 playlists", text(activity, R.id.myPlayListCount));
		assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(activity).getString("account", null));
		ListView list = activity.findViewById(R.id.playListEntryList);
		// One footer shows while pages remain; idling lays the list out so that its first row
		// exists as a child.
		assertEquals(1, list.getFooterViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getHeight() > 0);
		assertEquals(0, list.getFirstVisiblePosition());
		assertEquals("Cooking basics", text(list.getChildAt(0), R.id.playListTitle));
		// The seventh entry's summary keeps its ampersand intact.
		assertEquals("Travel & tea", activity.playlistEntries.get(6).summary);

		// Reaching the last row loads the second page, adding two more entries; the footer then
		// goes away because all twelve are loaded.
		scrollToEndBetweenFrames(list, () -> activity.updateThread);
		waitFor(() -> activity.playlistEntries.size() == 12);
		assertEquals("Weekend mix 9", activity.playlistEntries.get(11).title);
		waitFor(() -> list.getFooterViewsCount() == 0);

		shadowOf(list).performItemClick(0);
		Intent videos = nextStarted(activity);
		assertEquals(YouTubeVideoListActivity.class.getName(), videos.getComponent().getClassName());
		assertEquals("Cooking basics", videos.getStringExtra("title"));
		// The playlist's video count and feed path are passed on to the video list.
		assertEquals(12, videos.getIntExtra("numOfVideos", 0));
		assertEquals(playlistPath("PLa01"), videos.getStringExtra("path"));
	}

	@Test
	public void unknownAccountGivesAnEmptyList() throws Exception {
		// An account with no playlists still finishes loading: the footer is removed, and both the
		// entries and the count are zero.
		saveAccount("nobody");
		YouTubePlaylistActivity activity = launch(YouTubePlaylistActivity.class, intent(YouTubePlaylistActivity.class)).get();
		ListView list = activity.findViewById(R.id.playListEntryList);
		waitFor(() -> list.getFooterViewsCount() == 0);
		assertEquals(0, activity.playlistEntries.size());
		assertEquals("0 playlists", text(activity, R.id.myPlayListCount));
	}

	@Test
	public void accountButtonRefusesAnEmptyNameAndStartsAnotherAccountAtItsFirstPage() throws Exception {
		saveAccount("alice");
		YouTubePlaylistActivity activity = launch(YouTubePlaylistActivity.class, intent(YouTubePlaylistActivity.class)).get();
		waitFor(() -> activity.playlistEntries.size() == 10 && activity.updateThread == null);

		activity.findViewById(R.id.accountBtn).performClick();
		// An empty name is refused with a message dialog instead of starting a load.
		enterAccount("");
		waitFor(() -> dialog().isShowing() && "Please enter a YouTube account.".equals(shadowOf(dialog()).getMessage().toString()));

		// the account changes while alice's second page loads
		scrollToEnd(activity.findViewById(R.id.playListEntryList));
		shadowOf(Looper.getMainLooper()).idle();
		// A second page is still loading when the account changes. The list must end as the new
		// account's three playlists alone, starting from its first, with none of the old page's
		// entries mixed in.
		assertNotNull(activity.updateThread);
		activity.findViewById(R.id.accountBtn).performClick();
		enterAccount("bob");
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> activity.playlistEntries.size() == 3 && activity.updateThread == null);
		assertEquals("Cooking for kids", activity.playlistEntries.get(0).title);
		// The account button shows the name of the current account.
		assertEquals("bob", text(activity, R.id.accountBtn));
		assertEquals("3 playlists", text(activity, R.id.myPlayListCount));
	}

	@Test
	public void addsAPlaylistToFavoritesOnce() throws Exception {
		saveAccount("alice");
		YouTubePlaylistActivity activity = launch(YouTubePlaylistActivity.class, intent(YouTubePlaylistActivity.class)).get();
		waitFor(() -> activity.playlistEntries.size() == 10);
		// Item 1 on position 1 adds that playlist once; the second try shows no toast and stores
		// no second row.
		activity.onContextItemSelected(contextItem(1, 1));
		assertEquals("The playlist is added to favorites", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		activity.onContextItemSelected(contextItem(1, 1));
		assertEquals(0, ShadowToast.shownToastCount());

		Cursor saved = new DbAdapter(activity).getAllPlayListEntries();
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		// The stored row keeps the playlist id, with its feed path as content.
		assertEquals("PLa02", saved.getString(saved.getColumnIndex("playlistId")));
		assertEquals(playlistPath("PLa02"), saved.getString(saved.getColumnIndex("content")));
		saved.close();
	}

	@Test
	public void playAllStartsThePlayerAtTheFirstVideo() throws Exception {
		saveAccount("alice");
		YouTubePlaylistActivity activity = launch(YouTubePlaylistActivity.class, intent(YouTubePlaylistActivity.class)).get();
		waitFor(() -> activity.playlistEntries.size() == 10);
		// Item 0 on position 2 starts the player at index 0 with that playlist's count of two
		// videos.
		activity.onContextItemSelected(contextItem(0, 2));
		Intent player = nextStarted(activity);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("playlist", player.getStringExtra("mode"));
		assertEquals(0, player.getIntExtra("index", -1));
		assertEquals(2, player.getIntExtra("numOfVideos", 0));
	}

	@Test
	public void readsAnIndentedFeed() throws Exception {
		saveAccount("nobody");
		// The handler is an inner class and needs a launched activity; the saved account has no
		// playlists, so the activity's own load adds nothing.
		YouTubePlaylistActivity.PlayListFeedHandler handler = launch(YouTubePlaylistActivity.class, intent(YouTubePlaylistActivity.class)).get().new PlayListFeedHandler();
		// Despite the feed's indentation and its split summary, the title must come out clean and
		// the summary must be joined around the entity.
		parse(handler, INDENTED_PLAYLISTS);
		assertEquals(1, handler.totalResults);
		assertEquals("Road trips", handler.getPlayListEntries().get(0).title);
		assertEquals("Trains & mountains", handler.getPlayListEntries().get(0).summary);
	}

	@Test
	public void ownersPlaylistsKeepTheAccountButtonFixed() throws Exception {
		// With an owner id, the screen shows that owner's playlists under a general title; the
		// account button cannot be clicked, no account prompt is shown, and the entries carry
		// their playlist ids.
		YouTubePlaylistActivity activity = launch(YouTubePlaylistActivity.class,
				intent(YouTubePlaylistActivity.class).putExtra("playlistOwnerId", "bob")).get();
		waitFor(() -> activity.playlistEntries.size() == 3);
		assertEquals("YouTube playlists", text(activity, R.id.myPlayListTitle));
		assertFalse(activity.findViewById(R.id.accountBtn).isClickable());
		assertTrue(dialog() == null || !dialog().isShowing());
		assertNotNull(activity.playlistEntries.get(2).playlistId);
	}
}
