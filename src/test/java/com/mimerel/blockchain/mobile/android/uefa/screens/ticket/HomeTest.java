/*
 * Checks HomeActivity as HomeScreen leaves it: registered, logged in, and with the ticket list
 * already loaded. Each test builds a fresh HomeScreen in the @Before method and closes it in the
 * @After method, so no activity, server or "uefa.server" property carries over to the next test.
 * The one test walks a fixed order: the tab strip, the badges, the started services, the contacts
 * prompt on tab 2, and then back handling. Each step dismisses its dialog before the next one
 * reads the latest dialog.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.config.UpdateVersionCheckerIntentService;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.service.CheckPendingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Home: five icon tabs, the ticket badge, the started services, the contacts prompt on tabs 1 and
 * 2, and the back key sent to the current tab or the exit confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private HomeScreen screen;

    @Before
    public void open() throws Exception {
        // The constructor blocks until the first ticket page exists, so every assertion below sees
        // the loaded list rather than an empty Home.
        screen = new HomeScreen();
    }

    @After
    public void close() {
        // The activity is destroyed here only if the test has not already finished it; the server
        // stop and the property clear always run.
        screen.close();
    }

    @Test
    public void tabsBadgesServicesContactsPromptAndBack() throws Exception {
        // This is the same child-of-the-tabs lookup that clickTab uses, so index i here is the tab
        // that clickTab(i) presses.
        ViewGroup strip = (ViewGroup) ((ViewGroup) screen.home.findViewById(R.id.my_ticket_tabs)).getChildAt(0);
        assertEquals(5, strip.getChildCount());
        for (int i = 0; i < 5; i++) {
            Spanned title = (Spanned) ((TextView) strip.getChildAt(i)).getText();
            // Only the first character is searched, so this asserts exactly one icon at the start
            // of each title and nothing about any text after it.
            assertEquals(1, title.getSpans(0, 1, ImageSpan.class).length);
        }
        TextView ticketBadge = screen.home.findViewById(R.id.my_ticket_badge_number);
        assertEquals(View.VISIBLE, ticketBadge.getVisibility());
        // The user has just registered with the server's two tickets and nothing transferred, so
        // the ticket count shows 2 while the pending badge stays hidden.
        assertEquals("2", ticketBadge.getText().toString());
        assertEquals(View.INVISIBLE, screen.home.findViewById(R.id.pending_badge_number).getVisibility());
        // Every startService intent is recorded; reducing them to class names makes the checks
        // independent of start order.
        List<String> services = shadowOf(screen.app).getAllStartedServices().stream()
                .map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList());
        assertTrue(services.contains(CheckPendingService.class.getName()));
        assertTrue(services.contains(UpdateVersionCheckerIntentService.class.getName()));

        screen.clickTab(2);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.home.getString(R.string.contacts_access_title), shadowOf(prompt).getTitle().toString());
        // The positive answer leads to the runtime permission request, which idling lets the
        // activity issue before it is read back.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(screen.home).getLastRequestedPermission().requestedPermissions[0]);

        // Back on the pending tab goes to the tab, which asks before leaving; on the info tab the
        // activity asks.
        screen.home.onBackPressed();
        screen.idle();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.home.getString(R.string.warning_exit_title), shadowOf(exit).getTitle().toString());
        // Negative dismisses the exit dialog and leaves the activity running on tab 2.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        screen.idle();
        screen.clickTab(4);
        screen.home.onBackPressed();
        AlertDialog exitFromInfo = ShadowAlertDialog.getLatestAlertDialog();
        // Reference inequality shows the info tab's back built a new dialog instead of reusing the
        // pending tab's.
        assertTrue(exitFromInfo != exit);
        exitFromInfo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.idle();
        // Confirming the activity's own exit dialog finishes Home.
        assertTrue(screen.home.isFinishing());
    }
}
