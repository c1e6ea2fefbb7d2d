package tw.com.garrazo.youtube.playlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Fetches the thumbnails of an adapter's entries off the UI thread and keeps them by position.
 */
public class ImageLoader {
	/**
	 * Thumbnails by list position; the adapter clears it when its list starts over.
	 */
	Map<Integer, Drawable> Cache = new Hashtable<Integer, Drawable>();
	LazyLoadVideoEntryAdapter adapter;
	Handler handler = new Handler();

	public ImageLoader(LazyLoadVideoEntryAdapter _adapter) {
		adapter = _adapter;
	}

	public Drawable getDrawable(int position) {
		return Cache.get(position);
	}

	/**
	 * Loads the thumbnails of positions first to last, both included, that are not cached yet;
	 * positions past the adapter's entries are skipped. The adapter is refreshed once they are in.
	 */
	public void loadImage(final int first, final int last) {
		new Thread(new Runnable() {
			public void run() {
				// A negative first starts at 0. The count is read again on each pass, so a list
				// that shrinks during the loop ends it instead of running past its end.
				for (int i = Math.max(first, 0); i <= last && i < adapter.getCount(); i++) {
					VideoEntry entry = (VideoEntry) adapter.getItem(i);
					// Cached positions are not fetched again. An entry without a thumbnail URL
					// stays uncached and is skipped on every load.
					if (Cache.containsKey(i) || entry == null || entry.thumbnailUrl == null)
						continue;
					try {
						InputStream is = new URL(entry.thumbnailUrl).openStream();
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						is.close();
						// decodeStream gives null for bytes that are not an image. That position
						// stays uncached and is tried again on the next load.
						if (bitmap != null) {
							Cache.put(i, new BitmapDrawable(adapter.context.getResources(), bitmap));
							entry.thumbnail = bitmap;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The refresh always comes once per range, even when every fetch failed. It goes
				// through the handler, made with this loader, so it runs on that thread's looper.
				handler.post(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
