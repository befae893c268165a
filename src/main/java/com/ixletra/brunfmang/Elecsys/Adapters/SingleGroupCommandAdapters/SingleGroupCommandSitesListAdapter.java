/*
 * Binds sites to checkbox rows so the user can pick the sites for a group command, and writes each
 * choice back to the row object. A site that is neither selectable nor checked is drawn dimmed and
 * disabled, with a schedule icon whose tap shows its scheduleInfo in a toast. Every other site is
 * enabled, and tapping either the checkbox or the name flips its selection. numOfSitesSelected
 * recounts by scanning the whole list.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandSitesData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

/**
 * List of sites to choose for a group command. row.checked holds each site's selection, and
 * numOfSitesSelected counts the rows whose checked is true.
 */
public class SingleGroupCommandSitesListAdapter extends RecyclerView.Adapter<SingleGroupCommandSitesListAdapter.ViewHolder> {

    /**
     * The caller's list; the adapter writes each row's checked field, so the caller reads the
     * selections from it.
     */
    private final List<GroupCommandSitesData> groupCommandSitesList;
    private int countSelected = 0;
    /**
     * Taken from the last inflated row and used for the schedule-info toast.
     */
    private Context context;

    public SingleGroupCommandSitesListAdapter(List<GroupCommandSitesData> groupCommandSitesList) {
        this.groupCommandSitesList = groupCommandSitesList;

    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public CheckBox site_checkbox;
        public TextView site_name;
        public ImageView schedule_icon;

        public ViewHolder(View view){
            super(view);

            site_checkbox = (CheckBox)view.findViewById(R.id.row_checkbox);
            site_name = (TextView)view.findViewById(R.id.textView);
            schedule_icon = (ImageView)view.findViewById(R.id.schedule_icon);

        }
    }

    @NonNull
    @Override
    public SingleGroupCommandSitesListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.group_command_select_sites_row,
                parent,
                false);

        context = itemView.getContext();

        return new SingleGroupCommandSitesListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final @NonNull SingleGroupCommandSitesListAdapter.ViewHolder holder, int position) {

        final GroupCommandSitesData row = this.groupCommandSitesList.get(position);

        // The listener is cleared before setChecked. Otherwise, restoring the state of a recycled
        // checkbox would fire the previous row's listener and change its row.
        holder.site_checkbox.setOnCheckedChangeListener(null);

        holder.site_name.setText(row.siteName);

        if(row.checked){
            holder.site_checkbox.setChecked(true);
        }else{
            holder.site_checkbox.setChecked(false);
        }

        // There are three cases. A row that is not selectable and unchecked is disabled; one that
        // is not selectable but checked stays enabled and can be unchecked; a selectable row is
        // enabled.
        if (!row.isSelectable && !row.checked) {
            holder.site_checkbox.setAlpha(0.5f);
            holder.site_name.setAlpha(0.4f);
            holder.schedule_icon.setVisibility(View.VISIBLE);
            holder.site_checkbox.setEnabled(false);
            holder.site_name.setEnabled(false);

            holder.schedule_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, row.scheduleInfo, Toast.LENGTH_LONG).show();
                }
            });

        }else if(!row.isSelectable && row.checked || row.isSelectable){
            holder.site_checkbox.setAlpha(1.0f);
            holder.site_name.setAlpha(1f);
            holder.schedule_icon.setVisibility(View.GONE);
            holder.site_checkbox.setEnabled(true);
            holder.site_name.setEnabled(true);

            holder.site_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if(isChecked){
                        // Setting the state the checkbox already has does not fire the listener
                        // again.
                        holder.site_checkbox.setChecked(true);
                    }else{
                        holder.site_checkbox.setChecked(false);
                    }
                    // The choice is stored on the row object, not the holder, so it survives
                    // scrolling and recycling.
                    row.checked = isChecked;
                }
            });

            holder.site_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the checked-change listener keeps the selection count
                    if(holder.site_checkbox.isChecked()){
                        // setChecked fires the checked-change listener set above, which writes
                        // row.checked; the next line writes the same value.
                        holder.site_checkbox.setChecked(false);
                    }else{
                        holder.site_checkbox.setChecked(true);
                    }
                    row.checked = holder.site_checkbox.isChecked();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return groupCommandSitesList.size();
    }

    /**
     * For example, three rows with two checked return 2. The count is rebuilt on each call from
     * the rows' checked fields.
     */
    public int numOfSitesSelected(){
        countSelected = 0;

        for (int i = 0; i < groupCommandSitesList.size(); i++) {
            if (groupCommandSitesList.get(i).checked) {
                countSelected++;
            }
        }

        return countSelected;
    }


}
