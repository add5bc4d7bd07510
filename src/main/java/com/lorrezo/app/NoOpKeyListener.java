/*
 * A key listener for the WebView that consumes nothing, so key events such as Back still reach the
 * view and the activity.
 */
package com.lorrezo.app;

import android.view.KeyEvent;
import android.view.View;

/**
 * 不消费任何按键，事件照常往下传。
 */
public final class NoOpKeyListener implements View.OnKeyListener {
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Returning false leaves the key unhandled, so the view and activity still receive it.
    return false;
  }
}
