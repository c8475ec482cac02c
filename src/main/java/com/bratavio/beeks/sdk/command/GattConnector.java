/*
 * Opens a plain GATT connection and makes sure the beacon is bonded before releasing the command
 * thread, with no nonce handshake. connect registers bondStateReceiver, starts a connect timer,
 * opens the gatt and pauses the thread. After connection, discovery runs, and onServicesDiscovered
 * either reports ready at once for an already bonded device or calls createBond under a 20-second
 * bondTimer and waits for the receiver. The receiver is unregistered by whichever of these ends
 * the wait: the connect timeout, the bond timeout, a BOND_BONDED broadcast, or an existing bond.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.beacon.GattUuids;
import com.bratavio.beeks.sdk.beacon.SdkState;
import com.bratavio.beeks.sdk.util2.IntentBroadcaster;
import com.bratavio.beeks.sdk.e.ConnectionStateListener;
import com.bratavio.beeks.sdk.e.ServicesDiscoveredListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class GattConnector extends GattCommand implements ConnectionStateListener, ServicesDiscoveredListener {

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private int connectTimeout;
    private Timer connectTimer;
    /**
     * Created only when bonding starts; bondStateReceiver uses its non-null value as the sign that
     * bonding was started here.
     */
    private Timer bondTimer;



    public GattConnector(GattCommandThread manager,
                         BluetoothAdapter bluetoothAdapter,
                         int connectTimeout,
                         Context context,
                         String receiverTag) {
        super(manager, context, receiverTag);

        this.bluetoothAdapter = bluetoothAdapter;
        this.connectTimeout = connectTimeout;
    }

    /**
     * The connection is driven only by connect and the GATT callbacks, so queueing this object as
     * an ordinary command throws.
     */
    @Override
    public void send(BluetoothGatt gatt) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike AuthenticatedConnection's timeout task, this one tears the link down: it disconnects
     * and closes the gatt, broadcasts CONNECTION_TIMEOUT, unregisters the bond receiver and
     * interrupts the thread.
     */
    private TimerTask connectTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            gatt.disconnect();
            gatt.close();
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CONNECTION_TIMEOUT);
            context.sendBroadcast(intent);
            context.unregisterReceiver(bondStateReceiver);
            manager.interrupt();
        }
    };

    /**
     * Runs 20 s after createBond unless BOND_BONDED arrives first. It ends the connection without
     * sending any broadcast.
     */
    private TimerTask bondTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            context.unregisterReceiver(bondStateReceiver);
            gatt.disconnect();
            gatt.close();
            manager.interrupt();
        }
    };

    BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only BOND_BONDED of this device, once its bonding has started here, is acted on.
            // Bonding that never completes is left to bondTimeoutTask.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

            // The 0 default of getIntExtra matches no bond state, so an intent without the extra
            // is ignored.
            if (bondState == BluetoothDevice.BOND_BONDED && bondTimer != null
                    && device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                context.unregisterReceiver(bondStateReceiver);
                bondTimer.purge();
                bondTimer.cancel();
                Intent bondedIntent = new Intent(label);
                bondedIntent.putExtra(
                        "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                        BeaconEvent.BONDED);
                context.sendBroadcast(bondedIntent);

                Intent readyIntent = new Intent(label);
                readyIntent.putExtra(
                        "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                        BeaconEvent.CONNECTION_IS_READY);
                context.sendBroadcast(readyIntent);
                // Unpausing only after BONDED and CONNECTION_IS_READY lets queued commands run on
                // a bonded link.
                manager.setPaused(false);
            }
        }
    };


    public void connect(BluetoothDevice device, BluetoothGattCallback callback) {
        // This connector sets the shared counter to 1, where AuthenticatedConnection sets it to 2.
        SdkState.refCount = 1;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Registered once per connect, before the gatt is opened.
        context.registerReceiver(bondStateReceiver, filter);

        IntentBroadcaster.setAction(label);
        IntentBroadcaster.setContext(context);

        this.device = device;
        this.manager.setBusy(false);
        this.manager.setConnectionStateListener(this);

        connectTimer = new Timer();
        // Scheduled before connectGatt, so the timeout covers the whole attempt; only a
        // STATE_CONNECTED callback cancels it.
        connectTimer.schedule(connectTimeoutTask, connectTimeout);

        gatt = device.connectGatt(context, false, callback);
        // The thread stays paused until CONNECTION_IS_READY is broadcast, either from
        // onServicesDiscovered or from bondStateReceiver.
        manager.setPaused(true);
    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // status is not checked; only newState drives this handler.
        if (newState == BluetoothProfile.STATE_CONNECTED) {

            connectTimer.purge();
            connectTimer.cancel();
            connectTimer = null;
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
            manager.setGatt(gatt);
            manager.setServicesListener(this);
            gatt.discoverServices();
        }

        // A disconnect broadcasts GATT_CONNECTION_LOST, closes the gatt and interrupts the thread.
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Intent intent = new Intent(label);
            intent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.GATT_CONNECTION_LOST);
            context.sendBroadcast(intent);
            gatt.close();
            manager.interrupt();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        /* Services discovered!
        * Check the characteristics (result is not used)
        * and start the bonding procedure if needed */

        Intent intent = new Intent(label);
        intent.putExtra(
                "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                BeaconEvent.SERVICES_DISCOVERED);
        context.sendBroadcast(intent);

        // Called only for its side effect: each missing characteristic sends a not-valid
        // broadcast, but bonding and readiness go ahead regardless.
        this.hasRequiredCharacteristics();

        if (!isBonded()) {
            Intent bondingIntent = new Intent(label);
            bondingIntent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.BONDING);
            context.sendBroadcast(bondingIntent);
            bondTimer = new Timer();
            // 20000 ms is 20 seconds for the bond to reach BOND_BONDED.
            bondTimer.schedule(bondTimeoutTask, 20000L);
            // The boolean result of createBond is not checked; completion is reported only through
            // ACTION_BOND_STATE_CHANGED to bondStateReceiver.
            device.createBond();
        } else {
            // An existing bond needs no further bond events, so the receiver is dropped and the
            // connection is reported ready at once.
            context.unregisterReceiver(bondStateReceiver);
            Intent isReadyIntent = new Intent(label);
            isReadyIntent.putExtra(
                    "com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE",
                    BeaconEvent.CONNECTION_IS_READY);
            context.sendBroadcast(isReadyIntent);
            manager.setPaused(false);
        }
    }

    /**
     * Runs all four checks without short-circuiting; true only when B, C and D exist under service
     * A and F exists under service E.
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
     * Uses the gatt stored by connect, so it only gives results once discovery has completed on
     * it.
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
     * Compares addresses across the whole bonded set; an empty set gives false, which leads
     * onServicesDiscovered to start bonding.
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



}
