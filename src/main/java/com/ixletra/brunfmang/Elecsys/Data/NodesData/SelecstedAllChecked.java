package com.ixletra.brunfmang.Elecsys.Data.NodesData;

public class SelecstedAllChecked {
    //The flag for checked and to be shown node groups.
    public Boolean isChecked;
    public Boolean isShown;

    //The node group ID.
    public int nodeGroupId;

    /**
     * The constructor for the selected and checked data class.
     *
     * @param isChecked   Whether the data is checked.
     * @param nodeGroupId The ID of the node group.
     * @param isShown     Whether the data is shown.
     */
    public SelecstedAllChecked(Boolean isChecked, int nodeGroupId, Boolean isShown) {
        this.isChecked = isChecked;
        this.nodeGroupId = nodeGroupId;
        this.isShown = isShown;
    }
}
