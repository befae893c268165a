/*
 * Describes one selectable group row in a group command, with its parent id, site count,
 * visibility, check state and schedule text.
 */
package com.ixletra.brunfmang.Elecsys.Data.GroupCommandData;

public class GroupCommandGroupsData {
    public String SysId;
    public String Name;
    public Boolean checked;
    public String type;
    public String parentSysId;
    public Boolean shown;
    public int numSites;
    public Boolean isSelectable;
    public String scheduleInfo;

    /**
     * Takes primitive booleans, so checked, shown and isSelectable are non-null right after
     * construction, though the fields are public and can be reassigned.
     */
    public GroupCommandGroupsData(String SysId, String Name, boolean checked, String type, String parentSysId, boolean shown, int numSites, boolean isSelectable, String scheduleInfo) {
        this.SysId = SysId;
        this.Name = Name;
        this.checked = checked;
        this.type = type;
        this.parentSysId = parentSysId;
        this.shown = shown;
        this.numSites = numSites;
        this.isSelectable = isSelectable;
        this.scheduleInfo = scheduleInfo;
    }
}
