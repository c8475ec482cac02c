/*
 * Plain entity for one row of DECRYPTED_TICKET_BARCODE, and DecryptedTicketBarcodeDao reads and
 * writes it only through the getters, setters and the full constructor. Every field is a nullable
 * wrapper, so null stands for a NULL column rather than a zero or false. The id stays null until
 * an insert, when the DAO's updateKeyAfterInsert stores the row id SQLite assigned.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

/**
 * Barcode decrypted by a ticket activation, with how the activation ended.
 */
public class DecryptedTicketBarcode {
    /**
     * Primary key held in column _id; while it is null the DAO's hasKey returns false and the
     * insert leaves the key for SQLite to choose.
     */
    private Long id;
    private String ticketId;
    private String decryptedBarcode;
    /**
     * Kept as an Integer so a missing event stays null; the DAO widens it to long when binding and
     * reads it back with getInt.
     */
    private Integer eventId;
    private String channel;
    private String gateNumber;
    /**
     * The three outcome flags are stored independently as 1, 0 or NULL, and nothing in this class
     * keeps them exclusive of one another.
     */
    private Boolean isActivatedSuccess;
    private Boolean isAlreadyActive;
    private Boolean isActivatedFail;
    private String userId;
    /**
     * Stored as epoch milliseconds from getTime(), and a load builds a new Date, e.g. a Date whose
     * getTime() is 1000 is written as 1000 and read back as new Date(1000), a different object
     * with the same instant.
     */
    private java.util.Date dateOpen;

    public DecryptedTicketBarcode() {
    }

    public DecryptedTicketBarcode(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches column order 0 to 10 that DecryptedTicketBarcodeDao.readEntity
     * passes in, so reordering parameters here silently puts cursor values into the wrong fields
     * wherever types coincide.
     */
    public DecryptedTicketBarcode(Long id, String ticketId, String decryptedBarcode, Integer eventId, String channel, String gateNumber, Boolean isActivatedSuccess, Boolean isAlreadyActive, Boolean isActivatedFail, String userId, java.util.Date dateOpen) {
        this.id = id;
        this.ticketId = ticketId;
        this.decryptedBarcode = decryptedBarcode;
        this.eventId = eventId;
        this.channel = channel;
        this.gateNumber = gateNumber;
        this.isActivatedSuccess = isActivatedSuccess;
        this.isAlreadyActive = isAlreadyActive;
        this.isActivatedFail = isActivatedFail;
        this.userId = userId;
        this.dateOpen = dateOpen;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getDecryptedBarcode() {
        return decryptedBarcode;
    }

    public void setDecryptedBarcode(String decryptedBarcode) {
        this.decryptedBarcode = decryptedBarcode;
    }

    public Integer getEventId() {
        return eventId;
    }

    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getGateNumber() {
        return gateNumber;
    }

    public void setGateNumber(String gateNumber) {
        this.gateNumber = gateNumber;
    }

    public Boolean getIsActivatedSuccess() {
        return isActivatedSuccess;
    }

    public void setIsActivatedSuccess(Boolean isActivatedSuccess) {
        this.isActivatedSuccess = isActivatedSuccess;
    }

    public Boolean getIsAlreadyActive() {
        return isAlreadyActive;
    }

    public void setIsAlreadyActive(Boolean isAlreadyActive) {
        this.isAlreadyActive = isAlreadyActive;
    }

    public Boolean getIsActivatedFail() {
        return isActivatedFail;
    }

    public void setIsActivatedFail(Boolean isActivatedFail) {
        this.isActivatedFail = isActivatedFail;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public java.util.Date getDateOpen() {
        return dateOpen;
    }

    public void setDateOpen(java.util.Date dateOpen) {
        this.dateOpen = dateOpen;
    }
}
