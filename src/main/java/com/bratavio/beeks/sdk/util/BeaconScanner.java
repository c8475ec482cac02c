/*
 * Connects the app to a bound BeaconScanService and merges the beacons it reports into a shared
 * registry keyed by device address. Calls that need the service (start, stop, filter pushes) go
 * straight to it once onServiceConnected has stored the binder, and until then are queued as
 * ScanCommand values for flushCommands to replay. Service callbacks funnel into handleBeaconFound,
 * which links beacons of different types seen at one address as nested beacons before notifyBeacon
 * forwards them to the registered BeaconConsumers. A Handler alternates scan and pause phases
 * whenever either duration is positive, and onBeaconLost routes lost beacons through updateBeacon.
 */
package com.bratavio.beeks.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.beacon2.BeaconPair;
import com.bratavio.beeks.sdk.beacon2.EddystoneUrlBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneTlmBeacon;
import com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon;
import com.bratavio.beeks.sdk.beacon2.FilterManager;
import com.bratavio.beeks.sdk.beacon2.IBeacon;
import com.bratavio.beeks.sdk.beacon2.SBeacon;
import com.bratavio.beeks.sdk.beacon2.SensorBeacon;
import com.bratavio.beeks.sdk.IBeaconCallBack;
import com.bratavio.beeks.sdk.IBeaconScanService;
import com.bratavio.beeks.sdk.listener.BeaconStateListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeaconScanner implements BeaconStateListener {
	private static String TAG = BeaconScanner.class.getSimpleName();
	private Context context;
	/**
	 * Scan phase length in milliseconds, since it is passed to Handler.postDelayed; while both
	 * this and stopDelay are zero, startScan schedules no cycle.
	 */
	private long scanDuration = 0;
	/**
	 * Pause length in milliseconds between scan phases; resetTimings sets it to 5000 and
	 * extendStopDelay moves it toward 120000.
	 */
	private long stopDelay = 0;

	private boolean timingEnabled;

	private IBeaconScanService scanService = null;
	private FilterManager ruleStore =  new FilterManager();
	private com.bratavio.beeks.sdk.beacon2.BeaconRegistry beaconStore;
	/**
	 * Commands made while scanService is null, each kept once in first-request order and replayed
	 * by flushCommands on connection.
	 */
	private ArrayList<com.bratavio.beeks.sdk.beacon.ScanCommand> pendingCommands = new ArrayList<>();
	private ArrayList<com.bratavio.beeks.sdk.e.BeaconConsumer> beaconListeners = new ArrayList<>();

	private Handler handler;
	private Runnable scanRunnable;

	private LogListener logListener;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Stored before flushCommands runs, so every replayed command sees a connected service
			// and calls it directly instead of queueing again.
			scanService = IBeaconScanService.Stub.asInterface(binder);

			try {
				// Registering the callback lets the service deliver notifyBeacon and the related
				// calls back into this scanner; a RemoteException here is only printed and the
				// queue is still flushed.
				scanService.registerCallBack(scanCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			flushCommands();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With the reference cleared, later calls queue as ScanCommand values again, and they
			// are replayed only on the next onServiceConnected.
			scanService = null;
		}

	};

	private final IBeaconCallBack scanCallback = new IBeaconCallBack.Stub() {

		@Override
		public void notifyRssi(String address, com.bratavio.beeks.sdk.beacon.BeaconType type, int rssi)
				throws RemoteException {
			// RSSI for an unknown address is dropped. The stored entry is updated when its type
			// matches; otherwise the value goes to the nested beacon registered under the reported
			// type.
			if(beaconStore.getBeacons().containsKey(address)) {
				com.bratavio.beeks.sdk.beacon2.Beacon nestedBeacon, parentBeacon = beaconStore.getBeacons().get(address);
				if(parentBeacon.getBeaconType().equals(type)) {
					beaconStore.getBeacons().get(address).setRssi(rssi);
				} else {
					nestedBeacon = parentBeacon.getNestedBeacons().get(type);
					nestedBeacon.setRssi(rssi);
				}
			}
		}

		@Override
		public void onStopped() throws RemoteException {
			if (beaconListeners != null ) {
				for (com.bratavio.beeks.sdk.e.BeaconConsumer beaconConsumer : beaconListeners) {
					beaconConsumer.onStopped();
				}
			}
		}

		@Override
		public void notifyBeacon(com.bratavio.beeks.sdk.beacon2.Beacon beacon, boolean report) throws RemoteException {
			// Every typed notify callback below passes its beacon to handleBeaconFound unchanged,
			// so all merging rules live in that one method.
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifyIBeacon(IBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifySBeacon(SBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifyEddystone(com.bratavio.beeks.sdk.beacon2.EddystoneBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifySensorBeacon(SensorBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifyEddystoneUid(EddystoneUidBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifyEddystoneUrl(EddystoneUrlBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}
	
		@Override
		public void notifyConfigurableBeacon(com.bratavio.beeks.sdk.beacon2.ConfigurableBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

		@Override
		public void notifyEddystoneTlm(EddystoneTlmBeacon beacon, boolean report) throws RemoteException {
			handleBeaconFound(beacon, report);
		}

	};

	public BeaconScanner(Context context) {

		this.context = context;
		com.bratavio.beeks.sdk.util2.IntentBroadcaster.setContext(context);
		this.ruleStore = new FilterManager();
		beaconStore = com.bratavio.beeks.sdk.beacon2.BeaconRegistry.getInstance();

		// Setup manager service
		BeaconManager.init(context);
		// Binding is asynchronous: until onServiceConnected fires, start, stop and filter calls
		// made right after construction are queued.
		bindScanService(context);
	}

	private void bindScanService(Context context) {
		this.context = context;
		// Setup background scanning service
		Intent intent = new Intent(this.context, BeaconScanService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the connection is reported
		// through serviceConnection.
		this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void destroy() {
		// Cancels any pending scan phase and zeroes the timings before unbinding, so no Handler
		// callback restarts scanning afterwards.
		resetScan();
		if(serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		// Unbinding alone does not end a service that was also started; stopService ends it in
		// that case.
		context.stopService(new Intent(context, BeaconScanService.class));
		BeaconManager.getInstance().shutdown();
	}

	/**
	 * Include beacon type in the filters allowing for beacon of this type to be scanned for
	 * 
	 * @param beaconType
	 * 		the beacon type to start scanning for
	 * 
	 * @return
	 * 		the rule created for this beacon type
	 * 
	 * 		if the scan service is connected, the updated type rules are pushed
	 * 		directly, otherwise they are queued until it connects
	 */
	public BeaconPair addBeaconRule(com.bratavio.beeks.sdk.beacon.BeaconType beaconType) {
		BeaconPair pair = ruleStore.addBeaconRule(beaconType);
		// Pushes the whole type filter set from ruleStore, not only the new rule; while
		// disconnected it queues a single UPDATE_SCAN_TYPE_RULES that reads the latest rules at
		// replay.
		pushScanTypeRules();
		return pair;
	}


	/**
	 * Start scanning for beacons
	 */
	public void startScan() {
		// Start timer to reset scan
		if(scanService != null) {
			try {
				// A RemoteException or NullPointerException is printed and timing setup still
				// runs, so the cycle continues even if this start failed.
				scanService.startScan();
				log("starting scan...");
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// With both durations zero (their initial values, and after resetScan) scanning runs
			// until stopped. Otherwise the first stop is scheduled scanDuration ms from now, which
			// is immediate when only stopDelay is positive.
			if (stopDelay > 0 || scanDuration > 0) {

				scheduleScanPhase(true);
			}
		} else {
			// A queued START_SCAN is replayed through startScan, so timing is scheduled at that
			// point.
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.START_SCAN);
		}
	}

	/**
	 * Restores the default scan and pause durations
	 */
	private void resetTimings() {
		// Defaults: scan for 120000 ms, then pause for 5000 ms; these are the starting points the
		// two adjustment methods move away from.
		scanDuration = 120000;
		stopDelay = 5000;
		log(" timeToScanFor: " + scanDuration );
		log(" timeToBeStoppedFromScanningFor: " + stopDelay);
		Log.e(TAG, " timeToScanFor: " + scanDuration );
		Log.e(TAG, " timeToBeStoppedFromScanningFor: " + stopDelay);
	}

	private void scheduleScanPhase(boolean newScanDuration) {
		// The Handler is created on first use and bound to the Looper of that calling thread; its
		// callbacks run there.
		if(handler == null) {
			handler = new Handler();
		} else {
			if(scanRunnable != null) {
				// Only one phase runnable is pending at a time: the previous one is removed before
				// a new one is posted.
				handler.removeCallbacks(scanRunnable);
			}
		}

		scanRunnable = new Runnable() {

			@Override
			public void run() {
				// A scan phase ends by shortening the next scan and stopping; stopScan(false)
				// posts the pause phase, which extends the next pause and calls startScan, which
				// posts the next scan phase.
				if(newScanDuration) {


					shortenScanDuration();

					stopScan(false);
				} else {
					extendStopDelay();
					startScan();
				}
			}
		};

		// The delay is in milliseconds: scanDuration for a scan phase, stopDelay for a pause.
		handler.postDelayed(scanRunnable, newScanDuration ? scanDuration : stopDelay);

	}

	private void extendStopDelay() {
		// Moves stopDelay 10% of the way toward 120000 on each pause: 5000 + (120000 - 5000) * 0.1
		// = 16500, then 16500 + 10350 = 26850. The compound assignment truncates the double result
		// back to long.
		stopDelay += (120000 - stopDelay) * 0.1;
		log(" timeToBeStoppedFromScanningFor: " + stopDelay);
		Log.e(TAG, " timeToBeStoppedFromScanningFor: " + stopDelay);

	}

	private void shortenScanDuration() {
		// Moves scanDuration 10% of the way toward 15000 on each scan: 120000 - (120000 - 15000) *
		// 0.1 = 109500, then 109500 - 9450 = 100050. A value below 15000 rises toward it the same
		// way.
		scanDuration -= (scanDuration - 15000) * 0.1;
		log(" timeToScanFor: " + scanDuration );
		Log.e(TAG, " timeToScanFor: " + scanDuration );
	}

	/**
	 * Stops scanning before <code>scanDuration</code> expires
	 *
	 */
	public void resetScan() {
		if(handler != null) {
			// Cancelling the pending runnable first keeps a scheduled phase from restarting
			// scanning after this reset.
			handler.removeCallbacks(scanRunnable);
		}
		// Zeroing both durations keeps a later startScan from scheduling phases until resetTimings
		// sets them again.
		stopDelay = 0;
		scanDuration = 0;
		stopScan(true);
	}

	private void stopScan(boolean stopOnly) {
		if(scanService != null) {
			try {
				scanService.stopScan();
				log("stopping scan...");
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// Only a timed stop posts the pause phase; the stop from resetScan ends the cycle
			// here.
			if(!stopOnly) {
				scheduleScanPhase(false);
			}
		} else {
			// When disconnected, even a timed stop queues STOP_SCAN, which flushCommands replays
			// as resetScan, so the cycle does not resume after connecting.
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.STOP_SCAN);
		}
	}

	/**
	 * Each push method below follows one pattern: with a service, send the current filter set from
	 * ruleStore and print any RemoteException; without one, queue the matching command, whose
	 * replay calls the same method.
	 */
	private void pushScanTypeRules() {
		if(scanService != null) {
			try {
				scanService.setBeaconTypeFilters(ruleStore.getBeaconTypeFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_SCAN_TYPE_RULES);
		}

	}

	private void pushScanRangeRules() {
		if(scanService != null) {
			try {
				scanService.setRssiFilters(ruleStore.getRssiFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_SCAN_RANGE_RULES);
		}
	}

	private void pushEddystoneUriRules() {
		if(scanService != null) {
			try {
				scanService.setEddystoneUrlFilters(ruleStore.getEddystoneUrlFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_EDDYSTONE_URI_RULES);
		}
	}

	private void pushIbcnUuidRules() {
		if(scanService != null) {
			try {
				scanService.setIbeaconUuidFilters(ruleStore.getIbeaconUuidFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_IBCN_UUID_RULES);
		}
	}

	private void pushEddystoneUidRules() {
		if(scanService != null) {
			try {
				scanService.setEddystoneUidFilters(ruleStore.getEddystoneUidFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_EDDYSTONE_UID_RULES);
		}
	}

	private void pushTemperatureRules() {
		if(scanService != null) {
			try {
				scanService.setTemperatureFilters(ruleStore.getTemperatureFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_TEMPERATURE_RULES);
		}
	}

	private void pushSidRules() {
		if(scanService != null) {
			try {
				scanService.setSidFilters(ruleStore.getSidFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_SID_RULES);
		}
	}

	private void pushRangeRules() {
		if(scanService != null) {
			try {
				scanService.setRangeFilters(ruleStore.getRangeFilters());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand.UPDATE_RANGE_RULES);
		}
	}
	
	private void updateBeacon(com.bratavio.beeks.sdk.beacon2.Beacon beacon) {

        // Registry entries are keyed by device address, so the lost beacon is matched by address
        // first and then by type.
        if(beaconStore.getBeacons().containsKey(beacon.getDevice().getAddress())) {
            com.bratavio.beeks.sdk.beacon2.Beacon existingBeacon = beaconStore.getBeacons().get(beacon.getDevice().getAddress());
            // The lost beacon is the stored entry itself: after removeFromNested, the first nested
            // beacon in iteration order takes over the address, or the address is removed when
            // none remain.
            if(existingBeacon.getBeaconType() == beacon.getBeaconType()) {
                existingBeacon.removeFromNested();
                if(existingBeacon.hasNestedBeacons()) {
                    // promote one of the remaining nested beacons to the entry for this address
                    Iterator<Map.Entry<com.bratavio.beeks.sdk.beacon.BeaconType, com.bratavio.beeks.sdk.beacon2.Beacon>> iterator = existingBeacon.getNestedBeacons().entrySet().iterator();
                    Map.Entry<com.bratavio.beeks.sdk.beacon.BeaconType, com.bratavio.beeks.sdk.beacon2.Beacon> entry = iterator.next();
                    beaconStore.getBeacons().put(entry.getValue().getDevice().getAddress(), entry.getValue());
                } else {
                    beaconStore.getBeacons().remove(existingBeacon.getDevice().getAddress());
                }
            } else {
                // The lost beacon is only nested under the stored entry, so the stored entry stays
                // in place and removeFromNested is called on the nested one.
                if(existingBeacon.hasNestedBeacons() && existingBeacon.getNestedBeacons().containsKey(beacon.getBeaconType())) {
                    com.bratavio.beeks.sdk.beacon2.Beacon nestedBeacon = existingBeacon.getNestedBeacons().get(beacon.getBeaconType());
                    nestedBeacon.removeFromNested();
                }
            }
        }
		
		// The service is told to drop the beacon even when the registry had no entry for it; while
		// disconnected this step is skipped and not queued.
		if(scanService != null) {
			try {
				scanService.removeBeacon(beacon);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void queueCommand(com.bratavio.beeks.sdk.beacon.ScanCommand command) {
		// Duplicates are ignored, so repeated calls while disconnected replay once, in the
		// position of the first request. Example: START_SCAN, UPDATE_SCAN_TYPE_RULES, START_SCAN
		// queues two commands.
		if(!pendingCommands.contains(command)) {
			pendingCommands.add(command);
		}
	}
	
	private void flushCommands() {
		// Runs after scanService is set, so each replayed call goes to the service and none adds
		// to pendingCommands during this loop.
		for(com.bratavio.beeks.sdk.beacon.ScanCommand command : pendingCommands) {
			switch(command) {
			case START_SCAN:
				startScan();
				break ;
			case STOP_SCAN:
				// STOP_SCAN replays as resetScan, which also zeroes the timings and cancels any
				// pending phase.
				resetScan();
				break ;
			case UPDATE_SCAN_RANGE_RULES:
				pushScanRangeRules();
				break ;
			case UPDATE_SCAN_TYPE_RULES:
				pushScanTypeRules();
				break;
			case UPDATE_IBCN_UUID_RULES:
				pushIbcnUuidRules();
				break;
			case UPDATE_SID_RULES:
				pushSidRules();
				break;
            case UPDATE_TEMPERATURE_RULES:
                pushTemperatureRules();
                break;
            case UPDATE_EDDYSTONE_URI_RULES:
            	pushEddystoneUriRules();
            	break;
            case UPDATE_EDDYSTONE_UID_RULES:
            	pushEddystoneUidRules();
            	break;
            case UPDATE_RANGE_RULES:
            	pushRangeRules();
			default:
				break;
			}
		}
		
		// Clearing after the loop drops every replayed command, including ones whose service call
		// failed.
		pendingCommands.clear();
	}
	
	public void addBeaconListener(com.bratavio.beeks.sdk.e.BeaconConsumer beaconConsumer) {
		beaconListeners.add(beaconConsumer);
	}
	
	public void clearBeaconListeners() {
		// Replacing the list rather than clearing it leaves any loop already iterating the old
		// list unaffected.
		beaconListeners = new ArrayList<>();
	}

	private void handleBeaconFound(com.bratavio.beeks.sdk.beacon2.Beacon b, boolean report) {
        // A new address is stored and reported. A known address whose stored type differs and is
        // not yet nested is cross-linked and reported. A known address with the same type, or a
        // null stored type, reaches notifyBeacon only when report is false, using the stored
        // entry's nested beacon of that type. Every other case forwards nothing.
        if(beaconStore.getBeacons().containsKey(b.getDevice().getAddress())) {
            com.bratavio.beeks.sdk.beacon2.Beacon existingBeacon = beaconStore.getBeacons().get(b.getDevice().getAddress());
            if(existingBeacon.getBeaconType() != null && !existingBeacon.getBeaconType().equals(b.getBeaconType())) {
                if (!existingBeacon.getNestedBeacons().containsKey(b.getBeaconType())) {
                    // link the new beacon type with the existing beacon and all its nested beacons
                    b.addNestedBeacon(existingBeacon);
                    existingBeacon.addNestedBeacon(b);
                    for (Map.Entry<com.bratavio.beeks.sdk.beacon.BeaconType, com.bratavio.beeks.sdk.beacon2.Beacon> entry : existingBeacon.getNestedBeacons().entrySet()) {
                        // The entry for b's own type is skipped: it was added just above, and
                        // linking it would make b nest itself.
                        if (!entry.getValue().getBeaconType().equals(b.getBeaconType())) {
                            b.addNestedBeacon(entry.getValue());
                            entry.getValue().addNestedBeacon(b);
                        }
                    }
                    // Reports the beacon now nested under the new type in the stored entry, not
                    // the stored entry itself.
                    notifyBeacon(beaconStore.getBeacons().get(b.getDevice().getAddress()).getNestedBeacons().get(b.getBeaconType()), report);
                }
            } else if(!report){
                // This lookup returns null when no nested beacon has b's type; with report false,
                // notifyBeacon then does nothing.
                notifyBeacon(beaconStore.getBeacons().get(b.getDevice().getAddress()).getNestedBeacons().get(b.getBeaconType()), report);
            }
        } else {
        	beaconStore.getBeacons().put(b.getDevice().getAddress(), b);
            notifyBeacon(beaconStore.getBeacons().get(b.getDevice().getAddress()), report);
        }
    }

	private void notifyBeacon(com.bratavio.beeks.sdk.beacon2.Beacon beacon, boolean report) {
		// A true flag also registers this scanner on the beacon, so that its onBeaconLost reaches
		// updateBeacon.
		if(report || beacon != null) {
			log("once upon a time, there was a beacon...");
			if(report) {
				beacon.addListener(this);
			}
			if (beaconListeners != null ) {
				for (com.bratavio.beeks.sdk.e.BeaconConsumer beaconConsumer : beaconListeners) {
					if (beaconConsumer != null) {
						beaconConsumer.onBeacon(beacon);
					}
				}
				// With timingEnabled, each delivered beacon restores the default scan and pause
				// durations, undoing the drift from the adjustment methods.
				if(timingEnabled) {
					resetTimings();
				}
			}
		}
	}

	public ConcurrentHashMap<String, com.bratavio.beeks.sdk.beacon2.Beacon> getBeacons() {
		return beaconStore.getBeacons();
	}

	@Override
	public void onBeaconUpdated(com.bratavio.beeks.sdk.beacon2.Beacon beacon, int field) {

	}

	@Override
	public void onBeaconRegion(com.bratavio.beeks.sdk.beacon2.Beacon beacon, com.bratavio.beeks.sdk.beacon.BeaconRegion region) {

	}

	@Override
	public void onBeaconFound(com.bratavio.beeks.sdk.beacon2.Beacon beacon) {

	}

	@Override
	public void onBeaconLost(com.bratavio.beeks.sdk.beacon2.Beacon beacon) {
		log("exited from manager");
		// A beacon's onBeaconLost removes it from the registry and from the service.
		updateBeacon(beacon);
	}

	public interface  LogListener {
		void onLog(String message);
	}

	private void log(String message) {
		// Messages are dropped when no LogListener is set; the Log.e output in the timing methods
		// is written regardless.
		if(logListener != null) {
			logListener.onLog(message);
		}
	}
}
