/*
 * Parses iBeacon fields from the raw record. It finds the first 0x02 0x01 byte pair, or falls back
 * to offset 0, and reads a 16-byte UUID, big-endian major and minor, and an adjusted TX power at
 * fixed offsets from there. Only base fields are parcelled, and the iBeacon fields are re-parsed
 * from the raw data on unparcelling.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.beacon.BeaconType;

/**
 * This class is a container for iBeacon fields parsed from a
 * BluetoothLE advertisement packet.
 */
public class IBeacon extends Beacon implements Parcelable {
    private static final String TAG = IBeacon.class.getSimpleName();
    public static final String IBEACON_TYPE = BeaconType.I_BEACON.getPattern();
    public static final Creator<IBeacon> CREATOR = new Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel in) { return new IBeacon(in); }
        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };

    //iBeacon specific data fields
    private int major; // Two bytes follow
    private int minor; // Two bytes follow
    private String uuid;

    public IBeacon() {
        this.setBeaconType(BeaconType.I_BEACON);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing beyond the base fields, because major, minor and uuid are derived from
     * rawData.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Re-derives major, minor, UUID and TX power from the unparcelled raw data.
     */
    public IBeacon(Parcel in) {
        super(in);
        parse();
    }

    /**
     * copyFrom computes the region before parse sets txPower, and updateRange is not called again
     * here.
     */
    public IBeacon(Beacon packet) {
        super();
        this.copyFrom(packet);
        parse();
    }

    private void parse() {
        int startByte = 0;
        byte[] manuData = this.getRawData();
        //Find the 0x02 0x01 marker the iBeacon fields are offset from
        if (manuData == null) {
            return;
        }
        // Stops one byte early so that i + 1 stays in bounds; if no marker is found, startByte
        // stays 0.
        for (int i = 0; i < manuData.length - 1; i++) {
            if ((manuData[i] & 0xff) == 0x02 &&
                    (manuData[i + 1] & 0xff) == 0x01) {
                startByte = i;
                break;
            }
        }
        // The highest index read is startByte + 29, so shorter records leave the fields at their
        // defaults.
        if (manuData.length < startByte + 30) {
            return;
        }
        // Big-endian unsigned 16-bit value. For example, bytes 0x01 and 0x02 give 258.
        this.major = (manuData[startByte + 25] & 0xff) << 8 | (manuData[startByte + 26] & 0xff);
        this.minor = (manuData[startByte + 27] & 0xff) << 8 | (manuData[startByte + 28] & 0xff);
        // The byte is not masked, so it is read as signed. For example, -59 gives -19.
        this.txPower = (manuData[startByte + 29]) + 40;
        byte[] proximityUuid = new byte[16];
        System.arraycopy(manuData, startByte + 9, proximityUuid, 0, 16);

        String hexString = bytesToHex(proximityUuid);
        // Produces 32 lowercase hex characters with no hyphens.
        this.uuid = hexString.toLowerCase();
    }

    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public String getUuid() { return uuid; }
}
