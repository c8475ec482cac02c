package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.beacon2.Beacon;
import com.bratavio.beeks.sdk.beacon2.ConfigurableBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneTlmBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUrlBeacon;
import com.bratavio.beeks.sdk.beacon2.IBeacon;
import com.bratavio.beeks.sdk.beacon2.SBeacon;
import com.bratavio.beeks.sdk.beacon2.SensorBeacon;

// Reports of BeaconScanService to its registered clients: one call per beacon type seen
interface IBeaconCallBack {
    void notifyRssi(String address, in BeaconType type, int rssi);
    void onStopped();
    void notifyBeacon(in Beacon beacon, boolean report);
    void notifyIBeacon(in IBeacon beacon, boolean report);
    void notifySBeacon(in SBeacon beacon, boolean report);
    void notifyEddystone(in EddystoneBeacon beacon, boolean report);
    void notifySensorBeacon(in SensorBeacon beacon, boolean report);
    void notifyEddystoneUid(in EddystoneUidBeacon beacon, boolean report);
    void notifyEddystoneUrl(in EddystoneUrlBeacon beacon, boolean report);
    void notifyConfigurableBeacon(in ConfigurableBeacon beacon, boolean report);
    void notifyEddystoneTlm(in EddystoneTlmBeacon beacon, boolean report);
}
