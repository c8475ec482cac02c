/*
 * Serializes GATT work for one BluetoothDevice on its own thread: callers enqueue commands, and
 * run polls them one at a time. GattConnector and AuthenticatedConnection commands connect, and
 * every other command is sent on the BluetoothGatt passed to setGatt. The shared gattCallback
 * hands each GATT event to the matching listener set through the setters. The thread also carries
 * per-connection state for callers, such as the CcmCipher session, busy flag, BeaconConfig buffer,
 * connection parameters and a second BluetoothGatt. setPaused stops draining without discarding
 * commands, and clearQueue discards them.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.bratavio.beeks.sdk.command.AuthenticatedConnection;
import com.bratavio.beeks.sdk.command.GattCommand;
import com.bratavio.beeks.sdk.command.GattConnector;
import com.bratavio.beeks.sdk.command.PasswordChangeCommand;
import com.bratavio.beeks.sdk.util2.BeaconConfig;
import com.bratavio.beeks.sdk.util2.CcmCipher;
import com.bratavio.beeks.sdk.e.CharacteristicChangeListener;
import com.bratavio.beeks.sdk.e.CharacteristicReadListener;
import com.bratavio.beeks.sdk.e.CharacteristicWriteListener;
import com.bratavio.beeks.sdk.e.DescriptorReadListener;
import com.bratavio.beeks.sdk.e.DescriptorWriteListener;
import com.bratavio.beeks.sdk.e.ConnectionStateListener;
import com.bratavio.beeks.sdk.e.ServicesDiscoveredListener;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GattCommandThread extends Thread {
	/**
	 * A concurrent queue lets enqueueCommand add from other threads while run polls, without extra
	 * locking.
	 */
	Queue<GattCommand> commandQueue = new ConcurrentLinkedQueue<>();
	private BluetoothGatt gatt;
	private BluetoothGatt serviceGatt;
	private boolean paused = false;
	private BluetoothDevice device;
	private String address;
	private Context context;
	private CcmCipher session;
	private BeaconConfig buffer;
	private boolean busy = false;
	private ConnectionStateListener connectionStateListener;
	private ServicesDiscoveredListener servicesListener;
	private CharacteristicReadListener characteristicReadListener;
	private CharacteristicWriteListener characteristicWriteListener;
	private CharacteristicChangeListener characteristicChangedListener;
	private DescriptorWriteListener descriptorWriteListener;
	private DescriptorReadListener descriptorReadListener;

	public GattCommandThread(BluetoothDevice device, String address, Context context) {
		super();
		// Each thread gets its own fresh BeaconConfig buffer; device is the target of every
		// connect command.
		buffer = new BeaconConfig();
		this.device = device;
		this.address = address;
		this.context = context;
	}

	public void enqueueCommand(GattCommand command) {
		// Commands run in the order added, one per loop pass, so at most about one per
		// millisecond.
		commandQueue.add(command);
	}

	public int pendingCount() {
		// size() on a ConcurrentLinkedQueue walks the queue and can be out of date by the time it
		// returns while run is polling.
		return commandQueue.size();
	}

	@Override
	public void run() {
		// Thread.run only runs a Runnable target, and this constructor passes none, so the call
		// has no effect.
		super.run();

		// The loop waits a millisecond between polls, and it ends only when this thread is
		// interrupted. While paused, commands stay queued and none are dropped.
		while(!Thread.currentThread().isInterrupted()) {
			if(!paused && !commandQueue.isEmpty()) {
				// poll can return null if clearQueue swapped the queue between the isEmpty check
				// and here; the null case is skipped below.
				GattCommand command =  commandQueue.poll();
				// Connect commands are matched before the generic branch because they open the
				// connection from device and gattCallback, while other commands need an existing
				// BluetoothGatt.
				if(command instanceof GattConnector) {
					((GattConnector) command).connect(device, gattCallback);
				} else if(command instanceof AuthenticatedConnection) {
					((AuthenticatedConnection) command).connect(device, gattCallback);
				} else if(command != null) {
					// Sends on the gatt from setGatt; if setGatt has not been called yet, the
					// command receives null.
					command.send(gatt);
				}
			}
			// Parks for 1,000,000 ns (1 ms). Unlike Thread.sleep, parkNanos returns at once on
			// interrupt and leaves the interrupt flag set, so the while check sees it and the loop
			// ends.
			java.util.concurrent.locks.LockSupport.parkNanos(1000000L);
		}
	}

	public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
		this.connectionStateListener = connectionStateListener;
	}

	public void setServicesListener(ServicesDiscoveredListener servicesListener) {
		this.servicesListener = servicesListener;
	}

	public void setCharacteristicReadListener(CharacteristicReadListener characteristicReadListener) {
		this.characteristicReadListener = characteristicReadListener;
	}

	public void setCharacteristicWriteListener(CharacteristicWriteListener characteristicWriteListener) {
		this.characteristicWriteListener = characteristicWriteListener;
	}

	public void setCharacteristicChangedListener(CharacteristicChangeListener characteristicChangedListener) {
		this.characteristicChangedListener = characteristicChangedListener;
	}

	public void setDescriptorWriteListener(DescriptorWriteListener descriptorWriteListener) {
		this.descriptorWriteListener = descriptorWriteListener;
	}

	public void setDescriptorReadListener(DescriptorReadListener descriptorReadListener) {
		this.descriptorReadListener = descriptorReadListener;
	}

	/**
	 * Each callback calls its listener without a null check. Every listener therefore has to be
	 * set before the connection produces that event, or the callback throws. Connection-state
	 * changes are delivered through the ConnectionStateListener field.
	 */
	BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The super calls run the empty default BluetoothGattCallback methods; the listener
			// call is what does the work.
			super.onConnectionStateChange(gatt, status, newState);
			connectionStateListener.onConnectionStateChange(gatt, status, newState);

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			servicesListener.onServicesDiscovered(gatt,status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
																		 int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			characteristicReadListener.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			characteristicWriteListener.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,	BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			characteristicChangedListener.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
																 BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			descriptorReadListener.onDescriptorRead(gatt,descriptor,status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,	BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			descriptorWriteListener.onDescriptorWrite(gatt, descriptor, status);
		}

	};

	public void setGatt(BluetoothGatt gatt) {
		// run uses this instance for every non-connect command; setServiceGatt stores a separate
		// instance that run does not touch.
		this.gatt = gatt;
	}

	public void setPaused(boolean paused) {
		// While true, run leaves the queue untouched, and commands enqueued meanwhile wait until
		// it is false again.
		this.paused = paused;
	}

	public void clearQueue() {
		// Replaces the queue instead of clearing it: a command already polled still runs, and
		// later enqueueCommand calls go to the new queue.
		commandQueue = new ConcurrentLinkedQueue<>();
	}

	public CcmCipher getSession() {
		return session;
	}

	public void setSession(CcmCipher session) {
		this.session = session;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	private PasswordChangeCommand connectionParams;

	public PasswordChangeCommand getConnectionParams() {
		return connectionParams;
	}

	public void setConnectionParams(PasswordChangeCommand connectionParams) {
		this.connectionParams = connectionParams;
	}

	public BeaconConfig getBuffer() {
		return buffer;
	}

	public BluetoothGatt getServiceGatt() {
		return serviceGatt;
	}

	public void setServiceGatt(BluetoothGatt serviceGatt) {
		this.serviceGatt = serviceGatt;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

}
