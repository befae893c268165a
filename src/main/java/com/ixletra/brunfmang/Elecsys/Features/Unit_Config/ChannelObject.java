/*
 * Describes one row of a channel list: either a channel that carries its settings and its group
 * and alarm switches, or a node row. The first constructor builds channel or node rows and hides
 * node rows at first, since isShown starts as the negation of isNode. The second constructor
 * builds a node that is always shown and leaves the name, number, settings list and item IDs at
 * their defaults (null, 0, false). The getShown and setShown pair is the only accessor logic;
 * every other field is public and set directly.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import java.util.ArrayList;

public class ChannelObject {
 public String channelName;
 public boolean isNode;
    public boolean isTopNode;
 public boolean isFlipped;
 public boolean isShown;
 public boolean isModified;
 public boolean groupEnabledVisible;
 public boolean groupEnabled;
 public boolean alarmEnabledVisible;
 public boolean alarmEnabled;
 public int channelNumber;
 /**
  * Held by reference, not copied, so edits made through this list reach the caller's list.
  */
 public ArrayList<ChannelObjectSetting> channelObjectSettingsList;
 public String groupEnabledItemSysId;
 public String alarmEnabledItemSysId;

    public ChannelObject(String channelName, boolean grEnVis, boolean groupEnabled, boolean alarmEnVis, boolean alarmEnabled, int channelNumber, boolean isNode, ArrayList<ChannelObjectSetting> channelObjectSettingsList,
                         String groupEnabledItemSysId, String alarmEnabledItemSysId) {
        this.channelName = channelName;
        this.groupEnabledVisible = grEnVis;
        this.groupEnabled = groupEnabled;
        this.alarmEnabledVisible = alarmEnVis;
        this.alarmEnabled = alarmEnabled;
        this.channelNumber = channelNumber;
        this.channelObjectSettingsList = channelObjectSettingsList;
        this.groupEnabledItemSysId = groupEnabledItemSysId;
        this.alarmEnabledItemSysId = alarmEnabledItemSysId;
        this.isNode = isNode;
        this.isTopNode = false;
        this.isFlipped = false;
        // A channel row (isNode false) starts visible; a node row built here starts hidden until
        // setShown(true).
        this.isShown = !isNode;
        this.isModified = false;
    }

    /**
     * isNode is always true here, and isTopNode is true only when the argument is true.
     */
    public ChannelObject(boolean topNode){
        this.isTopNode = topNode;
        this.isNode = true;
        this.isFlipped = false;
        this.isShown = true;
        this.isModified = false;
    }

    public boolean getShown() {
        return this.isShown;
    }

    public void setShown(boolean value){
        this.isShown = value;
    }
}
