package com.ixletra.brunfmang.Elecsys.Data.MainData;

/**
 * Holds one favorite. The group and site fields are fixed at construction, while the token and
 * production flag are filled in later through setters.
 */
public class FavoritesListData {
    //The names and IDs of the favorited group and site.
    public final String groupName;
    public final String groupId;
    public final String siteName;
    public final String siteId;

    //The token of the user.
    private String token;

    //Whether the user is a production user.
    private boolean isProduction;

    /**
     * The constructor for the favorites list class.
     *
     * @param groupName The name of the group.
     * @param groupId   The ID of the group.
     * @param siteName  The name of the site.
     * @param siteId    The ID of the site.
     */
    public FavoritesListData(String groupName, String groupId, String siteName, String siteId) {
        this.groupName = groupName;
        this.groupId = groupId;
        this.siteName = siteName;
        this.siteId = siteId;
    }

    /**
     * Returns null until setToken has been called.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * isProduction is a primitive, so it reads false until setIsProduction is called.
     */
    public boolean getIsProduction() {
        return isProduction;
    }

    public void setIsProduction(boolean isProduction) {
        this.isProduction = isProduction;
    }
}
