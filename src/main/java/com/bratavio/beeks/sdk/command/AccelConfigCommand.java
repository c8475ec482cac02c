/*
 * Configures or queries the beacon's accelerometer over GATT with command code 0x32, then reads
 * the characteristic back and reports the reply. send pauses the manager, registers this object
 * for the write callback and writes; onCharacteristicWrite then registers it for the read callback
 * and reads; onCharacteristicRead passes the decoded reply to the callback or broadcasts it, then
 * unpauses. The setters and setReading must be called before send, because send builds the frame
 * from the fields at that moment.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

public class AccelConfigCommand extends GattCommand implements CharacteristicReadListener, CharacteristicWriteListener {

    /**
     * Also reported, inverted, as the SET_OPERATION extra, so listeners can tell a write of
     * settings from a plain query.
     */
    private boolean reading = false; //true sends only the command code (read), false sends the full configuration

    private byte byte0, byte1, byte2, byte3, byte4, byte5, byte6, byte7, byte8;

    private ResponseHandler callback;

    public AccelConfigCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
    }

    @Override
    public void send(BluetoothGatt gatt) {
        manager.setPaused(true);
        byte[] values;
        if (reading) {
            values = new byte[]{0x32};
        } else {
            // Ten bytes: the code, then the fields in wire order byte1, byte4, byte2, byte5,
            // byte3, byte6, byte7, byte8, with byte0 last, so the setter numbers do not match byte
            // positions.
            values = new byte[]{0x32, byte1, byte4, byte2, byte5, byte3, byte6, byte7, byte8, byte0};
        }
        manager.setCharacteristicWriteListener(this);
        write(values, gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = decode(characteristic);
        // A set callback replaces the broadcast entirely and always receives status 0, whatever
        // GATT status arrived.
        if (callback != null) {
            callback.handle(value, 0);
        } else {
            // The command's label is the broadcast action, so receivers filter on it.
            Intent intent = new Intent(label);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE", BeaconEvent.ACCEL_CONFIG);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", CryptoUtils.checkHeader((byte) 0x32, value));
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", value);
            intent.putExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", !(reading));
            context.sendBroadcast(intent);
        }
        // Cleared on both paths, ending the pause set in send.
        manager.setPaused(false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Registered before issuing the read so the response is routed back to this command.
        manager.setCharacteristicReadListener(this);
        read(gatt);
    }

    public void setCallback(ResponseHandler callback) {
        this.callback = callback;
    }

    public void setByte0(byte ex){
        byte0=ex;
    }
    public void setByte1(byte ey){
        byte1=ey;
    }
    public void setByte2(byte ez){
        byte2=ez;
    }
    public void setByte3(byte THR){
        byte3=THR;
    }
    public void setByte4(byte T1){
        byte4=T1;
    }
    public void setByte5(byte T2){
        byte5=T2;
    }
    public void setByte6(byte T3){
        byte6=T3;
    }
    public void setByte7(byte loop){
        byte7=loop;
    }
    public void setByte8(byte RW){
        byte8=RW;
    }
    public void setReading(boolean reading) {
        this.reading = reading;
    }

}
