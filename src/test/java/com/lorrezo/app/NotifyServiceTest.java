package com.lorrezo.app;

import static com.lorrezo.app.TestSupport.await;
import static com.lorrezo.app.TestSupport.bridge;
import static com.lorrezo.app.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Friend-message notifications, against the REST stand-in started as the README starts it. */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {
  private static final String KEY = "test-key";

  private Process server;
  private File messages;
  private String base;

  @Before
  public void startServer() throws Exception {
    messages = File.createTempFile("messages", ".tsv");
    append("1\tann\tme\tchat\told", "2\tbob\tother\tchat\tnot yours", "3\tann\tme\tchat\tnewest");
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/rest/MessagesServer.java",
        String.valueOf(port), messages.getPath(), KEY).redirectErrorStream(true).start();
    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // "listening"
    base = "http://127.0.0.1:" + port + "/";
  }

  @After
  public void stopServer() {
    server.destroy();
    messages.delete();
  }

  @Test
  public void startsFromNewestAndNotifiesNewerMessagesToTheUser() throws Exception {
    ServiceController<NotifyService> controller = start(KEY);
    NotifyService service = controller.get();
    await(() -> lastId() == 3 && sleeping(service));
    assertTrue(messageNotifications().isEmpty());
    append("4\tcat\tme\tchat\thello", "5\tdan\tother\tchat\tnot yours", "6\teve\tme\tinvite\t");
    service.pollNewMessages();
    Map<Integer, Notification> shown = messageNotifications();
    assertEquals("[2004, 2006]", shown.keySet().toString());
    assertEquals("cat", shown.get(2004).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("hello", shown.get(2004).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals("邀请你打一局", shown.get(2006).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(6, lastId());
    controller.destroy();
  }

  @Test
  public void restartWithoutIntentGoesOnFromSavedSettings() throws Exception {
    ServiceController<NotifyService> first = start(KEY);
    await(() -> lastId() == 3 && sleeping(first.get()));
    first.destroy();
    append("4\tcat\tme\tchat\tafter restart");
    ServiceController<NotifyService> again = Robolectric.buildService(NotifyService.class).create();
    NotifyService service = again.get();
    service.onStartCommand(null, 0, 2);
    assertEquals(base + "|" + KEY + "|me", service.baseUrl + "|" + service.apiKey + "|" + service.userName);
    await(() -> messageNotifications().containsKey(2004));
    assertEquals(4, lastId());
    again.destroy();
  }

  @Test
  public void wrongKeyShowsAndStoresNothing() throws Exception {
    ServiceController<NotifyService> controller = start("wrong");
    await(() -> sleeping(controller.get()));
    append("4\tcat\tme\tchat\thello");
    controller.get().pollNewMessages();
    assertEquals(0, lastId());
    assertTrue(messageNotifications().isEmpty());
    controller.destroy();
  }

  @Test
  public void bridgeStartsAndStopsTheForegroundService() {
    MainActivity.JsBridge bridge = bridge(startApp());
    bridge.startNotify(base, KEY, "me");
    Application app = RuntimeEnvironment.getApplication();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(NotifyService.class.getName(), started.getComponent().getClassName());
    assertEquals(base + "|" + KEY + "|me", started.getStringExtra("base") + "|" + started.getStringExtra("key")
        + "|" + started.getStringExtra("me"));
    bridge.stopNotify();
    assertEquals(NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  private ServiceController<NotifyService> start(String key) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotifyService.class)
        .putExtra("base", base).putExtra("key", key).putExtra("me", "me");
    return Robolectric.buildService(NotifyService.class, intent).create().startCommand(0, 1);
  }

  private void append(String... lines) throws Exception {
    Files.write(messages.toPath(), (String.join("\n", lines) + "\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
  }

  private static boolean sleeping(NotifyService service) {
    return service.workerThread.getState() == Thread.State.TIMED_WAITING;
  }

  private static int lastId() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("zjh_notify", Context.MODE_PRIVATE)
        .getInt("last_msg_id", 0);
  }

  private static Map<Integer, Notification> messageNotifications() {
    NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    Map<Integer, Notification> shown = new TreeMap<>();
    for (int id = 2000; id < 2900; id++) {
      Notification n = shadowOf(nm).getNotification(id);
      if (n != null) shown.put(id, n);
    }
    return shown;
  }
}
