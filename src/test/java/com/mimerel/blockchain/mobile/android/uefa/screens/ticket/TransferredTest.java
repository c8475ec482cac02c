/*
 * Checks the transferred-history tab. A real TicketTransferTask is run to a registered number,
 * then a local broadcast tells the tab to reload, and the test waits until the count label reads
 * one. It then walks the view tree by tags: the contact row, the detail scroll view shown after a
 * click, the date-and-category group, and the ticket row shown after a second click.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Transferred history (tab 1): the server's history synced into the local one, a row per contact
 * that opens its tickets by date and category, expandable to the ticket rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferredTest {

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
    public void historyIsSyncedGroupedByContactThenDateAndCategory() throws Exception {
        // The recipient is registered before the transfer is made, as in the transfer tab test.
        ServerSession.register(screen.app, HomeScreen.FRIEND, "pass-2");
        new TicketTransferTask(screen.app, HomeScreen.OWN, HomeScreen.FRIEND, "1001", "16.05.2018", "CAT 1", null,
                "Friend", 0, true, null, null, null, result -> { }).execute().get();
        // Sent only after the task's get() has returned, so the reload finds the new transfer; the
        // action string must match the one the tab listens for.
        LocalBroadcastManager.getInstance(screen.home).sendBroadcast(new Intent("refreshTransferredTabAction"));

        View tab = screen.tab(1).getView();
        HomeScreen.waitFor(() -> "1 transferred ticket(s)".equals(
                ((TextView) tab.findViewById(R.id.transferred_ticket_number)).getText().toString()));
        // The badge is part of the home activity, not the tab, so it is looked up through
        // screen.home.
        assertEquals("1", ((TextView) screen.home.findViewById(R.id.transferred_badge_number)).getText().toString());
        View contact = tab.findViewById(R.id.contact_with_transferred_ticket);
        // With no contact name for the number, the label shows the number on both lines.
        assertEquals(HomeScreen.FRIEND + "\n" + HomeScreen.FRIEND, tag(contact, "transferred_ticket_contact_name"));
        contact.findViewWithTag("contact_transferred_ticket_info").performClick();

        assertEquals(View.VISIBLE, tab.findViewById(R.id.transferred_ticket_detail_scroll_view).getVisibility());
        View byDate = tab.findViewById(R.id.contact_with_transferred_ticket_detail);
        assertEquals("1", tag(byDate, "detail_total_ticket_transferred"));
        byDate.findViewWithTag("ticket_transferred_item").performClick();
        View ticket = byDate.findViewWithTag("ticket_transferred_detail_item");
        assertEquals(View.VISIBLE, ticket.getVisibility());
        // Category, price with its currency prefix, seat name and file number with its F- prefix,
        // joined by spaces; the price and seat are not among the task's arguments.
        assertEquals("CAT 1 EUR: 155 14 F-1001", String.join(" ", tag(ticket, "ticket_category"),
                tag(ticket, "ticket_price"), tag(ticket, "seat_name"), tag(ticket, "ticket_file_number")));
    }

    /**
     * Returns the text of the TextView carrying the given tag under root; a missing tag ends in a
     * NullPointerException and a view that is not a TextView ends in a ClassCastException.
     */
    private static String tag(View root, String tag) {
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }
}
