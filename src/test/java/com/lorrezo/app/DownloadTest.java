/*
 * Runs JsBridge downloads against a local HTTP server from TestSupport. It checks which page
 * callback each download ended with, using the last JavaScript the WebView evaluated, and what was
 * left on disk. Each test gets a fresh activity and server, and the server is stopped afterwards.
 * The apk/ and pic/ folders under the external files directory are where DownloadTask writes and
 * where the provider reads, so both sides are checked against the same paths.
 */
package com.lorrezo.app;

import static com.lorrezo.app.TestSupport.await;
import static com.lorrezo.app.TestSupport.bridge;
import static com.lorrezo.app.TestSupport.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads from the page, cancel, opening the file, and ApkProvider's rules. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  private static final byte[] APK = "apk bytes".getBytes();
  /**
   * 200000 zero bytes, enough for many 8192-byte reads and several progress percents.
   */
  private static final byte[] PNG = new byte[200000];

  private HttpServer server;
  private MainActivity activity;
  private File files;

  @Before
  public void setUp() throws Exception {
    server = TestSupport.serve(Map.of("/app.apk", APK, "/pic.png", PNG));
    activity = startApp();
    files = activity.getExternalFilesDir(null);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void downloadsSaveApkAndPictureWhereTheProviderLooks() throws Exception {
    String apk = downloadAndWait("t1", "/app.apk", "Game.APK", "onDownloadComplete");
    File saved = new File(files, "apk/Game.APK");
    // The name keeps its case on disk. Only the folder choice ignores case.
    assertEquals("if(window.onDownloadComplete)window.onDownloadComplete('t1','" + saved + "','Game.APK')", apk);
    assertArrayEquals(APK, Files.readAllBytes(saved.toPath()));

    // A quote and a backslash in the name check that the callback's JavaScript string literal
    // escapes both.
    String picture = downloadAndWait("t2", "/pic.png", "a'b\\c.png", "onDownloadComplete");
    File pic = new File(files, "pic/a'b\\c.png");
    assertArrayEquals(PNG, Files.readAllBytes(pic.toPath()));
    // In the evaluated script the quote appears as \' and the backslash is doubled.
    assertTrue(picture, picture.endsWith("pic/a\\'b\\\\c.png','a\\'b\\\\c.png')"));
  }

  @Test
  public void failedDownloadReportsErrorAndLeavesNoFile() throws Exception {
    String js = downloadAndWait("t3", "/missing.png", "missing.png", "onDownloadError");
    // The server's 404 reaches the page as the exception message.
    assertEquals("if(window.onDownloadError)window.onDownloadError('t3','HTTP 404')", js);
    assertFalse(new File(files, "pic/missing.png").exists());
  }

  @Test
  public void cancelStopsTransferAndRemovesPartialFile() throws Exception {
    MainActivity.JsBridge bridge = bridge(activity);
    bridge.download("t4", TestSupport.url(server, "/slow"), "slow.png");
    await(() -> lastJs().contains("onDownloadProgress('t4',"));
    // The first progress call for t4 must carry 0 as its percent and 1000000 as its last argument.
    assertTrue(lastJs(), lastJs().matches(".*onDownloadProgress\\('t4',0,\\d+,\\d+,1000000\\)"));
    // The partial file exists while the transfer is still running.
    assertTrue(new File(files, "pic/slow.png").exists());
    bridge.cancelDownload("t4");
    // Cancelling an unknown id must do nothing and throw nothing.
    bridge.cancelDownload("unknown");
    await(() -> lastJs().contains("onDownloadCancel"));
    assertEquals("if(window.onDownloadCancel)window.onDownloadCancel('t4')", lastJs());
    // The cancel path deletes the partial file.
    assertFalse(new File(files, "pic/slow.png").exists());
  }

  @Test
  public void openStartsViewerOfTheProvidersUri() throws Exception {
    bridge(activity).openFile("game.apk");
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("content://com.lorrezo.app.fileprovider/game.apk"), view.getData());
    // The type depends only on the name, since game.apk was never downloaded here.
    assertEquals("application/vnd.android.package-archive", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void providerServesApkBeforePicByNameOnly() throws Exception {
    // The same name in both folders shows that apk/ is searched first.
    write("apk/both.png", "from apk");
    write("pic/both.png", "from pic");
    write("pic/only.png", "picture");
    ContentResolver resolver = activity.getContentResolver();
    assertEquals("from apk", read(resolver, uri("both.png")));
    // An encoded ../../ prefix still finds pic/only.png, so only the final name counts and the
    // path cannot climb out.
    assertEquals("picture", read(resolver, uri(Uri.encode("../../pic/only.png"))));
    try {
      // A name found in neither folder must throw FileNotFoundException when opened for reading.
      resolver.openInputStream(uri("none.png"));
      fail("a missing file opened for reading");
    } catch (FileNotFoundException expected) {
      // read needs an existing file
    }
    // Writing a new non-apk name creates the file in pic/.
    try (OutputStream out = resolver.openOutputStream(uri("new.png"), "w")) {
      out.write("made".getBytes());
    }
    assertEquals("made", new String(Files.readAllBytes(new File(files, "pic/new.png").toPath())));
    // The type lookup ignores the case of the extension.
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri("GAME.Apk")));
    assertEquals("image/*", resolver.getType(uri("photo.jpg")));
  }

  /** Starts a download through the bridge and returns the page callback that ends it. */
  private String downloadAndWait(String id, String path, String name, String callback) throws Exception {
    bridge(activity).download(id, TestSupport.url(server, path), name);
    // The wait matches the callback name followed by this id's opening quote, so callbacks for
    // other ids do not end it.
    await(() -> lastJs().contains(callback + "('" + id + "'"));
    return lastJs();
  }

  private String lastJs() {
    // Only the most recent script is kept, so each check sees whatever the app evaluated last.
    String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
    return js == null ? "" : js;
  }

  private void write(String path, String text) throws Exception {
    File file = new File(files, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes());
  }

  private static Uri uri(String name) {
    return Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + name);
  }

  private static String read(ContentResolver resolver, Uri uri) throws Exception {
    try (InputStream in = resolver.openInputStream(uri)) {
      return new String(in.readAllBytes());
    }
  }
}
