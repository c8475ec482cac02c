package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcode;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.service.BeaconService;
import com.mimerel.blockchain.mobile.android.uefa.task.QrCodeBitmapTask;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/**
 * Ticket activation with Ada's two event-1 tickets from the replacement server: the beacons' instance
 * ids follow BeaconParser (type, event 1, the event's PIN 26593 = 0x67e1, device number).
 */
@RunWith(RobolectricTestRunner.class)
public class TicketActivationTest {

    private static final String WAKE_UP = "80105be96b112d4c5961";
    private static final String TICKETS = "2bdeb8cec3075e46599f";
    private static final String STEWARD_1 = "00000167e101";
    private static final String TURNSTILE_3 = "01000167e103";

    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    private final SessionPreferences prefs = new SessionPreferences(app);
    private BackendServer server;
    private HomeActivity home;

    @Before
    public void signIn() throws Exception {
        server = ServerSession.start();
        ServerSession.register(app, "+33612345678", "pass-1");
        ServerSession.logIn(app, "+33612345678", "pass-1");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("uefa.server");
    }

    /** Home with My tickets listed from the server, as the network coming up makes it refresh. */
    private void openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of ticket page i of My tickets. */
    private View page(int i) {
        Fragment tickets = home.getSupportFragmentManager().getFragments().get(0);
        return tickets.getChildFragmentManager().getFragments().get(i).getView();
    }

    private String text(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    /** Whether this app's process is the foreground one, as the system lists it. */
    private void onTop(boolean onTop) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = onTop ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /** A beacon's advertisement (flags, the Eddystone UUID, a UID frame) received at this RSSI. */
    private void scan(String namespace, String instanceId, int rssi) throws Exception {
        byte[] bytes = Hex.decodeHex(("0201060303aafe1716aafe00ee" + namespace + instanceId + "0000").toCharArray());
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(bytes), rssi, 0L);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The unlock screen My tickets started, opened and closed again with the result it sets. */
    private Activity unlockScreen() {
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity unlock = Robolectric.buildActivity(UnlockTicketActivity.class, started).setup().get();
        unlock.findViewById(R.id.clickable_zone).performClick();
        shadowOf(home).receiveResult(started, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return unlock;
    }

    @Test
    public void aWakeUpBeaconOpensHomeWhileTheAppIsInTheBackground() throws Exception {
        onTop(false);
        Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        scan(WAKE_UP, "000000000001", -70);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs.isWaitingFlag());
    }

    /**
     * Started again while it scans, as the Bluetooth receiver does, the service keeps one scan; it
     * runs in the foreground with a notification the system takes (a small icon and a channel).
     */
    @Test
    public void aServiceStartedTwiceScansOnceInTheForeground() {
        BeaconService service = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1).startCommand(0, 2).get();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(foreground.getChannelId()));
    }

    /**
     * A steward too far away is ignored; a turnstile at the same distance unlocks the tickets and
     * shows its gate; the ticket page then shows the QR code and the barcode; a steward later finds
     * them already activated by the turnstile, and a steward of another event shows the failure screen.
     */
    @Test
    public void aBeaconInRangeUnlocksTheTicketsOfItsEvent() throws Exception {
        onTop(true);
        openHome();
        Intent started = shadowOf(app).getNextStartedService();
        while (!BeaconService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(BeaconService.class, started).create().startCommand(0, 1);

        scan(TICKETS, STEWARD_1, -95);
        assertTrue(app.getDecryptedTicketBarcodeDao().loadAll().isEmpty());
        scan(TICKETS, TURNSTILE_3, -95);
        List<DecryptedTicketBarcode> rows = app.getDecryptedTicketBarcodeDao().loadAll();
        assertEquals("1001 4006381333931 TURNSTILE-3", rows.get(0).getTicketId() + " "
                + rows.get(0).getDecryptedBarcode() + " " + rows.get(0).getChannel());
        assertEquals("1002 0012345678905", rows.get(1).getTicketId() + " " + rows.get(1).getDecryptedBarcode());
        assertEquals(2, app.getLogDao().loadAll().size());
        assertEquals("12", ((TextView) unlockScreen().findViewById(R.id.ticket_approach_gate)).getText().toString());
        assertEquals(View.VISIBLE, page(0).findViewWithTag("barcode_container").getVisibility());
        assertEquals("4006 3813 3393 1", text(page(0), "barcode_number"));
        assertNotNull(((ImageView) page(0).findViewWithTag("barcode")).getDrawable());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scan(TICKETS, STEWARD_1, -60);
        Activity already = unlockScreen();
        assertEquals("TURNSTILE-3", ((TextView) already.findViewById(R.id.channel_activated)).getText().toString());
        assertTrue(((TextView) already.findViewById(R.id.time_activated)).getText().toString().contains("sec(s)"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        scan(TICKETS, "00000267e101", -60); // a steward of event 2, where Ada has no ticket
        assertTrue(ShadowView.innerText(unlockScreen().findViewById(R.id.clickable_zone)).contains(app.getString(R.string.unlock_fail)));
    }

    /** On a low-density screen a long barcode's QR code is wider than 30 mm, and drawn whole. */
    @Test
    @Config(qualifiers = "ldpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongBarcodeOnALowDensityScreenGetsItsQrCode() {
        Bitmap[] drawn = new Bitmap[1];
        new QrCodeBitmapTask(app, "1".repeat(2500), bitmap -> drawn[0] = bitmap).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawn[0].getWidth() > 142);
    }

    /** The already-activated screen tells of the active ticket, not of a failed one (another event's) stored first. */
    @Test
    public void theAlreadyActivatedScreenTellsOfTheActiveTicket() {
        app.getDecryptedTicketBarcodeDao().insertInTx(
                new DecryptedTicketBarcode(null, "2001", "1", 2, "STEWARD-1", "7", false, false, true, prefs.getUserId(), new Date(0)),
                new DecryptedTicketBarcode(null, "1001", "2", 1, "TURNSTILE-3", "12", false, true, false, prefs.getUserId(), new Date()));
        Activity already = Robolectric.buildActivity(UnlockTicketActivity.class, new Intent(app, UnlockTicketActivity.class)
                .putExtra("beaconDeviceType", "STEWARD")).setup().get();
        assertEquals("TURNSTILE-3", ((TextView) already.findViewById(R.id.channel_activated)).getText().toString());
    }

    /**
     * Three taps on the ticket icon on the event day, the dialog's unlock: both event-1 tickets are
     * decrypted on the manual channel. On the activated ticket a wrong PIN changes nothing; the
     * code's hiding PIN deletes the ticket's decrypted row.
     */
    @Test
    public void manualActivationOnTheEventDayAndHidingTheBarcodeAgain() throws Exception {
        prefs.setUnlockTime(String.valueOf(System.currentTimeMillis()));
        openHome();
        for (int i = 0; i < 3; i++) {
            page(0).findViewWithTag("ticket_icon").performClick();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.unlock_barcode_edit_text).getVisibility());
        dialog.findViewById(R.id.warning_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) unlockScreen().findViewById(R.id.number_unlocked_barcode)).getText().toString());
        List<DecryptedTicketBarcode> rows = app.getDecryptedTicketBarcodeDao().loadAll();
        assertEquals("1001 4006381333931 Manual activation", rows.get(0).getTicketId() + " "
                + rows.get(0).getDecryptedBarcode() + " " + rows.get(0).getChannel());
        assertEquals("0012 3456 7890 5", text(page(1), "barcode_number"));

        for (String pin : new String[]{"12345", "58654"}) {
            for (int i = 0; i < 3; i++) {
                page(0).findViewWithTag("ticket_icon").performClick();
            }
            dialog = ShadowDialog.getLatestDialog();
            EditText pinField = dialog.findViewById(R.id.unlock_barcode_edit_text);
            assertEquals(View.VISIBLE, pinField.getVisibility());
            pinField.setText(pin);
            dialog.findViewById(R.id.warning_icon).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pin.equals("12345") ? 2 : 1, app.getDecryptedTicketBarcodeDao().loadAll().size());
        }
        assertEquals("1002", app.getDecryptedTicketBarcodeDao().loadAll().get(0).getTicketId());
    }
}
