package com.ixletra.brunfmang.Elecsys.Data.SiteData;

/**
 * The data structure for the notification history list.
 */

public class NotifHistoryListData {
    //The data for the notification history list.
    private String systemId;       //the row ID of the notification history list.
    public final String date;
    public final String time;
    public final String summary;
    private String token;
    private String siteId;

    /**
     * The constructor for the notification history list data class.
     *
     * @param systemId The row ID of the notification.
     * @param date     The date of the notification.
     * @param time     The time of the notification.
     * @param summary  The summary of the notification.
     */
    public NotifHistoryListData(String systemId, String date, String time, String summary) {
        this.systemId = systemId;
        this.date = date;
        this.time = time;
        this.summary = summary;
    }

    public String getRowId() {
        return systemId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setRowId(String systemId) {
        this.systemId = systemId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
