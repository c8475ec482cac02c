package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

import java.util.List;

/**
 * A model for ticket history
 */
public class HistoryResponse {

    private String recipient;
    /**
     * A missing "tickets" key leaves this null rather than an empty list.
     */
    private List<TicketResponse> tickets;

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setTickets(List<TicketResponse> tickets) {
        this.tickets = tickets;
    }

    public List<TicketResponse> getTickets() {
        return tickets;
    }

    /**
     * Converts JSON representation (response from server) to this object instance.
     *
     * @param json server response containing JSON decoded this object instance.
     * @return decoded representation of this object.
     */
    public static HistoryResponse fromJson(final String json) {
        // Null input returns null without parsing. A JsonSyntaxException is logged and also yields
        // null; other runtime exceptions propagate.
        HistoryResponse ticketHistory = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                ticketHistory = gson.fromJson(json, HistoryResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(HistoryResponse.class, e, "Can not parse json: " + json);
            }
        }
        return ticketHistory;
    }

}
