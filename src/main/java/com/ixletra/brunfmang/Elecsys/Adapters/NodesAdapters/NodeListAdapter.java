/*
 * Lists units, one row per unitList entry, with unit and node icons chosen by the unit's color and
 * a count of nodes linked to that unit. The count scans the whole nodeList on every bind, taking
 * nodes with status 7 whose linkedToUnitSysId matches the unit's unitSysId, ignoring case. Tapping
 * a row passes that unit's lat and lng to setMapLocation on the NodeMapSlideUpMenu given to the
 * constructor.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.UnitObject;
import com.ixletra.brunfmang.Elecsys.Helpers.NodeMapSlideUpMenu;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class NodeListAdapter extends RecyclerView.Adapter<NodeListAdapter.ViewHolder>{

    private final List<UnitObject> unitList;
    private final List<NodeObject> nodeList;
    /**
     * Taken from the inflated row and used only for drawable lookups.
     */
    private Context context;
    /**
     * Receives the coordinates of a tapped unit.
     */
    private final NodeMapSlideUpMenu masterContext;

    public NodeListAdapter(List<UnitObject> unitList, List<NodeObject> apiData, NodeMapSlideUpMenu activity) {
        this.unitList = unitList;
        this.nodeList = apiData;
        this.masterContext = activity;
    }

    @Override
    public NodeListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View nodeListView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.node_menu_row, parent, false);
        context = nodeListView.getContext();
        return new ViewHolder(nodeListView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final UnitObject unit = unitList.get(position);
        holder.unitIcon.setImageResource(getIntResourceByName(getPinIconString(unit.color, true, false)));
        holder.unitName.setText(unit.unitName);
        holder.nodeIcon.setImageResource(getIntResourceByName(getPinIconString(unit.color, false, false)));
        int nodesConnected = 0;
        // Linear scan for each row, so binding every row costs units times nodes; for example
        // three nodes with status 7, two of them linked to this unit, gives "2 nodes connected".
        for (int i = 0; i < nodeList.size(); i++) {
            NodeObject node = nodeList.get(i);
            // Status 7 is the value the edit adapter labels Linked; nodes in any other state are
            // not counted.
            if (node.nodeStatus == 7 && unit.unitSysId.equalsIgnoreCase(node.linkedToUnitSysId)) {
                nodesConnected++;
            }
        }
        holder.nodeName.setText(nodesConnected + " nodes connected");
        holder.rowSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time rather than the bound position, so
                // after the list changes the tap still picks the unit now shown; clicks on a row
                // without a position are ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                UnitObject tempUnit = unitList.get(pos);
                masterContext.setMapLocation(tempUnit.lat, tempUnit.lng);
            }
        });
    }

    @Override
    public int getItemCount() {return unitList.size();}

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView unitIcon, nodeIcon;
        public TextView unitName, nodeName;
        public RelativeLayout rowSection;
        public ViewHolder(View view) {
            super (view);
            unitIcon = view.findViewById(R.id.unit_icon);
            unitName = view.findViewById(R.id.unit_name);
            nodeIcon = view.findViewById(R.id.node_icon);
            nodeName = view.findViewById(R.id.node_name);
            rowSection = view.findViewById(R.id.row_section);
        }
    }

    //region helpers
    private int getIntResourceByName(String aString) {
        // Lowercases the name and resolves it as a drawable in this app's package, giving 0 when
        // none matches.
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    /**
     * Called here with unit true for the unit icon and false for the node icon, never selected;
     * for example color "blue" gives "map_unit_blue" and "map_node_blue".
     */
    private String getPinIconString(String color, Boolean unit, Boolean selected) {
        String iconString;
        if (unit) {
            if (color != null) {iconString = "map_unit_" + color + (selected ? "_hglt" : "");
            } else {iconString = "map_unit" + (selected ? "_hglt" : "");}
        } else {
            if (color != null) {iconString = "map_node_" + color + (selected ? "_hglt" : "");
            } else {iconString = "map_node" + (selected ? "_hglt" : "");}
        }
        return iconString;
    }

    //endregion

}
