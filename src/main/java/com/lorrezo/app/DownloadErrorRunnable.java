/*
 * Runnable that passes a download's task id and error text to window.onDownloadError in the
 * WebView page, if the page defines it.
 */
package com.lorrezo.app;

public final class DownloadErrorRunnable implements Runnable {
    public final MainActivity.JsBridge owner; public final MainActivity.DownloadTask task;
    public DownloadErrorRunnable(MainActivity.JsBridge owner, MainActivity.DownloadTask task) { this.owner = owner; this.task = task; }
    @Override
    public void run() {
        // The error text is escaped as in DownloadCompleteRunnable, plus double quotes; a null
        // errorMessage throws inside the try, so the page is simply not told.
        try { owner.activity.webView.evaluateJavascript(
            "if(window.onDownloadError)window.onDownloadError('" + task.taskId + "','" + task.errorMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") + "')", null); } catch (Exception ignored) {}
    }
}
