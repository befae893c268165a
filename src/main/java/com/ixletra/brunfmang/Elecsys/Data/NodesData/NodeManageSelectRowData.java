package com.ixletra.brunfmang.Elecsys.Data.NodesData;

import java.util.ArrayList;

/**
 * The data structure for the node manage list row content.
 */

public class NodeManageSelectRowData {
    //node id and group id
    public int nodeId;
    public int nodeGroupId;

    //name and SN
    public String assignedName;
    public String serialNumber;

    //status
    public int status;

    //list of all node group ID included.
    public ArrayList<SelecstedAllChecked> selecstedAllChecked;

    /**
     * The constructor for the node manage row list data class.
     *
     * @param assignedName        The assigned name.
     * @param serialNumber        The serial number of the node.
     * @param nodeId              The ID of the node.
     * @param status              The status of the node.
     * @param nodeGroupId         The ID of the associated node group.
     * @param selecstedAllChecked The selected node group IDs.
     */
    public NodeManageSelectRowData(String assignedName, String serialNumber, int nodeId, int status, int nodeGroupId, ArrayList<SelecstedAllChecked> selecstedAllChecked) {
        // nodeId comes third and nodeGroupId fifth, both ints, so swapping them compiles without
        // complaint.
        this.assignedName = assignedName;
        this.serialNumber = serialNumber;
        this.nodeId = nodeId;
        this.status = status;
        this.nodeGroupId = nodeGroupId;
        this.selecstedAllChecked = selecstedAllChecked;
    }
}
