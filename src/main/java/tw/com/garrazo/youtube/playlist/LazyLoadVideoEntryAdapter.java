/*
 * Feeds a list view with VideoEntry rows showing title, duration, a status line, rating and
 * thumbnail. The status text and color come from the entry's state field and its download
 * progress. Thumbnails come from an ImageLoader built with this adapter, and scrollIdle asks it to
 * fetch images for the visible positions. The entry list is held by reference, and setEntries does
 * not notify, so callers must call notifyDataSetChanged after swapping lists.
 */
package tw.com.garrazo.youtube.playlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LazyLoadVideoEntryAdapter extends BaseAdapter {
	List<VideoEntry> entries = new ArrayList<VideoEntry>();
	int rowHeight = 0;
	Context context;
	ImageLoader mLoader;
	boolean hasMoreData = false;
	LayoutInflater inflater;
    static final boolean DEBUG = false;
	public LazyLoadVideoEntryAdapter(Context _context, List<VideoEntry> _entries) {
		context = _context;
		entries = _entries;
		mLoader = new ImageLoader(this);
		inflater = LayoutInflater.from(_context);
	}
	public int getCount() {
		// A null list counts as zero rows.
		return (entries != null)? entries.size() : 0;
	}
	public void resetImage() {
		mLoader.Cache.clear();
	}
	public void setHasMoreData(boolean _hasMoreData) {
		if (hasMoreData != _hasMoreData) {
			hasMoreData = _hasMoreData;
		}
	}
	public Object getItem(int position) {
		// Positions past the end return null instead of throwing.
		if (position < entries.size() )
			return entries.get(position);
		else 
			return null;
	}
	public long getItemId(int position) {
		return position;
	}
	public void addItem(VideoEntry entry) {
		entries.add(entry);
		notifyDataSetChanged();
	}
	public void setEntries(List<VideoEntry> _entries)  {
		entries = _entries;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < entries.size()) {
			final VideoEntry entry = entries.get(position);
			// A recycled row is reused when the list offers one; the entry layout is inflated only
			// for new rows.
			View item = (convertView == null) ? inflater.inflate(R.layout.entry, parent, false) : convertView;

			TextView t = (TextView) item.findViewById(R.id.title);
			t.setText(entry.title);

			t = (TextView) item.findViewById(R.id.duration);
			t.setText(Utility.secondsToTime(entry.duration));

			t = (TextView) item.findViewById(R.id.duration2);
			// State 0 shows the published date in gray, or red removal text when duration is 0.
			// State 1 is searching, 2 shows download progress while bytes remain, 3 is completed
			// and 4 is converting. Anything else, including state 2 with every byte downloaded,
			// shows searching.
			if (entry.state == 0) {
				t.setTextColor(Color.LTGRAY);
				if (entry.duration != 0) {
					try {
						// If parsing fails, the status line is left blank.
						Date date = parse(entry.published);
						t.setText(Utility.millisecondsToDate(date.getTime()));
					} catch (Exception e) {
						t.setText("");
					}
				} else {
					t.setTextColor(Color.RED);
					t.setText("Removed by YouTube");
				}
			} else if (entry.state == 1) {
				t.setTextColor(Color.YELLOW);
				t.setText(context.getResources().getText(R.string.searching).toString());
			} else if (entry.state == 2 && 
					entry.downloadedBytes < entry.mediaLen) {
				t.setTextColor(Color.YELLOW);
				t.setText(context.getResources().getText(R.string.downloadingState).toString() + " " +
								(entry.downloadedBytes*100L/entry.mediaLen) + "%");
			} else if (entry.state == 3) {
				t.setTextColor(Color.RED);
				t.setText(context.getResources().getText(R.string.completed));
			} else if (entry.state == 4) {
				t.setTextColor(Color.YELLOW);
				t.setText(context.getResources().getText(R.string.converting).toString());
			} else { // searching, or downloading > 100%
				t.setTextColor(Color.YELLOW);
				t.setText(context.getResources().getText(R.string.searching));
			}

			RatingBar rating = (RatingBar) item.findViewById(R.id.rating);
			// Ratings are shown out of five stars.
			rating.setMax(5);
			rating.setNumStars(5);
			rating.setRating(entry.rating);
			ImageView image = (ImageView) item.findViewById(R.id.thumbnail);
			// When the loader returns no drawable, the app icon is shown and the entry's thumbnail
			// is cleared.
			Drawable imageDrawable = mLoader.getDrawable(position);
			if (imageDrawable != null) {
				image.setImageDrawable(imageDrawable);
			} else {
				image.setImageResource(R.drawable.icon);
				entry.thumbnail = null;
			}
			return (item);
		}
		return null;
	}
	public static Date parse( String input ) throws ParseException {
        // The pattern needs milliseconds and a literal trailing Z; a timestamp without the .SSS
        // part throws ParseException. Because the Z is literal, the time is read in the device's
        // default time zone.
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );

        return df.parse( input );

	}
	Drawable getDrawable(int pos) {
		 Drawable drawable = mLoader.getDrawable(pos);
		 return drawable;
	}
	public void scrollIdle(AbsListView view) {
		// Passes the first and last visible positions to the loader.
		mLoader.loadImage(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
	}
	public void setScrollStatus(boolean idle) {
	}
}
