package com.ixletra.brunfmang.Elecsys.Data.SiteData;

/**
 * The data structure for the communication history list.
 */

public class CommHistoryListData {
    //The row ID of the comm history list.
    private String systemId;

    //The contents of the comm history list.
    public final String direction;
    /**
     * These four are final. Only the row ID, token and site ID can change after construction.
     */
    public final String date;
    public final String time;
    public final String summary;

    //The token of the user.
    private String token;

    //The site ID of the site associated with the user.
    private String siteId;

    //Whether the user is a production user's data.
    private Boolean isProduction;

    /**
     * The constructor for the communication history list data class.
     *
     * @param systemId  The system ID.
     * @param direction The communication direction.
     * @param date      The communication date.
     * @param time      The communication time.
     * @param summary   The communication summary.
     */
    public CommHistoryListData(String systemId, String direction, String date, String time, String summary) {
        this.systemId = systemId;
        this.direction = direction;
        this.date = date;
        this.time = time;
        this.summary = summary;
    }

    /**
     * The row ID and the constructor's systemId are the same field, and setRowId replaces it.
     */
    public String getRowId() {
        return systemId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * token and siteId are not constructor arguments, so they return null until their setters run.
     */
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
