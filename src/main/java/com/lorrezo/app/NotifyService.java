/*
 * Runs a foreground service that checks a REST endpoint every 20 seconds for messages addressed to
 * the current user and posts a notification for each new one. start passes the server base URL,
 * key and user name as extras; onStartCommand merges them with the copies stored in the
 * "zjh_notify" preferences, creates the channels, goes foreground and starts one worker thread
 * guarded by the running flag. The worker fixes a starting message id first, then calls
 * pollNewMessages, which uses fetchJsonArray and stores the highest id seen in "last_msg_id".
 * onDestroy clears the flag and interrupts the worker.
 */
package com.lorrezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台收好友消息，弹通知。
 */
public class NotifyService extends Service {
  private static final String CH_MSGS = "zjh_msgs";
  /**
   * Message notifications use ids 2000 to 2899, so they never replace this ongoing one.
   */
  private static final int FG_ID = 1001;

  /**
   * Volatile, so the worker thread sees the false written by onDestroy on the main thread.
   */
  public volatile boolean running = false;
  public Thread workerThread;
  public String baseUrl = "";
  public String apiKey = "";
  public String userName = "";

  public static void start(Context c, String base, String key, String me) {
    Intent i = new Intent(c, NotifyService.class);
    i.putExtra("base", base);
    i.putExtra("key", key);
    i.putExtra("me", me);
    try {
      // From Android 8 a service must be started this way to become foreground; onStartCommand
      // then calls startForeground. Any failure to start is only logged.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(c, i);
      } else {
        c.startService(i);
      }
    } catch (Throwable t) {
      Log.w("ZJHNotify", "起步失败 " + t);
    }
  }

  public static void stop(Context c) {
    try { c.stopService(new Intent(c, NotifyService.class)); } catch (Throwable ignored) {}
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intent 有给值就用 intent 的，否则用上次存下的
    if (intent != null) {
      String b = intent.getStringExtra("base");
      String k = intent.getStringExtra("key");
      String m = intent.getStringExtra("me");
      // The base URL is taken only when non-empty, while key and name accept empty strings; empty
      // values are refilled from preferences below.
      if (b != null && b.length() > 0) baseUrl = b;
      if (k != null) apiKey = k;
      if (m != null) userName = m;
    }
    // After a START_STICKY restart the intent is null, so these stored values are the only source
    // of settings.
    if (baseUrl == null || baseUrl.length() == 0) baseUrl = getPrefs().getString("base", "");
    if (apiKey == null || apiKey.length() == 0) apiKey = getPrefs().getString("key", "");
    if (userName == null || userName.length() == 0) userName = getPrefs().getString("me", "");
    // 落盘一份，下次没有 intent 时用
    if (baseUrl.length() > 0) getPrefs().edit().putString("base", baseUrl).putString("key", apiKey).putString("me", userName).apply();

    // 建通知频道（Android 8+ 强制要有）
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        try {
          // 常驻前台通知用的最低重要性频道
          NotificationChannel live = new NotificationChannel("zjh_live", "后台接收消息",
              NotificationManager.IMPORTANCE_MIN);
          live.setShowBadge(false);
          live.setDescription("软件退到后台时替你收好友消息，不打扰。");
          // Creating a channel that already exists updates only its name and description, so
          // repeating this on each start keeps the user's channel settings.
          nm.createNotificationChannel(live);
          NotificationChannel msgs = new NotificationChannel(CH_MSGS, "好友消息",
              NotificationManager.IMPORTANCE_HIGH);
          msgs.setDescription("好友发来的消息、组队邀请。");
          msgs.enableVibration(true);
          nm.createNotificationChannel(msgs);
        } catch (Throwable ignored) {}
      }
    }

    // startForeground 失败只记日志
    try {
      startForeground(FG_ID, buildForegroundNotification());
    } catch (Throwable t) {
      Log.w("ZJHNotify", "前台通知没起起来 " + t);
    }

    // Later start commands only refresh the fields; the flag prevents a second worker, and the
    // running worker reads the updated fields on its next cycle.
    if (!running) {
      running = true;
      workerThread = new Thread(new Runnable() {
        @Override public void run() {
          initLastMessageId();
          while (running) {
            try {
              // 有网才去拉消息；查不到网络状态时照常拉
              if (!userName.isEmpty()) {
                boolean netOk = true;
                try {
                  ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                  if (cm != null) {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    // netOk stays true when the service is unavailable or the lookup throws.
                    netOk = (ni != null && ni.isConnected());
                  }
                } catch (Throwable ignored) {}
                if (netOk) pollNewMessages();
              }
            } catch (Throwable t) {
              Log.w("ZJHNotify", "查消息出错：" + t);
            }
            // An interrupt from onDestroy breaks the loop here; if it lands during a request, the
            // interrupted status makes this sleep throw at once.
            try { Thread.sleep(20000); } catch (InterruptedException e) { break; }
          }
        }
      }, "zjh-notify");
      workerThread.setDaemon(true);
      workerThread.start();
    }
    return START_STICKY; // 被系统杀了会自动拉回来
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onDestroy() {
    running = false;
    if (workerThread != null) { workerThread.interrupt(); workerThread = null; }
    super.onDestroy();
  }

  /** 常驻前台通知，最低优先级，点开回到 App。
   */
  public final Notification buildForegroundNotification() {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      b = new Notification.Builder(this, "zjh_live");
    } else {
      b = new Notification.Builder(this);
    }
    b.setContentTitle("华生乐园").setContentText("正在替你接收好友消息")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setOngoing(true).setShowWhen(false)
        .setContentIntent(buildContentIntent(0));
    b.setPriority(Notification.PRIORITY_MIN);
    return b.build();
  }

  public final void showMessageNotification(String fromName, String text, int msgId) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    try {
      Notification.Builder b;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        b = new Notification.Builder(this, CH_MSGS);
      } else {
        b = new Notification.Builder(this);
      }
      // Text longer than 80 characters is cut to 80 plus an ellipsis; on Android 7+ the expanded
      // style below shows the full text.
      b.setContentTitle(fromName)
          .setContentText(text.length() > 80 ? text.substring(0, 80) + "…" : text)
          .setSmallIcon(android.R.drawable.stat_notify_chat)
          .setAutoCancel(true)
          .setContentIntent(buildContentIntent(2000 + (msgId % 900)));
      b.setPriority(Notification.PRIORITY_HIGH);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        b.setStyle(new Notification.BigTextStyle().bigText(text));
      }
      // The id 2000 + msgId % 900 stays within 2000 to 2899 for positive ids, so message 1234 uses
      // 2334, and message 2134 later replaces it. The same number is the PendingIntent request
      // code.
      nm.notify(2000 + (msgId % 900), b.build());
    } catch (Throwable t) {
      Log.w("ZJHNotify", "弹通知失败 " + t);
    }
  }

  public final PendingIntent buildContentIntent(int reqCode) {
    Intent launch = new Intent(this, MainActivity.class);
    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    launch.putExtra("fromNotify", reqCode);
    // Extras do not make PendingIntents distinct, so the request code separates them and
    // UPDATE_CURRENT refreshes the "fromNotify" extra on one that already exists.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getActivity(this, reqCode, launch, flags);
  }

  public final SharedPreferences getPrefs() {
    return getSharedPreferences("zjh_notify", MODE_PRIVATE);
  }

  /** 起步时把"消息起点"定在当前最新一条，历史消息不再弹。
   */
  public final void initLastMessageId() {
    try {
      SharedPreferences sp = getPrefs();
      int lastId = sp.getInt("last_msg_id", 0);
      // 0 without "msg_start_set" means no start point yet; a failed query leaves it so and the
      // next poll tries again. If the server has no messages, the start point is 0.
      if (lastId > 0 || sp.getBoolean("msg_start_set", false)) return; // 已有记录，增量就行

      String name = userName == null ? "" : userName;
      String encoded;
      try {
        encoded = URLEncoder.encode(name, "UTF-8");
      } catch (Exception ex) {
        encoded = name;
      }
      // Asks only for the newest message id addressed to the user. If that is 57, later polls ask
      // for id greater than 57, so messages up to 57 never raise a notification.
      String q = "messages?select=id&to_name=eq." + encoded + "&order=id.desc&limit=1";
      JSONArray arr = fetchJsonArray(q);
      if (arr != null && arr.length() > 0) {
        JSONObject o = arr.getJSONObject(0);
        lastId = o.optInt("id", 0);
        sp.edit().putInt("last_msg_id", lastId).apply();
      }
      // A null result means the request failed, so the flag stays unset and the next poll retries.
      // An empty array sets the flag with id 0, and polling starts from the first message.
      if (arr != null) sp.edit().putBoolean("msg_start_set", true).apply();
    } catch (Throwable ignored) {}
  }

  /** 拉增量消息，比 lastId 大的全弹通知，然后记下最新 id。 */
  public final void pollNewMessages() {
    SharedPreferences sp = getPrefs();
    int lastId = sp.getInt("last_msg_id", 0);
    // While no starting point exists, this cycle only retries initialisation and posts nothing.
    if (lastId <= 0 && !sp.getBoolean("msg_start_set", false)) { initLastMessageId(); return; } // 还没有起点，先定起点

    String name = userName == null ? "" : userName;
    String encoded;
    try {
      encoded = URLEncoder.encode(name, "UTF-8");
    } catch (Exception ex) {
      encoded = name;
    }
    String q = "messages?select=id,from_name,text,kind&to_name=eq." + encoded +
        "&id=gt." + lastId + "&order=id.asc&limit=20";
    JSONArray arr = fetchJsonArray(q);
    if (arr == null || arr.length() == 0) return;

    int newestId = lastId;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.optJSONObject(i);
      if (o == null) continue;
      int mid = o.optInt("id", 0);
      if (mid > newestId) newestId = mid;
      String from = o.optString("from_name", "好友");
      String txt = o.optString("text", "");
      String kind = o.optString("kind", "chat");

      // Entries with a missing id read as 0 and are skipped, as is anything not above the stored
      // id.
      if (mid > lastId) {
        if ("room".equals(kind) || "invite".equals(kind)) {
          String inv = txt.length() > 0 ? txt : "邀请你打一局";
          showMessageNotification(from, inv, mid);
        } else {
          String body = txt.length() > 0 ? txt : "给你发了一条消息";
          showMessageNotification(from, body, mid);
        }
      }
    }
    // Reached only when the server returned entries; newestId is their largest id, or lastId if
    // none was larger.
    sp.edit().putInt("last_msg_id", newestId).apply();
  }

  /** GET baseUrl 下 /rest/v1/ 的 endpoint，返回 JSONArray（失败返回 null）。 */
  public final JSONArray fetchJsonArray(String endpoint) {
    HttpURLConnection conn = null;
    try {
      String full = baseUrl.replaceAll("/+$", "") + "/rest/v1/" + endpoint;
      URL url = new URL(full);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(8000);
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept", "application/json");
      // The same key is sent both as the apikey header and as a bearer token.
      if (apiKey != null && apiKey.length() > 0) {
        conn.setRequestProperty("apikey", apiKey);
        conn.setRequestProperty("Authorization", "Bearer " + apiKey);
      }
      int code = conn.getResponseCode();
      // On a non-2xx code the error body is read only to be discarded; the caller sees null.
      InputStream is = (code >= 200 && code < 300)
          ? conn.getInputStream() : conn.getErrorStream();
      if (is == null) return null;
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = br.readLine()) != null) sb.append(line);
      br.close();
      if (code >= 200 && code < 300) {
        // A body that is not a JSON array throws here and ends in the catch below as null.
        return new JSONArray(sb.toString());
      } else {
        Log.w("ZJHNotify", "服务器回 " + code);
        return null;
      }
    } catch (Throwable t) {
      // Any failure, including either 8-second timeout, returns null, which the callers treat as a
      // failed request.
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

}
