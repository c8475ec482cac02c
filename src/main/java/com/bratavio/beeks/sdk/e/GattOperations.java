/*
 * Callback set for one configuration session with a beacon: connecting and disconnecting, password
 * change, firmware update progress and failure, and reading or writing each group of settings.
 */
package com.bratavio.beeks.sdk.e;

import com.bratavio.beeks.sdk.datalog.DataLogBlock;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Receives the replies BeaconManager decodes from BeaconConfigurationService's broadcasts.
 * Secondary variants carry replies to write operations, the others replies to reads.
 */
public interface GattOperations {
    void onConnect(boolean connected, boolean ready);
    void onDisconnect();
    void onPasswordChanged(boolean passwordChanged);
    void onFirmwareUpdateProgress(double firmwareProgress);
    void onFirmwareUpdateFailed(int firmwareFailureCode);

    /**
     * Each settings group follows the same pattern: a read and a written callback with the same
     * parameters, then two parameterless error callbacks, one per direction.
     */
    void onMajorMinorRead(short major, short minor);
    void onMajorMinorWritten(short major, short minor);
    void onMajorMinorReadError();
    void onMajorMinorWriteError();

    /**
     * Namespace and instance come as raw byte arrays, not decoded identifiers.
     */
    void onEddystoneUidRead(byte[] namespace, byte[] instance);
    void onEddystoneUidWritten(byte[] namespace, byte[] instance);
    void onEddystoneUidReadError();
    void onEddystoneUidWriteError();

    void onEddystoneUrlRead(String url);
    void onEddystoneUrlWritten(String url);
    void onEddystoneUrlReadError();
    void onEddystoneUrlWriteError();

    void onUuidRead(UUID uuid);
    void onUuidWritten(UUID uuid);
    void onUuidReadError();
    void onUuidWriteError();

    void onConnectionSettingsRead(int minInterval, int maxInterval, int latency, int timeout);
    void onConnectionSettingsWritten(int minInterval, int maxInterval, int latency, int timeout);
    void onConnectionSettingsReadError();
    void onConnectionSettingsWriteError();

    void onAdvSettingsRead(float power, float txInterval, float duration);
    void onAdvSettingsWritten(float power, float txInterval, float duration);
    void onAdvSettingsReadError();
    void onAdvSettingsWriteError();

    void onTxIntervalRead(byte count, byte flags, byte channelMask, float interval, float window);
    void onTxIntervalWritten(byte count, byte flags, byte channelMask, float interval, float window);
    void onTxIntervalReadError();
    void onTxIntervalWriteError();

    void onAdvResponseRead(byte group, byte power, byte minor);
    void onAdvResponseWritten(byte group, byte power, byte minor);
    void onAdvResponseReadError();
    void onAdvResponseWriteError();

    /**
     * Status, temperature and the data log can only be read and the accelerometer configuration
     * only written, so these groups lack the other direction.
     */
    void onStatusRead(float battery, float temperature, short flags);
    void onStatusReadError();
    void onTemperatureRead(float temperature);
    void onTemperatureReadError();
    void onAccelConfigWritten();
    void onAccelConfigWriteError();
    /**
     * The whole data log arrives in one call as a list of blocks.
     */
    void onDataLogRead(ArrayList<DataLogBlock> blocks);
    void onDataLogReadError();
}
