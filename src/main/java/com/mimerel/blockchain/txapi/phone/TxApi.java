/*
 * Builds outgoing transactions and reads query answers. Each builder wraps its arguments in a
 * transaction object, turns it into JSON with the shared Gson instance, then Base64-encodes the
 * UTF-8 bytes into a string. parseListTicketsAnswer runs the same path backwards and checks the
 * answer status before handing back the tickets. All methods are static, and the only state is the
 * Gson configuration.
 */
package com.mimerel.blockchain.txapi.phone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.txapi.phone.exception.FailedQueryException;
import com.mimerel.blockchain.txapi.phone.tx.ListTicketsTx;
import com.mimerel.blockchain.txapi.phone.tx.ListTicketsTxAnswer;
import com.mimerel.blockchain.txapi.phone.tx.TicketData;
import com.mimerel.blockchain.txapi.phone.tx.TransferTicketTx;
import com.mimerel.blockchain.txapi.phone.types.QueryStatus;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Class to prepare base64 encoded JSON transactions and parse query answers.
 */
public class TxApi {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Null fields are written as explicit null rather than dropped, so a null signature still
     * appears as a key. Characters such as = and < stay literal, and any Date field uses
     * yyyy/MM/dd.
     */
    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy/MM/dd")
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private TxApi() {
    }

    /**
     * counter goes into the transaction unchanged, and no signature is attached.
     */
    public static String transferTicket(String userId1, String userId2, String ticketId, long counter) {
        TransferTicketTx transferTicketTx = new TransferTicketTx(userId1, userId2, ticketId, counter);

        // transform to string
        String output = GSON.toJson(transferTicketTx);

        // base64 encode
        byte[] bytes = Base64.encodeBase64(output.getBytes(UTF8));
        return StringUtils.newStringUtf8(bytes);
    }

    public static String listTickets(String userId) {
        ListTicketsTx listTicketsTx = new ListTicketsTx(userId);

        // transform to string
        String output = GSON.toJson(listTicketsTx);

        // base64 encode
        byte[] bytes = Base64.encodeBase64(output.getBytes(UTF8));
        return StringUtils.newStringUtf8(bytes);
    }

    /**
     * Malformed JSON surfaces as IllegalArgumentException. A well-formed answer whose status is
     * not SUCCESS becomes FailedQueryException, so callers can tell bad data from a refused query.
     */
    public static TicketData[] parseListTicketsAnswer(String base64Answer) throws FailedQueryException {
        try {
            ListTicketsTxAnswer listTicketsTxAnswer = GSON.fromJson(StringUtils.newStringUtf8(Base64.decodeBase64(base64Answer)), ListTicketsTxAnswer.class);

            if (listTicketsTxAnswer.getStatus() != QueryStatus.SUCCESS) {
                throw new FailedQueryException("Query status: " + listTicketsTxAnswer.getStatus());
            }

            return listTicketsTxAnswer.getTickets();

        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("Cannot parse provided data.");
        }
    }
}
