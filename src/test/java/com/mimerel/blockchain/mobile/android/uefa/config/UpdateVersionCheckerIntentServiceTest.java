/*
 * Runs UpdateVersionCheckerIntentService under Robolectric while AppStore publishes a chosen
 * version for this package, and counts the broadcasts that reach a receiver registered through
 * AppUpdate. A store version that differs from the installed one gives exactly one broadcast. The
 * same version, or none published, gives no broadcast.
 */
package com.mimerel.blockchain.mobile.android.uefa.config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.AppStore;

/**
 * The update check against the store stand-in; the installed version is the manifest's 1.0.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateVersionCheckerIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpublish() {
        // AppStore is set through a static call, so the version is reset after each test to keep
        // one test's version from reaching the next.
        AppStore.setVersion(app.getPackageName(), null);
    }

    private int updateBroadcastsFor(String storeVersion) throws Exception {
        AppStore.setVersion(app.getPackageName(), storeVersion);
        // A one-element array lets the anonymous receiver raise a count that the enclosing method
        // can read, since a captured local must be effectively final.
        int[] received = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        };
        AppUpdate.registerUpdateReceiver(app, receiver);
        Robolectric.buildService(UpdateVersionCheckerIntentService.class).create().startCommand(0, 1);
        // Polls up to 100 rounds of 10 ms (about one second), idling the main looper each round so
        // queued broadcasts are delivered, and stops at the first one received.
        for (int i = 0; i < 100 && received[0] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Unregistering before returning means the second call in one test counts only its own
        // broadcasts.
        AppUpdate.unregisterUpdateReceiver(app, receiver);
        return received[0];
    }

    @Test
    public void anotherStoreVersionSendsTheUpdateBroadcast() throws Exception {
        assertEquals(1, updateBroadcastsFor("1.1"));
    }

    @Test
    public void theInstalledVersionOrNoneSendsNothing() throws Exception {
        assertEquals(0, updateBroadcastsFor("1.0"));
        // Runs after the "1.0" case in the same test; each call sets the store version anew before
        // starting the service.
        assertEquals(0, updateBroadcastsFor(null));
    }
}
