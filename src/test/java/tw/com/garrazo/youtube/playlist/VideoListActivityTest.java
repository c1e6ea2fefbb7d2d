/*
 * Drives YouTubeVideoListActivity on playlist PLa01, launched with its path, title, summary,
 * author and a video count. It checks the rows and thumbnails of the first page, a second page
 * that fails offline and is asked for again, the player intent for a clicked row, and the
 * downloader and details context actions.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import host.Host;

import org.junit.Test;

public class VideoListActivityTest extends AppTestCase {

	YouTubeVideoListActivity open(int numOfVideos) {
		Intent intent = intent(YouTubeVideoListActivity.class).putExtra("path", playlistPath("PLa01"))
				.putExtra("title", "Cooking basics").putExtra("summary", "Everyday dishes for beginners")
				.putExtra("author", "alice").putExtra("numOfVideos", numOfVideos);
		return launch(YouTubeVideoListActivity.class, intent).get();
	}

	@Test
	public void listsThePlaylistsVideosPageByPageWithTheCountFromTheFeed() throws Exception {
		// With a count of -1 the heading must come from the feed's total, 12 videos; eleven rows
		// are ten videos plus the loading footer.
		YouTubeVideoListActivity activity = open(-1);
		assertEquals("Cooking basics", text(activity, R.id.playListTitle2));
		assertEquals("alice", text(activity, R.id.playListAuthor2));
		ListView list = activity.findViewById(R.id.videoEntryList);
		waitFor(() -> list.getCount() == 11 && activity.updateThread == null);
		assertEquals("12 videos", text(activity, R.id.playListCount2));

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Boiling an egg", text(row, R.id.title));
		assertEquals("4:05", text(row, R.id.duration));
		// duration2 holds the upload date as year/month/day, not a length.
		assertEquals("2010/05/01", text(row, R.id.duration2));
		// the bar shows whole stars: 4.5 rounds to 5
		assertEquals(5f, ((RatingBar) row.findViewById(R.id.rating)).getRating(), 0.01f);
		waitFor(() -> activity.adapter.getDrawable(9) != null);
		// videoEntries is a static field, shared by every instance of the activity.
		assertNotNull(YouTubeVideoListActivity.videoEntries.get(0).thumbnail);

		// the second page fails, and the next scroll to the end asks for it again
		Host.offline = true;
		scrollToEndBetweenFrames(list, () -> activity.updateThread);
		Host.offline = false;
		scrollToEnd(list);
		// Twelve rows with no footer are all 12 videos. Positions count from 1 along the playlist,
		// so entry 11 carries 12.
		waitFor(() -> list.getCount() == 12 && list.getFooterViewsCount() == 0);
		assertEquals(12, YouTubeVideoListActivity.videoEntries.get(11).position);
	}

	@Test
	public void playsTheVideoAtItsPlaceInThePlaylist() throws Exception {
		YouTubeVideoListActivity activity = open(12);
		ListView list = activity.findViewById(R.id.videoEntryList);
		waitFor(() -> list.getCount() == 11);
		shadowOf(list).performItemClick(2);
		Intent player = nextStarted(activity);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		// index is the clicked row, 2, and numOfVideos passes on the 12 given at launch.
		assertEquals(2, player.getIntExtra("index", -1));
		assertEquals("playlist", player.getStringExtra("mode"));
		assertEquals(12, player.getIntExtra("numOfVideos", 0));
	}

	@Test
	public void handsAVideoToTheDownloaderAndOpensItsDetails() throws Exception {
		Host.downloader();
		YouTubeVideoListActivity activity = open(12);
		waitFor(() -> YouTubeVideoListActivity.videoEntries.size() == 10);
		// Context item 1 on row 0 starts the downloader's list activity with the first video's
		// watch address; item 2 on row 1 opens that row's details in RelatedActivity.
		activity.onContextItemSelected(contextItem(1, 0));
		Intent download = nextStarted(activity);
		assertEquals("tw.com.garrazo.youtube_downloader.DownloadingVideoListActivity", download.getComponent().getClassName());
		assertEquals("https://www.youtube.com/watch?v=v01", download.getDataString());

		activity.onContextItemSelected(contextItem(2, 1));
		Intent details = nextStarted(activity);
		assertEquals(RelatedActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Fried rice", ((VideoEntry) details.getParcelableExtra("videoEntry")).title);
	}
}
