/*
 * Exercises TransactionQueryTask's token handling against a local BackendServer. After logging in,
 * the stored access token is overwritten, and a ticket-list query must still succeed and store a
 * new token. Then the identifier, or both tokens, are made unusable, and the query must return the
 * REFRESH_TOKEN_EXPIRED text as its content. query() runs the task on AppUtils.executor and waits
 * up to 60 s; ticketIds() decodes its Base64 JSON into ticket ids.
 */
package com.mimerel.blockchain.mobile.android.uefa.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.mimerel.blockchain.mobile.android.uefa.ServerSession;
import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketListResponse;
import com.mimerel.blockchain.mobile.android.uefa.json.TicketResponse;
import com.mimerel.blockchain.mobile.android.uefa.net.HttpClient;
import com.mimerel.blockchain.txapi.phone.TxApi;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The query task's own token refresh against the replacement server, on a session Login left. */
@RunWith(RobolectricTestRunner.class)
public class TransactionQueryTaskTest {

    private final UefaBlockchainApplication app = (UefaBlockchainApplication) RuntimeEnvironment.getApplication();

    /** MyTicketFragment.refreshTickets: the query task, its Base64 content decoded as the fragment does. */
    private HttpClient.HttpResponse query() throws Exception {
        // phoneNumber and pin are static fields on the application, read when query() is called,
        // so they must already be set; the empty callback is unused since the result comes from
        // get().
        return new TransactionQueryTask(app, UefaBlockchainApplication.phoneNumber,
                TxApi.listTickets(UefaBlockchainApplication.pin), response -> { })
                .executeOnExecutor(AppUtils.executor).get(60, TimeUnit.SECONDS);
    }

    private List<String> ticketIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (TicketResponse ticket : TicketListResponse.fromJson(
                StringUtils.newStringUtf8(Base64.decodeBase64(query().getContent().getBytes()))).getTickets()) {
            ids.add(ticket.getTicketId());
        }
        return ids;
    }

    @Test
    public void aStaleAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        SessionPreferences prefs = new SessionPreferences(app);
        BackendServer server = ServerSession.start();
        try {
            ServerSession.register(app, "+33612345678", "pass-1");
            ServerSession.logIn(app, "+33612345678", "pass-1");
            prefs.setAccessToken("stale");
            // The list must hold 1001 then 1002, in that order, for the call retried after the
            // refresh.
            assertEquals(List.of("1001", "1002"), ticketIds());
            assertNotEquals("stale", prefs.getAccessToken());

            // With a different identifier the refresh is refused, and the task returns the failure
            // text as content instead of throwing.
            prefs.setIdentifier("another-wallet");
            assertEquals("REFRESH_TOKEN_EXPIRED", query().getContent());
            prefs.setAccessToken("stale");
            prefs.setRefreshToken("stale");
            assertEquals("REFRESH_TOKEN_EXPIRED", query().getContent());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
            System.clearProperty("uefa.server");
        }
    }
}
