package com.mimerel.blockchain.mobile.android.uefa.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mimerel.blockchain.mobile.android.uefa.HostedApplication;
import com.mimerel.blockchain.mobile.android.uefa.notification.FCMRegistrationIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the app's screens as the launcher and the system run them. A screen that finishes is
 * closed when the next one opens; a test closes the rest after it (closeAll), so no screen of one
 * test still listens for the broadcasts of the next.
 */
final class Launcher {

    private static final List<ActivityController<? extends Activity>> OPEN = new ArrayList<>();

    private Launcher() {
    }

    /** Starts the launcher activity as the launcher does, with the network up. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the screen the intent names, through its whole start. */
    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        OPEN.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Runs the push-token registration a screen started last, as the system runs the service, once
     * Play services has issued the token.
     */
    static void registerPushToken() throws InterruptedException {
        HostedApplication.awaitPushToken();
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent registration = started.stream().filter(intent -> new Intent(RuntimeEnvironment.getApplication(),
                FCMRegistrationIntentService.class).filterEquals(intent)).reduce((first, last) -> last).get();
        Robolectric.buildIntentService(FCMRegistrationIntentService.class, registration).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the push-token registration Splash waits for, then opens the screen it goes to next. */
    static Activity next(ActivityController<? extends Activity> splash) throws Exception {
        registerPushToken();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(splash.get().isFinishing());
        return follow();
    }

    /** Closes the screens that finished, then opens the next activity the app started. */
    static Activity follow() throws Exception {
        List<ActivityController<? extends Activity>> finished = new ArrayList<>();
        OPEN.stream().filter(screen -> screen.get().isFinishing()).forEach(finished::add);
        finished.forEach(ActivityController::close);
        OPEN.removeAll(finished);
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
    }

    static void closeAll() {
        OPEN.forEach(ActivityController::close);
        OPEN.clear();
    }
}
