/*
 * Answer to a ticket-list query, filled by Gson from decoded JSON. TxApi.parseListTicketsAnswer
 * returns its tickets only when status is SUCCESS.
 */
package com.mimerel.blockchain.txapi.phone.tx;

import com.mimerel.blockchain.txapi.phone.types.QueryStatus;

public class ListTicketsTxAnswer {

    private final QueryStatus status;
    private final TicketData[] tickets;

    public ListTicketsTxAnswer(QueryStatus status, TicketData[] tickets) {
        this.status = status;
        this.tickets = tickets;
    }

    public QueryStatus getStatus() {
        return status;
    }

    public TicketData[] getTickets() {
        return tickets;
    }
}
