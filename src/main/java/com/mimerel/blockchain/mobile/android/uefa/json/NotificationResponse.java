/*
 * Holds the payload fields as plain strings with no parsing. A field the payload lacks stays null,
 * and callers must check for it.
 */
package com.mimerel.blockchain.mobile.android.uefa.json;

/**
 * A model for the push notification payload under "aps"
 */
public class NotificationResponse {

    /**
     * The code is text, not a number, so callers compare it as a string. A missing code stays
     * null.
     */
    private String code;
    private String alert;
    private String ticketId;
    private String to;
    private String phoneNumber;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getAlert() {
        return alert;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

}
