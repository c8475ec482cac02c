package com.bratavio.beeks.sdk.util2;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconConfig implements Parcelable {
    public static final Creator<BeaconConfig> CREATOR = new Creator<BeaconConfig>() {
        public BeaconConfig createFromParcel(Parcel source) {
            return new BeaconConfig(source);
        }

        public BeaconConfig[] newArray(int size) {
            return new BeaconConfig[size];
        }
    };
    short majorVersion;
    short minorVersion;
    short deviceType;
    short status;
    int timestamp;
    short rssiThreshold;
    byte flags;
    byte mode;
    int mask = 0xFF;
    byte channel;
    short interval;

    public BeaconConfig() {

    }

    private BeaconConfig(Parcel source) {
        readFromParcel(source);
    }

    public short getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(short majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(short minorVersion) {
        this.minorVersion = minorVersion;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public short getRssiThreshold() {
        return rssiThreshold;
    }

    public void setRssiThreshold(short rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public int getMask() {
        return mask;
    }

    public void setMask(int mask) {
        this.mask = mask;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public short getInterval() {
        return interval;
    }

    public void setInterval(short interval) {
        this.interval = interval;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(majorVersion);
        dest.writeInt(minorVersion);
        dest.writeInt(deviceType);
        dest.writeInt(status);
        dest.writeInt(timestamp);
        dest.writeInt(rssiThreshold);
        dest.writeByte(this.flags);
        dest.writeByte(mode);
        dest.writeInt(mask);
        dest.writeByte(channel);
        dest.writeInt(interval);
    }

    public void readFromParcel(Parcel source) {
        majorVersion = (short) source.readInt();
        minorVersion = (short) source.readInt();
        deviceType = (short) source.readInt();
        status = (short) source.readInt();
        timestamp = source.readInt();
        rssiThreshold = (short) source.readInt();
        flags = source.readByte();
        mode = source.readByte();
        mask = source.readInt();
        channel = source.readByte();
        interval = (short) source.readInt();
    }
}
