/*
 * Tests ReminderService, started by a receiver when BOOT_COMPLETED arrives, and the Bluetooth
 * reminder it posts as notification 1 once the stored notification time has passed. boot()
 * delivers the broadcast, skips services started for other reasons, and builds the reminder
 * service from the intent it was started with. The first test checks the foreground and reminder
 * notifications, then boots a second time and expects nothing new. The second test destroys the
 * service before the reminder is due.
 */
package com.mimerel.blockchain.mobile.android.uefa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.notification.FCMPushReceiverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Robolectric's view of the manager, used to read posted notifications by id.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** The system delivers BOOT_COMPLETED; the service the receiver starts is then run. */
    private ReminderService boot() {
        shadowOf(app).clearStartedServices(); // the beacon SDK's own, started with the app
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Started services come off this queue in start order, so the push service, if it was
        // started first, has to be skipped.
        Intent started = shadowOf(app).getNextStartedService();
        if (FCMPushReceiverService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService(); // the push token, issued meanwhile
        }
        assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
        // Building from the intent the receiver used keeps whatever extras it set.
        return Robolectric.buildService(ReminderService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void afterBootAPassedNotificationTimeWithBluetoothOffRemindsOnce() throws Exception {
        SessionPreferences session = new SessionPreferences(app);
        // One minute in the past, stored as a string of milliseconds, so the reminder is already
        // due.
        session.setNotificationTime(String.valueOf(System.currentTimeMillis() - 60000));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // In the foreground with a notification the system takes: a small icon and a channel.
        Notification foreground = shadowOf(boot()).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        assertNotNull(manager.getNotificationChannel(foreground.getChannelId()));
        // Up to 500 rounds of 10 ms, 5 s in all, for the session's remembered flag, which the test
        // takes as the sign that the reminder has been posted.
        for (int i = 0; i < 500 && !session.isRemembered(); i++) {
            Thread.sleep(10);
        }
        // Id 1 is the reminder; the foreground notification is read on its own above.
        Notification reminder = notifications.getNotification(1);
        assertEquals(app.getString(R.string.bluetooth_reminder_msg),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the reminder opens the system Bluetooth settings.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(reminder.contentIntent).getSavedIntent().getAction());
        assertNotNull(manager.getNotificationChannel(reminder.getChannelId()));

        // Cancelled so the check after the second boot only sees a newly posted reminder.
        manager.cancel(1);
        boot();
        // Gives the second service 300 ms to act before checking that nothing was posted.
        Thread.sleep(300);
        assertNull(notifications.getNotification(1));
    }

    /** Stopped before the reminder time, the service reminds no more (its next check comes 30 s later). */
    @Test
    public void aStoppedServiceRemindsNoMore() throws Exception {
        // Due 5 s from now; with the service destroyed at once, the 31 s sleep below covers both
        // the due time and the next check 30 s later.
        new SessionPreferences(app).setNotificationTime(String.valueOf(System.currentTimeMillis() + 5000));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Started directly with its default intent here, not through the boot receiver.
        Robolectric.buildService(ReminderService.class).create().startCommand(0, 1).destroy();
        Thread.sleep(31000);
        assertNull(notifications.getNotification(1));
    }
}
