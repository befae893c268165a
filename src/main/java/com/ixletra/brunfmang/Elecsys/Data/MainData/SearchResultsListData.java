package com.ixletra.brunfmang.Elecsys.Data.MainData;

/**
 * The data structure for the search results list.
 * <p>
 * The search results list can have sites, users, companies, as well as the attendant user/site names.
 */

public class SearchResultsListData {
    //This is what is returned by searches.
    public String groupName;
    /**
     * One class carries every result kind, so which of these fields hold meaningful values depends
     * on resultType.
     */
    public String companySysId;
    public String groupSysId;
    public String userName;
    public String userRole;
    public String siteName;
    public String userSysId;
    public String siteSysId;
    public String companyName;
    public String avatarUrl;
    public String resultType;
    /**
     * rowShown and titleShown are separate flags, so a result can show its title without its row,
     * or the reverse.
     */
    public boolean rowShown;
    public boolean titleShown;
    public boolean isProduction;

    /**
     * The constructor for the search results list data class.
     *
     * @param resultType   The type of the search result.
     * @param companySysId The ID of the selected company.
     * @param groupSysId   The ID of the selected group.
     * @param groupName    The name of the selected group.
     * @param userName     The name of the user.
     * @param userRole     The role of the user.
     * @param siteName     The name of the site.
     * @param userSysId    The ID of the user.
     * @param siteSysId    The ID of the site.
     * @param companyName  The name of the company.
     * @param titleShown   Whether the result title should be shown.
     * @param rowShown     Whether the result row should be shown.
     * @param avatarUrl    The URL of the user avatar, if counted in the result.
     * @param isProduction Whether the user is a production user.
     */
    public SearchResultsListData(String resultType, String companySysId, String groupSysId, String groupName, String userName,
                                 String userRole, String siteName, String userSysId, String siteSysId, String companyName, boolean titleShown,
                                 boolean rowShown, String avatarUrl, boolean isProduction) {
        // Most arguments are adjacent Strings, and titleShown comes before rowShown, so passing
        // two of them in the wrong order still compiles.
        this.resultType = resultType;
        this.companySysId = companySysId;
        this.groupSysId = groupSysId;
        this.groupName = groupName;
        this.titleShown = titleShown;
        this.userName = userName;
        this.userRole = userRole;
        this.siteName = siteName;
        this.userSysId = userSysId;
        this.siteSysId = siteSysId;
        this.companyName = companyName;
        this.rowShown = rowShown;
        this.avatarUrl = avatarUrl;
        this.isProduction = isProduction;
    }
}
