/*
 * Runnable that pushes one progress update to window.onDownloadProgress in the WebView, passing
 * percent, speed and byte counts as bare numeric arguments.
 */
package com.lorrezo.app;

public final class DownloadProgressRunnable implements Runnable {
    public final MainActivity.JsBridge owner; public final MainActivity.DownloadTask task; public final int progress;
    public DownloadProgressRunnable(MainActivity.JsBridge owner, MainActivity.DownloadTask task, int progress) { this.owner = owner; this.task = task; this.progress = progress; }
    @Override
    public void run() {
        // progress was fixed at construction, but speed and byte counts are read from the task
        // when this runs, so they can be newer than the percent.
        try { owner.activity.webView.evaluateJavascript(
            "if(window.onDownloadProgress)window.onDownloadProgress('" + task.taskId + "'," + progress + "," + task.speedKbps + "," + task.downloadedBytes + "," + task.totalBytes + ")", null); } catch (Exception ignored) {}
    }
}
