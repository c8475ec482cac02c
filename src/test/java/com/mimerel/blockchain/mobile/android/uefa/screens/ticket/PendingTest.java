/*
 * Covers the pending tab after transfers whose recipient cannot take the ticket directly. One
 * transfer goes to a number with no account and one to a fixed line. Each transfer goes through
 * HomeScreen.searchContact and confirmTransfer on tab 0, and the results are then read on tab 2
 * and in the DAO. The test then cancels one transfer against the running server. It stops the
 * server before cancelling the other and expects it to stay pending. The row helper finds a
 * contact's block by phone number, so the checks do not depend on row order.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Pending transfers (tab 2): transfers to a number with no account and to a fixed line wait here,
 * one block per contact; the notify switch is stored and Cancel gives the ticket back.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingTest {

    private HomeScreen screen;

    @Before
    public void open() throws Exception {
        // Installed with no rows: READ_CONTACTS is granted and the provider is registered before
        // HomeScreen builds Home.
        HomeScreen.Contacts.install();
        screen = new HomeScreen();
    }

    @After
    public void close() {
        screen.close();
    }

    @Test
    public void unregisteredAndFixedLineTransfersWaitAndOneIsCancelled() throws Exception {
        screen.searchContact(HomeScreen.UNREGISTERED);
        screen.confirmTransfer();
        // The server refuses the unregistered number, and the app shows this dialog and moves to
        // tab 2.
        assertEquals(screen.home.getString(R.string.transfer_fail_account_not_register_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2, ((ViewPager) screen.home.findViewById(R.id.my_ticket_pagers)).getCurrentItem());
        // The first page is now the remaining ticket, so the same helper transfers the other one.
        screen.searchContact(HomeScreen.FIXED_LINE);
        screen.confirmTransfer();
        // Both tickets wait, so My tickets is empty and offers pull to refresh.
        View tickets = screen.tab(0).getView();
        // Two tickets minus two pending transfers leaves 0.
        assertEquals("0 ticket(s) available", ((TextView) tickets.findViewById(R.id.ticket_available_text_view)).getText().toString());
        assertTrue(tickets.findViewById(R.id.my_ticket_main_view).isEnabled());

        View pending = screen.tab(2).getView();
        assertEquals("2 pending transfer(s)", ((TextView) pending.findViewById(R.id.pending_total_number)).getText().toString());
        // The badge count matches the tab's total.
        assertEquals("2", ((TextView) screen.home.findViewById(R.id.pending_badge_number)).getText().toString());
        assertEquals(View.VISIBLE, row(HomeScreen.FIXED_LINE).findViewWithTag("fixed_phone_warning").getVisibility());
        View unregistered = row(HomeScreen.UNREGISTERED);
        // GONE, not INVISIBLE: only the fixed line's block shows the warning.
        assertEquals(View.GONE, unregistered.findViewWithTag("fixed_phone_warning").getVisibility());

        unregistered.findViewWithTag("notify_pending_ticket_switcher").performClick();
        // The switch's state is read from the stored history row for that number, not from the
        // view.
        TicketTransferHistory stored = screen.app.getTicketTransferHistoryDao().queryBuilder().list().stream()
                .filter(history -> history.getPhoneNumber().equals(HomeScreen.UNREGISTERED)).findFirst().get();
        assertTrue(stored.getIsNotification());

        unregistered.findViewWithTag("cancel_pending").performClick();
        // The cancel goes to the server, so the count is polled until it drops from 2 to 1.
        HomeScreen.waitFor(() -> ((TextView) pending.findViewById(R.id.pending_total_number)).getText().toString().equals("1 pending transfer(s)"));
        // After the cancel only the fixed line's block remains, at index 0.
        assertFalse(((TextView) ((ViewGroup) pending.findViewById(R.id.pending_transfer_container)).getChildAt(0)
                .findViewWithTag("pending_contact_name")).getText().toString().contains(HomeScreen.UNREGISTERED));
        // The cancelled ticket returns to My tickets: 0 becomes 1.
        assertEquals("1 ticket(s) available", ((TextView) tickets.findViewById(R.id.ticket_available_text_view)).getText().toString());

        // A cancel the server does not confirm (here it can't be reached) leaves the transfer pending.
        screen.server.stop();
        // Running AsyncTasks on the calling thread means the failed cancel has fully finished
        // before the idle and the assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        row(HomeScreen.FIXED_LINE).findViewWithTag("cancel_pending").performClick();
        HomeScreen.idle();
        assertEquals("1 pending transfer(s)", ((TextView) pending.findViewById(R.id.pending_total_number)).getText().toString());
    }

    /** The pending block of one contact. */
    private View row(String phone) {
        // Children without a pending_contact_name tag return null from findViewWithTag, hence the
        // null check.
        ViewGroup list = screen.tab(2).getView().findViewById(R.id.pending_transfer_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewWithTag("pending_contact_name");
            if (name != null && name.getText().toString().contains(phone)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no pending row for " + phone);
    }
}
