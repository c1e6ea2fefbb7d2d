package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import tw.com.garrazo.youtube_downloader.DownloadedVideoProvider;

/**
 * The host's part under Robolectric, for the start and the tests: the network with the feed
 * service's stand-in, the downloader app as installed on the device, and the device's surface and
 * media player.
 */
public class Host {
	public static final String DOWNLOADER = "tw.com.garrazo.youtube_downloader";
	static FeedServer feed;
	static boolean network;
	static int generation;
	/**
	 * The device's network is down: every request fails, as without a connection.
	 */
	public static volatile boolean offline;

	/**
	 * Starts the feed service's stand-in once a JVM and routes the app's https addresses to it; called
	 * at the start of each test.
	 */
	public static synchronized FeedServer network() throws Exception {
		generation++;
		offline = false;
		if (feed == null) {
			feed = new FeedServer(new File(System.getProperty("feed.data", "stubs/feed-data.txt")));
			URL.setURLStreamHandlerFactory(new FeedRouter(feed.start()));
		}
		return feed;
	}

	/**
	 * The window is in touch mode, as on a phone that has been touched, so that a list keeps no row
	 * selected; called at the start of each test.
	 */
	public static void touchMode() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	/**
	 * Installs the downloader's provider under its authority, so that resolveContentProvider finds it,
	 * and the media store where the downloader lists its videos.
	 */
	public static DownloadedVideoProvider downloader() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		ProviderInfo info = new ProviderInfo();
		info.authority = DOWNLOADER;
		info.packageName = DOWNLOADER;
		info.name = DownloadedVideoProvider.class.getName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
		return Robolectric.setupContentProvider(DownloadedVideoProvider.class, DOWNLOADER);
	}

	/**
	 * The device's media player plays any stream for the given length; a null source has none, so
	 * that setDataSource throws, as on a device.
	 */
	public static void media(int milliseconds) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource((String) null)) ? null
				: new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	/**
	 * The device creates the surface of a SurfaceView, which reaches the callbacks of its holder.
	 */
	public static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/**
	 * Runs the main looper until the condition holds, while the app's threads work; false after about
	 * ten seconds. The app's threads reach the network only between the main looper's runs, and
	 * those that are running finish their step before the main looper goes on, as on a device,
	 * whose network answers after its frames.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			setNetwork(true);
			Thread.sleep(20);
			for (int j = 0; j < 500 && appThreadRunning(); j++)
				Thread.sleep(5);
			setNetwork(false);
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/**
	 * Lets the app's threads reach the network until the condition holds while the main looper
	 * waits, as when an answer comes in the middle of a frame; false after about ten seconds.
	 */
	public static boolean answer(BooleanSupplier condition) throws InterruptedException {
		setNetwork(true);
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		setNetwork(false);
		return condition.getAsBoolean();
	}

	static synchronized void setNetwork(boolean open) {
		network = open;
		Host.class.notifyAll();
	}

	/**
	 * Threads of an earlier test or start wait for good.
	 */
	static synchronized void awaitNetwork() {
		int started = generation;
		try {
			while (!network || started != generation)
				Host.class.wait();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE)
				for (StackTraceElement frame : thread.getValue())
					if (frame.getClassName().startsWith("tw.com.garrazo.youtube.playlist."))
						return true;
		return false;
	}
}
