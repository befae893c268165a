/*
 * Shows the pending setting changes as a list of channel heading rows, each followed by change
 * rows that give the setting label with its old and new value, and lets the user discard a change
 * with its trash button. getItemViewType gives type 1 to heading rows and type 2 to every other
 * row, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in. A
 * discard adds the row to the master's changedList and removes it from the shared settingsList,
 * taking its heading too when that heading is left with no rows. The master is told through
 * returnNewInfo once the list is empty. The context captured in onCreateViewHolder is read during
 * binding, so a bind relies on a holder having been created first.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;
import java.util.regex.Pattern;

public class UnitConfigChangeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor keeps the caller's list reference, so the removals made by trash clicks also
     * change the caller's list.
     */
    public List<ChannelObjectSetting> settingsList;
    /**
     * Owner of the list; it receives discarded rows in changedList and a returnNewInfo call when
     * nothing is left.
     */
    private UnitConfigChangeList master;

    public class ChangeViewHolder extends RecyclerView.ViewHolder {
        public TextView original, changed, settingName;
        public ImageButton buttonTrash;
        public ImageView arrow;

        public ChangeViewHolder(View v) {
            super(v);
            this.buttonTrash = (ImageButton) v.findViewById(R.id.unit_config_trashcan);
            this.original = (TextView) v.findViewById(R.id.unit_config_changes_setting_original);
            this.changed = (TextView) v.findViewById(R.id.unit_config_changes_setting_new);
            this.settingName = (TextView) v.findViewById(R.id.unit_config_changes_setting_name);
            this.arrow = (ImageView) v.findViewById(R.id.change_arrow);
        }
    }

    public class HeadingViewHolder extends RecyclerView.ViewHolder {
        public TextView headingText;

        public HeadingViewHolder(View v) {
            super(v);
            this.headingText = (TextView) v.findViewById(R.id.unit_config_changes_heading);
        }

    }

    public UnitConfigChangeListAdapter(UnitConfigChangeList m, List<ChannelObjectSetting> settingsList) {
        this.settingsList = settingsList;
        master = m;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the correct layout
        View v;
        switch (viewType) {
            // These view type numbers must match the values returned by getItemViewType.
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unit_config_changes_heading_row, parent, false);
                // Kept so that onBindViewHolder can look up the arrow tint colour.
                context = v.getContext();
                return new UnitConfigChangeListAdapter.HeadingViewHolder(v);
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.unit_config_changes_row, parent, false);
                context = v.getContext();
                return new UnitConfigChangeListAdapter.ChangeViewHolder(v);
        }
        return null;


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final ChannelObjectSetting row = settingsList.get(position);

        if (row.isHeading) {
            HeadingViewHolder hold = (HeadingViewHolder) holder;
            hold.headingText.setText(row.channelName);
        } else {
            final ChangeViewHolder hold = (ChangeViewHolder) holder;
            hold.settingName.setText(row.label);
            // Looks up display labels in listOptions, keyed by the stored value; the dataType
            // switch below sets both texts again.
            hold.original.setText(row.listOptions.get(row.oldValue));
            hold.changed.setText(row.listOptions.get(row.value));
            hold.arrow.setColorFilter(context.getResources().getColor(R.color.backyard_dotColor), PorterDuff.Mode.SRC_ATOP);

            hold.buttonTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The discarded row is recorded in the master before it leaves the list.
                    master.changedList.add(row);
                    //condition handles the removal of headings - Both before and after two small conditions (size 0 and heading condition)
                    if (settingsList.get(position - 1).isHeading && (settingsList.size() == position + 1 || settingsList.get(position + 1).isHeading)) {
                        settingsList.remove(position);
                        settingsList.remove(position - 1);
                    } else settingsList.remove(position);
                    // An empty list means every change was discarded, so the master is told to
                    // take over.
                    if (settingsList.size() == 0) master.returnNewInfo();
                    // A full refresh rebinds every row, so each listener captures its new position
                    // after the shift.
                    notifyDataSetChanged();
                }
            });


            switch (row.dataType) {
                case "list":
                case "bit":
                    hold.original.setText(row.listOptions.get(row.oldValue));
                    hold.changed.setText(row.listOptions.get(row.value));
                    break;

                // These types show the raw stored strings with no option lookup.
                case "string":
                case "int":
                case "float":
                case "range":
                case "shunt":
                    hold.original.setText(row.oldValue);
                    hold.changed.setText(row.value);
                    break;
                case "checkbox":
                    // Only the new value is read; the old state is shown as its opposite, so a
                    // value of "1" shows Unchecked → Checked.
                    if (row.value.equalsIgnoreCase("1")) {//0 for unchecked, 1 for checked
                        hold.original.setText("Unchecked");
                        hold.changed.setText("Checked");
                    } else {
                        hold.original.setText("Checked");
                        hold.changed.setText("Unchecked");
                    }
                    break;

            }
        }
    }

    /**
     * Takes the first whitespace-separated token as a number unless it is made of letters only,
     * and negates it when a second token is "S" or "W". A parse failure, or a magnitude under
     * 0.0001, gives 0. For example, "12.5 S" gives -12.5 and "abc" gives 0.
     */
    private double getDoubleFromString(String s) {
        String[] parts = s.split("\\s+");
        double val = 0;
        if (!Pattern.matches("[a-zA-Z]+", parts[0])) {
            try {
                val = Double.parseDouble(parts[0]);
            } catch (Exception e) {

            }
        }
        if (parts.length == 2) {
            if (parts[1].equals("S") || parts[1].equals("W")) val *= -1;
        }
        if (Math.abs(val) < 0.0001) val = 0.0;
        return val;
    }

    @Override
    public int getItemViewType(int position) {
        ChannelObjectSetting s = settingsList.get(position);
        if(s.isHeading) return 1;
        else return 2;
    }

    @Override
    public int getItemCount() {
        return settingsList.size();
    }
}
