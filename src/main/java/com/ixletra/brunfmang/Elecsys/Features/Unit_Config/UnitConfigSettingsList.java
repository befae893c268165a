package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;

/**
 * One channel's settings. The adapter and the slide-up menu edit the settings in place and record
 * each edited one in changedSettingsList. Leaving the screen hands both lists back to
 * UnitConfigChannelList as "settingsList" and "changedSettingsList", which soft-saves the changes.
 */
public class UnitConfigSettingsList extends AppCompatActivity {

    /**
     * Settings edited on this screen, once each. Filled by UnitConfigSettingsListAdapter and
     * UnitConfigSettingListSlideUpMenu.
     */
    public ArrayList<ChannelObjectSetting> changedSettingsList;
    private ArrayList<ChannelObjectSetting> settingsList;
    private RecyclerView recyclerView;
    private UnitConfigSettingsListAdapter mAdapter;
    private Context context;
    private String settingName;
    private String settingChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_config_settings_list);

        context = getApplicationContext();
        changedSettingsList = new ArrayList<>();

        // Get data from intent
        Intent intent = getIntent();
        settingName = intent.getStringExtra("SettingName");
        settingChannel = intent.getStringExtra("SettingChannel");
        settingsList = intent.getExtras().getParcelableArrayList("settingsList");

        setUpToolbar();
        setupAdapter();
    }

    private void setUpToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(settingName);
        toolbar.setSubtitle(settingChannel);
        setSupportActionBar(toolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_black);
        upArrow.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    private void setupAdapter(){
        RelativeLayout dark_screen_setting_list = findViewById(R.id.dark_screen_setting_list);
        RelativeLayout slide_up_layout_setting_list = findViewById(R.id.slide_up_layout_setting_list);
        mAdapter = new UnitConfigSettingsListAdapter(this, settingsList, dark_screen_setting_list, slide_up_layout_setting_list);

        recyclerView = findViewById(R.id.unit_config_settings_recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Called by the slide-up menu once it has changed a list setting, so its row shows the new
     * option.
     */
    public void settingClicked(){
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Back and the close icon both return the edited settings to the channel list.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("settingsList", settingsList);
        bundle.putParcelableArrayList("changedSettingsList", changedSettingsList);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
