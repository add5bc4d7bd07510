/*
 * Touch listener whose true return marks each event handled, so nothing underneath receives it.
 */
package com.lorrezo.app;

import android.view.MotionEvent;
import android.view.View;

// 消费所有触摸
public final class TouchConsumer implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent e) { return true; }
}
