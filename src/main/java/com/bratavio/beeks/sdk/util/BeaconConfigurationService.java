/*
 * Runs a bound Android service whose binder lets clients open one Bluetooth GATT connection to a
 * beacon and then queue configuration reads and writes on it. Each connect variant starts a fresh
 * GattCommandThread and queues a connection command first. The connection is plain, uses a caller
 * password, or uses fixed key material, and the two authenticated variants then queue three
 * default commands. Most other operations build a command bound to that thread, the service
 * context and the stored broadcast action, set its parameters, enqueue it, and return true only
 * when it was queued. The thread, the connected device and the action string are shared state that
 * connect sets and every later call reads. isConnectionReady gates most calls and broadcasts when
 * the link is missing or the device differs.
 */
package com.bratavio.beeks.sdk.util;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.command.TimeSyncCommand;
import com.bratavio.beeks.sdk.command.PayloadWriteCommand;
import com.bratavio.beeks.sdk.command.FirmwareUpdater;
import com.bratavio.beeks.sdk.command.MajorMinorCommand;
import com.bratavio.beeks.sdk.command.UuidCommand;
import com.bratavio.beeks.sdk.command.TxIntervalCommand;
import com.bratavio.beeks.sdk.command.LatencyOffCommand;
import com.bratavio.beeks.sdk.command.LatencyOverrideCommand;
import com.bratavio.beeks.sdk.command.LatencyRssiCommand;
import com.bratavio.beeks.sdk.command.NoOpNotifyListener;
import com.bratavio.beeks.sdk.command.MelodyCommand;
import com.bratavio.beeks.sdk.command.NameCommand;
import com.bratavio.beeks.sdk.command.NotificationCommand;
import com.bratavio.beeks.sdk.command.PairingCommand;
import com.bratavio.beeks.sdk.command.PasswordChangeCommand;
import com.bratavio.beeks.sdk.command.ReadDataLogCommand;
import com.bratavio.beeks.sdk.command.SensorStatusCommand;
import com.bratavio.beeks.sdk.command.SystemTimeCommand;
import com.bratavio.beeks.sdk.command.UserAdvKeyCommand;
import com.bratavio.beeks.sdk.command.AlertCommand;
import com.bratavio.beeks.sdk.command.AlertLlCommand;
import com.bratavio.beeks.sdk.command.AlertTimeoutCommand;
import com.bratavio.beeks.sdk.command.AuthKeyCommand;
import com.bratavio.beeks.sdk.command.BatteryTypeCommand;
import com.bratavio.beeks.sdk.command.ConnectionPowerCommand;
import com.bratavio.beeks.sdk.command.ConnectionWatcherCommand;
import com.bratavio.beeks.sdk.command.GattConnector;
import com.bratavio.beeks.sdk.command.AuthenticatedConnection;
import com.bratavio.beeks.sdk.command.ConnectionSettingsCommand;
import com.bratavio.beeks.sdk.command.BeaconAdvParamsCommand;
import com.bratavio.beeks.sdk.command.DeviceIdCommand;
import com.bratavio.beeks.sdk.command.DisconnectCommand;
import com.bratavio.beeks.sdk.command.EddystoneTlmCommand;
import com.bratavio.beeks.sdk.command.AdvSettingsCommand;
import com.bratavio.beeks.sdk.command.AccelConfigCommand;
import com.bratavio.beeks.sdk.command.MotionConfigCommand;
import com.bratavio.beeks.sdk.command.BeaconAdvCommand;
import com.bratavio.beeks.sdk.command.AdvRssiCommand;
import com.bratavio.beeks.sdk.command.EddystoneUidCommand;
import com.bratavio.beeks.sdk.command.EddystoneUrlCommand;
import com.bratavio.beeks.sdk.command.BatteryCommand;
import com.bratavio.beeks.sdk.command.TemperatureCommand;
import com.bratavio.beeks.sdk.command.ChqSettingsCommand;
import com.bratavio.beeks.sdk.command.PowerOffTimerCommand;
import com.bratavio.beeks.sdk.command.ParamCommand;
import com.bratavio.beeks.sdk.command.TemperatureLogCommand;
import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.BeaconConfig;
import com.bratavio.beeks.sdk.util2.IntentBroadcaster;
import com.bratavio.beeks.sdk.util2.ValidationUtils;

import java.util.Date;

/**
 * Holds the state of at most one connection in three fields. Every client bound through onBind
 * shares that state, so a second client sees and drives the first client's connection.
 */
public class BeaconConfigurationService extends Service {
    /**
     * Log tag used by the connect variants; disconnect logs under its own literal tag instead.
     */
    public static final String TAG = BeaconConfigurationService.class.getSimpleName();

    /**
     * Worker that owns the GATT link and runs the queued commands. It stays assigned after the
     * thread ends, so liveness rather than null decides whether a connection exists. A connect
     * call replaces it only when isAlive is false.
     */
    private GattCommandThread connectionThread;
    /**
     * Device from the last accepted connect call. isSameDevice compares callers against it by
     * address, so a different BluetoothDevice object with the same address still matches.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Broadcast action string from the last accepted connect call. Every command is built with it,
     * and the already-connected broadcast is sent on it, so all events for one connection share
     * one action.
     */
    private String connectionAction;

    /**
     * Binder handed to every client. Only the three connect methods are synchronized, on this
     * stub. Two racing connect calls therefore cannot both see no live thread and start two
     * workers. The other methods read the shared fields without locking.
     */
    private final IBeaconConfigurationService.Stub binder = new IBeaconConfigurationService.Stub() {

        // Starts an unauthenticated connection. It returns false with no broadcast when timeout
        // fails the non-negative check or when Bluetooth is off or absent. If a worker is still
        // alive, it sends CONNECTION_ALREADY_EXISTS and returns false.
        @Override
        public synchronized boolean connect(BluetoothDevice device, String action, int timeout) throws RemoteException {

            boolean started = false;

            if (ValidationUtils.isNonNegative(timeout) && isBluetoothEnabled()) {
                if (connectionThread == null || !connectionThread.isAlive()) {
                    // Both fields are assigned before the thread and commands are built, because
                    // every later command reads connectionAction and every readiness check
                    // compares against connectedDevice.
                    connectedDevice = device;
                    connectionAction = action;

                    // The adapter is fetched only after isBluetoothEnabled has confirmed that it
                    // exists and is on.
                    final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                    // Connect to the device with the provided MAC address
                    connectionThread = new GattCommandThread(device, action, getBaseContext());
                    // The thread is started before anything is queued, and the connector below
                    // becomes the first queued entry, so later commands sit behind it.
                    connectionThread.start();
                    // connectWithoutPassword registers the same listener type; connectWithPassword
                    // registers none.
                    connectionThread.setCharacteristicChangedListener(new NoOpNotifyListener());

                    GattConnector connector = new GattConnector(connectionThread, adapter, timeout, getBaseContext(), action);

                    connectionThread.enqueueCommand(connector);

                    // true means the connection attempt was queued, not that the link is up. Later
                    // readiness checks only need this thread to be alive.
                    started = true;
                } else {
                    // The broadcast uses the stored action of the live connection, not the action
                    // passed to this call. A caller with a different action string does not
                    // receive it.
                    Intent intent = new Intent(connectionAction);
                    intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.CONNECTION_ALREADY_EXISTS);

                    sendBroadcast(intent);
                }
            }

            return started;
        }

        // Uses the same gating and already-connected handling as connect. It opens an
        // AuthenticatedConnection with the caller's password as the session key and key index 4,
        // then queues the default commands.
        @Override
        public synchronized boolean connectWithPassword(BluetoothDevice device, String action, int timeout, byte[] password) throws RemoteException {

            boolean started = false;

            Log.e(TAG, "-> Connecting with a password");

            if (ValidationUtils.isNonNegative(timeout) && isBluetoothEnabled()) {
                if (connectionThread == null || !connectionThread.isAlive()) {
                    connectedDevice = device;
                    connectionAction = action;

                    final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                    // Connect to the device with the provided MAC address
                    connectionThread = new GattCommandThread(device, action, getBaseContext());
                    connectionThread.start();

                    // The adapter and timeout are passed as in connect. The password array is
                    // handed over as given, with no length or null check at this level.
                    AuthenticatedConnection connection = new AuthenticatedConnection(connectionThread, adapter, timeout, getBaseContext(), action);
                    connection.setSessionKey(password);
                    connection.setKeyIndex((byte) 4);

                    connectionThread.enqueueCommand(connection);

                    // Must run after connectionThread and connectionAction are assigned and after
                    // the connection command is queued, because the default commands are built
                    // from those fields and are queued behind the connection. The unauthenticated
                    // path in connect does not queue these defaults.
                    applyDefaultSettings();

                    started = true;
                } else {
                    Intent intent = new Intent(connectionAction);
                    intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.CONNECTION_ALREADY_EXISTS);

                    sendBroadcast(intent);
                }
            }

            return started;
        }

        @Override
        public synchronized boolean connectWithoutPassword(BluetoothDevice device, String action, int timeout) throws RemoteException {

            boolean started = false;

            Log.e(TAG, "-> Connecting without a password");

            if (ValidationUtils.isNonNegative(timeout) && isBluetoothEnabled()) {
                if (connectionThread == null || !connectionThread.isAlive()) {
                    connectedDevice = device;
                    connectionAction = action;

                    final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                    // Connect to the device with the provided MAC address
                    connectionThread = new GattCommandThread(device, action, getBaseContext());
                    connectionThread.start();

                    connectionThread.setCharacteristicChangedListener(new NoOpNotifyListener());

                    AuthenticatedConnection connection = new AuthenticatedConnection(connectionThread, adapter, timeout, getBaseContext(), action);
                    // Unlike connectWithPassword, both the key index and the session key are fixed
                    // here, and nothing is taken from the caller.
                    connection.setKeyIndex((byte) 0xFF);
                    connection.setSessionKey(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});

                    connectionThread.enqueueCommand(connection);

                    // As in connectWithPassword, this runs right after the connection is queued,
                    // so the three default commands follow the authentication step.
                    applyDefaultSettings();

                    started = true;
                } else {
                    Intent intent = new Intent(connectionAction);
                    intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.CONNECTION_ALREADY_EXISTS);

                    sendBroadcast(intent);
                }
            }

            return started;
        }

        // Queues three commands behind whatever is already queued: battery type with enabled set,
        // sensor status marked pending, and advertising settings in read mode. It has no readiness
        // or null check. It relies on connectionThread and connectionAction already being
        // assigned, which both authenticated connect methods do first.
        public void applyDefaultSettings() {
            BatteryTypeCommand c = new BatteryTypeCommand(connectionThread, getBaseContext(), connectionAction);
            c.setEnabled(true);

            connectionThread.enqueueCommand(c);

            SensorStatusCommand c2 = new SensorStatusCommand(connectionThread, getBaseContext(), connectionAction);
            c2.setStatusPending(true);

            connectionThread.enqueueCommand(c2);

            AdvSettingsCommand c3 = new AdvSettingsCommand(connectionThread, getBaseContext(), connectionAction);
            c3.setReadMode(true);
            // This sets setReadMode as well as setMode. readAdvSettings and requestAdvSettings set
            // only setMode.
            c3.setMode(true);

            connectionThread.enqueueCommand(c3);
        }

        @Override
        public boolean writeAdvSettings(BluetoothDevice device, float power, float txInterval, float duration) throws RemoteException {
            if (isConnectionReady(device)) {
                AdvSettingsCommand c = new AdvSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setPower(power);
                c.setTxInterval(txInterval);
                c.setDuration(duration);
                
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readAdvSettings(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                AdvSettingsCommand c = new AdvSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setMode(true);

                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean setPassword(BluetoothDevice device, String password) throws RemoteException {
            if (isConnectionReady(device)) {
                PasswordChangeCommand c = new PasswordChangeCommand(connectionThread, getBaseContext(), connectionAction);
                c.setPassword(password);
                connectionThread.enqueueCommand(c);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeImage(BluetoothDevice device, byte[] firmwareData) throws RemoteException {

            if (isConnectionReady(device)) {
                FirmwareUpdater fc = new FirmwareUpdater(connectionThread, getBaseContext(), connectionAction);
                fc.setFirmwareData(firmwareData);
                connectionThread.enqueueCommand(fc);
                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean writeAlert(BluetoothDevice device, byte mode) {

            if (ValidationUtils.isValidCommand(mode) && isConnectionReady(device)) {
                AlertCommand ac = new AlertCommand(connectionThread, getBaseContext(), connectionAction);
                ac.setAlertType(mode);
                connectionThread.enqueueCommand(ac);
                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean disconnect(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                DisconnectCommand c = new DisconnectCommand(connectionThread, getBaseContext(), connectionAction);
                Log.e("Service", "Disconnecting");
                connectionThread.enqueueCommand(c);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeAlertTimeout(BluetoothDevice device, byte timeout) throws RemoteException {

            if (isConnectionReady(device)) {
                AlertTimeoutCommand c = new AlertTimeoutCommand(connectionThread, getBaseContext(), connectionAction);

                if (timeout <= 255) {
                    c.setTimeout(timeout);
                    connectionThread.enqueueCommand(c);

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }

        @Override
        public boolean writeName(BluetoothDevice device, byte[] name) throws RemoteException {

            if (ValidationUtils.isValidKind(name) && isConnectionReady(device)) {
                NameCommand c = new NameCommand(connectionThread, getBaseContext(), connectionAction);
                c.setName(name);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean readName(BluetoothDevice device) throws RemoteException {

            if (isConnectionReady(device)) {
                NameCommand c = new NameCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }


        }

        @Override
        public boolean writeKey(BluetoothDevice device, byte[] payload) throws RemoteException {
            if (isConnectionReady(device)) {
                PayloadWriteCommand pwc = new PayloadWriteCommand(connectionThread, getBaseContext(), connectionAction);
                pwc.setPayload(payload);
                connectionThread.enqueueCommand(pwc);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeAuthKey(BluetoothDevice device, byte[] authKey) throws RemoteException {

            if (isConnectionReady(device)) {
                AuthKeyCommand c = new AuthKeyCommand(connectionThread, getBaseContext(), connectionAction);
                c.setAuthKey(authKey);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getBatteryType(BluetoothDevice device) throws RemoteException {
            return connectionThread.getBuffer().getBatteryType();
        }

        @Override
        public BeaconConfig getConfig() throws RemoteException {
            return connectionThread.getBuffer();
        }

        @Override
        public boolean writeBeaconAdv(BluetoothDevice device, byte flags, byte interval, byte mode, byte power, byte timeout) throws RemoteException {

            if (isConnectionReady(device)) {
                BeaconAdvParamsCommand c = new BeaconAdvParamsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setAdvFlags(flags);
                c.setAdvInterval(interval);
                c.setAdvMode(mode);
                c.setAdvPower(power);
                c.setAdvTimeout(timeout);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeTxInterval(BluetoothDevice device, byte flags, byte channelMask, float maxInterval, float window, byte configValue) throws RemoteException {

            if (isConnectionReady(device)) {
                TxIntervalCommand c = new TxIntervalCommand(connectionThread, getBaseContext(), connectionAction);
                c.setFlags(flags);
                c.setChannelMask(channelMask);
                c.setIntervalMs(maxInterval);
                c.setWindowMs(window);
                c.setCount(configValue);
                connectionThread.enqueueCommand(c);

	            // Adds an Eddystone TLM command only when configValue is 13 and the interval the
	            // buffer currently holds exceeds 381. Example: configValue 13, interval 400,
	            // maxInterval 0 and window 0.5 gives advanced true; with both at 0, advanced is
	            // false. With configValue 12, nothing extra is queued.
	            if (13 == configValue && getConfig().getInterval() > 381) {
	                EddystoneTlmCommand c2 = new EddystoneTlmCommand(connectionThread, getBaseContext(), connectionAction);
	                c2.setAdvanced(maxInterval > 0 || window > 0);
	                connectionThread.enqueueCommand(c2);
	            }

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean writeAccelConfig(BluetoothDevice device, byte d0, byte d1, byte d2, byte d3, byte d4, byte d5, byte d6, byte d7, byte d8) {

            if(isConnectionReady(device)) {
                AccelConfigCommand c = new AccelConfigCommand(connectionThread, getBaseContext(), connectionAction);
                c.setByte0(d0);
                c.setByte1(d1);
                c.setByte2(d2);
                c.setByte3(d3);
                c.setByte4(d4);
                c.setByte5(d5);
                c.setByte6(d6);
                c.setByte7(d7);
                c.setByte8(d8);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
            
        }

        @Override
        public boolean readAccelConfig(BluetoothDevice device) {

            if(isConnectionReady(device)) {
                AccelConfigCommand c = new AccelConfigCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean writeMotionConfig(BluetoothDevice device, byte flags, byte channelMask, float maxInterval, float window, byte motionMode, byte d0, byte d1, byte d2, byte d3, byte d4, byte d5, byte d6, byte d7, byte d8) {

            if(isConnectionReady(device)) {
                MotionConfigCommand c = new MotionConfigCommand(connectionThread, getBaseContext(), connectionAction);
                AccelConfigCommand c2 = new AccelConfigCommand(connectionThread, getBaseContext(), connectionAction);
                c2.setByte0(d0);
                c2.setByte1(d1);
                c2.setByte2(d2);
                c2.setByte3(d3);
                c2.setByte4(d4);
                c2.setByte5(d5);
                c2.setByte6(d6);
                c2.setByte7(d7);
                c2.setByte8(d8);

                TxIntervalCommand c3 = new TxIntervalCommand(connectionThread, getBaseContext(), connectionAction);
                c3.setFlags(flags);
                c3.setChannelMask(channelMask);
                c3.setIntervalMs(maxInterval);
                c3.setWindowMs(window);
                // The attached tx interval part always uses count 0x03. In writeTxInterval the
                // caller chooses the count.
                c3.setCount((byte) 0x03);
                c.setMotionConfig(c2);
                c.setMotionReader(c3);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean readTxInterval(BluetoothDevice device, byte count) throws RemoteException {

            if(isConnectionReady(device)) {
                TxIntervalCommand c = new TxIntervalCommand(connectionThread, getBaseContext(), connectionAction);
                c.setCount(count);
                c.setReading(true);
                connectionThread.enqueueCommand(c);
                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean writeAdvResponse(BluetoothDevice device, byte major, byte minor, byte instance, byte namespace) throws RemoteException {

            if (isConnectionReady(device)) {
                BeaconAdvCommand c = new BeaconAdvCommand(connectionThread, getBaseContext(), connectionAction);
                c.setBeaconByte1(major);
                c.setBeaconByte2(minor);
                c.setBeaconByte4(instance);
                c.setBeaconByte3(namespace);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean readAdvResponse(BluetoothDevice device, byte retryCount) throws RemoteException {

            if (isConnectionReady(device)) {
                BeaconAdvCommand c = new BeaconAdvCommand(connectionThread, getBaseContext(), connectionAction);
                c.setShortForm(true);
                c.setBeaconByte1(retryCount);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean writeUuid(BluetoothDevice device, byte[] uuid) throws RemoteException {
            // The length check runs before the readiness check. A UUID that is not exactly 16
            // bytes returns false with no connection broadcast. A null array throws instead of
            // returning false.
            if (uuid.length != 16) {
                return false;
            } else if (isConnectionReady(device)) {

                UuidCommand c = new UuidCommand(connectionThread, getBaseContext(), connectionAction);
                c.setUuid(uuid);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readUuid(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                UuidCommand c = new UuidCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeMajorMinor(BluetoothDevice device, int major, int minor) {
            if (isConnectionReady(device)) {

                MajorMinorCommand c = new MajorMinorCommand(connectionThread, getBaseContext(), connectionAction);
                c.setMajor(major);
                c.setMinor(minor);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readMajorMinor(BluetoothDevice device) {
            if (isConnectionReady(device)) {
                MajorMinorCommand c = new MajorMinorCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeEddystoneUid(BluetoothDevice device, byte[] block) throws RemoteException {
            // As in writeUuid, a block that is not exactly 16 bytes returns false before
            // readiness is checked, with no broadcast. A null block throws.
            if (block.length != 16) {
                return false;
            } else if (isConnectionReady(device)) {

                EddystoneUidCommand c = new EddystoneUidCommand(connectionThread, getBaseContext(), connectionAction);
                c.setUidData(block);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readEddystoneUid(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                EddystoneUidCommand c = new EddystoneUidCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeEddystoneUrl(BluetoothDevice device, String url) throws RemoteException {
            if (isConnectionReady(device)) {
                EddystoneUrlCommand c = new EddystoneUrlCommand(connectionThread, getBaseContext(), connectionAction);
                c.setUrl(url);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readEddystoneUrl(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                EddystoneUrlCommand c = new EddystoneUrlCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readBattery(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                BatteryCommand c = new BatteryCommand(connectionThread, getBaseContext(), connectionAction);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readTemperature(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                TemperatureCommand c = new TemperatureCommand(connectionThread, getBaseContext(), connectionAction);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean requestSensorStatus(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                SensorStatusCommand c = new SensorStatusCommand(connectionThread, getBaseContext(), connectionAction);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeChqSettings(BluetoothDevice device, byte level) throws RemoteException {

            if (ValidationUtils.isValidFlag(level) && isConnectionReady(device)) {
                ChqSettingsCommand c = new ChqSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setRssiMode(level);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readChqSettings(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                ChqSettingsCommand c = new ChqSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setUseShortForm(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writePowerOffTimer(BluetoothDevice device, long value) throws RemoteException {
            if (isConnectionReady(device)) {
                PowerOffTimerCommand c = new PowerOffTimerCommand(connectionThread, getBaseContext(), connectionAction);
                c.setSessionKey(value);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readPowerOffTimer(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                PowerOffTimerCommand c = new PowerOffTimerCommand(connectionThread, getBaseContext(), connectionAction);
                c.setUseDefault(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean sendCode(BluetoothDevice device, byte code) throws RemoteException {

            if (ValidationUtils.isValidSync(code) && isConnectionReady(device)) {
                ParamCommand c = new ParamCommand(connectionThread, getBaseContext(), connectionAction);
                c.setParamValue(code);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readTemperatureLog(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                TemperatureLogCommand c = new TemperatureLogCommand(connectionThread, getBaseContext(), connectionAction);
                c.setLogMode((byte) 0xFF);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean checkDevice(BluetoothDevice device, int value) throws RemoteException {
            return isConnectionReady(device);
        }

        @Override
        public boolean syncTime(BluetoothDevice device, int sequence, int retriesPerTry, int maxTries) throws RemoteException {
            if (isConnectionReady(device)) {
                TimeSyncCommand c = new TimeSyncCommand(connectionThread, getBaseContext(), connectionAction);
                c.setSequence(sequence);
                c.setRetries(retriesPerTry);
                c.setAttempts(maxTries);
                connectionThread.enqueueCommand(c);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readDataLog(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                ReadDataLogCommand c = new ReadDataLogCommand(connectionThread, getBaseContext(), connectionAction);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeAlertLl(BluetoothDevice device, byte alertType) throws RemoteException {
            if (isConnectionReady(device)) {
                AlertLlCommand ac = new AlertLlCommand(connectionThread, getBaseContext(), connectionAction);
                ac.setAlertType(alertType);
                connectionThread.enqueueCommand(ac);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writePairingRssi(BluetoothDevice device, byte pairingRssi) throws RemoteException {
            if (isConnectionReady(device)) {
                PairingCommand pc = new PairingCommand(connectionThread, getBaseContext(), connectionAction);
                pc.setPairingKey(pairingRssi);
                connectionThread.enqueueCommand(pc);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readPairingRssi(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                PairingCommand pc = new PairingCommand(connectionThread, getBaseContext(), connectionAction);
                pc.setUseDefault(true);
                connectionThread.enqueueCommand(pc);

                return true;

            } else {
                return false;
            }
        }

        @Override
        public boolean writeConnectionPower(BluetoothDevice device, byte powerLevel) throws RemoteException {

            // Validation runs first, so a rejected power level returns false without any connection
            // broadcast.
            if (ValidationUtils.isValidSequence(powerLevel) && isConnectionReady(device)) {
                ConnectionPowerCommand ps = new ConnectionPowerCommand(connectionThread, getBaseContext(), connectionAction);
                ps.setPowerLevel(powerLevel);
                connectionThread.enqueueCommand(ps);

                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean readConnectionPower(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                ConnectionPowerCommand ps = new ConnectionPowerCommand(connectionThread, getBaseContext(), connectionAction);
                ps.setReading(true);
                connectionThread.enqueueCommand(ps);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeConnectionSettings(BluetoothDevice device, int minInterval, int maxInterval, int latency, int timeout) throws RemoteException {

            if (isConnectionReady(device)) {
                ConnectionSettingsCommand c = new ConnectionSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setSmallestInterval(minInterval);
                c.setHighestInterval(maxInterval);
                c.setConnectionLatency(latency);
                c.setLostTimeout(timeout);
                c.setWriteMode(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readConnectionSettings(BluetoothDevice device) throws RemoteException {

            if (isConnectionReady(device)) {
                ConnectionSettingsCommand c = new ConnectionSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setWriteMode(false);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeLatencyOverride(BluetoothDevice device, byte level) throws RemoteException {

            if (isConnectionReady(device)) {
                LatencyOverrideCommand c = new LatencyOverrideCommand(connectionThread, getBaseContext(), connectionAction);
                c.setLevel(level);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readLatencyOverride(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                LatencyOverrideCommand c = new LatencyOverrideCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean setLatencyRssi(BluetoothDevice device, byte latencyRssi, byte switchRssi) throws RemoteException {

            if (isConnectionReady(device)) {
                LatencyRssiCommand c = new LatencyRssiCommand(connectionThread, getBaseContext(), connectionAction);
                c.setLevelDifference(latencyRssi);
                c.setSlotCount(switchRssi);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readLatencyRssi(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                LatencyRssiCommand c = new LatencyRssiCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeLatencyOff(BluetoothDevice device, byte level) throws RemoteException {

            if (isConnectionReady(device)) {
                LatencyOffCommand c = new LatencyOffCommand(connectionThread, getBaseContext(), connectionAction);
                c.setLevel(level);
                connectionThread.enqueueCommand(c);
            } else {
                return false;
            }


            return true;
        }

        @Override
        public boolean readLatencyOff(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                LatencyOffCommand c = new LatencyOffCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeConnectionWatcher(BluetoothDevice device, int watcherTimeout) throws RemoteException {

            if (isConnectionReady(device)) {
                ConnectionWatcherCommand c = new ConnectionWatcherCommand(connectionThread, getBaseContext(), connectionAction);
                c.setTimeout(watcherTimeout);
                connectionThread.enqueueCommand(c);
                return true;
            } else {
                return false;
            }

        }

        @Override
        public boolean readConnectionWatcher(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                ConnectionWatcherCommand c = new ConnectionWatcherCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeSystemTime(BluetoothDevice device, long time) throws RemoteException {
            if (isConnectionReady(device)) {
                SystemTimeCommand c = new SystemTimeCommand(connectionThread, getBaseContext(), connectionAction);
                c.setTimestamp(new Date(time));
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readSystemTime(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                SystemTimeCommand c = new SystemTimeCommand(connectionThread, getBaseContext(), connectionAction);
                c.setPending(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeMelody(BluetoothDevice device, byte[] melody) throws RemoteException {
            if (isConnectionReady(device)) {
                MelodyCommand c = new MelodyCommand(connectionThread, getBaseContext(), connectionAction);
                c.setMelody(melody);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readMelody(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                MelodyCommand c = new MelodyCommand(connectionThread, getBaseContext(), connectionAction);
                c.setReading(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean setSweepParams(BluetoothDevice device, int connectionInterval, int slaveLatency, int timeout, int rssi, int sweepInterval, byte rssiIntervalThreshold, byte exclusionZone) throws RemoteException {
            return false;
        }

        @Override
        public boolean requestAdvSettings(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                AdvSettingsCommand c = new AdvSettingsCommand(connectionThread, getBaseContext(), connectionAction);
                c.setMode(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeUserAdvKey(BluetoothDevice device, byte[] advKey) throws RemoteException {
            if (isConnectionReady(device)) {
                UserAdvKeyCommand c = new UserAdvKeyCommand(connectionThread, getBaseContext(), connectionAction);
                c.setUserAdvKey(advKey);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readDeviceId(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                DeviceIdCommand c = new DeviceIdCommand(connectionThread, getBaseContext(), connectionAction);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean writeAdvRssi(BluetoothDevice device, byte rssiSetting) throws RemoteException {
            if (isConnectionReady(device)) {
                AdvRssiCommand c = new AdvRssiCommand(connectionThread, getBaseContext(), connectionAction);
                c.setRssiSetting(rssiSetting);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean readAdvRssi(BluetoothDevice device) throws RemoteException {
            if (isConnectionReady(device)) {
                AdvRssiCommand c = new AdvRssiCommand(connectionThread, getBaseContext(), connectionAction);
                c.setQueryOnly(true);
                connectionThread.enqueueCommand(c);

                return true;
            } else {
                return false;
            }
        }

        @Override
        public int getPendingCommandCount(BluetoothDevice device) throws RemoteException {
            return connectionThread.pendingCount();
        }

        @Override
        public boolean isBluetoothOn() throws RemoteException {
            return isBluetoothEnabled();
        }

        @Override
        public boolean enableNotifications(BluetoothDevice device) throws RemoteException {

            NotificationCommand c = new NotificationCommand(connectionThread, getBaseContext(), connectionAction);
            c.setEnabled(true);
            connectionThread.enqueueCommand(c);

            return true;
        }

        @Override
        public boolean disableNotifications(BluetoothDevice device) throws RemoteException {
            // Same as enableNotifications, but turns the notification off. It has no readiness check and
            // always returns true.
            NotificationCommand c = new NotificationCommand(connectionThread, getBaseContext(), connectionAction);
            c.setEnabled(false);
            connectionThread.enqueueCommand(c);

            return true;
        }

        @Override
        public boolean setBluetoothEnabled(boolean enabled) throws RemoteException {
            final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

            if (enabled) {
                return adapter.enable();
            } else {
                return adapter.disable();
            }
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return connectionThread != null && connectionThread.isAlive();
        }

        @Override
        public boolean isBusy() {
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Checks, in order, for a live worker, the same device address, and Bluetooth being on. The
     * first two failures broadcast not-ready or invalid-device. Bluetooth being off returns false
     * with no broadcast. Example: with a live connection to one address, a call for another
     * address gets the invalid-device broadcast and false.
     */
    private boolean isConnectionReady(BluetoothDevice device) {
        boolean isReady = false;

        if (!isConnected()) {
            IntentBroadcaster.sendConnectionNotReady();
        } else if (!isSameDevice(device)) {
            IntentBroadcaster.sendInvalidBluetoothDevice();
        } else if (isBluetoothEnabled()) {
            isReady = true;
        }

        return isReady;
    }

    private boolean isConnected() {
        return connectionThread != null && connectionThread.isAlive();
    }

    /**
     * Compares address strings, not object identity. It runs only after isConnected succeeded, so
     * connectedDevice was set by the same connect call that created the thread. A null device
     * argument throws.
     */
    private boolean isSameDevice(BluetoothDevice device) {
        return device.getAddress().equals(connectedDevice.getAddress());
    }

    /**
     * A null adapter means the device has no Bluetooth; both that case and a disabled adapter give
     * false.
     */
    private boolean isBluetoothEnabled() {
        final BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        return adapter != null && adapter.isEnabled();
    }
}
