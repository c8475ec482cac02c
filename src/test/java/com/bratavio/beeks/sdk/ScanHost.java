package com.bratavio.beeks.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.bratavio.beeks.sdk.beacon2.BeaconRegistry;
import com.bratavio.beeks.sdk.util.BeaconConfigurationService;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.beeks.sdk.util.BeaconScanService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the SDK's scan job under Robolectric: binds the SDK's services to their
 * real binders and plays the Bluetooth side, delivering advertisements as a beacon would.
 */
public final class ScanHost {
    public static final String ADDRESS = "00:11:22:33:44:55";
    // Eddystone-UID: TX -18 dBm at 0 m, namespace 2bdeb8cec3075e46599f, instance 010203040506
    public static final String UID = "02 01 06 03 03 AA FE 17 16 AA FE 00 EE 2B DE B8 CE C3 07 5E 46 59 9F 01 02 03 04 05 06 00 00";

    private ScanHost() {
    }

    /** Fresh process-wide SDK state, Bluetooth on, and both services bound to their binders. */
    public static Application start() {
        ReflectionHelpers.setStaticField(BeaconManager.class, "instance", null);
        BeaconRegistry.getInstance().getBeacons().clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        bind(app, BeaconScanService.class);
        bind(app, BeaconConfigurationService.class);
        return app;
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Intent intent = new Intent(app, type);
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
    }

    /** Runs what the SDK posted, then hands the advertisement to every active LE scan. */
    public static void advertise(String address, String hex, int rssi) {
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanRecord record = ScanRecord.parseFromBytes(bytes(hex));
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(address), record, rssi, 0L));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static byte[] bytes(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] data = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            data[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return data;
    }
}
