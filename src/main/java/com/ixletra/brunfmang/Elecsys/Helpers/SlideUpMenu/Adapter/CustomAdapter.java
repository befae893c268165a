/*
 * Feeds a list view with menu rows. Each SlideUpRowData in the list becomes a slide_up_row_item
 * view showing its command text and a drawable found by its image name. The constructor hands the
 * list to ArrayAdapter, which then supplies positions and getItem. getView inflates a row, binds
 * it through a ViewHolder and returns it.
 */
package com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class CustomAdapter extends ArrayAdapter<SlideUpRowData> {
    public CustomAdapter(Context context, List<SlideUpRowData> options) {
        super(context, R.layout.slide_up_row_item, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call. Passing false for attachToRoot leaves attaching the
        // returned view to the list view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.slide_up_row_item, parent, false);

        SlideUpRowData option = getItem(position);

        ViewHolder holder = new ViewHolder(view);
        holder.commandText.setText(option.commandText);
        // Resolve the drawable resource by its name
        Context context = holder.imageView.getContext();
        // getIdentifier gives 0 when no drawable has this name.
        int id = context.getResources().getIdentifier(option.imageName, "drawable", context.getPackageName());
        holder.imageView.setImageResource(id);

        return view;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView commandText;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            commandText = itemView.findViewById(R.id.command_text);
            imageView = itemView.findViewById(R.id.image_view);
        }
    }
}
