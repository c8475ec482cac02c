/*
 * Tests the push-message receiver by building the JSON a push carries and handing it to the hosted
 * application, then checking what the push changed. Before each test a receiver is registered for
 * the two local broadcast actions and collects each intent in arrival order, and the history DAO
 * is fetched. The effects checked are posted notifications (read through the Robolectric
 * notification manager shadow), rows left in the transfer-history table, progress views on an open
 * screen, and, for one code, a transfer the backend server records. The receiver is unregistered
 * after each test.
 */
package com.mimerel.blockchain.mobile.android.uefa.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mimerel.blockchain.mobile.android.uefa.HostedApplication;
import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.mobile.android.uefa.screens.ProgressingTicketActivity;
import com.mimerel.blockchain.mobile.android.uefa.screens.ticket.HomeActivity;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/**
 * Push messages delivered to FCMPushReceiverService as Google Play services delivers them, through
 * the Firebase messaging library.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMPushReceiverServiceTest {

    /**
     * Cast to the concrete application type because the tests need its activation counter and its
     * DAO getters.
     */
    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order, so tests can read the first or last broadcast by
     * index and count them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TicketTransferHistoryDao dao;

    @Before
    public void listen() {
        // Only these two actions are collected, so the size checks below count just refresh and
        // ticket-issue broadcasts.
        IntentFilter filter = new IntentFilter("refreshTabAction");
        filter.addAction("ticketIssueAction");
        // Registered through LocalBroadcastManager, so only in-process local broadcasts reach the
        // list.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        dao = app.getTicketTransferHistoryDao();
    }

    @After
    public void stopListening() {
        // Unregistering stops this test's receiver from collecting broadcasts sent by later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds {"aps":{code, alert, ticketId, to, phoneNumber}} and sends it as a string under
     * "default". A null argument becomes a JSON null under its key rather than a missing key, and
     * the alert text names the code, e.g. "Alert BC001", so a notification shows which push made
     * it.
     */
    private void push(String code, String ticketId, String to, String phoneNumber) throws InterruptedException {
        JsonObject aps = new JsonObject();
        aps.addProperty("code", code);
        aps.addProperty("alert", "Alert " + code);
        aps.addProperty("ticketId", ticketId);
        aps.addProperty("to", to);
        aps.addProperty("phoneNumber", phoneNumber);
        JsonObject payload = new JsonObject();
        payload.add("aps", aps);
        HostedApplication.push(app, Collections.singletonMap("default", payload.toString()));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Inserts a notification row in which only ticket id, phone, user and pending state vary, so
     * each test tells its rows apart by those four values alone.
     */
    private TicketTransferHistory row(String ticketId, String phone, String userId, boolean pending) {
        TicketTransferHistory row = new TicketTransferHistory();
        row.setTicketId(ticketId);
        row.setPhoneNumber(phone);
        row.setUserId(userId);
        row.setIsPending(pending);
        row.setIsNotification(true);
        row.setIsRegister(false);
        row.setIsFixedPhone(false);
        row.setDateCreated(new Date());
        dao.insert(row);
        return row;
    }

    private List<String> remainingTickets() {
        List<String> ids = new ArrayList<>();
        for (TicketTransferHistory row : dao.loadAll()) {
            // Marks rows that are no longer pending, e.g. a done row for TK-1 becomes "TK-1 done",
            // so one list shows both which rows are left and their state.
            ids.add(row.getTicketId() + (row.getIsPending() ? "" : " done"));
        }
        return ids;
    }

    @Test
    public void issuedTicketIsCountedMovesTheProgressAndPostsANotificationOpeningHome() throws Exception {
        // The expected total is 2 and the counter starts at 0, so a single BC001 push should show
        // "(1/2)" and a progress value of 50.
        new SessionPreferences(app).setNotifications(2);
        app.setActivationCount(0);
        // The progress screen is set up before the push so it is already open to take the update.
        ProgressingTicketActivity progress = Robolectric.buildActivity(ProgressingTicketActivity.class).setup().get();

        push("BC001", null, null, null);

        assertEquals(1, app.getActivationCount());
        assertEquals("(1/2)", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(50, ((ProgressBar) progress.findViewById(R.id.issue_ticket_progress)).getProgress());
        // Only the last broadcast is checked, because the push may send others before the refresh.
        assertEquals("refreshTabAction", broadcasts.get(broadcasts.size() - 1).getAction());
        Notification notification = notifications().get(0);
        assertEquals("Alert BC001", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tabRefreshCodesRefreshTheTabsAndBC007ForcesTheLogOut() throws Exception {
        // The codes are pushed in this order and only the last is BC007, so index 3 is the only
        // broadcast expected to carry FORCING_LOG_OUT as true.
        for (String code : new String[]{"BC002", "BC006", "BC009", "BC007"}) {
            push(code, null, null, null);
        }
        assertEquals(4, broadcasts.size());
        for (int i = 0; i < 4; i++) {
            assertEquals("refreshTabAction", broadcasts.get(i).getAction());
            assertEquals(i == 3, broadcasts.get(i).getBooleanExtra("FORCING_LOG_OUT", false));
        }
        // Four pushes are expected to post only two notifications.
        assertEquals(2, notifications().size());
    }

    @Test
    public void acceptedTransferRemovesOnlyThisUsersPendingRowForThatTicketAndNumber() throws Exception {
        new SessionPreferences(app).setUserId("user-1");
        // Five rows, of which only the first matches the signed-in user, TK-1, the pushed number
        // and the pending state. Each of the others differs in exactly one of these: it is done,
        // or has another number, ticket or user.
        row("TK-1", "+33611111111", "user-1", true);
        row("TK-1", "+33611111111", "user-1", false);
        row("TK-1", "+33622222222", "user-1", true);
        row("TK-2", "+33611111111", "user-1", true);
        row("TK-1", "+33611111111", "user-2", true);

        push("BC003", "TK-1", "+33611111111", null);

        // Five rows minus the single matching one leaves four.
        assertEquals(4, dao.loadAll().size());
        assertEquals(1, notifications().size());
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void acceptedTransferWithoutASignedInUserLeavesTheRows() throws Exception {
        // No user id is stored, so the matching pending row stays and no broadcast is sent.
        row("TK-1", "+33611111111", "user-1", true);
        push("BC003", "TK-1", "+33611111111", null);
        assertEquals(1, dao.loadAll().size());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void cancelledTicketRemovesEveryPendingRowOfThatTicketAndNoOther() throws Exception {
        // Two pending TK-1 rows under different users and numbers, one done TK-1 row and one
        // pending TK-2 row. BC005 for TK-1 should drop both pending TK-1 rows whatever their user
        // or number, leaving "TK-1 done" and "TK-2".
        row("TK-1", "+33611111111", "user-1", true);
        row("TK-1", "+33622222222", "user-2", true);
        row("TK-1", "+33611111111", "user-1", false);
        row("TK-2", "+33611111111", "user-1", true);

        push("BC005", "TK-1", null, null);

        List<String> left = remainingTickets();
        assertEquals(2, left.size());
        assertTrue(left.contains("TK-1 done"));
        assertTrue(left.contains("TK-2"));
        assertEquals("refreshTabAction", broadcasts.get(0).getAction());
    }

    /**
     * The sender only logged in (no transfer counter stored) and transferred a ticket to a number
     * that had no account; its owner then registers and the backend pushes BC004.
     */
    @Test
    public void registeredRecipientGetsThePendingTransferResent() throws Exception {
        // A real backend server for this test only. The finally block stops it and clears the
        // property so later tests do not pick up its address.
        BackendServer server = ServerSession.start();
        try {
            // Background work of each task runs inline as it starts, but the result is still
            // posted to the main looper, hence the idle before reading it.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            ServerSession.register(app, "+33612345678", "pass-1");
            ServerSession.logIn(app, "+33612345678", "pass-1");
            // A one-element array because the lambda cannot assign a local variable.
            String[] result = new String[1];
            // Transfers ticket 1001 to a number with no account yet, which the callback should
            // report as NOT_REGISTER.
            new TicketTransferTask(app, "+33612345678", "+33698765432", "1001", "16.05.2018", "CAT 1", null,
                    "Friend", 0, false, null, null, null, value -> result[0] = value).execute();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("NOT_REGISTER", result[0]);
            ServerSession.register(app, "+33698765432", "pass-2");

            // BC004 names the newly registered recipient in phoneNumber and carries no ticket id.
            push("BC004", null, null, "+33698765432");

            // Asks the server for its transaction histories, so the resend is checked where it
            // landed rather than only on the device.
            String histories = HttpClient.sendFormRequest(ServerConfig.getCurrentApiUrl() + "public/transaction/histories",
                    app, null, "GET");
            // The response body is the failure message, so a failed check shows what the server
            // returned.
            assertTrue(histories, histories.contains("\"recipient\":\"+33698765432\""));
            assertTrue(histories, histories.contains("1001"));
            // After a resend the transfer index is "0"; the last test expects it to stay unset
            // when nothing is sent.
            assertEquals("0", new SessionPreferences(app).getTransferIndex());
            assertEquals(1, notifications().size());
        } finally {
            server.stop();
            System.clearProperty("uefa.server");
        }
    }

    @Test
    public void resendForANumberWithNoPendingTransferSendsNothing() throws Exception {
        new SessionPreferences(app).setUserId("user-1");
        row("TK-1", "+33611111111", "user-1", true);
        // The pushed number differs from the only pending row's number, so nothing is resent,
        // though the push still posts its notification.
        push("BC004", null, null, "+33622222222");
        assertNull(new SessionPreferences(app).getTransferIndex());
        assertEquals(1, notifications().size());
    }
}
