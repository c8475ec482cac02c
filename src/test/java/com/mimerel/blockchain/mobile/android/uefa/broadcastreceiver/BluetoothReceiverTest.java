package com.mimerel.blockchain.mobile.android.uefa.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.mimerel.blockchain.mobile.android.uefa.service.BeaconService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent serviceStartedOn(int state) {
        shadowOf(app).clearStartedServices(); // the beacon SDK's own, started with the app
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bluetoothTurningOnStartsTheBeaconService() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertNull(serviceStartedOn(BluetoothAdapter.STATE_TURNING_ON));
        assertEquals(BeaconService.class.getName(),
                serviceStartedOn(BluetoothAdapter.STATE_ON).getComponent().getClassName());
    }
}
