/*
 * Drives a real BeaconScanService through its binder interface under Robolectric. setUp resets the
 * SDK's shared state through ScanHost, binds the service, registers one callback and starts the
 * scan. Each test then sets filters and feeds advertisement hex through ScanHost.advertise, each
 * frame under its own address. Every typed notify method funnels into the seen map, so the
 * assertions check which addresses arrived and what class and values each beacon carries.
 */
package com.bratavio.beeks.sdk.beacon2;

import static com.bratavio.beeks.sdk.ScanHost.UID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.RemoteException;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.ScanHost;
import com.bratavio.beeks.sdk.beacon.BeaconRegion;
import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.beacon.FilterOperator;
import com.bratavio.beeks.sdk.util.BeaconScanService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scan service's rules: which frames it parses into which beacon classes, and which beacons
 * its filters keep out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanRulesTest {
    // URL https://www.example.com/ at TX -21 dBm
    private static final String URL = "02 01 06 03 03 AA FE 0E 16 AA FE 10 EB 01 65 78 61 6D 70 6C 65 00";
    /**
     * A URL frame that differs from the filtered URL, so the URL filter is expected to drop it.
     */
    private static final String OTHER_URL = "02 01 06 03 03 AA FE 0A 16 AA FE 10 EB 03 61 62 63 07";
    // TLM version 0: battery 3000 mV, 25.5 °C; the warm one 32 °C
    private static final String TLM = "02 01 06 03 03 AA FE 11 16 AA FE 20 00 0B B8 19 80 00 00 00 0A 00 00 00 64";
    /**
     * Differs from TLM only in its temperature bytes, so the temperature filter alone decides
     * between them.
     */
    private static final String WARM_TLM = "02 01 06 03 03 AA FE 11 16 AA FE 20 00 0B B8 20 00 00 00 00 0A 00 00 00 64";
    // iBeacon major 1 minor 2 (or 3), TX byte -59
    private static final String I_BEACON = "02 01 06 1A FF 4C 00 02 15 E2 C5 6D B5 DF FB 48 D2 B0 60 D0 F5 A7 10 96 E0 00 01 00 02 C5";
    /**
     * Differs from I_BEACON only in the minor, which exercises the per-minor level of the iBeacon
     * filter.
     */
    private static final String OTHER_I_BEACON = "02 01 06 1A FF 4C 00 02 15 E2 C5 6D B5 DF FB 48 D2 B0 60 D0 F5 A7 10 96 E0 00 01 00 03 C5";
    // sBeacon service UUID (byte-reversed) and its S-identifier frame: id 0102030405060708, 3.0 V, 25 °C
    private static final String S_BEACON = "02 01 06 11 07 A6 DA 37 DE C1 9A FC 80 94 4A D8 A8 02 62 C2 BE"
            + " 14 FF F9 00 01 01 02 03 04 05 06 07 08 00 00 00 00 00 B4 19 64";
    /**
     * Only its class is checked: it is expected to arrive as a SensorBeacon.
     */
    private static final String SENSOR = "02 01 06 03 02 04 18 17 FF F9 00 10 00 20 00 30 00 00 00 00 40 00 00 00";

    /**
     * Keyed by device address in arrival order. A repeat from the same address replaces the
     * earlier beacon, so the size counts distinct addresses.
     */
    private final Map<String, Beacon> seen = new LinkedHashMap<>();
    private IBeaconScanService service;

    /**
     * Each typed notify method ignores the report flag and forwards to seen(...). RSSI and stop
     * notices are dropped.
     */
    private final IBeaconCallBack callBack = new IBeaconCallBack.Stub() {
        @Override public void notifyRssi(String address, BeaconType type, int rssi) { }
        @Override public void onStopped() { }
        @Override public void notifyBeacon(Beacon beacon, boolean report) { seen(beacon); }
        @Override public void notifyIBeacon(IBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifySBeacon(SBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifyEddystone(EddystoneBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifySensorBeacon(SensorBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifyEddystoneUid(EddystoneUidBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifyEddystoneUrl(EddystoneUrlBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifyConfigurableBeacon(ConfigurableBeacon beacon, boolean report) { seen(beacon); }
        @Override public void notifyEddystoneTlm(EddystoneTlmBeacon beacon, boolean report) { seen(beacon); }
    };

    private void seen(Beacon beacon) {
        seen.put(beacon.getDevice().getAddress(), beacon);
    }

    @Before
    public void setUp() throws RemoteException {
        Application app = ScanHost.start();
        Intent intent = new Intent(app, BeaconScanService.class);
        // Another service instance is built here for its binder, separate from the one ScanHost
        // bound to the application. The tests talk to this one directly.
        service = IBeaconScanService.Stub.asInterface(Robolectric.buildService(BeaconScanService.class, intent).create().get().onBind(intent));
        // The callback is registered before the scan starts, so results from the first
        // advertisement reach it.
        service.registerCallBack(callBack);
        service.startScan();
    }

    /**
     * Untyped maps match the service's filter setters. Every listed type maps to INCLUSIVE.
     */
    private static Map<Object, Object> include(BeaconType... types) {
        Map<Object, Object> rules = new HashMap<>();
        for (BeaconType type : types) {
            rules.put(type, FilterOperator.INCLUSIVE);
        }
        return rules;
    }

    /**
     * Valid only for n from 0 to 9. n = 5 gives 00:11:22:33:44:05, but n = 10 would give a
     * three-character last part.
     */
    private static String address(int n) {
        return "00:11:22:33:44:0" + n;
    }

    @Test
    public void eachFrameTypeIsParsedIntoItsClass() throws RemoteException {
        // Every type is included, so each frame passes the type rule and only the parsing is
        // tested.
        service.setBeaconTypeFilters(include(BeaconType.values()));
        String[] frames = { UID, URL, TLM, I_BEACON, S_BEACON, SENSOR };
        for (int i = 0; i < frames.length; i++) {
            ScanHost.advertise(address(i), frames[i], -60);
        }

        EddystoneUidBeacon uid = (EddystoneUidBeacon) seen.get(address(0));
        // At -60 dBm the UID beacon is expected in the NEAR region, as is the URL beacon below.
        assertEquals(BeaconRegion.NEAR, uid.getRange());

        EddystoneUrlBeacon url = (EddystoneUrlBeacon) seen.get(address(1));
        assertEquals("https://www.example.com/", url.getUrl());
        assertEquals(-21, url.eddystoneTxPower);
        assertEquals(BeaconRegion.NEAR, url.getRange());

        EddystoneTlmBeacon tlm = (EddystoneTlmBeacon) seen.get(address(2));
        assertEquals(0x20, tlm.frameType);
        // 3000 mV is expected as 3.0 volts.
        assertEquals(3.0f, tlm.voltage, 1e-4);
        assertEquals(25.5f, tlm.getTemperature(), 1e-4);

        IBeacon iBeacon = (IBeacon) seen.get(address(3));
        // The UUID is expected as 32 lower-case hex digits without dashes.
        assertEquals("e2c56db5dffb48d2b060d0f5a71096e0", iBeacon.getUuid());
        assertEquals(1, iBeacon.getMajor());
        assertEquals(2, iBeacon.getMinor());

        SBeacon sBeacon = (SBeacon) seen.get(address(4));
        // For an SBeacon, getUrl returns the identifier with its bytes in reverse order to the
        // frame.
        assertEquals("0807060504030201", sBeacon.getUrl());
        assertEquals(3.0f, sBeacon.voltage, 1e-4);
        assertEquals(25f, sBeacon.getTemperature(), 1e-4);

        assertTrue(seen.get(address(5)) instanceof SensorBeacon);
        // Six frames went to six addresses, so six entries mean none was dropped or merged.
        assertEquals(6, seen.size());
    }

    @Test
    public void typeRulesKeepOutUnlistedAndExcludedTypes() throws RemoteException {
        ScanHost.advertise(address(0), UID, -60);
        // With no type filter set, not even a UID frame is delivered.
        assertTrue(seen.isEmpty());

        Map<Object, Object> rules = include(BeaconType.EDDYSTONE_UID_BEACON);
        rules.put(BeaconType.EDDYSTONE_URL_BEACON, FilterOperator.EXCLUSIVE);
        service.setBeaconTypeFilters(rules);
        ScanHost.advertise(address(1), UID, -60);
        // URL is explicitly excluded and iBeacon is not listed, so only the UID at address(1) is
        // expected to pass.
        ScanHost.advertise(address(2), URL, -60);
        ScanHost.advertise(address(3), I_BEACON, -60);

        assertEquals(1, seen.size());
        assertTrue(seen.containsKey(address(1)));
    }

    @Test
    public void rssiRangeAndTemperatureFiltersKeepOutWhatTheyExclude() throws RemoteException {
        service.setBeaconTypeFilters(include(BeaconType.EDDYSTONE_UID_BEACON, BeaconType.EDDYSTONE_TLM_BEACON));
        // RSSI must be greater than -75, which keeps out the frame at -80.
        service.setRssiFilters(new HashMap<>(Map.of(FilterOperator.GREATER_THAN, -75)));
        service.setRangeFilters(new HashMap<>(Map.of(FilterOperator.LESS_THAN, BeaconRegion.FAR)));
        service.setTemperatureFilters(new HashMap<>(Map.of(FilterOperator.LESS_THAN, 30f)));

        ScanHost.advertise(address(0), UID, -60);
        // -72 passes the RSSI bound, yet the expected count of two leaves it out, so one of the
        // other filters set here rejects it.
        ScanHost.advertise(address(1), UID, -72);
        ScanHost.advertise(address(2), UID, -80);
        ScanHost.advertise(address(3), TLM, -60);
        // WARM_TLM is expected to fail the below-30 temperature filter, while TLM at 25.5 passes.
        ScanHost.advertise(address(4), WARM_TLM, -60);

        assertEquals(2, seen.size());
        assertTrue(seen.containsKey(address(0)));
        assertTrue(seen.containsKey(address(3)));
    }

    @Test
    public void identityFiltersKeepOnlyTheListedBeacons() throws RemoteException {
        // The iBeacon filter nests UUID, then major, then minor. Minor 2 maps to "all", so minor 3
        // under the same major is dropped.
        Map<Object, Object> minors = new HashMap<>(Map.of(2, "all"));
        Map<Object, Object> majors = new HashMap<>(Map.of(1, minors));
        service.setIbeaconUuidFilters(new HashMap<>(Map.of("e2c56db5dffb48d2b060d0f5a71096e0", majors)));
        service.setEddystoneUrlFilters(new HashMap<>(Map.of("https://www.example.com/", FilterOperator.INCLUSIVE)));
        // The UID key is the namespace and the instance joined as one hex string.
        service.setEddystoneUidFilters(new HashMap<>(Map.of("2bdeb8cec3075e46599f010203040506", FilterOperator.INCLUSIVE)));

        ScanHost.advertise(address(0), I_BEACON, -60);
        ScanHost.advertise(address(1), OTHER_I_BEACON, -60);
        ScanHost.advertise(address(2), URL, -60);
        ScanHost.advertise(address(3), OTHER_URL, -60);
        ScanHost.advertise(address(4), UID, -60);
        // No filter names TLM, so this frame is expected to stay out.
        ScanHost.advertise(address(5), TLM, -60);

        // No type filter is set in this test, yet three beacons arrive, so the identity filters
        // alone are expected to admit their types.
        assertEquals(3, seen.size());
        assertTrue(seen.containsKey(address(0)));
        assertTrue(seen.containsKey(address(2)));
        assertTrue(seen.containsKey(address(4)));
    }
}
