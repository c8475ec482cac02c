/*
 * Watches BLE advertisements for Eddystone-UID frames and reacts to two namespace values. On M and
 * later each scan result goes through handleScanResult, which cuts the namespace and instance out
 * of the raw service data. Below M the SDK scanner calls onBeacon. A hit on the first namespace
 * broadcasts an RSSI update and, if the app is not on top and no wait is pending, vibrates and
 * opens the home screen. A hit on the second namespace is parsed into a steward or turnstile
 * beacon and, once close enough, tickets are activated. Two main-thread handlers drive the timing:
 * one restarts the LE scan, the other empties the found-beacon list one second after the last
 * detection.
 */
package com.mimerel.blockchain.mobile.android.uefa.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.bratavio.beeks.sdk.beacon2.Beacon;
import com.bratavio.beeks.sdk.e.BeaconConsumer;
import com.bratavio.beeks.sdk.util.BeaconScanner;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.BeaconParser;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketListResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketActivationTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Scans for Eddystone-UID beacons. Recognised namespaces lead to an RSSI broadcast, the home
 * screen being opened or tickets being activated. From M on it uses the platform BLE scanner;
 * below M beaconScanner is used and beacons arrive in onBeacon(Beacon).
 */
public class BeaconService extends Service implements BeaconConsumer {
    /**
     * Fetched again on every onStartCommand; scheduleScanRestart and onTaskRemoved use whichever
     * scanner was fetched last.
     */
    private BluetoothLeScanner leScanner;
    /**
     * Callback of the scan currently running; each start replaces it, and onTaskRemoved nulls it
     * once the scan has been stopped.
     */
    private ScanCallback scanCallback;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Taken from the application only on the pre-M path; startBeaconSdk does not null-check it, so
     * it must be set first.
     */
    private BeaconScanner beaconScanner;
    /**
     * Instance ids of turnstile beacons that already led to ticket activation. It is created once
     * in onCreate and only ever added to, so such a turnstile is ignored for the rest of this
     * service instance.
     */
    private List<String> turnstileIds;
    /**
     * Instance ids already handled on the M+ path. Every start and every one-second clear replaces
     * it with an empty list, so the same beacon can trigger again after a quiet second.
     */
    private List<String> foundBeacons;

    private SessionPreferences preferences;
    /**
     * Set in onStartCommand. isAppInBackground, openHomeScreen and the ticket task all read it, so
     * none of them may run before the first start.
     */
    private Context context = null;

    private Handler clearHandler;
    private Handler scanHandler;

    /**
     * Handlers built without a looper post to the looper of the constructing thread, which for a
     * service created by the platform is the main thread, so every timer callback runs there.
     */
    public BeaconService() {
        clearHandler = new Handler();
        scanHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not on each start, so recorded turnstile ids survive repeated
        // startService calls.
        turnstileIds = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a service started with startForegroundService must call startForeground
            // promptly. The notification id must be nonzero, and the notification needs a channel
            // and a small icon.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("beaconService", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new NotificationCompat.Builder(this, "beaconService")
                    .setSmallIcon(R.drawable.ic_notification_grey).build());

        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        context = this;
        preferences = new SessionPreferences(context);
        // A fresh list on every start means a repeated start forgets the beacons already handled
        // on the M+ path.
        foundBeacons = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (leScanner != null && scanCallback != null) {
                // Stopping the running scan first keeps a second start from leaving it running
                // under a callback that is replaced below.
                leScanner.stopScan(scanCallback);
            }
            // The callback only forwards each result; all namespace and distance checks happen in
            // handleScanResult.
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleScanResult(result);
                }
            };
            // The first restart comes 10 s after start; each restart that succeeds schedules the
            // next one 30 s later.
            scheduleScanRestart(10000);
            if (leScanner != null) {
                leScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
            }
        } else {
            // Clearing the shared scanner's listeners before adding this service keeps repeated
            // starts from registering it twice.
            beaconScanner = ((UefaBlockchainApplication) getApplication()).getBeeksManager();
            beaconScanner.clearBeaconListeners();
            beaconScanner.addBeaconListener(this);
            // Only Eddystone-UID beacons are requested, which matches the type check in onBeacon.
            beaconScanner.addBeaconRule(com.bratavio.beeks.sdk.beacon.BeaconType.EDDYSTONE_UID_BEACON);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // The scan is reset before it is started, so a repeated start begins from a fresh
                // scan.
                stopBeaconSdk();
            }
            startBeaconSdk();
        }

        // Arms the one-second clear timer right away, before any beacon has been seen.
        scheduleBeaconReset();
        // The waiting flag, which openHomeScreen sets, makes the system leave the service dead
        // after it is killed; without it START_STICKY asks to have the service recreated.
        return preferences.isWaitingFlag() ? START_NOT_STICKY : START_STICKY;
    }


    /**
     * Stops and restarts the LE scan after delay ms, then re-arms itself for 30 s. Each call first
     * cancels any pending restart, so only one chain runs. If the scanner or callback is missing
     * or the adapter is not on, nothing is re-armed, and the chain ends until the next
     * onStartCommand. A restart that throws is logged and still re-armed.
     */
    private void scheduleScanRestart(final long delay) {
        scanHandler.removeCallbacksAndMessages(null);
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (leScanner != null && scanCallback != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                    try {
                        leScanner.stopScan(scanCallback);
                        leScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
                    } catch (Exception ex){
                        AppLogger.logError(BeaconService.class, ex, "Error happen when trying to restart BLE scanner");
                    }
                    scheduleScanRestart(30000L);
                }
                AppLogger.logVerbose(getClass(), "restart LE scan");
            }
        }, delay);
    }


    /**
     * A filter built with no criteria matches every advertisement, so handleScanResult does all
     * the matching.
     */
    private List<ScanFilter> buildScanFilters() {
        List<ScanFilter> scanFilters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        scanFilters.add(builder.build());
        return scanFilters;
    }


    /**
     * Aggressive matching and low-latency scanning report beacons as fast as possible, at the cost
     * of battery.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return builder.build();
    }



//    beacon section

    public void startBeaconSdk() {
        beaconScanner.startScan();
    }

    /**
     * Null-safe, because onTaskRemoved can call it before any start has assigned the scanner.
     */
    public void stopBeaconSdk() {
        if (beaconScanner != null) {
            beaconScanner.resetScan();
        }
    }


    /**
     * Started-only service: returning null refuses any client that tries to bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When the user removes the app's task, both timers are cancelled and the active scan is
     * stopped. On M+ the callback is dropped only when the adapter was on and the scan was
     * actually stopped.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            if (leScanner != null && scanCallback != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                leScanner.stopScan(scanCallback);
                scanCallback = null;
            }
            AppLogger.logVerbose(getClass(), "Stop LE scan");
        } else {
            stopBeaconSdk();
        }

        if (clearHandler != null) {
            clearHandler.removeCallbacksAndMessages(null);
        }
    }

    //    handle beacon data
    private void scheduleBeaconReset() {

        // Debounce: each call cancels the pending clear and posts a new one 1 s later, so the list
        // empties one second after the last call. Example: calls at 0 ms and 700 ms clear the list
        // at 1,700 ms, not at 1,000 ms.
        clearHandler.removeCallbacksAndMessages(null);
        clearHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    foundBeacons = new ArrayList<>();
                } else {
                    // Below M, the list returned by the scanner's getBeacons() is cleared instead.
                    beaconScanner.getBeacons().clear();
                }
                AppLogger.logVerbose(getClass(), "restart beacons found");
            }
        }, 1000);

    }

    /**
     * Pre-M entry point. Unlike handleScanResult there is no found-beacon check, only the
     * turnstile check, so the first namespace is acted on each time this is called.
     */
    @Override
    public void onBeacon(Beacon beacon) {
        if (beacon.getBeaconType() == com.bratavio.beeks.sdk.beacon.BeaconType.EDDYSTONE_UID_BEACON) {
            // The raw instance bytes are kept for BeaconParser; the hex strings below are used
            // only for matching.
            final byte[] data = ((com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon) beacon).getInstanceId();

            String namespace = AppUtils.toHex(((com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon) beacon).getNamespaceId());
            String instanceId = AppUtils.toHex(((com.bratavio.beeks.sdk.beacon2.EddystoneUidBeacon) beacon).getInstanceId());

            // The isEmpty test is only a shortcut; the condition is simply that this instance is
            // not an already-used turnstile.
            if (turnstileIds.isEmpty() || !turnstileIds.contains(instanceId)) {
                if ("80105be96b112d4c5961".equalsIgnoreCase(namespace)) {
                    broadcastRssiUpdate();
                    scheduleBeaconReset();
                    // isAppInBackground() returns false when this app is on top, so vibration and
                    // the home screen happen only when it is not.
                    if (!preferences.isWaitingFlag() && isAppInBackground()) {
                        vibrateDevice();
                        openHomeScreen();
                    }
                } else {
                    if ("2bdeb8cec3075e46599f".equalsIgnoreCase(namespace)) {
                        monitorBeacon(beacon, data, instanceId);
                    }
                }
            }
        }
    }

    /**
     * Below M a single report does not decide. Instead a listener waits for an RSSI update that is
     * strong enough for the parsed device type: a steward needs at least -85 dBm and a turnstile
     * at least -100. For example, -90 qualifies a turnstile but not a steward. On a match the
     * listener clears every listener on the beacon, so tickets are registered once per attachment.
     */
    private void monitorBeacon(final Beacon beacon, final byte[] data, final String instanceId) {
        beacon.addListener(new com.bratavio.beeks.sdk.e.BeaconEventListener() {
            @Override
            public void onBeaconRegion(Beacon beacon, com.bratavio.beeks.sdk.beacon.BeaconRegion region) {
                AppLogger.logVerbose(getClass(), "Range changed: " + region);
            }

            @Override
            public void onBeaconFound(Beacon beacon) {
                AppLogger.logVerbose(getClass(), "Beacon enter");
            }

            @Override
            public void onBeaconLost(Beacon beacon) {
                AppLogger.logVerbose(getClass(), "Beacon exit");
            }

            @Override
            public void onBeaconUpdated(Beacon beacon, int rssi) {
                // data is the instance id captured in onBeacon, so the parse gives the same result
                // on every update; only the RSSI changes.
                final BeaconParser.ParsedBeacon parsedBeacon = BeaconParser.parse(data);
                broadcastRssiUpdate();
                AppLogger.logVerbose(getClass(), "Rssi changed: " + beacon.getRssi());
                if (((-85 <= beacon.getRssi()) && BeaconParser.BeaconDeviceType.STEWARD.equals(parsedBeacon.getBeaconDeviceType()))
                        || ((-100 <= beacon.getRssi()) && BeaconParser.BeaconDeviceType.TURNSTILE.equals(parsedBeacon.getBeaconDeviceType()))) {
                    if (BeaconParser.BeaconDeviceType.TURNSTILE.equals(parsedBeacon.getBeaconDeviceType())) {
                        turnstileIds.add(instanceId);
                    }
                    AppLogger.logVerbose(getClass(), "Stop listen to beacon changed");
                    beacon.clearListeners();
                    scheduleBeaconReset();
                    registerTickets(parsedBeacon);
                }
            }
        });

        AppLogger.logVerbose(getClass(), "Beacon Rssi: " + beacon.getRssi());
    }


    private void handleScanResult(ScanResult result) {

        AppLogger.logVerbose(getClass(), "device name: " + result.getDevice().getName());
        final ScanRecord scanRecord = result.getScanRecord();
        // Starts empty, so a missing scan record falls through the length check below.
        byte[] data = new byte[]{};
        if (scanRecord != null) {
            try {
                // Service data under the 16-bit UUID FEAA; the call returns null when the
                // advertisement has none, and the check below handles that.
                data = scanRecord.getServiceData(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));
            } catch (Exception ex) {
                AppLogger.logError(BeaconService.class, ex, "Error getting service data from scan record");
                return;
            }
        }
        // Byte 0 is the Eddystone frame type, and 0 marks a UID frame. In that frame the namespace
        // is bytes 2 to 11 and the instance bytes 12 to 17, so the copies below give 10 and 6
        // bytes.
        if (data != null && data.length > 0 && data[0] == 0) {
            byte[] instanceId = Arrays.copyOfRange(data, 12, 18);
            byte[] namespace = Arrays.copyOfRange(data, 2, 12);
            String beaconInstanceId = AppUtils.toHex(instanceId);
            String beaconNamespaceId = AppUtils.toHex(namespace);
            AppLogger.logVerbose(getClass(), "namespace: " + beaconNamespaceId);
            AppLogger.logVerbose(getClass(), "instance Id: " + beaconInstanceId);
            AppLogger.logVerbose(getClass(), "Rssi: " + result.getRssi());

            // Skips turnstiles that were already used and, until the next one-second clear, any
            // instance already handled.
            if ((turnstileIds.isEmpty() || !turnstileIds.contains(beaconInstanceId))
                    && (foundBeacons.isEmpty() || !foundBeacons.contains(beaconInstanceId))) {
                if ("80105be96b112d4c5961".equalsIgnoreCase(beaconNamespaceId)) {
                    // Recording the instance first stops repeated advertisements from vibrating
                    // and reopening the home screen before the clear timer fires.
                    foundBeacons.add(beaconInstanceId);
                    broadcastRssiUpdate();
                    scheduleBeaconReset();
                    if (!preferences.isWaitingFlag() && isAppInBackground()) {
                        vibrateDevice();
                        openHomeScreen();
                    }
                } else {
                    if ("2bdeb8cec3075e46599f".equalsIgnoreCase(beaconNamespaceId)) {
                        processScanResult(result, instanceId, beaconInstanceId);
                    }
                }
            }
        }
    }

    /**
     * M+ counterpart of monitorBeacon's update handler, but one scan result decides, with the same
     * thresholds of -85 for a steward and -100 for a turnstile. A result that is too weak is not
     * added to foundBeacons, so a later, stronger advertisement from the same beacon is judged
     * again.
     */
    private void processScanResult(ScanResult result, byte[] instanceId, String beaconInstanceId) {
        final BeaconParser.ParsedBeacon parsedBeacon = BeaconParser.parse(instanceId);
        broadcastRssiUpdate();
        if (((-85 <= result.getRssi()) && BeaconParser.BeaconDeviceType.STEWARD.equals(parsedBeacon.getBeaconDeviceType()))
                || ((-100 <= result.getRssi()) && BeaconParser.BeaconDeviceType.TURNSTILE.equals(parsedBeacon.getBeaconDeviceType()))) {
            if (BeaconParser.BeaconDeviceType.TURNSTILE.equals(parsedBeacon.getBeaconDeviceType())) {
                turnstileIds.add(beaconInstanceId);
            }
            foundBeacons.add(beaconInstanceId);
            scheduleBeaconReset();
            registerTickets(parsedBeacon);
        }

        AppLogger.logVerbose(getClass(), "Beacon Rssi: " + result.getRssi());
    }

    /**
     * Passes the beacon's pin code, event id and device id, the user's id and name, and the
     * decoded tickets to TicketActivationTask. Only a non-null result from the task triggers the
     * vibration and the device-type broadcast.
     */
    private void registerTickets(final BeaconParser.ParsedBeacon parsedBeacon) {
        // activate the stored customer tickets against the detected beacon
        if (!isAppInBackground() && preferences.getTicketListCache() != null) {
            // The ticket list cache is Base64 of UTF-8 JSON. If parsing gives null, the task still
            // runs with a null ticket list.
            final String rawData = StringUtils.newStringUtf8(Base64.decodeBase64(preferences.getTicketListCache().getBytes()));
            if (rawData != null) {
                TicketListResponse ticketList = TicketListResponse.fromJson(rawData);
                List tickets = ticketList != null ? ticketList.getTickets() : null;

                // Activation runs only while isAppInBackground() is false, i.e. while this app is
                // on top.
                TicketActivationTask task = new TicketActivationTask(context, parsedBeacon.getPinCode(),
                        parsedBeacon.getEventId(), parsedBeacon.getDeviceId(), preferences.getUserId(),
                        preferences.getUsername(), parsedBeacon.toString(), tickets,
                        new TicketActivationTask.ActivationCallback() {
                            @Override
                            public void onResult(String result) {
                                if (result != null) {
                                    vibrateDevice();
                                    broadcastDeviceType(parsedBeacon.getBeaconDeviceType());
                                }
                            }
                        });
                task.execute();
            }
        }
    }

    /**
     * BeaconConsumer callback from the SDK; here it only logs.
     */
    @Override
    public void onStopped() {
        AppLogger.logVerbose(getClass(), "Bluetooth is not enabled");
    }

    /**
     * Sends BEACON_DETECT_ACTION with the type's toString() under beaconDeviceType. It is sent
     * only while the app is on top, and a local broadcast stays inside the app's process.
     */
    private void broadcastDeviceType(BeaconParser.BeaconDeviceType type) {
        if (!isAppInBackground()) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            Intent intent = new Intent("BEACON_DETECT_ACTION");
            intent.putExtra("beaconDeviceType", type.toString());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Setting the waiting flag stops both detection paths from launching the screen again and
     * makes later starts return START_NOT_STICKY. NEW_TASK is needed to start an activity from a
     * service context, and CLEAR_TASK replaces the app's existing task.
     */
    private void openHomeScreen() {
        if (isAppInBackground()) {
            preferences.setWaitingFlag(true);
            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(intent);
        }
    }

    /**
     * The pattern starts at once, vibrates 500 ms, pauses 200 ms and vibrates 500 ms; repeat index
     * -1 plays it only once.
     */
    public void vibrateDevice() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(new long[]{0, 500, 200, 500}, -1);
        }
    }


    /**
     * Starts from true and turns false only when this package is found in the foreground, so a
     * missing ActivityManager or a null answer counts as background. Above KITKAT_WATCH the
     * running-process list is checked; earlier versions check the top task.
     */
    private boolean isAppInBackground() {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            isInBackground = checkRunningProcesses(isInBackground, am);
        } else {
            isInBackground = checkRunningTasks(isInBackground, am);
        }

        return isInBackground;
    }

    /**
     * The app counts as in the foreground when the top activity of the most recent task belongs to
     * this package.
     */
    private boolean checkRunningTasks(boolean isInBackground, ActivityManager am) {
        List<ActivityManager.RunningTaskInfo> task = null;
        if (am != null) {
            task = am.getRunningTasks(1);
        }
        ComponentName cn = task != null ? task.get(0).topActivity : null;
        if ((cn != null) && cn.getPackageName().equals(context.getPackageName())) {
            isInBackground = false;
        }
        return isInBackground;
    }


    private boolean checkRunningProcesses(boolean isInBackground, ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> procInfo = null;
        if (am != null) {
            procInfo = am.getRunningAppProcesses();
        }
        if (procInfo != null) {
            isInBackground = checkProcessList(isInBackground, procInfo);
        }
        return isInBackground;
    }

    /**
     * Returns false if any process with foreground importance is named after this package and
     * lists it in pkgList; otherwise the incoming value is returned unchanged.
     */
    private boolean checkProcessList(boolean isInBackground, List<ActivityManager.RunningAppProcessInfo> procInfo) {

        for (ActivityManager.RunningAppProcessInfo processInfo : procInfo) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String procName : processInfo.pkgList) {
                    if (procName.equals(processInfo.processName) && procName.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

    /**
     * Carries no extras; receivers only learn that a beacon from a recognised namespace was seen.
     */
    private void broadcastRssiUpdate() {
        Intent intent = new Intent("UPDATE_RSSI_ACTION");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
