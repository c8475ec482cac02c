/*
 * Tests what Splash does on start and where it routes. A backend server runs for each test, and
 * screens are closed after it. Without a session Splash asks for location, applies the stored
 * environment, turns Bluetooth off and opens Register, even when paused and resumed around the
 * Bluetooth change. With only an access token it opens Login, and with a session made by the real
 * register and login tasks it opens Home with five tabs whose views are built.
 */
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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.LoginTask;
import com.mimerel.blockchain.mobile.android.uefa.task.RegisterTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
        server = ServerSession.start();
    }

    @After
    public void stopServer() {
        Launcher.closeAll();
        server.stop();
        System.clearProperty("uefa.server");
    }

    @Test
    public void withoutSessionSplashAsksLocationTurnsBluetoothOffAndOpensRegister() throws Exception {
        // Stored before launching, so the address check right after the launch shows Splash
        // applied it on start.
        keystore.setEnvironment("VAL1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<? extends Activity> splash = Launcher.launch();
        assertEquals(ServerConfig.val1ApiUrl, ServerConfig.getCurrentApiUrl());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permission is granted only after the request, and pause and resume let Splash see it and
        // go on.
        splash.pause().resume();

        // Bluetooth was on, so Splash turns it off and records that it should turn it back on
        // later.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(((UefaBlockchainApplication) app).isAutoEnableBluetooth());
        // Sends the state-off broadcast that the adapter change would send, so Splash can go on to
        // the next screen.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(RegisterActivity.class.getName(), Launcher.next(splash).getClass().getName());
    }

    @Test
    public void splashPausedBeforeItsBluetoothTurnOffArrivesStillOpensRegister() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<? extends Activity> splash = Launcher.launch();
        // Bluetooth is switched on while Splash is paused, then Splash goes through further pause
        // and resume cycles, and Register must still open.
        splash.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        splash.resume().pause().resume();
        assertEquals(RegisterActivity.class.getName(), Launcher.next(splash).getClass().getName());
    }

    @Test
    public void withTokenAndNoPinSplashOpensLogin() throws Exception {
        // Only an access token is stored, with no identifier or user id.
        keystore.setAccessToken("token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(LoginActivity.class.getName(), Launcher.next(Launcher.launch()).getClass().getName());
    }

    @Test
    public void withTokenAndPinSplashOpensHomeWithItsFiveTabs() throws Exception {
        // The session as Register and Login store it.
        keystore.setIdentifier(new RegisterTask(app, null, "Ada", "Martin", null, null, null, null, null, "push",
                "+33612345678", "secret", null, null, response -> { }).execute().get().getUuid());
        // Both tasks run against the server, and get waits for each result: the register answer's
        // uuid becomes the identifier and the login answer's user id the user id.
        keystore.setUserId(new LoginTask(app, "+33612345678", "secret", "push", response -> { }).execute().get().getUserId());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = Launcher.next(Launcher.launch());
        assertEquals(HomeActivity.class.getName(), home.getClass().getName());
        List<Fragment> tabs = ((AppCompatActivity) home).getSupportFragmentManager().getFragments();
        // Home must hold five tab fragments, and each must have created its view.
        assertEquals(5, tabs.size());
        for (Fragment tab : tabs) {
            assertNotNull(tab.getClass().getName(), tab.getView());
        }
    }
}
