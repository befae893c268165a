/*
 * Builds the daytime gauge grid: each list item becomes a column holding a label above an icon,
 * and the columns are split across at most two rows of three. onCreateViewHolder inflates the row
 * layout and captures the context and display density. onBindViewHolder later uses both to build
 * every column's views in code and to convert dp sizes to pixels. A row must therefore be created
 * before it is bound, which RecyclerView already guarantees.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.LGP;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.SiteData.ElementsListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class LGPDaytimeStatusAdapter extends RecyclerView.Adapter<LGPDaytimeStatusAdapter.ViewHolder> {

    private final List<ElementsListData> elementsListDaytime;
    private final int elementsListSize;
    private Context context;
    private float scale;

    public LGPDaytimeStatusAdapter(List<ElementsListData> elementsListDaytime) {
        this.elementsListDaytime = elementsListDaytime;
        // The size is read once here, so the row count and column ranges reflect the list as it
        // was when the adapter was built, not later additions or removals.
        this.elementsListSize = elementsListDaytime.size();
    }

    @NonNull
    @Override
    public LGPDaytimeStatusAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Set here rather than in the constructor because the adapter gets no Context until it is
        // asked to create a view; getValueInDp reads scale, so it is zero until the first row has
        // been created.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lgp_daytime_gauge_layout, parent, false);
        context = view.getContext();
        scale = context.getResources().getDisplayMetrics().density;

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final LGPDaytimeStatusAdapter.ViewHolder viewHolder, int position) {

        LinearLayout linearLayout;
        int child_count;
        int c = 0;

        // Row 0 covers indexes 0 to min(size, 3) - 1. Row 1 starts at index 3 and runs to the end
        // of the list, so with size 5 row 1 gets items 3 and 4, and with eight items row 1 gets
        // five columns.
        if (position == 0) {
            child_count = Math.min(elementsListSize, 3);

        } else {

            c = 3;
            child_count = elementsListSize;
        }

        // Recycled holders still carry the columns of their last bind, so they are cleared before
        // new ones are added.
        viewHolder.outer_layout.removeAllViews();

        int visible;
        int pad = getValueInDp(4);
        TextView label;
        ImageView img;

        // j indexes the data list, while k is the child position inside this row and restarts at
        // 0, so item 3 becomes the first column of row 1.
        for (int j = c, k = 0; j < child_count; j++, k++) {

            if (elementsListDaytime.get(j).enabled) {
                visible = View.VISIBLE;

            } else {
                // INVISIBLE, unlike GONE, keeps the column's space, so disabled gauges leave a gap
                // and the other columns do not shift.
                visible = View.INVISIBLE;
            }

            // TextView Layout Params
            label = new TextView(context);
            label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            label.setWidth(getValueInDp(85));
            label.setHeight(getValueInDp(45));
            label.setPadding(pad, pad, pad, pad);
            label.setGravity(Gravity.CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxLines(2);
            // An empty name shows a dash placeholder, so the fixed-height cell never looks blank.
            label.setText(elementsListDaytime.get(j).nameLabeltext.isEmpty() ? "-------" : elementsListDaytime.get(j).nameLabeltext);
            label.setVisibility(visible);

            // ImageView Layout Params
            img = new ImageView(context);
            img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            img.getLayoutParams().height = getValueInDp(65);
            img.getLayoutParams().width = getValueInDp(65);
            img.setPadding(pad, pad, pad, pad);
            img.setImageResource(elementsListDaytime.get(j).resId);
            img.setVisibility(visible);

            // LinearLayout Layout Params And Adding Views
            linearLayout = new LinearLayout(context);
            // Each column gets weight 33, so three columns share the row width about equally.
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 33));
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setVisibility(visible);
            linearLayout.addView(label, 0);
            linearLayout.addView(img, 1);
            viewHolder.outer_layout.addView(linearLayout, k);
        }
    }

    @Override
    public int getItemCount() {
        // There are two rows only when there are more than three items; an empty list still
        // reports one row, which binds with no columns.
        return elementsListSize > 3 ? 2 : 1;
    }

    private int getValueInDp(int size) {
        // Adding 0.5 before the cast rounds to the nearest pixel; at density 1.5, 85 dp gives
        // 127.5 + 0.5 = 128 px.
        return (int) (size * scale + 0.5f); // Converting dp to pixels
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout outer_layout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            outer_layout = itemView.findViewById(R.id.outer_layout);
        }
    }
}
