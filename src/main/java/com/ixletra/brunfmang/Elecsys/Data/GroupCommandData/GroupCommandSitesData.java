/*
 * Describes one site that can be chosen for a group command; only checked and isSelectable can
 * change after construction.
 */
package com.ixletra.brunfmang.Elecsys.Data.GroupCommandData;

public class GroupCommandSitesData {
    public final String siteName;
    public final String siteId;
    public Boolean checked;
    public final String groupName;
    public Boolean isSelectable;
    public final String scheduleInfo;

    public GroupCommandSitesData(String siteName, String siteId, boolean checked, String groupName, boolean isSelectable, String scheduleInfo) {
        this.siteName = siteName;
        this.siteId = siteId;
        this.checked = checked;
        this.groupName = groupName;
        this.isSelectable = isSelectable;
        this.scheduleInfo = scheduleInfo;
    }
}
