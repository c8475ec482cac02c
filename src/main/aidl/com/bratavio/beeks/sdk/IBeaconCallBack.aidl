package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.beacon.BeaconType;
import com.bratavio.beeks.sdk.beacon2.Beacon;
import com.bratavio.beeks.sdk.beacon2.BeaconEvent;
import com.bratavio.beeks.sdk.beacon2.EddystoneBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneTlmBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUrlBeacon;
import com.bratavio.beeks.sdk.beacon2.IBeacon;
import com.bratavio.beeks.sdk.beacon2.SBeacon;
import com.bratavio.beeks.sdk.beacon2.SensorBeacon;

// Reports of BeaconScanService to its registered clients: one call per beacon type seen
interface IBeaconCallBack {
    void notifyMessage(String address, in BeaconType type, int rssi);
    void onStopped();
    void notifyBeacon(in Beacon beacon, boolean report);
    void notifySignal(in IBeacon beacon, boolean report);
    void notifyTrigger(in SBeacon beacon, boolean report);
    void notifyRange(in EddystoneBeacon beacon, boolean report);
    void notifyPower(in SensorBeacon beacon, boolean report);
    void notifyError(in EddystoneUidBeacon beacon, boolean report);
    void notifyDevice(in EddystoneUrlBeacon beacon, boolean report);
    void notifyRegion(in BeaconEvent beaconEvent, boolean newRule);
    void notifyStatus(in EddystoneTlmBeacon beacon, boolean report);
}
