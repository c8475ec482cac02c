/*
 * One ticket from a list answer: its id, its state and its ticket info, kept as an unparsed
 * string.
 */
package com.mimerel.blockchain.txapi.phone.tx;

import com.mimerel.blockchain.txapi.phone.types.TicketState;

public class TicketData {

    private final String ticketId;
    private final TicketState ticketState;
    private final String ticketInfo;

    public TicketData(String ticketId, TicketState ticketState, String ticketInfo) {
        this.ticketId = ticketId;
        this.ticketState = ticketState;
        this.ticketInfo = ticketInfo;
    }

    public String getTicketId() {
        // Surrounding whitespace is stripped on every read, while the stored field keeps it.
        return ticketId.trim();
    }

    public TicketState getTicketState() {
        return ticketState;
    }

    public String getTicketInfo() {
        return ticketInfo;
    }
}
