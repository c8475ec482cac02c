package com.mimerel.blockchain.mobile.android.uefa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.DecryptedTicketBarcode;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.TransactionQueryTask;
import com.mimerel.blockchain.txapi.phone.TxApi;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private static final String WAKE_UP = "80105be96b112d4c5961";
    private static final String TICKETS = "2bdeb8cec3075e46599f";

    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private BackendServer server;

    @After
    public void stop() {
        server.stop();
        System.clearProperty("uefa.server");
    }

    /** A beacon's advertisement: flags, the Eddystone UUID and a UID frame with this namespace and instance id. */
    private static ScanResult advertisement(String namespace, String instanceId, int rssi) throws Exception {
        byte[] bytes = Hex.decodeHex(("0201060303aafe1716aafe00ee" + namespace + instanceId + "0000").toCharArray());
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(bytes), rssi, 0L);
    }

    private void scan(ScanResult result) {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether this app's process is the foreground one, as the system lists it. */
    private void onTop(boolean onTop) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = onTop ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * With the app in the background a wake-up beacon opens Home; with the app on top a steward too
     * far away is ignored and a turnstile at the same distance unlocks the cached tickets.
     */
    @Test
    public void beaconsWakeTheAppAndUnlockTheTicketsOfTheirEvent() throws Exception {
        server = ServerSession.start();
        ServerSession.register(app, "+33612345678", "pass-1");
        ServerSession.logIn(app, "+33612345678", "pass-1");
        SessionPreferences prefs = new SessionPreferences(app);
        prefs.setCustomerToken(new TransactionQueryTask(app, "+33612345678", TxApi.listTickets(prefs.getUserId()),
                response -> { }).execute().get().getContent());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("beaconDeviceType"));
            }
        };
        IntentFilter filter = new IntentFilter("UPDATE_RSSI_ACTION");
        filter.addAction("BEACON_DETECT_ACTION");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        onTop(false);
        Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);

        scan(advertisement(WAKE_UP, "000000000001", -70));
        assertEquals(List.of("UPDATE_RSSI_ACTION null"), broadcasts);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        onTop(true);
        scan(advertisement(TICKETS, "00000167e101", -95)); // steward 1 of event 1, PIN 26593
        assertTrue(app.getDecryptedTicketBarcodeDao2().loadAll().isEmpty());
        scan(advertisement(TICKETS, "01000167e103", -95)); // turnstile 3
        List<DecryptedTicketBarcode> rows = app.getDecryptedTicketBarcodeDao2().loadAll();
        assertEquals("1001 4006381333931 TURNSTILE-3 12", rows.get(0).getTicketId() + " "
                + rows.get(0).getDecryptedBarcode() + " " + rows.get(0).getChannel() + " " + rows.get(0).getGateNumber());
        assertEquals("1002 0012345678905", rows.get(1).getTicketId() + " " + rows.get(1).getDecryptedBarcode());
        assertEquals(2, app.getLogDao2().loadAll().size());
        assertEquals(List.of("UPDATE_RSSI_ACTION null", "UPDATE_RSSI_ACTION null", "UPDATE_RSSI_ACTION null",
                "BEACON_DETECT_ACTION TURNSTILE"), broadcasts);
    }
}
