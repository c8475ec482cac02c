/*
 * Transaction asking for one user's tickets. Gson writes its fields as chaincodeFunction
 * LIST_TICKETS, counter 0, a null signature and a payload holding userId.
 */
package com.mimerel.blockchain.txapi.phone.tx;

import com.mimerel.blockchain.txapi.phone.types.ChaincodeFunction;

public class ListTicketsTx {

    private final ChaincodeFunction chaincodeFunction = ChaincodeFunction.LIST_TICKETS;
    private final long counter;
    private final byte[] signature;
    private final UserPayload payload;

    /**
     * Only the user id varies, since counter and signature are fixed, so two requests for the same
     * user encode to identical strings.
     */
    public ListTicketsTx(String userId) {
        this.counter = 0L;
        this.signature = null;

        this.payload = new UserPayload(userId);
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

    public UserPayload getPayload() {
        return payload;
    }

    public class UserPayload {
        private final String userId;

        public UserPayload(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
