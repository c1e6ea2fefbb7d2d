package tw.com.garrazo.youtube.playlist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import host.FeedServer;
import host.Host;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the feed service's stand-in for every test and holds what the screens' tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	FeedServer feed;

	@Before
	public void network() throws Exception {
		feed = Host.network();
		Host.touchMode();
	}

	static String playlistPath(String playlistId) {
		return "https://gdata.youtube.com/feeds/api/playlists/" + playlistId + "?v=2";
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	static Intent intent(Class<?> type) {
		return new Intent(RuntimeEnvironment.getApplication(), type);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		if (!Host.waitFor(condition))
			throw new AssertionError("timed out");
	}

	/**
	 * Shows the last row of the list, which pages the list as the user's scroll does.
	 */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
	}

	/**
	 * A context menu's item, as chosen on the row at the position.
	 */
	static MenuItem contextItem(int id, int position) {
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
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
