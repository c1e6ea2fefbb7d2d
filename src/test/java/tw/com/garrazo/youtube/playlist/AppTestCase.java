package tw.com.garrazo.youtube.playlist;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import host.FeedServer;
import host.Host;

import java.io.StringReader;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Starts the feed service's stand-in for every test and holds what the screens' tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * A playlist feed written with indentation, whose summary comes in pieces around an entity.
	 */
	static final String INDENTED_PLAYLISTS = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'"
			+ " xmlns:yt='http://gdata.youtube.com/schemas/2007'>\n  <openSearch:totalResults>1</openSearch:totalResults>\n  <entry>\n"
			+ "    <title>Road trips</title>\n    <summary>Trains &amp; mountains</summary>\n    <yt:countHint>2</yt:countHint>\n"
			+ "    <yt:playlistId>PLa03</yt:playlistId>\n  </entry>\n</feed>\n";
	FeedServer feed;

	@Before
	public void network() throws Exception {
		// Every test gets a new FeedServer before any screen launches, since screens request their
		// first page while starting.
		feed = Host.network();
		Host.touchMode();
	}

	static String playlistPath(String playlistId) {
		return "https://gdata.youtube.com/feeds/api/playlists/" + playlistId + "?v=2";
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume to visible, so its views
		// exist on return.
		return Robolectric.buildActivity(type, intent).setup();
	}

	static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A false result means the condition never held within the wait, so the test fails instead
		// of reading stale state.
		if (!Host.waitFor(condition))
			throw new AssertionError("timed out");
	}

	/**
	 * Shows the last row of the list, which pages the list as the user's scroll does.
	 */
	static void scrollToEnd(ListView list) {
		// getCount includes header and footer rows, so this selects the footer while one is shown.
		list.setSelection(list.getCount() - 1);
	}

	/**
	 * Scrolls to the end of the list, which starts the next page, and lets that page's request be
	 * answered while the main looper waits; then lays the list out, as a scroll or a change of touch
	 * mode does between frames.
	 */
	static void scrollToEndBetweenFrames(ListView list, Supplier<Thread> load) throws Exception {
		scrollToEnd(list);
		// Idling runs the scroll's posted callbacks, which start the page's thread. Without it,
		// load.get() could still see no thread.
		shadowOf(Looper.getMainLooper()).idle();
		Thread thread = load.get();
		assertNotNull(thread);
		if (!Host.answer(() -> !thread.isAlive()))
			throw new AssertionError("timed out");
		// layoutChildren is protected, hence the reflective call. It lays out the rows as the next
		// frame would, so a removed footer shows in the list.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
	}

	static void parse(ContentHandler handler, String feed) throws Exception {
		// The factory is not namespace-aware by default, so handlers see prefixed qualified names
		// such as yt:countHint.
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(feed)));
	}

	/**
	 * A context menu's item, as chosen on the row at the position.
	 */
	static MenuItem contextItem(int id, int position) {
		// There is no target view, and the row id is set to the position as well, so only the
		// position carries meaning.
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		// null until some dialog has been shown in this test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Intent nextStarted(Activity activity) {
		// Each call takes the next started intent off the queue and gives null once none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
}
