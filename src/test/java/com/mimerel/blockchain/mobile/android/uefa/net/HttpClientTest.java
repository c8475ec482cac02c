/*
 * Starts a JDK HttpServer on a free loopback port. Its handler echoes the request method and body
 * and answers with the status named by the last path segment when that segment is three digits.
 * ServerConfig's API and token URLs point at this server, and session tokens are seeded for
 * HttpClient. The tests check which headers each URL gets, how form bodies are encoded, and which
 * statuses return the body, the status as text, or null.
 */
package com.mimerel.blockchain.mobile.android.uefa.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import com.mimerel.blockchain.mobile.android.uefa.helpers.config.ServerConfig;
import com.mimerel.blockchain.mobile.android.uefa.helpers.security.SessionPreferences;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * HttpClient against a loopback server that answers with the status named in the path and echoes
 * the request body.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Overwritten on every request, so each assertion after a call sees only that call's headers.
     */
    private Headers lastHeaders;
    private String api;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            String body = exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8");
            // Drops everything up to the last slash: "/api/404" gives "404" and status 404, while
            // "/api/public/user" gives "user" and status 200.
            String last = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            int status = last.matches("\\d{3}") ? Integer.parseInt(last) : 200;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, which can differ from its
            // character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        api = base + "/api/";
        // These URLs are static configuration. The token URL set here is the one whose call omits
        // Authorization in the first test.
        ServerConfig.setCurrentApiUrl(api);
        ServerConfig.setCurrentTokenUrl(base + "/oauth/token");

        // These values become the X-TOKEN, X-WALLET-ID and "Bearer" Authorization headers asserted
        // below.
        SessionPreferences session = new SessionPreferences(context);
        session.setIdToken("id-1");
        session.setIdentifier("wallet-1");
        session.setAccessToken("access-1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sessionHeadersGoEverywhereButTheTokenAndRegisterCalls() {
        ContentValues form = new ContentValues();
        form.put("to", "+41 79");
        // Form encoding turns "+" into %2B and a space into "+", so "+41 79" arrives as
        // "to=%2B41+79", prefixed by the echoed method.
        assertEquals("POST to=%2B41+79", HttpClient.sendFormRequest(api + "public/transaction/cancel", context, form, "POST"));
        assertEquals("ANDROID", lastHeaders.getFirst("X-PLATFORM"));
        assertEquals("id-1", lastHeaders.getFirst("X-TOKEN"));
        assertEquals("wallet-1", lastHeaders.getFirst("X-WALLET-ID"));
        assertEquals("Bearer access-1", lastHeaders.getFirst("Authorization"));

        HttpClient.sendFormRequest(ServerConfig.getCurrentTokenUrl(), context, form, "POST");
        assertNull(lastHeaders.getFirst("Authorization"));
        // The registration path drops X-TOKEN but keeps X-PLATFORM. The longer path under
        // public/user used next still carries Authorization.
        HttpClient.sendFormRequest(api + "public/user", context, form, "POST");
        assertNull(lastHeaders.getFirst("X-TOKEN"));
        assertEquals("ANDROID", lastHeaders.getFirst("X-PLATFORM"));

        assertEquals("POST {\"a\":1}", HttpClient.sendRequest(api + "public/user/x/log", context, "{\"a\":1}", "POST"));
        assertEquals("application/json", lastHeaders.getFirst("Content-Type"));
        assertEquals("Bearer access-1", lastHeaders.getFirst("Authorization"));
    }

    @Test
    public void formRequestsReportTheCheckedStatusCodesAsText() {
        // For these five codes a form request returns the code itself as text instead of a body.
        for (String code : new String[]{"401", "404", "409", "415", "460"}) {
            assertEquals(code, HttpClient.sendFormRequest(api + code, context, null, "GET"));
        }
        // A 201, a 500 and a connection to an unreachable port all give null for form requests.
        assertNull(HttpClient.sendFormRequest(api + "201", context, null, "GET"));
        assertNull(HttpClient.sendFormRequest(api + "500", context, null, "GET"));
        assertNull(HttpClient.sendFormRequest("http://127.0.0.1:1/api/", context, null, "GET"));
    }

    @Test
    public void jsonRequestsReturnBodiesOnlyFor200And201() {
        // JSON requests return the echoed body on 201, but null on 404 and 401, where form
        // requests would have returned the code.
        assertEquals("PUT x", HttpClient.sendRequest(api + "201", context, "x", "PUT"));
        assertNull(HttpClient.sendRequest(api + "404", context, "x", "PUT"));
        assertNull(HttpClient.sendRequest(api + "401", context, null, "GET"));
    }
}
