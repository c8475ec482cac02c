/*
 * Data holder for one ticket, filled by Gson from server JSON and read through getters and
 * setters. It is an element type inside ticket lists and history entries. It has no conversion
 * methods of its own.
 */
package com.mimerel.blockchain.mobile.android.uefa.json;

/**
 * A model for ticket
 */
public class TicketResponse {

    /**
     * Every field, dates included, is a raw string from the server; nothing here parses or checks
     * the values, and any field absent from the JSON stays null.
     */
    private String ticketId;
    private String ticketState;
    private String ticketDate;
    private String ticketCategory;
    private String ticketInfo;
    private String transferDate;

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketState(String ticketState) {
        this.ticketState = ticketState;
    }

    public String getTicketState() {
        return ticketState;
    }

    public void setTicketDate(String ticketDate) {
        this.ticketDate = ticketDate;
    }

    public String getTicketDate() {
        return ticketDate;
    }

    public void setTicketCategory(String ticketCategory) {
        this.ticketCategory = ticketCategory;
    }

    public String getTicketCategory() {
        return ticketCategory;
    }

    public void setTicketInfo(String ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public String getTicketInfo() {
        return ticketInfo;
    }

    public void setTransferDate(String transferDate) {
        this.transferDate = transferDate;
    }

    public String getTransferDate() {
        return transferDate;
    }

}
