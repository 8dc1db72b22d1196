/*
 * Runs the file-operation and sync foreground services the way the system would after their
 * plugins ask for them. It checks the notification each service posts, how a repeated start
 * updates the running service, and that stopping removes the notification. Robolectric records the
 * plugins' start requests rather than running them, so startService builds the requested service
 * from the recorded intent. The file-operation test also advances the main looper clock to check
 * the service's self-stop timer.
 */
package com.dramevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class ForegroundGuardsTest {
  private final Application application = RuntimeEnvironment.getApplication();

  @Test
  public void fileOperationGuardShowsItsNotificationAndStopsAfterFifteenMinutes() throws Exception {
    MainActivity main = WebLayer.launch().get();
    JSONObject started = WebLayer.answer(WebLayer.call(main, "DramevanFileOperationGuard", "start",
      new JSONObject().put("title", "Reporte\n\n\tmensual").put("body", ""))).getJSONObject("data");
    assertTrue(started.getBoolean("active"));
    ServiceController<DramevanFileOperationForegroundService> service =
      startService(DramevanFileOperationForegroundService.class);

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(4112, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("dramevan-file-operations", notification.getChannelId());
    assertEquals("Reporte mensual", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Dramevan continuara preparando el archivo mientras usas otras aplicaciones.",
      notification.extras.getString(Notification.EXTRA_TEXT));
    assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Exactly one notification is posted: the service's foreground one.
    assertEquals(1, shadowOf(notifications()).size());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    WebLayer.answer(WebLayer.call(main, "DramevanFileOperationGuard", "start", new JSONObject().put("title", "Otro")));
    // The second start's intent goes to the existing service instance as start id 2, as the system
    // would deliver it to a running service.
    service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    // Twenty minutes after the first start but ten after the second, the service is still running,
    // so each start restarts the fifteen-minute timer.
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
    // Fifteen minutes after the second start, the service stops itself and its notification is
    // gone.
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertEquals(0, shadowOf(notifications()).size());

    WebLayer.answer(WebLayer.call(main, "DramevanFileOperationGuard", "start", null));
    service = startService(DramevanFileOperationForegroundService.class);
    assertFalse(WebLayer.answer(WebLayer.call(main, "DramevanFileOperationGuard", "stop", null))
      .getJSONObject("data").getBoolean("active"));
    // Robolectric only records the stop request, so the test destroys the service itself before
    // checking the notification.
    assertEquals(DramevanFileOperationForegroundService.class.getName(),
      shadowOf(application).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals(0, shadowOf(notifications()).size());
  }

  @Test
  public void syncGuardCountsPendingOperations() throws Exception {
    MainActivity main = WebLayer.launch().get();
    WebLayer.answer(WebLayer.call(main, "DramevanSyncGuard", "start", new JSONObject().put("pendingCount", 3)));
    ServiceController<DramevanSyncForegroundService> service = startService(DramevanSyncForegroundService.class);
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("dramevan-background-sync", notification.getChannelId());
    // Three pending operations give the plural wording with the count in it.
    assertEquals("Protegiendo y sincronizando 3 operaciones pendientes.", notification.extras.getString(Notification.EXTRA_TEXT));

    JSONObject raised = WebLayer.answer(WebLayer.call(main, "DramevanSyncGuard", "start",
      new JSONObject().put("pendingCount", 0))).getJSONObject("data");
    // A pending count of 0 is raised to 1 in the answer, and the text switches to the singular
    // wording.
    assertEquals(1, raised.getInt("pendingCount"));
    service.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
    assertEquals("Protegiendo y sincronizando una venta pendiente.",
      shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

    WebLayer.answer(WebLayer.call(main, "DramevanSyncGuard", "stop", null));
    assertEquals(DramevanSyncForegroundService.class.getName(),
      shadowOf(application).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals(0, shadowOf(notifications()).size());
  }

  /** Plays the system: runs the service that the plugin asked to start in the foreground. */
  private <T extends Service> ServiceController<T> startService(Class<T> type) {
    Intent intent = shadowOf(application).getNextStartedService();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    // Calling create and then startCommand with start id 1 is the order in which the system runs a
    // freshly started service.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1);
  }

  private NotificationManager notifications() {
    return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
