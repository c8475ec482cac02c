/*
 * Shared decoding and ticket-info conversion helpers. parseTx reverses the Base64 and JSON
 * encoding into any given class, using the same Gson settings as TxApi. serializeTicketInfo and
 * deserializeTicketInfo convert a TicketInfo to and from a flat string of eleven KEY=value fields
 * separated by semicolons. Reading goes by position only and never checks the keys.
 */
package com.mimerel.blockchain.txapi.phone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;

public class TxApiHelper {

    private static final Gson GSON = new GsonBuilder()
            .setDateFormat("yyyy/MM/dd")
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    public static <T> T parseTx(String base64Tx, Class<T> clasz) {
        // base64 decode
        byte[] bytes = Base64.decodeBase64(base64Tx);
        // transform into string
        String input = new String(bytes, Charset.forName("UTF8"));

        return GSON.fromJson(input, clasz);
    }

    public static String serializeTicketInfo(TicketInfo ticketInfo) {
        if (ticketInfo == null) {
            return null;
        }

        // A null getter value is written as the text null, e.g. CATEGORY=A;PRICE=null;..., which
        // deserializeTicketInfo turns back into null.
        return String.format("CATEGORY=%s;PRICE=%s;BARCODE=%s;ENTRANCE=%s;GATE=%s;BLOCK=%s;ROW=%s;SEAT=%s;EVENT=%s;FILE=%s;NUMBER=%s",
                ticketInfo.getCategory(),
                ticketInfo.getAmount(),
                ticketInfo.getBarcode(),
                ticketInfo.getEntrance(),
                ticketInfo.getGate(),
                ticketInfo.getBlock(),
                ticketInfo.getRow(),
                ticketInfo.getSeat(),
                ticketInfo.getEventId(),
                ticketInfo.getFileNumber(),
                ticketInfo.getTicketNumber());
    }

    public static TicketInfo deserializeTicketInfo(String ticketInfoString) {
        if (ticketInfoString == null || "".equals(ticketInfoString)) {
            return null;
        }

        TicketInfo ticketInfo = new TicketInfo();

        String[] values = ticketInfoString.split(";");
        // A value containing ; changes the number of parts and is rejected here.
        if (values.length != 11) {
            throw new IllegalArgumentException("Invalid ticket info [" + ticketInfoString + "]");
        }

        // Fields are taken by index, so their order must match serializeTicketInfo, whatever keys
        // the string holds.
        ticketInfo.setCategory(extractTicketInfo(values[0]));
        ticketInfo.setAmount(extractTicketInfo(values[1]));
        ticketInfo.setBarcode(extractTicketInfo(values[2]));
        ticketInfo.setEntrance(extractTicketInfo(values[3]));
        ticketInfo.setGate(extractTicketInfo(values[4]));
        ticketInfo.setBlock(extractTicketInfo(values[5]));
        ticketInfo.setRow(extractTicketInfo(values[6]));
        ticketInfo.setSeat(extractTicketInfo(values[7]));
        ticketInfo.setEventId(extractTicketInfo(values[8]));
        ticketInfo.setFileNumber(extractTicketInfo(values[9]));
        ticketInfo.setTicketNumber(extractTicketInfo(values[10]));

        return ticketInfo;
    }

    private static String extractTicketInfo(String field) {
        if (field == null || "".equals(field)) {
            return null;
        }
        // A value containing = gives more than two parts and reads as null. An empty value such as
        // SEAT= also gives null, because split drops the trailing empty string and leaves one
        // part.
        String[] values = field.split("=");
        if (values.length != 2) {
            return null;
        } else if ("null".equals(values[1]) || "".equals(values[1])) {
            return null;
        } else {
            return values[1];
        }
    }
}
