package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;

/**
 * This class is used to either read or set the beacon adv value for the programmer application.
 */
public class BeaconAdvCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Indicates whether read only flag is set for operation.
     */
    private boolean shortForm = false;

    /**
     * Indicates whether response is requested from user application.
     */
    private boolean responseRequested = false;

    /**
     * First byte of beacon adv command.
     */
    private byte beaconByte1;

    /**
     * Second byte of beacon adv command.
     */
    private byte beaconByte2;

    /**
     * Fourth byte of beacon adv command.
     */
    private byte beaconByte4;

    /**
     * Third byte of beacon adv command.
     */
    private byte beaconByte3;

    /**
     * Public constructor for BeaconAdvCommand class.
     *
     * @param connection beacon connection for command.
     * @param context    application context in which command is executed.
     * @param label      label for receiving  broadcasting intents.
     */
    public BeaconAdvCommand(GattCommandThread connection, Context context, String label) {
        super(connection, context, label);
    }

    /**
     * Method to execute a GATT write command to the beacon. Writes the beaconByte array. Can also
     * be instructed to only read the beacon adv.
     *
     * @param gatt a reference to a currently open BLE gatt connection
     */
    @Override
    public void send(BluetoothGatt gatt) {
        // Both frames start 0x29 0x02. The short form adds only beaconByte1, and the full form
        // adds all four.
        manager.setPaused(true);
        byte[] writeValue = null;
        // shortForm defaults to false, so all four bytes are sent, each 0 if its setter was not
        // called.
        if (shortForm) {
            writeValue = new byte[3];
            writeValue[0] = (byte) 0x29;
            writeValue[1] = (byte) 0x02;
            writeValue[2] = beaconByte1;
        } else {
            // Written in the order 1, 2, 3, 4, whatever order the fields are declared in.
            writeValue = new byte[6];
            writeValue[0] = (byte) 0x29;
            writeValue[1] = (byte) 0x02;
            writeValue[2] = beaconByte1;
            writeValue[3] = beaconByte2;
            writeValue[4] = beaconByte3;
            writeValue[5] = beaconByte4;
        }

        manager.setCharacteristicWriteListener(this);
        super.write(writeValue, gatt);
    }

    /**
     * Method fired on a characteristic being successfully read from the beacon.  Sends BLE intent
     * to user application.
     *
     * @param gatt           GATT object with successful read
     * @param characteristic Characteristic that was read
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = decode(characteristic);
        // A valid reply starts with 0xA9, the command byte 0x29 with the high bit set.
        boolean correct = (data != null) && (data.length > 0) && ((byte) 0xA9 == data[0]);

        // responseRequested has no setter in this class and starts false, so the broadcast branch
        // is the one taken.
        if (!getResponseRequested()) {
            Intent i = new Intent(label);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.BEACON_ADV_RSP);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correct);
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            // A short-form send reports SET_OPERATION as false.
            i.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !shortForm);
            context.sendBroadcast(i);
        } else if (data != null && data.length >= 6) {
            // The expected layout is a 2-byte header and then four single bytes, hence the 6-byte
            // minimum.
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.getShort(); //skipping the header

            @SuppressWarnings("unused") byte vol = bb.get();
            @SuppressWarnings("unused") byte temp = bb.get();

            @SuppressWarnings("unused") byte user = bb.get();
            @SuppressWarnings("unused") byte pass = bb.get();
        }
        // The pause is released on every path, including a short or null response.
        manager.setPaused(false);
    }

    /**
     * Method fired on a characteristic being successfully written to the beacon.  Initiates
     * read to retrieve response.
     *
     * @param gatt           GATT object with successful write
     * @param characteristic Characteristic that was written
     * @param status         status flag for characteristic
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The read listener is registered only once the write is acknowledged.
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }

    /**
     * Method to set beaconByte1
     *
     * @param beaconByte1 beaconByte1
     */
    public void setBeaconByte1(byte beaconByte1) {
        this.beaconByte1 = beaconByte1;
    }

    /**
     * Method to set beaconByte2
     *
     * @param beaconByte2 beaconByte2
     */
    public void setBeaconByte2(byte beaconByte2) {
        this.beaconByte2 = beaconByte2;
    }

    /**
     * Method to set beaconByte4
     *
     * @param beaconByte4 beaconByte4
     */
    public void setBeaconByte4(byte beaconByte4) {
        this.beaconByte4 = beaconByte4;
    }

    /**
     * Method to set beaconByte3
     *
     * @param beaconByte3 beaconByte3
     */
    public void setBeaconByte3(byte beaconByte3) {
        this.beaconByte3 = beaconByte3;
    }

    /**
     * Method to set a just read indicator.
     *
     * @param shortForm indicates this is just a read.
     */
    public void setShortForm(boolean shortForm) {
        // When true, send writes the 3-byte frame and beaconByte2 to beaconByte4 are not sent.
        this.shortForm = shortForm;
    }

    public boolean getResponseRequested() {
        return responseRequested;
    }
}
