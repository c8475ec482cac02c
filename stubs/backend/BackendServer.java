/*
 * Stand-in for the app's backend and its blockchain, which can't be had: a small HTTP server
 * (JDK com.sun.net.httpserver) answering the calls of net.HttpClient and the tasks in task/ under
 * the API URL (/api/) and the token URL (/oauth/token) that the `uefa.server` setting gives, with
 * in-memory state. Events and tickets come from backend-data.json next to this file; tickets go to
 * users by phone number when they register, and each listed ticket's barcode is encrypted for its
 * current holder the way TicketActivationTask decrypts it.
 *
 * Run for the app: see README, "Stand-ins (stubs/)". In-process: BackendServer.start(0).getPort().
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mimerel.blockchain.txapi.phone.TxApiHelper;
import com.mimerel.blockchain.txapi.phone.tx.ListTicketsTx;
import com.mimerel.blockchain.txapi.phone.tx.TransferTicketTx;
import com.mimerel.blockchain.txapi.phone.types.ChaincodeFunction;
import com.mimerel.blockchain.txapi.phone.types.QueryStatus;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;
import com.mimerel.blockchain.txapi.phone.types.TicketState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.generators.SCrypt;

public final class BackendServer {

    /** Default data file, relative to the project root (the working directory of a run). */
    public static final String DATA_FILE = "stubs/backend/backend-data.json";
    /** Lifetime of an access token; a later call with it gets 401. */
    static final long ACCESS_TOKEN_MILLIS = 60 * 60 * 1000L;
    /** The fixed IV of TicketActivationTask. */
    private static final byte[] IV = {'A', 'h', 0x18, '$', ',', '(', '>', 'X', 'V', 'Q', 'D', 'I', 'O', 0x10, 0x02, 0x33};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final PhoneNumberUtil PHONES = PhoneNumberUtil.getInstance();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Data data;
    private final Map<Integer, Event> events = new HashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final List<Transfer> transfers = new ArrayList<>();
    /** Sender user id + " " + phone of each lookup of an unregistered or fixed number. */
    private final Set<String> pendingTransfers = new HashSet<>();

    private BackendServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = GSON.fromJson(reader, Data.class);
        }
        for (Event event : data.events) {
            events.put(event.id, event);
        }
        for (Ticket ticket : data.tickets) {
            if (new BigInteger(ticket.barcode).mod(BigInteger.valueOf(256)).signum() == 0
                    || new BigInteger(ticket.barcode).bitLength() > 127 || !events.containsKey(ticket.event)) {
                throw new IllegalArgumentException("Ticket " + ticket.id + " can not be issued as given");
            }
            ticket.phone = e164(ticket.phone, null);
            tickets.put(ticket.id, ticket);
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 = a free one) with the default data file. */
    public static BackendServer start(int port) throws IOException {
        return start(port, DATA_FILE);
    }

    public static BackendServer start(int port, String dataFile) throws IOException {
        BackendServer server = new BackendServer(port, dataFile);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Port from the `uefa.server` setting (default http://localhost:8080/); optional arg: data file. */
    public static void main(String[] args) throws IOException {
        URI uri = URI.create(System.getProperty("uefa.server", "http://localhost:8080/"));
        int port = uri.getPort() < 0 ? 80 : uri.getPort();
        BackendServer server = start(port, args.length > 0 ? args[0] : DATA_FILE);
        System.out.println("Backend stand-in listening on port " + server.getPort()
                + ": API /api/, token /oauth/token");
    }

    // ---------------------------------------------------------------------------------------------
    // Transport

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] request = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                body = route(exchange, exchange.getRequestMethod(), path, new String(request, StandardCharsets.UTF_8));
            }
        } catch (Fail fail) {
            code = fail.code;
            body = null;
        } catch (RuntimeException | GeneralSecurityException e) {
            e.printStackTrace();
            code = 500;
            body = null;
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String route(HttpExchange ex, String method, String path, String body) throws GeneralSecurityException {
        if (path.equals("/oauth/token") && method.equals("POST")) {
            return token(form(body));
        }
        if (!path.startsWith("/api/public/")) {
            throw new Fail(404);
        }
        String[] s = path.substring("/api/public/".length()).split("/");
        String call = method + " " + (s.length == 1 ? s[0] : s.length == 2 ? s[0] + "/" + s[1]
                : s.length == 3 ? s[0] + "/{}/" + s[2] : "");
        String arg = s.length == 3 ? decode(s[1]) : null;
        switch (call) {
            case "POST user":
                return register(form(body));
            case "PUT user/status":
                return status(auth(ex, false), ex, form(body));
            case "PUT user/device":
                return device(auth(ex, false));
            case "PUT user/{}/password":
                return resetPassword(arg);
            case "POST user/{}/log":
                return log(auth(ex, true), arg, body);
            case "GET user/{}/account":
                return account(auth(ex, true), arg);
            case "POST transaction/execute":
                return execute(auth(ex, true), form(body).get("transactionData"));
            case "POST transaction/query":
                return query(auth(ex, true), form(body).get("transactionData"));
            case "POST transaction/cancel":
                return cancel(auth(ex, true), form(body).get("to"));
            case "GET transaction/histories":
                return histories(auth(ex, true));
            default:
                throw new Fail(404);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** The caller of an authenticated call: Bearer access token and X-TOKEN id token, else 401; wallet, else 460. */
    private User auth(HttpExchange ex, boolean checkWallet) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        Access access = authorization == null || !authorization.startsWith("Bearer ")
                ? null : accessTokens.get(authorization.substring("Bearer ".length()));
        if (access == null || access.expires < System.currentTimeMillis()
                || !access.idToken.equals(ex.getRequestHeaders().getFirst("X-TOKEN"))) {
            throw new Fail(401);
        }
        if (checkWallet && !access.user.wallet.equals(ex.getRequestHeaders().getFirst("X-WALLET-ID"))) {
            throw new Fail(460);
        }
        return access.user;
    }

    // ---------------------------------------------------------------------------------------------
    // Token and user calls

    /** Password and refresh_token grants for the client id and secret of the `uefa.server` user-info. */
    private String token(Map<String, String> form) {
        String userInfo = URI.create(System.getProperty("uefa.server", "http://localhost:8080/")).getUserInfo();
        String client = userInfo == null ? ":" : userInfo.contains(":") ? userInfo : userInfo + ":";
        if (!client.equals(form.getOrDefault("client_id", "") + ":" + form.getOrDefault("client_secret", ""))) {
            throw new Fail(401);
        }
        String refreshToken;
        User user;
        if ("password".equals(form.get("grant_type"))) {
            user = findUser(form.getOrDefault("username", ""), null);
            if (user == null || !user.password.equals(form.get("password"))) {
                throw new Fail(404);
            }
            refreshToken = newToken();
            refreshTokens.put(refreshToken, user);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            refreshToken = form.get("refresh_token");
            user = refreshTokens.get(refreshToken);
            if (user == null) {
                throw new Fail(404);
            }
        } else {
            throw new Fail(400);
        }
        Access access = new Access(user, newToken(), System.currentTimeMillis() + ACCESS_TOKEN_MILLIS);
        String accessToken = newToken();
        accessTokens.put(accessToken, access);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", ACCESS_TOKEN_MILLIS / 1000);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("id_token", access.idToken);
        return reply.toString();
    }

    /** POST public/user: a new account with a wallet; tickets held for its phone number go to it. */
    private String register(Map<String, String> form) {
        String phone = e164(form.getOrDefault("username", ""), null);
        String password = form.get("password");
        if (phone.isEmpty() || password == null || password.isEmpty() || "null".equals(password)) {
            throw new Fail(400);
        }
        if (usersByPhone.containsKey(phone)) {
            throw new Fail(409);
        }
        User user = new User();
        user.phone = phone;
        user.password = password;
        user.firstName = form.get("firstname");
        user.lastName = form.get("lastname");
        user.pushToken = form.get("pushtoken");
        user.userId = UUID.randomUUID().toString();
        newWallet(user);
        usersByPhone.put(phone, user);
        usersById.put(user.userId, user);
        int count = 0;
        for (Ticket ticket : tickets.values()) {
            if (ticket.holder == null && ticket.phone.equals(phone)) {
                ticket.holder = user.userId;
                count++;
            }
        }
        JsonObject reply = wallet(user);
        reply.addProperty("numberOfTickets", count);
        return reply.toString();
    }

    /** PUT public/user/status: OK when the X-WALLET-ID header is the user's wallet, else INVALID_WALLET. */
    private String status(User user, HttpExchange ex, Map<String, String> form) {
        if (form.containsKey("pushtoken")) {
            user.pushToken = form.get("pushtoken");
        }
        Event event = data.events.get(0);
        for (Ticket ticket : tickets.values()) {
            if (user.userId.equals(ticket.holder)) {
                event = events.get(ticket.event);
                break;
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", user.wallet.equals(ex.getRequestHeaders().getFirst("X-WALLET-ID")) ? "OK" : "INVALID_WALLET");
        reply.addProperty("firstname", user.firstName);
        reply.addProperty("lastname", user.lastName);
        reply.addProperty("userid", user.userId);
        reply.add("testdata", data.testdata);
        JsonObject eventReply = new JsonObject();
        eventReply.addProperty("notificationtime", event.notificationtime);
        eventReply.addProperty("team1", event.team1);
        eventReply.addProperty("team2", event.team2);
        eventReply.addProperty("pendingTransferPeriod", event.pendingTransferPeriod);
        reply.add("event", eventReply);
        return reply.toString();
    }

    /** PUT public/user/device: this device becomes the user's wallet (new uuid and HID code). */
    private String device(User user) {
        newWallet(user);
        return wallet(user).toString();
    }

    /** PUT public/user/{username}/password: a new password, sent to the user (here: printed). */
    private String resetPassword(String username) {
        User user = findUser(username, null);
        if (user == null) {
            throw new Fail(404);
        }
        user.password = Long.toString(100000 + RANDOM.nextInt(900000));
        System.out.println("New password for " + user.phone + ": " + user.password);
        return "";
    }

    /** POST public/user/{username}/log: keeps the entries of {"sources": [...]}. */
    private String log(User caller, String username, String body) {
        User user = findUser(username, region(caller));
        if (user == null) {
            throw new Fail(404);
        }
        JsonObject request = GSON.fromJson(body, JsonObject.class);
        if (request == null || !request.has("sources") || !request.get("sources").isJsonArray()) {
            throw new Fail(400);
        }
        request.getAsJsonArray("sources").forEach(user.logs::add);
        JsonObject reply = new JsonObject();
        reply.addProperty("received", request.getAsJsonArray("sources").size());
        return reply.toString();
    }

    /** GET public/user/{phone}/account: 415 for a fixed line, 404 for an unknown number, else the id. */
    private String account(User caller, String phone) {
        String region = region(caller);
        boolean fixedLine = false;
        try {
            fixedLine = PHONES.getNumberType(PHONES.parse(phone, region)) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE;
        } catch (NumberParseException e) {
            // not a number libphonenumber reads: looked up as given
        }
        User user = fixedLine ? null : findUser(phone, region);
        if (user == null) {
            pendingTransfers.add(caller.userId + " " + e164(phone, region));
            throw new Fail(fixedLine ? 415 : 404);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("id", user.userId);
        return reply.toString();
    }

    private void newWallet(User user) {
        user.wallet = UUID.randomUUID().toString();
        user.hidRegistrationCode = String.format("%08X", RANDOM.nextInt());
    }

    private static JsonObject wallet(User user) {
        JsonObject reply = new JsonObject();
        reply.addProperty("uuid", user.wallet);
        reply.addProperty("hidRegistrationCode", user.hidRegistrationCode);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Blockchain calls

    /** POST public/transaction/execute: TRANSFER_TICKET of a ticket the sender holds. */
    private String execute(User caller, String transactionData) {
        Transfer transfer;
        try {
            if (TxApiHelper.parseTx(transactionData, ListTicketsTx.class).getChaincodeFunction() != ChaincodeFunction.TRANSFER_TICKET) {
                throw new Fail(400);
            }
            TransferTx tx = TxApiHelper.parseTx(transactionData, TransferTx.class);
            transfer = new Transfer(tx.payload().getUserId1(), tx.payload().getUserId2(), tx.payload().getTicketId());
        } catch (RuntimeException e) {
            throw e instanceof Fail ? (Fail) e : new Fail(400);
        }
        Ticket ticket = tickets.get(transfer.ticketId);
        User receiver = usersById.get(transfer.to);
        if (!caller.userId.equals(transfer.from) || ticket == null || !caller.userId.equals(ticket.holder)
                || ticket.state != TicketState.ACTIVE || receiver == null) {
            throw new Fail(404);
        }
        ticket.holder = receiver.userId;
        ticket.transferDate = transfer.date;
        transfer.toPhone = receiver.phone;
        transfers.add(transfer);
        pendingTransfers.remove(caller.userId + " " + receiver.phone);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", QueryStatus.SUCCESS.name());
        reply.addProperty("ticketId", ticket.id);
        return reply.toString();
    }

    /** POST public/transaction/query: LIST_TICKETS of the caller, {"content": Base64 of {status, tickets}}. */
    private String query(User caller, String transactionData) throws GeneralSecurityException {
        ListTicketsTx tx;
        try {
            tx = TxApiHelper.parseTx(transactionData, ListTicketsTx.class);
        } catch (RuntimeException e) {
            throw new Fail(400);
        }
        if (tx == null || tx.getChaincodeFunction() != ChaincodeFunction.LIST_TICKETS || tx.getPayload() == null) {
            throw new Fail(400);
        }
        List<TicketView> list = new ArrayList<>();
        boolean own = caller.userId.equals(tx.getPayload().getUserId());
        if (own) {
            for (Ticket ticket : tickets.values()) {
                if (caller.userId.equals(ticket.holder)) {
                    list.add(view(ticket, caller.userId, ticket.transferDate));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", own ? QueryStatus.SUCCESS : QueryStatus.FAILURE);
        answer.put("tickets", list);
        JsonObject reply = new JsonObject();
        reply.addProperty("content", new String(Base64.encodeBase64(GSON.toJson(answer).getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.US_ASCII));
        return reply.toString();
    }

    /** POST public/transaction/cancel: drops the caller's pending transfer to the phone `to`. */
    private String cancel(User caller, String to) {
        if (to == null || !pendingTransfers.remove(caller.userId + " " + e164(to, region(caller)))) {
            throw new Fail(404);
        }
        return "";
    }

    /** GET public/transaction/histories: the caller's transfers, grouped by recipient phone. */
    private String histories(User caller) throws GeneralSecurityException {
        Map<String, List<TicketView>> byRecipient = new LinkedHashMap<>();
        for (Transfer transfer : transfers) {
            if (transfer.from.equals(caller.userId)) {
                byRecipient.computeIfAbsent(transfer.toPhone, phone -> new ArrayList<>())
                        .add(view(tickets.get(transfer.ticketId), null, transfer.date));
            }
        }
        List<Map<String, Object>> history = new ArrayList<>();
        for (Map.Entry<String, List<TicketView>> entry : byRecipient.entrySet()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("recipient", entry.getKey());
            item.put("tickets", entry.getValue());
            history.add(item);
        }
        return GSON.toJson(Collections.singletonMap("history", history));
    }

    /** A ticket as the app reads it; the barcode is encrypted for the holder, or left out without one. */
    private TicketView view(Ticket ticket, String holder, String transferDate) throws GeneralSecurityException {
        Event event = events.get(ticket.event);
        TicketInfo info = new TicketInfo();
        info.setCategory(ticket.category);
        info.setAmount(ticket.price);
        info.setBarcode(holder == null ? null : barcode(ticket.barcode, event.pin, holder, event.id));
        info.setEntrance(ticket.entrance);
        info.setGate(ticket.gate);
        info.setBlock(ticket.block);
        info.setRow(ticket.row);
        info.setSeat(ticket.seat);
        info.setEventId(String.valueOf(event.id));
        info.setFileNumber(ticket.file);
        info.setTicketNumber(ticket.number);
        TicketView view = new TicketView();
        view.ticketId = ticket.id;
        view.ticketState = ticket.state;
        view.ticketDate = event.date;
        view.ticketCategory = ticket.category;
        view.ticketInfo = TxApiHelper.serializeTicketInfo(info);
        view.transferDate = transferDate;
        return view;
    }

    /**
     * The BARCODE field (§2.12): bytes 0-1 the bit length L and 4-5 the digit count D (little-endian),
     * 6-21 one AES/CBC block of the big-endian two's-complement bytes of the number, zero-filled.
     * The key is SCrypt(PIN, holder's user id + event id). Two zero bytes more keep Base64 free of '='.
     */
    static String barcode(String digits, int pin, String userId, int eventId) throws GeneralSecurityException {
        byte[] number = new BigInteger(digits).toByteArray();
        byte[] key = SCrypt.generate(String.valueOf(pin).getBytes(StandardCharsets.UTF_8),
                (userId + eventId).getBytes(StandardCharsets.UTF_8), 4096, 8, 1, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        byte[] block = cipher.doFinal(Arrays.copyOf(number, 16));
        byte[] out = new byte[24];
        int bits = 8 * number.length;
        out[0] = (byte) bits;
        out[1] = (byte) (bits >> 8);
        out[4] = (byte) digits.length();
        out[5] = (byte) (digits.length() >> 8);
        System.arraycopy(block, 0, out, 6, block.length);
        return new String(Base64.encodeBase64(out), StandardCharsets.US_ASCII);
    }

    // ---------------------------------------------------------------------------------------------
    // Phone numbers

    /** The user of a phone number; a number without country code is read in the region given. */
    private User findUser(String phone, String region) {
        String key = e164(phone, region);
        User user = usersByPhone.get(key);
        if (user == null && !key.startsWith("+")) {
            for (User candidate : usersByPhone.values()) {
                Phonenumber.PhoneNumber number = parse(candidate.phone, null);
                if (number != null && key.replaceFirst("^0+", "").equals(PHONES.getNationalSignificantNumber(number))) {
                    return candidate;
                }
            }
        }
        return user;
    }

    private static String e164(String phone, String region) {
        Phonenumber.PhoneNumber number = parse(phone, region);
        return number == null ? phone.replaceAll("[^+0-9]", "") : PHONES.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    private static Phonenumber.PhoneNumber parse(String phone, String region) {
        try {
            return PHONES.parse(phone, region);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private static String region(User user) {
        Phonenumber.PhoneNumber number = parse(user.phone, null);
        return number == null ? null : PHONES.getRegionCodeForNumber(number);
    }

    private static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.encodeBase64URLSafeString(bytes);
    }

    // ---------------------------------------------------------------------------------------------
    // State

    /** An HTTP status for the reply. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    /** The data file. */
    private static final class Data {
        JsonElement testdata;
        List<Event> events;
        List<Ticket> tickets;
    }

    private static final class Event {
        int id;
        String date;
        int pin;
        String notificationtime;
        String team1;
        String team2;
        int pendingTransferPeriod;
    }

    private static final class Ticket {
        String id;
        String phone;
        int event;
        String category;
        String price;
        String entrance;
        String gate;
        String block;
        String row;
        String seat;
        String file;
        String number;
        String barcode;
        transient String holder;
        transient TicketState state = TicketState.ACTIVE;
        transient String transferDate;
    }

    private static final class User {
        String phone;
        String password;
        String firstName;
        String lastName;
        String pushToken;
        String userId;
        String wallet;
        String hidRegistrationCode;
        final List<JsonElement> logs = new ArrayList<>();
    }

    private static final class Access {
        final User user;
        final String idToken;
        final long expires;

        Access(User user, String idToken, long expires) {
            this.user = user;
            this.idToken = idToken;
            this.expires = expires;
        }
    }

    private static final class Transfer {
        final String from;
        final String to;
        final String ticketId;
        final String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        String toPhone;

        Transfer(String from, String to, String ticketId) {
            this.from = from;
            this.to = to;
            this.ticketId = ticketId;
        }
    }

    /** A ticket of a listing or a history, with the keys of the app's TicketResponse. */
    private static final class TicketView {
        String ticketId;
        TicketState ticketState;
        String ticketDate;
        String ticketCategory;
        String ticketInfo;
        String transferDate;
    }

    /** Reads the payload of TransferTicketTx, which the tx API keeps protected. */
    private static final class TransferTx extends TransferTicketTx {
        TransferTx() {
            super(null, null, null, 0);
        }

        TransferTicketPayload payload() {
            return payload;
        }
    }
}
