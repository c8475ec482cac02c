package com.mimerel.blockchain.mobile.android.uefa.task;

import static com.mimerel.blockchain.mobile.android.uefa.task.BackendSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistory;
import com.mimerel.blockchain.mobile.android.uefa.dao.TicketTransferHistoryDao;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketListResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketResponse;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.txapi.phone.TxApi;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The ticket tasks against the replacement server: list, transfer, cancel, history, token refresh. */
@RunWith(RobolectricTestRunner.class)
public class TicketTasksTest {

    private static final String ADA = "+33612345678";
    private static final String BOB = "+33698765432";

    private BackendSession session;

    @Before
    public void start() throws Exception {
        session = new BackendSession();
    }

    @After
    public void stop() {
        session.stop();
    }

    /** MyTicketFragment.refreshTickets: the query task, its Base64 content decoded as the fragment does. */
    private HttpClient.HttpResponse query() throws Exception {
        AtomicReference<HttpClient.HttpResponse> reply = new AtomicReference<>();
        return await(new TransactionQueryTask(session.app, UefaBlockchainApplication.phoneNumber,
                TxApi.listTickets(UefaBlockchainApplication.pin), reply::set).executeOnExecutor(AppUtils.executor), reply);
    }

    private List<String> ticketIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (TicketResponse ticket : TicketListResponse.fromJson(
                StringUtils.newStringUtf8(Base64.decodeBase64(query().getContent().getBytes()))).getTickets()) {
            ids.add(ticket.getTicketId());
        }
        return ids;
    }

    /** MyTicketFragment's confirm button: the transfer task with the lookup left to it. */
    private String transfer(String phone, String ticketId) throws Exception {
        AtomicReference<String> reply = new AtomicReference<>();
        return await(new TicketTransferTask(session.app, UefaBlockchainApplication.phoneNumber, phone, ticketId,
                "16.05.2018", "CAT 1", null, "Contact", 1, false, null, null, null, reply::set).execute(), reply);
    }

    private TicketTransferHistory row(String phone, boolean pending) {
        return session.app.getTicketTransferHistoryDao2().queryBuilder().where(
                TicketTransferHistoryDao.Properties.PhoneNumber.eq(phone),
                TicketTransferHistoryDao.Properties.IsPending.eq(pending)).unique();
    }

    @Test
    public void queryListsTheUsersTicketsWithTheirInfo() throws Exception {
        session.signIn(BOB);
        TicketResponse ticket = TicketListResponse.fromJson(
                StringUtils.newStringUtf8(Base64.decodeBase64(query().getContent().getBytes()))).getTickets().get(1);
        assertEquals("2001", ticket.getTicketId());
        assertEquals("2", TxApiHelper.deserializeTicketInfo(ticket.getTicketInfo()).getEventId());
        assertEquals("11", TxApiHelper.deserializeTicketInfo(ticket.getTicketInfo()).getSeat());
    }

    @Test
    public void transferMovesTheTicketToTheRecipientAndTheHistoryShowsIt() throws Exception {
        session.signIn(BOB);
        session.signIn(ADA);
        session.prefs.setAccessToken("stale"); // the lookup's own refresh and retry
        assertTrue(transfer(BOB, "1001").contains("SUCCESS"));
        assertTrue(row(BOB, true).getIsRegister());
        assertEquals(List.of("1002"), ticketIds());

        AtomicReference<String> reply = new AtomicReference<>();
        assertEquals("200", await(new TicketHistorySyncTask(session.app, reply::set).executeOnExecutor(AppUtils.executor), reply));
        TicketTransferHistory done = row(BOB, false);
        assertEquals("1001", done.getTicketId());
        assertEquals("CAT 1", done.getTicketCategory());
        assertNotNull(done.getDateCreated());
        assertEquals(UefaBlockchainApplication.pin, done.getUserId());
    }

    @Test
    public void anUnregisteredRecipientLeavesAPendingTransferToCancel() throws Exception {
        session.signIn(ADA);
        assertEquals("NOT_REGISTER", transfer("+33611111111", "1001"));
        assertFalse(row("+33611111111", true).getIsRegister());
        assertEquals("NOT_REGISTER", transfer("+33142685300", "1002"));
        assertTrue(row("+33142685300", true).getIsFixedPhone());

        AtomicReference<String> reply = new AtomicReference<>();
        assertEquals("200", await(new CancelTransactionTask(session.app, "+33611111111", reply::set)
                .executeOnExecutor(AppUtils.executor), reply));
        reply.set("none");
        assertNull(await(new CancelTransactionTask(session.app, "+33611111111", reply::set)
                .executeOnExecutor(AppUtils.executor), reply));
        assertEquals(List.of("1001", "1002"), ticketIds());
    }

    @Test
    public void aStaleAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        session.signIn(ADA);
        session.prefs.setAccessToken("stale");
        assertEquals(List.of("1001", "1002"), ticketIds());
        assertNotEquals("stale", session.prefs.getAccessToken());

        session.prefs.setIdentifier("another-wallet");
        assertEquals("REFRESH_TOKEN_EXPIRED", query().getContent());
        session.prefs.setAccessToken("stale");
        session.prefs.setRefreshToken("stale");
        assertEquals("REFRESH_TOKEN_EXPIRED", query().getContent());
    }
}
