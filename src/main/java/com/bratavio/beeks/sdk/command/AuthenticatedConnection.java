/*
 * Opens a GATT link to a beacon and runs a challenge-response handshake before the
 * GattCommandThread is released. connect removes any existing bond, starts a connect timer, opens
 * the gatt and pauses the thread. onConnectionStateChange then starts service discovery, and
 * onServicesDiscovered checks four characteristics before sendNonce writes a one-byte start
 * opcode. From there the write and read callbacks alternate, dispatched on authStep, to swap nonce
 * halves and install a CcmCipher session. Success stores the session in SdkState and broadcasts
 * CONNECTION_IS_READY; each failure path broadcasts an error event and unpauses or interrupts the
 * thread.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.beacon.GattUuids;
import com.bratavio.beeks.sdk.beacon.SdkState;
import com.bratavio.beeks.sdk.util2.CcmCipher;
import com.bratavio.beeks.sdk.util2.IntentBroadcaster;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.e.ConnectionStateListener;
import com.bratavio.beeks.sdk.e.ServicesDiscoveredListener;
import com.bratavio.beeks.sdk.util.BeaconManager;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Registers itself as the thread's listener for connection state, discovery, reads and writes, so
 * every GATT callback of the handshake lands in this object. The handshake reads keyIndex and
 * sessionKey, so both must be set before the beacon's replies arrive.
 */
public class AuthenticatedConnection extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener, ConnectionStateListener, ServicesDiscoveredListener {

    public static final String TAG = AuthenticatedConnection.class.getSimpleName();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    /**
     * Delay in milliseconds passed to Timer.schedule for connectTimeoutTask.
     */
    private int connectTimeout;
    /**
     * Created in connect; cancelled, purged and set to null on every connection-state outcome and
     * on a failed discovery, and the null checks let those paths run in any order.
     */
    private Timer connectTimer;

    /**
     * authStep moves 0 to 1 to 2. STATE_INITIAL lasts until the beacon's first reply is read.
     * STATE_NONCE_SENT lasts while the authentication request is written. STATE_AUTH_SENT lasts
     * while the encrypted reply is read, and a successful handshake leaves it there.
     */
    private final int STATE_INITIAL = 0;
    private final int STATE_NONCE_SENT = 1;
    private final int STATE_AUTH_SENT = 2;

    private int authStep = STATE_INITIAL;

    /**
     * Holds 16 bytes from sendNonce. The beacon's reply overwrites bytes 0 to 7 with its own
     * nonce, while bytes 8 to 15 stay local random and are sent out, so both sides end up holding
     * the same 16 bytes before the cipher is built.
     */
    byte[] randomNonce = null;
    /**
     * Set through setSessionKey, passed once to the CcmCipher constructor and then cleared to
     * null.
     */
    byte[] sessionKey = null;

    /**
     * Defaults to 0xFF; it is sent as byte 2 of the authentication request and checked against
     * flag bit 0x40000 of the beacon's first reply.
     */
    int keyIndex = 0xFF;

    public AuthenticatedConnection(GattCommandThread manager,
                                   BluetoothAdapter bluetoothAdapter,
                                   int connectTimeout,
                                   Context context,
                                   String receiverTag) {
        super(manager, context, receiverTag);

        this.bluetoothAdapter = bluetoothAdapter;
        this.connectTimeout = connectTimeout;
        // Auto-reconnect and scanning are switched off as soon as the object is built;
        // auto-reconnect is switched back on only after a successful handshake.
        BeaconManager.getInstance().setAutoReconnect(false);
        BeaconManager.getInstance().setScanning(false);
    }

    /**
     * The handshake is started by connect and continued from GATT callbacks, so the queue's send
     * hook has nothing to do.
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // intentionally empty
    }

    /**
     * Fires connectTimeout ms after connect unless a state change cancels the timer first. It only
     * broadcasts CONNECTION_TIMEOUT and does not disconnect or close the gatt itself.
     */
    private TimerTask connectTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            Log.e(TAG, "-> connectionTimeout");
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CONNECTION_TIMEOUT);
            context.sendBroadcast(intent);
        }
    };

    private TimerTask cancelDiscoveryTask = new TimerTask() {
        @Override
        public void run() {
            BluetoothManager bluetoothManager = BeaconManager.getInstance().getBluetoothManager();
            BluetoothDevice device = manager.getDevice();
            BluetoothGatt gatt = manager.getServiceGatt();
            if(bluetoothManager != null && device != null) {
                if(bluetoothManager.getAdapter() != null) {
                    bluetoothManager.getAdapter().cancelDiscovery();
                }
                int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                if((connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING) && gatt != null) {
                    gatt.disconnect();
                }
            }
        }
    };

    public void connect(BluetoothDevice device, BluetoothGattCallback callback) {
        SdkState.refCount = 2;
        IntentBroadcaster.setAction(label);
        IntentBroadcaster.setContext(context);

        this.device = device;
        this.manager.setBusy(true);
        this.manager.setConnectionStateListener(this);

        connectTimer = new Timer();
        // The timer is scheduled before connectGatt, so the timeout covers the whole connect
        // attempt.
        connectTimer.schedule(connectTimeoutTask, connectTimeout);

        // An existing bond with this device, matched by address in isBonded, is removed before the
        // new connection is opened.
        if (isBonded())
            removeBond(device);

        gatt = device.connectGatt(context, false, callback);
        manager.setServiceGatt(gatt);
        manager.setCharacteristicWriteListener(this);
        manager.setCharacteristicReadListener(this);
        // The thread stays paused until reportAuthFailed or the STATE_AUTH_SENT read sets it back
        // to false.
        manager.setPaused(true);
    }

    /**
     * Runs all four checks without stopping at the first miss, so every missing characteristic
     * sends its own not-valid broadcast. Returns true only when B, C and D are present under
     * service A and F is present under service E.
     */
    private boolean hasRequiredCharacteristics() {
        boolean hasRequiredCharacteristics = hasCharacteristic(
                GattUuids.serviceUuidA,
                GattUuids.serviceUuidB);

        if (!hasCharacteristic(
                GattUuids.serviceUuidA,
                GattUuids.serviceUuidC)) {
            hasRequiredCharacteristics = false;
        }
        if (!hasCharacteristic(
                GattUuids.serviceUuidA,
                GattUuids.serviceUuidD)) {
            hasRequiredCharacteristics = false;
        }
        if (!hasCharacteristic(
                GattUuids.serviceUuidE,
                GattUuids.serviceUuidF)) {
            hasRequiredCharacteristics = false;
        }

        return hasRequiredCharacteristics;
    }

    /**
     * Looks the service up on this.gatt, so it only gives results after discovery has completed on
     * that gatt.
     */
    private boolean hasCharacteristic(UUID service, UUID characteristic) {
        boolean hasCharacteristic = false;

        BluetoothGattService gattService = gatt.getService(service);
        if (gattService != null) {
            if (gattService.getCharacteristic(characteristic) != null) {
                hasCharacteristic = true;
            }
        }

        if (!hasCharacteristic) {
            IntentBroadcaster.sendNotValidSnfBeacon();
        }

        return hasCharacteristic;
    }

    /**
     * Scans the whole bonded set and compares addresses, not device objects. An empty set gives
     * false.
     */
    private boolean isBonded() {
        boolean isBonded = false;
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bondedDevice : pairedDevices) {
            if (bondedDevice.getAddress().equals(device.getAddress())) {
                isBonded = true;
            }
        }
        return isBonded;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.e(TAG, "-> onConnectionStateChange status: " + status + " newState: " + newState);

        // A non-success status is handled first, whatever newState is. The gatt is disconnected
        // and closed, and AUTHENTICATED carries the auto-reconnect flag, which this class sets to
        // true only after a completed handshake.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            Log.e("Connect", "we got status "+status+", closing gatt");
            gatt.disconnect();
            gatt.close();

            if(connectTimer != null) {
                connectTimer.purge();
                connectTimer.cancel();
                connectTimer = null;
            }

            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.GATT_CONNECTION_LOST_ERROR);
            intent.putExtra("AUTHENTICATED", BeaconManager.getInstance().isAutoReconnect());
            context.sendBroadcast(intent);
            // Pending commands are dropped before the thread is interrupted.
            manager.clearQueue();
            manager.interrupt();
        }else if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.e(TAG, "-> onConnectionStateChange status: STATE_CONNECTED");

            if(connectTimer != null) {
                connectTimer.purge();
                connectTimer.cancel();
                connectTimer = null;
            }
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.GATT_CONNECTION_CREATED);
            context.sendBroadcast(intent);

            // Attempts to discover services after successful connection.
            Intent discoverServicesIntent = new Intent(label);
            discoverServicesIntent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.STARTED_DISCOVERING_SERVICES);
            context.sendBroadcast(discoverServicesIntent);
            // The thread gets the gatt and this discovery listener before discoverServices,
            // because onServicesDiscovered is delivered through it.
            manager.setGatt(gatt);
            manager.setServicesListener(this);
            gatt.discoverServices();
        }else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A clean disconnect switches auto-reconnect and scanning off again, then closes the
            // gatt and stops the thread.
            BeaconManager.getInstance().setAutoReconnect(false);
            BeaconManager.getInstance().setScanning(false);
            Log.e(TAG, "-> onConnectionStateChange status: STATE_DISCONNECTED");

            if(connectTimer != null) {
                connectTimer.purge();
                connectTimer.cancel();
                connectTimer = null;
            }
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.GATT_CONNECTION_LOST);
            context.sendBroadcast(intent);
            gatt.close();
            manager.clearQueue();
            manager.interrupt();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Log.e(TAG, "-> onServicesDiscovered status:"+status);
        /* Services discovered!
        * Lets check that the device has the required characteristics */
        Intent intent = new Intent(label);
        intent.putExtra(
                "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.SERVICES_DISCOVERED);
        context.sendBroadcast(intent);
        // Only a complete set of characteristics starts the handshake. Otherwise the link is torn
        // down as for a failed status, but without the AUTHENTICATED extra.
        if(hasRequiredCharacteristics()) {
            sendNonce();
        }else {
            Log.e(TAG, "-> onServicesDiscovered: Device has not all the needed characteristics, closing connection");
            gatt.disconnect();
            gatt.close();
            if(connectTimer != null) {
                connectTimer.purge();
                connectTimer.cancel();
                connectTimer = null;
            }

            Intent errorIntent = new Intent(label);
            errorIntent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.GATT_CONNECTION_LOST_ERROR);
            context.sendBroadcast(errorIntent);
            manager.clearQueue();
            manager.interrupt();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] returnValue = characteristic.getValue();

        // Read results are dispatched on authStep; a read while in STATE_NONCE_SENT matches no
        // case and is ignored.
        switch(authStep) {
            case STATE_INITIAL : // start opcode was written to the beacon
            {
                // The step advances before the length check, so a rejected reply still leaves
                // authStep at STATE_NONCE_SENT.
                authStep = STATE_NONCE_SENT;

                // The expected reply is 13 bytes, little-endian: one unused byte, a 4-byte flags
                // int and 8 bytes of beacon nonce.
                if (13 != returnValue.length) {
                    // response has an incorrect length
                    reportAuthFailed();
                    break;
                }

                ByteBuffer b = ByteBuffer.wrap(returnValue).order(ByteOrder.LITTLE_ENDIAN);
                b.get(); // first byte is not used
                int flags = b.getInt();
                b.get(randomNonce, 0, 8);

                boolean unsupportedMode = false;
                // Flag bit 0x40000 must agree with the key index. Bit set with index 0xFF fails,
                // and bit clear with index 4 fails. For example, flags 0x00040000 with keyIndex
                // 0xFF fails, while flags 0 with keyIndex 0xFF passes.
                if ((flags & 0x40000) == 0x40000 &&
                        keyIndex == 0xFF) {
                    unsupportedMode = true;
                }
                if ((flags & 0x40000) == 0x0 &&
                        keyIndex == 0x4) {
                    unsupportedMode = true;
                }

                if (unsupportedMode) {
                    reportAuthFailed();
                    break;
                }

                //send authentication request
                byte[] bytes = new byte[11];
                bytes[0] = 122;
                bytes[1] = 0x0;
                bytes[2] = (byte) keyIndex;
                System.arraycopy(randomNonce, 8, bytes, 3, 8);

                // When this write completes, onCharacteristicWrite in STATE_NONCE_SENT builds the
                // cipher and requests the reply.
                super.write(bytes, this.gatt);
            }
            break;
            case STATE_AUTH_SENT : // authentication was send, now check beacon response
            {
                sessionKey = null;
                // decrypt payload
                byte[] response = manager.getSession().decrypt(returnValue);

                // If decryption fails report the failure
                if (response == null) {
                    // On failure, {122, 2} is written to the beacon and the session is dropped
                    // before AUTHENTICATION_FAILED is broadcast.
                    super.write(new byte[]{122, 0x2}, this.gatt);
                    manager.setSession(null);
                    reportAuthFailed();
                }else {
                    Log.e(TAG, "-> Authenticated");
                    BeaconManager.getInstance().setAutoReconnect(true);

                    SdkState.session = manager.getSession();

                    Intent intent = new Intent(label);
                    intent.putExtra(
                            "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                            BeaconEvent.CONNECTION_IS_READY);
                    context.sendBroadcast(intent);
                }
                // Unpausing here covers both the success and the failure branch.
                manager.setPaused(false);
            }
            break;
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // In STATE_INITIAL the start opcode from sendNonce has been written; in STATE_NONCE_SENT
        // the authentication request has. A write during STATE_AUTH_SENT, such as {122, 2},
        // matches no case.
        switch(authStep) {
            case STATE_INITIAL : // start opcode was written, query beacon response
            {
                super.read(this.gatt);
            }
            break;
            case STATE_NONCE_SENT : // authentication was send, let's query response payload
            {
                authStep = STATE_AUTH_SENT;
                // The cipher must exist before the read, because the STATE_AUTH_SENT read handler
                // decrypts with manager.getSession().
                manager.setSession(new CcmCipher(randomNonce, sessionKey));
                sessionKey = null;
                super.read(this.gatt);
            }
            break;
        }
    }

    /**
     * Draws 16 fresh bytes from SecureRandom on each call. Only the byte -6 is written; the reply
     * read after it carries the beacon's nonce half.
     */
    private void sendNonce() {
        SecureRandom random = new SecureRandom();
        randomNonce = new byte[16];
        random.nextBytes(randomNonce);
        // the nonce stays local, only the start opcode is written
        byte[] bytes = new byte[1];
        bytes[0] = -6;

        manager.setCharacteristicWriteListener(this);
        super.write(bytes, this.gatt);
    }

    /**
     * Turns auto-reconnect off, broadcasts AUTHENTICATION_FAILED with RETURNING_VALUE false and
     * unpauses the thread; it does not disconnect the gatt.
     */
    private void reportAuthFailed() {
        BeaconManager.getInstance().setAutoReconnect(false);
        Log.e(TAG, "-> errorInEncryptionProcess: authentication failed");
        Intent intent = new Intent(label);
        intent.putExtra(
                "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.AUTHENTICATION_FAILED);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", false);
        context.sendBroadcast(intent);
        manager.setPaused(false);
    }

    /**
     * Must be called before the beacon's first reply is read, since that handler both checks and
     * sends the value.
     */
    public void setKeyIndex(byte keyIndex) {
        this.keyIndex = keyIndex;
    }

    /**
     * Read only once, when the cipher is built after the authentication request is written, and
     * cleared right after.
     */
    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    // removeBond is not public API, so it is invoked via reflection
    private void removeBond(BluetoothDevice device) {
        try {
            // Any reflection failure is only logged, and connect goes on to open the connection
            // anyway.
            device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
        }catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
