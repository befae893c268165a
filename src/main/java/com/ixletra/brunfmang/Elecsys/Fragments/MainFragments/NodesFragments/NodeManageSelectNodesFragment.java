/*
 * Builds the list page of nodes for one tab. When the fragment is created, and again each time it
 * becomes menu-visible, it parses the JSON given to the constructor. It finds the node group whose
 * Sequence equals the tab index plus one, then builds row objects and passes them to a
 * NodeManageSelectAdapter, which is set as the list adapter. Rows come from the JSON's Nodes array
 * unless default shared preferences hold a saved list under a fixed key; in that case the saved
 * list is read instead. The views given to the constructor are only passed on to the adapter.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.NodeManageSelectAdapter;
import com.ixletra.brunfmang.Elecsys.Data.NodesData.NodeManageSelectRowData;
import com.ixletra.brunfmang.Elecsys.Data.NodesData.SelecstedAllChecked;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeManageSelectNodesFragment extends ListFragment {

    private ArrayAdapter<NodeManageSelectRowData> itemsAdapter;
    private Context context;
    private String jsonString;
    private String nodeName, nodeSerial;
    private int nodeId, statusNum, nodeGroupId;
    private int tabGroupdId;
    private String tabGroupName;
    private int whichTab;
    private RelativeLayout update_node_name_section, dark_transperent_screen, nodes_bottom_section;
    private ImageButton done_image_button,close_image_button;
    private EditText text_view_area;

    /**
     * Both lists are cleared at the start of every load. The same second list object is given to
     * every row built in a load, and it gains one entry per node.
     */
    private ArrayList<NodeManageSelectRowData> nodeManageSelectArayList = new ArrayList<>();
    private ArrayList<SelecstedAllChecked>  selecstedAllChecked = new ArrayList<>();

    // Used when the framework re-creates the fragment (e.g. after rotation). Such an instance has
    // no data and loads nothing.
    public NodeManageSelectNodesFragment() {
    }

    public NodeManageSelectNodesFragment(Context context, String jsonString, int whichTab, RelativeLayout dark_transperent_screen, RelativeLayout update_node_name_section, ImageButton done_image_button,ImageButton close_image_button,EditText text_view_area, RelativeLayout nodes_bottom_section) {
        this.context = context;
        this.jsonString = jsonString;
        this.whichTab = whichTab;
        this.dark_transperent_screen = dark_transperent_screen;
        this.update_node_name_section = update_node_name_section;
        this.done_image_button = done_image_button;
        this.close_image_button = close_image_button;
        this.text_view_area = text_view_area;
        this.nodes_bottom_section = nodes_bottom_section;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = getListView();
        lv.setDivider(null);
        lv.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // First load. setMenuVisibility(true) repeats it, so the JSON may be parsed twice when
        // both run.
        loadNodeManagementArrayList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Reloading happens only when the page turns visible, so a list saved to preferences since
        // the last load replaces the current rows.
        if (menuVisible) {
            loadNodeManagementArrayList();
        }
    }

    private void loadNodeManagementArrayList() {
        // With no JSON, the current rows and adapter are left unchanged.
        if (jsonString == null) {
            return;
        }
        nodeManageSelectArayList.clear();
        selecstedAllChecked.clear();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONArray groupJsonArray = jsonObject.getJSONArray("NodeGroups");
            // dig out appropriate tab/group name and id
            for (int i = 0; i < groupJsonArray.length(); i++) {
                // Example: whichTab 0 selects the group with Sequence 1. If no group matches,
                // tabGroupdId and tabGroupName keep their values from the previous load, which are
                // 0 and null on the first load.
                if (whichTab + 1 == groupJsonArray.getJSONObject(i).getInt("Sequence")) {
                    tabGroupdId = groupJsonArray.getJSONObject(i).getInt("NodeGroupId");
                    tabGroupName = groupJsonArray.getJSONObject(i).getString("Name");
                    break;
                }
            }

            // load in default list
            if (getArrayList("shared_node_mamagement_key").equals("empty")) {
                JSONArray jsonArray = jsonObject.getJSONArray("Nodes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currentNode = jsonArray.getJSONObject(i);
                    // org.json getString throws on a missing key rather than returning null, and a
                    // JSON null comes back as the text "null". Blank or null names fall back to
                    // DisplayName.
                    if (currentNode.getString("UserAssignedName") != null && !currentNode.getString("UserAssignedName").isEmpty() && !currentNode.getString("UserAssignedName").equals("null")) {
                        nodeName = (currentNode.getString("UserAssignedName")).trim();
                    } else {
                        nodeName = (currentNode.getString("DisplayName")).trim();
                    }

                    // Only this branch adds the "Serial: " prefix; the saved-list branch uses
                    // serialNumber exactly as stored.
                    nodeSerial = "Serial: " + currentNode.getString("SerialNumber");
                    nodeId = currentNode.getInt("Id");
                    statusNum = currentNode.getInt("Status");
                    nodeGroupId = currentNode.getInt("NodeGroupId");
                    // New rows start unchecked and are tagged with this tab's group id.
                    selecstedAllChecked.add(new SelecstedAllChecked(false,tabGroupdId,false));
                    nodeManageSelectArayList.add(new NodeManageSelectRowData(nodeName, nodeSerial, nodeId, statusNum, nodeGroupId, selecstedAllChecked));
                }
            } else // a previous list was loaded in...
            {
                // The saved preference string is parsed as a JSON array of row objects with
                // camel-case keys.
                JSONArray jsonArray = new JSONArray(getArrayList("shared_node_mamagement_key"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject currentNode = jsonArray.getJSONObject(i);
                    nodeName = (currentNode.getString("assignedName"));
                    nodeSerial = currentNode.getString("serialNumber");
                    nodeId = currentNode.getInt("nodeId");
                    statusNum = currentNode.getInt("status");
                    nodeGroupId = currentNode.getInt("nodeGroupId");
                    JSONArray groupJsonArrays = currentNode.getJSONArray("selecstedAllChecked");
                    // Only the isChecked value of the first element in each saved row's
                    // selecstedAllChecked array is read. The group id comes from the current tab,
                    // not from the saved data.
                    selecstedAllChecked.add(new SelecstedAllChecked(groupJsonArrays.getJSONObject(0).getBoolean("isChecked"),tabGroupdId, false));
                    nodeManageSelectArayList.add(new NodeManageSelectRowData(nodeName, nodeSerial, nodeId, statusNum, nodeGroupId, selecstedAllChecked));
                }
            }
        } catch (JSONException e) {
            // On a parse error the stack trace is printed, and the adapter below is still built
            // from whatever rows were added before the failure, possibly none.
            e.printStackTrace();
        }

        // Every load creates a new adapter that replaces the previous one.
        itemsAdapter = new NodeManageSelectAdapter(context, nodeManageSelectArayList, tabGroupdId, tabGroupName,dark_transperent_screen,update_node_name_section,done_image_button,close_image_button,text_view_area,nodes_bottom_section);
        setListAdapter(itemsAdapter);
    }

    /**
     * Reads from default shared preferences using the context given to the constructor. Example:
     * nothing saved returns "empty", while a saved JSON array string is returned unchanged.
     */
    public String getArrayList(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String returnJson = prefs.getString(key, null);
        if (returnJson == null || returnJson.isEmpty() || returnJson.equals("null"))
            return "empty";
        else
            return returnJson;
    }
}
