package com.bratavio.beeks.sdk.e;

import com.bratavio.beeks.sdk.datalog.DataLogBlock;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Receives the replies BeaconManager decodes from BeaconConfigurationService's broadcasts.
 * Secondary variants carry replies to write operations, the others replies to reads.
 */
public interface GattOperations {
    void setFlags(boolean connected, boolean ready);
    void reset();
    void setEnabled(boolean passwordChanged);
    void setSecondaryDistance(double firmwareProgress);
    void setInterval(int firmwareFailureCode);

    void setRange(short major, short minor);
    void setSecondaryRange(short major, short minor);
    void refresh();
    void start();

    void setKeyPair(byte[] namespace, byte[] instance);
    void setSecondaryKeyPair(byte[] namespace, byte[] instance);
    void finish();
    void flush();

    void setName(String url);
    void setSecondaryName(String url);
    void sync();
    void load();

    void setUuid(UUID uuid);
    void setSecondaryUuid(UUID uuid);
    void connect();
    void disconnect();

    void setWindow(int minInterval, int maxInterval, int latency, int timeout);
    void setSecondaryWindow(int minInterval, int maxInterval, int latency, int timeout);
    void stop();
    void pause();

    void setAcceleration(float x, float y, float z);
    void setSecondaryAcceleration(float x, float y, float z);
    void retry();
    void abort();

    void setIdentityWithCoords(byte ch37, byte ch41, byte ch39, float ch40, float ch38);
    void setSecondaryIdentityWithCoords(byte ch37, byte ch41, byte ch39, float ch40, float ch38);
    void poll();
    void dispatch();

    void setIdentity(byte group, byte power, byte minor);
    void setSecondaryIdentity(byte group, byte power, byte minor);
    void onAdvResponseReadError();
    void onAdvResponseWriteError();

    void setOrientation(float battery, float temperature, short flags);
    void save();
    void setDistance(float temperature);
    void resume();
    void apply();
    void commit();
    void setBeacons(ArrayList<DataLogBlock> blocks);
    void notifyChanged();
}
