/*
 * Tests BeaconScanner against advertisements that ScanHost injects into Robolectric's Bluetooth.
 * setUp creates a scanner watching Eddystone UID frames, registers a consumer and starts scanning.
 * ScanHost.advertise then delivers a frame at once, so results can be checked right after the
 * call. A BeaconConsumer records first sightings and Bluetooth-off notices, while a
 * BeaconEventListener attached to one reported beacon records RSSI, range, found and lost events.
 * The scanner's beacon registry, keyed by address, decides whether a sighting is new.
 */
package com.bratavio.beeks.sdk.util;

import static com.bratavio.beeks.sdk.ScanHost.ADDRESS;
import static com.bratavio.beeks.sdk.ScanHost.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.bratavio.beeks.sdk.ScanHost;
import com.bratavio.beeks.sdk.beacon.BeaconRegion;
import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.beacon2.Beacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneTlmBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon;
import com.bratavio.beeks.sdk.e.BeaconConsumer;
import com.bratavio.beeks.sdk.e.BeaconEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The SDK is a library: a plain Application hosts it
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeaconScannerTest {
    // TLM from the same device: battery 3000 mV, 25.5 °C, 10 frames sent, 100 s up
    private static final String TLM = "02 01 06 03 03 AA FE 11 16 AA FE 20 00 0B B8 19 80 00 00 00 0A 00 00 00 64";

    /**
     * Beacons the consumer was given, one entry per first sighting of a device or of a nested
     * frame type.
     */
    private final List<Beacon> reported = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Counts onStopped calls, which the scanner makes when Bluetooth is off.
     */
    private int bluetoothOff;
    private BeaconScanner scanner;

    private final BeaconConsumer consumer = new BeaconConsumer() {
        @Override
        public void onBeacon(Beacon beacon) {
            reported.add(beacon);
        }

        @Override
        public void onStopped() {
            bluetoothOff++;
        }
    };

    /**
     * Records each event as a short string, so tests compare the whole list in order.
     */
    private final BeaconEventListener listener = new BeaconEventListener() {
        @Override
        public void onBeaconUpdated(Beacon beacon, int rssi) {
            events.add("rssi " + rssi);
        }

        @Override
        public void onBeaconRegion(Beacon beacon, BeaconRegion region) {
            events.add("range " + region);
        }

        @Override
        public void onBeaconFound(Beacon beacon) {
            events.add("back");
        }

        @Override
        public void onBeaconLost(Beacon beacon) {
            events.add("exit");
        }
    };

    @Before
    public void setUp() {
        Application app = ScanHost.start();
        // A new scanner per test with only the UID rule. Scanning starts here, so a test that
        // changes the adapter state calls startScan again.
        scanner = new BeaconScanner(app);
        scanner.addBeaconListener(consumer);
        scanner.addBeaconRule(BeaconType.EDDYSTONE_UID_BEACON);
        scanner.startScan();
    }

    @Test
    public void reportsABeaconToItsConsumerAndItsRssiChangesToItsListener() {
        ScanHost.advertise(ADDRESS, UID, -60);

        assertEquals(1, reported.size());
        EddystoneUidBeacon beacon = (EddystoneUidBeacon) reported.get(0);
        assertEquals("2BDEB8CE-C307-5E46-599F-010203040506", beacon.getUid());
        // The reported beacon is the same object the registry keeps under its address.
        assertSame(beacon, scanner.getBeacons().get(ADDRESS));
        beacon.addListener(listener);

        // The listener was added after the first frame, so only this second frame's events are
        // recorded, and the device is not reported again.
        ScanHost.advertise(ADDRESS, UID, -70);

        // 1.1 m at -60 dBm, 3.5 m at -70 dBm from the beacon's calibrated TX power
        assertEquals(List.of("rssi -70", "range FAR"), events);
        assertEquals(1, reported.size());
        // the scan service hands its BluetoothManager on to the configuration side
        assertNotNull(BeaconManager.getInstance().getBluetoothManager());
    }

    @Test
    public void bluetoothOffIsToldToTheConsumersAndNothingIsScanned() {
        // With the adapter disabled, startScan tells each consumer once and registers nothing, so
        // the advertisement goes unseen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scanner.startScan();
        ScanHost.advertise(ADDRESS, UID, -60);

        assertEquals(1, bluetoothOff);
        assertTrue(reported.isEmpty());
    }

    @Test
    public void resetScanStopsTheBluetoothScanAndStartScanResumesIt() {
        // Idling first lets any scan start queued on the main looper take effect before resetScan;
        // afterwards no scan callback may remain.
        shadowOf(Looper.getMainLooper()).idle();
        scanner.resetScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        scanner.startScan();
        ScanHost.advertise(ADDRESS, UID, -60);
        assertEquals(1, reported.size());
    }

    @Test
    public void aClearedRegistryReportsTheNextSightingAgain() {
        ScanHost.advertise(ADDRESS, UID, -60);
        // With the registry cleared, the next frame counts as a new beacon and is reported again.
        scanner.getBeacons().clear();
        ScanHost.advertise(ADDRESS, UID, -61);

        assertEquals(2, reported.size());
    }

    @Test
    public void anotherFrameTypeOfTheSameDeviceIsNestedAndReported() {
        // With the TLM rule added, a TLM frame from the UID beacon's address is reported and
        // nested under it by type.
        scanner.addBeaconRule(BeaconType.EDDYSTONE_TLM_BEACON);
        ScanHost.advertise(ADDRESS, UID, -60);
        ScanHost.advertise(ADDRESS, TLM, -60);

        assertEquals(2, reported.size());
        assertTrue(reported.get(1) instanceof EddystoneTlmBeacon);
        assertSame(reported.get(1), scanner.getBeacons().get(ADDRESS).getNestedBeacons().get(BeaconType.EDDYSTONE_TLM_BEACON));
    }

    @Test
    public void aBeaconUnseenForThirtySecondsExitsAndLeavesTheRegistry() {
        ScanHost.advertise(ADDRESS, UID, -60);
        Beacon beacon = reported.get(0);
        beacon.addListener(listener);
        // lastSeen is set 30001 ms back, just over thirty seconds, and idling the main looper 5 s
        // lets the scanner's timeout check run.
        ReflectionHelpers.setField(beacon, "lastSeen", System.currentTimeMillis() - 30001);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(List.of("exit"), events);
        assertFalse(scanner.getBeacons().containsKey(ADDRESS));

        ScanHost.advertise(ADDRESS, UID, -60);
        // After leaving the registry, the device is reported as new once more.
        assertEquals(2, reported.size());
    }
}
