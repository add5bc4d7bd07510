/*
 * Starts the app in Robolectric and checks what onCreate sets up. It also checks how setMediaInfo
 * shows the notification before and after the cover arrives, and how the read-aloud queue moves
 * through speak, pause, resume and stop. The engine is Robolectric's shadow: tests fire its init
 * listener themselves. Through takeEngineCallbacks they also deliver completion callbacks by hand,
 * so each segment ends exactly where the test says.
 */
package com.lorrezo.app;

import static com.lorrezo.app.TestSupport.await;
import static com.lorrezo.app.TestSupport.bridge;
import static com.lorrezo.app.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** App start, the now-playing notification and read-aloud. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launcherStartShowsPageWithBridgeChannelAndTts() {
    MainActivity activity = startApp();
    ShadowWebView web = shadowOf(activity.webView);
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertTrue(web.getJavascriptInterface("Android") instanceof MainActivity.JsBridge);
    assertNotNull(notificationManager(activity).getNotificationChannel("zjh-main"));
    // No init callback has run yet, so the activity is still loading.
    assertTrue(activity.ttsLoading);
    assertEquals("loading", bridge(activity).ttsState());
    // Firing init by hand ends loading whatever the language outcome.
    shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertFalse(activity.ttsLoading);
  }

  @Test
  public void mediaInfoShowsTextAtOnceAndCoverWhenFetched() throws Exception {
    // A real 4x4 PNG, so BitmapFactory decodes it into a non-null cover.
    BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    HttpServer server = TestSupport.serve(Map.of("/cover.png", png.toByteArray()));
    try {
      MainActivity activity = startApp();
      bridge(activity).setMediaInfo("Song", "Singer", TestSupport.url(server, "/cover.png"));
      Notification shown = mediaNotification(activity);
      assertEquals("Song", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertEquals("Singer", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
      // The first notification goes out before the download finishes, so it has no cover yet.
      assertNull(shown.getLargeIcon());
      await(() -> mediaNotification(activity).getLargeIcon() != null);
      // The next track's info comes before the previous track's cover arrives.
      bridge(activity).setMediaInfo("Old", "Singer", TestSupport.url(server, "/cover.png"));
      // The "Old" cover download is now stale: mediaUpdater points at the "New" info, which has no
      // URL.
      bridge(activity).setMediaInfo("New", "Singer", "");
      // Gives the stale download time to finish and post. Running the main looper then lets its
      // CoverUiUpdater run and drop the cover.
      Thread.sleep(500);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("New", mediaNotification(activity).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      // The stale cover was dropped, and the new info's cleared cover remains.
      assertNull(mediaNotification(activity).getLargeIcon());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void nullTextBecomesEmptyAndUnreachableCoverLeavesNone() throws Exception {
    MainActivity activity = startApp();
    // Port 1 on localhost is expected to refuse connections, so the cover download fails without a
    // trace.
    bridge(activity).setMediaInfo(null, null, "http://127.0.0.1:1/cover.png");
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    Notification shown = mediaNotification(activity);
    assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertNull(shown.getLargeIcon());
  }

  @Test
  public void speakReadsSegmentsOneByOneUntilTheEnd() {
    MainActivity activity = readyToRead();
    List<String> started = new ArrayList<>();
    UtteranceProgressListener progress = takeEngineCallbacks(activity, started);
    assertEquals("ready", bridge(activity).ttsState());
    // The newline after ！ leaves an empty piece, which is skipped, so three segments result.
    assertTrue(bridge(activity).speak("第一句。第二句！\nThird one."));
    idle();
    // Each done advances the index and, with reading on, speaks the next segment.
    progress.onDone(started.get(0));
    progress.onDone(started.get(1));
    assertTrue(activity.ttsReading);
    // The last done moves the index to 3, past the end, so speakNext ends reading.
    progress.onDone(started.get(2));
    assertEquals(Arrays.asList("tts0", "tts1", "tts2"), started);
    assertEquals(Arrays.asList("第一句。", "第二句！", "Third one."), shadowOf(activity.tts).getSpokenTextList());
    assertFalse(activity.ttsReading);
  }

  @Test
  public void pauseHoldsResumeReadsCurrentSegmentStopEnds() {
    MainActivity activity = readyToRead();
    List<String> started = new ArrayList<>();
    UtteranceProgressListener progress = takeEngineCallbacks(activity, started);
    MainActivity.JsBridge bridge = bridge(activity);
    // Splitting after each ". " gives "One.", "Two." and "Three.", and tts0 starts at once.
    bridge.speak("One. Two. Three.");
    bridge.pauseSpeak();
    assertTrue(shadowOf(activity.tts).isStopped());
    // Resume reads tts0 again from its start, because pausing never advanced the index.
    bridge.resumeSpeak();
    idle();
    assertEquals(Arrays.asList("tts0", "tts0"), started);
    bridge.pauseSpeak();
    // A done arriving during the pause advances to index 1 but speaks nothing.
    progress.onDone("tts0");
    assertEquals(2, shadowOf(activity.tts).getSpokenTextList().size());
    bridge.resumeSpeak();
    // Resume then reads the segment after the one that finished.
    assertEquals("Two.", shadowOf(activity.tts).getLastSpokenText());
    bridge.stopSpeak();
    // After stop, a done only moves the index. Resume refuses because reading is off, so nothing
    // more is spoken.
    progress.onDone("tts1");
    bridge.resumeSpeak();
    assertEquals(3, shadowOf(activity.tts).getSpokenTextList().size());
    assertFalse(activity.ttsReading);
  }

  @Test
  public void withoutChineseReadAloudIsUnavailable() {
    MainActivity activity = startApp();
    // Simplified Chinese was never added as available here, so setLanguage reports it unsupported.
    shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("unavailable", bridge(activity).ttsState());
    assertFalse(bridge(activity).speak("你好。"));
    assertTrue(shadowOf(activity.tts).getSpokenTextList().isEmpty());
  }

  private static MainActivity readyToRead() {
    // Registers the language with the shadow engine, so setLanguage in TtsInitListener reports it
    // usable.
    ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    MainActivity activity = startApp();
    shadowOf(activity.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return activity;
  }

  /**
   * Returns the app's progress listener and puts one in its place that records the utterance ids
   * that start, so that the test, not the shadow engine, says when a segment is done.
   */
  private static UtteranceProgressListener takeEngineCallbacks(MainActivity activity, List<String> started) {
    // Keeps the app's TtsProgressListener before replacing it with the recorder.
    UtteranceProgressListener app = shadowOf(activity.tts).getUtteranceProgressListener();
    activity.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String id) { started.add(id); }
      @Override public void onDone(String id) {}
      @Override public void onError(String id) {}
    });
    return new UtteranceProgressListener() {
      @Override public void onStart(String id) {}
      // Forwards to the app's listener, then runs the main looper so any resulting speak has
      // settled before the test checks.
      @Override public void onDone(String id) { app.onDone(id); idle(); }
      @Override public void onError(String id) { app.onError(id); idle(); }
    };
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static NotificationManager notificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static Notification mediaNotification(MainActivity activity) {
    Notification found = null;
    for (Notification n : shadowOf(notificationManager(activity)).getAllNotifications()) {
      // The media notification always uses one id, so in these tests at most one is on this
      // channel.
      if ("zjh-main".equals(n.getChannelId())) found = n;
    }
    assertNotNull(found);
    return found;
  }
}
