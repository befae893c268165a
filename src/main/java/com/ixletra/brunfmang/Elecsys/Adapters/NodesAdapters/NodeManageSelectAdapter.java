/*
 * Backs a list in which the nodes of one tab's group can be checked into or out of that group,
 * renamed, and shown with a status icon. Each row's nodeGroupId is the state: equal to tabGroupId
 * means checked, NO_GROUP means unassigned, and any other value hides the row. Each change to the
 * list is written as JSON to the default SharedPreferences and followed by notifyDataSetChanged,
 * which redraws all rows and their label from totalNodesSelected. Row 0's first
 * selecstedAllChecked entry holds the shared select-all state. Renaming opens an overlay built
 * from views the caller passes in, and the adapter shows and hides it.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.NodesData.NodeManageSelectRowData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.gson.Gson;

import java.util.List;

public class NodeManageSelectAdapter extends ArrayAdapter<NodeManageSelectRowData> implements View.OnClickListener{

    //Group id of a node that is not assigned to any group
    private static final int NO_GROUP = -1;
    /**
     * Preference key under which saveArrayList stores the whole list; changing the string would
     * store later saves under a different key than earlier ones.
     */
    private static final String SHARED_NODE_MANAGEMENT_KEY = "shared_node_mamagement_key";

    //Node status values
    private static final int CONNECTED = 7;
    private static final int CONNECTING = 8;
    private static final int DISCONNECTED = 9;
    private static final int DISCONNECTING = 10;

    private final Context context;
    private final List<NodeManageSelectRowData> elementsListdata;
    private final int tabGroupId;
    /**
     * Count shown in every row's label: set by a scan in the constructor, then moved by one per
     * checkbox tap, and recounted by select-all.
     */
    private int totalNodesSelected = 0;
    private final String tabGroupName;
    /**
     * Views owned by the hosting screen: the dark screen, name section and text field form the
     * rename overlay, and the bottom section is hidden while that overlay is open.
     */
    private final RelativeLayout dark_transperent_screen;
    private final RelativeLayout update_node_name_section;
    private final RelativeLayout nodes_bottom_section;
    private final ImageButton done_image_button;
    private final ImageButton close_image_button;
    private final EditText text_view_area;

    public NodeManageSelectAdapter(
            @NonNull Context context,
            List<NodeManageSelectRowData> elementsListdata,
            int tabGroupId, String tabGroupName,
            RelativeLayout dark_transperent_screen,
            RelativeLayout update_node_name_section,
            ImageButton done_image_button,
            ImageButton close_image_button,
            EditText text_view_area,
            RelativeLayout nodes_bottom_section) {
        super(context, R.layout.node_manage_select_nodes, elementsListdata);

        this.context = context;
        this.elementsListdata = elementsListdata;
        this.tabGroupId = tabGroupId;
        this.tabGroupName = tabGroupName;
        this.dark_transperent_screen = dark_transperent_screen;
        this.update_node_name_section = update_node_name_section;
        this.done_image_button = done_image_button;
        this.close_image_button = close_image_button;
        this.text_view_area = text_view_area;
        this.nodes_bottom_section = nodes_bottom_section;
        // Wires the close and dark-screen taps before the first draw; the count must be computed
        // here because getView only reads it.
        prepareUpdateAssignedNamefeature();
        updateTotalNodesSelectedNumber();
    }

    /**
     * Plain holder of one row's looked-up views; getView builds a new one on each call instead of
     * keeping it as a tag.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public CheckBox checkBox;
        public RelativeLayout rowContent;
        public TextView nodeName;
        public TextView serianNum;
        public ImageView nodeStatusIcon;
        public RelativeLayout selectAllBar;
        public ImageView selectAllImage;
        public TextView crtNameTextView;
        public TextView noNodesToDisplayTextView;
        public View divider;
        public ImageButton threeDots;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.row_checkbox);
            rowContent = itemView.findViewById(R.id.row_content);
            nodeName = itemView.findViewById(R.id.node_name);
            serianNum = itemView.findViewById(R.id.node_serial);
            nodeStatusIcon = itemView.findViewById(R.id.node_status_icon);
            selectAllBar = itemView.findViewById(R.id.select_all_bar);
            selectAllImage = itemView.findViewById(R.id.select_all_img);
            crtNameTextView = itemView.findViewById(R.id.crt_name_text_view);
            divider = itemView.findViewById(R.id.view2);
            noNodesToDisplayTextView = itemView.findViewById(R.id.textView4);
            threeDots = itemView.findViewById(R.id.circuits_three_dots);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A fresh row is inflated on every call, so the listeners attached below belong only to
        // this view.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.node_manage_select_nodes, parent, false);

        final NodeManageSelectRowData nodeManageSelectRowData = getItem(position);

        ViewHolder viewHolder = new ViewHolder(rowView);

        //show/hide select all section
        showHideSelectAllBar(viewHolder.noNodesToDisplayTextView, position);

        //Set total label according to number of selected nodes
        viewHolder.crtNameTextView.setText(this.tabGroupName + ": " + String.valueOf(this.totalNodesSelected) + " Nodes Selected");

        //Hide or unhide selectAll Row according boolean
        viewHolder.selectAllBar.setVisibility((position == 0 && nodeManageSelectRowData.selecstedAllChecked.get(0).isShown) ? View.VISIBLE : View.GONE);
        // Rows of another group stay in the list but collapse along with their divider; with
        // tabGroupId 3, rows with ids 3 and -1 show and a row with id 5 does not.
        viewHolder.divider.setVisibility((nodeManageSelectRowData.nodeGroupId == this.tabGroupId || nodeManageSelectRowData.nodeGroupId == NO_GROUP) ? View.VISIBLE : View.GONE);
        viewHolder.rowContent.setVisibility((nodeManageSelectRowData.nodeGroupId == this.tabGroupId || nodeManageSelectRowData.nodeGroupId == NO_GROUP) ? View.VISIBLE : View.GONE);

        //Set row nodeName and serial number
        viewHolder.nodeName.setText(nodeManageSelectRowData.assignedName);
        viewHolder.serianNum.setText(nodeManageSelectRowData.serialNumber);

        //Set status pin
        prepareStatusIcon(viewHolder.nodeStatusIcon, nodeManageSelectRowData.status);

        //check row
        viewHolder.checkBox.setChecked(nodeManageSelectRowData.nodeGroupId == this.tabGroupId);

        //set select all pin image
        viewHolder.selectAllImage.setImageResource(
                nodeManageSelectRowData.selecstedAllChecked.get(0).isChecked && nodeManageSelectRowData.selecstedAllChecked.get(0).nodeGroupId == this.tabGroupId ?
                        R.drawable.nodes_checkbox_filled : R.drawable.nodes_checkbox_empty);

        //events
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckBox has already toggled itself when onClick runs, so isChecked is the
                // new state: checked joins this group, unchecked becomes unassigned.
                nodeManageSelectRowData.nodeGroupId = viewHolder.checkBox.isChecked() ? tabGroupId : NO_GROUP;
                saveArrayList(elementsListdata, SHARED_NODE_MANAGEMENT_KEY);
                // Adjusted in steps rather than recounted; the redraw afterwards makes every row's
                // label show the new total.
                totalNodesSelected = viewHolder.checkBox.isChecked() ? totalNodesSelected + 1 : totalNodesSelected - 1;
                notifyDataSetChanged();
            }
        });

        //events
        viewHolder.selectAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is only visible on row 0, so the flag flipped here is the shared one.
                nodeManageSelectRowData.selecstedAllChecked.get(0).isChecked = !nodeManageSelectRowData.selecstedAllChecked.get(0).isChecked;
                uncheckOrCheckAllNodes(nodeManageSelectRowData.selecstedAllChecked.get(0).isChecked);
                showHideSelectAllBar(viewHolder.noNodesToDisplayTextView, position);
            }
        });

        viewHolder.nodeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is fixed for this row and later indexes the list when the new name is
                // saved.
                showUpdatedAssignedNameFeature(nodeManageSelectRowData.assignedName, position);
            }
        });

        viewHolder.threeDots.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context,"Stop pressing me!" + String.valueOf(position), Toast.LENGTH_SHORT).show();
            }
        });

        return rowView;
    }

    /**
     * Opens the rename overlay prefilled with the current name. The listeners on the text field
     * and the done button are replaced on each open, so only the latest row's position is saved.
     */
    private void showUpdatedAssignedNameFeature(String assignedName, int position){
        showSoftKeyboard();

        nodes_bottom_section.setVisibility(View.GONE);
        dark_transperent_screen.setVisibility(View.VISIBLE);
        update_node_name_section.setVisibility(View.VISIBLE);
        text_view_area.setText(assignedName);
        // Selecting all on focus lets typing replace the old name at once.
        text_view_area.setSelectAllOnFocus(true);
        text_view_area.requestFocus();

        text_view_area.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    updateNodeName(text_view_area.getText().toString().trim(), position, textView);
                }
                // Returning false leaves the Done action to the default handling as well.
                return false;
            }
        });

        done_image_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateNodeName(text_view_area.getText().toString().trim(), position, view);
            }
        });
    }

    /**
     * The trimmed text is stored as it is, an empty string included, and the whole list is saved,
     * not only this row.
     */
    private void updateNodeName(String assignedName, int position, View view){
        this.elementsListdata.get(position).assignedName = assignedName;
        saveArrayList(this.elementsListdata, SHARED_NODE_MANAGEMENT_KEY);
        notifyDataSetChanged();
        hideUpdateAssignedNameFeature(view);
    }

    /**
     * The adapter itself is the click listener here; its onClick closes the overlay without
     * saving.
     */
    private void prepareUpdateAssignedNamefeature(){
        this.dark_transperent_screen.setOnClickListener(this);
        this.close_image_button.setOnClickListener(this);
    }

    private void hideUpdateAssignedNameFeature(View view){
        hideSoftKeyboard(view);
        dark_transperent_screen.setVisibility(View.GONE);
        update_node_name_section.setVisibility(View.GONE);
        nodes_bottom_section.setVisibility(View.VISIBLE);
    }

    /**
     * Only the two in-between statuses start the fade animation; a status other than the four
     * leaves the icon's image untouched.
     */
    private void prepareStatusIcon(ImageView imageView, int status){
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_and_out_infinit);

        switch(status){
            case CONNECTED:
                imageView.setImageResource(R.drawable.nodes_linked);
                break;
            case DISCONNECTED:
                imageView.setImageResource(R.drawable.nodes_unlinked);
                break;
            case CONNECTING:
                imageView.setImageResource(R.drawable.nodes_linking);
                imageView.startAnimation(animation);
                break;
            case DISCONNECTING:
                imageView.setImageResource(R.drawable.nodes_unlinking);
                imageView.startAnimation(animation);
                break;
        }
    }

    /**
     * True when any row is unassigned or in this tab's group, that is, any row getView would show;
     * an empty list gives false.
     */
    private Boolean hasAtleastOneNode(){
        for(int i = 0 ; i < elementsListdata.size(); i++){
            if(elementsListdata.get(i).nodeGroupId == NO_GROUP || elementsListdata.get(i).nodeGroupId == this.tabGroupId){
                return true;
            }
        }

        return false;
    }

    /**
     * Needs a non-empty list, because the flag lives on row 0. It redraws only when the flag
     * actually changes, so the redraw's own call to this method finds the flag equal and stops.
     */
    private void showHideSelectAllBar(TextView textView, int position){
        final TextView tempTextView = textView;
        final int tempPositionId = position;
        tempTextView.setVisibility((!hasAtleastOneNode() && tempPositionId == 0) ? View.VISIBLE : View.GONE);
        boolean shown = hasAtleastOneNode();
        if(this.elementsListdata.get(0).selecstedAllChecked.get(0).isShown != shown){
            this.elementsListdata.get(0).selecstedAllChecked.get(0).isShown = shown;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Adds to the current count rather than resetting it, so the total is right only from the
     * initial 0 in the constructor; group ids [3, -1, 3] with tabGroupId 3 give 2.
     */
    private void updateTotalNodesSelectedNumber(){
        for(int i = 0 ; i < elementsListdata.size(); i++){
            this.totalNodesSelected = (elementsListdata.get(i).nodeGroupId == this.tabGroupId) ? this.totalNodesSelected + 1 : this.totalNodesSelected;
        }
        notifyDataSetChanged();
    }

    /**
     * Checking all pulls unassigned rows into this group, unchecking releases this group's rows,
     * and rows of other groups never change. With tabGroupId 3, ids [3, -1, 5] become [3, 3, 5]
     * with count 2 when checking, and [-1, -1, 5] with count 0 when unchecking.
     */
    private void uncheckOrCheckAllNodes(boolean uncheckOrcheckAll){
        this.totalNodesSelected = 0;

        for(int i = 0 ; i <  this.elementsListdata.size(); i++){
            NodeManageSelectRowData nodeManageSelectRowData = this.elementsListdata.get(i);
            nodeManageSelectRowData.nodeGroupId =
                    (uncheckOrcheckAll && nodeManageSelectRowData.nodeGroupId == NO_GROUP) ? this.tabGroupId
                            : (!uncheckOrcheckAll && nodeManageSelectRowData.nodeGroupId == this.tabGroupId) ? NO_GROUP
                            : nodeManageSelectRowData.nodeGroupId;

            // Counted after the reassignment, so on uncheck no row still equals tabGroupId and the
            // count stays at the reset 0.
            this.totalNodesSelected = (uncheckOrcheckAll && nodeManageSelectRowData.nodeGroupId == this.tabGroupId) ? this.totalNodesSelected + 1
                    : (!uncheckOrcheckAll && nodeManageSelectRowData.nodeGroupId == this.tabGroupId) ? this.totalNodesSelected - 1
                    : this.totalNodesSelected;
        }
        notifyDataSetChanged();
        saveArrayList(this.elementsListdata, SHARED_NODE_MANAGEMENT_KEY);
    }

    /**
     * Serialises the entire list with Gson on each call; apply updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    public void saveArrayList(List<NodeManageSelectRowData> list, String key){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString(key, json);
        editor.apply();
    }

    /**
     * Runs for dark-screen and close taps; the tapped view supplies the window token used to hide
     * the keyboard.
     */
    @Override
    public void onClick(View view) {
        hideUpdateAssignedNameFeature(view);
    }

    private void hideSoftKeyboard(View view){
        // A null view has no window token to hide against, so the keyboard is left as it is.
        if(view!=null) {
            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showSoftKeyboard(){
        InputMethodManager inputMethodManager =
                (InputMethodManager)this.context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles, so it hides the keyboard if it is already showing.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
