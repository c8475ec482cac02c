/*
 * Plain entity for one row of the LOG table, read and written by LogDao only through the getters,
 * setters and the full constructor. Every field is a nullable wrapper, so null stands for a NULL
 * column. The id stays null until LogDao.updateKeyAfterInsert stores the row id assigned on
 * insert.
 */
package com.mimerel.blockchain.mobile.android.uefa.dao;

/**
 * Activation or registration log entry, sent to the server by LogReportTask. Gson serialises the fields as they are named.
 */
public class Log {
    /**
     * Primary key held in column _id; null means the entry has not been inserted, and
     * LogDao.hasKey then returns false.
     */
    private Long id;
    private String userId;
    private String phoneNumber;
    private String ticketId;
    private String beaconName;
    private String platform;
    private String osVersion;
    private String phoneModel;
    private String appVersion;
    private String appName;
    /**
     * Kept as text exactly as set; nothing here parses it, so sorting on TIME in SQL compares the
     * strings character by character, not as instants.
     */
    private String time;
    private String message;
    private String activationStatus;
    /**
     * A Long stored in an INTEGER column and read back with getLong, so any 64-bit value survives
     * the round trip; null stays NULL.
     */
    private Long duration;
    /**
     * Stored as 1 for true and 0 for false, or NULL when unset; LogDao reads any nonzero value
     * back as true.
     */
    private Boolean isPending;

    public Log() {
    }

    public Log(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches columns 0 to 14 as LogDao.readEntity passes them; since most
     * parameters are Strings, swapping two compiles without error and fills the wrong fields.
     */
    public Log(Long id, String userId, String phoneNumber, String ticketId, String beaconName, String platform, String osVersion, String phoneModel, String appVersion, String appName, String time, String message, String activationStatus, Long duration, Boolean isPending) {
        this.id = id;
        this.userId = userId;
        this.phoneNumber = phoneNumber;
        this.ticketId = ticketId;
        this.beaconName = beaconName;
        this.platform = platform;
        this.osVersion = osVersion;
        this.phoneModel = phoneModel;
        this.appVersion = appVersion;
        this.appName = appName;
        this.time = time;
        this.message = message;
        this.activationStatus = activationStatus;
        this.duration = duration;
        this.isPending = isPending;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getBeaconName() {
        return beaconName;
    }

    public void setBeaconName(String beaconName) {
        this.beaconName = beaconName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getActivationStatus() {
        return activationStatus;
    }

    public void setActivationStatus(String activationStatus) {
        this.activationStatus = activationStatus;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Boolean getIsPending() {
        return isPending;
    }

    public void setIsPending(Boolean isPending) {
        this.isPending = isPending;
    }
}
