/*
 * Parcelable distance class of a beacon, written to a parcel as its ordinal and rebuilt by
 * indexing values().
 */
package com.bratavio.beeks.sdk.beacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Distance class of a beacon, ordered by value from nearest to farthest; UNKNOWN has no distance.
 */
public enum BeaconRegion implements Parcelable {
    UNKNOWN(0),
    IMMEDIATE(1),
    NEAR(2),
    FAR(3);

    private int value;

    BeaconRegion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ordinal is written, not value; the two match here only because the constants are
        // declared in value order.
        dest.writeInt(this.ordinal());
    }

    public static final Creator<BeaconRegion> CREATOR = new Creator<BeaconRegion>() {
        @Override
        public BeaconRegion createFromParcel(Parcel source) {
            // Any int outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            return BeaconRegion.values()[source.readInt()];
        }

        @Override
        public BeaconRegion[] newArray(int size) {
            return new BeaconRegion[size];
        }
    };
}
