/*
 * Connects an app to a bound beacon configuration service and turns the service's broadcasts into
 * calls on a single GattOperations listener. init binds the service. When the binding connects, a
 * receiver for action "key" is registered, and its handler picks a case from the BeaconEvent extra
 * of each broadcast. The handler decodes byte-array replies with ByteBuffer into numbers, UUIDs,
 * strings or ID byte arrays. The SET_OPERATION extra chooses between the written and read
 * callbacks, and RETURNING_COMMAND_CORRECT chooses between success and error for most events. All
 * of this state lives on one lazily created singleton and is shared by the public methods and the
 * receiver: the context, the bound and registered flags, the listener and the device. init has to
 * store a context before shutdown can run.
 */
package com.bratavio.beeks.sdk.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bratavio.beeks.sdk.IBeaconConfigurationService;
import com.bratavio.beeks.sdk.beacon.BeaconEvent;
import com.bratavio.beeks.sdk.util2.BeaconConfig;
import com.bratavio.beeks.sdk.util2.CryptoUtils;
import com.bratavio.beeks.sdk.e.GattOperations;

import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Reached through init or getInstance; the service connection and broadcast receiver are fields of
 * the object, so the ones registered are those of the singleton that init set up.
 */
public class BeaconManager {
    /**
     * Tag for most log lines here; a few cases log under their own fixed tags instead.
     */
    public static final String logTag = BeaconManager.class.getSimpleName();
    /**
     * Created by whichever of init or getInstance runs first; later calls to either reuse the same
     * object.
     */
    private static BeaconManager instance;
    /**
     * Assigned in onServiceConnected and set to null by shutdown; while it is null, disconnect
     * does nothing and getBeaconInfo returns null.
     */
    private IBeaconConfigurationService beaconService;
    /**
     * Stored by init; shutdown and receiver registration both call through it, so they depend on
     * init having run first.
     */
    private Context context;
    /**
     * True from onServiceConnected until onServiceDisconnected or shutdown; init reads it to
     * decide whether to call bindService.
     */
    private boolean serviceBound = false;
    /**
     * Set before registering and cleared before unregistering, so each registration is matched by
     * at most one unregister call.
     */
    private boolean receiverRegistered = false;
    /**
     * Single target for every decoded reply; each dispatch checks it for null, so replies that
     * arrive while it is unset are dropped or only logged.
     */
    private GattOperations listener;
    /**
     * Intent action the receiver filters on; only broadcasts carrying exactly this action reach
     * onReceive.
     */
    private String actionKey = "key";
    private BluetoothManager bluetoothManager;
    private boolean autoReconnect = false;
    /**
     * Set true on CONNECTION_IS_READY and CONNECTION_ALREADY_EXISTS, false on disconnect, timeout,
     * connection-lost and authentication-failure events.
     */
    private boolean connectionReady = false;
    private boolean scanning = false;
    /**
     * Passed to disconnect after CONNECTION_TIMEOUT and AUTHENTICATION_FAILED; null until
     * setDevice runs.
     */
    private BluetoothDevice device;

    /**
     * Keeps the application context, the same on every call, and binds only while serviceBound is
     * false. serviceBound turns true asynchronously in onServiceConnected, not when bindService
     * returns.
     */
    public static void init(Context context) {
        // Creating the singleton here lets init work whether or not getInstance was called before
        // it.
        if (instance == null) {
            instance = new BeaconManager();
        }
        // The application context outlives any Activity, so the binding and the receiver
        // registered later stay valid after the caller's Activity finishes; a later init
        // overwrites it.
        instance.context = context.getApplicationContext();

        if (!instance.isServiceBound()) {
            // Explicit intent naming the service class, so the bind targets that component rather
            // than resolving an action.
            Intent intent = new Intent(instance.context, BeaconConfigurationService.class);
            // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while
            // bound; the result arrives later through serviceConnection, not as a return value
            // here.
            instance.context.bindService(intent, instance.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Tears down in a fixed order: the receiver goes first, so no event reaches the listener
     * during teardown; then the service is stopped and unbound, and the local handle and flag are
     * cleared. It needs the context stored by init. A second shutdown without a new init makes
     * unbindService throw IllegalArgumentException, since Android rejects unbinding a connection
     * it no longer holds.
     */
    public void shutdown() {
        unregisterReceiver();
        Intent intent = new Intent(context, BeaconConfigurationService.class);
        // stopService ends the service if something started it; unbindService below releases this
        // binding, and the service is destroyed once neither holds it.
        context.stopService(intent);
        context.unbindService(instance.serviceConnection);
        // Clearing the handle and the flag lets the next init bind again and turns disconnect and
        // getBeaconInfo into no-ops until then.
        beaconService = null;
        setServiceBound(false);
    }

    /**
     * Creates the singleton without a context when needed; such an object cannot bind or receive
     * events until init runs.
     */
    public static BeaconManager getInstance() {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    /**
     * Asks the bound service to drop the connection to the given device. It does nothing when the
     * service is not bound and ignores a RemoteException, so the caller gets no failure signal
     * either way.
     */
    public void disconnect(BluetoothDevice device) {
        if (beaconService != null) {
            try {
                Log.e("Helper", "Disconecting");
                beaconService.disconnect(device);
            } catch (RemoteException e) {
                //DO nothing :)
            }
        }
    }

     /**
      * Fetches the current configuration from the service, or null when it is not bound or the
      * remote call throws. The BEACON_ADV_EDDYSTONE_UID case relies on this to learn the
      * advertising interval.
      */
     public BeaconConfig getBeaconInfo() {
        if (beaconService != null) {
            try {
                return beaconService.getConfig();
            } catch (RemoteException e) {
                //DO nothing :)
            }
        }
        // Also reached after a caught RemoteException, so null does not tell the two failure
        // causes apart.
        return null;
    }

    /** Receives the replies of the connection opened with action "key" on the bound service. */
    public void setListener(GattOperations listener) {
        this.listener = listener;
    }

    /** The beacon being connected; a timeout or failed authentication disconnects it. */
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /** The bound configuration service, or null until it is bound. */
    public IBeaconConfigurationService getBeaconService() {
        return beaconService;
    }

    /**
     * Receives the asynchronous bind result requested by init. The receiver is registered only
     * here, so no events are delivered before the service connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object when the service runs in this process and a
            // proxy otherwise. The handle is set before the receiver is registered, so handlers
            // that call disconnect or getBeaconInfo find it.
            beaconService = IBeaconConfigurationService.Stub.asInterface(service);
            registerReceiver();
            setServiceBound(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; this drops the receiver and clears the
            // flag. With BIND_AUTO_CREATE the binding stays in place, and Android calls
            // onServiceConnected again when the service is recreated, which registers the receiver
            // anew.
            unregisterReceiver();
            setServiceBound(false);
        }
    };


    /**
     * Registers the receiver for actionKey once; repeated onServiceConnected calls find the flag
     * set and skip it.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter(actionKey);
            // The export flag exists from API 33 onward; NOT_EXPORTED restricts delivery to
            // broadcasts sent by this app. Before that, the app's signature permission does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, intentFilter, context.getPackageName() + ".permission.BEACON_EVENTS", null);
            }
        }
    }

    /**
     * The flag check keeps a second call from asking Android to unregister a receiver it no longer
     * holds, which would throw IllegalArgumentException.
     */
    private void unregisterReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(broadcastReceiver);
        }
    }


    /**
     * Works in two steps. First, a BeaconEvent under INTENT_TYPE selects a case in the switch.
     * Then a separate check of the CONNECTION_LOST_TIMEOUT extra may report a disconnect. The
     * cases that return early skip the second step.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BeaconEvent beaconEvent;
            // A broadcast without INTENT_TYPE skips the whole switch and reaches only the trailing
            // CONNECTION_LOST_TIMEOUT check.
            if ((beaconEvent = (BeaconEvent) intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.INTENT_TYPE")) != null) {
                // true selects the Written or WriteError callback of each case; false, also used
                // when the extra is absent, selects Read or ReadError.
                boolean isSecondary = intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SET_OPERATION", false);

                switch (beaconEvent) {
                    case CONNECTION_IS_READY:
                        connectionReady = true;
                        if (listener!=null) {
                            // Only this case passes (true, true) to onConnect;
                            // AUTHENTICATION_FAILED and GATT_CONNECTION_LOST_ERROR pass (true,
                            // false), and CONNECTION_TIMEOUT passes (false, false).
                            listener.onConnect(true, true);
                        }
                        break;

                    case PASSWORD_CHANGE:
                        if (listener!=null) {
                            // Here the flag defaults to false, so a missing
                            // RETURNING_COMMAND_CORRECT reports failure, unlike the data cases
                            // below, where it defaults to true.
                            listener.onPasswordChanged(intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", false));
                        }
                        break;

                    case CONNECTION_ALREADY_EXISTS:
                        // Sets the same readiness state as CONNECTION_IS_READY.
                        connectionReady = true;
                        if (listener!=null) {

                        }
                        break;

                    case GATT_CONNECTION_LOST_ERROR:
                        connectionReady = false;
                        if (listener!=null) {
                            // A missing AUTHENTICATED extra counts as false, so onConnect(true,
                            // false) runs unless authentication is explicitly reported.
                            if (!intent.getBooleanExtra("AUTHENTICATED", false)) {
                                Log.e(logTag, "-> Connecting");
                                if (listener!=null) {
                                    listener.onConnect(true, false);
                                }
                            }
                        } else
                        {
                            Log.e(logTag, "Cannot notify onConnect BeaconConfigurationListener is not registered");
                        }

                        Log.e(logTag, "-> Disconnecting");
                        // onDisconnect runs on this path whether or not the authentication branch above
                        // fired.
                        if (listener!=null) {
                            listener.onDisconnect();
                        } else {
                            Log.e(logTag, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
                        }
                        // Clears the singleton's scanning flag; no other event here changes it.
                        getInstance().setScanning(false);
                        break;

                    case DISCONNECTED_FROM_GATT_SERVER:
                        Log.e(logTag, "-> Disconnecting");
                        // Unlike GATT_CONNECTION_LOST_ERROR, this path reports only onDisconnect
                        // and leaves the scanning flag as it was.
                        connectionReady = false;
                        if (listener != null) {
                            listener.onDisconnect();
                        }else {
                            Log.e(logTag, "Cannot notify onDisconnect BeaconConfigurationListener is not registered");
                        }
                        break;

                    case CONNECTION_TIMEOUT:
                        connectionReady = false;
                        if (listener != null) {
                            // Reports the failed attempt first, then asks the service to drop the
                            // device stored by setDevice; disconnect does nothing if the service
                            // is not bound.
                            listener.onConnect(false, false);
                        }
                        disconnect(device);
                        break;
                    case GATT_CONNECTION_LOST:
                        Log.e(logTag, "-> Disconnecting");
                        // Same effect as DISCONNECTED_FROM_GATT_SERVER, but nothing is logged when
                        // the listener is missing.
                        connectionReady = false;
                        if (listener != null) {
                            listener.onDisconnect();
                        }
                        break;
                    case AUTHENTICATION_FAILED:
                        connectionReady = false;
                        if (listener != null) {
                            // Reports (true, false) and then drops the device, in the same order
                            // as CONNECTION_TIMEOUT.
                            listener.onConnect(true, false);
                        }
                        disconnect(device);
                        break;


                    case FIRMWARE_UPDATE_PROGRESS:
                        if (listener!=null) {
                            // The progress value is 0 when the extra is missing.
                            listener.onFirmwareUpdateProgress(intent.getDoubleExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", 0));
                        }
                        break;

                    case FIRMWARE_UPDATE_FAILS:
                        if (listener!=null) {
                            // 0x3001 is passed to onFirmwareUpdateFailed when the broadcast
                            // carries no RETURNING_VALUE int.
                            listener.onFirmwareUpdateFailed(intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE", 0x3001));
                        }
                        break;

                    case FIRMWARE_UPDATE_DONE:
                        if (listener!=null) {
                            // Completion is reported through the same callback as progress, as a
                            // final value of 100.
                            listener.onFirmwareUpdateProgress(100D);
                        }
                        break;

                    case BEACON_ADV_MAJOR_MINOR:
                        try {
                            // RETURNING_COMMAND_CORRECT defaults to true, so a reply without the
                            // flag counts as correct; only an explicit false takes the error
                            // branch.
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {

                                    // Default big-endian order. Bytes 0-1 are skipped, major is at
                                    // 2-3 and minor at 4-5; under 6 bytes the catch calls
                                    // onMajorMinorReadError or onMajorMinorWriteError.
                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);
                                    byteBuff.getShort();

                                    // Shorts are signed: bytes 0x00 0x0A give 10, while 0xFF 0xFF
                                    // give -1, not 65535.
                                    short major = byteBuff.getShort();
                                    short minor = byteBuff.getShort();

                                    if (listener!=null) {
                                        if (isSecondary) {
                                            listener.onMajorMinorWritten(major, minor);
                                        } else {
                                            listener.onMajorMinorRead(major, minor);
                                        }
                                    }
                                } else {
                                    // A missing reply body counts as a failure of whichever
                                    // operation SET_OPERATION names.
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onMajorMinorReadError();
                                        } else {
                                            listener.onMajorMinorWriteError();
                                        }
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    if (!isSecondary) {
                                        listener.onMajorMinorReadError();
                                    } else {
                                        listener.onMajorMinorWriteError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception while decoding, or one thrown by the listener's
                            // success callback, lands here and is reported through the matching
                            // error callback.
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onMajorMinorReadError();
                                } else {
                                    listener.onMajorMinorWriteError();
                                }
                            }
                        }
                        break;

                    case STATUS:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {

                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);
                                    // Little-endian, unlike the big-endian MAJOR_MINOR and
                                    // TEMPERATURE replies; the absolute get calls below ignore the
                                    // buffer position.
                                    byteBuff.order(ByteOrder.LITTLE_ENDIAN);

                                    // Byte 1 is signed: 40 gives (2600 + 400) * 0.001 = 3.0, while
                                    // 0x80 (-128) gives (2600 - 1280) * 0.001 = 1.32.
                                    float battery = (2600 + byteBuff.get(1) * 10) * 0.001f;

                                    // Bytes 2-3 form a signed little-endian short counted in
                                    // quarter steps: 0x64 0x00 is 100, giving 25.0; 0xFC 0xFF is
                                    // -4, giving -1.0.
                                    float temperature = byteBuff.getShort(2) * 0.25f;
                                    // Reads offsets 17-18, so the response needs at least 19
                                    // bytes; a shorter one throws IndexOutOfBoundsException and
                                    // the catch calls onStatusReadError().
                                    short moving = byteBuff.getShort(17);

                                    if (listener!=null) {
                                        listener.onStatusRead(battery, temperature, moving);
                                    }
                                } else {
                                    if (listener!=null) {
                                        listener.onStatusReadError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                // Also reached for a null reply that throws before the null check,
                                // or for an exception from onStatusRead itself.
                                listener.onStatusReadError();
                            }
                        }
                        break;
                    case ADV_SETTINGS:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {

                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);
                                    // Little-endian layout: byte 0 skipped, bytes 1-2 skipped,
                                    // bytes 3-4 interval, bytes 5-6 skipped, bytes 7-8 interval2,
                                    // bytes 9-12 duration. Under 13 bytes a
                                    // BufferUnderflowException reaches the catch and the error
                                    // callback runs.
                                    byteBuff.order(ByteOrder.LITTLE_ENDIAN);

                                    byteBuff.get();
                                    byteBuff.getShort();
                                    short interval = byteBuff.getShort();
                                    // The short is masked to unsigned before scaling: 0x40 0x06
                                    // (1600) gives 2.0, and 0xFF 0xFF gives 65535 / 800 = 81.91875
                                    // rather than a negative value.
                                    float power = (interval & 0xFFFF)/800F;
                                    byteBuff.getShort();
                                    short interval2 = byteBuff.getShort();
                                    // interval is unsigned, as the command scales it. This is
                                    // int arithmetic and cannot overflow, since 65535 * 32767
                                    // fits in an int. With interval 800 and interval2 2, the first
                                    // value is 1.0 and the second is 2.0.
                                    float txInterval = (interval & 0xFFFF) * interval2/800F;
                                    // getInt reads bytes 9-12 as a signed value, so 8000 gives
                                    // 10.0, and a value with the top bit set comes out negative.
                                    float duration = byteBuff.getInt()/800F;

                                    if (listener!=null) {
                                        if (isSecondary) {
                                            listener.onAdvSettingsWritten(power, txInterval, duration);
                                        } else {
                                            listener.onAdvSettingsRead(power, txInterval, duration);
                                        }
                                    }
                                } else {
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onAdvSettingsReadError();
                                        } else {
                                            listener.onAdvSettingsWriteError();
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onAdvSettingsReadError();
                                } else {
                                    listener.onAdvSettingsWriteError();
                                }
                            }
                        }
                        break;
                    case TEMPERATURE:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {

                                    // Default big-endian, unlike STATUS. The relative get() moves
                                    // the position, but getShort(2) is absolute, so bytes 2-3 are
                                    // read either way; the reply needs at least 4 bytes or the
                                    // catch reports an error.
                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);

                                    byteBuff.get();

                                    // Bytes 0x00 0x64 give 100 * 0.25 = 25.0 here, while STATUS
                                    // would read the same two bytes little-endian as 25600.
                                    float temperature = byteBuff.getShort(2) * 0.25f;

                                    if (listener!=null) {
                                        listener.onTemperatureRead(temperature);
                                    }
                                } else {
                                    if (listener!=null) {
                                        listener.onTemperatureReadError();
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    listener.onTemperatureReadError();
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                listener.onTemperatureReadError();
                            }
                    }
                        break;

                    case TEMPERATURE_LOG:
                        // This event only logs the reply as hex; no listener method is called.
                        Log.e("Response", "TEMPERATURE");
                        if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                            byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                            if (response != null) {
                                Log.e("Response", CryptoUtils.toHexString(response, 0, response.length, "0x(byte),"));
                            }
                        } else {
                            Log.e("Response", "*****@@NOT CORRECT RESPONSE");
                        }
                        break;

                    case ACCEL_CONFIG:
                        // Only write results reach the listener: with SET_OPERATION false, a reply
                        // is only logged and failures are not reported.
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    if (listener!=null && isSecondary) {
                                        listener.onAccelConfigWritten();
                                    }

                                    Log.e("Accel", CryptoUtils.toHexString(response, 0, response.length, ",0x"));
                                } else {
                                    if (listener!=null && isSecondary) {
                                        listener.onAccelConfigWriteError();
                                    }
                                }
                            } else {
                                if (listener!=null && isSecondary) {
                                    listener.onAccelConfigWriteError();
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null && isSecondary) {
                                listener.onAccelConfigWriteError();
                            }
                        }
                        break;


                    // Handled exactly like ACCEL_CONFIG, with the same onAccelConfigWritten and
                    // onAccelConfigWriteError callbacks.
                    case MOTION_CONFIGURATION:

                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    if (listener!=null && isSecondary) {
                                        listener.onAccelConfigWritten();
                                    }
                                    Log.e("Accel", CryptoUtils.toHexString(response, 0, response.length, ",0x"));
                                } else {
                                    if (listener!=null && isSecondary) {
                                        listener.onAccelConfigWriteError();
                                    }
                                }
                            } else {
                                if (listener!=null && isSecondary) {
                                    listener.onAccelConfigWriteError();
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null && isSecondary) {
                                listener.onAccelConfigWriteError();
                            }
                        }
                        break;

                    case BEACON_ADV_TX_INTERVAL:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    Log.e("Tx Native Order", CryptoUtils.toHexString(response, 0, response.length, ",0x"));

                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);
                                    byteBuff.order(ByteOrder.LITTLE_ENDIAN);

                                    // For a wrapped buffer, array() returns the same array as
                                    // response, and setting the order does not move bytes, so both
                                    // log lines show identical hex.
                                    byte[] array = byteBuff.array();
                                    Log.e("Tx Native Order", CryptoUtils.toHexString(array, 0, array.length, ",0x"));

                                    // The little-endian layout is: bytes 0-1 skipped, byte 2 is
                                    // count, bytes 3-4 are a short, byte 5 is channelMask, bytes 6-7
                                    // are a short, and byte 8 is flags. Fewer than 9 bytes throws
                                    // BufferUnderflowException, and the catch then calls
                                    // onTxIntervalReadError or onTxIntervalWriteError.
                                    byteBuff.getShort();
                                    // count is a signed byte, so 0xFF arrives as -1.
                                    byte count = byteBuff.get();
                                    // Fixed symbols so that Float.parseFloat can read the formatted value in any locale
                                    DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                                    // HALF_UP to one decimal: 2000 / 1600 = 1.25 becomes 1.3, and
                                    // 2400 / 1600 = 1.5 stays 1.5.
                                    df.setRoundingMode(RoundingMode.HALF_UP);
                                    short interval = byteBuff.getShort();
                                    // Both branches yield the unsigned value, since masking a
                                    // non-negative short changes nothing. 0xFFFF (-1) becomes
                                    // 65535 / 1600 = 40.959375, which is formatted as 41 and
                                    // parsed back to 41.0.
                                    float windowMs = Float.parseFloat(df.format(((interval >= 0)) ?  (interval / 1600.0f):((interval &  0xFFFF)/1600.0f)));
                                    // Like count and flags, a signed byte passed on unchanged.
                                    byte channelMask = byteBuff.get();
                                    interval = byteBuff.getShort();
                                    // Same unsigned conversion and one-decimal rounding for the
                                    // second short, bytes 6-7.
                                    float intervalMs = Float.parseFloat(df.format((interval >= 0 ? interval / 1600.0f:(interval &  0xFFFF) / 1600.0f)));
                                    byte flags = byteBuff.get();

                                    if (listener!=null) {
                                        if (isSecondary) {
                                            // The arguments are passed in a different order from
                                            // the read order (count, flags, channelMask, intervalMs,
                                            // windowMs). Keep this order in line with the
                                            // listener's parameter list.
                                            listener.onTxIntervalWritten(count, flags, channelMask, intervalMs, windowMs);
                                        } else {
                                            listener.onTxIntervalRead(count, flags, channelMask, intervalMs, windowMs);
                                        }
                                        // Returning ends onReceive, so when a listener is set the
                                        // trailing CONNECTION_LOST_TIMEOUT check does not run for
                                        // this broadcast.
                                        return;
                                    }
                                } else {
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onTxIntervalReadError();
                                        } else {
                                            listener.onTxIntervalWriteError();
                                        }
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    if (!isSecondary) {
                                        listener.onTxIntervalReadError();
                                    } else {
                                        listener.onTxIntervalWriteError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onTxIntervalReadError();
                                } else {
                                    listener.onTxIntervalWriteError();
                                }
                            }
                        }
                        break;

                    case BEACON_ADV_RSP:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    // Big-endian layout: bytes 0-1 interval, then one byte each
                                    // for group, minor, major and power at offsets 2-5; fewer than
                                    // 6 bytes throws and the error callback runs.
                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);

                                    short interval = byteBuff.getShort();
                                    byte group = byteBuff.get();
                                    byte minor = byteBuff.get();
                                    byte major = byteBuff.get();
                                    byte power = byteBuff.get();

                                    if (listener!=null) {
                                        if (isSecondary) {
                                            // Arguments go as group, power, minor, which is not
                                            // the order they were read in; keep this in line with
                                            // the listener's parameter list.
                                            listener.onAdvResponseWritten(group, power, minor);
                                        } else {
                                            listener.onAdvResponseRead(group, power, minor);
                                        }
                                        // Same early return as BEACON_ADV_TX_INTERVAL, skipping
                                        // the trailing check when a listener is set.
                                        return;
                                    }
                                } else {
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onAdvResponseReadError();
                                        } else {
                                            listener.onAdvResponseWriteError();
                                        }
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    if (!isSecondary) {
                                        listener.onAdvResponseReadError();
                                    } else {
                                        listener.onAdvResponseWriteError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onAdvResponseReadError();
                                } else {
                                    listener.onAdvResponseWriteError();
                                }
                            }
                        }
                        break;

                    case BEACON_ADV_EDDYSTONE_UID:
                        // Becomes 1 only once namespace and instance are filled; after the try it
                        // decides between the success and error callbacks.
                        int sent = 0;
                        try {
                            // getBeaconInfo returns null when the service is unbound or the remote
                            // call fails. The resulting NullPointerException is caught, which
                            // leaves sent at 0, so onEddystoneUidReadError or
                            // onEddystoneUidWriteError runs.
                            short period = getBeaconInfo().getInterval();
                            byte[] namespace = new byte[10];
                            // Within this case the local array named instance hides the static
                            // singleton field.
                            byte[] instance = new byte[6];

                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);
                                    // The stored interval selects the reply layout. Up to 381, the
                                    // ID is a 16-byte block; above that, it sits at fixed offsets
                                    // in a 24-byte reply.
                                    if (period <= 381) {
                                        // A 26-byte reply holds the block at offsets 8-23; any
                                        // other length takes it from offsets 1-16, and a reply
                                        // shorter than 17 bytes makes arraycopy throw, which ends
                                        // in the error callback.
                                        if (response.length == 26) {
                                            byte[] payload = new byte[16];
                                            System.arraycopy(response, 8, payload, 0, payload.length);
                                            // The first 10 bytes of the block are the namespace
                                            // and the last 6 the instance.
                                            System.arraycopy(payload, 0, namespace, 0, namespace.length);
                                            System.arraycopy(payload, 10, instance, 0, instance.length);
                                        } else {
                                            byte[] payload = new byte[16];
                                            System.arraycopy(response, 1, payload, 0, payload.length);
                                            System.arraycopy(payload, 0, namespace, 0, namespace.length);
                                            System.arraycopy(payload, 10, instance, 0, instance.length);
                                        }
                                        sent = 1;
                                    } else {
                                        // Accepted only when the reply is exactly 24 bytes and
                                        // byte 7 is zero; the namespace comes from bytes 8-17 and
                                        // the instance from 18-23. Anything else leaves sent at 0.
                                        if (response.length == 24 && response[7] == 0) {
                                            System.arraycopy(response, 8, namespace, 0, namespace.length);
                                            System.arraycopy(response, 18, instance, 0, instance.length);
                                            sent = 1;
                                        }
                                    }
                                }
                            }

                            if (sent == 1) {
                                if (listener!=null) {
                                    if (isSecondary) {
                                        listener.onEddystoneUidWritten(namespace, instance);
                                    } else {
                                        listener.onEddystoneUidRead(namespace, instance);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Resetting sent means an exception after the ID was accepted,
                            // including one from the success callback, still ends in the error
                            // callback below.
                            sent = 0;
                        }

                        if (sent == 0) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onEddystoneUidReadError();
                                } else {
                                    listener.onEddystoneUidWriteError();
                                }
                            }
                        }

                        break;

                    case BEACON_ADV_EDDYSTONE_URL:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    if (listener!=null) {
                                        if (isSecondary) {
                                            // new String decodes with the platform default
                                            // charset, UTF-8 on Android, and keeps every byte of
                                            // the reply, including any trailing zero bytes.
                                            listener.onEddystoneUrlWritten(new String(response));
                                        } else {
                                            listener.onEddystoneUrlRead(new String(response));
                                        }
                                    }
                                } else {
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onEddystoneUrlReadError();
                                        } else {
                                            listener.onEddystoneUrlWriteError();
                                        }
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    if (!isSecondary) {
                                        listener.onEddystoneUrlReadError();
                                    } else {
                                        listener.onEddystoneUrlWriteError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onEddystoneUrlReadError();
                                } else {
                                    listener.onEddystoneUrlWriteError();
                                }
                            }
                        }
                        break;

                    case BEACON_ADV_UUID:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    ByteBuffer byteBuff = ByteBuffer.wrap(response);
                                    // Skips 2 bytes, then reads the UUID as two big-endian longs.
                                    // That needs 18 bytes; fewer throws, and onUuidReadError or
                                    // onUuidWriteError is called.
                                    byteBuff.getShort();
                                    UUID uuid = new UUID(byteBuff.getLong(), byteBuff.getLong());
                                    if (listener!=null) {
                                        if (isSecondary) {
                                            listener.onUuidWritten(uuid);
                                        } else {
                                            listener.onUuidRead(uuid);
                                        }
                                    }
                                } else {
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onUuidReadError();
                                        } else {
                                            listener.onUuidWriteError();
                                        }
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    if (!isSecondary) {
                                        listener.onUuidReadError();
                                    } else {
                                        listener.onUuidWriteError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onUuidReadError();
                                } else {
                                    listener.onUuidWriteError();
                                }
                            }
                        }

                        break;

                    case CON_SETTINGS:
                        try {
                            if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                                byte[] response = intent.getByteArrayExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                                if (response != null) {
                                    // The reply bytes are only checked for null; the four values
                                    // come from int extras, each -1 when that extra is absent.
                                    int interval1Unit = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.SMALLEST_ACCEPTABLE_INTERVAL", -1);
                                    int interval2Unit = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.HIGHEST_ACCEPTABLE_INTERVAL", -1);
                                    int slaveLatency = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LATENCY", -1);
                                    int supervisionTimeoutUnit = intent.getIntExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT", -1);
                                    if(listener!=null)
                                    {
                                        if (!isSecondary) {
                                            listener.onConnectionSettingsRead(interval1Unit, interval2Unit, slaveLatency, supervisionTimeoutUnit);
                                        } else {
                                            listener.onConnectionSettingsWritten(interval1Unit, interval2Unit, slaveLatency, supervisionTimeoutUnit);
                                        }
                                    }
                                } else {
                                    if (listener!=null) {
                                        if (!isSecondary) {
                                            listener.onConnectionSettingsReadError();
                                        } else {
                                            listener.onConnectionSettingsWriteError();
                                        }
                                    }
                                }
                            } else {
                                if (listener!=null) {
                                    if (!isSecondary) {
                                        listener.onConnectionSettingsReadError();
                                    } else {
                                        listener.onConnectionSettingsWriteError();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            if (listener!=null) {
                                if (!isSecondary) {
                                    listener.onConnectionSettingsReadError();
                                } else {
                                    listener.onConnectionSettingsWriteError();
                                }
                            }
                        }

                        break;

                    case READ_DATA_LOG:
                        Log.e("Response", "DATA LOG");
                        if (intent.getBooleanExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_COMMAND_CORRECT", true)) {
                            // A raw list of parcelables handed to the listener unchanged; what it
                            // contains is up to the sender.
                            ArrayList response = intent.getParcelableArrayListExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.RETURNING_VALUE");
                            if (response != null) {
                                if (listener!=null) {
                                    listener.onDataLogRead(response);
                                }
                            } else {
                                if (listener!=null) {
                                    listener.onDataLogReadError();
                                }
                            }
                        } else {
                            if (listener!=null) {
                                // Unlike the other data cases, this one has no try, so an
                                // exception from the listener propagates out of onReceive.
                                listener.onDataLogReadError();
                            }
                            Log.e("Response", "*****@@INCORRECT RESPONSE");
                        }
                        break;
                }
            }

            try {
                // Any non-null value here reports a disconnect, whatever the switch did. In a
                // CON_SETTINGS broadcast the same key holds an int, so the cast throws
                // ClassCastException and the empty catch absorbs it.
                if ((beaconEvent = (BeaconEvent) intent.getSerializableExtra("com.bratavio.programmersdk.constants.broadcastintentkeys.CONNECTION_LOST_TIMEOUT")) != null) {
                    Log.e(logTag, "-> Disconnecting");
                    connectionReady = false;
                    if (listener != null) {
                        listener.onDisconnect();
                    }
                }
            } catch (Exception ex) {

            }

        }
    };


    /**
     * init reads this to skip binding again while a connection is active.
     */
    public boolean isServiceBound() {
        return serviceBound;
    }

    /**
     * Public, so outside code can change the value init relies on when deciding whether to bind.
     */
    public void setServiceBound(boolean serviceBound) {
        this.serviceBound = serviceBound;
    }



    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public void setBluetoothManager(BluetoothManager bluetoothManager) {
        this.bluetoothManager = bluetoothManager;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
