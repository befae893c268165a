/*
 * Shows one nighttime gauge per list item, filling the inflated layout's name label, icon and
 * value label. Each value label combines the item's value text with the entry at the same index in
 * a parallel list of extra strings. Disabled items have all three views collapsed.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.LGP;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.SiteData.ElementsListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.List;

public class LGPNighttimeStatusAdapter extends RecyclerView.Adapter<LGPNighttimeStatusAdapter.ViewHolder> {

    private final List<ElementsListData> elementsListNighttime;
    /**
     * Indexed by adapter position alongside the element list, so it needs at least as many entries
     * as the element list, or binding throws IndexOutOfBoundsException.
     */
    private final ArrayList<String> extraValueArr;
    private final int elementsListSize;

    public LGPNighttimeStatusAdapter(List<ElementsListData> elementsListNighttime, ArrayList<String> extraValueArr) {
        this.elementsListNighttime = elementsListNighttime;
        // The count is captured once, so getItemCount does not track later changes to the list.
        this.elementsListSize = elementsListNighttime.size();
        this.extraValueArr = extraValueArr;
    }

    @NonNull
    @Override
    public LGPNighttimeStatusAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lgp_nighttime_gauge_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final LGPNighttimeStatusAdapter.ViewHolder viewHolder, int position) {

        int visible;

        final ElementsListData elementsListData = elementsListNighttime.get(position);
        // An empty extra value shows a placeholder instead, so the second line of the label is
        // never blank.
        final String extraValue = extraValueArr.get(position).isEmpty() ? "--.--" : extraValueArr.get(position);
        // The value text and the extra value sit on two lines of one label; for example "12.5 V"
        // and "" give "12.5 V\n--.--".
        final String labelValue = elementsListData.valueLabelText + "\n" + extraValue;

        viewHolder.gauge_label.setText(elementsListData.nameLabeltext);
        viewHolder.gauge_img.setImageResource(elementsListData.resId);
        viewHolder.gauge_value_label.setText(labelValue);

        // GONE frees the space, unlike the daytime grid's INVISIBLE, so a disabled gauge takes no
        // room in its row.
        visible = elementsListData.enabled ? View.VISIBLE : View.GONE;

        viewHolder.gauge_label.setVisibility(visible);
        viewHolder.gauge_img.setVisibility(visible);
        viewHolder.gauge_value_label.setVisibility(visible);
    }

    @Override
    public int getItemCount() {
        return this.elementsListSize;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView gauge_label, gauge_value_label;
        ImageView gauge_img;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            gauge_label = itemView.findViewById(R.id.gauge_label);
            gauge_img = itemView.findViewById(R.id.gauge_img);
            gauge_value_label = itemView.findViewById(R.id.gauge_value_label);
        }
    }
}
