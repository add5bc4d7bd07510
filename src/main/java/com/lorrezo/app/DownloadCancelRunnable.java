/*
 * Runnable that tells the page in the activity's WebView that a download was cancelled, calling
 * window.onDownloadCancel with the task id if the page defines it.
 */
package com.lorrezo.app;

public final class DownloadCancelRunnable implements Runnable {
    public final MainActivity.JsBridge owner;
    public final MainActivity.DownloadTask task;
    public DownloadCancelRunnable(MainActivity.JsBridge owner, MainActivity.DownloadTask task) { this.owner = owner; this.task = task; }
    @Override
    public void run() {
        // WebView wants evaluateJavascript called on its UI thread; any exception, including a
        // null webView, is swallowed.
        try { owner.activity.webView.evaluateJavascript(
            "if(window.onDownloadCancel)window.onDownloadCancel('" + task.taskId + "')", null); } catch (Exception ignored) {}
    }
}
