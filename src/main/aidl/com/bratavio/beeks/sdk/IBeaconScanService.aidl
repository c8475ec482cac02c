package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.beacon2.Beacon;

// Binder of BeaconScanService. Each set* call replaces one set of filter rules (see the service).
interface IBeaconScanService {
    void startScan();
    void stopScan();
    void setBeaconTypeFilters(in Map config);
    void setRssiFilters(in Map filters);
    void setEddystoneUrlFilters(in Map filters);
    void setIbeaconUuidFilters(in Map filters);
    void setEddystoneUidFilters(in Map filters);
    void setTemperatureFilters(in Map filters);
    void setSidFilters(in Map filters);
    void setRangeFilters(in Map filters);
    void flush();
    void removeBeacon(in Beacon beacon);
    void removeExpiredBeacons(long interval);
    void registerCallBack(IBeaconCallBack cb);
}
