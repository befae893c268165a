/*
 * Lists the option labels of the slide-up menu, one row each, and hands the tapped label to the
 * owning menu fragment's settingClicked. That method matches the label against the setting's
 * listOptions values, ignoring case.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;

public class UnitConfigSettingListSlideUpMenuAdapter extends RecyclerView.Adapter<UnitConfigSettingListSlideUpMenuAdapter.ViewHolder> {
    /**
     * Labels in the order the menu supplies them, taken from its option map's values.
     */
    private ArrayList<String> settingList;
    private UnitConfigSettingListSlideUpMenu masterContext;

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView listSettingText;
        public RelativeLayout rowSection;
        public ViewHolder(View v){
            super(v);
            this.listSettingText = (TextView) v.findViewById(R.id.list_setting_name);
            this.rowSection = (RelativeLayout) v.findViewById(R.id.row_section);
        }
    }


    public UnitConfigSettingListSlideUpMenuAdapter(ArrayList<String> list, UnitConfigSettingListSlideUpMenu context) {
        super();
        this.settingList = list;
        masterContext = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.unit_config_setting_list_slide_up_menu_row, parent, false);
        v.getContext();
        return new UnitConfigSettingListSlideUpMenuAdapter.ViewHolder(v);
    }

    //Part2: Bind the view: visibility/texts/onclick listeners will be handled here
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The label is captured per bind so that the listener sends the label of this row.
        final String row = settingList.get(position);
        holder.listSettingText.setText(row);

        holder.rowSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu fragment closes itself, applies the matching option to the setting and
                // records the change.
                masterContext.settingClicked(row);
            }});
    }

    @Override
    public int getItemCount() {
        return settingList.size();
    }
}
