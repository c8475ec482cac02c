package com.mimerel.blockchain.mobile.android.uefa.json;

/**
 * A model for the event in the check status response. The notification time is epoch milliseconds as text; the pending transfer period is in hours.
 */
public class EventResponse {

    private String notificationtime;
    private String team1;
    private String team2;
    private int pendingTransferPeriod;

    public void setNotificationtime(String notificationtime) {
        this.notificationtime = notificationtime;
    }

    public String getNotificationtime() {
        return notificationtime;
    }

    public void setTeam1(String team1) {
        this.team1 = team1;
    }

    public String getTeam1() {
        return team1;
    }

    public void setTeam2(String team2) {
        this.team2 = team2;
    }

    public String getTeam2() {
        return team2;
    }

    public void setPendingTransferPeriod(int pendingTransferPeriod) {
        this.pendingTransferPeriod = pendingTransferPeriod;
    }

    public int getPendingTransferPeriod() {
        return pendingTransferPeriod;
    }

}
