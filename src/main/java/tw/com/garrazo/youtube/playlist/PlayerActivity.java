/*
 * A full-screen player either resolves a playable stream for one video passed in the intent or
 * walks through a feed one entry at a time, and plays it on a SurfaceView, continuing while the
 * activity is in the background. Loading runs on the single-thread loader: getNextVideos fetches
 * the entry at index with getVideoEntry, turns its page into a stream URL with getVideoPath,
 * stores that in path and calls playVideo, which builds or resets the shared MediaPlayer. The
 * loader thread never touches views; it sends messages to handler, where arg1 30 shows the spinner
 * and title and arg1 20 reports a failure as a dialog or, in the background, as an ongoing
 * notification. The lifecycle callbacks keep isFg and isDestroyed current, and every notification
 * uses the same id, so a new one replaces the old and onResume and onDestroy can cancel it.
 * Completion, the controller's prev/next buttons and the dialogs' retry all lead back to
 * getNextVideos.
 */
package tw.com.garrazo.youtube.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implements SurfaceHolder.Callback so that playback starts, or restarts at its position, only
 * once a drawing surface exists.
 */
public class PlayerActivity extends Activity implements SurfaceHolder.Callback
{
    static final boolean DEBUG = false;
    MediaPlayer mediaPlayer;
    SurfaceView playerArea;
    SurfaceHolder holder;
    ProgressBar progressBar;
    RelativeLayout currentTitlePanel;
    Intent intent;
    /**
     * The entry being played. In video mode it comes from the intent; in playlist mode
     * getVideoEntry replaces it, and it is set to null before a move to another index so the first
     * arg1 30 message of the next load shows no old title.
     */
    VideoEntry entry;
    /**
     * Zero-based position in the feed; getVideoEntry adds one when it builds the start-index
     * parameter.
     */
    int index = 0;
    /**
     * Stream URL handed to setDataSource; the loader writes it just before each playVideo call.
     */
    String path;
    /**
     * "playlist" enables the prev/next buttons, "video" plays the single entry from the intent,
     * and any other non-null value fetches entries from the feed in getNextVideos.
     */
    String mode = "";
    String videoId = "";
    /**
     * Buffering percentage reported to the MediaController; each load resets it to 0 and the
     * buffering listener updates it.
     */
    int percent = 1;
    /**
     * Feed query URL from the "path" extra. getVideoEntry appends parameters that begin with "&",
     * so this URL is expected to carry a query string already.
     */
    String contentUrl;
    String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/530.5 (KHTML, like Gecko) Chrome/2.0.172.28 Safari/530.5";
    Handler handler;
    boolean isPrepared = false;
    /**
     * True only between onResume and onPause; it decides whether a failure shows a dialog or a
     * notification.
     */
    boolean isFg = false;
    /**
     * Volatile because the loader thread reads it while the UI thread sets it in onKeyDown and
     * onDestroy.
     */
    volatile boolean isDestroyed = false;
    int totalResults;
    /**
     * Number of entries in the feed, defaulting to 0 when the extra is absent; -1 means it is
     * taken from totalResults of the first fetched page.
     */
    int numOfVideos;
    MediaController mediaController;
    Button interactiveLink;
    String playlistName;
    /**
     * Runs the loads one after another, so that no two of them change index, entry, path and the
     * player at once.
     */
    ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * Adapter between the MediaController and the player. Every call checks for null, because
     * mediaPlayer does not exist until the first playVideo call and is set back to null in
     * onDestroy.
     */
    private MediaController.MediaPlayerControl playerInterface = new MediaController.MediaPlayerControl()
    {
        public boolean canPause()
        {
            return true;
        }

        public boolean canSeekBackward()
        {
            return true;
        }

        public boolean canSeekForward()
        {
            return true;
        }

        public int getBufferPercentage()
        {
            return percent;
        }

        public int getCurrentPosition()
        {
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        }

        public int getDuration()
        {
            return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
        }

        public boolean isPlaying()
        {
            return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
        }

        public void pause()
        {
            if (mediaPlayer != null)
                mediaPlayer.pause();
        }

        public void seekTo(int pos)
        {
            if (mediaPlayer != null)
                mediaPlayer.seekTo(pos);
        }

        public void start()
        {
            if (mediaPlayer != null)
                mediaPlayer.start();
        }

        public int getAudioSessionId()
        {
            return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
        }
    };

    /**
     * Only reads the extras and wires up the views and the handler; playback itself starts later,
     * from surfaceCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, which the platform rejects
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_player);

        mediaController = new MediaController(this);

        index = getIntent().getIntExtra("index", 0);
        mode = getIntent().getStringExtra("mode");
        numOfVideos = getIntent().getIntExtra("numOfVideos", 0);
        contentUrl = getIntent().getStringExtra("path");
        // Intents built for the notifications carry no "videoEntry" extra, so after such a
        // relaunch entry starts as null until a playlist load fetches it.
        entry = getIntent().getParcelableExtra("videoEntry");
        currentTitlePanel = (RelativeLayout) findViewById(R.id.currentTitlePanel);

        playerArea = (SurfaceView) findViewById(R.id.playerArea);

        mediaController.setMediaPlayer(playerInterface);
        mediaController.setEnabled(true);
        mediaController.setAnchorView(findViewById(R.id.playerRoot));

        // Prev and next buttons exist only in playlist mode, and each acts only once a player
        // exists.
        if (mode != null && mode.equals("playlist"))
        {
            // Next: it stops the current stream, then moves forward. With numOfVideos 5 and index
            // 4, index becomes 5, which is reset to 0 and the activity finishes instead of
            // loading.
            mediaController.setPrevNextListeners(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.stop();
                        mediaController.hide();
                        index++;

                        if (index >= numOfVideos)
                        {
                            index = 0;
                            finish();
                        }
                        else
                        {
                            entry = null;
                            getNextVideos();
                        }
                    }
                }
            }, new OnClickListener()
            {
                // Prev: with numOfVideos 5 and index 0, index becomes -1, which is set to 4 and
                // the activity finishes; otherwise the previous entry is loaded.
                public void onClick(View v)
                {
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.stop();
                        mediaController.hide();
                        index--;

                        if (index < 0)
                        {
                            index = numOfVideos - 1;
                            finish();
                        }
                        else
                        {
                            entry = null;
                            getNextVideos();
                        }
                    }
                }
            });
        }

        // A touch toggles the controller only once playback has a position above 0; show(3000)
        // hides it again after 3000 ms. Returning true consumes every touch on the player area.
        playerArea.setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0)
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        if (mediaController.isShowing())
                            mediaController.hide();
                        else
                            mediaController.show(3000);

                return true;
            }
        });

        holder = playerArea.getHolder();
        holder.addCallback(this);

        // Push-buffer surfaces are what MediaPlayer video output needs on older platform releases.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        progressBar = (ProgressBar) findViewById(R.id.streamingProgress);
        // The spinner stays visible until the buffering listener reports that playback is running.
        progressBar.setVisibility(View.VISIBLE);

        // Created on the UI thread in onCreate, so handleMessage runs there; that is why the
        // loader posts messages here instead of changing views itself.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                // Failure report, ignored once the activity is closing.
                if (msg.arg1 == 20 && isDestroyed == false)
                {
                    if (isFg)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                        builder.setTitle(getResources().getText(R.string.error));
                        builder.setMessage(getResources().getText(R.string.canNotPlayVideo) + ", " + getResources().getText(R.string.plsCheckConnectionQuality));

                        // Retry runs a fresh load for the current index.
                        builder.setPositiveButton(getResources().getText(R.string.retry), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                getNextVideos();
                            }
                        });

                        builder.setNeutralButton(getResources().getText(R.string.back), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finish();
                            }
                        });

                        builder.create().show();
                    }
                    else
                    {
                        // In the background a stop-icon ongoing notification reports the failure,
                        // and tapping it reopens the player at the same index.
                        if (entry != null)
                        {
                            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            Notification n = new Notification(R.drawable.stop, getResources().getString(R.string.app_name), System.currentTimeMillis());
                            n.flags |= Notification.FLAG_ONGOING_EVENT;

                            Intent i = new Intent(PlayerActivity.this, PlayerActivity.class);
                            i.putExtra("index", index);
                            i.putExtra("mode", mode);
                            i.putExtra("path", contentUrl);
                            i.putExtra("numOfVideos", numOfVideos);
                            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                            // The fixed request code with FLAG_UPDATE_CURRENT keeps a single
                            // PendingIntent whose extras are refreshed on each post.
                            PendingIntent contentIntent = PendingIntent.getActivity(PlayerActivity.this, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);

                            n.setLatestEventInfo(PlayerActivity.this, getResources().getString(R.string.app_name), entry.title != null ? entry.title : "", contentIntent);
                            nm.notify(66666, n);
                        }
                    }
                }
                else if (msg.arg1 == 30)
                {
                    if (isFg)
                    {
                        progressBar.setVisibility(View.VISIBLE);

                        if (entry != null)
                        {
                            currentTitlePanel.setVisibility(View.VISIBLE);
                            TextView currentTitle = (TextView) findViewById(R.id.currentTitle);
                            currentTitle.setText(entry.title);
                            TextView currentDuration = (TextView) findViewById(R.id.currentDuration);
                            // entry.duration is in seconds and Utility.secondsToTime formats it
                            // for display.
                            currentDuration.setText(Utility.secondsToTime(entry.duration));
                        }
                    }
                }
            }
        };
    }

    /**
     * Upper bound, 262144 bytes, on how much of a video page getVideoPath reads.
     */
    static final int MAX_PAGE_SIZE = 1024 * 256;

    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        // When the surface is recreated while a video is playing, playback restarts at the current
        // position on the new surface, off the UI thread as prepare() blocks; otherwise the next
        // video is looked up.
        if (mediaPlayer == null || mediaPlayer.isPlaying() == false)
            getNextVideos();
        else
        {
            // The position is read on the UI thread before the restart is queued behind any
            // running load.
            final int pos = mediaPlayer.getCurrentPosition();
            loader.execute(new Runnable()
            {
                public void run()
                {
                    playVideo(holder, pos);
                }
            });
        }
    }

    /**
     * Nothing is released here; playback is rebound to a new surface only in surfaceCreated.
     */
    public void surfaceDestroyed(SurfaceHolder arg0)
    {
    }

    /**
     * Leaving the foreground with a player present posts a play-icon notification so the user can
     * return to playback that keeps running.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (mediaPlayer != null)
        {
            // isDestroyed is already true here when Back was pressed, so a closing player gets no
            // notification.
            if (isDestroyed == false && entry != null)
            {
                // ongoing notification that brings the player back
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Notification n = new Notification(R.drawable.play, getResources().getString(R.string.app_name), System.currentTimeMillis());
                n.flags |= Notification.FLAG_ONGOING_EVENT;

                Intent i = new Intent(PlayerActivity.this, PlayerActivity.class);
                i.putExtra("index", index);
                i.putExtra("mode", mode);
                i.putExtra("path", contentUrl);
                i.putExtra("numOfVideos", numOfVideos);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent contentIntent = PendingIntent.getActivity(PlayerActivity.this, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);

                n.setLatestEventInfo(PlayerActivity.this, getResources().getString(R.string.app_name), entry.title, contentIntent);
                nm.notify(66666, n);
            }
        }

        // Cleared after the notification check, so failures from now on use notifications instead
        // of dialogs.
        isFg = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returning to the foreground removes the notification posted by onPause, playVideo or a
        // failure.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(66666);
        isFg = true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releasing frees the player; setting it to null makes the controller adapter's null
        // checks return defaults.
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(66666);
        isFg = false;
        // A load that is still running plays nothing and posts nothing once the activity is gone.
        isDestroyed = true;
        loader.shutdown();
    }

    /**
     * Queues a load on the loader so network access and the blocking prepare never run on the UI
     * thread. With mode null the task only sends the loading message.
     */
    private void getNextVideos()
    {
        loader.execute(new Runnable()
        {
            public void run()
            {
                String newPath;
                // Resetting to 0 makes the controller show no buffered progress for the new load.
                percent = 0;
                Message msg = new Message();
                msg.arg1 = 30;
                handler.sendMessage(msg);

                if (mode != null)
                {
                    // Video mode plays the entry given in the intent; with no entry, path is set
                    // to null before playVideo.
                    if (mode.equals("video"))
                    {
                        newPath = null;

                        try
                        {
                            if (entry != null)
                                newPath = getVideoPath(entry.contentUrl);

                            path = newPath;
                            playVideo(holder, 0);
                        }
                        catch (Exception e)
                        {
                            Message msg1 = new Message();
                            msg1.arg1 = 20;
                            handler.sendMessage(msg1);
                        }
                    }
                    else
                    {
                        newPath = null;
                        // The entry is fetched first and a second loading message follows, so the
                        // panel can show the new title while the stream URL is still being
                        // resolved.
                        entry = getVideoEntry(index);
                        Message msg1 = new Message();
                        msg1.arg1 = 30;
                        handler.sendMessage(msg1);

                        if (entry != null)
                            newPath = getVideoPath(entry.contentUrl);

                        // Entries that fail to load, have duration 0 or yield no stream URL are
                        // skipped forward. With numOfVideos 3 and index 1 unplayable, index 2 is
                        // tried and played if it works; if it fails too, index reaches 3 and the
                        // activity finishes.
                        if (entry == null || entry.duration == 0 || newPath == null)
                            for (; ;)
                            {
                                index++;

                                if (index >= numOfVideos)
                                {
                                    finish();
                                    return;
                                }

                                entry = getVideoEntry(index);

                                if (entry != null)
                                    newPath = getVideoPath(entry.contentUrl);

                                if (index >= numOfVideos || (entry != null && entry.duration != 0 && newPath != null))
                                    break;
                            }

                        Message msg2 = new Message();
                        msg2.arg1 = 30;
                        handler.sendMessage(msg2);

                        try
                        {
                            // playVideo reads the path field, so it has to be set before the call.
                            path = newPath;
                            playVideo(holder, 0);
                        }
                        catch (Exception e)
                        {
                            Message msg3 = new Message();
                            msg3.arg1 = 20;
                            handler.sendMessage(msg3);
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests a one-entry feed page: startIndex 0 gives "&start-index=1&max-results=1". As a side
     * effect it stores totalResults and fills numOfVideos when that is -1. It returns null when
     * the page has no entries or when any step throws.
     */
    private VideoEntry getVideoEntry(int startIndex)
    {
        VideoEntry entry;
        String currentPath = contentUrl + "&start-index=" + (startIndex + 1) + "&max-results=1";

        try
        {
            URL url = new URL(currentPath);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            InputStream is = httpUrlConnection.getInputStream();
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();

            // do not resolve external entities from the downloaded feed
            try
            {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException ignored)
            {
            }

            VideoFeedHandler xmlHandler = new VideoFeedHandler();
            reader.setContentHandler(xmlHandler);
            reader.parse(new InputSource(is));
            is.close();
            totalResults = xmlHandler.totalResults;

            if (numOfVideos == -1)
                numOfVideos = totalResults;

            httpUrlConnection.disconnect();
            // Only the first parsed entry is used, as the page holds at most one.
            entry = xmlHandler.getVideoEntries().size() >= 1 ? xmlHandler.getVideoEntries().get(0) : null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            entry = null;
        }

        return entry;
    }

    /**
     * Reads up to MAX_PAGE_SIZE bytes of the video page, finds the stream map after the marker,
     * splits it into comma-separated stream entries and returns the URL of the first entry whose
     * itag is "18". It returns null when the marker or such an entry is missing, when a read
     * fails, or when any exception is thrown.
     */
    String getVideoPath(String contentUrl)
    {
        try
        {
            URL url = new URL(contentUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestProperty("User-Agent", userAgent);
            InputStream is = httpUrlConnection.getInputStream();
            int read = 0;
            int readBytes = 0;
            // readBytes is still 0 at this point, so maxRead is always MAX_PAGE_SIZE.
            int maxRead = readBytes <= 0 ? MAX_PAGE_SIZE : readBytes;
            byte[] data = new byte[maxRead];

            // read data from HTTP response
            while (read < maxRead && readBytes != -1)
                try
                {
                    readBytes = is.read(data, read, maxRead - read);

                    if (readBytes != -1)
                        read += readBytes;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    httpUrlConnection.disconnect();
                    return null;
                }

            is.close();
            httpUrlConnection.disconnect();

            // Only the bytes actually read are decoded, as UTF-8.
            String xml = new String(data, 0, read, "UTF-8");
            String marker = "url_encoded_fmt_stream_map\": \"";
            int index = xml.indexOf(marker);

            if (index != -1)
            {
                // Everything after the marker is kept with all quotes removed, so the rest of the
                // page ends up in the last segment.
                String fmtUrlMap = xml.substring(index + marker.length()).replace("\"", "");
                String[] params = fmtUrlMap.split(",");

                for (String param : params)
                {
                    // itag is all text after the first "itag=" in the segment; a segment without
                    // "itag=" makes the index throw, and the outer catch then returns null for the
                    // whole call.
                    String itag = param.split("itag=")[1];
                    String paramUrl = param.replace("url=", "");

                    // pick the stream with itag 18
                    if (itag.equals("18"))
                    {
                        paramUrl = paramUrl.replace("%3A", ":");
                        paramUrl = paramUrl.replace("%2F", "/");
                        paramUrl = paramUrl.replace("%3F", "?");
                        paramUrl = paramUrl.replace("%3D", "=");
                        paramUrl = paramUrl.replace("%26", "&");
                        paramUrl = paramUrl.replace("%22", "\"");

                        String decodedUrl = paramUrl.replace("%3B", ";").replace("%2B", "+").replace("%2C", ",");

                        String streamUrl = decodedUrl.replace("\\u0026", ",");
                        streamUrl = streamUrl.replace("%252C", ",");
                        int qualityIndex = streamUrl.indexOf(",quality=");

                        if (qualityIndex != -1)
                            streamUrl = streamUrl.substring(0, qualityIndex);

                        return streamUrl;
                    }
                }

                return null;
            }
            else
                return null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Runs on the loader thread because prepare() blocks until the stream can play. Every failure
     * is reported through the handler instead of being thrown.
     */
    private void playVideo(SurfaceHolder newHolder, int position)
    {
        // A load that finishes after Back or onDestroy creates no player.
        if (isDestroyed)
            return;

        // Create the MediaPlayer
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        else
            mediaPlayer.reset();

        // Video mode ends after its single video. Otherwise it advances and loads the next entry,
        // and at the end of the feed it resets index to 0 and finishes.
        mediaPlayer.setOnCompletionListener(new OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                mediaPlayer.stop();

                if (mode.equals("video"))
                    finish();
                else
                {
                    index++;

                    if (index >= numOfVideos)
                    {
                        index = 0;
                        finish();
                    }
                    else
                    {
                        entry = null;
                        getNextVideos();
                    }
                }
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener()
        {
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
                PlayerActivity.this.percent = percent;

                // still buffering
                if (percent == 0 || mp.isPlaying() == false)
                    progressBar.setVisibility(View.VISIBLE);
                else if (mp.isPlaying() || percent == 100) // playing (stop buffering)
                {
                    currentTitlePanel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new OnPreparedListener()
        {
            public void onPrepared(MediaPlayer mp)
            {
                isPrepared = true;
            }
        });
        // Mirrors the arg1 20 handler message: a retry/back dialog in the foreground, a stop-icon
        // notification otherwise.
        mediaPlayer.setOnErrorListener(new OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (isFg)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getResources().getText(R.string.canNotPlayVideo));

                    builder.setPositiveButton(getResources().getText(R.string.retry), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            getNextVideos();
                        }
                    });

                    builder.setNeutralButton(getResources().getText(R.string.back), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });

                    builder.create().show();
                }
                else
                {
                    if (entry != null)
                    {
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        Notification n = new Notification(R.drawable.stop, getResources().getString(R.string.app_name), System.currentTimeMillis());
                        n.flags |= Notification.FLAG_ONGOING_EVENT;

                        Intent i = new Intent(PlayerActivity.this, PlayerActivity.class);
                        i.putExtra("index", index);
                        i.putExtra("mode", mode);
                        i.putExtra("path", contentUrl);
                        i.putExtra("numOfVideos", numOfVideos);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        PendingIntent contentIntent = PendingIntent.getActivity(PlayerActivity.this, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);

                        n.setLatestEventInfo(PlayerActivity.this, getResources().getString(R.string.app_name), entry.title != null ? entry.title : "", contentIntent);
                        nm.notify(66666, n);
                    }
                }

                // In the foreground the dialog's retry or back handles the error; in the background
                // returning false lets MediaPlayer also call the completion listener, which moves
                // on to the next video or finishes.
                return isFg;
            }
        });

        // This order follows the MediaPlayer state rules: set the source and display, prepare, and
        // only then seek and start. A restart from surfaceCreated passes its saved position; new
        // videos pass 0.
        try
        {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setDisplay(newHolder);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(position);
            mediaPlayer.start();

            // A load that completes while in the background replaces the notification from
            // onPause, so it carries the index of the video now playing.
            if (isFg == false && entry != null && isDestroyed == false)
            {
                // ongoing notification that brings the player back
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Notification n = new Notification(R.drawable.play, getResources().getString(R.string.app_name), System.currentTimeMillis());
                n.flags |= Notification.FLAG_ONGOING_EVENT;

                Intent i = new Intent(PlayerActivity.this, PlayerActivity.class);
                i.putExtra("index", index);
                i.putExtra("mode", mode);
                i.putExtra("path", contentUrl);
                i.putExtra("numOfVideos", numOfVideos);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent contentIntent = PendingIntent.getActivity(PlayerActivity.this, R.string.app_name, i, PendingIntent.FLAG_UPDATE_CURRENT);

                n.setLatestEventInfo(PlayerActivity.this, getResources().getString(R.string.app_name), entry.title, contentIntent);
                nm.notify(66666, n);
            }
        }
        catch (Exception e)
        {
            // Any failure in setup or prepare reaches the UI thread as arg1 20.
            Message msg = new Message();
            msg.arg1 = 20;
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is the only key that marks the activity as being closed for good before
        // onDestroy does.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            isDestroyed = true;

        return super.onKeyDown(keyCode, event);
    }
}
