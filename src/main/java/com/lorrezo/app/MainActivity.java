/*
 * Hosts a full-screen WebView that shows the bundled page and exposes JsBridge to it as
 * window.Android. onCreate wires up the page, the notification channel and a TextToSpeech engine.
 * JsBridge methods run outside the UI thread: they start download threads, post media info to the
 * UI thread, and drive a read-aloud queue kept in the activity's volatile tts fields. DownloadTask
 * streams a file to external storage and reports progress and the outcome through runnables posted
 * to the UI thread. TtsProgressListener moves the read-aloud queue forward through speakNext.
 */
package com.lorrezo.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全屏 WebView 外壳：页面通过 JsBridge 调下载、打开文件、播放信息通知、朗读、好友消息和视频播放。
 */
public class MainActivity extends Activity {
  /**
   * Name of the JavaScript object the page sees. AppStart and the tests look the bridge up by this
   * name.
   */
  public static final String BRIDGE_NAME = "Android";
  public static final String PAGE_URL = "file:///android_asset/index.html";
  /**
   * Shared notification channel id. The tests find the media notification by this channel.
   */
  private static final String CHANNEL_ID = "zjh-main";
  /** Apart from NotifyService's 1001 and 2000–2899 and VideoPlayer's 1002. */
  private static final int MEDIA_NOTIFY_ID = 1003;
  /** Read-aloud segments stay far below TextToSpeech.getMaxSpeechInputLength() (4000). */
  private static final int TTS_SEGMENT_MAX = 500;

  public WebView webView;

  // 朗读
  public TextToSpeech tts;
  /**
   * True from onCreate until the engine's init callback runs. ttsState reports "loading" during
   * that time.
   */
  public volatile boolean ttsLoading = false;
  /**
   * Set by TtsInitListener only when Simplified Chinese is usable. While it is false, speak
   * refuses to read.
   */
  public volatile boolean ttsOk = false;
  /**
   * speak replaces the whole list instead of clearing it, and speakNext copies the reference
   * before reading.
   */
  public volatile List<String> ttsQueue = new ArrayList<>();
  /**
   * Index of the segment being read. TtsProgressListener advances it and speakNext reads from it.
   * When it equals the queue size, reading has finished.
   */
  public volatile int ttsQueueIdx = 0;
  /**
   * True while a text is being read, including while paused. stopSpeak clears it, and so does
   * speakNext when it runs past the last segment.
   */
  public volatile boolean ttsReading = false;
  public volatile boolean ttsPaused = false;

  // 正在播放的通知
  public String mediaTitle = "";
  public String mediaArtist = "";
  /**
   * Null until a cover download for the current media info succeeds. While it is null,
   * updateMediaNotification sets no large icon.
   */
  public Bitmap mediaCover = null;
  /** The newest media info. Only its cover download may set mediaCover. */
  public MediaInfoUpdater mediaUpdater = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A window feature must be requested before setContentView, which is why this comes ahead of
    // creating the WebView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setOnKeyListener(new NoOpKeyListener());
    // The bridge is added before loadUrl, so the page has window.Android on its first load.
    webView.addJavascriptInterface(new JsBridge(this), BRIDGE_NAME);
    setContentView(webView);
    webView.loadUrl(PAGE_URL);

    // VideoPlayer and the now-playing notification post to this channel.
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) {
      // Low importance means the notification appears without sound.
      nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "播放", NotificationManager.IMPORTANCE_LOW));
    }

    // ttsLoading stays true until TtsInitListener.onInit.
    ttsLoading = true;
    // The engine reports readiness later through TtsInitListener. Until then tts is non-null but
    // unusable.
    tts = new TextToSpeech(this, new TtsInitListener(this));
  }

  @Override
  protected void onDestroy() {
    // After shutdown, tts is set to null. speakNext then ends any reading, speak returns false,
    // and pause and stop skip the engine.
    if (tts != null) {
      tts.shutdown();
      tts = null;
    }
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Removes the now-playing notification so it does not outlive the activity that feeds it.
    if (nm != null) nm.cancel(MEDIA_NOTIFY_ID);
    super.onDestroy();
  }

  /** Posts the now-playing notification from mediaTitle, mediaArtist and mediaCover. */
  public void updateMediaNotification() {
    // Any failure while building or posting is swallowed, and the notification is then simply not
    // updated.
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      Intent launch = new Intent(this, MainActivity.class);
      launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_UPDATE_CURRENT reuses the PendingIntent under the same request code. SINGLE_TOP
      // brings back this activity instead of stacking a new copy when it is already on top.
      PendingIntent pi = PendingIntent.getActivity(this, MEDIA_NOTIFY_ID, launch,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
          .setSmallIcon(android.R.drawable.ic_media_play)
          .setContentTitle(mediaTitle)
          .setContentText(mediaArtist)
          .setContentIntent(pi)
          .setShowWhen(false);
      if (mediaCover != null) b.setLargeIcon(mediaCover);
      // The id is the same every time, so each call replaces the previous now-playing notification
      // instead of adding one.
      nm.notify(MEDIA_NOTIFY_ID, b.build());
    } catch (Throwable ignored) {}
  }

  /** 读队列里 ttsQueueIdx 那一段；读完最后一段就结束朗读。 */
  public void speakNext() {
    // The fields are read once into locals, because speak may replace the queue and index from
    // another thread between the checks.
    List<String> queue = ttsQueue;
    int idx = ttsQueueIdx;
    // With no engine, or past the end (for example index 3 of a 3-segment queue), reading ends.
    // Both flags drop, so resumeSpeak does nothing afterwards.
    if (tts == null || idx >= queue.size()) {
      ttsReading = false;
      ttsPaused = false;
      return;
    }
    // QUEUE_FLUSH drops anything still queued in the engine. The id "tts" + idx, such as "tts2"
    // for the third segment, is how TtsProgressListener recognizes queue utterances.
    tts.speak(queue.get(idx), TextToSpeech.QUEUE_FLUSH, null, "tts" + idx);
  }

  /**
   * 页面通过 window.Android 调用的方法。
   */
  public static class JsBridge {
    public final MainActivity activity;
    /**
     * Running tasks keyed by the page's taskId. A task removes itself when it ends. A repeated
     * taskId replaces the earlier entry in the map.
     */
    public final Map<String, DownloadTask> downloads = new ConcurrentHashMap<>();

    public JsBridge(MainActivity activity) {
      this.activity = activity;
    }

    /** Downloads url into apk/ (names ending .apk) or pic/ of the external files dir. */
    @JavascriptInterface
    public void download(String taskId, String url, String fileName) {
      // Each download gets its own thread. The method returns at once, and the page learns the
      // outcome only through the callbacks posted later.
      DownloadTask task = new DownloadTask(this, taskId, url, fileName);
      downloads.put(taskId, task);
      new Thread(task, "zjh-download").start();
    }

    /** Stops a running download; its thread removes the partial file and tells the page. */
    @JavascriptInterface
    public void cancelDownload(String taskId) {
      DownloadTask task = downloads.get(taskId);
      if (task == null) return;
      // The read loop checks this flag between chunks. The disconnect below covers a read that is
      // blocked.
      task.cancelled = true;
      HttpURLConnection conn = task.connection;
      // Closing the connection ends a read that is waiting for data.
      if (conn != null) conn.disconnect();
    }

    /** Opens a downloaded file through ApkProvider: the installer for .apk, else a picture viewer. */
    @JavascriptInterface
    public void openFile(String fileName) {
      try {
        // Only the bare file name is appended. DownloadTest expects "game.apk" to resolve to the
        // package-archive type.
        Uri uri = Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + fileName);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the provider, and it decides whether the system offers an
        // installer or an image viewer.
        i.setDataAndType(uri, activity.getContentResolver().getType(uri));
        // Grants the receiving app read access to this URI only.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
      } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void setMediaInfo(String title, String artist, String coverUrl) {
      // Called outside the UI thread, so the update is posted. When it runs, this call's
      // MediaInfoUpdater becomes the newest media info.
      activity.runOnUiThread(new MediaInfoUpdater(this, title, artist, coverUrl));
    }

    /** 分段朗读；TTS 不可用时什么都不读，返回 false。 */
    @JavascriptInterface
    public boolean speak(String text) {
      // Returns false before touching the queue, so an unusable engine leaves any current reading
      // as it is.
      if (!activity.ttsOk || activity.tts == null || text == null) return false;
      List<String> queue = new ArrayList<>();
      // Splits after each 。！？； or newline, and after ASCII . ! ? ; only when whitespace follows.
      // For example, "第一句。第二句！\nThird one." yields "第一句。", "第二句！", "\n" and "Third one.", and the
      // "\n" piece trims to nothing.
      for (String s : text.split("(?<=[。！？；\\n])|(?<=[.!?;])(?=\\s)")) {
        s = s.trim();
        // Pieces are cut into chunks of at most TTS_SEGMENT_MAX, so a 1200-char piece gives 500,
        // 500 and 200. A piece that is empty after trim adds no segment.
        for (int i = 0; i < s.length(); i += TTS_SEGMENT_MAX) {
          queue.add(s.substring(i, Math.min(s.length(), i + TTS_SEGMENT_MAX)));
        }
      }
      // Installing a new list and index 0 means calling speak mid-reading restarts from the new
      // text's first segment, and QUEUE_FLUSH in speakNext cuts off the old one.
      activity.ttsQueue = queue;
      activity.ttsQueueIdx = 0;
      activity.ttsReading = true;
      activity.ttsPaused = false;
      activity.speakNext();
      return true;
    }

    /** The index stays on the segment being read, so resume reads it again. */
    @JavascriptInterface
    public void pauseSpeak() {
      // Set before stop, so a completion callback arriving meanwhile does not start the next
      // segment.
      activity.ttsPaused = true;
      if (activity.tts != null) activity.tts.stop();
    }

    @JavascriptInterface
    public void resumeSpeak() {
      // Does nothing once reading has ended or was stopped. Otherwise it reads the segment at the
      // current index from its start.
      if (!activity.ttsReading) return;
      activity.ttsPaused = false;
      activity.speakNext();
    }

    @JavascriptInterface
    public void stopSpeak() {
      // The flags drop before the engine stops, so a late callback finds reading off. The queue
      // and index remain, but resumeSpeak refuses to use them.
      activity.ttsReading = false;
      activity.ttsPaused = false;
      if (activity.tts != null) activity.tts.stop();
    }

    /** "loading" until the engine's init callback, then "ready" or "unavailable". */
    @JavascriptInterface
    public String ttsState() {
      if (activity.ttsLoading) return "loading";
      return activity.ttsOk ? "ready" : "unavailable";
    }

    @JavascriptInterface
    public void startNotify(String base, String key, String me) {
      NotifyService.start(activity, base, key, me);
    }

    @JavascriptInterface
    public void stopNotify() {
      NotifyService.stop(activity);
    }

    @JavascriptInterface
    public void playVideo(String url, String title, String nextUrl, String nextTitle, String intro,
                          boolean landscape) {
      // Starts VideoPlayer with the page's values as extras, including landscape as a boolean.
      Intent i = new Intent(activity, VideoPlayer.class);
      i.putExtra(VideoPlayer.EXTRA_URL, url);
      i.putExtra(VideoPlayer.EXTRA_TITLE, title);
      i.putExtra(VideoPlayer.EXTRA_NEXT_URL, nextUrl);
      i.putExtra(VideoPlayer.EXTRA_NEXT_TITLE, nextTitle);
      i.putExtra(VideoPlayer.EXTRA_INTRO, intro);
      i.putExtra(VideoPlayer.EXTRA_LANDSCAPE, landscape);
      activity.startActivity(i);
    }
  }

  /**
   * 一个下载任务，跑在自己的后台线程里；结果由 Download*Runnable 在主线程告诉页面。
   */
  public static class DownloadTask implements Runnable {
    public final JsBridge owner;
    public final String taskId;
    public final String url;
    public final String fileName;
    /**
     * Absolute target path, set at the start of run so the callbacks can report it even after a
     * failure.
     */
    public String savePath = "";
    /**
     * Message of the exception that ended the download, such as "HTTP 404" for a missing file.
     */
    public String errorMessage = "";
    /**
     * Average KiB per second since the transfer began. For example, 512000 bytes in 500 ms gives
     * 512000*1000/1024/500 = 1000.
     */
    public long speedKbps = 0;
    public long downloadedBytes = 0;
    /**
     * Stays -1 until the response arrives, and stays at or below 0 when the server sends no
     * length. In that case every progress report shows 0 percent.
     */
    public long totalBytes = -1;
    /**
     * Written by cancelDownload on another thread, hence volatile.
     */
    public volatile boolean cancelled = false;
    /**
     * Published so that cancelDownload, on the bridge's thread, can disconnect it.
     */
    public volatile HttpURLConnection connection;

    public DownloadTask(JsBridge owner, String taskId, String url, String fileName) {
      this.owner = owner;
      this.taskId = taskId;
      this.url = url;
      this.fileName = fileName;
    }

    @Override
    public void run() {
      MainActivity activity = owner.activity;
      // The folders that ApkProvider serves from. Only the name is kept, never a path.
      String sub = fileName.toLowerCase().endsWith(".apk") ? "apk" : "pic";
      // getName keeps only the last path part, so "../x.png" is saved as pic/x.png.
      File file = new File(new File(activity.getExternalFilesDir(null), sub), new File(fileName).getName());
      savePath = file.getAbsolutePath();
      boolean done = false;
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // getResponseCode sends the request. A non-2xx status becomes an IOException whose message
        // "HTTP 404" reaches the page.
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
        totalBytes = conn.getContentLengthLong();
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        long start = System.nanoTime();
        int lastPercent = -1;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
          byte[] buf = new byte[8192];
          int n;
          // cancelled is checked before every read, so a cancel takes effect at the next chunk
          // even if the disconnect does not break the read.
          while (!cancelled && (n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            downloadedBytes += n;
            // Progress goes to the page only when the percent changes.
            int percent = totalBytes > 0 ? (int) (downloadedBytes * 100 / totalBytes) : 0;
            // For example, 100000 of 200000 bytes gives 50. With no known length every chunk gives
            // 0, so only the first chunk posts progress.
            if (percent != lastPercent) {
              lastPercent = percent;
              // At least 1 ms, so the speed division never fails on a first chunk that arrives at
              // once.
              long ms = Math.max(1, (System.nanoTime() - start) / 1000000);
              speedKbps = downloadedBytes * 1000 / 1024 / ms;
              activity.runOnUiThread(new DownloadProgressRunnable(owner, this, percent));
            }
          }
        }
        // A cancel that ends the loop early leaves done false even though nothing was thrown.
        done = !cancelled;
      } catch (Exception e) {
        // An exception caused by a cancel's disconnect also lands here. The cancelled check
        // further down still reports it as a cancel.
        errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
      } finally {
        // connection is null only when opening failed before it was stored.
        if (connection != null) connection.disconnect();
      }
      owner.downloads.remove(taskId);
      if (done) {
        activity.runOnUiThread(new DownloadCompleteRunnable(owner, this));
        return;
      }
      //noinspection ResultOfMethodCallIgnored
      file.delete();
      // The task has already left downloads, so a later cancelDownload for this id finds nothing.
      // The file delete before this removes a partial file and does nothing when the file was
      // never created.
      activity.runOnUiThread(cancelled ? new DownloadCancelRunnable(owner, this) : new DownloadErrorRunnable(owner, this));
    }
  }
}
