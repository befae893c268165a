/*
 * Holds one row of a site menu: its label, a drawable name, and either a comm system id or a node
 * group count, depending on the constructor used.
 */
package com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data;

public class SiteSlideUpRowData {
    public String commandText;
    public String imageName;
    public String commSysId;
    public int numberofNodeGroups;


    public SiteSlideUpRowData(String optionText, String imageName, String commBoardId) {
        this.imageName = imageName;
        this.commandText = optionText;
        // The commBoardId argument is stored as commSysId.
        this.commSysId = commBoardId;
        numberofNodeGroups = 0;
    }
    /**
     * This constructor leaves commSysId null.
     */
    public SiteSlideUpRowData(String optionText, String imageName, int numberofNodeGroups) {
        this.imageName = imageName;
        this.commandText = optionText;
        this.numberofNodeGroups = numberofNodeGroups;
    }

    /**
     * With neither extra value given, commSysId stays null and the node group count is 0.
     */
    public SiteSlideUpRowData(String optionText, String imageName) {
        this.imageName = imageName;
        this.commandText = optionText;
        numberofNodeGroups = 0;
    }
}
