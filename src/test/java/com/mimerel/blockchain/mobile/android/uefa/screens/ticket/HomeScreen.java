package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Test helper: a user registered and logged in against the replacement server, as Login leaves the
 * session, and HomeActivity opened with the network up, its ticket list loaded.
 */
final class HomeScreen {

    static final String OWN = "+33612345678";
    static final String FRIEND = "+33698765432";
    static final String UNREGISTERED = "+33611111111";
    static final String FIXED_LINE = "+33142685300";

    final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    final BackendServer server;
    final SessionPreferences prefs = new SessionPreferences(app);
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    HomeScreen() throws Exception {
        server = ServerSession.start();
        ServerSession.register(app, OWN, "pass-1");
        ServerSession.logIn(app, OWN, "pass-1");
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        open();
    }

    /** Opens Home and waits for the ticket list the network broadcast asks for. */
    void open() throws InterruptedException {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        waitFor(() -> ((ViewGroup) tab(0).getView().findViewById(R.id.my_ticket_detail_pager)).getChildCount() > 0);
    }

    void close() {
        server.stop();
        System.clearProperty("uefa.server");
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T tab(int index) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == TAB_TYPES[index]) {
                return (T) fragment;
            }
        }
        throw new AssertionError("no tab " + index);
    }

    private static final Class<?>[] TAB_TYPES = {MyTicketFragment.class, TransferredTicketFragment.class,
            PendingTransferFragment.class, SettingsFragment2.class, SettingsFragment.class};

    /** Clicks the tab's icon in the tab strip, as a user does. */
    void clickTab(int index) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.my_ticket_tabs)).getChildAt(0);
        strip.getChildAt(index).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background tasks work, until the condition holds (60 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
