/*
 * Holds a test area as three text values with no parsing or range checks. Callers convert the
 * radius and coordinates to numbers themselves and handle null for a missing value.
 */
package com.mimerel.blockchain.mobile.android.uefa.json;

/**
 * A model for the test GPS area
 */
public class GPSDataResponse {

    private String radius;
    private String latitude;
    private String longitude;

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public String getRadius() {
        return radius;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLongitude() {
        return longitude;
    }

}
