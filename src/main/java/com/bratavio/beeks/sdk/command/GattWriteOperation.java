package com.bratavio.beeks.sdk.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.util.GattCommandThread;

/**
 * Writes header + payload as one value, or the payload alone when not combining. It pauses the
 * command thread until the write, or the read that follows it, completes, then resumes the thread.
 */
public class GattWriteOperation extends GattCommand implements CharacteristicReadListener,CharacteristicWriteListener {
	private boolean combinePayload = false;
	private boolean expectsReply = false;
	private byte[] header;
	private byte[] payload;
	private byte[] combined;
	private ResponseHandler callback;

	public GattWriteOperation(GattCommandThread manager, Context context, String label, boolean combinePayload, boolean expectsReply, ResponseHandler callbackFunction) {
		super(manager, context, label);
		this.combinePayload = combinePayload;
		this.expectsReply = expectsReply;
		this.callback = callbackFunction;
	}

	@Override
	public void send(BluetoothGatt mBluetoothGatt) {
		manager.setPaused(true);
		// The combined form needs header set before send; otherwise the payload is written alone.
		if (combinePayload) {
			if (payload != null) {
				combined = new byte[payload.length + header.length];
				System.arraycopy(header, 0, combined, 0, header.length);
				System.arraycopy(payload, 0, combined, header.length, payload.length);
			} else {
				// With a null payload, only the header is written.
				this.combined = header;
			}
		} else {
			combined = payload;
		}

		manager.setCharacteristicWriteListener(this);
		super.write(combined, mBluetoothGatt);


	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		byte[] result = decode(characteristic);
		if (callback != null) callback.handle(result, status);
		manager.setPaused(false);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if (expectsReply) {
			manager.setCharacteristicReadListener(this);
			super.read(gatt);
		} else {
			// Without a reply, the callback receives the bytes that were written.
			if (callback != null) callback.handle(combined, status);
			manager.setPaused(false);
		}
	}

	public void setHeaderAndPayload(byte[] header, byte[] payload) {
		this.header = header;
		this.payload = payload;
	}
}
