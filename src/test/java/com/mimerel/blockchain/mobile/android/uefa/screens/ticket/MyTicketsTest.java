/*
 * Checks My tickets (tab 0) end to end against the running server. The first test reads the
 * queried list and its cache, then relaunches through Splash and shows that Home comes back with
 * the stored owner names. It then makes the refresh fail with bad tokens and follows the app to
 * Login. The second test edits the cache and replays it through a refresh. The third points the
 * API at a port that never answers and destroys Home mid-query, then opens Home again. Each test
 * gets a fresh HomeScreen, so the cache and session prefs start from a clean login.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.LoginActivity;
import com.mimerel.blockchain.mobile.android.uefa.screens.SplashActivity;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.time.Duration;

/**
 * My tickets (tab 0): the list queried from the server and cached, one page per ticket, the
 * refresh broadcast, and an expired session leading to login.
 */
@RunWith(RobolectricTestRunner.class)
public class MyTicketsTest {

    private HomeScreen screen;

    @Before
    public void open() throws Exception {
        screen = new HomeScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void ticketPagesFromTheQueryAndAnExpiredSessionOnRefreshLeadsToLogin() throws Exception {
        // tab() finds the fragment by its class, and the generic cast picks the type from this
        // assignment.
        MyTicketFragment tickets = screen.tab(0);
        assertEquals("2 ticket(s) available", text(tickets.getView(), R.id.ticket_available_text_view));
        // The cache is Base64 of the list text, so it is decoded before searching for the second
        // ticket's id, 1002; finding it shows the whole list was stored, not only the first
        // ticket.
        assertTrue(new String(Base64.decodeBase64(screen.prefs.getTicketListCache())).contains("1002"));
        // Each child fragment of MyTicketFragment is one ticket page, in list order.
        View page = tickets.getChildFragmentManager().getFragments().get(0).getView();
        assertEquals("Ticket 1 of 2", tag(page, "ticket_number"));
        // Joining the eight fields into one string makes a single assertion, and on failure it
        // shows every field at once.
        assertEquals("CAT 1 EUR: 155 12 105 8 14 F-1001 1", String.join(" ", tag(page, "ticket_category"),
                tag(page, "ticket_price"), tag(page, "gate_name"), tag(page, "block_name"), tag(page, "row_name"),
                tag(page, "seat_name"), tag(page, "ticket_file_number"), tag(page, "ticket_id")));
        assertEquals(View.VISIBLE, page.findViewWithTag("seat_map_container").getVisibility());
        assertEquals("Camille Durand", tag(page, "ticket_owner"));

        // Started again from the launcher: Splash goes to Home, whose pages show the stored names.
        screen.controller.pause().stop().destroy();
        shadowOf(screen.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash waits for this local broadcast; idling the main looper for 2.5 s then runs its
        // delayed steps, ending with the start of Home.
        LocalBroadcastManager.getInstance(screen.app).sendBroadcast(new Intent("RegistrationSuccess"));
        shadowOfMain().idleFor(Duration.ofMillis(2500));
        // getNextStartedActivity removes the intent from the queue, so the later Login check reads
        // a fresh entry.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen.app).getNextStartedActivity().getComponent().getClassName());
        splash.close();
        // open() replaces controller and home, so close() later tears down this new Home rather
        // than the destroyed one.
        screen.open();
        // Index 1 is the second ticket's page, so the owner name is shown on every page, not only
        // the first.
        page = screen.<MyTicketFragment>tab(0).getChildFragmentManager().getFragments().get(1).getView();
        assertEquals("Camille Durand", tag(page, "ticket_owner"));

        // Both tokens gone: the refresh that the broadcast asks for ends on the login screen.
        screen.prefs.setAccessToken("stale");
        screen.prefs.setRefreshToken("revoked");
        // The refresh is local to Home's process, so it goes through Home's LocalBroadcastManager.
        LocalBroadcastManager.getInstance(screen.home).sendBroadcast(new Intent("refreshTabAction"));
        HomeScreen.idle();
        // idleFor advances the paused clock past the delayed steps; waitFor then polls while the
        // failed token refresh runs in the background.
        shadowOfMain().idleFor(Duration.ofSeconds(4));
        HomeScreen.waitFor(() -> screen.home.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** A ticket list with an empty entry (here the cached one, read again after a cancel) shows its two tickets. */
    @Test
    public void aTicketListWithAnEmptyEntryShowsItsTickets() {
        String cached = new String(Base64.decodeBase64(screen.prefs.getTicketListCache()));
        // The edit puts null before the first ticket, so the list holds three entries: null, 1001
        // and 1002.
        screen.prefs.setTicketListCache(Base64.encodeBase64String(cached.replace("\"tickets\":[", "\"tickets\":[null,").getBytes()));
        // With isFromCancelPending the refresh takes the edited cache; a plain idle is enough
        // because no server call is awaited here.
        LocalBroadcastManager.getInstance(screen.home).sendBroadcast(new Intent("refreshTabAction").putExtra("isFromCancelPending", true));
        HomeScreen.idle();
        // Three entries minus the null one gives 2, so the null entry is skipped rather than
        // counted or failing the page build.
        assertEquals("2 ticket(s) available", text(screen.tab(0).getView(), R.id.ticket_available_text_view));
    }

    /** A query cancelled with its tab leaves no refresh in progress, so the next Home lists again. */
    @Test
    public void aQueryCancelledWithTheTabDoesNotBlockTheNextList() throws Exception {
        String apiUrl = ServerConfig.getCurrentApiUrl();
        // Port 0 binds a free port, and the socket is never read, so a query sent there gets no
        // answer until the socket closes at the end of the block.
        try (ServerSocket silent = new ServerSocket(0)) {
            ServerConfig.setCurrentApiUrl("http://localhost:" + silent.getLocalPort() + "/api/");
            // A plain, non-sticky broadcast starts one refresh against the silent port.
            screen.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            HomeScreen.idle();
            // Home is destroyed while that query is still waiting, which cancels it together with
            // the tab.
            screen.controller.pause().stop().destroy();
        }
        ServerConfig.setCurrentApiUrl(apiUrl);
        // open() is itself the assertion: it times out after 60 s if the cancelled query left a
        // refresh marked as running.
        screen.open();
    }

    private static org.robolectric.shadows.ShadowLooper shadowOfMain() {
        return shadowOf(android.os.Looper.getMainLooper());
    }

    private static String text(View root, int id) {
        // Reads a view by id; tag() below reads one by tag, as the ticket pages use tags.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String tag(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }
}
