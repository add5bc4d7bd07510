package com.lorrezo.app;

import android.graphics.Bitmap;

/**
 * 封面下完后在主线程更新通知栏。
 */
public final class MainActivity$JsBridge$MediaInfoUpdater$CoverDownloader$CoverUiUpdater implements Runnable {
  public final MainActivity$JsBridge$MediaInfoUpdater$CoverDownloader downloader;
  public final Bitmap cover;

  public MainActivity$JsBridge$MediaInfoUpdater$CoverDownloader$CoverUiUpdater(
      MainActivity$JsBridge$MediaInfoUpdater$CoverDownloader downloader, Bitmap cover) {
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
    activity.updateMediaNotification();
  }
}
