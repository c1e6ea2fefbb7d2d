/*
 * Searches the playlist feed for a typed keyword and shows the matches in a paged list, with a
 * dropdown of earlier keywords kept in a local keyword store. The search button saves the keyword,
 * resets the paging fields and calls getPlayListEntries, which fetches one page on a worker
 * thread, parses it with PlayListFeedHandler and reports back to the Handler through numbered
 * messages. Scrolling to the list's end asks for the next page. updateThread lets only one fetch
 * run at a time, and index, numOfEntries and totalResults are shared by the worker, the scroll
 * listener and the handler. A second thread asks the handler to redraw every half second while the
 * activity is in the foreground, and a context menu on a playlist plays it, saves it as a favorite
 * or opens its author's playlists.
 */
package tw.com.garrazo.youtube.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class YouTubeSearchActivity extends Activity implements Runnable {
	static final boolean DEBUG = false;
	/**
	 * Built in onCreate on the main thread, so handleMessage may touch views. Codes: 10 means a
	 * playlist page is done (arg1 is 1 if more pages follow), 20 means redraw, 30 carries a video
	 * list in obj with arg2 as the more flag, and 50 loads images for the page whose 1-based start
	 * is arg2.
	 */
	Handler handler;
	ListView playList;
	ImageButton searchBtn;
	ProgressDialog progressDialog;
	/**
	 * more is the "load more" footer row; the search methods take it off and put it back, and the
	 * handler takes it off after the last page.
	 */
	LinearLayout more, ad;
	String account;
	VideoEntry entry;
	PlayListAdapter adapter;
	LazyLoadVideoEntryAdapter videoAdapter;
	/**
	 * The last submitted search text; the status line built for message 10 reads it.
	 */
	String keyword = "";
	String formatUrl = "&fmt=", path;
	ArrayList<PlayList> playlistEntries = new ArrayList<PlayList>();
	/**
	 * Playlist ids already listed in this search; the feed handler drops any entry whose id is in
	 * the set, so a playlist that shows up on two pages is listed once.
	 */
	Set<String> playlistIdSet = new HashSet<String>();
	ArrayList<VideoEntry> videoEntries = new ArrayList<VideoEntry>();
	/**
	 * index is the 1-based start of the newest requested page and numOfEntries is the page size,
	 * which is cut to the remaining count on the last page; totalResults comes from the feed.
	 */
	int totalResults, numOfEntries = 10, size = 0, index = 1;
	boolean isStopDownload = false;
	/**
	 * updateThread is non-null while a page fetch runs; both fetch methods return at once while it
	 * is set, and onScroll checks it too.
	 */
	Thread updateThread, updateDisplayThread;
	String TAG = "YouTubePlaylistActivity", encodedKeyword;
	Object lock = new Object();
	Hashtable<String, Thread> threadPool = new Hashtable<String, Thread>();
	/**
	 * True between onResume and onPause; it keeps the refresh loop in run going and allows the
	 * keyword dropdown to show.
	 */
	boolean isFg = false;
	AutoCompleteTextView keywordInput;
	KeywordDbAdapter keywordDbAdapter;
	KeywordCursorAdapter keywordAdapter;
	Cursor keywordCursor;
	Map<String, String> fmtUrl = new Hashtable<String, String>();
	/**
	 * Chooses what onScroll pages: 0 asks for playlists and 1 asks for videos, and only mode 1
	 * passes scroll states to the video adapter.
	 */
	int mode = 0;
	
	/**
	 * Wires the keyword box, the result list, the background handler and the scroll paging, then
	 * starts the refresh thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		more = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.more, null, false);
		
		searchBtn = (ImageButton)findViewById(R.id.searchBtn);
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyword is read when the button is clicked, so keywordInput only needs to
				// exist by then, even though it is assigned further down.
				YouTubeSearchActivity.this.keyword = keywordInput.getText().toString();

				// With a threshold of 100 characters, typing won't reopen the dropdown until a
				// listener below lowers the threshold again.
				keywordInput.setThreshold(100);
				keywordInput.dismissDropDown();
				
				if(YouTubeSearchActivity.this.keyword != null && YouTubeSearchActivity.this.keyword.length() != 0) {

					// Storing the keyword and then requerying the cursor adds it to the
					// suggestions right away.
					keywordDbAdapter.insertKeywordEntry(keyword);
					if(keywordCursor != null)
						keywordCursor.requery();
					
					keywordAdapter.notifyDataSetChanged();
					View view = getCurrentFocus();
					if (view != null) {  
					    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					System.gc();
					
					// Playlist mode is set before the search so that onScroll later pages
					// playlists.
					mode = 0;
					search();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(YouTubeSearchActivity.this);
					builder.setTitle(YouTubeSearchActivity.this.getResources().getText(R.string.error));
					builder.setMessage(YouTubeSearchActivity.this.getResources().getText(R.string.inputKeyword));
					builder.setNeutralButton(YouTubeSearchActivity.this.getResources().getText(R.string.ok), null);					
					builder.create().show();
				}
			}
		});

		keywordInput = (AutoCompleteTextView) findViewById(R.id.keyword);
		keywordDbAdapter = new KeywordDbAdapter(this);
		keywordCursor = keywordDbAdapter.getAllKeywordEntries();

		keywordAdapter = new KeywordCursorAdapter(this, keywordCursor, true);
		keywordInput.setAdapter(keywordAdapter);

		keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// The full history shows with threshold 0, but only while the activity is in the
				// foreground, the box has focus and at least one keyword is stored.
				if(isFg && hasFocus && keywordCursor.getCount() > 0) {
					keywordInput.setThreshold(0);
					keywordInput.showDropDown();
				} else {
					keywordInput.setThreshold(100);
					keywordInput.dismissDropDown();
				}
			}
		});
		
		keywordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				keywordInput = (AutoCompleteTextView) findViewById(R.id.keyword);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke runs a prefix query and swaps in a new adapter. The old cursor is
				// closed only after the new one exists, and the field then points at the new
				// cursor so onDestroy closes the newest one.
				String currentKeywordInput = keywordInput.getText().toString();
				Cursor cursor = keywordDbAdapter.getAllPrefixKeywordEntries(currentKeywordInput);
				keywordAdapter = new KeywordCursorAdapter(YouTubeSearchActivity.this, cursor, true);
				keywordCursor.close();
				keywordCursor = cursor;
				keywordInput.setAdapter(keywordAdapter);
				if(isFg) {
					if(keywordCursor.getCount() > 0 ) {
						// A threshold of 1 lets the dropdown show as soon as one character
						// matches.
						keywordInput.setThreshold(1);
						keywordInput.showDropDown();
					} else {
						keywordInput.setThreshold(100);
						keywordInput.dismissDropDown();
					}
				}
			}
		});
		keywordInput.clearFocus();
		
		playList = (ListView)findViewById(R.id.searchedPlayListEntryList);
		// The footer is added before any adapter is set, which older ListView versions need, and
		// the list stays hidden until the first search.
		playList.addFooterView(more);
		playList.setVisibility(View.GONE);
		registerForContextMenu(playList);
		playList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Positions at or past the list size are the footer row and are ignored; a
				// playlist with no countHint doesn't open. A countHint that isn't a number makes
				// parseInt throw.
				if(position < playlistEntries.size()) {
					PlayList playList = playlistEntries.get(position);
					if(playList.countHint != null) {
						Intent intent = new Intent(YouTubeSearchActivity.this, YouTubeVideoListActivity.class);
						intent.putExtra("path", playList.content);
						intent.putExtra("title", playList.title);
						intent.putExtra("summary", playList.summary);
						intent.putExtra("author", playList.author);
						intent.putExtra("numOfVideos", Integer.parseInt(playList.countHint));
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						startActivity(intent);
					}
				}
			}
		});
		
		try {
			handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Code 10 rewrites the status line, either as search, keyword and total, or as
					// the plain search label when no keyword is set.
					if(msg.what == 10) {
						if(keyword.length() > 0) {
							TextView searchResults = (TextView)findViewById(R.id.searchResults);
							searchResults.setText(getResources().getText(R.string.search)  + "「" + keyword + "」: " + totalResults + " " + getResources().getText(R.string.searchResults));
						} else {
							TextView searchResults = (TextView)findViewById(R.id.searchResults);
							searchResults.setText(getResources().getText(R.string.search));
						}

						// arg1 0 marks the last page, so the footer is removed.
						if(msg.arg1 == 0)
							playList.removeFooterView(more);

						adapter.notifyDataSetChanged();
					} else if(msg.what == 20) {
						adapter.notifyDataSetChanged();
					} else if(msg.what == 30) {
						if(videoAdapter != null) {
							if(msg.obj != null) {
								videoAdapter.setEntries((ArrayList<VideoEntry>) msg.obj);
							}
							
							if(msg.arg2 == 0) {
								// The footer is removed only if it is still attached, so a
								// repeated last-page message does nothing more.
								if(playList.getFooterViewsCount() == 1) {
									playList.removeFooterView(more);
								}
							}
				
							videoAdapter.notifyDataSetChanged();
						}
					} else if(msg.what == 50) {
						// Turns the 1-based page start into 0-based positions and trims the count
						// on the last page: with totalResults 25 and arg2 21, 21+10 is past 25, so
						// num is 5 and loadImage gets 20 and 25.
						int num = 10;

						if(msg.arg2 + num > totalResults)
							num = totalResults - msg.arg2 + 1;

				    	videoAdapter.mLoader.loadImage(msg.arg2-1, msg.arg2+num-1);
					}
				}
			};

			// Both adapters hold the activity's own lists, so adding to playlistEntries or
			// videoEntries changes what they show once notified.
			adapter = new PlayListAdapter(YouTubeSearchActivity.this, playlistEntries);
			videoAdapter = new LazyLoadVideoEntryAdapter(YouTubeSearchActivity.this, videoEntries);
			playList.setAdapter(adapter);
			
			playList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Loads more only when the list holds at least one page, the last row (the
					// footer included) is visible, no fetch is running and the next start is
					// within the total. With numOfEntries 10 and totalResults 35, starts 11, 21
					// and 31 are fetched, and at index 31 the test 41 <= 35 fails.
					if(totalItemCount >= numOfEntries && firstVisibleItem + visibleItemCount == totalItemCount && updateThread == null && (index + numOfEntries) <= totalResults) {
						// index moves ahead before the fetch starts; the playlist fetch moves it
						// back if it fails.
						index += numOfEntries;
						if(mode == 0)
							getPlayListEntries(index, numOfEntries);
						if(mode == 1)
							getVideoEntries(index, numOfEntries);
					}
				}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// In video mode both the idle and the touch-scroll states call scrollIdle.
					if(mode == 1) {
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							videoAdapter.scrollIdle(view);
							break;
		
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							videoAdapter.scrollIdle(view);
							break;
		
						default:
							break;
						}
					}
				}
			});
			
			// onResume starts a new refresh thread only when this one has already ended, because
			// run sets the field to null when it returns.
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
        AdView adView = (AdView)this.findViewById(R.id.ad3);
        adView.loadAd(new AdRequest());
	}

	/**
	 * Starts a new playlist search: it resets the footer, the adapter, both lists and the paging
	 * fields, then asks for page 1.
	 */
	private void search() {
		((TextView)more.findViewById(R.id.moreText)).setText(R.string.morePlayList);
		// Removing the footer first means re-adding it never leaves two copies, and a footer
		// dropped after the last page of the previous search comes back.
		playList.removeFooterView(more);
		playList.addFooterView(more);
		onContentChanged();
		encodedKeyword = URLEncoder.encode(keyword);

		// The playlist adapter is set again because searchVideos may have put the video adapter on
		// the list.
		playList.setAdapter(adapter);
		videoEntries.clear();
		
		playlistIdSet.clear();
		playlistEntries.clear();
		
		playList.setVisibility(View.VISIBLE);
		if(adapter != null) {
			// Sends message 10 so the emptied list and the status line redraw before any results
			// arrive.
			updatePlayList(true);
		}
	
		index = 1;
		numOfEntries = 10;
		totalResults = 0;
		// If a fetch is still running, this call does nothing; that fetch then sees the changed
		// keyword and requests this search's first page itself.
		getPlayListEntries(index, numOfEntries);
	}

	/**
	 * The video version of search: it switches the list to the video adapter, clears cached images
	 * and fetches page 1 of videos.
	 */
	private void searchVideos() {
		((TextView)more.findViewById(R.id.moreText)).setText(R.string.moreVideos);
		playList.removeFooterView(more);
		playList.addFooterView(more);
		this.onContentChanged();
		encodedKeyword = URLEncoder.encode(keyword);

		playlistIdSet.clear();
		playlistEntries.clear();
		videoEntries.clear();
		playList.setVisibility(View.VISIBLE);

		videoAdapter.resetImage();
		playList.setAdapter(videoAdapter);
		
		index = 1;
		numOfEntries = 10;
		totalResults = 0;
		getVideoEntries(index, numOfEntries);
	}
	
	/**
	 * Closes the keyword cursor and store, and clearing isFg ends the refresh loop.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		if(keywordCursor != null) {
			keywordCursor.close();
			keywordCursor = null;
		}
		
		if(keywordDbAdapter != null) {
			keywordDbAdapter.close();
			keywordDbAdapter = null;
		}
		isFg = false;
	}
	
	public void onRestart() {
		super.onRestart();
	}
	
	public void onPause() {
		super.onPause();
		// The refresh loop ends after its current sleep, and the thread clears its field so
		// onResume can start a new one.
		isFg = false;
	}
	
	public void onResume() {
		super.onResume();
		isFg = true;
		if(updateDisplayThread == null) {
			updateDisplayThread = new Thread(this);
			updateDisplayThread.start();
		}
	}
	
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Sends code 20 every 500 ms while isFg is true, which makes the playlist adapter redraw. An
	 * exception is swallowed and the loop goes on.
	 */
	public void run() {
		while(isFg) {
			try {
				Thread.sleep(500);
				Message msg = new Message();
				msg.what = 20;
				handler.sendMessage(msg);
			} catch(Exception e) {}
		}
		updateDisplayThread = null;
	}

	/**
	 * Builds the menu only for playlist rows, not the footer. "Play all" is offered only when
	 * countHint parses to more than zero; the item ids 0, 1 and 2 are the cases handled in
	 * onContextItemSelected.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if(info.position < playlistEntries.size()) {
			PlayList playList = playlistEntries.get(info.position);
			menu.setHeaderTitle(playList.title);
			if(playList.countHint != null && Integer.parseInt(playList.countHint) > 0)
				menu.add(0, 0, 0, this.getResources().getText(R.string.playAll));
			menu.add(0, 1, 0, this.getResources().getText(R.string.addToFavorite));
			menu.add(0, 2, 0, this.getResources().getText(R.string.morePlaylist));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		PlayList playList = playlistEntries.get(info.position);
		switch (id) {
		case 0:
        	if(info.position < playlistEntries.size()) {
	        	Intent intent = new Intent(this, PlayerActivity.class);
				intent.putExtra("index", 0);
				intent.putExtra("mode", "playlist");
				intent.putExtra("path", playList.content);
	        	intent.putExtra("numOfVideos", Integer.parseInt(playList.countHint));
	        	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	        	startActivity(intent);
	        }
			break;

		case 1:
			// The favorite is saved only when the store has no row for this playlistId, so saving
			// twice makes no duplicate, and the toast shows only on an insert.
			DbAdapter dbAdapter = new DbAdapter(this);
			dbAdapter.open();
			Cursor c = dbAdapter.getPlayListEntry(playList.playlistId);
			if(!c.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("playlistId", playList.playlistId);
				contentValues.put("title", playList.title);
				contentValues.put("summary", playList.summary);
				contentValues.put("author", playList.author);
				contentValues.put("content", playList.content);
				contentValues.put("timeSaved", System.currentTimeMillis());
				dbAdapter.insertPlayListEntry(contentValues);
				Toast.makeText(this, this.getResources().getText(R.string.playlistIsAddedToFavorite), Toast.LENGTH_SHORT).show();
			}
			c.close();
			dbAdapter.close();
			break;
			
		case 2:
			Intent intent = new Intent(this, YouTubePlaylistActivity.class);
			// The author name is passed as the playlist owner whose playlists are opened.
			intent.putExtra("playlistOwnerId", playList.author);
			startActivity(intent);
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Renders a drawable at its intrinsic size, using ARGB_8888 when it isn't opaque and RGB_565
	 * otherwise; the drawable needs a positive intrinsic width and height for createBitmap.
	 */
	Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				 drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    drawable.draw(canvas);
	    return bitmap;
	}
	
	/**
	 * Shows one row per playlist, with title, summary, author and video count.
	 */
	class PlayListAdapter extends BaseAdapter {
		final static boolean DEBUG = false;
		List<PlayList> entries = new ArrayList<PlayList>();
		Context context;
		LayoutInflater inflater;

		public PlayListAdapter(Context context, List<PlayList> entries) {
			this.context = context;
			this.entries = entries;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return entries != null ? entries.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position < entries.size() ? entries.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setEntries(List<PlayList> entries) {
			this.entries = entries;
		}

		/**
		 * Reads the activity's playlistEntries directly, so it agrees with getCount only while
		 * entries is that same list, which is what the constructor and setEntries calls in this
		 * class pass. A position past the list returns null, and a recycled row is refilled in
		 * place.
		 */
		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			View layout = null;
			if(position < playlistEntries.size()) {
				PlayList playList = playlistEntries.get(position);
				if(oldView == null) {
					layout = inflater.inflate(R.layout.playlist_entry, parent, false);
				} else {
					layout = oldView;
				}
				TextView title = (TextView)layout.findViewById(R.id.playListTitle);
				title.setText(playList.title);
	
				TextView summary = (TextView)layout.findViewById(R.id.playListSummary);
				summary.setText(playList.summary);
	
				TextView author = (TextView)layout.findViewById(R.id.playListAuthor);
				author.setText(playList.author);
	
				TextView count = (TextView)layout.findViewById(R.id.playListCount);
				// The count text comes from the videos format string filled with the raw
				// countHint.
				count.setText(getResources().getString(R.string.videos, playList.countHint));
			}

			return layout;
		}
	}

	// Keep the feed parser from resolving external entities
	private static void disableExternalEntities(XMLReader reader) {
		// If the parser rejects either feature, the exception is swallowed and parsing goes ahead
		// with the reader's defaults.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(SAXException e) {
		}
	}

	/**
	 * Fetches the playlist page starting at startIndex on a worker thread unless a fetch is
	 * already running. The page size comes from the numOfEntries field.
	 */
	private void getPlayListEntries(final int startIndex, final int count) {
		if(updateThread == null) {
			// The encoded keyword is captured when the fetch starts, so the check after parsing
			// can tell whether a new search replaced it.
			final String searched = encodedKeyword;
    		updateThread = new Thread(new Runnable() {
    			public void run() {
    				String path = "https://gdata.youtube.com/feeds/api/playlists/snippets?q=" + searched + "&" + "start-index=" + startIndex + "&max-results=" + numOfEntries + "&v=2";
    				try {
        				URL url = new URL(path);
    					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
    					InputStream is = httpUrlConnection.getInputStream();
    					SAXParserFactory spf = SAXParserFactory.newInstance();
                        // create a SAXParser object
                        SAXParser sp = spf.newSAXParser();
                        // get the XMLReader of the SAXParser we created
                        XMLReader xr = sp.getXMLReader();
                        disableExternalEntities(xr);
                        PlayListFeedHandler xmlHandler = new PlayListFeedHandler();
                        // store handler in XMLReader
                        xr.setContentHandler(xmlHandler);
                        
                        // Parsing fills the handler's page list, leaving out ids already in
                        // playlistIdSet.
                        xr.parse(new InputSource(is));
    					is.close();
    					
    					// A new search came while this page loaded, and its fetch was dropped as this
    					// one ran: this page is dropped and the new search's first page is fetched.
    					if(!searched.equals(encodedKeyword) || startIndex != index) {
    						playlistIdSet.clear();
    						updateThread = null;
    						getPlayListEntries(index, numOfEntries);
    						return;
    					}
    					totalResults = xmlHandler.totalResults;
    					// A feed with no totalResults gives 0; falling back to the count listed so
    					// far makes the onScroll test fail, so paging stops.
    					if(totalResults == 0) {
    						totalResults = playlistEntries.size();
    					}
   						httpUrlConnection.disconnect();
 
    					// At this point updateThread is normally this fetch's own thread; if it
    					// has been cleared, only a status message is sent.
    					if(updateThread == null) {
    						updatePlayList(true);
    					} else {
    						// The adapter's list changes on the UI thread, before the update message,
    						// unless a new search has started by then.
    						final List<PlayList> page = xmlHandler.getPlayListEntries();
    						handler.post(new Runnable() {
    							public void run() {
    								if(searched.equals(encodedKeyword))
    									playlistEntries.addAll(page);
    							}
    						});
    						adapter.setEntries(playlistEntries);
    						
    						boolean isMore = true;
    						// Last-page trim: with index 21, numOfEntries 10 and totalResults 25,
    						// 31 is past 25, so numOfEntries becomes 5 and the footer is removed.
    						if(index + numOfEntries > totalResults) {
    							numOfEntries = totalResults - index + 1;
    							isMore = false;
    						}
    						
    						updatePlayList(isMore);
    						if(progressDialog != null)
    							progressDialog.dismiss();
    						// Clearing updateThread after the list update is queued lets onScroll
    						// start the next page. The catch block also clears it and gives the
    						// failed page's start index back, so the next scroll asks for it again.
    						updateThread = null;
    						
    						// Asks the handler to load images for the page that just arrived.
    						Message msg = new Message();
    						msg.what = 50;
    						msg.arg2 = startIndex;
    						handler.sendMessage(msg);
    						System.gc();
    					}
    				} catch(Exception e) {
    					e.printStackTrace();
    					Message msg = new Message();
    					msg.what = 20;
    					handler.sendMessage(msg);
						// With startIndex 11 and numOfEntries 10, index goes back to 1, and the
						// next onScroll adds 10 to request 11 again.
						index = startIndex - numOfEntries;
						updateThread = null;
						if(progressDialog != null)
							progressDialog.dismiss();
    				}
    			}
    		});
    		updateThread.start();		
		}		
	}

	/**
	 * The video version of the page fetch. It reads encodedKeyword when the thread runs, and the
	 * search_time preference (default all_time) limits how far back results go.
	 */
	private void getVideoEntries(final int startIndex, final int count) {

		if(updateThread == null) {
    		updateThread = new Thread(new Runnable() {
    			public void run() {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YouTubeSearchActivity.this);
					String time = prefs.getString("search_time", "all_time");

    				String path = "http://gdata.youtube.com/feeds/mobile/videos?q=" + encodedKeyword + "&time=" + time + "&start-index=" + startIndex + "&max-results=" + numOfEntries + "&v=2";
    				try {
        				URL url = new URL(path);
    					HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
    					InputStream is = httpUrlConnection.getInputStream();
    					SAXParserFactory spf = SAXParserFactory.newInstance();
                        // create a SAXParser object
                        SAXParser sp = spf.newSAXParser();
                        // get the XMLReader of the SAXParser we created
                        XMLReader xr = sp.getXMLReader();
                        disableExternalEntities(xr);
                        VideoFeedHandler xmlHandler = new VideoFeedHandler();
                        // store handler in XMLReader
                        xr.setContentHandler(xmlHandler);
                        
                        xr.parse(new InputSource(is));
    					is.close();
    					
    					totalResults = xmlHandler.totalResults;

   						httpUrlConnection.disconnect();

    					if(updateThread == null) {
    						updateList(videoEntries, false);
    					} else {
    						// Videos are added to the shared list on the worker thread and then
    						// sent to the handler in message 30.
    						videoEntries.addAll(xmlHandler.getVideoEntries());
    						boolean isMore = true;
    						// Same last-page trim as the playlist fetch; a false isMore makes the
    						// handler remove the footer.
    						if(index + numOfEntries > totalResults) {
    							numOfEntries = totalResults - index + 1;
    							isMore = false;
    						}
    						updateList(videoEntries, isMore);
    						if(progressDialog != null)
    							progressDialog.dismiss();
    						updateThread = null;
    						
    						Message msg = new Message();
    						msg.what = 50;
    						msg.arg2 = startIndex;
    						handler.sendMessage(msg);
    					}
    				} catch(Exception e) {
    					// On failure the list is redrawn, the fetch guard is cleared and the
    					// progress dialog is dismissed.
    					Message msg = new Message();
    					msg.what = 20;
    					handler.sendMessage(msg);
						updateThread = null;
						if(progressDialog != null)
							progressDialog.dismiss();
    				}
    			}
    		});
    		updateThread.start();		
		}		
	}

	/**
	 * Sends the video list with code 30, with arg2 1 if more pages follow and 0 otherwise.
	 */
	private void updateList(ArrayList<VideoEntry> videoEntries, boolean isMore) {
		Message msg = new Message();
		msg.what = 30;
		msg.arg2 = isMore?1:0;
		msg.obj = videoEntries;
		handler.sendMessage(msg);
	}
	
	/**
	 * The downloaded item (id 2) appears only when the downloader's content provider resolves on
	 * this device.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, this.getResources().getText(R.string.playList)).setIcon(R.drawable.playlist);

		menu.add(0, 1, 0, this.getResources().getText(R.string.favorite)).setIcon(R.drawable.today);
		
		if(getPackageManager().resolveContentProvider("tw.com.garrazo.youtube_downloader", 0) != null)
			menu.add(0, 2, 0, this.getResources().getText(R.string.downloaded)).setIcon(R.drawable.save);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		Intent intent = null;
		switch (id) {
		case 0:
			intent = new Intent(this, YouTubePlaylistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;

		case 1:
			intent = new Intent(this, FavoritePlaylistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;

		case 2:
			// The provider is checked again because it may be gone since the menu was built;
			// without it, a dialog offers a link to get the downloader.
			if(getPackageManager().resolveContentProvider("tw.com.garrazo.youtube_downloader", 0) != null) {
			    intent = new Intent(this, DownloadedVideoActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			    startActivity(intent);
			}  else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.error);
				builder.setMessage(getResources().getText(R.string.getLatestVersionDesc));
				builder.setPositiveButton(getResources().getText(R.string.get), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://slideme.org/application/garrazo-youtube-downloader"));
						YouTubeSearchActivity.this.startActivity(intent);
					}
				});
				builder.setNeutralButton(getResources().getText(R.string.back), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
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
	/**
	 * Sends code 10 with arg1 1 if more pages follow and 0 otherwise.
	 */
	private void updatePlayList(boolean isMore) {
		Message msg = new Message();
		msg.what = 10;
		msg.arg1 = isMore?1:0;
		handler.sendMessage(msg);
	}
	
	/**
	 * Parses timestamps with a literal T, milliseconds and a literal Z; each call builds its own
	 * formatter, so no formatter is shared between calls.
	 */
	public static Date parse(String input) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		return df.parse(input);
	}

	
	/**
	 * Feeds the keyword dropdown from a cursor over stored keywords, showing the keyword column in
	 * the platform's one-line dropdown row.
	 */
	class KeywordCursorAdapter extends CursorAdapter {
		Context context;
		
		public KeywordCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, true);
			this.context = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView keywordView = (TextView)view.findViewById(android.R.id.text1);
			String keyword = cursor.getString(cursor.getColumnIndex("keyword"));
			keywordView.setText(keyword);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		
		/**
		 * This text goes into the input box when a suggestion is picked.
		 */
		public CharSequence convertToString (Cursor cursor) { 
			return cursor.getString(cursor.getColumnIndex("keyword"));
		} 

	}
	
	/**
	 * Turns a playlist feed into PlayList objects: it tracks the current element name and its
	 * text, starts a PlayList at each entry and finishes it at the entry's end.
	 */
	class PlayListFeedHandler extends DefaultHandler {
        ArrayList<PlayList> playlistEntries;
        PlayList playList;

        String localName = "";
        String text = "";
        boolean isInEntry = false;
        String ELEMENT_ENTRY = "entry";
        
        int totalResults;
        
        /**
         * Returns only the entries of the last parse, without those filtered out as duplicates.
         */
        public List<PlayList> getPlayListEntries() {
                return playlistEntries;
        }

        /**
         * Each parse starts a fresh list, so one handler instance holds one page.
         */
        public void startDocument() {
                playlistEntries = new ArrayList<PlayList>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                        Attributes attributes) {
                this.localName = localName;
                // Text is reset at every start tag, so a field never keeps text from the element
                // before it.
                text = "";
                
                if (localName.equals(ELEMENT_ENTRY)) {
                	playList = new PlayList();
                    isInEntry = true;
                } else if(localName.equals("content")) {
                	// The src attribute of content becomes the path that the list and player
                	// screens open.
                	String content = attributes.getValue("src");
                	playList.content = content;
                }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
                // Whitespace after a closing tag belongs to no element.
                this.localName = "";
                // The id set is the activity's, so duplicates are dropped across pages of one
                // search. Entries without a playlistId all have a null key, so only the first of
                // them is kept.
                if (localName.equals(ELEMENT_ENTRY)) {
                    if(!playlistIdSet.contains(playList.playlistId)) {
                        playlistIdSet.add(playList.playlistId);
                        playlistEntries.add(playList);
                    }
                    isInEntry = false;
                }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
        	// Text may arrive in several chunks, so each field takes the element's text so far.
        	text += new String(ch, start, length);
        	if (localName.equals("totalResults")) {
        		// Reparsed on each chunk from the text so far, so the last chunk gives the full
        		// number; text that isn't a number throws and ends the parse in the fetch's catch
        		// block.
        		totalResults = Integer.parseInt(text);
        	}

        	if (isInEntry) {
                // Fields are chosen by local name alone, so a name element anywhere inside an
                // entry sets the author.
                if (localName.equals("id")) {
                    playList.id = text;
                } else if (localName.equals("published")) {
                    playList.published = text;
                } else if (localName.equals("updated")) {
                    playList.updated = text;
                } else if (localName.equals("title")) {
                    playList.title = text;
                } else if (localName.equals("summary")) {
                    playList.summary = text;
                } else if (localName.equals("name")) {
                    playList.author = text;
                } else if (localName.equals("countHint")) {
                    playList.countHint = text;
                } else if (localName.equals("playlistId")) {
                    playList.playlistId = text;
                }
            }
        }
	}
}
