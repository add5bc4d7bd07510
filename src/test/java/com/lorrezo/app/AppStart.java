/*
 * Launches the app under Robolectric the way the launcher does. It resolves the package's launch
 * intent and takes that activity through setup. It then prints the launched class, the loaded
 * page, the bridge object and the read-aloud state. Nothing is asserted. The state shows "loading"
 * because no init callback has been fired here.
 */
package com.lorrezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start under Robolectric, its host here (not one of the tests): does what the launcher
 * does and prints what the activity shows. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    Context app = RuntimeEnvironment.getApplication();
    // Resolved from the package's launcher entry, so the activity started is whichever one the
    // manifest declares.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    ShadowWebView web = shadowOf(activity.webView);
    System.out.println("started: " + launch.getComponent().getClassName());
    System.out.println("page: " + web.getLastLoadedUrl());
    // The shadow hands back the object registered under the name, which is the same JsBridge the
    // page would call.
    MainActivity.JsBridge bridge = (MainActivity.JsBridge) web.getJavascriptInterface(MainActivity.BRIDGE_NAME);
    System.out.println("bridge: window." + MainActivity.BRIDGE_NAME + " = " + bridge.getClass().getName());
    System.out.println("read-aloud: " + bridge.ttsState());
  }
}
