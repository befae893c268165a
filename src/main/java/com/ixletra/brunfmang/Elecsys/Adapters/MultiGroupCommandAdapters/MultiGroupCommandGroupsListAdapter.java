/*
 * Drives a RecyclerView list where group header rows and their site rows share one flat list of
 * GroupCommandGroupsData, told apart by a type string of "Group" or "Site". Binding reads each
 * row's shown, checked and isSelectable flags to set visibility, arrow rotation, check images and
 * enablement. Clicks change those flags on the row objects themselves and then ask the adapter to
 * rebind. Group actions walk the site rows that follow the group's position, while the selection
 * badge and the public count scan the whole list.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.MultiGroupCommandAdapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandGroupsData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class MultiGroupCommandGroupsListAdapter extends RecyclerView.Adapter<MultiGroupCommandGroupsListAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so flag changes made here are visible to whoever passed the
     * list in.
     */
    private final List<GroupCommandGroupsData> groupCommandGroupsList;
    /**
     * Scratch counter shared by the three counting methods; each resets it to zero before
     * counting, so its value only means something right after one of them returns.
     */
    private  int countSelected;
    /**
     * Taken from the first inflated row in onCreateViewHolder, which always runs before any bind,
     * so it is set by the time the schedule dialog is built.
     */
    private Context context;

    public MultiGroupCommandGroupsListAdapter(List<GroupCommandGroupsData> groupCommandGroupsList){
        this.groupCommandGroupsList = groupCommandGroupsList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CheckBox site_checkbox;
        public TextView site_name;
        public RelativeLayout group_title_section;
        public View group_divider_view;
        public View site_divider_view;
        public TextView group_name_text;
        public RelativeLayout site_section;
        public ImageView arrow_img;
        public ImageView check_all_img;
        public TextView number_sites_selected_text_view;
        public ImageView schedule_icon;

        public ViewHolder(View view) {
            super(view);

            site_checkbox = (CheckBox) view.findViewById(R.id.row_checkbox);
            site_name = (TextView) view.findViewById(R.id.textView);
            group_title_section = (RelativeLayout) view.findViewById(R.id.group_title_section);
            group_divider_view = view.findViewById(R.id.view2);
            site_divider_view = view.findViewById(R.id.view1);
            group_name_text = (TextView) view.findViewById(R.id.group_name_text);
            site_section = (RelativeLayout) view.findViewById(R.id.site_section);
            arrow_img = (ImageView) view.findViewById(R.id.arrow_img);
            check_all_img = (ImageView) view.findViewById(R.id.check_all_img);
            schedule_icon = (ImageView) view.findViewById(R.id.schedule_icon);
            number_sites_selected_text_view = (TextView) view.findViewById(R.id.number_sites_selected_text_view);

        }
    }

    @Override
    public MultiGroupCommandGroupsListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_command_select_sites_row, parent, false);

        // Kept for the AlertDialog built when the schedule icon is tapped.
        context = itemView.getContext();

        return new MultiGroupCommandGroupsListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MultiGroupCommandGroupsListAdapter.ViewHolder holder, final int position) {
        final GroupCommandGroupsData row = groupCommandGroupsList.get(position);

        // Detaches the listener left by an earlier bind of this recycled holder, so the setChecked
        // call below does not fire it and overwrite another row's checked flag.
        holder.site_checkbox.setOnCheckedChangeListener(null);

        // Counts site rows across the whole list whose parentSysId matches this row's parentSysId.
        // With 2 of 5 such sites checked the badge reads "2/5"; with none checked it is hidden.
        if(numOfSitesSelected(row.parentSysId) > 0){
            holder.number_sites_selected_text_view.setVisibility(View.VISIBLE);
            holder.number_sites_selected_text_view.setText(String.valueOf(numOfSitesSelected(row.parentSysId)+"" +
                    "/"+numOfSitesInGroup(row.parentSysId)));
        }else{
            holder.number_sites_selected_text_view.setVisibility(View.GONE);

        }

        // A group row shows its title section and hides the site section; a 180-degree arrow marks
        // it as expanded.
        if (row.type.equals("Group")){
            holder.group_title_section.setVisibility(View.VISIBLE);
            holder.group_divider_view.setVisibility(View.VISIBLE);
            holder.site_section.setVisibility(View.GONE);

            holder.group_name_text.setText(row.Name);

            if (row.shown){
                holder.arrow_img.setRotation(180);
            }else {
                holder.arrow_img.setRotation(0);
            }

            if (row.checked){
                holder.check_all_img.setImageResource(R.drawable.select_all);
            }else{
                holder.check_all_img.setImageResource(R.drawable.unselect_all);
            }
        }else if (row.type.equals("Site")){
            holder.group_title_section.setVisibility(View.GONE);
            holder.group_divider_view.setVisibility(View.GONE);

            holder.site_name.setText(row.Name);

            // A site row is visible only while its shown flag is set, which hideShowSites sets for
            // the whole group at once.
            if (row.shown){
                holder.site_section.setVisibility(View.VISIBLE);
                holder.site_divider_view.setVisibility(View.VISIBLE);
            }else {
                holder.site_section.setVisibility(View.GONE);
                holder.site_divider_view.setVisibility(View.GONE);
            }

            holder.site_checkbox.setChecked(row.checked);
        }

        // Rotation doubles as the expanded state: 180 collapses and 0 expands, and row.shown is
        // kept in step before the group's site rows are updated.
        holder.arrow_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getRotation() == 180){
                    view.setRotation(0);
                    row.shown = false;

                    hideShowSites(position,row,false);
                }else{
                    view.setRotation(180);
                    row.shown = true;

                    hideShowSites(position,row,true);
                }
            }
        });

        // Tapping anywhere on the title toggles the same way as the arrow, reading the arrow's
        // rotation as the current state.
        holder.group_title_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.arrow_img.getRotation() == 180){
                    holder.arrow_img.setRotation(0);
                    row.shown = false;

                    hideShowSites(position,row,false);
                }else{
                    holder.arrow_img.setRotation(180);
                    row.shown = true;

                    hideShowSites(position,row,true);
                }
            }
        });

        // The group name and the check-all image both toggle the group's checked flag and push it
        // to the group's selectable sites.
        holder.group_name_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (row.checked){
                    row.checked = false;

                    checkAllSites(position,row,false);
                }else {
                    row.checked = true;

                    checkAllSites(position,row,true);
                }
            }
        });

        holder.check_all_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (row.checked){
                    row.checked = false;

                    checkAllSites(position,row,false);
                }else {
                    row.checked = true;

                    checkAllSites(position,row,true);
                }
            }
        });

        // An unchecked site that cannot be selected is dimmed and disabled, and its schedule icon
        // opens a dialog showing row.scheduleInfo.
        if (!row.isSelectable && !row.checked){
            holder.site_name.setAlpha((float) 0.5);
            holder.site_checkbox.setAlpha((float) 0.4);
            holder.site_checkbox.setEnabled(false);
            holder.site_name.setEnabled(false);
            holder.schedule_icon.setVisibility(View.VISIBLE);

            holder.schedule_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    alertDialogBuilder.setMessage(row.scheduleInfo)
                            .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            });

                    // Not cancelable, so the dialog closes only through its button.
                    alertDialogBuilder.setCancelable(false);

                    AlertDialog alert = alertDialogBuilder.create();
                    alert.show();
                }
            });
        }else if (row.isSelectable || (!row.isSelectable && row.checked)){
            holder.schedule_icon.setVisibility(View.GONE);
            holder.site_checkbox.setEnabled(true);
            holder.site_name.setEnabled(true);
            holder.site_name.setAlpha(1);
            holder.site_checkbox.setAlpha(1);

            holder.site_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                        holder.site_checkbox.setChecked(true);
                    }else{
                        holder.site_checkbox.setChecked(false);
                    }

                    row.checked = isChecked;

                    // Ends in notifyDataSetChanged, which rebinds every row; that rebind is how
                    // the group badge's selected count gets recomputed.
                    notifyAllSitesInGroup(position);
                }
            });

            holder.site_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Calling setChecked here fires the checkbox listener attached above, so the
                    // row is updated there and again by the assignment that follows.
                    if (holder.site_checkbox.isChecked()){
                        holder.site_checkbox.setChecked(false);
                    }else{
                        holder.site_checkbox.setChecked(true);
                    }
                    row.checked = holder.site_checkbox.isChecked();

                    notifyAllSitesInGroup(position);
                }
            });
        }
    }

    // Site rows of a group follow the group row, numSites of them
    private void hideShowSites(int pos, GroupCommandGroupsData pGroup, boolean pShow){
        // Scans indices pos through pos + numSites, with numSites read from the row at pos; all
        // those indices must exist in the list. Only rows whose parentSysId equals the group's
        // SysId are changed. For pos 3 and numSites 4 this checks indices 3 to 7.
        for (int i = pos; i <= pos + groupCommandGroupsList.get(pos).numSites; i++) {
            if (groupCommandGroupsList.get(i).parentSysId.equals(pGroup.SysId)){
                groupCommandGroupsList.get(i).shown = pShow;
            }
        }
        // The second argument is an item count: for pos 3 and numSites 4 it asks for 8 rows to
        // refresh, starting at index 3.
        notifyItemRangeChanged(pos,pos + groupCommandGroupsList.get(pos).numSites + 1);
    }
    /**
     * Same scan as hideShowSites, but sites with isSelectable false keep their checked flag, so
     * check-all never ticks a blocked site.
     */
    private void checkAllSites(int pos, GroupCommandGroupsData pGroup, boolean pChecked){
        for (int i = pos; i <= pos + groupCommandGroupsList.get(pos).numSites; i++) {
            if (groupCommandGroupsList.get(i).parentSysId.equals(pGroup.SysId) && groupCommandGroupsList.get(i).isSelectable){
                groupCommandGroupsList.get(i).checked = pChecked;
            }
        }
        notifyItemRangeChanged(pos,pos + groupCommandGroupsList.get(pos).numSites + 1);
    }

    /**
     * Sets isSelectable on the row at pos and requests a full rebind, repeating both for each
     * index from pos to pos + numSites.
     */
    private void notifyAllSitesInGroup(int pos){
        for (int i = pos; i <= pos + groupCommandGroupsList.get(pos).numSites; i++) {
            groupCommandGroupsList.get(pos).isSelectable = true;

            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return groupCommandGroupsList.size();
    }

    /**
     * Counts checked site rows with the given parent across the whole list, not just the rows
     * after the group.
     */
    private int numOfSitesSelected(String parentSysId){
        countSelected = 0;

        for (int i = 0; i<groupCommandGroupsList.size(); i++) {
            if (groupCommandGroupsList.get(i).type.equals("Site") && groupCommandGroupsList.get(i).checked
                    && groupCommandGroupsList.get(i).parentSysId.equals(parentSysId)) {

                countSelected++;
            }
        }

        return countSelected;
    }

    /**
     * Counts every site row with the given parent, checked or not, giving the denominator of the
     * badge.
     */
    private int numOfSitesInGroup(String parentSysId){
        countSelected = 0;

        for (int i = 0; i<groupCommandGroupsList.size(); i++) {
            if (groupCommandGroupsList.get(i).type.equals("Site") && groupCommandGroupsList.get(i).parentSysId.equals(parentSysId)) {

                countSelected++;
            }
        }

        return countSelected;
    }

    /**
     * Public count of checked site rows across all groups, with no parent filter.
     */
    public int numOfSitesSelected(){
        countSelected = 0;

        for (int i = 0; i<groupCommandGroupsList.size(); i++) {
            if (groupCommandGroupsList.get(i).type.equals("Site")
                    && groupCommandGroupsList.get(i).checked) {

                countSelected++;
            }
        }

        return countSelected;
    }
}
