/*
 * Plain holder for one aggregated row: the grouping columns kept as strings, and the number of
 * transfers counted in that group. Every field is filled through the setters.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

/**
 * One group row of TicketTransferHistoryCountDao: the grouped columns and how many transfers the
 * group holds. Not a table.
 */
public class TicketTransferHistoryCount {

    private String contactId;
    private String contactName;
    private String phoneNumber;
    /**
     * Kept as the text it was grouped on; no date parsing happens in this class.
     */
    private String ticketDate;
    private String ticketCategory;
    /**
     * Declared as a primitive long, so a holder whose count was never set reads 0 rather than
     * null.
     */
    private long totalCount;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getTicketDate() {
        return ticketDate;
    }

    public void setTicketDate(String ticketDate) {
        this.ticketDate = ticketDate;
    }

    public String getTicketCategory() {
        return ticketCategory;
    }

    public void setTicketCategory(String ticketCategory) {
        this.ticketCategory = ticketCategory;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
