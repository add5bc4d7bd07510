/*
 * Runs on the UI thread for each setMediaInfo call. It stores the text in the activity, becomes
 * the activity's current mediaUpdater, starts a CoverDownloader when a cover URL is given, and
 * posts the notification at once. Because mediaUpdater is replaced on every call, a CoverUiUpdater
 * from an earlier call finds itself outdated and leaves the newer notification alone.
 */
package com.lorrezo.app;

/**
 * 把播放信息落进 activity 字段，并按需起封面下载线程。
 */
public final class MediaInfoUpdater implements Runnable {
  public final MainActivity.JsBridge bridge;
  public final String title;
  public final String artist;
  public final String coverUrl;

  public MediaInfoUpdater(MainActivity.JsBridge bridge, String title, String artist, String coverUrl) {
    this.bridge = bridge;
    this.title = title;
    this.artist = artist;
    this.coverUrl = coverUrl;
  }

  @Override
  public void run() {
    MainActivity activity = bridge.activity;
    // Null title or artist becomes an empty string, so the notification never sees null text.
    activity.mediaTitle = (title == null) ? "" : title;
    activity.mediaArtist = (artist == null) ? "" : artist;
    // Cleared before the new download starts, so the previous track's cover isn't shown beside the
    // new title.
    activity.mediaCover = null;
    // Marked as newest before its download starts, so its own cover is accepted and any earlier
    // download's cover is not.
    activity.mediaUpdater = this;

    // 封面下载跑独立后台线程，不卡当前线程
    if (coverUrl != null && coverUrl.length() > 0) {
      // A null or empty URL starts no thread, so the notification stays without a cover.
      new Thread(new CoverDownloader(this)).start();
    }
    // The notification goes out at once without a cover. CoverUiUpdater refreshes it when the
    // image arrives.
    activity.updateMediaNotification();
  }
}
