/*
 * Lists the videos recorded by the downloader's content provider and lets the user play, inspect
 * and delete them. Each row's files are found by joining the external storage directory, the app
 * folder, the row's fileName and either its extension column or a fixed .mp3, .aac or .jpg suffix.
 * The single cursor field feeds the list adapter and every click, context-menu and delete handler,
 * which move it to the row's position before reading columns, so it must stay in step with what
 * the list shows. onResume replaces the cursor and adapter, the sort dialog swaps the cursor
 * through the adapter's query method, and onDestroy closes whatever cursor is current.
 */
package tw.com.garrazo.youtube.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DownloadedVideoActivity extends Activity {
	// UI variables
	ListView videoEntrySavedList;
	// Other variables
	VideoEntryCursorAdapter adapter;
	/**
	 * Shared by the adapter and all handlers, and reassigned on each resume and each sort choice,
	 * so handlers always read the cursor the list is currently showing.
	 */
	Cursor cursor;
	/**
	 * Flipped before every sort choice, whatever column is picked: starting from "desc", choosing
	 * by date gives "timeSaved asc", then choosing by title gives "title desc".
	 */
	String currentSortingMode = "desc";

	final static boolean DEBUG = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.downloaded_list);

		videoEntrySavedList = (ListView) findViewById(R.id.videoEntrySavedList);
		// Makes a long press call onCreateContextMenu with an AdapterContextMenuInfo, which both
		// context-menu methods cast menuInfo to in order to get the row position.
		registerForContextMenu(videoEntrySavedList);

		// Null projection, selection and sort order ask the provider for every column of every row
		// in its default order.
		cursor = getContentResolver().query(
				Uri.parse("content://tw.com.garrazo.youtube_downloader/video"), null, null,
				null, null);
		Log.d("TAG", "cursor = " + cursor.getCount());
		adapter = new VideoEntryCursorAdapter(this, cursor, true);
		// Shown by the ListView in place of rows when the adapter reports no items.
		TextView empty = new TextView(this);
		empty.setText(getResources().getText(R.string.noDownloadedVideo));
		videoEntrySavedList.setEmptyView(empty);
		videoEntrySavedList.setAdapter(adapter);

		videoEntrySavedList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long arg3) {
						// Positions the shared cursor on the tapped row; the columns read below
						// come from that row.
						cursor.moveToPosition(position);
						String extension = cursor.getString(cursor
								.getColumnIndex("extension"));
						String fileName = cursor.getString(cursor
								.getColumnIndex("fileName"));
						// The extension column is appended as is, with no dot added, unlike the
						// fixed suffixes below.
						String mediaFilePath = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/"
								+ fileName
								+ extension;
						String mediaFilePathMP3 = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/" + fileName + ".mp3";
						String mediaFilePathAAC = Environment
								.getExternalStorageDirectory().getAbsolutePath()
								+ "/MicroMacro-Youtube/" + fileName + ".aac";
						File mediaFile = new File(mediaFilePath);
						File mediaFileMP3 = new File(mediaFilePathMP3);
						File mediaFileAAC = new File(mediaFilePathAAC);

						// Tries the container file first, then .mp3, then .aac, and plays the
						// first one found. For fileName "abc" and extension ".mp4", that is
						// abc.mp4, then abc.mp3, then abc.aac.
						if (mediaFile.exists()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The MIME type is video/mp4 whatever the extension column holds, so
							// the viewing app is chosen by that type.
							intent.setDataAndType(Uri.fromFile(mediaFile),
									"video/mp4");
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(intent);
						} else if (mediaFileMP3.exists()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(mediaFileMP3),
									"audio/mp3");
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(intent);
						} else if (mediaFileAAC.exists()) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(mediaFileAAC),
									"audio/aac");
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(intent);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DownloadedVideoActivity.this);
							builder.setTitle(getResources().getText(
									R.string.error));
							builder.setMessage(getResources().getText(
									R.string.mediaMayNotExist));
							builder.setNeutralButton(
									getResources().getText(R.string.ok), null);
							builder.create().show();
							return;
						}

					}

				});

		System.gc();

		getWindow().setTitle(
				getResources().getText(R.string.downloadedVideoByDate));

		// Loads the banner ad in the layout with a default request.
		AdView adView6 = (AdView) findViewById(R.id.ad6);
		AdRequest request6 = new AdRequest();
		adView6.loadAd(request6);

	}

	public void onResume() {
		super.onResume();
		System.gc();
		// A fresh query and adapter are built on every resume, including the first one right after
		// onCreate. This drops any sort order chosen in the dialog; the previous cursor is closed.
		if (cursor != null)
			cursor.close();
		cursor = getContentResolver().query(
				Uri.parse("content://tw.com.garrazo.youtube_downloader/video"), null, null,
				null, null);
		// The new adapter is attached to the list so rows bind from the fresh cursor.
		adapter = new VideoEntryCursorAdapter(this, cursor, true);
		videoEntrySavedList.setAdapter(adapter);
		if (cursor != null) {
			cursor.requery();
			adapter.notifyDataSetChanged();
		}
	}

	public void onRestart() {
		super.onRestart();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		if (cursor != null)
			cursor.close();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Builds the long-press menu for one row, adding play items only for files present on disk.
	 * Ids 1 and 8 need the container file, 5 the .mp3 and 6 the .aac, while 2, 3 and 4 are always
	 * added. These ids must match the switch in onContextItemSelected.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu header, thumbnail path and file checks all read from this row.
		cursor.moveToPosition(info.position);
		menu.setHeaderTitle(cursor.getString(cursor
				.getColumnIndex("title")));
		String fileImagePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/MicroMacro-Youtube/"
				+ cursor.getString(cursor
						.getColumnIndex("fileName"))
				+ ".jpg";
		// The header icon is built from the row's .jpg file path.
		menu.setHeaderIcon(new BitmapDrawable(fileImagePath));
		String extension = cursor.getString(cursor
				.getColumnIndex("extension"));
		String fileName = cursor.getString(cursor
				.getColumnIndex("fileName"));
		String mediaFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/MicroMacro-Youtube/"
				+ fileName
				+ extension;
		File mediaFile = new File(mediaFilePath);
		if (mediaFile.exists()) {
			menu.add(0, 1, 0, getResources().getText(R.string.playLocal));
			menu.add(0, 8, 0, getResources().getText(R.string.playAudio));
		}
		mediaFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/MicroMacro-Youtube/"
				+ fileName
				+ ".mp3";
		mediaFile = new File(mediaFilePath);
		if (mediaFile.exists()) {
			menu.add(0, 5, 0, getResources().getText(R.string.playMp3));
		}
		mediaFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/MicroMacro-Youtube/"
				+ fileName
				+ ".aac";
		mediaFile = new File(mediaFilePath);
		if (mediaFile.exists()) {
			menu.add(0, 6, 0, getResources().getText(R.string.playAac));
		}
		menu.add(0, 2, 0, getResources().getText(R.string.details));
		menu.add(0, 3, 0, getResources().getText(R.string.delete));
		menu.add(0, 4, 0, getResources().getText(R.string.deleteAll));

	}

	/**
	 * Moves the cursor to the row the menu was opened for, reads its identifying columns and
	 * builds the three media paths once, then dispatches on the item id. The values are final so
	 * the delete listeners can still use them after the cursor has moved or been requeried.
	 */
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem
				.getMenuInfo();
		cursor.moveToPosition(info.position);
		final String videoId = cursor.getString(cursor
				.getColumnIndex("videoId"));
		final String extension = cursor.getString(cursor
				.getColumnIndex("extension"));
		final String fileName = cursor.getString(cursor
				.getColumnIndex("fileName"));
		final String mediaFilePath = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/MicroMacro-Youtube/" + fileName + extension;
		final String mediaFilePathMP3 = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/MicroMacro-Youtube/" + fileName + ".mp3";
		final String mediaFilePathAAC = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/MicroMacro-Youtube/" + fileName + ".aac";
		File mediaFile;
		switch (id) {
		// Plays the container file. Existence is checked again because the file may have gone
		// since the menu was built.
		case 1:
			mediaFile = new File(mediaFilePath);
			if (mediaFile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mediaFile), "video/mp4");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getText(R.string.error));
				builder.setMessage(getResources().getText(
						R.string.mediaMayNotExist));
				builder.setNeutralButton(
						getResources().getText(R.string.ok), null);
				builder.create().show();
			}
			break;
		// Shows title and description from the current row, with the thumbnail as icon. If the
		// .jpg cannot be opened, the IOException is caught and the dialog shows without an icon.
		case 2:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			// display video details
			String thumbnailPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/MicroMacro-Youtube/" + fileName + ".jpg";
			try {
				FileInputStream in = new FileInputStream(thumbnailPath);
				builder2.setIcon(new BitmapDrawable(BitmapFactory
						.decodeStream(in)));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			builder2.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			builder2.setMessage(cursor.getString(cursor
					.getColumnIndex("description")));
			builder2.setNeutralButton(
					getResources().getText(R.string.ok), null);
			builder2.create().show();
			break;
		// Asks for confirmation before deleting one video; nothing is removed unless the positive
		// button is pressed.
		case 3:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			thumbnailPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/MicroMacro-Youtube/" + fileName + ".jpg";
			try {
				FileInputStream in = new FileInputStream(thumbnailPath);
				builder.setIcon(new BitmapDrawable(BitmapFactory
						.decodeStream(in)));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			builder.setTitle(cursor.getString(cursor
					.getColumnIndex("title")));
			builder.setMessage(getResources().getText(
					R.string.deleteVideoOrNot));
			builder.setPositiveButton(
					getResources().getText(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// remove this video's files
							File mediaFile;
							// Runs later, from the dialog, so it uses only the captured path,
							// fileName and videoId and never the cursor's position. Each of the
							// container, .jpg, .mp3 and .aac files is deleted only if present.
							mediaFile = new File(mediaFilePath);
							if (mediaFile.exists()) {
								mediaFile.delete();
							}
							mediaFile = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/MicroMacro-Youtube/"
									+ fileName
									+ ".jpg");
							if (mediaFile.exists()) {
								mediaFile.delete();
							}
							mediaFile = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/MicroMacro-Youtube/"
									+ fileName
									+ ".mp3");
							if (mediaFile.exists()) {
								mediaFile.delete();
							}
							mediaFile = new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/MicroMacro-Youtube/"
									+ fileName
									+ ".aac");
							if (mediaFile.exists()) {
								mediaFile.delete();
							}
							// remove from download table
							getContentResolver()
									.delete(Uri
											.parse("content://tw.com.garrazo.youtube_downloader/video/"
													+ videoId), null,
											null);
							// remove from mediastore
							getContentResolver()
									.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
											"tags = ?", new String[] { videoId });

							// Requery reloads the provider rows so the deleted video drops out of
							// the list.
							cursor.requery();
							adapter.notifyDataSetChanged();
							// let user know that we have just deleted it
							Toast.makeText(
									DownloadedVideoActivity.this,
									getResources().getText(
											R.string.videoHasBeenDeleted),
									Toast.LENGTH_SHORT).show();
						}

					});
			builder.setNegativeButton(
					getResources().getText(R.string.cancel), null);
			builder.create().show();
			break;
		// Deletes every listed video after confirmation, using the same per-row steps as case 3.
		case 4:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			// display static message
			builder3.setTitle(getResources().getText(R.string.confirmation));
			builder3.setMessage(getResources().getText(
					R.string.deleteAllVideoOrNot));
			builder3.setPositiveButton(
					getResources().getText(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The loop below runs inside this click callback, so the progress
							// dialog is dismissed only after every row has been processed.
							final ProgressDialog progressDialog = ProgressDialog
									.show(
											DownloadedVideoActivity.this,
											null,
											getResources()
													.getText(
															R.string.deletingAllVideos),
											true, true);
							// With no rows, moveToFirst is false and the loop is skipped, but the
							// list still refreshes and the toast still shows.
							if (cursor.moveToFirst()) {
								do {
									// Values are read afresh for each row because the outer finals
									// belong to the row the menu was opened on.
									final String videoId = cursor.getString(cursor
											.getColumnIndex("videoId"));
									final String extension = cursor.getString(cursor
											.getColumnIndex("extension"));
									final String fileName = cursor.getString(cursor
											.getColumnIndex("fileName"));
									final String mediaFilePath = Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/MicroMacro-Youtube/"
											+ fileName + extension;
									File mediaFile;
									mediaFile = new File(mediaFilePath);
									if (mediaFile.exists())
										mediaFile.delete();
									mediaFile = new File(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/MicroMacro-Youtube/"
											+ fileName
											+ ".jpg");
									if (mediaFile.exists())
										mediaFile.delete();
									mediaFile = new File(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/MicroMacro-Youtube/"
											+ fileName
											+ ".mp3");
									if (mediaFile.exists())
										mediaFile.delete();
									mediaFile = new File(Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/MicroMacro-Youtube/"
											+ fileName
											+ ".aac");
									if (mediaFile.exists())
										mediaFile.delete();
									// remove from download table
									getContentResolver()
											.delete(Uri
													.parse("content://tw.com.garrazo.youtube_downloader/video/"
															+ videoId), null,
													null);
									// remove from mediastore
									getContentResolver()
											.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
													"tags = ?",
													new String[] { videoId });
								} while (cursor.moveToNext());

							}
							// Refreshes the list after all provider and MediaStore rows for the
							// listed videos have been removed.
							progressDialog.dismiss();
							cursor.requery();
							adapter.notifyDataSetChanged();
							Toast.makeText(
									DownloadedVideoActivity.this,
									getResources().getText(
											R.string.allVideoHasBeenDeleted),
									Toast.LENGTH_SHORT).show();
						}

					});
			builder3.setNegativeButton(
					getResources().getText(R.string.cancel), null);
			builder3.create().show();
			break;
		// Plays the .mp3 copy if it still exists; otherwise shows the same error dialog as case 1.
		case 5:
			mediaFile = new File(mediaFilePathMP3);
			if (mediaFile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mediaFile), "audio/mp3");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			} else {
				AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
				builder4.setTitle(getResources().getText(R.string.error));
				builder4.setMessage(getResources().getText(
						R.string.mediaMayNotExist));
				builder4.setNeutralButton(
						getResources().getText(R.string.ok), null);
				builder4.create().show();
			}
			break;
		// Plays the .aac copy if it still exists; otherwise shows the error dialog.
		case 6:
			mediaFile = new File(mediaFilePathAAC);
			if (mediaFile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mediaFile), "audio/aac");
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			} else {
				AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
				builder4.setTitle(getResources().getText(R.string.error));
				builder4.setMessage(getResources().getText(
						R.string.mediaMayNotExist));
				builder4.setNeutralButton(
						getResources().getText(R.string.ok), null);
				builder4.create().show();
			}
			break;
		// Opens the container file as audio/mp4 so an audio player can take it. Unlike the other
		// play actions, this intent does not set the exclude-from-recents flag.
		case 8:
			mediaFile = new File(mediaFilePath);
			if (mediaFile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(mediaFile), "audio/mp4");
				startActivity(intent);
			} else {
				AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
				builder5.setTitle(getResources().getText(R.string.error));
				builder5.setMessage(getResources().getText(
						R.string.mediaMayNotExist));
				builder5.setNeutralButton(
						getResources().getText(R.string.ok), null);
				builder5.create().show();
			}
			break;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Option ids 0, 1 and 2 are mapped to activities in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, getResources().getText(R.string.playList))
				.setIcon(R.drawable.playlist);
		menu.add(0, 1, 0, getResources().getText(R.string.favorite))
				.setIcon(R.drawable.today);
		menu.add(0, 2, 0, getResources().getText(R.string.search)).setIcon(
				R.drawable.search);
		return true;
	}

	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		// Each choice starts its activity with REORDER_TO_FRONT, so an instance already in the
		// task is brought forward instead of a new one being stacked.
		switch (menuItem.getItemId()) {
		case 0: {
			Intent intent = new Intent(this, YouTubePlaylistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		}
		case 1: {
			Intent intent = new Intent(this, FavoritePlaylistActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		}
		case 2: {
			Intent intent = new Intent(this, YouTubeSearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(intent);
			break;
		}
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Only id 0 is handled: a picker for sorting by date, title or duration. Any other id returns
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case 0:
			final CharSequence[] items = { getResources().getText(R.string.byDate),
					getResources().getText(R.string.byTitle),
					getResources().getText(R.string.byDuration) };
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getText(R.string.sortingType));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// work out sortingMode
					currentSortingMode = currentSortingMode.equals("desc") ? "asc"
							: "desc";
					switch (item) {
					case 0:
						// The sort clause is the column name plus the flipped direction. Calling
						// the adapter's query method here runs it on the calling thread, and
						// changeCursor swaps the adapter onto the new cursor. The field is
						// reassigned too, so click and menu handlers index into the newly sorted
						// rows.
						cursor = adapter
								.runQueryOnBackgroundThread("timeSaved "
										+ currentSortingMode);
						adapter.changeCursor(cursor);
						getWindow().setTitle(
								getResources().getText(
										R.string.downloadedVideoByDate));
						adapter.notifyDataSetChanged();
						break;
					case 1:
						cursor = adapter
								.runQueryOnBackgroundThread("title "
										+ currentSortingMode);
						// The window title names the sort column; setting it before or after
						// changeCursor makes no difference.
						getWindow().setTitle(
								getResources().getText(
										R.string.downloadedVideoByTitle));
						adapter.changeCursor(cursor);
						adapter.notifyDataSetChanged();
						break;
					case 2:
						cursor = adapter
								.runQueryOnBackgroundThread("duration "
										+ currentSortingMode);
						adapter.changeCursor(cursor);

						getWindow().setTitle(
								getResources().getText(
										R.string.downloadedVideoByDuration));
						adapter.notifyDataSetChanged();
						break;
					}
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Prepares a Looper if the calling thread has none so a Toast can be made there, then calls
	 * loop(), which does not return until that Looper is quit.
	 */
	private void showToast(final String message) {
		if (Looper.myLooper() == null)
			Looper.prepare();
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
		Looper.loop();
		Looper.myLooper().quit();
	}

	/**
	 * Inflates downloaded_entry rows and fills them from the cursor row being bound; its query
	 * method reuses the provider URI with the constraint as the sort order.
	 */
	class VideoEntryCursorAdapter extends CursorAdapter {
		Context context;

		public VideoEntryCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			// The autoRequery argument is not used: super always receives true, so the adapter
			// requeries its cursor when the content it watches reports a change.
			super(context, c, true);
			this.context = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			/**
			 * Thumbnail
			 */
			ImageView thumbnailSaved = (ImageView) view
					.findViewById(R.id.thumbnailSaved);
			// The thumbnail file is found by the row's fileName, the same key the delete code uses
			// for the .jpg.
			String fileName = cursor.getString(cursor
					.getColumnIndex("fileName"));
			String thumbnailPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/MicroMacro-Youtube/" + fileName + ".jpg";
			// Rows whose .jpg file is missing show no thumbnail, not the one that a recycled view
			// last showed.
			try {
				FileInputStream in = new FileInputStream(thumbnailPath);
				thumbnailSaved.setImageBitmap(BitmapFactory
						.decodeStream(in));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				thumbnailSaved.setImageBitmap(null);
			}
			/**
			 * Title
			 */
			TextView titleSaved = (TextView) view.findViewById(R.id.titleSaved);
			// Column indexes are looked up by name on every bind, so they follow whatever column
			// order the provider returns.
			int index = cursor
					.getColumnIndex("title");
			String title = cursor.getString(index);
			titleSaved.setText(title);
			/**
			 * Description
			 */
			TextView descriptionSaved = (TextView) view
					.findViewById(R.id.descriptionSaved);
			index = cursor.getColumnIndex("description");
			String description = cursor.getString(index);
			descriptionSaved.setText(description);
			/**
			 * Duration
			 */
			TextView durationSaved = (TextView) view
					.findViewById(R.id.durationSaved);
			index = cursor.getColumnIndex("duration");
			// Duration is read as an int and handed to Utility.secondsToTime for display.
			int duration = cursor.getInt(index);
			durationSaved.setText(Utility.secondsToTime(duration));
			/**
			 * Date Saved
			 */
			TextView dateSaved = (TextView) view.findViewById(R.id.dateSaved);
			index = cursor.getColumnIndex("timeSaved");
			// timeSaved is read as a long and handed to Utility.millisecondsToDate for display.
			long timeSaved = cursor.getLong(index);
			dateSaved.setText(Utility.millisecondsToDate(timeSaved));
		}

		@Override
		public View newView(final Context context, Cursor cursor,
				ViewGroup parent) {
			return LayoutInflater.from(context)
					.inflate(R.layout.downloaded_entry, parent, false);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (constraint != null) {
				return getContentResolver().query(
						Uri.parse("content://tw.com.garrazo.youtube_downloader/video"), null,
						null, null, constraint.toString());
			}
			return null;
		}
	}

}
