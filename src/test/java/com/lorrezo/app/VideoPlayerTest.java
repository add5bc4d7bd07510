package com.lorrezo.app;

import static com.lorrezo.app.TestSupport.bridge;
import static com.lorrezo.app.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** VideoPlayer as the page's bridge starts it. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
  private static final String URL = "http://127.0.0.1:1/ep1.mp4";
  private static final String NEXT = "http://127.0.0.1:1/ep2.mp4";

  private ActivityController<VideoPlayer> controller;
  private VideoPlayer player;
  private ShadowVideoView video;

  @Test
  public void bridgeOpensPlayerOnTheUrlWithTitleIntroAndOrientation() {
    Intent started = open(NEXT);
    assertEquals(URL + NEXT + "Ep 1Ep 2Intro text", started.getStringExtra(VideoPlayer.EXTRA_URL)
        + started.getStringExtra(VideoPlayer.EXTRA_NEXT_URL) + started.getStringExtra(VideoPlayer.EXTRA_TITLE)
        + started.getStringExtra(VideoPlayer.EXTRA_NEXT_TITLE) + started.getStringExtra(VideoPlayer.EXTRA_INTRO));
    assertTrue(started.getBooleanExtra(VideoPlayer.EXTRA_LANDSCAPE, false));
    assertEquals(URL, video.getVideoURIString());
    assertEquals("Ep 1", player.titleView.getText().toString());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
    RuntimeEnvironment.setQualifiers("+land");
    button("横竖屏").performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, player.getRequestedOrientation());
    button("介绍").performClick();
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Ep 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }

  @Test
  public void resumesSavedPositionByItsRulesAndSavesOnPause() {
    open(NEXT);
    assertEquals(30000, resumedAt(30000, 60000));
    assertEquals(0, resumedAt(52000, 60000));
    assertEquals(0, resumedAt(5000, 60000));
    assertEquals(52000, resumedAt(52000, 0));
    assertTrue(player.videoView.isPlaying());
    player.videoView.seekTo(3000);
    controller.pause();
    assertEquals(52000, saved(URL));
    controller.resume();
    player.videoView.seekTo(41000);
    controller.pause();
    assertEquals(41000, saved(URL));
  }

  @Test
  public void errorRetriesOnceAfterDelayThenShowsFinalMessage() {
    open(NEXT);
    video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertTrue(player.errorView.getText().toString().startsWith("这条线路有点慢，正在重试…"));
    player.videoView.setVideoURI(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    assertNull(video.getVideoURIString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals(URL, video.getVideoURIString());
    video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertTrue(player.errorView.getText().toString().startsWith("这条线路暂时播不了"));
  }

  @Test
  public void completionPlaysNextEpisodeOnceThenCloses() {
    open(NEXT);
    player.progressPrefs.edit().putInt(VideoPlayer.progressKey(URL), 20000).apply();
    video.getOnCompletionListener().onCompletion(null);
    assertEquals(NEXT, video.getVideoURIString());
    assertEquals("Ep 2", player.titleView.getText().toString());
    assertEquals(-1, saved(URL));
    assertFalse(player.isFinishing());
    video.getOnCompletionListener().onCompletion(null);
    assertTrue(player.isFinishing());
  }

  @Test
  public void speedCyclesLockHidesControlsAndTapShowsThem() {
    open(NEXT);
    StringBuilder labels = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      player.speedView.performClick();
      labels.append(player.speedView.getText()).append('|');
    }
    assertEquals("倍速 1.25|倍速 1.5|倍速 2.0|倍速 1.0|", labels.toString());

    player.lockButton.performClick();
    assertEquals(View.VISIBLE, player.lockOverlay.getVisibility());
    assertEquals(View.GONE, player.controlsContainer.getVisibility());
    assertTrue(player.lockOverlay.dispatchTouchEvent(tap()));
    player.unlockButton.performClick();
    assertEquals(View.GONE, player.lockOverlay.getVisibility());
    assertEquals(View.VISIBLE, player.controlsContainer.getVisibility());

    resumedAt(0, 60000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, player.controlsContainer.getVisibility());
    player.onTouchEvent(tap());
    assertEquals(View.VISIBLE, player.controlsContainer.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, player.controlsContainer.getVisibility());
  }

  @Test
  public void mediaSessionSkipsToNextOnceStopClosesAndNotificationGoes() {
    open(NEXT);
    resumedAt(0, 60000);
    NotificationManager nm = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(shadowOf(nm).getNotification(1002));
    MediaSession.Callback callback = ReflectionHelpers.getField(
        ReflectionHelpers.getField(player.mediaSession, "mCallback"), "mCallback");
    callback.onSkipToNext();
    assertEquals(NEXT, video.getVideoURIString());
    assertEquals("Ep 2", player.titleView.getText().toString());
    player.videoView.setVideoURI(null);
    callback.onSkipToNext();
    assertNull(video.getVideoURIString());
    callback.onStop();
    assertTrue(player.isFinishing());
    controller.destroy();
    assertNull(shadowOf(nm).getNotification(1002));
  }

  /** Starts the player the way the page does, through the bridge. */
  private Intent open(String next) {
    MainActivity activity = startApp();
    bridge(activity).playVideo(URL, "Ep 1", next, "Ep 2", "Intro text", true);
    Intent started = shadowOf(activity).getNextStartedActivity();
    controller = Robolectric.buildActivity(VideoPlayer.class, started).setup();
    player = controller.get();
    video = shadowOf(player.videoView);
    return started;
  }

  /** Prepares the player with a saved position and a duration, and returns where it starts. */
  private int resumedAt(int savedMs, int durationMs) {
    player.progressPrefs.edit().putInt(VideoPlayer.progressKey(URL), savedMs).apply();
    player.videoView.seekTo(0);
    video.getOnPreparedListener().onPrepared(new MediaPlayer() {
      @Override public int getDuration() { return durationMs; }
    });
    return player.videoView.getCurrentPosition();
  }

  private int saved(String url) {
    return player.progressPrefs.getInt(VideoPlayer.progressKey(url), -1);
  }

  private View button(String text) {
    for (int i = 0; i < player.toolbar.getChildCount(); i++) {
      View child = player.toolbar.getChildAt(i);
      if (child instanceof android.widget.TextView && text.equals(((android.widget.TextView) child).getText().toString())) {
        return child;
      }
    }
    throw new AssertionError("no button " + text);
  }

  private static MotionEvent tap() {
    long now = SystemClock.uptimeMillis();
    return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
  }
}
