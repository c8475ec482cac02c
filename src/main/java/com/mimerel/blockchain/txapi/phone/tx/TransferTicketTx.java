/*
 * Transaction that moves a ticket between two users. TxApi.transferTicket serializes it to JSON
 * with chaincodeFunction TRANSFER_TICKET, the caller's counter, a null signature and a payload of
 * userId1, userId2 and ticketId.
 */
package com.mimerel.blockchain.txapi.phone.tx;

import com.mimerel.blockchain.txapi.phone.types.ChaincodeFunction;

public class TransferTicketTx {

    private final ChaincodeFunction chaincodeFunction = ChaincodeFunction.TRANSFER_TICKET;
    private final long counter;
    /**
     * Final and set to null, so it is serialized as null every time.
     */
    private final byte[] signature = null;

    protected TransferTicketPayload payload;

    public TransferTicketTx(String userId1, String userId2, String ticketId, long counter) {
        this.counter = counter;
        this.payload = new TransferTicketPayload(userId1, userId2, ticketId);
    }

    public ChaincodeFunction getChaincodeFunction() {
        return chaincodeFunction;
    }

    public long getCounter() {
        return counter;
    }

    public byte[] getSignature() {
        return signature;
    }

    public class TransferTicketPayload {
        private final String userId1;
        private final String userId2;
        private final String ticketId;

        public TransferTicketPayload(String userId1, String userId2, String ticketId) {
            this.userId1 = userId1;
            this.userId2 = userId2;
            this.ticketId = ticketId;
        }

        public String getUserId1() {
            return userId1;
        }

        public String getUserId2() {
            return userId2;
        }

        public String getTicketId() {
            // Only this getter trims. Gson reads the field itself, so the serialized ticketId
            // keeps any surrounding whitespace.
            return ticketId.trim();
        }
    }
}
