/*
 * Shows a list of ScheduleSitesListData rows in a RecyclerView, one row per item inflated from
 * main_schedules_row_layout, with the site name and group name filled in and the status and arrow
 * icons hidden. The adapter only reads the list it was given and never changes it.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.ScheduleAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.ScheduleData.ScheduleSitesListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class ScheduleSitesListAdapter extends RecyclerView.Adapter<ScheduleSitesListAdapter.ViewHolder> {

    /**
     * Held as passed in, and read directly by getItemCount and onBindViewHolder, so the caller's
     * changes show once the caller notifies the adapter.
     */
    private final List<ScheduleSitesListData> sitesList;

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView site_name, group_name;
        public ImageView arrow_img, status_img;

        public ViewHolder(View view){
            super(view);

            site_name = (TextView)view.findViewById(R.id.schedule_name_text_view);
            // The group name goes into the view whose id names date and time.
            group_name = (TextView)view.findViewById(R.id.schedule_date_and_time_text_view);
            arrow_img = (ImageView)view.findViewById(R.id.arrow_img);
            status_img = (ImageView)view.findViewById(R.id.status_icon);

        }
    }

    public ScheduleSitesListAdapter(List<ScheduleSitesListData> sitesList){
        this.sitesList = sitesList;
    }


    @NonNull
    @Override
    public ScheduleSitesListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.main_schedules_row_layout,
                parent,
                false);

        final Context context = itemView.getContext();

        return new ScheduleSitesListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final @NonNull ScheduleSitesListAdapter.ViewHolder holder, int position) {

        ScheduleSitesListData row = sitesList.get(position);

        holder.site_name.setText(row.site_name);
        holder.group_name.setText(row.group_name);
        // Both icons are hidden on every bind, so a recycled row never shows them.
        holder.status_img.setVisibility(View.GONE);
        holder.arrow_img.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() { return sitesList.size(); }

}
