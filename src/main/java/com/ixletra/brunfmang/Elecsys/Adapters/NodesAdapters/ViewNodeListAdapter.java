/*
 * Lists the nodes of one unit in a RecyclerView, each row with a coloured pin icon, the node's
 * name, and a linked or unlinked icon. Tapping a row passes that node and its map marker to the
 * slide-up menu's nodeClicked. Drawables are looked up by name through the context captured in
 * onCreateViewHolder, which RecyclerView runs before any bind.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.UnitObject;
import com.ixletra.brunfmang.Elecsys.Helpers.NodeMapViewNodesSlideUpMenu;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class ViewNodeListAdapter extends RecyclerView.Adapter<ViewNodeListAdapter.ViewHolder> {
    //Node status value of a linked node
    private static final int CONNECTED = 7;

    private final List<NodeObject> nodeList;
    /**
     * Set only when a view holder is created; getIntResourceByName depends on it.
     */
    private Context context;
    private final UnitObject unitObject;
    private final NodeMapViewNodesSlideUpMenu masterContext;

    public ViewNodeListAdapter(UnitObject unitObject, List<NodeObject> nodeList, NodeMapViewNodesSlideUpMenu masterContext){
        this.unitObject = unitObject;
        this.nodeList = nodeList;
        this.masterContext = masterContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.node_menu_view_nodes_row, parent, false);

        this.context = view.getContext();
        ViewHolder vH = new ViewHolder(view);
        return vH;
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        NodeObject nodeObj = nodeList.get(position);
        // Pins are never drawn as units or highlighted in this list, so the name is map_node or
        // map_node_ plus the colour.
        holder.nodeIcon.setImageResource(getIntResourceByName(getPinIconString(nodeObj.color, false, false))); //Set node icon
        holder.nodeName.setText(nodeObj.nodeName); //Set node name
        //Set node link icon
        if(nodeObj.nodeStatus == CONNECTED && nodeObj.linkedToUnitSysId.equalsIgnoreCase(this.unitObject.unitSysId)){
            holder.linkIcon.setImageResource(getIntResourceByName("map_linked"));
        }else{
            holder.linkIcon.setImageResource(getIntResourceByName("map_unlinked"));
        }

        holder.rowSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a row that has moved since binding still
                // reports its current node.
                NodeObject obj = nodeList.get(holder.getAdapterPosition()); //get row's node object and send to the method
                masterContext.nodeClicked(obj, obj.marker);//send to map, (node object, node's marker)
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView nodeIcon;
        public TextView nodeName;
        public ImageView linkIcon;
        public RelativeLayout rowSection;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nodeIcon = itemView.findViewById(R.id.node_icon);
            nodeName = itemView.findViewById(R.id.node_name);
            linkIcon = itemView.findViewById(R.id.node_link_icon);
            rowSection = itemView.findViewById(R.id.row_section);
        }
    }

    @Override
    public int getItemCount() {
        return nodeList.size();
    }

    /**
     * Resource names are lower-cased before lookup; getIdentifier returns 0 when no drawable has
     * that name.
     */
    private int getIntResourceByName(String str){
        String pkgName = context.getPackageName();
        int rr = context.getResources().getIdentifier(str.toLowerCase(), "drawable", pkgName);
        return rr;
    }

    /**
     * Builds the drawable base name from the colour and flags: colour "Red" for a node without
     * highlight gives "map_node_Red", which the lookup lower-cases to map_node_red, a null colour
     * gives "map_node", and a highlighted blue unit gives "map_unit_blue_hglt".
     */
    private String getPinIconString(String colorStr, Boolean isUnit, Boolean isHighlighted){
        return (isUnit) ? //if Unit
                (colorStr != null ? "map_unit_" + colorStr + (isHighlighted ? "_hglt" : "" ) : "map_unit" + (isHighlighted ? "_hglt" : ""))
                : //if Node
                (colorStr != null ? "map_node_" + colorStr + (isHighlighted ? "_hglt" : "" ) : "map_node" + (isHighlighted ? "_hglt" : ""));
    }
}
