/*
 * Drives the player activity through playlists and single videos served by the feed server, with
 * Robolectric's media player shadow providing playback. play() launches the activity and then
 * gives it a surface. After that, the activity resolves a stream address, stores it as path and
 * starts the media player; waitForPlaying polls for that state. complete() moves the main looper's
 * clock on by LENGTH so the current video reaches its end. From there the tests check which video
 * plays next or whether the activity finishes.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import host.Host;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerActivityTest extends AppTestCase {
	/**
	 * Milliseconds each stream lasts; it is handed to Host.media before every test and used by
	 * complete().
	 */
	static final int LENGTH = 10000;

	@Before
	public void device() {
		Host.media(LENGTH);
	}

	ActivityController<PlayerActivity> play(Intent intent) throws Exception {
		ActivityController<PlayerActivity> controller = launch(PlayerActivity.class, intent);
		// Playback needs the surface that is created after launch, so every test launches through
		// here.
		Host.createSurface(controller.get().playerArea);
		return controller;
	}

	ActivityController<PlayerActivity> playlist(String playlistId, int index, int numOfVideos) throws Exception {
		return play(intent(PlayerActivity.class).putExtra("mode", "playlist").putExtra("path", playlistPath(playlistId))
				.putExtra("index", index).putExtra("numOfVideos", numOfVideos));
	}

	String stream(String videoId) {
		// Stream address the player is expected to choose for a video id. Only the itag 18 format
		// is played, so a video without it is skipped or fails.
		return "https://www.youtube.com/videoplayback?id=" + videoId + "&itag=18";
	}

	void waitForPlaying(PlayerActivity activity, String videoId) throws Exception {
		// Playing means that path is this video's stream and that the player exists and runs; the
		// null check comes before isPlaying because the player can still be null.
		waitFor(() -> stream(videoId).equals(activity.path) && activity.mediaPlayer != null && activity.mediaPlayer.isPlaying());
	}

	static void complete() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
	}

	@Test
	public void playsAPlaylistThroughToItsEnd() throws Exception {
		// Starting at index 0 of a two-video playlist, the first video's end leads into the
		// second, and the second's end finishes the activity. The title panel shows the current
		// entry and a duration that includes hours.
		PlayerActivity activity = playlist("PLa03", 0, 2).get();
		waitForPlaying(activity, "t01");
		assertEquals(View.VISIBLE, activity.currentTitlePanel.getVisibility());
		assertEquals("Around the island by train", text(activity, R.id.currentTitle));
		assertEquals("1:02:05", text(activity, R.id.currentDuration));

		complete();
		waitForPlaying(activity, "t02");
		assertEquals("Alishan sunrise", text(activity, R.id.currentTitle));
		complete();
		waitFor(activity::isFinishing);
	}

	@Test
	public void nextAndPreviousMoveAlongThePlaylistSkippingWhatCannotPlay() throws Exception {
		// Index 3 is the fourth video, v04; the controller's listeners are read by reflection and
		// called as its buttons would call them.
		PlayerActivity activity = playlist("PLa01", 3, 12).get();
		waitForPlaying(activity, "v04");
		View.OnClickListener next = ReflectionHelpers.getField(activity.mediaController, "mNextListener");
		View.OnClickListener previous = ReflectionHelpers.getField(activity.mediaController, "mPrevListener");
		previous.onClick(null);
		waitForPlaying(activity, "v03");
		next.onClick(null);
		waitForPlaying(activity, "v04");
		next.onClick(null);
		// v05 has no itag 18 stream
		waitForPlaying(activity, "v06");
		// Skipping v05 leaves the index at 5, the sixth video.
		assertEquals(5, activity.index);
	}

	@Test
	public void backWhileTheFirstVideoLoadsPlaysNothing() throws Exception {
		ActivityController<PlayerActivity> controller = playlist("PLa03", 0, 2);
		PlayerActivity activity = controller.get();
		// Back arrives before the stream is resolved. After the activity is destroyed the lookup
		// still sets path, and the test waits for that so the assertions see its outcome.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.pause().stop().destroy();
		waitFor(() -> activity.path != null);
		// No media player is made, and no notification 66666 remains once the activity is gone.
		assertNull(activity.mediaPlayer);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(66666));
	}

	@Test
	public void aNewSurfaceWhilePlayingLoadsTheStreamOffTheUiThread() throws Exception {
		PlayerActivity activity = playlist("PLa03", 0, 2).get();
		waitForPlaying(activity, "t01");
		List<Thread> loaders = new CopyOnWriteArrayList<Thread>();
		// Records each thread on which a source's media info is requested. A new surface while
		// playing must prepare the stream again, and none of that may happen on the test's main
		// thread.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			loaders.add(Thread.currentThread());
			return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
		});
		Host.createSurface(activity.playerArea);
		waitFor(() -> !loaders.isEmpty() && activity.mediaPlayer.isPlaying());
		assertFalse(loaders.contains(Thread.currentThread()));
	}

	@Test
	public void takesTheCountFromTheFeedWhenItIsUnknown() throws Exception {
		// With a count of -1 the player reads 12 from the feed; index 11 is the last video, so its
		// end finishes the activity.
		PlayerActivity activity = playlist("PLa01", 11, -1).get();
		waitForPlaying(activity, "v12");
		assertEquals(12, activity.numOfVideos);
		complete();
		waitFor(activity::isFinishing);
	}

	@Test
	public void aStreamThatFailsGivesTheErrorDialogWhoseRetryPlaysAgain() throws Exception {
		// Setting up the t01 stream fails with an IOException, which surfaces as the error dialog.
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream("t01")), new IOException("no stream"));
		PlayerActivity activity = playlist("PLa03", 0, 2).get();
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("Cannot play the video, please check the connection", shadowOf(dialog()).getMessage().toString());

		// The media is set up again and the stream's exception is replaced with null before the
		// retry, so the positive button's second attempt reaches playing.
		Host.media(LENGTH);
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream("t01")), (IOException) null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForPlaying(activity, "t01");
	}

	@Test
	public void theBackgroundShowsAnOngoingNotificationThatLeadsBack() throws Exception {
		ActivityController<PlayerActivity> controller = playlist("PLa03", 0, 2);
		waitForPlaying(controller.get(), "t01");
		// Pausing while playing posts the ongoing notification 66666 naming the current video. Its
		// intent returns to the player with the same path, and resuming removes the notification.
		controller.pause();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(66666);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("YouTube Playlist", shadowOf(notification).getContentTitle().toString());
		assertEquals("Around the island by train", shadowOf(notification).getContentText().toString());
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PlayerActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(playlistPath("PLa03"), back.getStringExtra("path"));

		controller.resume();
		assertNull(shadowOf(manager).getNotification(66666));
	}

	@Test
	public void playsOneVideoAndFinishes() throws Exception {
		// Video mode takes a single entry; the stream id follows the watch address's v parameter,
		// m02 here.
		VideoEntry entry = new VideoEntry();
		entry.title = "Clair de lune";
		entry.duration = 300;
		entry.contentUrl = "https://www.youtube.com/watch?v=m02";
		PlayerActivity activity = play(intent(PlayerActivity.class).putExtra("mode", "video").putExtra("videoEntry", entry)).get();
		waitForPlaying(activity, "m02");
		// The activity stays open until its one video completes.
		assertFalse(activity.isFinishing());
		complete();
		waitFor(activity::isFinishing);

		// v05 has no itag 18 stream
		entry.contentUrl = "https://www.youtube.com/watch?v=v05";
		// The same mode with a video that lacks the stream ends in the error dialog instead of
		// playing.
		play(intent(PlayerActivity.class).putExtra("mode", "video").putExtra("videoEntry", entry));
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("Cannot play the video, please check the connection", shadowOf(dialog()).getMessage().toString());
	}
}
