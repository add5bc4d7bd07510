/*
 * Fetches the cover image for one MediaInfoUpdater on a background thread. It opens coverUrl,
 * decodes the response into a Bitmap and passes that bitmap to a CoverUiUpdater posted to the
 * activity's UI thread. Network work stays off the UI thread, and only the posted runnable touches
 * the activity's fields. Every failure, including a bad URL or a timeout, is swallowed, and the
 * connection is disconnected in finally whenever one was opened.
 */
package com.lorrezo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 封面下载：HttpURLConnection + BitmapFactory.decodeStream，
 * 出错就安静放弃，通知栏保持无封面。
 */
public final class CoverDownloader implements Runnable {
  /**
   * The media info this download belongs to. CoverUiUpdater compares it with activity.mediaUpdater
   * to drop covers that arrive too late.
   */
  public final MediaInfoUpdater updater;

  public CoverDownloader(MediaInfoUpdater updater) {
    this.updater = updater;
  }

  @Override
  public void run() {
    HttpURLConnection conn = null;
    try {
      // A malformed coverUrl throws here, and the catch below absorbs it, so a bad address just
      // means no cover.
      conn = (HttpURLConnection) new URL(updater.coverUrl).openConnection();
      // Each connect and each read may wait up to 5 s before throwing.
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      InputStream is = conn.getInputStream();
      // decodeStream returns null for data that isn't an image. That null is still posted and
      // clears nothing new.
      final Bitmap cover = BitmapFactory.decodeStream(is);
      is.close();
      // Any exception before this line skips the post, so mediaCover stays null as
      // MediaInfoUpdater left it.
      updater.bridge.activity.runOnUiThread(
          new CoverUiUpdater(this, cover));
    } catch (Throwable ignored) {
    } finally {
      // conn is still null when parsing the URL or opening the connection failed, hence the check.
      if (conn != null) conn.disconnect();
    }
  }
}
