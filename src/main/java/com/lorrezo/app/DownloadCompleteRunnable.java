/*
 * Runnable that reports a finished download to the WebView page by calling
 * window.onDownloadComplete with the task id, save path and file name as single-quoted strings.
 */
package com.lorrezo.app;

public final class DownloadCompleteRunnable implements Runnable {
    public final MainActivity.JsBridge owner; public final MainActivity.DownloadTask task;
    public DownloadCompleteRunnable(MainActivity.JsBridge owner, MainActivity.DownloadTask task) { this.owner = owner; this.task = task; }
    @Override
    public void run() {
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: a file name a'b becomes a\'b.
        try { owner.activity.webView.evaluateJavascript(
            "if(window.onDownloadComplete)window.onDownloadComplete('" + task.taskId + "','" + task.savePath.replace("\\", "\\\\").replace("'", "\\'") + "','" + task.fileName.replace("\\", "\\\\").replace("'", "\\'") + "')", null); } catch (Exception ignored) {}
    }
}
