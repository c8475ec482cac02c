/*
 * Lists beacon kinds, each bound to a fixed pattern string that getPattern returns. Each constant
 * is Parcelable and is written as its ordinal alone.
 */
package com.bratavio.beeks.sdk.beacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>Supported beacon types, each with the pattern string used for it.
 *    There are several patterns for different type of Eddystone beacon.
 * </p>
 *
 */
public enum BeaconType implements Parcelable {
    I_BEACON("02 01 06 1a ff 4c 00 02 15"),
    S_BEACON("bec26202-a8d8-4a94-80fc-9ac1de37daa6"),
    CONFIGURABLE_BEACON(""),
    EDDYSTONE("AAFE"),
    EDDYSTONE_UID_BEACON("0x00"),
    EDDYSTONE_TLM_BEACON("0x20"),
    EDDYSTONE_URL_BEACON("0x10"),
    MOTION("02 01 06 03 02 04 18 17 FF F9");

    private String pattern;

    BeaconType(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so writer and reader need the same constant order;
        // reordering or inserting constants changes what a stored value reads back as.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<BeaconType> CREATOR = new Creator<BeaconType>() {
        @Override
        public BeaconType createFromParcel(Parcel source) {
            // Maps the int back through values(); any value outside 0 to 7 throws
            // ArrayIndexOutOfBoundsException.
            return BeaconType.values()[source.readInt()];
        }

        @Override
        public BeaconType[] newArray(int size) {
            return new BeaconType[size];
        }
    };
}
