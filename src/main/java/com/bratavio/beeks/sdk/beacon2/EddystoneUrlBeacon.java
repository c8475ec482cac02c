package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;

/**
 * This class is a container for Eddystone-URL fields parsed from a
 * BluetoothLE advertisement packet.
 */
public class EddystoneUrlBeacon extends EddystoneBeacon {
    public static final Creator<EddystoneUrlBeacon> CREATOR = new Creator<EddystoneUrlBeacon>() {
        @Override
        public EddystoneUrlBeacon createFromParcel(Parcel in) { return new EddystoneUrlBeacon(in); }
        @Override
        public EddystoneUrlBeacon[] newArray(int size) { return new EddystoneUrlBeacon[size]; }
    };

    // The same prefix and suffix codes as EddystoneUrlCommand
    private static final String[] URL_PREFIXES = { "http://www.", "https://www.", "http://", "https://", "urn:uuid:" };
    private static final String[] URL_SUFFIXES = { ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov" };

    private String url;

    public EddystoneUrlBeacon(Parcel in) {
        super(in);
        parse();
    }

    public EddystoneUrlBeacon(Beacon packet) {
        super(packet);
        updateRange();
    }

    //Parse Eddystone-URL packets: frame type at 11, TX power at 12, prefix code at 13, then the
    //URL up to the end of the service data, whose length byte is at 7
    @Override
    public void parse() {
        if (rawData == null || rawData.length < 14) {
            return;
        }
        this.frameType = rawData[11];
        this.txPower = this.eddystoneTxPower = rawData[12];
        StringBuilder text = new StringBuilder(rawData[13] >= 0 && rawData[13] < URL_PREFIXES.length ? URL_PREFIXES[rawData[13]] : "");
        int end = Math.min(rawData.length, 8 + (rawData[7] & 0xFF));
        for (int i = 14; i < end; i++) {
            byte b = rawData[i];
            text.append(b >= 0 && b < URL_SUFFIXES.length ? URL_SUFFIXES[b] : String.valueOf((char) (b & 0xFF)));
        }
        this.url = text.toString();
    }

    public String getUrl() { return url; }
}
