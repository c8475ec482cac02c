/*
 * Rebuilds a configurable beacon from a parcel entirely through Beacon's parcel constructor and
 * adds no fields of its own; CREATOR lets the platform unparcel it and its arrays.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;

/**
 * A beacon of type CONFIGURABLE_BEACON, as reported through IBeaconCallBack.notifyConfigurableBeacon.
 */
public class ConfigurableBeacon extends Beacon {
    public static final Creator<ConfigurableBeacon> CREATOR = new Creator<ConfigurableBeacon>() {
        @Override
        public ConfigurableBeacon createFromParcel(Parcel in) { return new ConfigurableBeacon(in); }
        @Override
        public ConfigurableBeacon[] newArray(int size) { return new ConfigurableBeacon[size]; }
    };

    public ConfigurableBeacon(Parcel in) {
        super(in);
    }
}
