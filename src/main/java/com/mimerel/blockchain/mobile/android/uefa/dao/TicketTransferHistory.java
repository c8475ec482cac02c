/*
 * A plain mutable record for one ticket transfer row: contact name and phone, ticket id, date,
 * category, number and info text, four nullable Boolean flags, a creation Date, and contact and
 * user ids, each read and written through its own getter and setter. TicketTransferHistoryDao
 * builds it with the full constructor (or fills an existing one through the setters) when reading
 * cursor rows, reads it through the getters when binding statements, and writes the row id back
 * through setId after an insert. No field is validated, and any of them may be null.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

import java.util.Date;

public class TicketTransferHistory {

    /**
     * Stays null until the row is inserted; a null id leaves the key parameter unbound so SQLite
     * picks the row id, and the DAO then stores that value here.
     */
    private Long id;

    private String contactName;

    private String phoneNumber;

    private String ticketId;

    /**
     * Kept as free text rather than a Date, so grouping by this column in
     * TicketTransferHistoryCountDao compares the stored strings exactly as written.
     */
    private String ticketDate;

    private String ticketCategory;

    private String ticketNumber;
    
    private String ticketInfo;

    /**
     * The Boolean wrapper lets "unset" survive a round trip: null is stored as SQL NULL, true as 1
     * and false as 0.
     */
    private Boolean isPending;

    private Boolean isNotification;

    private Boolean isRegister;

    private Boolean isFixedPhone;

    /**
     * Persisted as epoch milliseconds from getTime and rebuilt with new Date(millis) when read.
     */
    private java.util.Date dateCreated;

    private String contactId;
    
    private String userId;

    public TicketTransferHistory() {
    }

    /**
     * Leaves every field except the key null.
     */
    public TicketTransferHistory(Long id) {
        this.id = id;
    }

    /**
     * Parameter order follows the column order 0 to 14 that readEntity reads from the cursor, so a
     * new column must be added here in the same position.
     */
    public TicketTransferHistory(Long id, String contactName, String phoneNumber, String ticketId, String ticketDate, String ticketCategory, String ticketNumber, String ticketInfo, Boolean isPending, Boolean isNotification, Boolean isRegister, Boolean isFixedPhone, Date dateCreated, String contactId, String userId) {
        this.id = id;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.ticketId = ticketId;
        this.ticketDate = ticketDate;
        this.ticketCategory = ticketCategory;
        this.ticketNumber = ticketNumber;
        this.ticketInfo = ticketInfo;
        this.isPending = isPending;
        this.isNotification = isNotification;
        this.isRegister = isRegister;
        this.isFixedPhone = isFixedPhone;
        this.dateCreated = dateCreated;
        this.contactId = contactId;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    /**
     * Called by the DAO after an insert with the new row id.
     */
    public void setId(Long id) {
        this.id = id;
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

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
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

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getTicketInfo() {
        return ticketInfo;
    }

    public void setTicketInfo(String ticketInfo) {
        this.ticketInfo = ticketInfo;
    }

    public Boolean getIsPending() {
        return isPending;
    }

    public void setIsPending(Boolean isPending) {
        this.isPending = isPending;
    }

    public Boolean getIsNotification() {
        return isNotification;
    }

    public void setIsNotification(Boolean isNotification) {
        this.isNotification = isNotification;
    }

    public Boolean getIsRegister() {
        return isRegister;
    }

    public void setIsRegister(Boolean isRegister) {
        this.isRegister = isRegister;
    }

    public Boolean getIsFixedPhone() {
        return isFixedPhone;
    }

    public void setIsFixedPhone(Boolean isFixedPhone) {
        this.isFixedPhone = isFixedPhone;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that object show up in this
     * record.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
