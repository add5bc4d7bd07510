/*
 * Runnable that hides a VideoPlayer's control bar, but only while the video is playing, so paused
 * playback keeps the controls on screen.
 */
package com.lorrezo.app;

import android.view.View;

public final class HideControlsRunnable implements Runnable {
    public final VideoPlayer player;

    public HideControlsRunnable(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        if (player.controlsContainer != null && player.videoView != null && player.videoView.isPlaying()) {
            player.controlsContainer.setVisibility(View.GONE);
        }
    }
}
