/*
 * Runs CheckPendingService against a local BackendServer that each test starts, registers on and
 * logs in to, then stops. Transfers are made with TicketTransferTask, and rows in the
 * transfer-history DAO are edited directly to set up each case before the service is built with
 * Robolectric and started once. The first test polls the DAO until the service has acted. The
 * second destroys the service at once and waits past its first poll time.
 */
package com.mimerel.blockchain.mobile.android.uefa.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CheckPendingServiceTest {

    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void signIn() throws Exception {
        server = ServerSession.start();
        ServerSession.register(app, "+33612345678", "pass-1");
        ServerSession.logIn(app, "+33612345678", "pass-1");
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so the server address property does not carry over to another test.
        System.clearProperty("uefa.server");
    }

    /**
     * A user who only logged in (no transfer counter stored) has a transfer pending for a number
     * with no account; once its owner registers, the poller's first run (after 30 s) resends it.
     * In the same run a pending transfer older than the event's pending period (48 h) is cancelled.
     */
    @Test
    public void pendingTransferIsResentOnceTheRecipientHasRegisteredAndOneTooOldIsCancelled() throws Exception {
        // Made while the recipient has no account; registering that number right after is what the
        // poller must notice.
        new TicketTransferTask(app, "+33612345678", "+33698765432", "1001", "16.05.2018", "CAT 1", null,
                "Friend", 0, false, null, null, null, result -> { }).execute().get();
        ServerSession.register(app, "+33698765432", "pass-2");
        new TicketTransferTask(app, "+33612345678", "+33611111111", "1002", "16.05.2018", "CAT 1", null,
                "Nobody", 0, false, null, null, null, result -> { }).execute().get();
        // Index 1 is the second transfer only if loadAll returns rows in insertion order, which
        // the get(0) reads below also rely on.
        TicketTransferHistory old = app.getTicketTransferHistoryDao().loadAll().get(1);
        // 49 h back: 49 * 60 * 60 * 1000 = 176,400,000 ms, one hour past the 48 h period; the L
        // keeps the subtraction from the current time in long.
        old.setDateCreated(new Date(System.currentTimeMillis() - 49 * 60 * 60 * 1000L));
        app.getTicketTransferHistoryDao().update(old);

        // startCommand(0, 1) passes flags 0 and start id 1; the service's work happens after this
        // returns, so the test has to wait for it.
        Robolectric.buildService(CheckPendingService.class, new Intent(app, CheckPendingService.class))
                .create().startCommand(0, 1);
        TicketTransferHistory row = app.getTicketTransferHistoryDao().loadAll().get(0);
        // Stops once the first row is marked registered and the old row is gone, or after 450
        // rounds of 100 ms (45 s, past the 30 s first run); each round idles the main looper so
        // posted work runs.
        for (int i = 0; i < 450 && (!row.getIsRegister() || app.getTicketTransferHistoryDao().count() > 1); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            row = app.getTicketTransferHistoryDao().loadAll().get(0);
        }
        assertTrue(row.getIsRegister());
        assertTrue(row.getIsPending());
        // The cancelled transfer's row has been deleted, leaving only the resent one.
        assertEquals(1, app.getTicketTransferHistoryDao().loadAll().size());
    }

    /** Stopped before its first poll (30 s), the service polls no more: a transfer since registered stays pending. */
    @Test
    public void aStoppedServicePollsNoMore() throws Exception {
        new TicketTransferTask(app, "+33612345678", "+33611111111", "1002", "16.05.2018", "CAT 1", null,
                "Nobody", 0, false, null, null, null, result -> { }).execute().get();
        TicketTransferHistory row = app.getTicketTransferHistoryDao().loadAll().get(0);
        // Marked registered by hand rather than registering the number, so only a poll could act
        // on the row.
        row.setIsRegister(true);
        app.getTicketTransferHistoryDao().update(row);

        Robolectric.buildService(CheckPendingService.class, new Intent(app, CheckPendingService.class))
                .create().startCommand(0, 1).destroy();
        // 32 s is 2 s past the first poll time, long enough for a poll to have changed the row had
        // the service kept running.
        Thread.sleep(32000);
        assertTrue(app.getTicketTransferHistoryDao().loadAll().get(0).getIsPending());
    }
}
