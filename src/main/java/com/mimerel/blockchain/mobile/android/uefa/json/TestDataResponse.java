/*
 * Plain Gson-style holder for one block of test data: a nested GPS data object and an unlock time
 * kept as a raw string.
 */
package com.mimerel.blockchain.mobile.android.uefa.json;

/**
 * A model for test data
 */
public class TestDataResponse {

    private GPSDataResponse gpsdata;
    private String unlocktime;

    public void setGpsdata(GPSDataResponse gpsdata) {
        this.gpsdata = gpsdata;
    }

    public GPSDataResponse getGpsdata() {
        return gpsdata;
    }

    public void setUnlocktime(String unlocktime) {
        this.unlocktime = unlocktime;
    }

    public String getUnlocktime() {
        return unlocktime;
    }

}
