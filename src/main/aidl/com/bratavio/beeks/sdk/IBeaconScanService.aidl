package com.bratavio.beeks.sdk;

import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.beacon2.Beacon;

// Binder of BeaconScanService. Each set* call replaces one set of filter rules (see the service).
interface IBeaconScanService {
    void startScan();
    void stopScan();
    void setConfig(in Map config);
    void setFilters(in Map filters);
    void setOptions(in Map filters);
    void setSchedule(in Map filters);
    void setThresholds(in Map filters);
    void setReporting(in Map filters);
    void setCallbacks(in Map filters);
    void setExtras(in Map filters);
    void flush();
    void removeBeacon(in Beacon beacon);
    void setInterval(long interval);
    void registerCallBack(IBeaconCallBack cb);
}
