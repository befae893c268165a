/*
 * Shows a bottom sheet where the user picks the bar, line or pie chart type for ChartActivity. The
 * host passes in the dim overlay and the sliding panel through setViews, and the activity through
 * setParentChartActivity. Both must be set before any tap, because every path goes through the
 * same close routine. That routine hides the overlay, starts the bottom_down animation on the
 * panel, hides the panel and asks the activity to show its side buttons again.
 */
package com.ixletra.brunfmang.Elecsys.Features.Charts;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.watchdogpc.R;

public class ChartChartsSlideUpMenu extends Fragment {

    /**
     * Overlay and panel belong to the host layout and are not inflated here; they stay null until
     * setViews is called.
     */
    private RelativeLayout dark_screen1;
    private RelativeLayout slide_up_layout1;
    private Context context;

    private ChartActivity parentChartActivity;

    /**
     * The framework needs a no-argument constructor to recreate the fragment; a recreated instance
     * has null fields until the setters run again.
     */
    public ChartChartsSlideUpMenu(){
        //Empty constructor required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_charts_slide_up_menu, container, false);
        context = getContext();
        prepareCloseMenuBtn(view);
        prepareChartSelection(view);
        return view;
    }

    public void setViews(RelativeLayout dark_screen1, RelativeLayout slide_up_layout1){
        this.dark_screen1 = dark_screen1;
        this.slide_up_layout1 = slide_up_layout1;
    }

    public void setParentChartActivity(ChartActivity parentChartActivity){
        this.parentChartActivity = parentChartActivity;
    }

    private void prepareCloseMenuBtn(final View view){
        ImageButton close_menu_btn = (ImageButton) view.findViewById(R.id.close_menu_btn);
        // The filter color has alpha zero, so it lays no visible tint over the icon.
        close_menu_btn.setColorFilter(Color.argb(0, 0, 0, 0));
        close_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideUpMenuCharts(view);
            }
        });
    }
    /**
     * The view argument is not read; the overlay and panel come from the fields set by setViews.
     */
    private void closeSlideUpMenuCharts(View view){
        dark_screen1.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout1.startAnimation(animation);
        slide_up_layout1.setVisibility(View.GONE);
        parentChartActivity.showSideButtons();
    }

    private void prepareChartSelection(final View view){
        RelativeLayout barChartLayout = (RelativeLayout) view.findViewById(R.id.bar_chart_layout);
        barChartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is sent first and the menu closes after. Picking the type that is
                // already shown is not filtered here, so it is still sent to the activity.
                parentChartActivity.setNewChartType(ChartActivity.ChartType.BAR);
                closeSlideUpMenuCharts(view);
            }
        });

        RelativeLayout lineChartLayout = (RelativeLayout) view.findViewById(R.id.line_chart_layout);
        lineChartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentChartActivity.setNewChartType(ChartActivity.ChartType.LINE);
                closeSlideUpMenuCharts(view);
            }
        });

        RelativeLayout pieChartLayout = (RelativeLayout) view.findViewById(R.id.pie_chart_layout);
        pieChartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentChartActivity.setNewChartType(ChartActivity.ChartType.PIE);
                closeSlideUpMenuCharts(view);
            }
        });
    }
}
