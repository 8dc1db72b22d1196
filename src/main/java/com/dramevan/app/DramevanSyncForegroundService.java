/*
 * Runs a foreground service that only shows an ongoing, low-priority notification with an
 * indeterminate bar and a pending-item count. It does no sync work itself. Callers build the start
 * intent with createStartIntent. onStartCommand clamps the count, ensures the channel exists, then
 * calls startForeground, so each new start replaces the notification under the same ID. The
 * service cannot be bound, is not sticky, and removes its notification in onDestroy.
 */
package com.dramevan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class DramevanSyncForegroundService extends Service {
  public static final String ACTION_START = "com.dramevan.app.action.START_SYNC_GUARD";
  private static final String CHANNEL_ID = "dramevan-background-sync";
  private static final int NOTIFICATION_ID = 4107;
  private static final String EXTRA_PENDING_COUNT = "pendingCount";

  /**
   * The count is clamped to at least 1 here and again in onStartCommand, so 0 or a negative value
   * shows as one item.
   */
  public static Intent createStartIntent(Context context, int pendingCount) {
    Intent intent = new Intent(context, DramevanSyncForegroundService.class);
    intent.setAction(ACTION_START);
    intent.putExtra(EXTRA_PENDING_COUNT, Math.max(1, pendingCount));
    return intent;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a missing extra falls back to one item.
    int pendingCount = intent != null ? Math.max(1, intent.getIntExtra(EXTRA_PENDING_COUNT, 1)) : 1;
    // On API 26+ the channel must exist before the notification is posted. The helper returns
    // early when the channel is already there.
    createNotificationChannel();
    // Must run promptly after ContextCompat.startForegroundService, or the system treats the
    // service as failing to enter the foreground.
    startForeground(NOTIFICATION_ID, buildNotification(pendingCount));
    // If the process is killed, the system does not recreate the service, so the web layer has to
    // call start again.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported, and the service is only driven by start and stop intents.
    return null;
  }

  private Notification buildNotification(int pendingCount) {
    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
    Intent openAppIntent = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across restarts. FLAG_IMMUTABLE
    // is required when targeting API 31 and above.
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      0,
      openAppIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    // A count of 1 gets singular text, and any other count is embedded in the plural text, for
    // example 3 gives "3 operaciones pendientes".
    String body = pendingCount == 1
      ? "Protegiendo y sincronizando una venta pendiente."
      : "Protegiendo y sincronizando " + pendingCount + " operaciones pendientes.";

    // Ongoing keeps the user from swiping it away. setProgress(0, 0, true) shows an indeterminate
    // bar. Only-alert-once keeps count updates silent after the first post.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_stat_dramevan_notification)
      .setContentTitle("Sincronizando ventas")
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setContentIntent(contentIntent)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOnlyAlertOnce(true)
      .setOngoing(true)
      .setProgress(0, 0, true)
      .build();
  }

  private void createNotificationChannel() {
    // Channels exist only from API 26, and older versions use the builder's priority instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing channel is left untouched, so repeated starts cost nothing.
    if (notificationManager == null || notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
      return;
    }

    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Sincronizacion en segundo plano",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Mantiene protegidas las ventas locales mientras Dramevan las sincroniza.");
    channel.setShowBadge(false);
    notificationManager.createNotificationChannel(channel);
  }

  @Override
  public void onDestroy() {
    // Removes the notification as the service stops, instead of leaving it detached.
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
