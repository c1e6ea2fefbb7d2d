/*
 * Checks each screen's options menu by building it into a RoboMenu, clicking every item in order
 * and reading which activity each click starts. The downloader's item appears only after
 * Host.downloader() has been called. Without it, the item is missing from some screens; on others
 * it opens a dialog whose positive button views a web page.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;

import host.Host;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class OptionsMenuTest extends AppTestCase {

	/**
	 * Every screen gets a playlist path, so screens that read one at launch have it.
	 */
	static <T extends Activity> T open(Class<T> type) {
		return launch(type, intent(type).putExtra("path", playlistPath("PLa01"))).get();
	}

	/**
	 * The item count and the order of the items must match the screens given exactly.
	 */
	static void assertMenuStarts(Activity activity, Class<?>... screens) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(screens.length, menu.size());
		for (int i = 0; i < screens.length; i++) {
			shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
			assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
		}
	}

	@Test
	public void eachScreensMenuStartsTheScreensItNames() {
		Host.downloader();
		assertMenuStarts(open(YouTubePlaylistActivity.class), FavoritePlaylistActivity.class, YouTubeSearchActivity.class, DownloadedVideoActivity.class);
		assertMenuStarts(open(YouTubeSearchActivity.class), YouTubePlaylistActivity.class, FavoritePlaylistActivity.class, DownloadedVideoActivity.class);
		assertMenuStarts(open(FavoritePlaylistActivity.class), YouTubePlaylistActivity.class, YouTubeSearchActivity.class, DownloadedVideoActivity.class);
		// The video list's menu holds only the downloads item.
		assertMenuStarts(open(YouTubeVideoListActivity.class), DownloadedVideoActivity.class);
		assertMenuStarts(open(DownloadedVideoActivity.class), YouTubePlaylistActivity.class, FavoritePlaylistActivity.class, YouTubeSearchActivity.class);
	}

	@Test
	public void withoutTheDownloaderItsItemIsMissingAndItsDialogLinksToIt() {
		assertMenuStarts(open(FavoritePlaylistActivity.class), YouTubePlaylistActivity.class, YouTubeSearchActivity.class);
		assertMenuStarts(open(YouTubeVideoListActivity.class));
		Activity[] screens = { open(YouTubePlaylistActivity.class), open(YouTubeSearchActivity.class), open(FavoritePlaylistActivity.class) };
		for (Activity activity : screens) {
			// Item id 2 is the downloader's entry on these screens. The main looper is idled so
			// that the page's start has run before the next started intent is read.
			shadowOf(activity).clickMenuItem(2);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent page = nextStarted(activity);
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("http://slideme.org/application/garrazo-youtube-downloader", page.getDataString());
		}
	}
}
