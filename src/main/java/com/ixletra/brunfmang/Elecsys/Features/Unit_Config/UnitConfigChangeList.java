/*
 * An Activity that lists the settings passed in its launching Intent and hands them back as its
 * result. onCreate reads the extras first, then wires the buttons and toolbar, and finally binds
 * settingsList to a RecyclerView, so the steps must stay in that order. Both the return button and
 * the confirmed Send action go through returnNewInfo, which places settingsList, changedList and a
 * submit flag in a RESULT_OK intent and finishes; only Send sets that flag to true. The toolbar
 * close icon goes through onBackPressed, which finishes without setting a result, so the caller
 * receives the default RESULT_CANCELED.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class UnitConfigChangeList extends AppCompatActivity{

    private ArrayList<ChannelObjectSetting> settingsList;
    /**
     * Created empty in onCreate and returned as "changedSettingsList" in whatever state it has
     * when returnNewInfo runs.
     */
    public ArrayList<ChannelObjectSetting> changedList;
    private RecyclerView recyclerView;
    private Context context;
    private String unitName;
    /**
     * Becomes true only in the Send dialog's positive button, just before returnNewInfo reads it.
     */
    private boolean returnAndSubmit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.unit_config_change_list);

        changedList = new ArrayList<>();

        // Uses the application context rather than the Activity; setUpToolbar and setupAdapter
        // read this field, so it must be set before they run.
        context = getApplicationContext();
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.unitConfigProgressBar);

        //Prepare the layout
        prepareLayouts();
        //Set up buttons
        setUpButtons();
        //Set up toolbar
        setUpToolbar();
        //Set up Adapters
        setupAdapter();
    }

    /**
     * Must run before setUpToolbar and setupAdapter, because they use unitName, settingsList and
     * recyclerView set here.
     */
    private void prepareLayouts(){
        //1) Gets all the intents
        Intent intent = getIntent();
        // The launching Intent must carry extras with a "settingsList" entry; if it has no extras,
        // getExtras returns null and the next read throws.
        Bundle bundle = intent.getExtras();
        unitName  = intent.getStringExtra("UnitName");
        intent.getStringExtra("SettingChannel");
        // Rebuilt through ChannelObjectSetting.CREATOR, so the entries are new objects, not the
        // caller's instances.
        settingsList = bundle.getParcelableArrayList("settingsList");

        //2) Gets the layout
        recyclerView = (RecyclerView) findViewById(R.id.unit_config_change_recyclerView);
    }

    private void setUpButtons(){
        //Set up the return button
        ImageButton returnButton = (ImageButton) findViewById(R.id.return_imageButton);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnNewInfo();
            }
        });

        //Set up the accept button
        ImageButton updateButton = (ImageButton) findViewById(R.id.accept_imageButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UnitConfigChangeList.this);
                builder.setTitle("Send Pending Configuration")
                        .setMessage("Are you sure you want to send the pending configuration?");
                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Send info back.
                        returnAndSubmit = true;
                        returnNewInfo();
                        //Dismiss the popup
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Dismiss the popup
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so the dialog closes only through Send or Cancel, never by
                // tapping outside it or pressing back.
                builder.setCancelable(false);
                builder.create().show();
            }
        });

        ImageButton undoAllButton = (ImageButton) findViewById(R.id.undo_all_imageButton);
        // Both undo buttons are disabled and dimmed to 70% opacity, so they show but do not
        // respond to taps.
        undoAllButton.setEnabled(false);
        undoAllButton.setAlpha(0.7f);
        ImageButton undoOneButton = (ImageButton) findViewById(R.id.undo_one_imageButton);
        undoOneButton.setEnabled(false);
        undoOneButton.setAlpha(0.7f);


    }

    private void setUpToolbar(){
        //Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle("Configuration");
        // Needs unitName, which prepareLayouts has to set first; otherwise the subtitle is null.
        toolbar.setSubtitle(unitName);
        setSupportActionBar(toolbar);

        //1) Create close button
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_black);
        upArrow.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //Change status bar color
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    private void setupAdapter(){
        //We create an adapter
        UnitConfigChangeListAdapter adapter = new UnitConfigChangeListAdapter(this, settingsList);

        //Create the layout manager to show the list vertically
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    //Method to clean string from measurement units and convert it to number to compare
    private double getDoubleFromString(String value){
        double number = 0;
        //Separate string by white space
        String[] splitedValue = value.split("\\s+");

        //Convert value into number
        if(!Pattern.matches("[a-zA-Z]+", splitedValue[0])){
            number = Double.parseDouble(splitedValue[0]);
        }

        // Only a value split into exactly two tokens is checked, so "5 S extra" keeps its positive
        // sign.
        if(splitedValue.length == 2 && (splitedValue[1].equals("S") || splitedValue[1].equals("W"))){
            number = number * -1;
        }

        //If number is very small (below 0.0001) it sets it to 0
        if (Math.abs(number) < 0.0001)
            number = 0;

        //Returning the converted number
        return number;
    }

    /**
     * Both lists go into one Bundle under "settingsList" and "changedSettingsList", with the
     * submit flag added as a separate extra; the caller reads them after this Activity finishes.
     */
    public void returnNewInfo(){
        //Create intent
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("settingsList", settingsList);
        bundle.putParcelableArrayList("changedSettingsList", changedList);
        intent.putExtras(bundle);
        intent.putExtra("submit", returnAndSubmit);
        //Return them to the calling activity
        setResult(RESULT_OK, intent);
        finish();
    }
}
