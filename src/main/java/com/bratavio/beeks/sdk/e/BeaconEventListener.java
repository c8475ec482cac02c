/*
 * Callbacks reporting a beacon's signal strength updates, its distance class, and when it is found
 * or lost.
 */
package com.bratavio.beeks.sdk.e;

import com.bratavio.beeks.sdk.beacon.BeaconRegion;
import com.bratavio.beeks.sdk.beacon2.Beacon;

public interface BeaconEventListener {
    void onBeaconUpdated(Beacon beacon, int rssi);

    void onBeaconRegion(Beacon beacon, BeaconRegion region);

    void onBeaconFound(Beacon beacon);

    void onBeaconLost(Beacon beacon);
}
