/*
 * Media-session callback that maps system and headset transport commands onto a VideoPlayer: play
 * and pause drive its VideoView, stop finishes the activity, and skip-to-next consumes the
 * player's single queued URL.
 */
package com.lorrezo.app;

import android.media.session.MediaSession;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final VideoPlayer player;

    public MediaSessionCallback(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onPlay() {
        if (player.videoView != null && !player.videoView.isPlaying()) {
            player.videoView.start();
        }
    }

    @Override
    public void onPause() {
        if (player.videoView != null && player.videoView.isPlaying()) {
            player.videoView.pause();
        }
    }

    @Override
    public void onStop() {
        player.finish();
    }

    @Override
    public void onSkipToNext() {
        if (player.nextUrl != null && player.nextUrl.length() > 0) {
            // currentUrl is set before playback so the error listener's retry replays the new URL;
            // clearing next afterward makes a second skip do nothing.
            player.currentUrl = player.nextUrl;
            player.playUrl(player.nextUrl);
            player.currentTitle = player.nextTitle;
            player.nextUrl = "";
            player.nextTitle = "";
            if (player.titleView != null) {
                player.titleView.setText(player.currentTitle);
            }
        }
    }
}
