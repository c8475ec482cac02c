/*
 * Runs an Android bound service that scans for Bluetooth LE advertisements, sorts each raw scan
 * record into a beacon type by hex pattern matching, and passes accepted beacons on to registered
 * remote callbacks. Clients drive it through the IBeaconScanService binder: they register
 * callbacks, install filter sets in the FilterManager, and then start or stop scanning. Results
 * arrive through the pre-Lollipop LeScanCallback or the Lollipop ScanCallback, and both follow one
 * path: detectBeaconType, createBeacon, findBeacon, then storeBeacon for a first sighting or
 * updateBeaconRssi for a repeat. Sightings are cached per device address and per type in
 * beaconsByAddress, which the binder's flush and expiry methods prune.
 */
package com.bratavio.beeks.sdk.util;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.beacon2.Beacon;
import com.bratavio.beeks.sdk.beacon2.ConfigurableBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUrlBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneTlmBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon;
import com.bratavio.beeks.sdk.beacon2.FilterManager;
import com.bratavio.beeks.sdk.beacon2.IBeacon;
import com.bratavio.beeks.sdk.beacon2.SBeacon;
import com.bratavio.beeks.sdk.beacon2.SensorBeacon;
import com.bratavio.beeks.sdk.util2.CryptoUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Android service whose binder stub is the only public entry point. Scanning state, filters,
 * listeners and the sighting cache are all fields here, shared between binder threads and
 * Bluetooth callback threads.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconScanService extends Service
{
    private static String TAG = BeaconScanService.class.getSimpleName();
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * service. The scan runnables run there.
     */
    private Handler                                                       handler               = new Handler();
    private BluetoothAdapter                                              bluetoothAdapter;
    private BluetoothManager                                              bluetoothManager;
    /**
     * Nothing in this class adds to this list. It is passed as is to BluetoothLeScanner.startScan,
     * and an empty list there means no platform-side filtering, so every filtering decision is
     * made by beaconRegistry.
     */
    private List<ScanFilter>                                              scanFilters           = new ArrayList<ScanFilter>();
    private ScanSettings                                                  scanSettings;
    /**
     * Holds the filter sets that the binder setters replace. Its matches method decides whether a
     * sighting is stored or updated, and applyFilter decides whether flush keeps a cached beacon.
     */
    private FilterManager                                                 beaconRegistry        = new FilterManager();
    /**
     * Copy-on-write, so binder threads can add callbacks while scan callbacks iterate it.
     * Duplicates are kept, so a callback registered twice is notified twice.
     */
    private List<IBeaconCallBack>                                         listeners             = new CopyOnWriteArrayList<>();
    /**
     * Outer key is the device address string; the inner map holds at most one Beacon per
     * BeaconType for that device. Presence here is what marks a sighting as a repeat rather than a
     * first sighting.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<BeaconType, Beacon>> beaconsByAddress   = new ConcurrentHashMap<>();
    /**
     * Created lazily and then reused, because the Lollipop scanner stops a scan only when handed
     * the same ScanCallback instance that started it.
     */
    private ScanCallbackProvider scanProvider;
    /**
     * Both scan runnables skip starting a scan while this is true; startScan clears it before
     * starting.
     */
    private boolean scanning = false;

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Every client gets the same stub instance, so all clients share one set of filters,
        // listeners and cache.
        return serviceBinder;
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        Log.e("Unbind", "Service unbinded");
        // The default Service.onUnbind returns false, so onRebind is not called for later binds.
        return super.onUnbind(intent);
    }

    private final IBeaconScanService.Stub serviceBinder = new IBeaconScanService.Stub()
    {


        @Override
        public void startScan() throws RemoteException
        {
            // Cleared first so that the posted runnable does not skip the scanner start.
            scanning = false;
            startScanning();
        }

        @Override
        public void stopScan() throws RemoteException
        {
            stopScanning();
        }

        @Override
        public void setBeaconTypeFilters(final Map config) throws RemoteException
        {
            // The setters below share one rule: each copies the incoming map into a
            // ConcurrentHashMap and replaces one filter set in the registry. A null key
            // or value in the incoming map throws NullPointerException, because ConcurrentHashMap
            // rejects nulls.
            ConcurrentHashMap<Object, Object> filters = new ConcurrentHashMap<>(config);
            beaconRegistry.setBeaconTypeFilters(filters);
        }

        @Override
        public void setRssiFilters(final Map filters) throws RemoteException
        {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setRssiFilters(f);
        }

        @Override
        public void setEddystoneUrlFilters(final Map filters) throws RemoteException
        {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setEddystoneUrlFilters(f);
        }

        @Override
        public void setIbeaconUuidFilters(final Map filters) throws RemoteException
        {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setIbeaconUuidFilters(f);
        }

        @Override
        public void setEddystoneUidFilters(final Map filters) throws RemoteException
        {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setEddystoneUidFilters(f);
        }

        @Override
        public void setTemperatureFilters(final Map filters) throws RemoteException
        {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setTemperatureFilters(f);
        }

        @Override
        public void setSidFilters(final Map filters) throws RemoteException
        {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setSidFilters(f);
        }

        @Override
        public void setRangeFilters(final Map filters) {
            ConcurrentHashMap<Object, Object> f = new ConcurrentHashMap<>(filters);
            beaconRegistry.setRangeFilters(f);
        }

        @Override
        public void flush() throws RemoteException
        {
            // ConcurrentHashMap iterators are weakly consistent, so removing inner entries while
            // iterating is allowed and never throws ConcurrentModificationException.
            Iterator it = beaconsByAddress.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                ConcurrentHashMap<BeaconType, Beacon> beaconTypes = (ConcurrentHashMap<BeaconType, Beacon>) pair.getValue();
                Iterator<Map.Entry<BeaconType, Beacon>> beacons = beaconTypes.entrySet().iterator();
                while (beacons.hasNext()) {
                    Map.Entry<BeaconType, Beacon> be = beacons.next();
                    // Re-checks each cached beacon against the current filters; a null result
                    // drops only that type entry. The address key stays even when its inner map
                    // becomes empty.
                    Beacon b = beaconRegistry.applyFilter(be.getValue());
                    if (b == null)
                        beaconTypes.remove(be.getKey());
                }
            }
        }

        @Override
        public void removeBeacon(final Beacon beacon) throws RemoteException
        {
            // Removes only the entry for this beacon's type; other types cached for the same
            // address are kept.
            if (beaconsByAddress.containsKey(beacon.getDevice().getAddress())) {
                beaconsByAddress.get(beacon.getDevice().getAddress()).remove(beacon.getBeaconType());
            }
        }

        @Override
        public void removeExpiredBeacons(long interval) throws RemoteException {
            // Used as a set of addresses, so a device with several stale types is removed once.
            HashMap<String, String> dev = new HashMap<>();
            for (ConcurrentHashMap<BeaconType, Beacon> b : beaconsByAddress.values()) {
                for (Map.Entry<BeaconType, Beacon> d : b.entrySet()) {
                    Beacon be = d.getValue();
                    // One stale type marks the whole address. For example, with interval 30, a
                    // device whose TLM entry reports 40 and whose iBeacon entry reports 2 loses
                    // both entries.
                    if (be != null)
                        if (be.getTimeSinceLastSeen() > interval)
                            if (!dev.containsKey(be.getDevice().getAddress()))
                                dev.put(be.getDevice().getAddress(), be. getDevice().getAddress());
                }
            }
            // Removal runs after the scan over values, so the outer map is not changed while its
            // values are being walked.
            for (String mac : dev.keySet()) {
                Log.e(TAG, "Expire: " + mac);
                beaconsByAddress.remove(mac);
            }
        }

        @Override
        public void registerCallBack(final IBeaconCallBack cb) throws RemoteException
        {
            listeners.add(cb);
        }
    };




    /**
     * Returns the cached beacon for this address and type, or null when either is absent. Once the
     * address is cached, a null type makes the inner containsKey throw NullPointerException, which
     * the scan callbacks catch.
     */
    private Beacon findBeacon(final String mac, final BeaconType beaconType)
    {

        Beacon bean = null;
        if (beaconsByAddress.containsKey(mac)) {
            ConcurrentHashMap<BeaconType, Beacon> data = beaconsByAddress.get(mac);
            if (data.containsKey(beaconType)) {
                bean = data.get(beaconType);
            }
        }

        return bean;
    }

    /**
     * Builds a base Beacon with rssi, raw record and device, then wraps it in the subclass for the
     * type. A null type, or a type with no case here, returns null.
     */
    private Beacon createBeacon(final BeaconType type, final BluetoothDevice device, final int rssi, final byte[] rawData)
    {
        Beacon bean = null;
        Beacon beacon = new Beacon();
        beacon.setRssi(rssi);
        beacon.setRawData(rawData);
        beacon.setDevice(device);

        if (type != null) {
            beacon.setBeaconType(type);
            switch (type) {
                case I_BEACON:
                    bean = new IBeacon(beacon);
                    break;
                case S_BEACON:
                    bean = new SBeacon(beacon);
                    break;
                case EDDYSTONE_UID_BEACON:
                    bean = new EddystoneUidBeacon(beacon);
                    break;
                case EDDYSTONE_URL_BEACON:
                    bean = new EddystoneUrlBeacon(beacon);
                    break;
                case EDDYSTONE_TLM_BEACON:
                    bean = new EddystoneTlmBeacon(beacon);
                    break;
                case EDDYSTONE:
                    bean = new EddystoneBeacon(beacon);
                    // Only this branch sets rssi again on the wrapper as well as on the base
                    // beacon.
                    bean.setRssi(rssi);
                    break;
                case MOTION:
                    bean = new SensorBeacon(beacon);
                    break;
            }
        }
        return bean;
    }

    /**
     * isDeviceFound true means a first sighting: the beacon goes into the cache and listeners
     * receive found=true. With false, used by updateBeaconRssi, the cache is left alone and
     * listeners only get the re-notification.
     */
    private void storeBeacon(final Beacon beacon, final BeaconType beaconType, final boolean isDeviceFound)
    {
        if (isDeviceFound || beacon != null)
        {

            //Cache data

            if (beaconsByAddress.containsKey(beacon.getDevice().getAddress()) && isDeviceFound) {

                // Keyed by the beacon's own type here, while the branch below uses the beaconType
                // argument.
                beaconsByAddress.get(beacon.getDevice().getAddress()).put(beacon.getBeaconType(), beacon);

            } else if (isDeviceFound) {
                ConcurrentHashMap<BeaconType, Beacon> values = new ConcurrentHashMap<>();
                values.put(beaconType, beacon);
                beaconsByAddress.put(beacon.getDevice().getAddress(), values);
            }


            // Each listener is tried on its own; a RemoteException from one is printed and the
            // loop goes on to the next.
            for (IBeaconCallBack cb : listeners) {
                if (beacon != null && beaconType != null) {
                    try {
                        switch (beaconType) {
                            case I_BEACON:
                                cb.notifyIBeacon((IBeacon) beacon, isDeviceFound);
                                break;
                            case S_BEACON:
                                cb.notifySBeacon((SBeacon) beacon, isDeviceFound);
                                break;
                            case EDDYSTONE_UID_BEACON:
                                // The Eddystone UID notification always passes true, even when
                                // this call comes from updateBeaconRssi.
                                cb.notifyEddystoneUid((EddystoneUidBeacon) beacon, true);
                                break;
                            case EDDYSTONE_URL_BEACON:
                                cb.notifyEddystoneUrl((EddystoneUrlBeacon) beacon, isDeviceFound);
                                break;
                            case EDDYSTONE_TLM_BEACON:
                                cb.notifyEddystoneTlm((EddystoneTlmBeacon) beacon, isDeviceFound);
                                break;
                            case EDDYSTONE:
                                cb.notifyEddystone((EddystoneBeacon) beacon, isDeviceFound);
                                break;
                            case MOTION:
                                cb.notifySensorBeacon((SensorBeacon) beacon, isDeviceFound);
                                break;
                            case CONFIGURABLE_BEACON:
                                cb.notifyConfigurableBeacon((ConfigurableBeacon) beacon, isDeviceFound);
                                break;
                            default:
                                break;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (beacon != null) {
                    try {
                        cb.notifyBeacon(beacon, isDeviceFound);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Acts only on an already cached address and type. It writes the new rssi into the cached
     * object and discards the fresh parse, so listeners get a typed callback with found=false and
     * then notifyRssi.
     */
    private void updateBeaconRssi(final String address, final BeaconType type, final int rssi)
    {
        if (beaconsByAddress.containsKey(address) && beaconsByAddress.get(address).containsKey(type)) {
            Beacon beacon = beaconsByAddress.get(address).get(type);
            beacon.setRssi(rssi);
            storeBeacon(beacon, type, false);
            for (IBeaconCallBack cb : listeners) {
                try {
                    cb.notifyRssi(address, type, beaconsByAddress.get(address).get(type).getRssi());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //Check hex pattern
    private BeaconType detectBeaconType(final byte[] data)
    {
        BeaconType type = null;

        // The whole record as hex, matched below against the iBeacon, Eddystone and motion
        // patterns. The sBeacon pattern is checked earlier, against each AD structure payload.
        String hex = Beacon.bytesToHex(data);


        ArrayList<String> deviceNames = parseAdvertisedNames(data);


        // The sBeacon pattern is byte-reversed before matching, so it is compared with payload
        // bytes in reverse order.
        String s = reverseHexPairs(BeaconType.S_BEACON.getPattern());
        for (String name : deviceNames) {
            if (matchesUuid(name, s)) {
                type = BeaconType.S_BEACON;
                return type;
            }
        }
        // Checks run in order and the first match wins, so a record matching several patterns gets
        // the earliest type.
        if (matchesUuid(hex, BeaconType.I_BEACON.getPattern()))
        {
            type = BeaconType.I_BEACON;
        }
        else if (matchesUuid(hex, BeaconType.EDDYSTONE.getPattern()))
        {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byte manufacturer1 = byteBuffer.get(7);
            byte manufacturer2 = byteBuffer.get(8);

            // Byte 11 of the record is read as the Eddystone frame type: 0x00 gives UID, 0x10 URL,
            // 0x20 TLM, and any other value gives the generic EDDYSTONE type. Byte order has no
            // effect on a single-byte read.
            int frame = byteBuffer.get(11);

            switch (frame) {
                case 0x00:
                    type = BeaconType.EDDYSTONE_UID_BEACON;
                    break;
                case 0x10:
                    type = BeaconType.EDDYSTONE_URL_BEACON;
                    break;
                case 0x20:
                    type = BeaconType.EDDYSTONE_TLM_BEACON;
                    break;
                default:
                    type = BeaconType.EDDYSTONE;
                    break;
            }
        }
        else if (matchesUuid(hex, BeaconType.MOTION.getPattern()))
        {
            type = BeaconType.MOTION;
        }
        else
        {
            // Unrecognised records are logged in hex and yield a null type.
            Log.d("ScanRecord", CryptoUtils.toHexString(data, 0, data.length, ",0x"));
        }

        return type;
    }

    /**
     * Strips spaces and dashes, lowercases, then emits two-character pairs from the end. For
     * example, "AB-CD EF" becomes "abcdef" and then "efcdab". With odd length the first character
     * is dropped: "abc" gives "bc".
     */
    private String reverseHexPairs(final String triUuid)
    {
        String reversed = "";
        String f = triUuid.replace(" ", "").toLowerCase().replace("-", "");
        for (int i = f.length() - 2; i >= 0; i -= 2) {
            reversed += f.substring(i, i + 2);
        }
        return reversed;
    }

    /**
     * Case-insensitive substring test after removing spaces and dashes from both strings, so
     * "AB-CD" matches inside "00abcd11".
     */
    private boolean matchesUuid(String input, String pattern) {
        String textToFind = input.replace(" ", "").toLowerCase();
        String textToMatch = pattern.replace(" ", "").toLowerCase().replace("-", "");
        textToFind = textToFind.replace("-", "");
        return textToFind.contains(textToMatch);

    }

    /**
     * Walks the record as length, type and payload AD structures and returns each payload, without
     * its type byte, as hex. For example, bytes 02 01 06 give the payload "06" and move index by
     * 3.
     */
    private static ArrayList<String> parseAdvertisedNames(byte[] scanData)
    {
        int index = 0;
        ArrayList<String> deviceNames = new ArrayList<String>();
        while (index < scanData.length) {
            // Bytes are signed, so a declared length above 127 becomes negative here.
            int length = scanData[index++];
            //Zero value indicates that we are done with the record now
            if (length == 0) break;

            int type = scanData[index];
            //if the type is zero, then we are pass the significant section of the data,
            // and we are thud now on empty junk, so stop parsing
            if (type == 0) break;

            // If a declared length runs past the array end, copyOfRange pads the result with zero
            // bytes.
            String advertisedName = Beacon.bytesToHex(Arrays.copyOfRange(scanData, index + 1, index + length));
            deviceNames.add(advertisedName);
            // index already points at the type byte, and length counts the type byte plus the
            // payload, so this lands on the next length byte.
            index += length;
        }

        return deviceNames;
    }


    /**
     * Pre-Lollipop start: begins a legacy LE scan only when the adapter is enabled and scanning is
     * false.
     */
    private Runnable legacyScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                if (!scanning) {
                    bluetoothAdapter.startLeScan(leScanCallback);
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every exception is swallowed, so a malformed record or a failed cache lookup simply
            // drops that sighting.
            try {
                BeaconType type = detectBeaconType(scanRecord);
                Beacon nuevo = createBeacon(type, device, rssi, scanRecord);
                // A first sighting is stored only if the filters accept it; a repeat sighting that
                // passes the filters only refreshes rssi.
                if (findBeacon(device.getAddress(), type) == null) {
                    if (beaconRegistry.matches(nuevo)) {
                        storeBeacon(nuevo, type, true);
                    }
                } else if (device != null && device.getAddress() != null) {
                    //Filter Stuff
                    if (beaconRegistry.matches(nuevo)) {
                        updateBeaconRssi(device.getAddress(), type, rssi);
                    }
                }
            } catch (Exception e) {

            }
        }
    };




    /**
     * Lollipop start: uses the default adapter's LE scanner with the settings built in
     * startScanning and the shared callback.
     */
    private Runnable lollipopScanRunnable = new Runnable() {
        private boolean started = false;
        @Override
        public void run() {
            if (!scanning) {
                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

                if (scanProvider == null)
                    scanProvider = new ScanCallbackProvider();

                scanner.startScan(scanFilters, scanSettings, scanProvider.getCallback());
            }
        }
    };


    /**
     * Holds the one ScanCallback instance that both lollipopScanRunnable and stopScanning use.
     */
    private class ScanCallbackProvider {

        public ScanCallbackProvider() {

        }

        private ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                super.onScanResult(callbackType, result);

                try {

                    ScanRecord record = result.getScanRecord();

                    byte[] data = record.getBytes();
                    BeaconType beaconType = detectBeaconType(data);

                    // Unlike the legacy path, unrecognised records end here before any beacon is
                    // created.
                    if (beaconType == null)
                        return;

                    // The same record bytes are parsed again and wrapped in the typed beacon.
                    Beacon b = createBeacon(beaconType, result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

                    if (findBeacon(result.getDevice().getAddress(), beaconType) == null)
                    {
                        if (beaconRegistry.matches(b)) {
                            storeBeacon(b, beaconType, true);
                        }
                    }
                    else if (result != null)
                    {
                        int rssi = result.getRssi();
                        BluetoothDevice device = result.getDevice();
                        if (device != null) {
                            String address = device.getAddress();
                            //Filter Stuff
                            if (address != null) {
                                // Repeat sightings are re-checked against the current filters, so
                                // a filter change can stop rssi updates for an already cached
                                // beacon.
                                if (beaconRegistry.matches(b)) {
                                    updateBeaconRssi(address, beaconType, rssi);
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

            }
        };

        public ScanCallback getCallback() {
            return callback;
        }

    }


    protected boolean isBluetoothReady()
    {
        boolean enabled = false;
        // Also refreshes bluetoothManager and bluetoothAdapter as a side effect. When Bluetooth is
        // not enabled, every listener gets onStopped, including when this is called from
        // stopScanning.
        BluetoothManager manager = bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();

            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled())
                    enabled = true;
            }
        }

        if (!enabled) {

            for (IBeaconCallBack cb : listeners) {
                try {
                    cb.onStopped();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        return enabled;
    }

    /**
     * Does nothing when Bluetooth is not ready, in which case listeners have already received
     * onStopped. API levels 18 to 20 take the legacy path and 21 and above take the scanner path.
     */
    private void startScanning()
    {
        if (isBluetoothReady()) {

            // Hands the freshly read BluetoothManager to the BeaconManager singleton before any
            // scan starts.
            BeaconManager.getInstance().setBluetoothManager(bluetoothManager);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        handler.post(legacyScanRunnable);
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (scanProvider == null)
                    scanProvider = new ScanCallbackProvider();

                // Settings are rebuilt on every start, and the runnable reads them when it runs,
                // so they must be set before the post.
                ScanSettings.Builder b = new ScanSettings.Builder();
                b.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                scanSettings = b.build();
                handler.post(lollipopScanRunnable);
            }
        }
    }

    /**
     * Stops through the same API path the start used. When Bluetooth is not ready no stop call is
     * made.
     */
    private void stopScanning()
    {

        if (isBluetoothReady()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
                // The lazy creation keeps stopScan from getting a null; a fresh provider here
                // holds a callback that no scan was started with.
                if (scanProvider == null)
                    scanProvider = new ScanCallbackProvider();
                scanner.stopScan(scanProvider.getCallback());
            }

        }
    }
}
