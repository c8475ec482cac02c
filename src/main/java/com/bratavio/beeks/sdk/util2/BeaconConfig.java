/*
 * Holds a set of beacon radio and advertising settings and passes them between Android components
 * as a Parcelable. A parcel carries no field names, so writeToParcel and readFromParcel must
 * handle the fields in the same order and with the same widths.
 */
package com.bratavio.beeks.sdk.util2;

import android.os.Parcel;
import android.os.Parcelable;

public class BeaconConfig implements Parcelable {
    /**
     * Rebuilds instances through the private parcel constructor, which reads the fields back in
     * writeToParcel order.
     */
    public static final Creator<BeaconConfig> CREATOR = new Creator<BeaconConfig>() {
        public BeaconConfig createFromParcel(Parcel source) {
            return new BeaconConfig(source);
        }

        public BeaconConfig[] newArray(int size) {
            return new BeaconConfig[size];
        }
    };
    short advInterval;
    short power;
    short window;
    short txInterval;
    int duration;
    short advFlags;
    byte channelMap;
    byte filterPolicy;
    /**
     * Starts at 0xFF rather than zero when never set; reading from a parcel overwrites it.
     */
    int batteryType = 0xFF;
    byte channel;
    short interval;

    public BeaconConfig() {

    }

    private BeaconConfig(Parcel source) {
        readFromParcel(source);
    }

    public short getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(short advInterval) {
        this.advInterval = advInterval;
    }

    public void setPower(short power) {
        this.power = power;
    }

    public short getWindow() {
        return window;
    }

    public void setWindow(short window) {
        this.window = window;
    }

    public void setTxInterval(short txInterval) {
        this.txInterval = txInterval;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public short getAdvFlags() {
        return advFlags;
    }

    public void setAdvFlags(short advFlags) {
        this.advFlags = advFlags;
    }

    public byte getChannelMap() {
        return channelMap;
    }

    public void setChannelMap(byte channelMap) {
        this.channelMap = channelMap;
    }

    public byte getFilterPolicy() {
        return filterPolicy;
    }

    public void setFilterPolicy(byte filterPolicy) {
        this.filterPolicy = filterPolicy;
    }

    public int getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(int batteryType) {
        this.batteryType = batteryType;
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

    /**
     * Short fields are written as ints and byte fields as single bytes. readFromParcel casts the
     * ints back to short, so every short value comes back unchanged. A new field has to go at the
     * same position in both methods.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(advInterval);
        dest.writeInt(power);
        dest.writeInt(window);
        dest.writeInt(txInterval);
        dest.writeInt(duration);
        dest.writeInt(advFlags);
        dest.writeByte(this.channelMap);
        dest.writeByte(filterPolicy);
        dest.writeInt(batteryType);
        dest.writeByte(channel);
        dest.writeInt(interval);
    }

    /**
     * Must read in exactly the order writeToParcel writes; swapping two reads would shift every
     * later value.
     */
    public void readFromParcel(Parcel source) {
        advInterval = (short) source.readInt();
        power = (short) source.readInt();
        window = (short) source.readInt();
        txInterval = (short) source.readInt();
        duration = source.readInt();
        advFlags = (short) source.readInt();
        channelMap = source.readByte();
        filterPolicy = source.readByte();
        batteryType = source.readInt();
        channel = source.readByte();
        interval = (short) source.readInt();
    }
}
