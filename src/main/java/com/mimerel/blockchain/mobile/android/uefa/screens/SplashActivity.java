/*
 * Launch screen that picks the server settings from the stored environment name, gets Bluetooth
 * into the off state, and then waits for a registration result before routing the user. Each
 * resume registers a Bluetooth state receiver; if Bluetooth is on, it is switched off and the flow
 * continues only when the STATE_OFF broadcast arrives, otherwise checkPermission runs directly.
 * With both location permissions granted, checkPermission registers a local receiver for
 * registration success or error, plus a network receiver. Either registration broadcast schedules,
 * after 2.5 seconds, copying stored tokens into static application fields and opening the
 * register, login or home screen. onPause unregisters the receivers, so the sequence restarts on
 * the next resume.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;

public class SplashActivity extends AbstractActivity {

    /**
     * Created when the activity is built, so its delayed redirect runs on the main thread.
     */
    private Handler redirectHandler = new Handler();
    private BluetoothAdapter bluetoothAdapter;
    private BroadcastReceiver bluetoothStateReceiver;

    private BroadcastReceiver checkNetworkStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Clears the application's launch flag each time this screen is created.
        app.setLaunchState(false);

        // Asks only when at least one of the two location permissions is missing; the answer is
        // not awaited before initEnv runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            try {
                requestLocationPermission();
            } catch (Exception e) {
                // If asking throws, the user sees a long snackbar, and initEnv still runs below.
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.splash_main_view);
                Snackbar.make(layout, R.string.no_permission, Snackbar.LENGTH_LONG).show();

                AppLogger.logWarning(RegisterActivity.class, e, "Can not gain permissions");
            }
        }

        initEnv();
    }

    private void initEnv() {
        // A null environment leaves ServerConfig untouched; any other name sets the API URL, token
        // URL, client id and client secret together from one matching set.
        if (keystore.getEnvironment() != null) {
            switch (keystore.getEnvironment()) {
                case "P15": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.p15ApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.p15TokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.p15ClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.p15ClientSecret);
                    break;
                }
                case "P14": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.p14ApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.p14TokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.p14ClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.p14ClientSecret);
                    break;
                }
                case "PP15": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.pp15ApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.pp15TokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.pp15ClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.pp15ClientSecret);
                    break;
                }
                case "PP14": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.pp14ApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.pp14TokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.pp14ClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.pp14ClientSecret);
                    break;
                }
                case "VAL15": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.val15ApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.val15TokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.val15ClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.val15ClientSecret);
                    break;
                }
                // The INT2 name selects the set whose fields are prefixed local.
                case "INT2": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.localApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.localTokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.localClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.localClientSecret);
                    break;
                }
                case "VAL1": {
                    ServerConfig.setCurrentApiUrl(ServerConfig.val1ApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.val1TokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.val1ClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.val1ClientSecret);
                    break;
                }
                // INT1 and every name not listed above share the int set.
                case "INT1":
                default: {
                    ServerConfig.setCurrentApiUrl(ServerConfig.intApiUrl);
                    ServerConfig.setCurrentTokenUrl(ServerConfig.intTokenUrl);

                    ServerConfig.setCurrentClientId(ServerConfig.intClientId);
                    ServerConfig.setCurrentClientSecret(ServerConfig.intClientSecret);
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before Bluetooth is disabled, so the STATE_OFF broadcast caused by disable()
        // is caught and continues the flow.
        initBluetoothStateReceiver();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Disabling does not finish at once, so checkPermission is left to the receiver; the
            // application's auto-enable flag is set to true alongside.
            bluetoothAdapter.disable();

            app.setAutoEnableBluetooth(true);
        } else {
            // No adapter, or Bluetooth already off, means no state broadcast will come, so the
            // flow continues here.
            checkPermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The Bluetooth receiver is registered in every onResume, so it is removed here each time.
        unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(registerGCMBroadcastReceiver);

        // The network receiver exists only if checkPermission passed; resetting it to null lets
        // checkPermission register everything again on the next resume.
        if(checkNetworkStateReceiver != null) {
            unregisterReceiver(checkNetworkStateReceiver);
            checkNetworkStateReceiver = null;
        }
    }

    private void initRegisterGCMReceiver() {
        // Success and error are handled alike: either way the user is routed after the delay.
        registerGCMBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("RegistrationSuccess".equals(intent.getAction())) {
                    handleRedirection();
                } else if ("RegistrationError".equals(intent.getAction())) {
                    handleRedirection();
                }
            }
        };

        // One receiver is registered under two filters, one per action.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(registerGCMBroadcastReceiver,
                        new IntentFilter("RegistrationSuccess"));

        LocalBroadcastManager.getInstance(this).
                registerReceiver(registerGCMBroadcastReceiver,
                        new IntentFilter("RegistrationError"));
    }

    private void handleRedirection() {
        // Dropping any pending redirect means repeated broadcasts restart the 2.5 second wait, and
        // only one navigation runs.
        redirectHandler.removeCallbacksAndMessages(null);
        redirectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stored values are copied into static application fields before the destination
                // is chosen.
                UefaBlockchainApplication.accessToken = keystore.getAccessToken();
                UefaBlockchainApplication.idToken = keystore.getIdToken();
                UefaBlockchainApplication.userId = keystore.getUserId();
                // The user id is upper-cased when present; null is kept as null.
                if (UefaBlockchainApplication.userId != null)
                    UefaBlockchainApplication.userId = UefaBlockchainApplication.userId.toUpperCase();

                UefaBlockchainApplication.phoneNumber = keystore.getUsername();

                // The pin field is loaded from the stored user id without upper-casing, so the
                // login branch below is taken exactly when that id is null or empty.
                UefaBlockchainApplication.pin = keystore.getUserId();

                // Order matters: no access token goes to registration, a token without a pin goes
                // to login, and anything else goes home; each branch finishes this screen.
                if (UefaBlockchainApplication.accessToken == null) {
                    Intent intent = new Intent(SplashActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                } else if (UefaBlockchainApplication.pin == null || UefaBlockchainApplication.pin.isEmpty()) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
                }
            }
        }, 2500);
    }

    private void initNetworkStateReceiver() {
        // Play services are checked once up front, only when AppUtils.checkNetwork returns false;
        // after that, each matching broadcast checks again.
        if(!AppUtils.checkNetwork(this, "", "", false)) {
            AppUpdate.checkPlayServices(getApplicationContext());
        }

        checkNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs for every connectivity change and for any noConnectivity broadcast between
                // a passing checkPermission and the next onPause.
                AppUpdate.checkPlayServices(getApplicationContext());
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction("noConnectivity");

        registerReceiver(checkNetworkStateReceiver, intentFilter);
    }

    private void initBluetoothStateReceiver() {
        bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra yields BluetoothAdapter.ERROR, which matches no case below.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        // Only the off state moves the flow on; the other states are just logged.
                        case BluetoothAdapter.STATE_OFF:
                            checkPermission();
                            AppLogger.logVerbose(getClass(), "Bluetooth off");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            AppLogger.logVerbose(getClass(), "Bluetooth turning off");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            AppLogger.logVerbose(getClass(), "Bluetooth on");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            AppLogger.logVerbose(getClass(), "Bluetooth turning on");
                            break;
                    }
                }
            }
        };

        // Registered with the context rather than LocalBroadcastManager, since the system sends
        // this action.
        registerReceiver(bluetoothStateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Without both location permissions nothing further happens until the next resume or Bluetooth
     * turn-off. Receivers registered since the last resume are kept, not registered again.
     */
    private void checkPermission() {
        if (checkNetworkStateReceiver == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both receivers start together, so a registration broadcast is handled only after the
            // location permissions are confirmed.
            initRegisterGCMReceiver();
            initNetworkStateReceiver();
        }
    }
}
