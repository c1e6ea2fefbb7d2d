/*
 * Drives RelatedActivity under Robolectric with a VideoEntry built here and passed in the
 * videoEntry extra. One test reads the details tab, one pages the related tab and follows its
 * click and context actions, and one checks that the downloader's update broadcast refreshes the
 * list adapter. App threads' requests are held until Host opens the network, so every check of
 * loaded content sits behind a wait.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import host.Host;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class RelatedActivityTest extends AppTestCase {

	/**
	 * Builds an entry in which only id, title, duration and published time vary. The related and
	 * thumbnail addresses come from the id: t01 gives /feeds/api/videos/t01/related and
	 * /vi/t01/default.jpg, the path shapes the local feed server answers.
	 */
	VideoEntry video(String videoId, String title, int duration, String published) {
		VideoEntry entry = new VideoEntry();
		entry.videoId = videoId;
		entry.title = title;
		entry.description = "A day on the east coast line";
		entry.author = "travelhsu";
		entry.duration = duration;
		entry.published = published;
		entry.rating = 4.2f;
		entry.viewCount = 2600;
		entry.category = "Travel";
		entry.relatedUrl = "https://gdata.youtube.com/feeds/api/videos/" + videoId + "/related?v=2";
		entry.thumbnailUrl = "https://i.ytimg.com/vi/" + videoId + "/default.jpg";
		return entry;
	}

	ActivityController<RelatedActivity> open(VideoEntry entry) {
		return launch(RelatedActivity.class, intent(RelatedActivity.class).putExtra("videoEntry", entry));
	}

	@Test
	public void infoTabShowsTheVideosDetails() throws Exception {
		RelatedActivity activity = open(video("t01", "Around the island by train", 3725, "2012-03-01T07:30:00.000Z")).get();
		// the thumbnail is fetched off the UI thread, so it shows only once the network answers
		ImageView thumbnail = activity.findViewById(R.id.thumbnailInDetails);
		Drawable placeholder = thumbnail.getDrawable();
		// Idling the main looper for about 200 ms never opens the network, so an app thread's
		// thumbnail request stays held and the drawable must still be the placeholder; only the
		// waitFor below lets the request through.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(placeholder, thumbnail.getDrawable());
		waitFor(() -> thumbnail.getDrawable() != placeholder);

		assertEquals("Around the island by train", text(activity, R.id.titleInDetails));
		// 3725 seconds is 1 hour, 2 minutes and 5 seconds, hence 1:02:05; further down, the rating
		// 4.2 shows as 4 whole stars.
		assertEquals("1:02:05", text(activity, R.id.durationInDetails));
		assertEquals("2012/03/01 07:30", text(activity, R.id.publishedInDetails));
		assertEquals("2600", text(activity, R.id.viewCountInDetails));
		assertEquals("Travel", text(activity, R.id.categoryInDetails));
		assertEquals(4f, ((RatingBar) activity.findViewById(R.id.ratingInDetails)).getRating(), 0.01f);
	}

	@Test
	public void relatedTabPagesTheVideosOfTheSameCategory() throws Exception {
		RelatedActivity activity = open(video("v01", "Boiling an egg", 245, "2010-05-01T12:30:00.000Z")).get();
		// Robolectric's TabActivity keeps the tabs in a TabHost of its own
		activity.getTabHost().setCurrentTabByTag("related");
		ListView list = activity.findViewById(R.id.relatedList);
		// ListView counts its footer among the rows, so the second wait for eleven rows also needs
		// the footer gone, after which entry 10 is the last one loaded.
		waitFor(() -> list.getCount() == 11 && activity.updateThread == null);
		assertEquals("Fried rice", activity.videoEntries.get(0).title);
		scrollToEndBetweenFrames(list, () -> activity.updateThread);
		waitFor(() -> list.getCount() == 11 && list.getFooterViewsCount() == 0);
		assertEquals("Sweet potato balls", activity.videoEntries.get(10).title);

		shadowOf(list).performItemClick(1);
		Intent player = nextStarted(activity);
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("video", player.getStringExtra("mode"));
		assertEquals("Beef noodle soup", ((VideoEntry) player.getParcelableExtra("videoEntry")).title);

		// Installs the downloader's provider so that the first context action finds the downloader
		// app; its intent then carries the watch address of the chosen video.
		Host.downloader();
		activity.onContextItemSelected(contextItem(1, 2));
		assertEquals("https://www.youtube.com/watch?v=v04", nextStarted(activity).getDataString());
		activity.onContextItemSelected(contextItem(2, 2));
		Intent details = nextStarted(activity);
		assertEquals(RelatedActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Dumplings", ((VideoEntry) details.getParcelableExtra("videoEntry")).title);
	}

	@Test
	public void downloaderUpdateRefreshesTheRelatedList() {
		ActivityController<RelatedActivity> controller = open(video("t01", "Around the island by train", 3725, "2012-03-01T07:30:00.000Z"));
		// Pausing first makes the refresh have to come while the activity is not in front.
		controller.pause();
		AtomicInteger refreshed = new AtomicInteger();
		controller.get().adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshed.incrementAndGet();
			}
		});
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tw.com.garrazo.youtube_downloader_pro.UPDATE"));
		// The broadcast reaches its receiver only when the main looper runs, so the looper is
		// idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(refreshed.get() > 0);
	}
}
