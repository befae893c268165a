/*
 * Shows schedules as rows with a title, a start–end text and a status icon whose drawable is found
 * by name at bind time. Tapping a row opens ScheduleSites for a result with the schedule's details
 * and the server flag, or opens a no-connection screen when no network is available. Tapping the
 * status icon shows the command name in a toast.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.ScheduleActivities.ScheduleSites;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.ScheduleListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {

    private final List<ScheduleListData> schedulesList;
    private final ApiData apiData;
    /**
     * Passed unchanged to ScheduleSites as the "Server" extra.
     */
    private final Boolean server;
    /**
     * Captured from the inflated view; the row click casts it to Activity, so the list must be
     * hosted in an Activity context.
     */
    private Context context;

    public ScheduleListAdapter(List<ScheduleListData> schedulesList, ApiData apiData, Boolean server) {
        this.schedulesList = schedulesList;
        this.apiData = apiData;
        this.server = server;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_schedules_row_layout, parent, false);
        context = view.getContext();
        return new ViewHolder(view);
    }

    /**
     * Resolves a drawable by its lowercased name, so "Running" looks up "running". getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int getIntResourceByName(String aString) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final ScheduleListData row = schedulesList.get(position);

        holder.schedule_name.setText(row.schedule_title);
        // The two dates are shown as one string joined by " - ".
        String order_date = row.start_date + " - " + row.end_date;
        holder.schedule_date.setText(order_date);
        holder.status_icon.setImageResource(getIntResourceByName(row.CtrlImage));

        holder.row_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiData.isNetworkAvailable(context)) {
                    Intent intent = new Intent(context, ScheduleSites.class);
                    intent.putExtra("CompanyId", row.companyId);
                    intent.putExtra("ScheduleName", row.schedule_title);
                    // These values go through String.valueOf, so ScheduleSites receives them as
                    // String extras whatever their field types are.
                    intent.putExtra("CommandName", String.valueOf(row.commandName));
                    intent.putExtra("ListSites", String.valueOf(row.listSites));
                    intent.putExtra("CommandSysId", row.CommandSysId);
                    intent.putExtra("CommandParameters", String.valueOf(row.commandParameters));
                    intent.putExtra("CmdInstanceId", String.valueOf(row.CmdInstanceId));
                    intent.putExtra("Server", server);

                    ((Activity) context).startActivityForResult(intent, 100);
                } else {
                    Intent intent = new Intent(context, NoInternetConnection.class);
                    // CLEAR_TASK with NEW_TASK replaces the current task with the no-connection
                    // screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        holder.status_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, row.commandName, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public int getItemCount() {
        // No null check here, so the list passed to the constructor must not be null.
        return schedulesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView schedule_name, schedule_date;
        public ImageView status_icon, arrow_icon;
        public RelativeLayout row_section;

        public ViewHolder(View view) {
            super(view);
            row_section = view.findViewById(R.id.row_section);
            arrow_icon = view.findViewById(R.id.arrow_img);
            status_icon = view.findViewById(R.id.status_icon);
            schedule_name = view.findViewById(R.id.schedule_name_text_view);
            schedule_date = view.findViewById(R.id.schedule_date_and_time_text_view);
        }
    }
}
