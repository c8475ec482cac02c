/*
 * Builds and sends the advertising-settings request (header 0x19) over GATT and handles the reply
 * in three steps chained through the manager's listener slots. send marks the manager paused,
 * registers this object for the write callback and writes. onCharacteristicWrite registers it for
 * the read callback and reads. onCharacteristicRead either broadcasts the result or copies the
 * decoded fields into the manager's BeaconConfig, then clears the pause. mode picks a one-byte
 * request or the full 17-byte settings write, readMode picks broadcasting versus storing, and
 * setPower must run before setTxInterval because both share scale.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.BeaconConfig;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdvSettingsCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Little-endian encodings that the setters fill and send copies into the 17-byte write;
     * powerBytes, txIntervalBytes and durationBytes are filled only by their setters, so those
     * setters must be called before a send with mode false.
     */
    private byte[] intervalBytes;
    private byte[] powerBytes;
    private byte[] windowBytes;
    private byte[] txIntervalBytes;
    private byte[] durationBytes;
    private byte[] flagsBytes;
    private byte filterPolicy;
    private byte channelMap;
    private boolean mode = false;
    private boolean readMode = false;
    /**
     * Power code from the last setPower call, used as the divisor in setTxInterval; it starts at
     * 1, so a tx interval set before any power is scaled by 800 alone.
     */
    private short scale = 1;

    public AdvSettingsCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);

        byte[] buf;
        // With mode set the request is the header byte alone; otherwise the full settings payload
        // follows the header.
        if(mode) {
            buf = new byte[1];
            buf[0] = 0x19;
        } else {
            // Interval, window, flags, channel map and filter policy are reloaded from the
            // manager's config buffer on every full send, replacing any values passed to those
            // setters earlier.
            BeaconConfig buffer = manager.getBuffer();
            this.setInterval(buffer.getAdvInterval());
            this.setWindow(buffer.getWindow());
            this.setFlags(buffer.getAdvFlags());
            this.setChannelMap(buffer.getChannelMap());
            this.setFilterPolicy(buffer.getFilterPolicy());

            // Layout is byte 0 header, 1-2 interval, 3-4 power, 5-6 window, 7-8 tx interval, 9-12
            // duration, 13-14 flags, 15 channel map, 16 filter policy; the readMode branch parses
            // replies in the same order.
            buf = new byte[17];
            buf[0] = 0x19;
            System.arraycopy(intervalBytes, 0, buf, 1, 2);
            System.arraycopy(powerBytes, 0, buf, 3, 2);
            System.arraycopy(windowBytes, 0, buf, 5, 2);
            // Only the first two of the four bytes in txIntervalBytes are sent.
            System.arraycopy(txIntervalBytes, 0, buf, 7, 2);
            System.arraycopy(durationBytes, 0, buf, 9, 4);
            System.arraycopy(flagsBytes, 0, buf, 13, 2);
            buf[15] = this.channelMap;
            buf[16] = this.filterPolicy;
        }
        manager.setCharacteristicWriteListener(this);
        super.write(buf, gatt);
    }


    public void setInterval(short value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(value);
        intervalBytes = byteBuffer.array();
    }


    public void setPower(float power) {
        short code = toPowerCode(power);
        this.scale = code;

        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(code);
        powerBytes = byteBuffer.array();
    }


    public void setWindow(short value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(value);
        windowBytes = byteBuffer.array();
    }


    public void setTxInterval(float value) {
        short ms = 0x0001;

        if(this.scale != 0) {
            // The mask reads scale as unsigned: setPower(50) gives code 40000, held in the short
            // as -25536, and & 0xFFFF restores 40000, so setTxInterval(100) yields 80000 / 40000 =
            // 2. With setPower(0.5) the scale is 400 and setTxInterval(2) gives 1600 / 400 = 4;
            // results below 1 are raised to 1, and a scale of 0 keeps 1.
            ms = (short)Math.round(value * 800 / (this.scale & 0xFFFF));
            if(ms < 0x0001) {
                ms = 0x0001;
            }
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(ms);
        txIntervalBytes = byteBuffer.array();
    }


    public void setDuration(float value) {
        // Scaled by 800 and rounded into a 32-bit little-endian value; for example 1.5 becomes
        // 1200.
        int ms = Math.round(value * 800);

        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(ms);
        durationBytes = byteBuffer.array();
    }


    public void setFlags(short value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort(value);
        flagsBytes = byteBuffer.array();
    }


    public void setChannelMap(byte b) {
        this.channelMap = b;
    }


    public void setFilterPolicy(byte b) {
        this.filterPolicy = b;
    }


    /**
     * Registers this object for the read callback and then reads the reply, whatever the write
     * status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        manager.setCharacteristicReadListener(this);
        super.read(gatt);
    }


    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        byte[] data = decode(characteristic);

        boolean correctCommand = false;
        // Without readMode the reply is only reported: it counts as correct when it is non-empty
        // and starts with 0x99, and SET_OPERATION is true when mode was false, that is, for the
        // full settings write.
        if(!readMode) {
            correctCommand = data != null && data.length > 0 && data[0] == (byte)0x99;

            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.ADV_SETTINGS);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", correctCommand);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", data);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !mode);
            context.sendBroadcast(intent);
            manager.setPaused(false);
        } else {
            // In readMode a reply shorter than 17 bytes is ignored; a full one is read
            // little-endian, in the write layout order, into the manager's config buffer, and
            // nothing is broadcast.
            if(data != null && data.length >= 17) {
                ByteBuffer buffer = ByteBuffer.wrap(data);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                buffer.get();                                                   // header
                manager.getBuffer().setAdvInterval(buffer.getShort());          // interval
                manager.getBuffer().setPower(buffer.getShort());                // power
                manager.getBuffer().setWindow(buffer.getShort());               // window
                manager.getBuffer().setTxInterval(buffer.getShort());           // tx interval
                manager.getBuffer().setDuration(buffer.getInt());               // duration
                manager.getBuffer().setAdvFlags(buffer.getShort());             // flags
                manager.getBuffer().setChannelMap(buffer.get());                // channel map
                manager.getBuffer().setFilterPolicy(buffer.get());              // filter policy
            }
            // The pause is cleared even when the reply was too short to store.
            manager.setPaused(false);
        }
    }


    public void setMode(boolean set) {
        this.mode = set;
    }


    public void setReadMode(boolean set) {
        this.readMode = set;
    }


    /*
     * Scales the value by 800 and clamps it to 8..65535; zero stays zero.
     */
    private short toPowerCode(float power) {
        float code = 0;

        // A negative input falls below the floor and becomes 8. For example, 0.005 gives 4 and is
        // raised to 8, and 100 gives 80000, which is capped at 65535 and then stored by the short
        // cast as -1.
        if(power != 0) {
            code = (float)(power * 800.0);

            if(code > 0xffff) {
                code = 0xffff;
            } else if(code < 0x0008) {
                code = 0x0008;
            }
        }

        return (short)Math.round(code);
    }
}
