package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Slide-up list of one setting's option labels. setData must be called before the view is created,
 * because prepareRecyclerSlideUp reads settingsList. setViews and setMasterActivity must be called
 * before the first click.
 */
public class UnitConfigSettingListSlideUpMenu extends Fragment{

    private UnitConfigSettingsList unitConfigsettingsList = null;
    private TreeMap<String, String> settingsList;
    private RecyclerView recyclerView;
    private Context context;
    private ChannelObjectSetting channelObjectSetting;
    private RelativeLayout dark_screen1, slide_up_layout1;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.unit_config_setting_list_slide_up_menu, container, false);
        context = getContext();

        prepareCloseMenuBtn(v);

        recyclerView = v.findViewById(R.id.unit_config_setting_list_RecyclerView);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        // The list height is 40% of the screen height; for example, 2000 px gives 800 px. The
        // multiplication runs first in integer math, so 1999 gives 799.
        recyclerView.getLayoutParams().height = displayMetrics.heightPixels * 40 / 100;

        prepareRecyclerSlideUp();

        return v;
    }

    //Sets the ChannelObjectSetting currently opened and the options to list in the slide-up menu.
    public void setData(ChannelObjectSetting childObjSetting, TreeMap<String, String> childObjectSettingsList) {
        this.channelObjectSetting = childObjSetting;
        this.settingsList = childObjectSettingsList;
    }

    //Sets the layout elements that are hidden when the menu closes.
    public void setViews(RelativeLayout darkScreen, RelativeLayout slideUpLayout) {
        this.dark_screen1 = darkScreen;
        this.slide_up_layout1 = slideUpLayout;
    }

    //Lets Setting List Slide up Menu know about it's master class. This is important for referencing,
    //so we can retrieve and set needed data, such as settings list(UnitConfigSettingsList) and
    // which specific changes were made(ChannelObjectSetting).
    public void setMasterActivity(UnitConfigSettingsList master) {
        this.unitConfigsettingsList = master;
    }

    //This method is activated when you press the setting.
    //Setting will be changed based on the following:
    // ---- Not Changed:
    //      - old value will be set to the current value.
    //      - setting will be mark as modified.
    // ---- Modified:
    //      - If the new value picked is the same as the oldValue, oldValue is reset to the
    //      original old value and the setting is marked as unmodified.
    //        ( As in you've changed a setting and then changed it back to its original value)
    //      Otherwise the setting remains modified.
    // In both cases the value is then set to the newly picked value.
    public void settingClicked(String name) {
        closeSlideUpMenu(null);
        // The adapter hands back a label, so the key is found by matching labels ignoring case,
        // and the first match wins. If no label matches, nothing changes but the menu still
        // closes.
        for (Map.Entry<String, String> entry : channelObjectSetting.listOptions.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                if(!channelObjectSetting.isModified){
                    channelObjectSetting.oldValue = channelObjectSetting.value;
                    channelObjectSetting.isModified = true;
                }
                else if(channelObjectSetting.oldValue.equalsIgnoreCase(entry.getKey())){
                    channelObjectSetting.oldValue = channelObjectSetting.originalOldValue;
                    channelObjectSetting.isModified = false;
                }
                channelObjectSetting.value = entry.getKey();
                unitConfigsettingsList.settingClicked();
                // Entries are de-duplicated by label, ignoring case, so repeated edits keep a
                // single entry. A setting that was reverted stays in the list.
                addToChangedList(channelObjectSetting);
                break;
            }
        }
    }

    private void addToChangedList(ChannelObjectSetting channelObjectSetting) {
        boolean flag = true;
        for(int x = 0; x < unitConfigsettingsList.changedSettingsList.size(); x++){
            if(channelObjectSetting.label.equalsIgnoreCase(unitConfigsettingsList.changedSettingsList.get(x).label)){
                flag = false;
                break;
            }
        }
        if(flag) unitConfigsettingsList.changedSettingsList.add(channelObjectSetting);
    }

    private void prepareRecyclerSlideUp(){
        // Options are listed in the map's key order, and each row shows only its label.
        Collection<String> c = settingsList.values();
        ArrayList<String> list = new ArrayList<String>(c);
        UnitConfigSettingListSlideUpMenuAdapter mAdapter = new UnitConfigSettingListSlideUpMenuAdapter(list, this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
    }

    private void prepareCloseMenuBtn(final View v){
        ImageButton close = v.findViewById(R.id.close_setting_list_btn);
        close.setColorFilter(Color.argb(0, 0, 0, 0));
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeSlideUpMenu(v);
            }
        });
    }

    /**
     * v is ignored, and settingClicked passes null. The overlay hides at once, and the panel is
     * set GONE right after its slide-down animation starts.
     */
    private void closeSlideUpMenu(View v){
        dark_screen1.setVisibility(View.GONE);
        Animation slide_down = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout1.startAnimation(slide_down);
        slide_up_layout1.setVisibility(View.GONE);
    }

    private double getDoubleFromString(String s) {
        String[] parts = s.split("\\s+");
        double val = 0;
        if (!Pattern.matches("[a-zA-Z]+", parts[0]))
            val = Double.parseDouble(parts[0]);
        if (parts.length == 2) {
            if (parts[1].equals("S") || parts[1].equals("W")) val *= -1;
        }
        return val;
    }

}
