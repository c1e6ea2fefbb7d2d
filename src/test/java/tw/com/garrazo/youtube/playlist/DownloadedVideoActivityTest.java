/*
 * Tests the screen that lists downloaded videos. It reads from a downloader content provider
 * obtained from Host.downloader and from a folder on external storage that holds each video's
 * files. Setup stores two downloads, v01 and m02, in both the provider and the media store, then
 * launches the activity. Each test creates the empty files it needs with file(), so whether a row
 * can play depends only on which files exist when a row is tapped or its menu is built. Most
 * checks read the next started intent through assertOpens.
 */
package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import host.Host;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import tw.com.garrazo.youtube_downloader.DownloadedVideoProvider;

public class DownloadedVideoActivityTest extends AppTestCase {
	/**
	 * Provider address that the downloads are inserted into and counted from; the same rows back
	 * the activity's list.
	 */
	static final Uri VIDEOS = Uri.parse("content://tw.com.garrazo.youtube_downloader/video");
	File folder;
	ActivityController<DownloadedVideoActivity> controller;
	DownloadedVideoActivity activity;
	ListView list;

	/**
	 * Adds one download: a provider row whose fileName is the video id, so its files are named as
	 * the id plus an extension, and a media store record tagged with the id, which deleting the
	 * video must also remove.
	 */
	static void downloaded(DownloadedVideoProvider provider, String videoId, String title, String extension) {
		ContentValues values = new ContentValues();
		values.put("videoId", videoId);
		values.put("title", title);
		values.put("description", title + " from the downloader");
		values.put("duration", 245);
		values.put("timeSaved", 1700049600000L);
		values.put("fileName", videoId);
		values.put("extension", extension);
		provider.insert(VIDEOS, values);
		// the downloader also lists the video in the device's media store, tagged with its id
		ContentValues media = new ContentValues();
		media.put(MediaStore.Video.Media.DISPLAY_NAME, videoId + extension);
		media.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		media.put(MediaStore.Video.Media.TAGS, videoId);
		provider.getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
	}

	/**
	 * Creates an empty file in the downloads folder; the activity only checks that it exists.
	 */
	File file(String name) throws Exception {
		File file = new File(folder, name);
		file.createNewFile();
		return file;
	}

	@Before
	public void downloads() throws Exception {
		DownloadedVideoProvider provider = Host.downloader();
		downloaded(provider, "v01", "Boiling an egg", ".mp4");
		downloaded(provider, "m02", "Clair de lune", ".mp4");
		// The activity looks for files in this folder, so assertOpens expects every opened path to
		// be inside it.
		folder = new File(Environment.getExternalStorageDirectory(), "MicroMacro-Youtube");
		folder.mkdirs();
		controller = launch(DownloadedVideoActivity.class, intent(DownloadedVideoActivity.class));
		activity = controller.get();
		list = activity.findViewById(R.id.videoEntrySavedList);
	}

	/**
	 * The view intent must point at the file in the folder and carry the type that its extension
	 * selects.
	 */
	void assertOpens(String file, String type) {
		Intent view = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(folder, file)), view.getData());
		assertEquals(type, view.getType());
	}

	@Test
	public void listsTheDownloadsAndATapPlaysTheVideoElseItsMp3ElseItsAac() throws Exception {
		// A duration of 245 seconds shows as four minutes and five seconds; the date line is
		// formatted from timeSaved.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Boiling an egg", text(row, R.id.titleSaved));
		assertEquals("Boiling an egg from the downloader", text(row, R.id.descriptionSaved));
		assertEquals("4:05", text(row, R.id.durationSaved));
		assertEquals("2023/11/15", text(row, R.id.dateSaved));
		// each row's thumbnail file is closed once it is read
		file("v01.jpg");
		// Counts the process's open descriptors. Fifty row builds that each left the thumbnail
		// stream open would add fifty, so staying under 25 more shows the streams are closed.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++)
			list.getAdapter().getView(0, null, list);
		assertTrue(new File("/proc/self/fd").list().length < open + 25);

		File video = file("v01.mp4");
		File mp3 = file("v01.mp3");
		file("v01.aac");
		// With mp4, mp3 and aac all present, the video wins; once it is deleted the tap falls back
		// to the mp3, and after that to the aac.
		shadowOf(list).performItemClick(0);
		assertOpens("v01.mp4", "video/mp4");
		video.delete();
		shadowOf(list).performItemClick(0);
		assertOpens("v01.mp3", "audio/mp3");
		mp3.delete();
		shadowOf(list).performItemClick(0);
		assertOpens("v01.aac", "audio/aac");

		// The second download has no files at all, so nothing starts and a dialog explains why.
		shadowOf(list).performItemClick(1);
		assertNull(nextStarted(activity));
		assertEquals("The media file may not exist.", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void eachResumeClosesTheCursorBeforeAndDestroyTheLast() {
		// Resuming must replace the cursor and close the old one while the list still shows both
		// rows; destroying the activity closes the current one.
		Cursor first = activity.cursor;
		controller.pause().resume();
		assertTrue(first.isClosed());
		assertEquals(2, list.getAdapter().getCount());
		controller.pause().stop().destroy();
		assertTrue(activity.cursor.isClosed());
	}

	@Test
	public void contextMenuPlaysOnlyTheFilesThatExistAndShowsDetails() throws Exception {
		// Only the mp4 and the mp3 exist, so the menu offers items 1, 8 and 5 but not item 6.
		file("v01.mp4");
		file("v01.mp3");
		ContextMenu menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		assertEquals("Boiling an egg", ((ContextMenuBuilder) menu).getHeaderTitle().toString());
		assertNotNull(menu.findItem(1));
		assertNotNull(menu.findItem(8));
		assertNotNull(menu.findItem(5));
		assertNull(menu.findItem(6));

		// Item 1 opens the mp4 as video, item 8 opens the same file as audio and item 5 opens the
		// mp3; item 2 shows a dialog titled with the video's title and holding its description.
		activity.onContextItemSelected(contextItem(1, 0));
		assertOpens("v01.mp4", "video/mp4");
		activity.onContextItemSelected(contextItem(8, 0));
		assertOpens("v01.mp4", "audio/mp4");
		activity.onContextItemSelected(contextItem(5, 0));
		assertOpens("v01.mp3", "audio/mp3");

		activity.onContextItemSelected(contextItem(2, 0));
		assertEquals("Boiling an egg", shadowOf(dialog()).getTitle().toString());
		assertEquals("Boiling an egg from the downloader", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void deletesOneVideoWithItsFilesThenAll() throws Exception {
		File video = file("v01.mp4");
		File thumbnail = file("v01.jpg");
		// Item 3 deletes only after its confirmation, and the deletion finishes asynchronously,
		// hence the wait on the adapter count.
		activity.onContextItemSelected(contextItem(3, 0));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// The video's files and its media store record are removed along with the row, leaving the
		// other download first in the list.
		assertFalse(video.exists());
		assertFalse(thumbnail.exists());
		assertEquals(1, activity.getContentResolver().query(VIDEOS, null, null, null, null).getCount());
		assertEquals("Clair de lune", text(list.getAdapter().getView(0, null, list), R.id.titleSaved));
		assertEquals(1, activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());

		// Item 4 empties the whole table after the same confirmation.
		activity.onContextItemSelected(contextItem(4, 0));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(0, activity.getContentResolver().query(VIDEOS, null, null, null, null).getCount());
	}
}
