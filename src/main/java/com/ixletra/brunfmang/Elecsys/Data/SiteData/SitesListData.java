package com.ixletra.brunfmang.Elecsys.Data.SiteData;

import org.json.JSONArray;

/**
 * The data structure for the sites list.
 */

public class SitesListData {
    //The contents of the Sites List.
    public final String siteName;
    public final String siteId;
    /**
     * alarmCount is a string, so comparing or adding counts needs parsing first.
     */
    public final String alarmCount;
    /**
     * isFavorite and isInterrupt are boxed and hold whatever was passed, including null.
     */
    public final Boolean isFavorite;
    public final String lastUpdated;
    public final Boolean isInterrupt;
    public final JSONArray siteStatistics;
    public final String token;

    //The user ID and name.
    private String userId;
    private String fullName;

    //The avatar URL.
    private String avatarUrl;

    //Whether the user is a production user.
    private Boolean isProduction;

    /**
     * The constructor for the sites list data class.
     *
     * @param siteName        The name of the site.
     * @param siteId          The ID of the site.
     * @param alarmCount      The associated number of alarms.
     * @param isFavorite      Whether the site is favorited.
     * @param lastUpdated     Date/time when the site was last updated.
     * @param isInterrupt     Whether the site is interrupted.
     * @param token           The token of the user.
     * @param siteStatistics  The site statistics associated with the site.
     */
    public SitesListData(String siteName, String siteId, String alarmCount, Boolean isFavorite, String lastUpdated,
                         Boolean isInterrupt, String token, JSONArray siteStatistics) {
        // Here the token is final and set by the constructor. The user fields below are filled
        // only through setters and stay null until then.
        this.token = token;
        this.isInterrupt = isInterrupt;
        this.siteName = siteName;
        this.siteId = siteId;
        this.alarmCount = alarmCount;
        this.isFavorite = isFavorite;
        this.lastUpdated = lastUpdated;
        this.siteStatistics = siteStatistics;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setIsProduction(Boolean isProduction) {
        this.isProduction = isProduction;
    }

    /**
     * Returns null until setIsProduction runs, so unboxing it to boolean before then throws
     * NullPointerException.
     */
    public Boolean getIsProduction() {
        return isProduction;
    }

    /**
     * Returns the site name, not the user's fullName.
     */
    public String getName() {
        return siteName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
