/*
 * Callback for each delivered beacon and for when delivery stops.
 */
package com.bratavio.beeks.sdk.e;

import com.bratavio.beeks.sdk.beacon2.Beacon;

public interface BeaconConsumer {
    void onBeacon(Beacon beacon);

    void onStopped();
}
