package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;

/**
 * Common parent of the beacon kinds that carry more than the base advertisement fields.
 */
public class ExtendedBeacon extends Beacon {
    public ExtendedBeacon() {
        super();
    }

    public ExtendedBeacon(Parcel in) {
        super(in);
    }
}
