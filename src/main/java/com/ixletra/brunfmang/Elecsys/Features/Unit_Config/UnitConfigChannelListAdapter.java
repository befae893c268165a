/*
 * Displays channel rows and node rows of the unit configuration, each with group-visibility and
 * alarm toggles, lets top-node rows collapse or expand the rows below them, and opens a settings
 * screen for a tapped row. Rows with isNode use a separate layout as view type 1. The toggles
 * change the ChannelObject in place and report the change through
 * masterContext.updateAlarmAndGroupStatus. The top-node chevron changes the shown flag of the
 * following rows and refreshes each of them. Tapping any other row hands it to the master and
 * starts UnitConfigSettingsList for a result.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class UnitConfigChannelListAdapter extends RecyclerView.Adapter<UnitConfigChannelListAdapter.ViewHolder> {
    /**
     * Shared with the master; the shown, groupEnabled, alarmEnabled and isFlipped flags are
     * changed directly on these objects.
     */
    private List<ChannelObject> channelsList;
    private UnitConfigChannelList masterContext;
    /**
     * Captured in onCreateViewHolder and used in binding for drawables and colours.
     */
    private Context context;

    public UnitConfigChannelListAdapter(List<ChannelObject> channelsList, UnitConfigChannelList context) {

        this.channelsList = channelsList;
        this.masterContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView channelName, channelNumber;
        public ImageView settingIcon, groupIcon, alarmIcon;
        public RelativeLayout main_channel_row, channel_section;
        public LinearLayout unit_config_text_layout;

        public ViewHolder(View v) {
            super(v);
            this.main_channel_row = (RelativeLayout) v.findViewById(R.id.main_channel_row);
            this.channel_section = (RelativeLayout) v.findViewById(R.id.channel_section);
            this.unit_config_text_layout = (LinearLayout) v.findViewById(R.id.unit_config_text_layout);
            this.settingIcon = (ImageView) v.findViewById(R.id.unit_config_setting_icon);
            this.groupIcon = (ImageView) v.findViewById(R.id.unit_config_eye_icon);
            this.alarmIcon = (ImageView) v.findViewById(R.id.unit_config_alarm_icon);
            this.channelName = (TextView) v.findViewById(R.id.unit_config_channel_name_textView);
            this.channelNumber = (TextView) v.findViewById(R.id.unit_config_channel_number_textView);
        }
    }

    @Override
    public UnitConfigChannelListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the correct layout

        View v = null;
        switch (viewType) {
            // Case 0 is the plain channel row and case 1 is the node row, matching
            // getItemViewType.
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unit_config_row, parent, false);
                context = v.getContext();
                return new UnitConfigChannelListAdapter.ViewHolder(v);
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unit_config_row_sub1, parent, false);
                context = v.getContext();
                return new UnitConfigChannelListAdapter.ViewHolder(v);
        }
        return null;
    }

    //Part2: Bind the view: visibility/texts/onclick listeners will be handled here
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final ChannelObject row = channelsList.get(position);

        // Holders are recycled, so both branches must set the visibility of every view, not only
        // change it from the default.
        if (!row.getShown()) {//If node is not supposed to be shown, all of its views are hidden.
            holder.main_channel_row.setVisibility(View.GONE);
            holder.channel_section.setVisibility(View.GONE);
            holder.unit_config_text_layout.setVisibility(View.GONE);
            holder.settingIcon.setVisibility(View.GONE);
            holder.groupIcon.setVisibility(View.GONE);
            holder.alarmIcon.setVisibility(View.GONE);
            holder.channelName.setVisibility(View.GONE);
            holder.channelNumber.setVisibility(View.GONE);

        } else {
            holder.main_channel_row.setVisibility(View.VISIBLE);
            holder.channel_section.setVisibility(View.VISIBLE);
            holder.unit_config_text_layout.setVisibility(View.VISIBLE);
            holder.settingIcon.setVisibility(View.VISIBLE);
            holder.groupIcon.setVisibility(View.VISIBLE);
            holder.alarmIcon.setVisibility(View.VISIBLE);
            holder.channelName.setVisibility(View.VISIBLE);
            holder.channelNumber.setVisibility(View.VISIBLE);
        }
        holder.channelName.setText(row.channelName);
        // A channelNumber of -100 is shown as "Channel --" instead of a number.
        if (row.channelNumber != -100)
            holder.channelNumber.setText("Channel " + row.channelNumber);
        else holder.channelNumber.setText("Channel --");


        //Set Group Icon and ALARMICON
        if (!row.groupEnabledVisible) holder.groupIcon.setVisibility(View.GONE);
        else {
            // Rotation is reset because a recycled holder may come from a top-node row whose
            // chevron was turned 180 degrees.
            holder.groupIcon.setVisibility(View.VISIBLE);
            holder.groupIcon.setRotation(0);
            if (row.groupEnabled)
                holder.groupIcon.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.list_visible_hglt));
            else
                holder.groupIcon.setImageDrawable(
                        context.getResources().getDrawable(R.drawable.list_visible_dsbl));
            holder.groupIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning the group off also turns the alarm off when it was on, and flag then
                    // reports that the alarm changed too. Turning the group back on leaves the
                    // alarm off.
                    boolean flag = false;
                    if (row.groupEnabled) {
                        holder.groupIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_visible_dsbl));
                        row.groupEnabled = false;
                        if (row.alarmEnabled) {
                            row.alarmEnabled = false;
                            flag = true;
                            holder.alarmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_notification_dsbl));
                        }
                    } else {
                        holder.groupIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_visible_hglt));
                        row.groupEnabled = true;
                    }
                    // Group clicks pass true as the third argument; alarm clicks pass false there
                    // and always pass true as the second.
                    masterContext.updateAlarmAndGroupStatus(row, flag, true);
                }
            });
        }
        if (!row.alarmEnabledVisible) holder.alarmIcon.setVisibility(View.GONE);
        else {
            holder.alarmIcon.setVisibility(View.VISIBLE);
            if (row.alarmEnabled)
                holder.alarmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_notification_hglt));
            else
                holder.alarmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_notification_dsbl));
            // Toggles alarmEnabled and swaps the icon to match; the group state is left unchanged.
            holder.alarmIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row.alarmEnabled) {
                        holder.alarmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_notification_dsbl));
                        row.alarmEnabled = false;
                    }
                    else {
                        holder.alarmIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.list_notification_hglt));
                        row.alarmEnabled = true;
                    }
                    masterContext.updateAlarmAndGroupStatus(row, true, false);
                }
            });
        }


        //sets the background for a channel with unsaved changes.
        if (row.isModified)
            holder.main_channel_row.setBackgroundColor(context.getResources().getColor(R.color.configPending));
        else
            holder.main_channel_row.setBackgroundColor(context.getResources().getColor(R.color.white_color));

        //Set outlooks for topnodes.
        if (row.isTopNode) {

            // For top nodes the channelNumber field is shown as a node count, for example "3
            // Nodes", which replaces the "Channel" text set above.
            holder.channelNumber.setText(row.channelNumber + " Nodes");
            holder.settingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.map_node));
            holder.alarmIcon.setVisibility(View.GONE);
            holder.groupIcon.setVisibility(View.VISIBLE);
            // The group icon is reused as a chevron, and the listener set below replaces any group
            // toggle listener set earlier in this bind.
            holder.groupIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_chevron_down_grey600));
            // isFlipped true draws the chevron at 0 degrees and false draws it at 180.
            if (row.isFlipped) holder.groupIcon.setRotation(0);
            else holder.groupIcon.setRotation(180);
            holder.groupIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.isFlipped = !row.isFlipped;
                    // Walks forward from the row just below this top node; null marks the end of
                    // the list.
                    ChannelObject obj = position + 1 < channelsList.size() ? channelsList.get(position + 1) : null;
                    int count = 1;

                    // A visible or missing next row means collapse: each following isNode row is
                    // hidden until a non-node row is reached. Otherwise it expands and shows each
                    // following hidden row until it reaches one already shown. For example, with a
                    // top node at 2, nodes at 3 and 4 and a channel at 5, a collapse hides 3 and
                    // 4, calls notifyItemChanged for each, and stops at 5.
                    if (obj == null || obj.getShown()) {
                        while (obj != null && obj.isNode) {
                            obj.setShown(false);
                            notifyItemChanged(position + count++);
                            if (position + count < channelsList.size()) obj = channelsList.get(position + count);
                            else obj = null;
                        }
                        // The chevron is turned directly on the holder, because only the rows
                        // below are refreshed.
                        holder.groupIcon.setRotation(180);
                    } else {
                        while (obj != null && !obj.getShown()) {
                            obj.setShown(true);
                            notifyItemChanged(position + count++);
                            if (position + count < channelsList.size()) obj = channelsList.get(position + count);
                            else obj = null;
                        }
                        holder.groupIcon.setRotation(0);
                    }
                }
            });
        }
        
        // Node rows and top nodes get the node icon, and every other row gets the settings icon.
        if (row.isNode) {
            holder.settingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.map_node));
            Log.e("Info", "Node icon set for " + row.channelName);
        } else if (!row.isTopNode) holder.settingIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_unitconfig));

        // Only rows that are not top nodes open settings; top nodes clear the listener so a
        // recycled holder keeps no old one.
        if (!row.isTopNode) {
            holder.main_channel_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The master records which row is being edited before the settings activity
                    // starts.
                    masterContext.setCurrentChannelObject(row);
                    Intent intent = new Intent(masterContext, UnitConfigSettingsList.class);
                    Bundle bundle = new Bundle();
                    // The channel text is read back from the TextView, so it arrives as "Channel
                    // N" or "Channel --".
                    bundle.putParcelableArrayList("settingsList", row.channelObjectSettingsList);
                    intent.putExtra("SettingName", row.channelName);
                    intent.putExtra("SettingChannel", holder.channelNumber.getText().toString());
                    intent.putExtras(bundle);
                    // The result comes back to the master under the EDIT_SETTINGS request code.
                    masterContext.startActivityForResult(intent, UnitConfigChannelList.EDIT_SETTINGS);
                }
            });
        } else holder.main_channel_row.setOnClickListener(null);
    }

    @Override
    public int getItemViewType(int position) {
        ChannelObject c = channelsList.get(position);
        // Node rows map to layout type 1 and all others to type 0.
        if (c.isNode)
            return 1;
        return 0;
    }

    @Override
    public int getItemCount() {
        return channelsList.size();
    }
}
