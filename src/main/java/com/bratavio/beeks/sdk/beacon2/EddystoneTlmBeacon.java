/*
 * Reads Eddystone-TLM telemetry from the raw record at fixed big-endian offsets: frame type,
 * battery voltage, temperature, advertisement count and uptime. The parcel form appends one extra
 * frame-type int after the parent's fields. setRssi records a sighting and notifies on change but
 * does not recompute the region.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.beacon.BeaconType;

import java.nio.ByteBuffer;

/**
 * This class is a container for Eddystone-TLM fields parsed from a
 * BluetoothLE advertisement packet.
 */
public class EddystoneTlmBeacon extends EddystoneBeacon implements Parcelable {
    public static final Creator<EddystoneTlmBeacon> CREATOR = new Creator<EddystoneTlmBeacon>() {
        @Override
        public EddystoneTlmBeacon createFromParcel(Parcel in) { return new EddystoneTlmBeacon(in); }
        @Override
        public EddystoneTlmBeacon[] newArray(int size) { return new EddystoneTlmBeacon[size]; }
    };

    //Eddystone-TLM specific data fields
    private int advCount;
    private int uptime;

    public EddystoneTlmBeacon() {
        this.setBeaconType(BeaconType.EDDYSTONE_TLM_BEACON);
    }

    /**
     * After the parent reads its frame type and TX power, this reads the extra int that
     * writeToParcel appends.
     */
    public EddystoneTlmBeacon(Parcel in) {
        super(in);
        this.frameType = (short)in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * super() calls the parent's no-argument constructor, and copyFrom then overwrites the type
     * with the packet's type.
     */
    public EddystoneTlmBeacon(Beacon packet) {
        super();
        this.copyFrom(packet);
        parse();
    }

    /**
     * Replaces the inherited setRssi entirely, so RSSI updates never call updateRange for this
     * class.
     */
    @Override
    public void setRssi(int rssi) {
        onSeen();

        if(this.rssi != rssi) {

            this.rssi = rssi;
            notifyRssiChanged();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(frameType);
    }

    @Override
    public void parse() {
        // The last field is a 4-byte int at offset 21, so at least 25 bytes are needed.
        if (rawData == null || rawData.length < 25) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(rawData);
        this.frameType = (short)buffer.get(11);
        // The short is scaled by 0.001. For example, 3000 gives 3.0.
        this.voltage = (0.001f) * buffer.getShort(13);
        // The factor is 1/256, so the short is read as 8.8 fixed point. For example, 6272 / 256
        // gives 24.5.
        this.temperature = (0.00390625f) * buffer.getShort(15);
        this.advCount = buffer.getInt(17);
        this.uptime = buffer.getInt(21);
    }


}
