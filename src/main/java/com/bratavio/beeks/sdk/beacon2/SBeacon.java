/*
 * Parses sBeacon records. It finds the first 0xF9 0x00 byte pair, or falls back to offset 0, and
 * for frame types 0x01 and 0x03 reads an 8-byte identifier in reverse order as hex; any other
 * frame type yields "N/A". Voltage, temperature and TX power are decoded from fixed offsets for
 * every frame type once the record is long enough. Fields are re-parsed from the raw data on
 * unparcelling rather than written to the parcel.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

import com.bratavio.beeks.sdk.beacon.BeaconType;

/**
 * This class is a container for sBeacon fields parsed from a
 * BluetoothLE advertisement packet.
 */
public class SBeacon extends ExtendedBeacon implements Parcelable {
    private static final String TAG = SBeacon.class.getSimpleName();

    //SBeacon specific data fields
    private String url;

    public static final Creator<SBeacon> CREATOR = new Creator<SBeacon>() {
        @Override
        public SBeacon createFromParcel(Parcel in) { return new SBeacon(in); }
        @Override
        public SBeacon[] newArray(int size) { return new SBeacon[size]; }
    };

    public SBeacon() {
        this.setBeaconType(BeaconType.S_BEACON);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * The url, voltage, temperature and TX power are rebuilt from the unparcelled raw data.
     */
    public SBeacon(Parcel in) {
        super(in);
        parseFrame();
    }
    public SBeacon(Beacon packet) {
        super();
        this.copyFrom(packet);
        parseFrame();
    }

    private void parseFrame() {

        byte[] adv = this.getRawData();

        //Find the byte offset of the S-Identifier in the bytestream
        int startByte = 0;
        if (adv == null) {
            url = "N/A";
            return;
        }
        // Stops one byte early so that adv[i + 1] stays in bounds; if no marker is found, parsing
        // uses offset 0.
        for (int i = 0; i < adv.length - 1; i++) {
            if ((adv[i] & 0xff) == 0xF9 &&
                    (adv[i + 1] & 0xff) == 0x00) {
                startByte = i;
                break;
            }
        }
        // The highest index read is startByte + 18, so shorter records get "N/A" and no sensor
        // values.
        if (adv.length < startByte + 19) {
            url = "N/A";
            return;
        }

        //For frame types 0x01 and 0x03 read the 8 identifier bytes in reverse order as hex
        if ((adv[startByte + 2] & 0xff) == 0x01 || (adv[startByte + 2] & 0xff) == 0x03) {

            // Copies the bytes at startByte + 3 through + 10 and reverses them. For example, 01 02
            // .. 08 becomes "0807060504030201".
            byte[] byteHex = new byte[8];
            byte[] byteHexRev = new byte[8];
            System.arraycopy(adv, startByte + 3, byteHex, 0, 8);
            int j = 7;
            for (int i = 0; i < 8; i++) {
                byteHexRev[i] = byteHex[j];
                j--;
            }
            this.url = bytesToHex(byteHexRev);

        } else { //nothing to decode
            // Only the url falls back here; the sensor values below are still decoded.
            url = "N/A";
        }

        //Decode sensor values
        this.voltage = rawData[startByte + 16] & (0xFF);
        this.voltage = ((voltage * 10) + 1200) / 1000;
        // Stored as the unsigned byte value with no scaling.
        this.temperature = rawData[startByte + 17] & (0xFF);
        int modifiedRssi = rawData[startByte + 18] & (0xFF);
        // This works out to 20 - (m % 85), which ranges from 20 down to -64. For example, m = 100
        // gives 40 - (20 + 15) = 5.
        this.txPower = 40 - (20 + modifiedRssi % 85);
    }

    public String getUrl() { return url; }
}
