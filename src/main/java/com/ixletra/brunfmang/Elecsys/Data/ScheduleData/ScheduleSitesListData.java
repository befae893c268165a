package com.ixletra.brunfmang.Elecsys.Data.ScheduleData;

/**
 * The data structure for the schedule sites list.
 */

public class ScheduleSitesListData {
    //The schedule sites lists.
    public String site_name;
    public String group_name;

    /**
     * The constructor for the schedule sites list data class.
     *
     * @param site_name  The name of the site.
     * @param group_name The name of the site group.
     */
    public ScheduleSitesListData(String site_name, String group_name) {
        // Both names are stored as passed, with no null or empty check.
        this.site_name = site_name;
        this.group_name = group_name;
    }
}
