package com.bratavio.beeks.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bratavio.beeks.sdk.util.GattCommandThread;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.Set;

import beacon.BeaconDevice;

/**
 * The host's part for the SDK's configuration jobs: Robolectric's GATT shadows carry the SDK's
 * link to the beacon stand-in, and the main looper runs while the SDK's command thread works.
 */
public final class GattHost {
    public interface Condition {
        boolean holds() throws Exception;
    }

    private GattHost() {
    }

    /** A bonded device whose GATT link reaches the beacon, connected shortly after it is asked. */
    public static BluetoothDevice device(BeaconDevice beacon) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ScanHost.ADDRESS);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            beacon.getServices().forEach(link::addDiscoverableService);
            link.setGattCallback(beacon.attach(link.getGattCallback()));
            new Handler(Looper.getMainLooper()).postDelayed(gatt::connect, 50);
        });
        return device;
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void await(Condition condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.holds(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.holds());
    }

    /** Ends the command threads a test left running. */
    public static void stop() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GattCommandThread) {
                thread.interrupt();
            }
        }
    }
}
