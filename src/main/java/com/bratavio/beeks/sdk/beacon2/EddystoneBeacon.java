package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.beacon.BeaconType;

/**
 * This class is the base class for Eddystone beacons parsed from a
 * BluetoothLE advertisement packet.
 */
public class EddystoneBeacon extends ExtendedBeacon implements Parcelable {
    public static final Creator<EddystoneBeacon> CREATOR = new Creator<EddystoneBeacon>() {
        @Override
        public EddystoneBeacon createFromParcel(Parcel in) { return new EddystoneBeacon(in); }
        @Override
        public EddystoneBeacon[] newArray(int size) { return new EddystoneBeacon[size]; }
    };

    //Eddystone specific data fields
    protected int eddystoneTxPower;
    protected short frameType;

    // Eddystone beacon constructor.
    public EddystoneBeacon() {
        this.setBeaconType(BeaconType.EDDYSTONE);
    }

    /**
     * frameType and eddystoneTxPower follow the parent's fields, in the same order writeToParcel
     * writes them.
     */
    public EddystoneBeacon(Parcel in) {
        super(in);
        this.frameType = (short)in.readInt();
        this.eddystoneTxPower = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(frameType);
        dest.writeInt(eddystoneTxPower);
    }

    public EddystoneBeacon(Beacon packet) {
        super();
        // Copied fields must be in place before parse, which subclasses override to read rawData.
        this.copyFrom(packet);
        parse();
    }

    //Parses frame specific fields, overridden by the Eddystone frame subclasses
    public void parse() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void setRssi(int rssi) {
        // The parent setRssi already calls updateRange. The second call cannot notify, because the
        // range it computes is unchanged.
        super.setRssi(rssi);

        updateRange();
    }
}
