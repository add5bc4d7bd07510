package com.lorrezo.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the app started as the launcher starts it, and a local HTTP server. */
final class TestSupport {
  private TestSupport() {}

  static MainActivity startApp() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
  }

  /** The bridge as the page sees it. */
  static MainActivity.JsBridge bridge(MainActivity activity) {
    return (MainActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
  }

  /** Runs the main looper until the condition holds; fails after 10 s. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
      Thread.sleep(10);
    }
  }

  /**
   * Serves each path's bytes on 127.0.0.1; a missing path gets 404. "/slow" sends 1000 bytes every
   * 20 ms of a declared megabyte, until the client goes away.
   */
  static HttpServer serve(Map<String, byte[]> files) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      try (OutputStream out = exchange.getResponseBody()) {
        if (path.equals("/slow")) {
          exchange.sendResponseHeaders(200, 1000000);
          for (int i = 0; i < 1000; i++) {
            out.write(new byte[1000]);
            out.flush();
            Thread.sleep(20);
          }
        } else if (files.containsKey(path)) {
          exchange.sendResponseHeaders(200, files.get(path).length);
          out.write(files.get(path));
        } else {
          exchange.sendResponseHeaders(404, -1);
        }
      } catch (IOException | InterruptedException gone) {
        // the client went away
      }
    });
    server.start();
    return server;
  }

  static String url(HttpServer server, String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
