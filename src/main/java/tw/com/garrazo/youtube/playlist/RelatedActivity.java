/*
 * Shows a detail screen for the video passed in the launching intent: an info tab filled from that
 * entry, and a related tab that pages a related-videos feed into a list. Background threads do all
 * network work: getVideoEntries fetches and parses one page at a time, a one-off thread fetches
 * the main thumbnail, and run() asks for a redraw every half second while the screen is in the
 * foreground. Each thread reports to the UI thread through the numbered messages of the shared
 * handler. Paging state lives in index, numOfEntries and totalResults, and a non-null updateThread
 * stops a second page request from starting. The first page is requested when the related tab is
 * opened with an empty list, and later pages when the list is scrolled to its end.
 */
package tw.com.garrazo.youtube.playlist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Implements Runnable so the activity itself is the body of updateDisplayThread, the loop that
 * keeps asking the list to redraw.
 */
public class RelatedActivity extends TabActivity implements Runnable{

	static final boolean DEBUG = false;

	/**
	 * Footer row under the related list; the handler removes it once a page reports that no more
	 * results follow.
	 */
	LinearLayout more;
	VideoEntry entry;
	/**
	 * Backing list handed to the adapter; pages are appended to it on the UI thread, and the click
	 * and menu handlers read it by list position.
	 */
	ArrayList<VideoEntry> videoEntries;

	ListView relatedList,relatedlList;
	VideoEntry mainEntry;
	
	
	Handler handler;
	LazyLoadVideoEntryAdapter adapter;
	ProgressDialog progressDialog;
	/**
	 * updateThread is non-null while a page request runs. updateDisplayThread is set back to null
	 * when run() ends, so onResume knows to start another.
	 */
	Thread updateThread,updateDisplayThread;
	
	String formatUrl = "&fmt=";
	String path;
	/**
	 * Page size sent as max-results. It is shrunk on the last page; with totalResults 25, pages
	 * start at 1, 11 and 21, and after the page at 21 it becomes 25 - 21 + 1 = 5.
	 */
	int numOfEntries = 10;
	int totalResults;
	int size = 0;
	/**
	 * One-based start index of the latest page requested; onScroll advances it before fetching,
	 * and a failed fetch rolls it back.
	 */
	int index = 1;
	
	boolean isStopDownload = false;
	
	

	static DbAdapter dbAdapter;
	

	/**
	 * True only between onResume and onPause; the loop in run() continues only while it holds.
	 */
	boolean isFg = false;

	private final BroadcastReceiver receiver = new UpdateIntentReceiver();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.details);
		TabHost mTabHost = getTabHost();

		Intent intent = getIntent();
		mainEntry = intent.getParcelableExtra("videoEntry");
		
		
		// The SDK string is parsed as a number. Above ECLAIR the tabs get custom indicator views
		// through setupTab; otherwise they get plain text labels.
		if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR) {
			setupTab(mTabHost, this.findViewById(R.id.infoPane), "info", getResources().getText(R.string.info).toString());
			setupTab(mTabHost, this.findViewById(R.id.relatedVideoListPane), "related", getResources().getText(R.string.related).toString());
		}
		else {
			 mTabHost.addTab(mTabHost.newTabSpec("info").setIndicator(getResources().getText(R.string.info)).
	         	    setContent(R.id.infoPane));
			 mTabHost.addTab(mTabHost.newTabSpec("related").setIndicator(getResources().getText(R.string.related)).
		         	    setContent(R.id.relatedVideoListPane));
		}
		
		LayoutInflater li = LayoutInflater.from(RelatedActivity.this);
		more = (LinearLayout) li.inflate(R.layout.more, null,false);
		
		// The change listener is attached further down, so these two switches do not start a
		// search, and the info tab is the one left showing.
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);
		
		TextView titleInDetails = (TextView) findViewById(R.id.titleInDetails);
		titleInDetails.setText(mainEntry.title);

		TextView descriptionInDetails = (TextView) findViewById(R.id.descriptionInDetails);
		descriptionInDetails.setText(mainEntry.description);

		TextView durationInDetails = (TextView) findViewById(R.id.durationInDetails);
		durationInDetails.setText(Utility.secondsToTime(mainEntry.duration));

		TextView authorInDetails = (TextView) findViewById(R.id.authorInDetails);
		authorInDetails.setText(mainEntry.author);

		TextView viewCountInDetails = (TextView) findViewById(R.id.viewCountInDetails);
		viewCountInDetails.setText(mainEntry.viewCount + "");

		TextView categoryInDetails = (TextView) findViewById(R.id.categoryInDetails);
		categoryInDetails.setText(mainEntry.category + "");

		TextView publishedInDetails = (TextView) findViewById(R.id.publishedInDetails);

		// Expects a timestamp with milliseconds; a string that does not match this pattern is
		// logged and leaves the published field empty.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		try {
			Date date = df.parse(mainEntry.published);
			publishedInDetails
					.setText(Utility.millisecondsToDateAndTime(date.getTime())
							+ "");
		} catch (ParseException e) {
			e.printStackTrace();
		}

		RatingBar ratingInDetails = (RatingBar) findViewById(R.id.ratingInDetails);
		ratingInDetails.setMax(5);
		ratingInDetails.setNumStars(5);
		ratingInDetails.setRating(mainEntry.rating);

		relatedList = (ListView) findViewById(R.id.relatedList);
		// The footer is added before setAdapter below, which older ListView versions require.
		relatedList.addFooterView(more);
		registerForContextMenu(relatedList);
		
		videoEntries = new ArrayList<VideoEntry>();
		try {
			// Created on the UI thread, so every message sent from the worker threads is handled
			// there.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					// Message codes: 10 refreshes the list, 20 swaps in entries and drops the
					// footer on the last page, 30 shows dialog 0, 40 shows the main thumbnail, and
					// 50 starts image loading for a page just fetched.
					if (msg.what == 10) {

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (msg.what == 20) {
						if (adapter != null) {
							if (msg.obj != null) adapter.setEntries((ArrayList<VideoEntry>) msg.obj);
							// arg2 of 0 means no further page; the footer count check stops
							// removeFooterView from running a second time.
							if (msg.arg2 == 0 && relatedList.getFooterViewsCount() == 1) {
								relatedList.removeFooterView(more);
							}
							adapter.notifyDataSetChanged();
						}
					} else if (msg.what == 30) {
						RelatedActivity.this.showDialog(0);
					} else if (msg.what == 40) {
						// The thumbnail was downloaded off the UI thread; a failed download sends
						// no message.
						ImageView thumbnailInDetails = (ImageView) findViewById(R.id.thumbnailInDetails);
						thumbnailInDetails.setImageDrawable((Drawable) msg.obj);
					} else if (msg.what == 50) {
						// arg2 is the page's one-based start index, and loadImage gets a
						// zero-based range. With totalResults 25 and start 21, 21 + 10 exceeds 25,
						// so num becomes 5 and loadImage gets 20 and 25. The progress spinner,
						// shown only for pages after the first, is hidden here.
						int num = 10;
						if (msg.arg2 + num > totalResults) {
							num = totalResults - msg.arg2 + 1;
						}
						if (msg.arg2 > 1) RelatedActivity.this.setProgressBarIndeterminateVisibility(false);
						adapter.mLoader.loadImage(msg.arg2 - 1, msg.arg2 + num - 1);
					}
				}
			};

			adapter = new LazyLoadVideoEntryAdapter(RelatedActivity.this,
					videoEntries);

			relatedList.setAdapter(adapter);

			relatedList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Loads more only when at least a page of rows exists, the last row (footer
					// included) is visible, no request is running, and the next start stays within
					// totalResults. With index 11 and totalResults 25, 21 ≤ 25, so the page at 21
					// is fetched.
					if (totalItemCount >= numOfEntries
							&& firstVisibleItem + visibleItemCount == totalItemCount
							&& updateThread == null && index + numOfEntries <= totalResults) {
						index += numOfEntries;
						getVideoEntries(index, numOfEntries);
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					// Idle and touch scrolling both call scrollIdle; a fling does nothing until
					// the list settles.
					case OnScrollListener.SCROLL_STATE_IDLE:
						adapter.scrollIdle(view);
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						adapter.scrollIdle(view);
						break;
					case OnScrollListener.SCROLL_STATE_FLING:
						break;
					}
				}
			});
			
			
			
			relatedList
			.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long id) {
					
					// Positions at or past the entry count belong to the footer row, which opens
					// nothing.
					if (position < videoEntries.size()) {
						entry = videoEntries.get(position);
						Intent mini = new Intent(RelatedActivity.this,
								PlayerActivity.class);

						mini.putExtra("videoEntry", entry);
						mini.putExtra("mode", "video");
						mini.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

						startActivity(mini);
					}
				}
			});
			// videoEntries is still empty here, so size is 0.
			size = videoEntries.size();
			// dbAdapter is static, so one open instance is shared by every RelatedActivity; the
			// first to be destroyed closes it.
			if (dbAdapter == null) {
				dbAdapter = new DbAdapter(this);
				dbAdapter.open();
			}
			
			// isFg is still false at this point, so this loop ends at once; onResume sets isFg and
			// starts another thread if this one has finished.
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A thumbnail carried in the parcel is shown directly; only when it is absent is the URL
		// fetched.
		if (mainEntry.thumbnail != null) {
			ImageView thumbnailInDetails = (ImageView) findViewById(R.id.thumbnailInDetails);
			thumbnailInDetails.setImageBitmap(mainEntry.thumbnail);
		} else {
			// Downloads the thumbnail on a background thread and posts it with message 40.
			new Thread(new Runnable(){
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 40;
					try {
						URL url = new URL(mainEntry.thumbnailUrl);

						InputStream is = (InputStream) url.getContent();
						msg.obj = Drawable.createFromStream(is, "src");
						is.close();
						handler.sendMessage(msg);
					} catch (Exception e) {
					}
				}
			}).start();
		}
      
        mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Only an empty list triggers search(), so coming back to the related tab keeps
				// the pages already loaded.
				if (tabId.equals("info")) {
				}
				else if (tabId.equals("related")) {
					if (videoEntries.size() == 0) {
						search();
					}
				}
			}
        });
        
        // Each of the two banner views loads its ad with a default request.
        AdView adView = (AdView) this.findViewById(R.id.ad4);
        adView.loadAd(new AdRequest());
        AdView adView1 = (AdView) this.findViewById(R.id.ad5);
        adView1.loadAd(new AdRequest());
	}
	
	
	/**
	 *
	 * Helper to create a Tab for the TabHost
	 *
	 * @param tabHost    tabhost to add tab to
	 * @param uiContent  view to show when tab is pressed
	 * @param tag        tab tag
	 * @param label      label for tab button
	 */
	private void setupTab(TabHost tabHost, View uiContent,
					final String tag, final String label) {
		View tabview = createTabView(tabHost.getContext(), label);
		TabSpec tabSpec = tabHost.newTabSpec(tag).setContent(new TabContentFactory() {
			public View createTabContent(String tag) {return uiContent;}});
		
		// setIndicator(View) is looked up and called by reflection; if the lookup or call throws,
		// the tab is added without the custom indicator.
		Class tabSpecClass = tabSpec.getClass();				
			try {
				Method setIndicatorMethod = tabSpecClass.getMethod("setIndicator", new Class[] {View.class});
				setIndicatorMethod.invoke(tabSpec, new Object[] {tabview});
			} catch (Exception e) {
			}
		
		
		tabHost.addTab(tabSpec);
	}

	/**
	 * Inflates the tab layout and puts the label into its text view; the result becomes the tab's
	 * indicator.
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Resets paging to its first state: it empties the list, clears the adapter's images, sends an
	 * update that keeps the footer, and requests entries 1 to 10.
	 */
	private void search() {
		videoEntries.clear();
		adapter.resetImage();
		if (adapter != null) {
			updateList(videoEntries, true);
		}
		index = 1;
		numOfEntries = 10;
		totalResults = 0;
		getVideoEntries(index, numOfEntries);
		
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mConnection != null) {
			unbindService(mConnection);
			mConnection = null;
		}
		// onRestart and onResume open it again for a detail screen that comes back.
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}

		isFg = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Reopens the shared database if a destroyed instance closed it while this screen was
		// stopped.
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		isFg = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		isFg = true;

		// A new refresh loop starts only when the previous one has ended and cleared the field.
		if (this.updateDisplayThread == null) {
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}
		if(dbAdapter == null) {
			dbAdapter = new DbAdapter(this);
			dbAdapter.open();
		}
		
		// The receiver is registered again on every resume.
		registerIntentReceivers();
	
	}
	

	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter(UpdateIntentReceiver.DOWNLOAD_UPDATE);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();
		
	}

	@Override
	public void run() {
		// Sends message 10 every 500 ms so the adapter redraws, for example as images arrive. The
		// loop stops once onPause or onDestroy clears isFg.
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

	private ServiceConnection mConnection;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);


		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		// A long press on the footer row adds no items, because its position equals the entry
		// count.
		if (info.position < videoEntries.size()) {
			entry = videoEntries.get(info.position);
			menu.setHeaderTitle(entry.title);
			menu.setHeaderIcon(adapter.getDrawable(info.position));
			
			menu.add(0, 0, 0, getResources().getText(R.string.playLocal));
			PackageManager pm = getPackageManager(); 
			// The download item is offered only when a content provider with that authority is
			// installed.
			boolean hasDownloader = pm.resolveContentProvider("tw.com.garrazo.youtube_downloader", 0) != null;
			
			if (hasDownloader) {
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
		// Item ids match those added in onCreateContextMenu: 0 plays the video, 1 hands its
		// content URL to the downloader app, and 2 opens another detail screen.
		VideoEntry entry =videoEntries.get(info.position);
			
		switch (id) {
		case 0:
			Intent mini = new Intent(RelatedActivity.this,
					PlayerActivity.class);

			mini.putExtra("videoEntry", entry);
			mini.putExtra("mode", "video");
			mini.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			startActivity(mini);
			break;
			
			
		case 1:
			try {
				Intent intent = new Intent();
				intent.setClassName("tw.com.garrazo.youtube_downloader",
						"tw.com.garrazo.youtube_downloader.DownloadingVideoListActivity");
				intent.setData(Uri.parse(entry.contentUrl));

				startActivity(intent);
			}
			catch (Exception e) {
				// Starting the downloader activity can throw; the dialog then offers to open a
				// store page or go back.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.error);
				builder.setMessage(getResources().getText(R.string.getLatestVersionDesc));
				
				builder.setPositiveButton(getResources().getText(R.string.get),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Intent.ACTION_VIEW);
							intent.setData(Uri
									.parse("http://store.example/application/video-downloader"));
							startActivity(intent);						
					}

				});
				builder.setNeutralButton(getResources().getText(R.string.back),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {	
							}
						});
				builder.create().show();
			}
			
			break;
			
		case 2:
			// Opens a new detail screen for the chosen entry on top of this one, so detail screens
			// stack.
			Intent i = new Intent(RelatedActivity.this, RelatedActivity.class);
			i.putExtra("videoEntry", entry);
			startActivity(i);

			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	

	/**
	 * Draws the drawable into a new bitmap of its intrinsic size, using ARGB_8888 unless the
	 * drawable is opaque. It needs a positive intrinsic width and height, because createBitmap
	 * rejects sizes of zero or less.
	 */
	Bitmap drawableToBitmap(Drawable drawable) {

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap
				(
						width,
						height,
				
				drawable.getOpacity() != PixelFormat.OPAQUE ?
				
				Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565
				
		);
		
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight());
		drawable.draw(canvas);
		
		return bitmap;
	}

	/**
	 * Does nothing while another request runs. The request's max-results comes from the
	 * numOfEntries field, not from num.
	 */
	private void getVideoEntries(final int startIndex,final int num) {

		if (updateThread == null) {
			
			if (startIndex > 1) setProgressBarIndeterminateVisibility(true);
			
			
			
			updateThread = new Thread(new Runnable() {
				@Override
				public void run() {

					// Both paging parameters are appended to the entry's related URL with "&", so
					// that URL must already have a query string.
					String path = mainEntry.relatedUrl + "&start-index=" + startIndex + "&max-results="
							+ numOfEntries;
					
					try{
						URL url = new URL(path);						
						HttpURLConnection httpUrlConnection = (HttpURLConnection) url
								.openConnection();
						InputStream is = httpUrlConnection.getInputStream();

						SAXParserFactory factory = SAXParserFactory
								.newInstance();
						SAXParser parser = factory.newSAXParser();
						XMLReader xr = parser.getXMLReader();
						// Do not resolve external entities from the feed
						try {
							xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
							xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (Exception ignored) {
						}
						VideoFeedHandler xmlHandler = new VideoFeedHandler();
						xr.setContentHandler(xmlHandler);
				        xr.parse(new InputSource(is));
						
						is.close();
						// The total comes from the feed's own count; the paging checks in onScroll
						// and below depend on it.
						totalResults = xmlHandler.totalResults;
						
						httpUrlConnection.disconnect();
						if (updateThread == null) {
							updateList(videoEntries, false);
						} else {
							
							// The adapter's list changes on the UI thread, before the update message.
							final List<VideoEntry> page = xmlHandler.getVideoEntries();
							handler.post(new Runnable() {
								public void run() {
									videoEntries.addAll(page);
								}
							});
							boolean isMore = true;
							// On the last page the size is trimmed and isMore turns false, so
							// message 20 drops the footer. With index 21 and totalResults 25,
							// numOfEntries becomes 5.
							if (index + numOfEntries > totalResults) {
								numOfEntries = totalResults - index + 1;
								isMore = false;
							}

							updateList(videoEntries, isMore);
							if (progressDialog != null)
								progressDialog.dismiss();
							// Cleared before message 50 is sent, so a scroll can request the next
							// page while images for this one load.
							updateThread = null;
							Message msg = new Message();
							msg.what = 50;
							msg.arg2 = startIndex;
							handler.sendMessage(msg);
						}
						
					} catch (Exception e) {
						// Message 10 only redraws the list; no entries are added for the failed
						// page.
						Message msg = new Message();
						msg.what = 10;
						handler.sendMessage(msg);
						// The failed page's start index is given back, so the next scroll asks
						// for it again.
						index = startIndex - numOfEntries;
						updateThread = null;
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					}

				}
			});
			updateThread.start();
			if (startIndex > 1) setProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * arg2 1 keeps the footer and 0 removes it; obj is the same list the adapter already holds.
	 */
	private void updateList(ArrayList<VideoEntry> entries, boolean isMore) {
		Message msg = new Message();
		msg.what = 20;
		msg.arg2 = isMore ? 1 : 0;
		msg.obj = entries;
		handler.sendMessage(msg);		
	}
	

	
	/**
	 * Reacts to the downloader's update broadcast by sending message 20 with no list. The adapter
	 * just redraws, and since arg2 defaults to 0, the handler also takes off the footer if it is
	 * still there.
	 */
	private class UpdateIntentReceiver extends BroadcastReceiver {
		protected static final String DOWNLOAD_UPDATE = "tw.com.garrazo.youtube_downloader_pro.UPDATE";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
			msg.what = 20;
			handler.sendMessage(msg);
		}
	}

	
	
}
