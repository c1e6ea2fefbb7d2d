/*
 * Shows a playlist's videos in a list that loads pages from a feed URL as the user scrolls.
 * onCreate reads the path and header texts from the Intent, builds the list, Handler and
 * listeners, then fetches the first page. getVideoEntries runs one background fetch at a time and
 * posts results to the Handler by message code: 20 appends entries, 30 redraws the count, 50 loads
 * that page's images, 10 redraws the list. A second thread, run, posts code 10 every half second
 * while in the foreground. Menus open the player, a details screen or a separate downloader app.
 */
package tw.com.garrazo.youtube.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class YouTubeVideoListActivity extends Activity implements Runnable {

	static final boolean DEBUG = false;
	/**
	 * Assigned from localAdapter each time getVideoEntries starts a fetch; the Handler and menus
	 * use this field.
	 */
	LazyLoadVideoEntryAdapter adapter;
	/**
	 * Static, so shared by every instance; onCreate replaces it with an empty list and the Handler
	 * appends each fetched page.
	 */
	static ArrayList<VideoEntry> videoEntries;
	Handler handler;
	Cursor cursor;
	LinearLayout more;
	LinearLayout ad;
	/**
	 * Non-null while a page fetch runs; it is the only guard keeping fetches one at a time.
	 */
	Thread updateThread;
	/**
	 * Cleared by run when its loop ends, which lets onResume start a new refresh thread.
	 */
	Thread updateDisplayThread;
	LazyLoadVideoEntryAdapter localAdapter;
	private ServiceConnection mConnection;
	ListView videoEntryList;
	VideoEntry entry;
	/**
	 * Set to 0 at the end of onCreate; the Handler only refreshes the list when mode is 0.
	 */
	int mode;
	/**
	 * Page size; shrunk to the remaining count when the last page is fetched.
	 */
	int numOfEntries = 10;
	int totalResults;
	int numOfVideos;
	/**
	 * 1-based start index of the most recently requested page.
	 */
	int localIndex = 1;
	String pageUrl = "http://youtube.com/get_video?video_id=";
	String formatUrl = "&fmt=";
	ProgressDialog progressDialog;
	boolean isStopDownload = false;
	Object lock = new Object();
	Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();
	String path;
	String currentPath = "";
	/**
	 * run loops while this is true; onResume sets it, onPause and onDestroy clear it.
	 */
	boolean isFg = false;
	Map<String, String> fmtUrl = new Hashtable<String, String>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_list);

		more = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.more,
				null, false);
		videoEntryList = (ListView) findViewById(R.id.videoEntryList);
		videoEntryList.addFooterView(more);
		registerForContextMenu(videoEntryList);

		// A new list per onCreate drops entries a previous instance left in the static field.
		videoEntries = new ArrayList<VideoEntry>();
		path = getIntent().getStringExtra("path");

		String title = getIntent().getStringExtra("title");
		String summary = getIntent().getStringExtra("summary");
		String author = getIntent().getStringExtra("author");
		// Defaults to 0; a value of -1 makes the first fetch fill it from the feed's totalResults.
		numOfVideos = getIntent().getIntExtra("numOfVideos", 0);
		TextView playListTitle = (TextView) findViewById(R.id.playListTitle2);

		playListTitle.setText(title);

		TextView playListSummary = (TextView) findViewById(R.id.playListSummary2);

		if (summary != null && summary.length() != 0) {
			playListSummary.setText(summary);
		} else {
			playListSummary.setVisibility(View.GONE);
		}

		TextView playListAuthor = (TextView) findViewById(R.id.playListAuthor2);

		playListAuthor.setText(author);

		TextView playListCount = (TextView) findViewById(R.id.playListCount2);

		// Zero or negative counts are shown as 0.
		if (numOfVideos > 0) {
			playListCount.setText(getResources().getString(R.string.videos,
					numOfVideos));
		} else {
			playListCount.setText(getResources().getString(R.string.videos, 0));
		}

		try {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (msg.what == 10) {
						if (mode == 0 && localAdapter != null) {
							localAdapter.notifyDataSetChanged();
						}
					} else if (msg.what == 20) {
						if (msg.obj != null) {
							// The page is appended to the shared list and the adapter handed the
							// list; updateList sends no obj, so only the footer check below runs.
							videoEntries.addAll(((ArrayList<VideoEntry>) msg.obj));
							adapter.setEntries(videoEntries);
							localAdapter.notifyDataSetChanged();
						}

						if (mode == 0 && videoEntryList.getAdapter() != null) {
							// arg1 of 0 marks the last page, so the footer row that invites more
							// loading is removed.
							if (msg.arg1 == 0) {
								videoEntryList.removeFooterView(more);
								localAdapter.notifyDataSetChanged();
							}
						}
					} else if (msg.what == 30) {
						TextView playListCount = (TextView) findViewById(R.id.playListCount2);

						if (numOfVideos > 0) {
							playListCount.setText(getResources().getString(
									R.string.videos, numOfVideos));
						} else {
							playListCount.setText(getResources().getString(
									R.string.videos, 0));
						}

					} else if (msg.what == 50) {

						int start = msg.arg2;
						int numOfEntries = 10;
						// The page is clipped to the feed's end, e.g. totalResults 25 and start 21
						// give 5 entries, so loadImage gets 20 and 26 minus 1, that is 25.
						if (start + numOfEntries > totalResults) {
							numOfEntries = totalResults - start + 1;
						}

						adapter.mLoader
								.loadImage(msg.arg2 - 1, msg.arg2
										+ numOfEntries - 1);

					}
				}
			};
			localAdapter = new LazyLoadVideoEntryAdapter(this, videoEntries);
			videoEntryList.setAdapter(localAdapter);
			videoEntryList.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Fires when the last row, footer included, is visible. With total 25 and
					// pages of 10, localIndex goes 1, 11, 21; the third fetch shrinks the page to
					// 5, and 21 + 5 > 25 stops further requests.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (updateThread == null) {
							if (localIndex + numOfEntries <= totalResults) {
								localIndex += numOfEntries;
								getVideoEntries(localIndex, numOfEntries);
							}
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					// Both idle and touch scrolling hand the view to scrollIdle.
					case OnScrollListener.SCROLL_STATE_IDLE:
						adapter.scrollIdle(view);
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						adapter.scrollIdle(view);
						break;
					}
				}
			});
			
			videoEntryList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					Intent i = new Intent(YouTubeVideoListActivity.this,
							PlayerActivity.class);

					// Clicks on the footer row fall outside the list and are ignored; the entry's
					// 1-based playlist position is passed as a 0-based index.
					if (position < videoEntries.size()) {
						i.putExtra("index", videoEntries.get(position).position - 1);
						i.putExtra("numOfVideos", numOfVideos);
						i.putExtra("mode", "playlist");
						i.putExtra("path", path);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(i);
					}
				}
			});

			AdView adView = (AdView) findViewById(R.id.ad2);
			AdRequest adRequest = new AdRequest();

			adView.loadAd(adRequest);

			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();

			if (videoEntries.size() == 0) {
				if (localAdapter != null) {
					// Posts code 20 with no entries and arg1 1, keeping the footer, before
					// getHotVideo starts the first page.
					updateList(true);
				}
				getHotVideo();
			}

			mode = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void getHotVideo() {
		// Resets paging to the first page of 10 and clears totalResults; if a fetch is already
		// running, getVideoEntries then does nothing.
		localIndex = 1;
		numOfEntries = 10;
		totalResults = 0;
		getVideoEntries(localIndex, numOfEntries);
	}

	public void onPause() {
		super.onPause();
		isFg = false;
	}

	public void onDestroy() {
		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}

		isFg = false;
		super.onDestroy();
	}

	public void onRestart() {
		super.onRestart();
	}

	public void onResume() {
		super.onResume();
		isFg = true;

		// A new refresh thread starts only when none is recorded; run clears the field once isFg
		// is false.
		if (updateDisplayThread == null) {
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}
	}

	/**
	 * Posts code 10 every 500 ms while isFg is true; exceptions are swallowed, so an interrupted
	 * sleep just continues the loop.
	 */
	public void run() {
		while (isFg) {
			try {
				Thread.sleep(500);
				Message msg = new Message();
				msg.what = 10;
				handler.sendMessage(msg);
			} catch (Exception e) {
			}
		}
		updateDisplayThread = null;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		// Long-pressing the footer row adds no items.
		if (info.position < videoEntries.size()) {
			entry = videoEntries.get(info.position);
			menu.setHeaderTitle(entry.title);
			menu.setHeaderIcon(adapter.getDrawable(info.position));
			menu.add(0, 0, 0, getResources().getText(R.string.playLocal));

			// The download item is offered only when the downloader app's content provider
			// resolves.
			if (getPackageManager().resolveContentProvider(
					"tw.com.garrazo.youtube_downloader", 0) != null) {
				menu.add(0, 1, 0, getResources().getText(R.string.download));
			}

			menu.add(0, 2, 0, getResources().getText(R.string.details));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		VideoEntry entry = videoEntries.get(info.position);

		// The ids match the items added in onCreateContextMenu: 0 plays, 1 downloads, 2 shows
		// details.
		switch (id) {
		case 0:
			if (info.position < videoEntries.size()) {
				Intent i = new Intent(this, PlayerActivity.class);

				i.putExtra("index", entry.position - 1);
				i.putExtra("numOfVideos", numOfVideos);
				i.putExtra("mode", "playlist");
				i.putExtra("path", path);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(i);
			}
			break;
		case 1:
			try {
				Intent i = new Intent();

				i.setClassName("tw.com.garrazo.youtube_downloader",
						"tw.com.garrazo.youtube_downloader.DownloadingVideoListActivity");
				// The downloader screen is started by explicit class name with the entry's player
				// URL as data; any failure shows a dialog offering to get that app.
				i.setData(Uri.parse(entry.contentUrl));
				startActivity(i);
			} catch (Exception ex) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.error);
				builder.setMessage(getResources().getText(
						R.string.getLatestVersionDesc));
				builder.setPositiveButton(getResources().getText(R.string.get),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);

								intent.setData(Uri
										.parse("http://slideme.org/application/garrazo-youtube-downloader"));
								startActivity(intent);
							}
						});
				builder.setNeutralButton(
						getResources().getText(R.string.back),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			}
			break;
		case 2:
			Intent i = new Intent(this, RelatedActivity.class);

			// Passing the entry as an extra requires VideoEntry to be Serializable or Parcelable.
			i.putExtra("videoEntry", entry);
			startActivity(i);
			break;
		}

		return super.onContextItemSelected(item);
	}

	private void getVideoEntries(final int startIndex, final int maxResults) {
		// Does nothing while a fetch runs; index captures localIndex now, since the scroll
		// listener may change it later.
		if (updateThread == null) {
			adapter = localAdapter;

			final int index = localIndex;
			updateThread = new Thread(new Runnable() {
				public void run() {
					// Paging parameters are appended with "&", so path must already carry a query
					// string; the page size is read from numOfEntries when the thread runs.
					String currentPath = path + "&start-index=" + startIndex
							+ "&max-results=" + numOfEntries;

					try {
						URL url = new URL(currentPath);
						HttpURLConnection httpUrlConnection = (HttpURLConnection) url
								.openConnection();
						InputStream is = httpUrlConnection.getInputStream();
						SAXParserFactory spf = SAXParserFactory.newInstance();
						SAXParser parser = spf.newSAXParser();
						XMLReader reader = parser.getXMLReader();
						// keep the remote feed from pulling in external entities
						try {
							reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
							reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (SAXException ignored) {
						}
						VideoFeedHandler xmlHandler = new VideoFeedHandler();

						reader.setContentHandler(xmlHandler);
						reader.parse(new InputSource(is));
						is.close();
						// Overwritten on every page, so paging follows the latest total the feed
						// reports.
						totalResults = xmlHandler.totalResults;

						// A count of -1 is filled from the first response, and code 30 redraws the
						// header on the UI thread.
						if (numOfVideos == -1) {
							numOfVideos = totalResults;

							Message msg = new Message();

							msg.what = 30;
							handler.sendMessage(msg);
						}

						httpUrlConnection.disconnect();

						if (updateThread == null) {
							updateList(true);
						} else {
							if (xmlHandler.getVideoEntries() != null) {
								Message msg = new Message();

								msg.what = 20;
								msg.obj = xmlHandler.getVideoEntries();

								// The last page is detected here, e.g. index 21 and total 25 set
								// numOfEntries to 5 and arg1 to 0, which removes the footer.
								if (index + numOfEntries > totalResults) {
									numOfEntries = totalResults - index + 1;
									msg.arg1 = 0;
								} else {
									msg.arg1 = 1;
								}

								handler.sendMessage(msg);
							} else {
								numOfEntries = 0;
							}

							if (progressDialog != null) {
								progressDialog.dismiss();
							}

							// Cleared before posting code 50 so the next scroll to the bottom can
							// start a fetch.
							updateThread = null;

							Message msg = new Message();

							msg.what = 50;
							// Carries the page's start index so the Handler loads thumbnails for
							// just that page.
							msg.arg2 = startIndex;
							handler.sendMessage(msg);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						Message msg = new Message();

						msg.what = 10;
						handler.sendMessage(msg);
						// After a failure the fetch slot is freed and the failed page's start
						// index given back, so the next scroll to the bottom retries.
						localIndex = startIndex - numOfEntries;
						updateThread = null;

						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}
				}
			});
			updateThread.start();
		}
	}

	private void updateList(boolean isMore) {
		Message msg = new Message();

		msg.what = 20;
		// Code 20 with no entries; arg1 1 keeps the footer, 0 removes it.
		msg.arg1 = isMore ? 1 : 0;
		handler.sendMessage(msg);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (getPackageManager().resolveContentProvider(
				"tw.com.garrazo.youtube_downloader", 0) != null) {
			// The item is added only when the downloader app's content provider resolves.
			menu.add(0, 0, 0, getResources().getText(R.string.downloaded))
					.setIcon(R.drawable.save);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case 0:
			// Checked again at selection time, showing the dialog to get the app when the provider
			// no longer resolves.
			if (getPackageManager().resolveContentProvider(
					"tw.com.garrazo.youtube_downloader", 0) != null) {
				Intent i = new Intent(this, DownloadedVideoActivity.class);

				// Brings an existing downloaded-videos screen to the front instead of stacking a
				// new one.
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(i);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.error);
				builder.setMessage(getResources().getText(
						R.string.getLatestVersionDesc));
				builder.setPositiveButton(getResources().getText(R.string.get),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);

								intent.setData(Uri
										.parse("http://slideme.org/application/garrazo-youtube-downloader"));
								startActivity(intent);
							}
						});
				builder.setNeutralButton(
						getResources().getText(R.string.back),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
