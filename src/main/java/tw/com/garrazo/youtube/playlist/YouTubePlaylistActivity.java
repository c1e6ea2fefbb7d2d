/*
 * Shows a paged list of a user's playlists fetched from the YouTube GData feed. The user comes
 * from the launching intent, or else from a saved or prompted account. onCreate wires the list,
 * its "more" footer and a UI-thread Handler, then calls getPlayList, which resolves the account
 * and calls getPlayListNext. That method fetches one page on a background thread, parses it with
 * PlayListFeedHandler, and hands the entries and a status message back through the Handler. The
 * fields index, numOfEntries, totalResults and updateThread carry paging state between calls, and
 * a non-null updateThread blocks a second concurrent load.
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
import android.content.pm.ProviderInfo;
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
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class YouTubePlaylistActivity extends Activity {
	static final boolean DEBUG = false;
	String account;
	LinearLayout ad;
	VideoEntry entry;
	String keyword = "";
	String encodedKeyword;
	String formatUrl = "&fmt=";
	ProgressDialog progressDialog;
	String path;
	/**
	 * Loaded playlists, shared by reference with the adapter; it is cleared on the UI thread when
	 * an account is set, and appended to only by a runnable the loader posts to the UI thread.
	 */
	ArrayList<PlayList> playlistEntries = new ArrayList<PlayList>();
	/**
	 * Non-null while a page load runs; getPlayListNext returns at once while it is set, and the
	 * loader clears it when finished.
	 */
	Thread updateThread;
	Thread updateDisplayThread;
	/**
	 * Page size sent as max-results; reset to 10 at every load and shrunk to the remainder on the
	 * last page, e.g. index 21 with 25 results leaves 5.
	 */
	int numOfEntries = 10;
	PlayListAdapter adapter;
	ListView playList;
	LinearLayout more;
	TextView myPlayListTitle;
	TextView myPlayListCount;
	/**
	 * Total playlist count reported by the feed; set to 0 on a failed request, a parse error or an
	 * empty page, and shown in the count label.
	 */
	int totalResults;
	Handler handler;
	ArrayList<VideoEntry> videoEntries;

	int size = 0;
	/**
	 * 1-based start index of the most recently requested page; onScroll advances it by
	 * numOfEntries, and an account change resets it to 1.
	 */
	int index = 1;
	boolean isStopDownload = false;
	String TAG = YouTubePlaylistActivity.class.getSimpleName();
	Object lock = new Object();
	Hashtable<String, Thread> threadPool = new Hashtable<String,Thread>();
	/**
	 * True between onResume and onPause; onPause and onDestroy set it back to false.
	 */
	boolean isFg = false;

	Map<String,String> fmtUrl = new Hashtable<String,String>();

	/**
	 * When the intent supplies this, that user's playlists are shown and the account button is
	 * made unclickable.
	 */
	String playlistOwnerId;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		playlistOwnerId = getIntent().getStringExtra("playlistOwnerId");

		// Inflated without a parent so it can be attached as the list footer.
		more = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.more, null, false);
		TextView moreText = (TextView) more.findViewById(R.id.moreText);

		myPlayListTitle = (TextView) this.findViewById(R.id.myPlayListTitle);

		moreText.setText(R.string.morePlayList);
		playList = (ListView)this.findViewById(R.id.playListEntryList);

		myPlayListCount = (TextView) this.findViewById(R.id.myPlayListCount);

		// The footer is the last row, so its position equals playlistEntries.size(); the click and
		// menu handlers check position < size to skip it.
		playList.addFooterView(more);
		// Kept hidden until an account is known and a load starts.
		playList.setVisibility(View.GONE);

		this.registerForContextMenu(playList);

		playList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {
				// Example: with 3 entries the footer is position 3 and is ignored; a playlist
				// opens only when its countHint parses to a number above 0.
				if (position < playlistEntries.size()) {
					PlayList spl = playlistEntries.get(position);
					if (spl.countHint != null && Integer.parseInt(spl.countHint)>0) {

						Intent intent = new Intent(YouTubePlaylistActivity.this,
								YouTubeVideoListActivity.class);
						intent.putExtra("path", spl.content);
						intent.putExtra("title", spl.title);
						intent.putExtra("summary", spl.summary);
						intent.putExtra("author", spl.author);
						intent.putExtra("numOfVideos",
								Integer.parseInt(spl.countHint));
						intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						YouTubePlaylistActivity.this.startActivity(intent);
					}
				} 
			}
		});
		videoEntries = new ArrayList<VideoEntry>();
		try {

			adapter = new PlayListAdapter(this, playlistEntries);
			playList.setAdapter(adapter);

			playList.setOnScrollListener(new OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

					// Example: index 1, page size 10, totalResults 25. Reaching the end gives 11
					// <= 25, so the page at 11 is loaded, then the page at 21. After that 31 > 25,
					// so no further request is made.
					if ((firstVisibleItem + visibleItemCount == totalItemCount)
							&& updateThread == null
							&& index + numOfEntries <= totalResults) {
						index = index + numOfEntries;

						getPlayListNext(index, numOfEntries);
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
			});
			size = videoEntries.size();
			// Created on the UI thread, so its messages and posted runnables run there in order.
			// Message 10 refreshes the count and the list, and arg1 0 means no later page, so the
			// footer is dropped. Message 20 only refreshes the list.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == 10) {
						if (msg.arg1 == 0 && playList.getFooterViewsCount() > 0) {
							playList.setAdapter(adapter);
							if(playList.getAdapter()!=null)
								playList.removeFooterView(more);
						}
						myPlayListCount.setText(getResources().getString(R.string.playLists,totalResults));
						adapter.notifyDataSetChanged();
					}
					if (msg.what == 20)
						adapter.notifyDataSetChanged();
				}

			};
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		AdView ad = (AdView) this.findViewById(R.id.ad);
		ad.loadAd(new AdRequest());

		// totalResults is still 0 here, so the label starts at zero until the first page arrives.
		myPlayListCount.setText(getResources().getString(R.string.playLists,totalResults));

		// load the playlists of the owner or of the configured account
		getPlayList(playlistOwnerId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isFg = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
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
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/** Creates the menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		PlayList spl = null;
		// Menu items are added only for real entries. Play all (id 0) appears only when countHint
		// is above 0, while Add to favorite (id 1) appears for every entry.
		if (info.position < playlistEntries.size()) {
			spl = playlistEntries.get(info.position);

			menu.setHeaderTitle(spl.title);
			if (spl.countHint != null && Integer.parseInt(spl.countHint)>0)
				menu.add(0, 0, 0, getResources().getText(R.string.playAll));

			menu.add(0, 1, 0, getResources().getText(R.string.addToFavorite));
		}
	}

	/** Handles item selections */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		PlayList spl = null;
		if (info.position < playlistEntries.size()) {
			spl = playlistEntries.get(info.position);

			// Ids match those assigned in onCreateContextMenu.
			switch (id) {
			case 0:
				if (spl.countHint != null && info.position < playlistEntries.size()) {

					Intent i = new Intent(this, PlayerActivity.class);
					i.putExtra("index", 0);
					i.putExtra("mode", "playlist");
					i.putExtra("path", spl.content);
					i.putExtra("numOfVideos", Integer.parseInt(spl.countHint));

					i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					startActivity(i);
				}
				break;
			case 1:
				DbAdapter dbAdapter = new DbAdapter(this);
				dbAdapter.open();

				// Looking up the playlistId first means each playlist is stored at most once; the
				// toast shows only when a row is actually inserted.
				Cursor c = dbAdapter.getPlayListEntry(spl.playlistId);
				if (!c.moveToFirst()) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("playlistId", spl.playlistId);
					contentValues.put("title", spl.title);
					contentValues.put("summary", spl.summary);
					contentValues.put("author", spl.author);
					contentValues.put("content", spl.content);
					contentValues.put("timeSaved", System.currentTimeMillis());
					dbAdapter.insertPlayListEntry(contentValues);
					Toast.makeText(this,getResources().getText(R.string.playlistIsAddedToFavorite),Toast.LENGTH_SHORT).show();
				}

				// The cursor is closed before its database adapter.
				c.close();

				dbAdapter.close();
			}
		} 
		return super.onContextItemSelected(item);
	}

	Bitmap drawableToBitmap(Drawable drawable) {

		// ARGB_8888 keeps transparency for non-opaque drawables, while opaque ones use the smaller
		// RGB_565. The intrinsic width and height must be positive, because createBitmap rejects
		// sizes of zero or below.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		int order = Menu.NONE;
		menu.add(0, 0, order, getResources().getText(R.string.favorite))
				.setIcon(R.drawable.today);
		menu.add(0, 1, order, getResources().getText(R.string.search))
				.setIcon(R.drawable.search);

		// Item 2 is offered only when a content provider with this authority is installed.
		ProviderInfo pi = getPackageManager().resolveContentProvider("tw.com.garrazo.youtube_downloader", 0);
		if (pi != null) {
			menu.add(0, 2, order, getResources().getText(R.string.downloaded))
			.setIcon(R.drawable.save);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Handle item selection

		switch (id) {
		case 0:
			Intent favoriteIntent = new Intent(this,
					FavoritePlaylistActivity.class);
			// REORDER_TO_FRONT brings an existing instance of the screen forward instead of
			// stacking a new one.
			favoriteIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			favoriteIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			this.startActivity(favoriteIntent);
			break;

		case 1:
			Intent intent = new Intent(this, YouTubeSearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			this.startActivity(intent);
			break;
		case 2:
			// Rechecked on selection. Without the provider, a dialog offers a link to get the app,
			// and Back only closes the dialog.
			ProviderInfo pi = getPackageManager().resolveContentProvider("tw.com.garrazo.youtube_downloader", 0);
			if (pi != null) {
				Intent savedIntent = new Intent(this, DownloadedVideoActivity.class);
				savedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				savedIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				this.startActivity(savedIntent);
			} else {

				AlertDialog.Builder dialog =new AlertDialog.Builder(this);
				dialog.setTitle(R.string.error);
				dialog.setMessage(getResources().getText(R.string.getLatestVersionDesc));
				dialog.setPositiveButton(getResources().getText(R.string.get),new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse("http://slideme.org/application/garrazo-youtube-downloader"));
						startActivity(it);
						
					}
					
				});
				dialog.setNeutralButton(getResources().getText(R.string.back),new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
					
				});

				dialog.create().show();
			}

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds the "keyword" column of each cursor row into a one-line dropdown item.
	 */
	class KeywordCursorAdapter extends CursorAdapter {
		Context context;

		public KeywordCursorAdapter(Context context, Cursor c, boolean autoRequery) {

			super(context, c, true);
			this.context = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			String keyword = cursor.getString(cursor
					.getColumnIndex("keyword"));
			tv.setText(keyword);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			// The returned text is what an auto-complete field inserts when a suggestion is
			// chosen, so it must match the shown keyword.
			return cursor.getString(cursor.getColumnIndex("keyword"));
		}

	}

	/**
	 * Uses the playlist owner or the saved account to load playlists; if no
	 * account is known, prompts for a username. Without an owner, the account
	 * button lets the user change the account.
	 **/
	private void getPlayList(String playlistIdStr) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		totalResults = 0;
		// An owner id from the intent takes precedence over the saved account; with neither,
		// account is the empty string, which triggers the prompt below.
		if(playlistOwnerId==null)
			account = settings.getString("account", "");
		else
			account = playlistOwnerId;


		final Button accountBtn = (Button) this.findViewById(R.id.accountBtn);

		// With an owner set, the button only displays the name, and no click listener is
		// installed.
		if (playlistOwnerId != null) {
			accountBtn.setClickable(false);
			myPlayListTitle.setText(R.string.youtubePlaylist);
		} else {
			accountBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							YouTubePlaylistActivity.this);
					final View view = LayoutInflater
							.from(YouTubePlaylistActivity.this).inflate(
									R.layout.input_account, null);

					builder.setTitle(getResources().getText(
							R.string.usernameTitle));
					builder.setView(view);
					final CheckBox saveAccount = (CheckBox) view
							.findViewById(R.id.saveAccount);
					final EditText editor = (EditText) view
							.findViewById(R.id.account);
					editor.setText(account);
					builder.setPositiveButton(getResources()
							.getText(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									String newAccount = ((EditText) view
											.findViewById(R.id.account))
											.getEditableText().toString();
									// Empty input only shows an error dialog; the account and the
									// list stay unchanged.
									if (newAccount == null
											|| newAccount.length() == 0) {
										AlertDialog.Builder errorBuilder = new AlertDialog.Builder(
												YouTubePlaylistActivity.this);
										errorBuilder.setTitle(getResources()
												.getText(R.string.error));
										errorBuilder
												.setMessage(getResources()
														.getText(R.string.inputUsername));
										errorBuilder
												.setNeutralButton(
														getResources().getText(
																R.string.ok),
														null);

										errorBuilder.create().show();
									} else {

										// account not changed, we're done
										if(newAccount.equals(account))
											return;


										account = newAccount;
										// The account text is stored only when the box is checked,
										// but the saveAccount flag is always stored, so the next
										// prompt starts with the same choice.
										boolean saveIt = saveAccount
												.isChecked();
										SharedPreferences.Editor editor = settings
												.edit();
										if (saveIt)
											editor.putString("account", account);
										editor.putBoolean("saveAccount", saveIt);
										editor.commit();
										// Removing the footer only when present and then adding it
										// back leaves exactly one footer, even after a last page
										// removed it.
										if (playList.getFooterViewsCount() > 0)
											playList.removeFooterView(more);
										totalResults = 0;
										myPlayListCount.setText(getResources().
												getString(R.string.playLists, totalResults));
										playList.addFooterView(more);
										onContentChanged();
										playlistEntries.clear();
										adapter.notifyDataSetChanged();
										playList.setVisibility(View.VISIBLE);
										accountBtn.setText(account);
										// The new account's list starts at its first page.
										index = 1;
										// If a load is still running, this call returns at once;
										// that thread then sees the changed account and starts
										// this first page itself.
										getPlayListNext(index, 10);
									}
								}
							});

					builder.create().show();

				}
			});
		}

		// A known account loads immediately; otherwise the user is prompted, and the load starts
		// from the dialog's OK button.
		if (!account.equals("")) {
			playlistEntries.clear();
			adapter.notifyDataSetChanged();
			playList.setVisibility(View.VISIBLE);
			accountBtn.setText(account);
			getPlayListNext(index, 10);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view = LayoutInflater.from(this).inflate(
					R.layout.input_account, null);

			builder.setTitle(getResources().getText(R.string.usernameTitle));
			builder.setView(view);

			final CheckBox saveAccount = (CheckBox) view
					.findViewById(R.id.saveAccount);
			final EditText editor = (EditText) view.findViewById(R.id.account);
			editor.setText(account);
			// The checkbox defaults to checked when no choice has been saved yet.
			saveAccount.setChecked(settings.getBoolean("saveAccount", true));
			builder.setPositiveButton(getResources().getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							account = ((EditText) view
									.findViewById(R.id.account))
									.getEditableText().toString();
							boolean saveIt = saveAccount.isChecked();
							SharedPreferences.Editor editor = settings.edit();
							if (saveIt) {
								editor.putString("account", account);
							}
							editor.putBoolean("saveAccount", saveIt);
							editor.commit();

							// Removing before adding keeps a single footer whether or not one was
							// already attached.
							playList.removeFooterView(more);
							playList.addFooterView(more);
							onContentChanged();
							playlistEntries.clear();
							adapter.notifyDataSetChanged();
							playList.setVisibility(View.VISIBLE);
							accountBtn.setText(account);
							getPlayListNext(YouTubePlaylistActivity.this.index, 10);

						}
					});

			builder.create().show();
		}

	}

	/**
	 * Loads the next page of the account's playlists on a background thread,
	 * unless a load is already running.
	 *
	 * @param index
	 *            - start index of the page
	 * @param count
	 *            - requested page size
	 */
	private void getPlayListNext(final int index,
			final int count) {
		// The page size comes from this field, not from count.
		this.numOfEntries = 10;

		if (updateThread != null)
			return;

		// The account at request time is captured so the thread can tell whether it changed during
		// the download.
		final String requested = account;
		updateThread = new Thread(new Runnable() {

			public void run() {

				// Example: index 11 with page size 10 requests start-index=11&max-results=10&v=2
				// from the user's playlists feed.
				path = "https://gdata.youtube.com/feeds/api/users/" + requested + "/playlists"
					+ "?start-index="+index+"&max-results="+ numOfEntries
					+ "&v=2";
				try {
					URL url = new URL(path);
					HttpURLConnection httpUrlConnection = (HttpURLConnection) url
							.openConnection();

					int responseCode = httpUrlConnection.getResponseCode();
					// A non-200 reply ends the load like a last page: the footer is dropped and
					// the count becomes 0.
					if (responseCode != 200) {
						updatePlayList(false);
						totalResults = 0;
						YouTubePlaylistActivity.this.updateThread = null;
						return;
					}
					InputStream in = httpUrlConnection.getInputStream();
					SAXParser saxParser = SAXParserFactory.newInstance()
							.newSAXParser();
					XMLReader parser = saxParser.getXMLReader();
					// ignore external entities
					parser.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					PlayListFeedHandler handler = new PlayListFeedHandler(); 
					parser.setContentHandler(handler);  
					parser.parse(new InputSource(in)); 
					in.close();
					// The account changed while this page loaded, and its load was dropped as this
					// one ran: this page is dropped and the new account's first page is loaded.
					if (!requested.equals(account)) {
						YouTubePlaylistActivity.this.updateThread = null;
						getPlayListNext(YouTubePlaylistActivity.this.index, 10);
						return;
					}
					totalResults = handler.totalResults;
					httpUrlConnection.disconnect();
					// If the slot was cleared meanwhile, this page is not added, and the footer is
					// dropped.
					if (YouTubePlaylistActivity.this.updateThread == null) {
						updatePlayList(false);
						return;
					}
					if (handler.getPlayListEntries().size() > 0) {
						// The adapter's list changes on the UI thread, before the update message,
						// unless the account has changed by then.
						final List<PlayList> page = handler.getPlayListEntries();
						YouTubePlaylistActivity.this.handler.post(new Runnable() {
							public void run() {
								if (requested.equals(account))
									playlistEntries.addAll(page);
							}
						});

						// Example: index 21, page size 10, totalResults 25. Then 31 > 25, so the
						// page size becomes 25 - 21 + 1 = 5 and the footer is removed; otherwise
						// the footer stays for more pages.
						if(YouTubePlaylistActivity.this.index+YouTubePlaylistActivity.this.numOfEntries>totalResults) {
							YouTubePlaylistActivity.this.numOfEntries = totalResults - YouTubePlaylistActivity.this.index+1;
							updatePlayList(false);
						}
						else
							updatePlayList(true);
					} else {
						// An empty page means nothing more to show: the count and page size are
						// zeroed and the footer is removed.
						YouTubePlaylistActivity.this.totalResults = 0;
						YouTubePlaylistActivity.this.numOfEntries = 0;
						updatePlayList(false);
					}

				} catch (Exception ex) {
					// Any failure, including a parse error, leaves the list as it was, with a
					// count of 0 and no footer.
					ex.printStackTrace();
					totalResults = 0;
					updatePlayList(false);
				}
				
				// Freeing the slot lets the next scroll or account change start a load.
				YouTubePlaylistActivity.this.updateThread = null;

				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});

		updateThread.start();

	}

	private void updatePlayList(boolean morePlayList) {
		// arg1 1 tells the handler that more pages remain, so the footer stays; 0 lets the handler
		// remove it.
		Message msg = new Message();
		msg.what = 10;
		msg.arg1 = morePlayList ? 1 : 0;
		handler.sendMessage(msg);
	}


	/**
	 * SAX handler that builds one PlayList per entry element and reads the feed's totalResults. It
	 * tracks the current element name and its accumulated text, then copies that text into the
	 * matching field.
	 */
	class PlayListFeedHandler extends DefaultHandler {  
		ArrayList<PlayList> playlistEntries;
		PlayList pl;  
		String localName = "";  
		String text = "";
		boolean isInEntry = false;
		String ELEMENT_ENTRY = "entry";
		/**
		 * Last value parsed from the totalResults element; stays 0 when the feed has none.
		 */
		int totalResults;

		public List<PlayList> getPlayListEntries(){
			return playlistEntries;
		}
		public void startDocument() {  
			// A fresh list for each parse, so one handler instance reports only the page it
			// parsed.
			playlistEntries = new ArrayList<PlayList>();  
		}  
		public void startElement(String uri,String localName,String qName, Attributes atts) {  
			// Recording the element name lets characters know which field the text belongs to; the
			// text buffer restarts for each element.
			this.localName = localName;
			text = "";
			if (localName.equals(ELEMENT_ENTRY)) {
				pl = new PlayList();
				isInEntry = true;
			} else if (localName.equals("content")) {
				String src = atts.getValue("src");
				// The src attribute is kept as the playlist's content, which is later sent as the
				// "path" extra to the video list and player screens.
				pl.content = src;
			}
		}  
		public void endElement(String uri,String localName,String qName) {  
			// Whitespace after a closing tag belongs to no element.
			this.localName = "";
			if (localName.equals(ELEMENT_ENTRY)) {
				// The entry is added only at its closing tag, after all its child fields are
				// filled.
				playlistEntries.add(pl);
				isInEntry = false;
			}
		}  

		/**
		 * Text may arrive in several chunks; each field takes the element's text so far, so a split
		 * value is kept whole.
		 */
		public void characters(char[] ch,int start,int length) {
			text += new String(ch, start, length);
			// Parsed on every chunk, so a count split as "12" and "5" is parsed as 12, then 125,
			// ending with the whole value.
			if(localName.equals("totalResults")) {
				totalResults = Integer.parseInt(text);
			}
			if (isInEntry ) {
				if (localName.equals("id")) {
					pl.id = text;
				} else if (localName.equals("published")) {
					pl.published = text;
				} else if (localName.equals("updated")) {
					pl.updated = text;
				} else if (localName.equals("title")) {
					pl.title = text;
				} else if (localName.equals("summary")) {
					pl.summary = text;
				} else if (localName.equals("name")) {
					// The name element inside an entry's author block is stored as the playlist
					// author.
					pl.author = text;
				} else if (localName.equals("countHint")) {
					pl.countHint = text;
				} else if (localName.equals("playlistId")) {
					pl.playlistId = text;
				}
			}
		}
	}

	/**
	 * Adapter that shows one row per loaded playlist, with the title, summary, author and video
	 * count.
	 */
	class PlayListAdapter extends BaseAdapter {
		static final boolean DEBUG = false;

		List<PlayList> entries = new ArrayList<PlayList>();
		Context context;

		LayoutInflater inflater;

		public PlayListAdapter(Context context, List<PlayList> entries) {
			this.context = context;
			// The same list object as the activity's playlistEntries, so appended entries show
			// once notifyDataSetChanged runs.
			this.entries = entries;
			inflater = LayoutInflater.from(context);

		}

		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows.
			return entries != null ? entries.size() : 0;
		}

		public Object getItem(int pos) {
			return pos < entries.size() ? entries.get(pos) : null;

		}

		public long getItemId(int pos) {
			// Row ids are positions, so they change when the list is cleared.
			return pos;
		}

		public void setEntries(List<PlayList> e) {
			entries = e;
		}

		/**
		 * A recycled convertView is reused instead of inflating a new row; rows are read from the
		 * activity's shared list.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = null;

			if (pos < playlistEntries.size()) {
				PlayList spl = playlistEntries.get(pos);

				if (convertView == null) {
					view = inflater.inflate(R.layout.playlist_entry, parent,false);
				} else
					view = convertView;
				TextView playListTitleTv = (TextView) view.findViewById(R.id.playListTitle);
				playListTitleTv.setText(spl.title);

				TextView playListSummaryTv = (TextView) view.findViewById(R.id.playListSummary);
				playListSummaryTv.setText(spl.summary);

				TextView playListAuthorTv = (TextView) view.findViewById(R.id.playListAuthor);
				playListAuthorTv.setText(spl.author);

				TextView playListCountTv = (TextView) view.findViewById(R.id.playListCount);
				// countHint is inserted as a string into the "videos" format.
				playListCountTv.setText(getResources().getString(R.string.videos,spl.countHint));

			}

			return view;
		}
	}

}
