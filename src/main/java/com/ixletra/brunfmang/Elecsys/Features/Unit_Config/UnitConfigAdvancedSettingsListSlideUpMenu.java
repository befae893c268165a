/*
 * Shows a slide-up list of choices from a map keyed "0", "1", "2" and so on, marking with a check
 * icon the entry whose key equals the current appId. Picking a different entry hides the menu and
 * its dark backdrop, then reports the chosen index to the parent list as an "advanced" message.
 * Data arrives only through the full constructor, and onCreate builds the adapter only when that
 * data exists.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Adapter.CustomAdapter;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UnitConfigAdvancedSettingsListSlideUpMenu extends ListFragment{

    private ArrayList<SlideUpRowData> slideUpMenuArayList = new ArrayList<SlideUpRowData>();

    private Context context;
    private RelativeLayout bkDark;
    private RelativeLayout menuLayout;
    private HashMap<String,String> listApps;
    private String appId;
    private UnitConfigChannelList parent;

    // Used when the framework re-creates the fragment (e.g. after rotation). Such an instance has
    // no data and stays empty; the host replaces it the next time the menu opens.
    public UnitConfigAdvancedSettingsListSlideUpMenu(){
    }

    /**
     * context, the two layouts and parent are used when a row is tapped, so this is the
     * constructor that gives a working menu.
     */
    public UnitConfigAdvancedSettingsListSlideUpMenu(Context context, RelativeLayout bkDark, RelativeLayout menuLayout, HashMap<String,String> listApps, String appId, UnitConfigChannelList parent){
        this.context = context;
        this.bkDark = bkDark;
        this.menuLayout = menuLayout;
        this.listApps = listApps;
        this.appId = appId;
        this.parent = parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Skipped for an instance built by the no-argument constructor, which leaves the list
        // without an adapter.
        if(listApps != null){
            prepareSlideUpContent();
        }
    }

    //On view (list) created
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        listView.setDivider(null);
        // Removing the divider and enabling the scroll bar must wait until the list view exists,
        // which is why it is done here and not in onCreate.
        listView.setVerticalScrollBarEnabled(true);
    }

    //Create the swipe up menu data
    private void prepareSlideUpContent(){
        String title;
        String icon;
        // Assumes the keys run from "0" to size minus one; a missing key gives a null title
        // because HashMap.get returns null. Example: listApps {"0": "A", "1": "B"} with appId "1"
        // yields row A with an empty circle icon and row B with a check icon.
        for(int i = 0; i < listApps.size(); i++){
            if(appId.equals(String.valueOf(i))){
                icon = "iconfinder_check_circle_326571";
            } else {
                icon = "iconfinder_check_circle_outline_blank_326565";
            }
            title = listApps.get(String.valueOf(i));
            slideUpMenuArayList.add(new SlideUpRowData(title, icon));
        }

        setListAdapter(new CustomAdapter(context, slideUpMenuArayList));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Tapping the row that is already selected does nothing; with appId "1", tapping position
        // 0 hides the menu and sends ("advanced", "0") to the parent.
        if(!appId.equals(String.valueOf(position))){
            hideSlideUpMenu();
            parent.displayMessage("advanced", String.valueOf(position));
        }
    }

    /**
     * Plays the slide-down animation on the menu and hides both the menu and the dark backdrop
     * behind it.
     */
    private void hideSlideUpMenu() {
        Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        menuLayout.startAnimation(slideDown);
        menuLayout.setVisibility(View.GONE);
        bkDark.setVisibility(View.GONE);
    }

}
