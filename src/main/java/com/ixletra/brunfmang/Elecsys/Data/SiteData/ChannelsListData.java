package com.ixletra.brunfmang.Elecsys.Data.SiteData;

/**
 * The data structure for the channels list of a site's DATA tab.
 */

public class ChannelsListData {
    //The contents of the channels list.
    public final String channelName;
    public final String channelValue;
    public final String channelStatus;
    public final String lastUpdated;
    public final int channel_num;
    public final String site_group;
    public final Boolean hasGraph;
    public final String units;

    //The token of the user, and the site the channel belongs to.
    private String token;
    private String siteId;
    private String siteName;

    /**
     * The constructor for the channels list data class.
     *
     * @param channelName   The description of the channel.
     * @param channelValue  The value shown, with its units.
     * @param channelStatus The status of the channel.
     * @param lastUpdated   The time stamp of the value.
     * @param channel_num   The channel number.
     * @param site_group    The section title, "Empty" or "Hide".
     * @param hasGraph      Whether the channel can be graphed.
     * @param units         The units of the channel.
     */
    public ChannelsListData(String channelName, String channelValue, String channelStatus, String lastUpdated,
                            int channel_num, String site_group, Boolean hasGraph, String units) {
        this.channelName = channelName;
        this.channelValue = channelValue;
        this.channelStatus = channelStatus;
        this.lastUpdated = lastUpdated;
        this.channel_num = channel_num;
        this.site_group = site_group;
        this.hasGraph = hasGraph;
        this.units = units;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
}
