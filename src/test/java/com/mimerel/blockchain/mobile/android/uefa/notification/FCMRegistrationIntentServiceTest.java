/*
 * Checks push-token registration from start to end. Play services first has a token ready, the
 * app's Play services check starts the registration service, and the test runs that service's
 * start. It then waits for a success or error broadcast and expects a single success, with the
 * stored push token equal to the token Firebase instance id reports.
 */
package com.mimerel.blockchain.mobile.android.uefa.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mimerel.blockchain.mobile.android.uefa.HostedApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMRegistrationIntentServiceTest {

    @Test
    public void pushTokenIsStoredUnderSnsAndRegistrationSuccessIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        // Listening for the error action too means a failure appears in the list instead of only
        // as a timeout, and the string comparison demands exactly one success and no error.
        IntentFilter filter = new IntentFilter("RegistrationSuccess");
        filter.addAction("RegistrationError");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Play services has issued this install's token; then the app asks for it.
        HostedApplication.awaitPushToken();
        AppUpdate.checkPlayServices(app);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the one the Play services check just started.
        Intent start = started.get(started.size() - 1);
        // Runs the service's start with flags 0 and start id 1, as the system would pass them.
        Robolectric.buildService(FCMRegistrationIntentService.class, start).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms each, about five seconds, idling the main looper each
        // round so a broadcast posted from other threads is delivered. The loop stops as soon as
        // the first action arrives.
        for (int i = 0; i < 500 && actions.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        assertEquals("[RegistrationSuccess]", actions.toString());
        assertNotNull(new SessionPreferences(app).getPushToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new SessionPreferences(app).getPushToken());
    }
}
