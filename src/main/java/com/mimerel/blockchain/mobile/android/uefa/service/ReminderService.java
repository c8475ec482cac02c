package com.mimerel.blockchain.mobile.android.uefa.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Started service that reminds the user to turn Bluetooth on once the time stored in the session
 * notification time has passed, unless the reminder was already given.
 */
public class ReminderService extends Service {

    private UefaBlockchainApplication application;
    private Context context = null;

    /**
     * Scheduler for bluetooth activation reminder
     */
    private ScheduledExecutorService reminderExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Background services are restricted from API 26, so this one goes to the foreground at
        // creation. Id 2 keeps it apart from the reminder notification, which uses id 1. From API
        // 26 on a notification needs an existing channel, so both channels are created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("reminderService", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("pushNotificationReminder", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            startForeground(2, new NotificationCompat.Builder(this, "reminderService")
                    .setSmallIcon(R.drawable.ic_notification_grey).build());
        }


    }

    /**
     * Each start replaces any running scheduler, so at most one periodic check exists.
     * START_STICKY lets the system recreate the service after it is killed; the intent is not
     * read, so a null one is harmless.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        this.application = (UefaBlockchainApplication) getApplicationContext();

        final SessionPreferences sessionPreferences = new SessionPreferences(getApplicationContext());
        /* shutdown previous reminder scheduler if exist */
        if (reminderExecutor != null) {
            reminderExecutor.shutdownNow();
            AppLogger.logVerbose(getClass(), "reminder service stop!");
        }

        // Once the reminder has been shown, later starts schedule nothing.
        if (!sessionPreferences.isRemembered()) {
            scheduleReminderCheck(sessionPreferences);
        }

        return START_STICKY;
    }

    /**
     * Runs the check right away, then every 30 s (30000 ms). An exception thrown inside the task,
     * for example from a notification time that does not parse, cancels every later run.
     */
    private void scheduleReminderCheck(final SessionPreferences sessionPreferences) {
        this.reminderExecutor = Executors.newSingleThreadScheduledExecutor();
        this.reminderExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // While tickets refresh, the tick is skipped and the check is retried on the next
                // one.
                if (!application.isTicketsRefreshing()) {
                    Date now = new Date();
                    // The notification time is read as epoch milliseconds. With 1700000000000, the
                    // first tick after that instant counts as due.
                    boolean isTime = now.getTime() > Long.parseLong(sessionPreferences.getNotificationTime());
                    if (isTime) {
                        boolean isEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
                        // With Bluetooth already on, nothing is marked, so checking continues
                        // every 30 s.
                        if (isEnabled) {
                            AppLogger.logVerbose(ReminderService.this.getClass(), "We have nearly reacted the event time, but bluetooth is already activated");
                        } else {
                            showNotification(getString(R.string.bluetooth_reminder_msg));
                            // Mark the reminder as shown before stopping, so a restart of the
                            // service does not notify again.
                            sessionPreferences.setRemembered(true);
                            if (reminderExecutor != null) {
                                reminderExecutor.shutdownNow();
                            }
                            AppLogger.logVerbose(ReminderService.this.getClass(), "We have nearly reacted the event time!");
                        }
                    } else {
                        AppLogger.logVerbose(ReminderService.this.getClass(), "Not yet!");
                    }
                }
            }
        }, 0, 30000, TimeUnit.MILLISECONDS);
    }

    /**
     * Swiping the app away stops the checks but not the service. A sticky restart schedules them
     * again if the reminder is still pending.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (reminderExecutor != null) {
            reminderExecutor.shutdownNow();
        }

        AppLogger.logVerbose(getClass(), "reminder service stop by swipe!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (reminderExecutor != null) {
            // A stopped service leaves no check behind.
            reminderExecutor.shutdownNow();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showNotification(String message) {

        Intent bluetoothSetting = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        // FLAG_ONE_SHOT lets this intent open the Bluetooth settings only once.
        PendingIntent pIntent = PendingIntent.getActivity(this, 1, bluetoothSetting,
                PendingIntent.FLAG_ONE_SHOT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder=new NotificationCompat.Builder(this, "pushNotificationReminder")
                .setSound(soundUri)
                .setContentTitle(getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setDefaults(3)
                .setContentIntent(pIntent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon( R.drawable.ic_notification_grey);
        } else {
            builder.setSmallIcon( R.drawable.ic_notification);
        }


        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager nothing is shown, but the caller still marks the reminder as given.
        if (manager != null) {
            manager.notify(1, builder.build());
        }

    }

}
