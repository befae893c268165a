/*
 * Shows a side panel that lists chart color themes in a RecyclerView, marks the current theme and
 * hands the chosen theme to ChartActivity. The host must call setThemeList, setViews and
 * setParentChartActivity before the view is created, and may call setCurrentTheme then too,
 * because onCreateView builds the adapter from these values. ThemeListAdapter calls setNewTheme
 * when a row is tapped, which refreshes the list and closes the panel. Closing by a row tap or by
 * the close button always pushes currentTheme to the activity.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class ChartThemesSlideOutMenu extends Fragment {

    private RelativeLayout slide_up_layout;
    private RelativeLayout dark_screen1;
    private RelativeLayout slide_up_layout1;
    private RelativeLayout dark_screen;
    private Context context;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ThemeListAdapter mAdapter;

    private List<ThemeObject> themeList;
    private ChartActivity parentChartActivity;
    /**
     * This defaults to OCEAN_FRONT when setCurrentTheme is not called before the view is built.
     */
    private ThemeObject currentTheme = new ThemeObject(ThemeObject.Themes.OCEAN_FRONT);

    public ChartThemesSlideOutMenu(){
        //Empty constructor required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_themes_slide_out_menu, container, false);
        context = getContext();
        prepareCloseMenuBtn(view);

        recyclerView = (RecyclerView) view.findViewById(R.id.themesRecyclerView);
        prepareRecyclerSlideUp();
        return view;
    }

    public void setThemeList(List<ThemeObject> themeList){
        this.themeList = themeList;
    }

    public void setViews(RelativeLayout dark_screen1, RelativeLayout slide_up_layout1){
        this.dark_screen1 = dark_screen1;
        this.slide_up_layout1 = slide_up_layout1;
    }

    public void setParentChartActivity(ChartActivity parentChartActivity){
        this.parentChartActivity = parentChartActivity;
    }

    /**
     * This only changes the highlight if it is called before onCreateView, since the adapter keeps
     * the theme it was built with.
     */
    public void setCurrentTheme(ThemeObject currentTheme){this.currentTheme = currentTheme; }

    private void prepareRecyclerSlideUp(){
        // The adapter gets the shared list and the theme enum, not this ThemeObject, so it tracks
        // its highlight apart from this fragment.
        mAdapter = new ThemeListAdapter(themeList, this, currentTheme.theme);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
    }

    private void prepareCloseMenuBtn(final View view){
        ImageButton close_menu_btn = (ImageButton) view.findViewById(R.id.close_menu_btn);
        close_menu_btn.setColorFilter(Color.argb(0, 0, 0, 0));
        close_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideOutMenu(view);
            }
        });
    }
    /**
     * The view argument is not read, which lets setNewTheme pass null. This panel leaves with the
     * right_in animation rather than bottom_down.
     */
    private void closeSlideOutMenu(View view){
        dark_screen1.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.right_in);
        slide_up_layout1.startAnimation(animation);
        slide_up_layout1.setVisibility(View.GONE);
        //It needs to set the theme on the parent
        parentChartActivity.setNewTheme(currentTheme);
        parentChartActivity.showSideButtons();
    }

    /**
     * ThemeListAdapter calls this when a row is tapped, before the adapter updates its own
     * currentTheme. So the rebind here still shows the old highlight until the adapter's own
     * notifyDataSetChanged that follows. Closing then sends the new theme to the activity.
     */
    public void setNewTheme(ThemeObject currentTheme){
        this.currentTheme = currentTheme;
        //Reattach adapter and layout manager so every row is rebound
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter.notifyDataSetChanged();
        closeSlideOutMenu(null);
    }
}
