package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;

/**
 * A beacon of type CONFIGURABLE_BEACON, as reported through IBeaconCallBack.notifyRegion.
 */
public class BeaconEvent extends Beacon {
    public static final Creator<BeaconEvent> CREATOR = new Creator<BeaconEvent>() {
        @Override
        public BeaconEvent createFromParcel(Parcel in) { return new BeaconEvent(in); }
        @Override
        public BeaconEvent[] newArray(int size) { return new BeaconEvent[size]; }
    };

    public BeaconEvent(Parcel in) {
        super(in);
    }
}
