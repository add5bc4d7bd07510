/*
 * Runs on the UI thread with the bitmap that CoverDownloader fetched. It applies that bitmap to
 * the now-playing notification only if that download's MediaInfoUpdater is still the activity's
 * newest one.
 */
package com.lorrezo.app;

import android.graphics.Bitmap;

/**
 * 封面下完后在主线程更新通知栏。
 */
public final class CoverUiUpdater implements Runnable {
  public final CoverDownloader downloader;
  public final Bitmap cover;

  public CoverUiUpdater(CoverDownloader downloader, Bitmap cover) {
    this.downloader = downloader;
    this.cover = cover;
  }

  @Override
  public void run() {
    MainActivity activity = downloader.updater.bridge.activity;
    // Runs on the UI thread. The cover is null when the image could not be decoded, which leaves
    // the notification without a cover. A cover for older media info, set again since, is dropped.
    if (activity.mediaUpdater != downloader.updater) return;
    activity.mediaCover = cover;
    // Posts again under the same notification id, so it replaces the notification without a cover
    // that MediaInfoUpdater showed.
    activity.updateMediaNotification();
  }
}
