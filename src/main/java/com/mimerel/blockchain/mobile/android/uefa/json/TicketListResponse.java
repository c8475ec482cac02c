package com.mimerel.blockchain.mobile.android.uefa.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mimerel.blockchain.mobile.android.uefa.helpers.AppLogger;

import java.util.List;

/**
 * A model for ticket listing.
 */
public class TicketListResponse {

    /**
     * Field names double as JSON keys. Renaming "status" or "tickets" makes decoding leave nulls
     * without any error.
     */
    private String status;
    private List<TicketResponse> tickets;

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public List<TicketResponse> getTickets() {
        return tickets;
    }

    public void setTickets(List<TicketResponse> tickets) {
        this.tickets = tickets;
    }

    /**
     * Converts JSON representation (response from server) to this object instance.
     *
     * @param json server response containing JSON decoded this object instance.
     * @return decoded representation of this object.
     */
    public static TicketListResponse fromJson(final String json) {
        // Null input and malformed JSON both return null; only the malformed case logs.
        TicketListResponse ticketListResponse = null;
        if (null != json) {
            final Gson gson = new Gson();
            try {
                ticketListResponse = gson.fromJson(json, TicketListResponse.class);
            } catch (final JsonSyntaxException e) {
                AppLogger.logWarning(TicketListResponse.class, e, "Can not parse json: " + json);
            }
        }
        return ticketListResponse;
    }

}
