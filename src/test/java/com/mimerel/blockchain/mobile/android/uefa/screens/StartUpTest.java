package com.mimerel.blockchain.mobile.android.uefa.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.notification.FCMRegistrationIntentService;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.LoginTask;
import com.mimerel.blockchain.mobile.android.uefa.task.RegisterTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/**
 * Start-up and routing from the launcher: Splash asks for location, applies the stored environment,
 * turns Bluetooth off, waits for the push-token registration, then opens Register, Login or Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionPreferences keystore = new SessionPreferences(app);
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty("uefa.server", "http://app:s3cret@localhost:" + server.getPort() + "/");
        ServerConfig.setCurrentApiUrl("http://localhost:" + server.getPort() + "/api/");
        ServerConfig.setCurrentTokenUrl("http://localhost:" + server.getPort() + "/oauth/token");
        ServerConfig.setCurrentClientId("app");
        ServerConfig.setCurrentClientSecret("s3cret");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("uefa.server");
    }

    @Test
    public void withoutSessionSplashAsksLocationTurnsBluetoothOffAndOpensRegister() throws Exception {
        keystore.setEnvironment("VAL1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<? extends Activity> splash = launch();
        assertEquals(ServerConfig.val1ApiUrl, ServerConfig.getCurrentApiUrl());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        splash.pause().resume();

        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(((UefaBlockchainApplication) app).isAutoEnableBluetooth());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(RegisterActivity.class.getName(), next(splash).getClass().getName());
    }

    @Test
    public void withTokenAndNoPinSplashOpensLogin() throws Exception {
        keystore.setAccessToken("token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(LoginActivity.class.getName(), next(launch()).getClass().getName());
    }

    @Test
    public void withTokenAndPinSplashOpensHomeWithItsFiveTabs() throws Exception {
        // The session as Register and Login store it.
        keystore.setIdentifier(new RegisterTask(app, null, "Ada", "Martin", null, null, null, null, null, "push",
                "+33612345678", "secret", null, null, response -> { }).execute().get().getUuid());
        keystore.setUserId(new LoginTask(app, "+33612345678", "secret", "push", response -> { }).execute().get().getUserId());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = next(launch());
        assertEquals(HomeActivity.class.getName(), home.getClass().getName());
        List<Fragment> tabs = ((AppCompatActivity) home).getSupportFragmentManager().getFragments();
        assertEquals(5, tabs.size());
        for (Fragment tab : tabs) {
            assertNotNull(tab.getClass().getName(), tab.getView());
        }
    }

    /** Starts the launcher activity as the launcher does, with the network up. */
    private ActivityController<? extends Activity> launch() throws Exception {
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Runs the push-token registration the screen started, then opens the screen it goes to next. */
    private Activity next(ActivityController<? extends Activity> screen) throws Exception {
        Intent registration = shadowOf(app).getAllStartedServices().stream().filter(started ->
                started.getComponent().getClassName().equals(FCMRegistrationIntentService.class.getName())).findFirst().get();
        Robolectric.buildIntentService(FCMRegistrationIntentService.class, registration).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(screen.get().isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
