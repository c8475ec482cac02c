/*
 * Sets the beacon clock from the phone, then reads it back to log the drift. send enqueues a
 * GattWriteOperation with header 0x10 and the low four bytes of the current Unix time in seconds.
 * Its response handler calls readDeviceTime, which enqueues a second 0x10 operation without the
 * time bytes and parses the reply. Both operations go through the manager's queue rather than the
 * gatt passed to send, and results are only logged, not stored or returned.
 */
package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.util.GattCommandThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class TimeSyncCommand extends GattCommand {

    private int sequence;
    private int retries;
    private int attempts;

    private boolean synced = false;

    private Context context;
    private String label;


    public TimeSyncCommand(GattCommandThread manager, Context context, String label) {
        super(manager, context, label);
        this.context = context;
        this.label = label;
    }

    @Override
    public void send(BluetoothGatt gatt) {
        requestTime(new Callback<byte[]>() {
            @Override
            public void onResult(byte[] obj) {
                readDeviceTime();
            }
        });
    }


    public void readDeviceTime() {
        GattWriteOperation operation = new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
            @Override
            public void handle(byte[] value, int status) {
                // Replies under 17 bytes are rejected, so the length check before the startup
                // index below always passes.
                if(value == null || value.length  < 17){
                    Log.e("SystemTime", "Error reading teh time");
                    return;
                }
                Log.e("DeviceTime", CryptoUtils.toHexString(value, 0, value.length, ",0x"));

                // Layout read here, little endian: byte 0 is the command code, bytes 1 to 4 the
                // beacon time in seconds, 5 to 8 the sequence number and 9 to 12 the startup
                // index; later bytes are not read.
                ByteBuffer b = ByteBuffer.wrap(value);
                b.order(ByteOrder.LITTLE_ENDIAN);
                byte command = b.get(); //this is the command code, can ignore


                long beaconTimestamp = b.getInt();
                int currentSequenceNumber = b.getInt();
                int currentStartupIndex = 0;
                if(value.length > 9) {
                    currentStartupIndex = b.getInt();
                }

                //get the current time
                long systemTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                // Positive when the beacon lags the phone: phone 1000 s and beacon 990 s give dt
                // 10.
                long dt = systemTimestamp - beaconTimestamp;
                Log.e("SystemTime", "dt:" + dt + " currentStartupIndex:" + currentStartupIndex +
                        " beacontime:" + TimeUnit.MILLISECONDS.toSeconds(beaconTimestamp) + " timestamp:" + systemTimestamp);

            }
        });

        // Same 0x10 header as requestTime, but without the time bytes.
        operation.setHeaderAndPayload(new byte[]{0x10}, null);
        manager.enqueueCommand(operation);
    }

    public void requestTime(final Callback<byte[]> callback) {
        long time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());//seconds since epoch
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // putLong at absolute index 0 leaves the position at 0, so the get below copies bytes 0 to
        // 3, the least significant half: time 0x01020304 yields {0x04, 0x03, 0x02, 0x01}.
        b.putLong(0, time);
        byte result[] = new byte[4];//like little endian
        Log.e("UnixTime", "Time:" + time);
        b.get(result);

        GattWriteOperation operation = new GattWriteOperation(manager, context, label, true, true, new ResponseHandler() {
            @Override
            public void handle(byte[] value, int status) {
                Log.e("setTime?", CryptoUtils.toHexString(value, 0, value.length, ",0x"));
                // When called from send, this callback is always non-null and chains into
                // readDeviceTime.
                if(callback != null){
                    callback.onResult(value);
                }
            }
        });
        operation.setHeaderAndPayload(new byte[]{0x10},result);
        manager.enqueueCommand(operation);

    }


    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }


    private interface Callback<T>{
        void onResult(T value);
    }
}
