/*
 * Plain JUnit tests, with no Android runner, of TxApi's transaction builders and TxApiHelper's
 * parsing. Each built transaction is Base64 JSON that parseTx reads back into either a typed class
 * or a Gson JsonObject. The ticket-info tests fix the semicolon-separated KEY=value format, its
 * eleven fields in a fixed order, and what happens on null, empty and malformed text. The last
 * test covers list-query answers, which are Base64 JSON carrying a status field.
 */
package com.mimerel.blockchain.txapi.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.mimerel.blockchain.txapi.phone.exception.FailedQueryException;
import com.mimerel.blockchain.txapi.phone.tx.ListTicketsTx;
import com.mimerel.blockchain.txapi.phone.tx.TransferTicketTx;
import com.mimerel.blockchain.txapi.phone.types.ChaincodeFunction;
import com.mimerel.blockchain.txapi.phone.types.TicketInfo;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class TxApiTest {

    @Test
    public void transferTicketIsBase64JsonThatParseTxReadsBack() {
        // The ticket id keeps its surrounding spaces through the round trip, and 7 becomes the
        // counter.
        String tx = TxApi.transferTicket("alice", "bob", " T-1 ", 7);
        TransferTicketTx parsed = TxApiHelper.parseTx(tx, TransferTicketTx.class);
        assertEquals(ChaincodeFunction.TRANSFER_TICKET, parsed.getChaincodeFunction());
        assertEquals(7, parsed.getCounter());

        JsonObject json = TxApiHelper.parseTx(tx, JsonObject.class);
        JsonObject payload = json.getAsJsonObject("payload");
        assertEquals("alice", payload.get("userId1").getAsString());
        assertEquals("bob", payload.get("userId2").getAsString());
        assertEquals(" T-1 ", payload.get("ticketId").getAsString());
        // Built unsigned: the signature key is present with a JSON null value.
        assertTrue(json.get("signature").isJsonNull());
    }

    @Test
    public void listTicketsNamesTheUser() {
        ListTicketsTx parsed = TxApiHelper.parseTx(TxApi.listTickets("alice"), ListTicketsTx.class);

        assertEquals(ChaincodeFunction.LIST_TICKETS, parsed.getChaincodeFunction());
        // listTickets takes no counter, and the field reads back as 0.
        assertEquals(0, parsed.getCounter());
        assertEquals("alice", parsed.getPayload().getUserId());
    }

    @Test
    public void ticketInfoRoundTripsItsElevenFields() {
        TicketInfo info = new TicketInfo();
        info.setCategory("CAT1");
        info.setAmount("85");
        info.setBarcode("QUJD");
        info.setEntrance("E");
        info.setGate("G4");
        info.setBlock("B12");
        info.setRow("7");
        info.setSeat("21");
        info.setEventId("3");
        info.setFileNumber("F9");
        info.setTicketNumber("N100");

        String text = TxApiHelper.serializeTicketInfo(info);
        // Keys come in this fixed order; amount is written as PRICE, eventId as EVENT, fileNumber
        // as FILE and ticketNumber as NUMBER.
        assertEquals("CATEGORY=CAT1;PRICE=85;BARCODE=QUJD;ENTRANCE=E;GATE=G4;BLOCK=B12;ROW=7;SEAT=21;EVENT=3;FILE=F9;NUMBER=N100", text);

        TicketInfo back = TxApiHelper.deserializeTicketInfo(text);
        assertEquals("CAT1", back.getCategory());
        assertEquals("85", back.getAmount());
        assertEquals("QUJD", back.getBarcode());
        assertEquals("E", back.getEntrance());
        assertEquals("G4", back.getGate());
        assertEquals("B12", back.getBlock());
        assertEquals("7", back.getRow());
        assertEquals("21", back.getSeat());
        assertEquals("3", back.getEventId());
        assertEquals("F9", back.getFileNumber());
        assertEquals("N100", back.getTicketNumber());
    }

    @Test
    public void ticketInfoRulesNullsAndWrongFieldCount() {
        // The literal null and an empty value both read back as null, and so does BARCODE=a=b,
        // whose value holds a second equals sign.
        TicketInfo back = TxApiHelper.deserializeTicketInfo(
                "CATEGORY=null;PRICE=;BARCODE=a=b;ENTRANCE=E;GATE=G;BLOCK=B;ROW=R;SEAT=S;EVENT=1;FILE=F;NUMBER=N");
        assertNull(back.getCategory());
        assertNull(back.getAmount());
        assertNull(back.getBarcode());
        // Empty text gives null rather than an exception.
        assertNull(TxApiHelper.deserializeTicketInfo(""));
        try {
            // Two fields out of eleven are rejected, with the input echoed in the message.
            TxApiHelper.deserializeTicketInfo("CATEGORY=A;PRICE=1");
            fail("ten fields missing");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("CATEGORY=A;PRICE=1"));
        }
    }

    @Test
    public void listAnswerWithFailedStatusIsRefused() throws Exception {
        // A SUCCESS answer with one ticket yields an array of length 1.
        assertEquals(1, TxApi.parseListTicketsAnswer(base64(
                "{\"status\":\"SUCCESS\",\"tickets\":[{\"ticketId\":\"T\",\"ticketState\":\"active\",\"ticketInfo\":\"i\"}]}")).length);
        try {
            TxApi.parseListTicketsAnswer(base64("{\"status\":\"FAILURE\",\"tickets\":[]}"));
            fail("failed status");
        } catch (FailedQueryException expected) {
            assertEquals("Query status: FAILURE", expected.getMessage());
        }
        try {
            // Text that is not JSON fails with IllegalArgumentException rather than
            // FailedQueryException.
            TxApi.parseListTicketsAnswer(base64("{not json"));
            fail("bad json");
        } catch (IllegalArgumentException expected) {
            assertEquals("Cannot parse provided data.", expected.getMessage());
        }
    }

    /** A query answer's content as the server sends it: Base64 of the JSON. */
    private static String base64(String json) {
        // Encodes the UTF-8 bytes as one line of Base64.
        return Base64.encodeBase64String(json.getBytes(StandardCharsets.UTF_8));
    }
}
