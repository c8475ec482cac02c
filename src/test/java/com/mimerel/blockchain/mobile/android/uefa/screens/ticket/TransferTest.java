/*
 * Drives the transfer tab of the home screen under Robolectric; before each test one fake contact
 * is installed and a HomeScreen is built, and the screen is closed afterwards. The first test
 * types numbers into the contact search, taps the amount control on the row it finds and confirms,
 * then idles the main looper and waits until both tabs show the new counts. The second test skips
 * the screen: it looks up the friend's account id on the server and hands it to a
 * TicketTransferTask.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.json.AccountResponse;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

/**
 * Transfer (tab 0): a contact found in the contacts provider gets the first ticket after the
 * confirmation card; the user's own number, typed, is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private HomeScreen screen;

    @Before
    public void open() throws Exception {
        // Installed before HomeScreen is constructed, so the contact already exists when the
        // transfer tab is searched.
        HomeScreen.Contacts.install(new String[] {"Marie", "+33 6 98 76 54 32", "7"});
        screen = new HomeScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void aContactGetsTheTicketButNotOnesOwnNumber() throws Exception {
        // The friend's number gets a server account first; the second test also needs it there to
        // look up its account id.
        ServerSession.register(screen.app, HomeScreen.FRIEND, "pass-2");
        View root = screen.tab(0).getView();

        // A typed number the contacts don't hold becomes a row of its own.
        ViewGroup rows = screen.searchContact(HomeScreen.OWN);
        // With no contact name to show, the label repeats the typed number on both sides of the
        // space.
        assertEquals(HomeScreen.OWN + " " + HomeScreen.OWN, ((TextView) rows.findViewWithTag("contact_name")).getText().toString());
        rows.findViewWithTag("increase_amount").performClick();
        // The footer stays hidden after the tap, which is how refusing one's own number shows on
        // this screen.
        assertEquals(View.GONE, root.findViewById(R.id.footer).getVisibility());

        rows = screen.searchContact("Mar");
        assertEquals("Marie " + HomeScreen.FRIEND, ((TextView) rows.findViewWithTag("contact_name")).getText().toString());
        rows.findViewWithTag("increase_amount").performClick();
        // Goes through the confirmation card; only after it is the success toast expected.
        screen.confirmTransfer();
        assertEquals(screen.home.getString(R.string.success_transfer_msg), ShadowToast.getTextOfLatestToast());

        // The tabs refresh: one ticket left here, one in the transferred history.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 s of main-looper time has run the posted refresh work, waitFor is given a
        // condition on each tab's label, since the counts are set after the toast.
        HomeScreen.waitFor(() -> "1 ticket(s) available".equals(
                ((TextView) root.findViewById(R.id.ticket_available_text_view)).getText().toString()));
        HomeScreen.waitFor(() -> "1 transferred ticket(s)".equals(((TextView) screen.tab(1).getView()
                .findViewById(R.id.transferred_ticket_number)).getText().toString()));
    }

    @Test
    public void aTransferGivenTheAccountIdGoesToThatAccount() throws Exception {
        ServerSession.register(screen.app, HomeScreen.FRIEND, "pass-2");
        // A GET on the public user endpoint returns the account JSON; the number is URL-encoded
        // because a phone number may hold a plus sign or spaces.
        String account = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/user/"
                + URLEncoder.encode(HomeScreen.FRIEND, "UTF-8") + "/account", screen.app, (ContentValues) null, "GET");
        // The account id goes in the thirteenth argument, where the other transfer tests pass
        // null; execute().get() blocks until the task ends, and its result must not be null.
        assertNotNull(new TicketTransferTask(screen.app, HomeScreen.OWN, HomeScreen.FRIEND, "1001", "16.05.2018", "CAT 1", null,
                "Friend", 0, true, null, null, AccountResponse.fromJson(account).getId(), result -> { }).execute().get());
    }
}
