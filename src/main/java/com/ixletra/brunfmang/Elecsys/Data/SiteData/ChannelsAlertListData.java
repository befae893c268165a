package com.ixletra.brunfmang.Elecsys.Data.SiteData;

/**
 * The data structure for the channel alert list.
 */

public class ChannelsAlertListData {
    //The channel name and value.
    public final String channelName;
    /**
     * Both fields are final, so a changed channel value needs a new instance.
     */
    public final String channelValue;

    /**
     * The constructor for the channels alert list data class.
     *
     * @param channelName  The name of the channel.
     * @param channelValue The value of the channel.
     */
    public ChannelsAlertListData(String channelName, String channelValue) {
        this.channelName = channelName;
        this.channelValue = channelValue;
    }
}
