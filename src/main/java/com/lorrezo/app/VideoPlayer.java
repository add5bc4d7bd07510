/*
 * Full-screen activity that plays one video URL from its launch intent in a VideoView, with a
 * code-built toolbar for intro, orientation, speed and screen lock, and can chain to one queued
 * next URL. onCreate builds the views, wires the prepared, error and completion listeners and a
 * MediaSession, then calls playUrl; playback actually starts in the prepared listener, which also
 * restores a saved position and posts the auto-hide task. The current and next URL and title
 * fields are shared, public state that MediaSessionCallback and HideControlsRunnable read and
 * change directly. Positions are stored per URL in SharedPreferences on pause and destroy.
 */
package com.lorrezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoPlayer extends Activity {

    /**
     * Intent extra keys a caller must use; a missing string extra reads as null, and a missing
     * landscape flag means portrait.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_NEXT_URL = "next_url";
    public static final String EXTRA_NEXT_TITLE = "next_title";
    public static final String EXTRA_INTRO = "intro";
    public static final String EXTRA_LANDSCAPE = "landscape";

    /**
     * The view fields below are null until onCreate builds them, which is why the helper runnables
     * and methods check for null.
     */
    public VideoView videoView;
    public FrameLayout controlsContainer;
    public LinearLayout toolbar;
    public TextView titleView;
    public TextView errorView;
    /**
     * Set in onDestroy so a completion callback arriving afterwards does not start the next
     * episode.
     */
    public boolean destroyed = false;
    /**
     * Allows one automatic retry per URL; reset to 0 on each successful prepare and when advancing
     * to the next episode.
     */
    public int retryCount = 0;
    /**
     * Bound to the main looper, so posted tasks may touch views.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The one hide task; it is removed before each new 4 s wait. */
    public final HideControlsRunnable hideControls = new HideControlsRunnable(this);
    public String currentUrl = "";
    public String currentTitle = "";
    /**
     * The next pair is one-shot: once consumed it is set to "", so only a single follow-on episode
     * is chained.
     */
    public String nextUrl = "";
    public String nextTitle = "";
    public String intro = "";

    // 倍速播放
    public static final float[] SPEEDS = {1.0f, 1.25f, 1.5f, 2.0f};
    /**
     * Index into SPEEDS; 0 is 1.0x and it wraps after the last entry.
     */
    public int speedIndex = 0;
    /**
     * Captured in onPrepared and replaced on every prepare; before the first prepare a speed click
     * only changes speedIndex, which onPrepared then applies.
     */
    public MediaPlayer mediaPlayer = null;

    // 屏幕锁定
    public FrameLayout lockOverlay = null;
    /**
     * Added to lockOverlay, the only control reachable while the screen is locked.
     */
    public TextView unlockButton = null;

    // MediaSession + 通知
    public MediaSession mediaSession = null;
    /**
     * Notification channel id used by showNotification when building the playback notification.
     */
    private static final String CHANNEL_ID = "zjh-main";

    // 倍速按钮引用
    public TextView speedView = null;

    // 锁屏按钮引用
    public TextView lockButton = null;

    // 断点续播：SharedPreferences 保存播放进度
    public SharedPreferences progressPrefs = null;
    /**
     * Name of the SharedPreferences file holding one saved position per URL.
     */
    private static final String PREF_PROGRESS = "tv_progress";
    private static final int PROGRESS_MIN_SAVE = 5000;   // 5秒以上才保存
    private static final int PROGRESS_RESUME_TAIL = 10000; // 剩余10秒以上才续播

    // 上次保存的播放位置
    public int resumePosition = 0;

    /**
     * Key built from the URL's hashCode, so two URLs with equal hashes share one entry; a null URL
     * maps to "pos_0".
     */
    public static String progressKey(String url) {
        return "pos_" + (url == null ? 0 : url.hashCode());
    }

    /**
     * Order matters here: progressPrefs is set before any listener can fire, setContentView runs
     * before the MediaController is anchored, and playUrl comes last so the first prepare or error
     * is already handled.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which happens further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display awake while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        currentUrl = intent.getStringExtra(EXTRA_URL);
        currentTitle = intent.getStringExtra(EXTRA_TITLE);
        nextUrl = intent.getStringExtra(EXTRA_NEXT_URL);
        nextTitle = intent.getStringExtra(EXTRA_NEXT_TITLE);
        intro = intent.getStringExtra(EXTRA_INTRO);
        boolean landscape = intent.getBooleanExtra(EXTRA_LANDSCAPE, false);
        // Orientation is forced only on a fresh launch; on recreation the saved strings override
        // the intent, so after advancing from episode 1 to 2 a rotation keeps episode 2 with
        // nothing queued instead of replaying episode 1.
        if (savedInstanceState == null) {
            setRequestedOrientation(landscape
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            currentUrl = savedInstanceState.getString("curUrl", currentUrl);
            currentTitle = savedInstanceState.getString("curTitle", currentTitle);
            nextUrl = savedInstanceState.getString("nextUrl", nextUrl);
            nextTitle = savedInstanceState.getString("nextTitle", nextTitle);
            intro = savedInstanceState.getString("intro", intro);
        }

        // Children stack in add order (video, controls, error text, lock overlay), so the overlay
        // added last covers everything.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        videoView = new VideoView(this);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        vp.gravity = Gravity.CENTER;
        root.addView(videoView, vp);

        controlsContainer = new FrameLayout(this);

        toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dpToPx(8), dpToPx(6), dpToPx(8), dpToPx(6));
        // Translucent black behind the toolbar so white text stays readable over video.
        toolbar.setBackgroundColor(0x99000000);

        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextSize(26);
        back.setTextColor(Color.WHITE);
        back.setPadding(dpToPx(8), 0, dpToPx(12), 0);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.addView(back);

        titleView = new TextView(this);
        // Falls back to a default label when the intent carried no title.
        titleView.setText(currentTitle != null ? currentTitle : "正在播放");
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(14);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives the title all space left after the buttons, so a long
        // title ellipsizes instead of pushing buttons off screen.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        toolbar.addView(titleView, tp);

        toolbar.addView(createToolbarButton("介绍", new View.OnClickListener() {
            public void onClick(View v) {
                // A null or blank intro shows a placeholder; otherwise the trimmed text goes into
                // a scrolling dialog.
                String text = intro == null || intro.trim().length() == 0 ? "这部片子的简介暂未提供。" : intro.trim();
                ScrollView sv = new ScrollView(VideoPlayer.this);
                TextView body = new TextView(VideoPlayer.this);
                body.setText(text);
                body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                body.setTextColor(0xFF222222);
                body.setLineSpacing(dpToPx(4), 1.0f);
                sv.setPadding(dpToPx(18), dpToPx(16), dpToPx(18), dpToPx(16));
                sv.addView(body);
                new AlertDialog.Builder(VideoPlayer.this)
                        .setTitle(currentTitle != null ? currentTitle : "本片介绍")
                        .setView(sv)
                        .setPositiveButton("知道了", null)
                        .show();
            }
        }));
        toolbar.addView(createToolbarButton("横竖屏", new View.OnClickListener() {
            public void onClick(View v) {
                // 在竖屏/横屏之间切换
                int cur = getResources().getConfiguration().orientation;
                // Reads the current configuration and requests the opposite orientation; the
                // sensor variants still allow a 180° flip within it.
                boolean isLand = cur == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                setRequestedOrientation(isLand ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                               : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }));

        // 倍速播放按钮
        speedView = createToolbarButton("倍速 1.0", new View.OnClickListener() {
            public void onClick(View v) {
                // 循环切换速度
                speedIndex = (speedIndex + 1) % SPEEDS.length;
                float speed = SPEEDS[speedIndex];
                if (speedView != null) {
                    // The label shows the float as text, e.g. 1.25f becomes "倍速 1.25".
                    speedView.setText("倍速 " + (speed == 1.0f ? "1.0" : String.valueOf(speed)));
                }
                // 应用到 MediaPlayer（Android 6.0+）
                if (mediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PlaybackParams pp = mediaPlayer.getPlaybackParams();
                        pp.setSpeed(speed);
                        mediaPlayer.setPlaybackParams(pp);
                    } catch (Throwable ignored) {}
                }
                Toast.makeText(VideoPlayer.this, "播放速度 " + (speed == 1.0f ? "1.0" : String.valueOf(speed)), Toast.LENGTH_SHORT).show();
            }
        });
        toolbar.addView(speedView);

        // 锁屏按钮（进入锁屏）
        lockButton = createToolbarButton("锁屏", new View.OnClickListener() {
            public void onClick(View v) {
                setScreenLocked(true);
            }
        });
        toolbar.addView(lockButton);

        // The container is only as tall as the toolbar, so touches on the rest of the screen reach
        // the activity's onTouchEvent.
        controlsContainer.addView(toolbar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        root.addView(controlsContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Hidden until showError makes it visible; onPrepared hides it again once a URL loads.
        errorView = new TextView(this);
        errorView.setTextColor(0xFFE9C46A);
        errorView.setTextSize(13);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        // The large bottom padding lifts the message up from the bottom edge.
        errorView.setPadding(dpToPx(24), 0, dpToPx(24), dpToPx(80));
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        root.addView(errorView, ep);

        // 锁屏覆盖层（默认隐藏，盖住全屏，只露一个解锁按钮）
        lockOverlay = new FrameLayout(this);
        // Shown only by setScreenLocked(true).
        lockOverlay.setVisibility(View.GONE);
        unlockButton = new TextView(this);
        unlockButton.setText("🔓");
        unlockButton.setTextSize(20);
        unlockButton.setPadding(dpToPx(14), dpToPx(10), dpToPx(14), dpToPx(10));
        unlockButton.setBackgroundColor(0x66000000);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setScreenLocked(false);
            }
        });
        FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Keeps the unlock button slightly in from the right edge.
        ulp.rightMargin = dpToPx(10);
        lockOverlay.addView(unlockButton, ulp);
        // 锁屏层吃掉点击事件，防止透传到下面的控制栏/播放器
        lockOverlay.setOnTouchListener(new TouchConsumer());
        // Full-screen size so that, when visible, its touch consumer blocks every touch to the
        // views below.
        root.addView(lockOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 断点续播
        progressPrefs = getSharedPreferences(PREF_PROGRESS, MODE_PRIVATE);

        // From here the view tree is live and the listeners below can reference its views.
        setContentView(root);

        // The system MediaController supplies seek bar and play/pause; anchoring it to the
        // VideoView places it over the video.
        MediaController mc = new MediaController(this);
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);

        // Runs after every successful prepare, including retries and advancing to the next
        // episode.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Kept for speed changes and for the duration read in showNotification.
                mediaPlayer = mp;
                errorView.setVisibility(View.GONE);
                // Resetting here gives each newly loaded URL its own single retry.
                retryCount = 0;
                // 应用当前播放速度
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        PlaybackParams pp = mp.getPlaybackParams();
                        // Re-applies the chosen speed to the player from this prepare, so the
                        // speed carries across retries and episodes.
                        pp.setSpeed(SPEEDS[speedIndex]);
                        mp.setPlaybackParams(pp);
                    } catch (Throwable ignored) {}
                }
                // 断点续播：恢复上次进度
                resumePosition = progressPrefs.getInt(progressKey(currentUrl), 0);
                if (resumePosition > PROGRESS_MIN_SAVE) {
                    int duration = mp.getDuration();
                    if (duration > 0 && resumePosition < duration - PROGRESS_RESUME_TAIL) {
                        videoView.seekTo(resumePosition);
                    } else if (duration <= 0) {
                        videoView.seekTo(resumePosition);
                    }
                }
                videoView.start();
                mainHandler.removeCallbacks(hideControls);
                // Restarts the single hide task so controls disappear 4 s after playback begins.
                mainHandler.postDelayed(hideControls, 4000);
                // 播放开始 → 显示通知 + 更新 MediaSession 状态
                showNotification();
            }
        });

        // Returning true marks the error handled, so VideoView shows no dialog of its own and does
        // not report completion.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // First error: retryCount goes 0 to 1 and a reload is posted after 1.2 s; a second
                // error before a successful prepare shows the final message instead.
                if (retryCount < 1) {
                    retryCount++;
                    showError("这条线路有点慢，正在重试…");
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Reads currentUrl when it runs, so it reloads whatever URL is current
                            // at that moment.
                            playUrl(currentUrl);
                        }
                    }, 1200);
                } else {
                    showError("这条线路暂时播不了，返回上一页换一条线路再试。");
                }
                return true;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Ignores a completion delivered after onDestroy.
                if (destroyed) return;
                if (nextUrl != null && nextUrl.length() > 0) {
                    String oldTitle = currentTitle;
                    String oldUrl = currentUrl;
                    // 播完整集，清掉旧记录
                    if (progressPrefs != null) {
                        // Only the finished episode's entry is removed, so reopening it starts at
                        // the beginning; without a next URL the activity finishes and onDestroy
                        // saves a near-end position, which the tail rule in onPrepared then skips.
                        progressPrefs.edit().remove(progressKey(oldUrl)).apply();
                    }
                    currentUrl = nextUrl;
                    currentTitle = nextTitle;
                    nextUrl = "";
                    nextTitle = "";
                    // Keeps the previous title if the queued title was null.
                    titleView.setText(currentTitle != null ? currentTitle : oldTitle);
                    retryCount = 0;
                    playUrl(currentUrl);
                } else {
                    // Nothing queued, so closing the player ends playback; onDestroy then saves
                    // and cleans up.
                    finish();
                }
            }
        });

        // 初始化 MediaSession
        try {
            // Any failure leaves mediaSession null, which makes showNotification return early;
            // playback itself is unaffected.
            mediaSession = new MediaSession(this, "ZJHTV");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(new MediaSessionCallback(this));
            mediaSession.setActive(true);
        } catch (Throwable ignored) {}

        // Starts the first load; the prepared or error listener takes over from here.
        playUrl(currentUrl);
    }

    /**
     * Hands the URI to VideoView, which prepares asynchronously and reports through the listeners
     * set in onCreate; null or empty input, or an exception, only shows an error.
     */
    public final void playUrl(String url) {
        try {
            if (url == null || url.length() == 0) {
                showError("没有可以播放的地址。");
                return;
            }
            videoView.setVideoURI(Uri.parse(url));
            // Focus lets the VideoView take key input for its media controls.
            videoView.requestFocus();
        } catch (Throwable e) {
            showError("播放出错了，返回上一页换一条线路再试。");
        }
    }

    public final void showError(String msg) {
        // Every error gets the same hint appended; the text stays visible until the next
        // successful prepare.
        errorView.setText(msg + "\n（可点屏幕右上角返回，换一条线路）");
        errorView.setVisibility(View.VISIBLE);
        // The extra toast is shown only on versions below API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a styled, unattached TextView; the caller adds it to the toolbar.
     */
    public final TextView createToolbarButton(String text, View.OnClickListener listener) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(13);
        button.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
        button.setOnClickListener(listener);
        return button;
    }

    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to nearest: at density 2.75, 6 dp is 16.5 + 0.5 = 17.0, giving 17 px.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curUrl", currentUrl);
        outState.putString("curTitle", currentTitle);
        outState.putString("nextUrl", nextUrl);
        outState.putString("nextTitle", nextTitle);
        outState.putString("intro", intro);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controlsContainer != null) {
            // Each tap flips visibility; showing the controls also restarts the 4 s hide timer.
            controlsContainer.setVisibility(controlsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (controlsContainer.getVisibility() == View.VISIBLE) {
                mainHandler.removeCallbacks(hideControls);
                mainHandler.postDelayed(hideControls, 4000);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void onDestroy() {
        // Saved before stopPlayback, while the VideoView still reports the real position.
        saveProgress();
        // Set before stopping so any completion callback triggered during teardown is ignored.
        destroyed = true;
        try { if (videoView != null) videoView.stopPlayback(); } catch (Throwable ignored) {}
        // 释放 MediaSession 和通知
        try {
            if (mediaSession != null) { mediaSession.release(); }
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Same id as the notify call in showNotification, so this removes that notification.
            if (nm != null) nm.cancel(1002);
        } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Saving on every pause means the position also survives a recreation, where onPause
        // precedes onDestroy.
        saveProgress();
        // Playback does not resume automatically when the activity returns.
        try { if (videoView != null && videoView.isPlaying()) videoView.pause(); } catch (Throwable ignored) {}
    }

    // 屏幕锁定/解锁
    public void setScreenLocked(boolean locked) {
        // Views are checked for null because this can be called before onCreate has built them.
        if (lockOverlay != null) {
            lockOverlay.setVisibility(locked ? View.VISIBLE : View.GONE);
        }
        // A hide task still pending when locking just hides the already hidden bar again.
        if (locked) {
            // 锁住时隐藏控制栏
            if (controlsContainer != null) controlsContainer.setVisibility(View.GONE);
        } else {
            // 解锁后显示控制栏，4s 后自动隐藏
            if (controlsContainer != null) controlsContainer.setVisibility(View.VISIBLE);
            // Unlocking restarts the single hide task, which still only hides while the video
            // plays.
            mainHandler.removeCallbacks(hideControls);
            mainHandler.postDelayed(hideControls, 4000);
        }
        if (lockButton != null) {
            // The toolbar button mirrors the lock state.
            lockButton.setText(locked ? "已锁" : "锁屏");
        }
    }

    // 显示/更新媒体通知
    public void showNotification() {
        // Called from onPrepared; every failure here is swallowed so playback continues without a
        // notification.
        try {
            // Without a session there is no token for the media-style notification, so nothing is
            // posted.
            if (mediaSession == null) return;
            int pos = videoView != null ? videoView.getCurrentPosition() : 0;
            int dur = videoView != null && mediaPlayer != null ? mediaPlayer.getDuration() : 0;
            // The advertised actions are the ones MediaSessionCallback handles: play, pause, skip
            // to next and stop.
            PlaybackState ps = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_STOP)
                    .setState(PlaybackState.STATE_PLAYING, pos, 1.0f)
                    .build();
            mediaSession.setPlaybackState(ps);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Tapping the notification launches VideoPlayer through this PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, VideoPlayer.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notif = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(currentTitle)
                    .setContentText("华生乐园影视")
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()))
                    .build();
            // Reusing one id replaces the previous notification on each prepare instead of adding
            // another.
            nm.notify(1002, notif);
        } catch (Throwable ignored) {}
    }

    // 断点续播：保存当前播放进度（仅保存超过 5 秒的进度）
    public final void saveProgress() {
        // Returns early if called before onCreate has created the prefs or the view.
        if (progressPrefs == null || videoView == null) return;
        try {
            int pos = videoView.getCurrentPosition();
            // A position of 5 s or less leaves any older saved value in place rather than
            // overwriting or clearing it.
            if (pos > PROGRESS_MIN_SAVE) {
                progressPrefs.edit().putInt(progressKey(currentUrl), pos).apply();
            }
        } catch (Throwable ignored) {}
    }
}
