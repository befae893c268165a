/*
 * Fills each ListView row with one channel's name and value from a list of ChannelsAlertListData.
 * It inflates channel_alert_list_layout only when there is no recycled row, and otherwise reuses a
 * holder stored in the row's tag.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixletra.brunfmang.Elecsys.Data.SiteData.ChannelsAlertListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class ListViewAlertChannelsAdapter extends ArrayAdapter<ChannelsAlertListData> implements View.OnClickListener{

    /**
     * Keeps the two text views of one inflated row, so a reused row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView tvChannelName;
        TextView tvChannelValue;
    }

    public ListViewAlertChannelsAdapter(Context context, List<ChannelsAlertListData> data) {
        super(context, R.layout.channel_alert_list_layout, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListViewAlertChannelsAdapter.ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // is attached with setTag; otherwise the holder set here earlier is read back.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.channel_alert_list_layout, parent, false);
            viewHolder.tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
            viewHolder.tvChannelValue = (TextView) convertView.findViewById(R.id.tvChannelValue);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The item is read after either branch, so a recycled row always gets this position's
        // text.
        ChannelsAlertListData item = getItem(position);
        viewHolder.tvChannelName.setText(item.channelName);
        viewHolder.tvChannelValue.setText(item.channelValue);

        return convertView;
    }

    @Override
    public void onClick(View v) {
    }
}
