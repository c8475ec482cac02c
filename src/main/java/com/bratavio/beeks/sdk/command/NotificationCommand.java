/*
 * Turns notifications for one GATT characteristic on or off (or, in read mode, reads its
 * descriptor) and turns each later notification into a broadcast Intent on the label action. send
 * pauses the command thread, registers this object as the descriptor write or read listener and
 * starts the descriptor operation. The matching callback broadcasts the read state when in read
 * mode and then unpauses the thread. When enabling, it also becomes the characteristic-changed
 * listener, so incoming values reach onCharacteristicChanged. There byte 2 selects the long or
 * short frame layout before broadcasting.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.beacon.GattUuids;
import com.bratavio.beeks.sdk.util2.IntentBroadcaster;
import com.bratavio.beeks.sdk.e.CharacteristicChangeListener;
import com.bratavio.beeks.sdk.e.DescriptorReadListener;
import com.bratavio.beeks.sdk.e.DescriptorWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.util.Arrays;

public class NotificationCommand extends GattCommand implements CharacteristicChangeListener, DescriptorWriteListener, DescriptorReadListener {

    /**
     * Set through setEnabled before send; true writes ENABLE_NOTIFICATION_VALUE and false writes
     * DISABLE_NOTIFICATION_VALUE, so a command never configured disables.
     */
    private boolean enabled;
    /**
     * When true, send reads the descriptor instead of writing it and leaves the local notification
     * setting untouched.
     */
    private boolean readMode = false;

    public NotificationCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        // Paused so the thread issues no other GATT operation before the descriptor callback;
        // onDescriptorWrite, also reached from onDescriptorRead, is what resumes it.
        manager.setPaused(true);

        BluetoothGattCharacteristic notificationCharacteristic = gatt.getService(GattUuids.notificationServiceUuid).getCharacteristic(GattUuids.notificationCharacteristicUuid);
        // In write mode the local Android routing of notifications is switched to match enabled
        // before the descriptor is touched.
        if (!readMode) {
            gatt.setCharacteristicNotification(notificationCharacteristic, enabled);
        }
        BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(GattUuids.descriptorUuid);
        if (readMode) {
            // The listener is registered before readDescriptor so the result callback has a target
            // when it arrives.
            manager.setDescriptorReadListener(this);
            gatt.readDescriptor(descriptor);
        } else {

            manager.setDescriptorWriteListener(this);

            BluetoothGattCharacteristic characteristic = gatt.getService(GattUuids.notificationServiceUuid).getCharacteristic(GattUuids.notificationCharacteristicUuid);
            if (enabled) {
                // enable notify
                gatt.setCharacteristicNotification(characteristic, true);
                // Writing this value to the descriptor asks the remote device itself to send
                // notifications; setCharacteristicNotification only changes local routing.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Only the enabling path registers for changed values; the disabling path leaves
                // the listener registration as it was.
                manager.setCharacteristicChangedListener(this);

            } else {
                // disable notify
                gatt.setCharacteristicNotification(characteristic, false);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            // The write result comes back through onDescriptorWrite, which ends the command.
            gatt.writeDescriptor(descriptor);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
            status) {
        // the value read is handled as in onDescriptorWrite's read mode, which also resumes
        onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        // A broadcast is sent only in read mode, and only if the value equals one of the two
        // standard constants; any other value broadcasts nothing.
        if (readMode) {
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                IntentBroadcaster.sendNotificationEnabled();
            }
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                IntentBroadcaster.sendNotificationDisabled();
            }
        }

        // The status is not checked, so the thread resumes whether the descriptor operation
        // succeeded or failed.
        this.manager.setPaused(false);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", "chr_changed");
        // Byte 2 picks the layout: nonzero means a long frame carrying several samples, zero means
        // a short frame with one value.
        if (isLongFrame(characteristic.getValue())) {
            broadcastLongFrame(characteristic.getValue());
        } else {
            broadcastShortFrame(characteristic.getValue());
        }

    }

    /**
     * Byte 2 is the sample count in a long frame, so zero marks the short layout; the value must
     * have at least 3 bytes.
     */
    private boolean isLongFrame(byte[] value) {
        return value[2] != 0;
    }

    private void broadcastLongFrame(byte[] value) {
        byte frameLow = value[0];
        byte frameHigh = value[1];
        // Little-endian 16-bit count; low 0x34 with high 0x12 gives 0x1234 = 4660, while a high
        // byte of 0xFF is sign-extended and gives a negative count such as -256.
        int frameCount = (frameHigh << 8) | (frameLow & 0xFF);
        byte numOfSample = value[2];
        byte channel = value[3];
        byte[] rssiCompress;
        rssiCompress = new byte[6];
        // Copies up to six packed bytes starting at index 4 and zero-fills the rest; an 8-byte
        // value copies bytes 4..7 into slots 0..3 and leaves slots 4 and 5 at 0.
        for (int i = 0; i < 6; ++i) {
            if (i <= value.length - 5) {
                rssiCompress[i] = value[i + 4];
            } else {
                rssiCompress[i] = 0;
            }
        }
        // decompress
        byte rssiDecompressed[] = new byte[numOfSample];
        // The six bytes (48 bits) hold eight 6-bit samples, cut to numOfSample; a count above 8
        // pads with zeros, and a negative count makes copyOfRange throw.
        rssiDecompressed = unpack6BitBytes(rssiCompress, numOfSample);

        int sum = 0;
        for (int i = 0; i < rssiDecompressed.length; ++i) {
            sum = rssiDecompressed[i] + sum;
        }

        // Integer division truncates: samples 10, 11 and 12 sum to 33, giving 11. numOfSample is
        // nonzero here because isLongFrame selected this path.
        byte average = (byte)(sum / numOfSample);

        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.NOTIFICATION);
        // Format flag 1 marks the multi-sample layout, matching the 0 sent by broadcastShortFrame.
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.NOTIFICATION_FRAME_FORMAT", (byte) 1);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.FRAME_COUNT", frameCount);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CHANNEL", channel);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.ARRAY_OF_RSSI_VALUES", rssiDecompressed);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.AVG_OF_RSSI_VALUES", average);

        context.sendBroadcast(intent);
    }

    private byte[] unpack6BitBytes(byte[] bytes, byte numberOfSample){
        // Samples are packed low bits first across byte boundaries. For example, bytes[0] = 0xC5
        // gives sample 0 = 0x05, and its top two bits (3) become the low two bits of sample 1,
        // above which sit the low four bits of bytes[1]. Every result is masked into 0..63.
        byte[] rtn = new byte[]{
                (byte)(bytes[0] & 63),
                (byte) (((bytes[0] & 192) >> 6) | ((bytes[1] & 15)<< 2)),
                (byte) (((bytes[1] & 240) >> 4) | ((bytes[2] & 3) << 4)),
                (byte) ((bytes[2] & 252) >> 2),
                (byte) (bytes[3] & 63),
                (byte) (((bytes[3] & 192) >> 6) | ((bytes[4] & 15)<< 2)),
                (byte) (((bytes[4] & 240) >> 4) | ((bytes[5] & 3) << 4)),
                (byte) ((bytes[5] & 252) >> 2)

        };
        return Arrays.copyOfRange(rtn, 0, numberOfSample);
    }


    /**
     * Short layout: bytes 0-1 frame count, byte 2 zero, byte 4 channel, byte 5 one signal value;
     * byte 3 is not read, and the value must have at least 6 bytes.
     */
    private void broadcastShortFrame(byte[] value) {
        byte frameLow = value[0];
        byte frameHigh = value[1];
        int frameCount = (frameLow & 0xFF) | (frameHigh << 8);
        byte channel = value[4];
        byte rssi = value[5];

        Intent intent = new Intent(label);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.NOTIFICATION);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.NOTIFICATION_FRAME_FORMAT", (byte) 0);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.FRAME_COUNT", frameCount);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CHANNEL", channel);
        intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SINGLE_RSSI_VALUE", rssi);

        context.sendBroadcast(intent);
    }
}
