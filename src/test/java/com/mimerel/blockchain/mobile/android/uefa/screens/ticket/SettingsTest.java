/*
 * Covers the Info tab (4) and the Settings tab (3) on a logged-in Home. Info shows its help text,
 * and its button starts a VIEW intent for the browser. Settings shows the device and app details.
 * Its error report refuses an empty reason, stores the report, and removes it once delivered to
 * the running server. Log out ends the test: it clears the access token, finishes Home and starts
 * Login.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.dao.Log;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Settings (tab 3): device details, an error report stored and delivered, log out. Info (tab 4):
 * help texts and the support link in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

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
    public void infoLinksDeviceDetailsErrorReportAndLogOut() throws Exception {
        // clickTab idles the looper, so the tab's view exists before it is read.
        screen.clickTab(4);
        View info = screen.tab(4).getView();
        assertTrue(((TextView) info.findViewById(R.id.fag_text_3)).getText().length() > 0);
        info.findViewById(R.id.fag_button_2).performClick();
        // The click starts no activity itself; it only queues this intent, which shadowOf reads
        // back.
        Intent browser = shadowOf(screen.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.example/hc/en-us", browser.getDataString());

        screen.clickTab(3);
        View settings = screen.tab(3).getView();
        // The model, OS release and app version are joined, so one assertion covers all three
        // fields.
        assertEquals(AppUtils.getDeviceName() + " " + Build.VERSION.RELEASE + " 1.0",
                text(settings, R.id.model) + " " + text(settings, R.id.os_version) + " " + text(settings, R.id.app_version));

        // OK without a reason keeps the dialog open; with one, the report is stored, then sent.
        settings.findViewById(R.id.send_log_button).performClick();
        // The send-log button opens a plain dialog rather than an AlertDialog, so it is read with
        // ShadowDialog.
        Dialog report = ShadowDialog.getLatestDialog();
        report.findViewById(R.id.okBtn).performClick();
        assertTrue(report.isShowing());
        ((TextView) report.findViewById(R.id.reason)).setText("Ticket page stays blank");
        report.findViewById(R.id.okBtn).performClick();
        List<Log> stored = screen.app.getLogDao().loadAll();
        // The row is in the DAO right after OK, before any delivery.
        assertEquals("Ticket page stays blank", stored.get(0).getMessage());
        // Delivery runs in the background; the stored row is deleted only once the server accepts
        // it, so the table is polled until it is empty.
        HomeScreen.waitFor(() -> screen.app.getLogDao().loadAll().isEmpty());

        settings.findViewById(R.id.logout_button).performClick();
        AlertDialog logOut = ShadowAlertDialog.getLatestAlertDialog();
        logOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
        // The access token is null after log out, so the session is gone and not only the screen.
        assertNull(screen.prefs.getAccessToken());
        assertTrue(screen.home.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen.home).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
