/*
 * Represents one scanned Bluetooth LE advertisement: its raw record, RSSI, TX power, timestamps,
 * sensor values and nested beacons. Each setRssi call counts as a sighting. It restarts a 5-second
 * check on the main looper, estimates distance and range region from TX power and RSSI, and
 * notifies listeners when RSSI or region changes. The check reposts itself until more than 30
 * seconds pass without a sighting. It then delivers onBeaconLost once, and the next sighting
 * delivers onBeaconFound. Parcelling writes a fixed field order that subclasses extend, and two
 * comparators order beacons by region, then RSSI.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconRegion;
import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.e.BeaconEventListener;
import com.bratavio.beeks.sdk.util.BeaconScanner;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Raw Comparable, so compareTo casts its argument to Beacon and delegates to compareRange.
 */
public class Beacon implements Parcelable, Comparable {
    private static final String TAG = Beacon.class.getSimpleName();

    //BluetoothDevice
    protected BluetoothDevice device;

    //BluetoothDevice scan record data
    protected byte[] rawData;

    //BluetoothDevice scan RSSI value
    protected int rssi;

    //TX power
    protected int txPower;

    //Timestamps
    protected long firstSeen;
    /**
     * Reset by onSeen and read by checkExited to measure how long the beacon has gone unseen.
     */
    protected long lastSeen;

    //Temperature
    protected float temperature;

    //Battery voltage
    protected float voltage;

    //Beacon type
    protected BeaconType beaconType;

    //Logger
    private BeaconScanner.LogListener logger;

    //Estimated distance to the beacon in meters
    protected double distance;

    //Ranging region
    protected BeaconRegion range;

    /**
     * Holds the handler of the latest posting; cancelExitTimer removes exitChecker through it and
     * then nulls it.
     */
    private Handler handler;
    /**
     * Delay in milliseconds between successive exit checks.
     */
    private final long checkInterval = 5000L;
    /**
     * A beacon counts as gone only once it has been unseen for strictly more than this many
     * milliseconds.
     */
    private long exitTimeout = 30000L;
    private boolean enterNotified = false;
    private boolean exitNotified = false;
    /**
     * When false, checkExited always reports false, so the checker keeps reposting and never
     * delivers a loss.
     */
    protected boolean exitCheckEnabled = true;
    /**
     * Set once a loss has been delivered; onSeen uses it to deliver a single found event on the
     * next sighting.
     */
    private boolean exited = false;
    /**
     * Copy-on-write, so the notify loops iterate a snapshot and do not fail if listeners are added
     * during a callback.
     */
    protected CopyOnWriteArrayList<BeaconEventListener> listeners;
    /**
     * Single slot, replaced by any later manager-class listener; it receives lost and found events
     * but not RSSI or region updates.
     */
    private BeaconEventListener managerListener; // notify BeaconManager directly
    /**
     * Keyed by beacon type, so each type holds at most one nested beacon.
     */
    protected ConcurrentHashMap<BeaconType, Beacon> nestedBeacons;

    /**
     * Each run either delivers the loss, which stops the chain, or posts itself again for another
     * check.
     */
    private Runnable exitChecker = new Runnable() {
        @Override
        public void run() {
            if (checkExited()) {
                notifyEntered();
            } else {
                startExitTimer();
            }
        }
    };

    /**
     * Constructor.
     */
    public Beacon() {
        listeners = new CopyOnWriteArrayList<>();
        nestedBeacons = new ConcurrentHashMap<>();
        // Both timestamps start at construction, so checkExited's lastSeen > 0 test passes from
        // the start.
        firstSeen = System.currentTimeMillis();
        lastSeen = System.currentTimeMillis();
    }

    /**
     * Constructor.
     *
     * @param parcel The parcel.
     */
    public Beacon(Parcel parcel) {
        // Listeners and nested beacons are not parcelled, so an unparcelled beacon starts with
        // none.
        listeners = new CopyOnWriteArrayList<>();
        nestedBeacons = new ConcurrentHashMap<>();
        device = parcel.readParcelable(null);
        rssi = parcel.readInt();
        // The length written ahead of the bytes sizes the array, so readByteArray finds the
        // matching length.
        rawData = new byte[parcel.readInt()];
        parcel.readByteArray(rawData);
        txPower = parcel.readInt();

        beaconType = parcel.readParcelable(BeaconType.class.getClassLoader());
        range = parcel.readParcelable(BeaconRegion.class.getClassLoader());
        voltage = parcel.readFloat();
        temperature = parcel.readFloat();
        // lastSeen comes before firstSeen here, the same order writeToParcel uses.
        lastSeen = parcel.readLong();
        firstSeen = parcel.readLong();
        enterNotified = parcel.readInt() == 0 ? false : true;
        exitNotified = parcel.readInt() == 0 ? false : true;
        exitCheckEnabled = parcel.readInt() == 0 ? false : true;
        exited = parcel.readInt() == 0 ? false : true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // This order must match the Parcel constructor field for field, and subclasses append
        // their own fields after calling this. Listeners, logger, handler, distance and
        // exitTimeout are not written.
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeInt(rawData.length);
        dest.writeByteArray(rawData);
        dest.writeInt(txPower);
        dest.writeParcelable(beaconType, flags);
        dest.writeParcelable(range, flags);
        dest.writeFloat(voltage);
        dest.writeFloat(temperature);
        dest.writeLong(lastSeen);
        dest.writeLong(firstSeen);
        dest.writeInt(enterNotified ? 1 : 0);
        dest.writeInt(exitNotified ? 1 : 0);
        dest.writeInt(exitCheckEnabled ? 1 : 0);
        dest.writeInt(exited ? 1 : 0);
    }

    /**
     * setRssi runs first, so it marks a sighting, starts the timer and computes the region with
     * this object's current txPower before the raw data, device and type are copied.
     */
    protected void copyFrom(Beacon other) {

        this.setRssi(other.getRssi());
        this.setRawData(other.getRawData());
        this.setDevice(other.getDevice());
        this.setBeaconType(other.getBeaconType());
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Every call counts as a sighting even when the value is unchanged, but listeners hear
     * onBeaconUpdated only on a change. The region is recomputed on each call.
     */
    public void setRssi(int rssi) {
        onSeen();

        if(this.rssi != rssi) {

            this.rssi = rssi;
            notifyRssiChanged();
        }

        updateRange();
    }


    protected void notifyRssiChanged() {

        for(BeaconEventListener listener : listeners) {
            listener.onBeaconUpdated(this, getRssi());
        }
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    /**
     * The exited flag is cleared before notifying found, so a sighting after a loss produces
     * exactly one onBeaconFound. The timer is then restarted from this sighting.
     */
    protected void onSeen() {
        lastSeen = System.currentTimeMillis();

        if (exited) {
            exited = false;
            notifyExited();
        }
        cancelExitTimer();
        startExitTimer();
    }

    /**
     * Return the time since the beacon was last seen in milliseconds.
     *
     * @return The time since the beacon was last seen.
     */
    public long getTimeSinceLastSeen() {
        return System.currentTimeMillis() - lastSeen;
    }

    public BeaconType getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(BeaconType beaconType) {
        this.beaconType = beaconType;
    }

    protected static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example, the byte -1
     * masks to 255, and 255 >>> 4 = 15 and 255 & 0x0F = 15, giving "FF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_CHARS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void addListener(BeaconEventListener listener) {
        // Listeners are sorted by a substring of their class name. A match takes the single
        // manager slot and does not start the timer.
        if (listener.getClass().getName().contains("com.bratavio.beeks.sdk.util.BeaconManager")) {
            this.managerListener = listener;
        } else {
            listeners.add(listener);
            startExitTimer();
        }
    }

    private void startExitTimer() {
        // Posting on the main looper means exit checks and lost callbacks run on the main thread,
        // whichever thread calls this.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(exitChecker, checkInterval);
    }

    private void cancelExitTimer() {
        if (handler != null) {
            handler.removeCallbacks(exitChecker);
            handler = null;
        }
    }

    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Reports true only when checking is enabled, lastSeen is positive and more than exitTimeout
     * has passed. For example, a beacon last seen 31000 ms ago gives true, and one seen 30000 ms
     * ago gives false.
     */
    private boolean checkExited() {
        log("checking if exited...");

        if (exitCheckEnabled) {
            if (lastSeen > 0L) {
                long timeDelta = System.currentTimeMillis() - lastSeen;

                log("delta time: " + timeDelta);

                if (timeDelta > exitTimeout) {
                    log("has exited: true");
                    return true;
                }
            }
        }

        log("has exited: false");
        return false;
    }

    /**
     * Delivers onBeaconLost to every listener and then the manager, only if no loss is pending.
     * Cancelling the timer ends the check chain until onSeen restarts it.
     */
    private void notifyEntered() {
        if (!exited) {
            cancelExitTimer();

            for (BeaconEventListener eventListener : listeners) {
                eventListener.onBeaconLost(this);
            }

            if (managerListener != null) {
                managerListener.onBeaconLost(this);
            }
        }

        exited = true;
    }

    /**
     * Delivers onBeaconFound to every listener and then the manager. It is called from onSeen when
     * a loss was pending.
     */
    private void notifyExited() {
        for (BeaconEventListener eventListener : listeners) {
            eventListener.onBeaconFound(this);
        }

        if (managerListener != null) {
            managerListener.onBeaconFound(this);
        }
    }

    /**
     * A beacon in the UNKNOWN region sorts as less than any other, including another UNKNOWN
     * beacon.
     */
    public static Comparator<Beacon> RANGE_COMPARATOR = new Comparator<Beacon>() {

        @Override
        public int compare(final Beacon lhs, final Beacon rhs) {
            return compareByRange(lhs, rhs);
        }

        public int compareByRange(final Beacon lhs, final Beacon rhs) {

            int comparison = -1;

            if (lhs.getRange() != BeaconRegion.UNKNOWN) {

                if (rhs.getRange() == BeaconRegion.UNKNOWN) {
                    comparison = 1;
                } else {
                    if (lhs.getRange() == rhs.getRange()) {
                        // Operands are swapped, so stronger RSSI sorts first. For example, -50
                        // against -70 compares -70 with -50 and gives a negative result.
                        comparison = Integer.valueOf(rhs.getRssi()).compareTo(lhs.getRssi());
                    } else if (lhs.getRange().getValue() > rhs.getRange().getValue()) {
                        // When lhs has the lower region value, the result stays -1 unless the two
                        // values are equal.
                        comparison = 1;
                    } else if (lhs.getRange().getValue() >= rhs.getRange().getValue()) {
                        comparison = 0;
                    }
                }
            }

            return comparison;
        }
    };

    @Override
    public int compareTo(final Object o) {
        return compareRange((Beacon) o);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) { return new Beacon(in); }
        @Override
        public Beacon[] newArray(int size) { return new Beacon[size]; }
    };

    public ConcurrentHashMap<BeaconType, Beacon> getNestedBeacons() {
        return nestedBeacons;
    }

    public boolean hasNestedBeacons() {
        return !nestedBeacons.isEmpty();
    }

    /**
     * A second nested beacon of the same type replaces the first.
     */
    public void addNestedBeacon(Beacon packet) {
        this.nestedBeacons.put(packet.getBeaconType(), packet);
    }

    /**
     * Getter of this beacon's range.
     *
     * @return Beacon range.
     */
    public BeaconRegion getRange() {
        // A null region reads as UNKNOWN, so the comparators never see null.
        return range == null ? BeaconRegion.UNKNOWN : range;
    }

    public BeaconRegion updateRange() {

        // The distance in metres is 10^((txPower - rssi - 41) / 20). For example, txPower -59 and
        // rssi -70 give (-59 + 70 - 41) / 20 = -1.5, which is about 0.032 m and lands in
        // IMMEDIATE.
        distance = Math.pow(10, (double) (this.txPower - this.getRssi() - 41) / (10.0f * 2.0f));
        BeaconRegion newRegion = BeaconRegion.FAR;

        // An RSSI or TX power of 127 forces UNKNOWN. Otherwise a distance of at most 0.5 m is
        // IMMEDIATE, at most 2.0 m is NEAR, and anything beyond is FAR.
        if (distance < 0.0 || this.getRssi() == 127 || this.txPower == 127) {
            newRegion = BeaconRegion.UNKNOWN;
        } else if (distance <= 0.5) {
            newRegion = BeaconRegion.IMMEDIATE;
        } else if (distance <= 2.0) {
            newRegion = BeaconRegion.NEAR;
        }

        // No event fires on the first computation, while range is still null, or when the region
        // is unchanged.
        if ((range != null) && (!range.equals(newRegion))) {
            notifyRangeChanged(this, newRegion);
        }

        range = newRegion;
        return newRegion;
    }

    protected void notifyRangeChanged(Beacon beacon, BeaconRegion region) {
        for(BeaconEventListener listener : listeners) {
            listener.onBeaconRegion(beacon, region);
        }
    }

    public float getTemperature() { return temperature; }

    /**
     * Removes back-references to this beacon's type from the maps of its nested beacons; this
     * beacon's own map is left intact.
     */
    public void removeFromNested() { //remove this beacon's type from the nested beacons of its nested beacons
        if (this.hasNestedBeacons()) {
            for (Map.Entry<BeaconType, Beacon> entry : this.getNestedBeacons().entrySet()) {
                if (entry.getValue().hasNestedBeacons()) {
                    entry.getValue().getNestedBeacons().remove(this.getBeaconType());
                }
            }
        }
    }

    private void log(String message) {

        if (this.logger != null) {
            this.logger.onLog(message);
        }
    }

    /**
     * Same region ordering as RANGE_COMPARATOR, except that within one region the weaker RSSI
     * sorts first.
     */
    public int compareRange(final Beacon otherBeacon) {

        int comparison = -1;

        int otherRssi = otherBeacon.getRssi();

        // Logs at error level under tag "Range" on every comparison, including each comparison
        // made during a sort.
        Log.e("Range","Range value int:"+this.getRange().getValue());

        if (this.getRange() != BeaconRegion.UNKNOWN) {
            if (otherBeacon.getRange() == BeaconRegion.UNKNOWN) {
                comparison = 1;
            } else {
                if (this.getRange() == otherBeacon.getRange()) {
                    comparison = Integer.compare(this.getRssi(),otherRssi);
                } else if (this.getRange().getValue() > otherBeacon.getRange().getValue()) {
                    comparison = 1;
                } else if (this.getRange().getValue() >= otherBeacon.getRange().getValue()) {
                    comparison = 0;
                }
            }
        }

        return comparison;
    }
}
