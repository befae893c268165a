/*
 * Binds ThemeObject entries to rows of the theme menu, each showing the theme name and five color
 * swatches, and highlights the row whose theme equals currentTheme. A tap passes that theme to the
 * owning ChartThemesSlideOutMenu, which rebinds the list and closes the panel. The adapter then
 * updates its own currentTheme and rebinds all rows so the highlight moves. The list is shared
 * with the fragment by reference and must be non-null, since getItemCount reads its size.
 */
package com.ixletra.brunfmang.Elecsys.Features.Charts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class ThemeListAdapter extends RecyclerView.Adapter<ThemeListAdapter.ViewHolder>{

    private final List<ThemeObject> themeList;
    private final ChartThemesSlideOutMenu masterContext;

    /**
     * This is kept as an enum value and compared with ==, so the highlight follows the theme kind,
     * not one ThemeObject instance.
     */
    private ThemeObject.Themes currentTheme;
    /**
     * Set from each newly inflated row and used in onBindViewHolder to resolve color resources.
     * RecyclerView creates a holder before it binds one, so it is set before use.
     */
    private Context context;

    public ThemeListAdapter(List<ThemeObject> themeList, ChartThemesSlideOutMenu masterContext, ThemeObject.Themes currentTheme) {
        this.themeList = themeList;
        this.masterContext = masterContext;
        this.currentTheme = currentTheme;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chart_themes_slide_out_menu_row, parent, false);
        context = v.getContext();

        ViewHolder vh = new ViewHolder(v); // pass the view to View Holder
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // set the data in items
        final ThemeObject themeObject = themeList.get(position);
        holder.themeName.setText(themeObject.getThemeName());
        // The getters are used as color resource ids and resolved through Resources.getColor.
        holder.backSection.setBackgroundColor(context.getResources().getColor(themeObject.getBackColor()));
        holder.dotSection.setBackgroundColor(context.getResources().getColor(themeObject.getDotColor()));
        holder.firstSection.setBackgroundColor(context.getResources().getColor(themeObject.getFirstGraphColor()));
        holder.secondSection.setBackgroundColor(context.getResources().getColor(themeObject.getSecondGraphColor()));
        holder.thirdSection.setBackgroundColor(context.getResources().getColor(themeObject.getThirdGraphColor()));

        // Both branches set the row background because holders are recycled. Without the
        // transparent branch, a reused row could keep an old highlight.
        if(themeObject.theme == currentTheme)
            holder.themeRow.setBackgroundColor(context.getResources().getColor(R.color.frame_background));
        else
            holder.themeRow.setBackgroundColor(Color.TRANSPARENT);

        // implement setOnClickListener event on item view.
        holder.rowSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from the bind, so the theme
                // matches where the row is now.
                ThemeObject clickedTheme = themeList.get(holder.getAdapterPosition());
                masterContext.setNewTheme(clickedTheme);
                // This is updated after the fragment call, and notifyDataSetChanged then rebinds
                // every row. The tapped theme's row gets frame_background and all others turn
                // transparent.
                currentTheme = clickedTheme.theme;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // count of list items returns number of items in list
        return themeList.size();
    }

    /**
     * Looks up each row's child views once per inflated row, so binding does not repeat
     * findViewById. themeRow carries the highlight and rowSection takes the tap.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // init the item view's
        public TextView themeName;
        public LinearLayout rowSection;
        public LinearLayout backSection;
        public LinearLayout dotSection;
        public LinearLayout firstSection;
        public LinearLayout secondSection;
        public LinearLayout thirdSection;
        public LinearLayout themeRow;

        public ViewHolder(View itemView) {
            super(itemView);
            themeRow = (LinearLayout) itemView.findViewById(R.id.themeRow);
            rowSection = (LinearLayout) itemView.findViewById(R.id.themeLayout);
            themeName = (TextView) itemView.findViewById(R.id.chartThemeName);
            backSection = (LinearLayout) itemView.findViewById(R.id.colorBack);
            dotSection =(LinearLayout) itemView.findViewById(R.id.colorDot);
            firstSection = (LinearLayout) itemView.findViewById(R.id.colorFrstGraph);
            secondSection = (LinearLayout) itemView.findViewById(R.id.colorScndGraph);
            thirdSection = (LinearLayout) itemView.findViewById(R.id.colorThrdGraph);
        }
    }
}
