/*
 * Decodes a packed sensor record from fixed offsets: six unsigned 12-bit channel values and three
 * signed 12-bit acceleration values scaled by 1/256. Nothing beyond the base fields is parcelled,
 * so both constructors re-run the decode on the raw data.
 */
package com.bratavio.beeks.sdk.beacon2;

import android.os.Parcel;

/**
 * This class is a container for Sensor fields parsed from a
 * BluetoothLE advertisement packet.
 */
public class SensorBeacon extends ExtendedBeacon {
    /**
     * Each entry is an unsigned 12-bit value from 0 to 4095.
     */
    private int[] channels;
    private double accelX;
    private double accelY;
    private double accelZ;

    public static final Creator<SensorBeacon> CREATOR = new Creator<SensorBeacon>() {
        @Override
        public SensorBeacon createFromParcel(Parcel in) { return new SensorBeacon(in); }
        @Override
        public SensorBeacon[] newArray(int size) { return new SensorBeacon[size]; }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public SensorBeacon(Parcel in) {
        super(in);
        parseSensorData();
    }
    public SensorBeacon(Beacon packet) {
        super();
        this.copyFrom(packet);
        parseSensorData();
    }

    private void parseSensorData() {
        byte[] data = this.getRawData();
        // The highest index read is 22, so at least 23 bytes are needed; shorter records leave
        // every field unset.
        if (data == null || data.length < 23) {
            return;
        }
        int[] signedData = new int[9];

        // For each channel pair, the low 8 bits come from data[i + 9] and data[i + 10], and the
        // high 4 bits come from the two nibbles of one shared byte. For example, data[9] = 0x34
        // with data[15] = 0x12 gives 0x134 = 308 for channel 0.
        for (int i = 0; i < 6; i=i+2) {
            signedData[i] = (data[i + 9] & 0xff) + ((data[i/2 + 15] & 0xf0) << 4);
            signedData[i+1] = (data[i + 10] & 0xff) + ((data[i/2 + 15] & 0x0f) << 8);
        }

        // Places 12 bits at the top of the int so that the arithmetic shift below sign-extends
        // them. For example, 0xFF with a high nibble 0xF gives 0xFFF00000, which becomes -1.
        signedData[6] = ((data[18] & 0xff) << 24) | ((data[21] & 0xf0) << 16);
        signedData[7] = ((data[19] & 0xff) << 24) | ((data[21] & 0xf) << 20);
        signedData[8] = ((data[20] & 0xff) << 24) | ((data[22] & 0xf0) << 16);

        // The shift by 20 leaves a signed value from -2048 to 2047.
        signedData[6] = signedData[6] >> 20;
        signedData[7] = signedData[7] >> 20;
        signedData[8] = signedData[8] >> 20;

        this.channels = new int[6];

        for (int j = 0; j < 6; j++) {
            channels[j] = signedData[j];
        }

        // At 256 counts per unit, the values range from -8.0 to about 7.996.
        this.accelX = (double)signedData[6]/256.0;
        this.accelY = (double)signedData[7]/256.0;
        this.accelZ = (double)signedData[8]/256.0;
    }
}
