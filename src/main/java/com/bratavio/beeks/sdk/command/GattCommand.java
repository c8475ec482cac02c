/*
 * Base for the beacon commands: it holds the manager, broadcast label and context, and provides
 * the shared write, read and decode steps that subclasses call from send and from their callbacks.
 * Writes and reads go through the beacon service looked up via GattUuids. While the manager
 * reports busy and has a session, payloads are encrypted before writing and replies decrypted
 * after reading.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.bratavio.beeks.sdk.beacon.GattUuids;
import com.bratavio.beeks.sdk.util.GattCommandThread;

public abstract class GattCommand {
    protected final GattCommandThread manager;
    protected final String label;
    protected final Context context;
    /**
     * Both flags are false when the three-argument constructor is used.
     */
    protected final Boolean bypassCrypto;
    protected final Boolean useAltCharacteristic;

    public GattCommand(GattCommandThread manager, Context context, String label) {
        this.manager = manager;
        this.label = label;
        this.context = context;

        this.bypassCrypto = false;
        this.useAltCharacteristic = false;
    }

    public GattCommand(GattCommandThread manager, Context context, String label, boolean bypassCrypto, boolean useAltCharacteristic) {
        this.manager = manager;
        this.label = label;
        this.context = context;
        this.bypassCrypto = bypassCrypto;
        this.useAltCharacteristic = useAltCharacteristic;
    }

    public abstract void send(BluetoothGatt gatt);

    public void write(byte[] data, BluetoothGatt gatt) {
        byte[] buffer = data;

        //data is encrypted only inside a session with a session object, unless crypto is bypassed
        if (!manager.isBusy() || bypassCrypto || manager.getSession() == null) {
            buffer = data;
        } else {
            buffer = manager.getSession().encrypt(data);
        }

        // The service must be present on gatt. Writes always target the main characteristic,
        // because useAltCharacteristic is consulted only in read.
        BluetoothGattService service = gatt.getService(GattUuids.serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(GattUuids.characteristicUuid);
        characteristic.setValue(buffer);
        gatt.writeCharacteristic(characteristic);
    }

    public void read(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(GattUuids.serviceUuid);
        BluetoothGattCharacteristic characteristic;

        if (!useAltCharacteristic) {
            characteristic = service.getCharacteristic(GattUuids.characteristicUuid);
        } else {
            characteristic = service.getCharacteristic(GattUuids.altCharacteristicUuid);
        }

        // The value arrives later through the read callback, where subclasses pass it to decode.
        gatt.readCharacteristic(characteristic);
    }

    public byte[] decode(BluetoothGattCharacteristic characteristic) {
        byte[] data;

        //outside a session the raw value is returned; inside one without a session object, null
        if (!manager.isBusy()) {
            data = characteristic.getValue();
        } else {
            data = manager.getSession() != null ? manager.getSession().decrypt(characteristic.getValue()) : null;
        }

        return data;
    }
}
