/*
 * Keeps the app in the foreground with an ongoing, indeterminate-progress notification while a
 * file is generated. Callers build the start intent with createStartIntent. Each onStartCommand
 * posts the notification through startForeground and restarts a 15-minute timer, after which
 * stopOperation removes the notification and stops the service. Title and body pass through
 * cleanText both when the intent is built and when it is read, so a null intent or missing extras
 * still show the default text.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class DramevanFileOperationForegroundService extends Service {
    public static final String ACTION_START = "com.dramevan.app.action.START_FILE_OPERATION";

    private static final String CHANNEL_ID = "dramevan-file-operations";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";
    private static final int NOTIFICATION_ID = 4112;
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long MAX_OPERATION_DURATION_MS = 15 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The same Runnable instance is used every time, so removeCallbacks can cancel an earlier
     * post.
     */
    private final Runnable timeout = this::stopOperation;

    public static Intent createStartIntent(Context context, String title, String body) {
        Intent intent = new Intent(context, DramevanFileOperationForegroundService.class);
        intent.setAction(ACTION_START);
        intent.putExtra(EXTRA_TITLE, cleanText(title, "Generando archivo"));
        intent.putExtra(
            EXTRA_BODY,
            cleanText(
                body,
                "Dramevan continuara preparando el archivo mientras usas otras aplicaciones."
            )
        );
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : "";
        String body = intent != null ? intent.getStringExtra(EXTRA_BODY) : "";
        // The channel has to exist before the notification is posted on Android 8 and newer.
        createNotificationChannel();
        startForeground(
            NOTIFICATION_ID,
            buildNotification(
                cleanText(title, "Generando archivo"),
                cleanText(
                    body,
                    "Dramevan continuara preparando el archivo mientras usas otras aplicaciones."
                )
            )
        );
        // Cancels any earlier timer before reposting, so the limit counts from the latest start.
        // Starts at minute 0 and minute 10 keep the service until minute 25.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, MAX_OPERATION_DURATION_MS);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String title, String body) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and newer. UPDATE_CURRENT
        // refreshes an existing PendingIntent with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_dramevan_notification)
            .setContentTitle(title)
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early when the channel already exists, so it is created only once.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Archivos en proceso",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Mantiene protegida la generacion de archivos de Dramevan en segundo plano.");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void stopOperation() {
        handler.removeCallbacks(timeout);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * "  Informe\n\tmensual " becomes "Informe mensual". Null or blank input takes the fallback,
     * and text longer than 180 characters is cut to its first 180.
     */
    private static String cleanText(String value, String fallback) {
        String text = String.valueOf(value == null ? "" : value).replaceAll("[\\r\\n\\t]+", " ").trim();
        if (text.isEmpty()) text = fallback;
        return text.length() > 180 ? text.substring(0, 180) : text;
    }

    @Override
    public void onDestroy() {
        // Removes the pending timeout so it doesn't fire after the service is destroyed.
        handler.removeCallbacks(timeout);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
