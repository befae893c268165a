/*
 * Loads one unit's channel configuration from the UnitConfig web API, shows it as a list of
 * channels, and lets the user revert, preview and send pending edits. onCreate reads the site from
 * the intent and starts getUnitInfo, which parses the GroupConfigs response into ChannelObject
 * entries with their ChannelObjectSetting lists. Channels whose GroupEnabled parent is "Node" go
 * behind a synthetic "Nodes" entry at the top, and channels with pending settings are recorded in
 * changedList. Edits come back through onActivityResult: softSaveInfo posts changed values to
 * UnitConfig/Save, alarmGroupSaveInfo posts alarm and group toggles, and hardSaveInfo posts to
 * UnitConfig/SendConfig and then finishes the activity with a result. The save tasks all read
 * unitId, which only a successful load sets, and changedList, whose size enables or disables the
 * four edit buttons.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own swipe-to-refresh listener, reloading everything through onRefresh, and as the
 * click listener for the restore-default and advanced-settings toolbar buttons, which onClick
 * tells apart by view id.
 */
public class UnitConfigChannelList extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    // Intent codes
    static final int EDIT_SETTINGS = 1;
    /**
     * Request codes checked in onActivityResult: EDIT_SETTINGS results replace the settings of
     * currentChannelObject, and CHANGE_SETTINGS results come back from the UnitConfigChangeList
     * preview started by the preview button.
     */
    static final int CHANGE_SETTINGS = 2;

    // Variables for retrieved info
    private String unitId;
    /**
     * The list the adapter displays; the adapter holds this same object, so it is cleared and
     * refilled in place and followed by notifyDataSetChanged rather than reassigned.
     */
    private ArrayList<ChannelObject> channelsList;
    /**
     * Filled during a load; index 0 is a synthetic "Nodes" entry whose channelNumber counts the
     * node channels after it, and the whole list is copied to the front of the displayed list.
     */
    private ArrayList<ChannelObject> nodeList;
    private ArrayList<ChannelObjectSetting> modifiedList;
    /**
     * Channels holding modified or pending settings, in the order they became changed; the last
     * one is what the revert-one button undoes, and a non-empty list enables the edit buttons.
     */
    private ArrayList<ChannelObject> changedList;
    /**
     * Settings to post on the next UnitConfig/Save call; softSaveInfo copies it when started, so
     * later clears or reassignments do not change a request already under way.
     */
    private ArrayList<ChannelObjectSetting> changedSettingsList;
    /**
     * Set through setCurrentChannelObject; an EDIT_SETTINGS result writes the returned settings
     * into this object, so it must be set before that result arrives.
     */
    private ChannelObject currentChannelObject;
    /**
     * Channel whose alarm and group flags alarmGroupSaveInfo posts, guided by alarmStateChange and
     * groupStateChange.
     */
    private ChannelObject alarmGroupChannelObject;

    // Variables for received data
    private boolean server;
    /**
     * Site id from the SITEID extra, used only in the load query; server, taken from ISPROD and
     * true when that extra is absent, is passed to every ApiData header call.
     */
    private String siteSysId;
    /**
     * Shown as the toolbar subtitle, passed to the change preview and appended to the message
     * returned after a successful send.
     */
    private String unitName;

    // local references
    private Context context;
    /**
     * Used by onRefresh to check the network; the load and save tasks use their own ApiData, while
     * updateApplicationType and restoreDefaultConfig replace this field before using it.
     */
    private ApiData apiData;

    // RecyclerView
    private RecyclerView recyclerView;
    /**
     * Null until the first load finishes, since setupAdapter runs only in that load's
     * onPostExecute.
     */
    private UnitConfigChannelListAdapter mAdapter;

    // Loading views
    private ProgressBar spinner;
    private SwipeRefreshLayout swipeLayout;
    /**
     * True only while a swipe-started load runs: it selects the swipe indicator instead of the
     * spinner and makes the load reuse the existing adapter instead of creating one.
     */
    private boolean isRefreshing = false;

    // Views
    private ImageButton saveChanges;
    private ImageButton revertAllButton;
    private ImageButton revertOneButton;
    private ImageButton viewChanges;
    private ImageButton restoreDefaultButton;
    private ImageButton advancedSettingsButton;
    /**
     * Both layouts are looked up in prepareAdvancedSettingsSlideInMenu, which must run before
     * showAdvancedSettingsMenu or hideFragmentContainer touches them.
     */
    private RelativeLayout slide_up_layout;
    private RelativeLayout dark_screen;
    /**
     * Application key, as a decimal string, mapped to its description in the order received; it is
     * replaced only by a load that returns applications, and a non-empty map makes the
     * advanced-settings button visible.
     */
    private HashMap<String, String> listApps = new LinkedHashMap<>();

    // Keep track of what is happening
    private boolean submit = false;
    /**
     * submit comes from the CHANGE_SETTINGS result; while it is true, a 200 response to
     * softSaveInfo or alarmGroupSaveInfo goes straight on to hardSaveInfo. The two state-change
     * flags tell alarmGroupSaveInfo which of the channel's flags to include.
     */
    private boolean alarmStateChange = false;
    private boolean groupStateChange = false;

    /**
     * The unit's current application id from a load, or the id picked in displayMessage, sent in
     * the UpdateApp query.
     */
    private String applicationId;

    /**
     * context, the lists and unitName are set before the setup calls because setUpToolbar reads
     * context and unitName, and setUpButtons ends in setButtonStates, which reads changedList.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unit_config_channel_list);

        // Application context used for toasts, intents, resources, animations and ApiData calls.
        context = getApplicationContext();

        // Get data from intent
        Intent intent = getIntent();
        siteSysId = intent.getStringExtra("SITEID");
        server = intent.getBooleanExtra("ISPROD", true);
        unitName = intent.getStringExtra("SITENAME");

        channelsList = new ArrayList<>();
        nodeList = new ArrayList<>();
        modifiedList = new ArrayList<>();
        changedList = new ArrayList<>();
        changedSettingsList = new ArrayList<>();

        apiData = new ApiData();

        spinner = findViewById(R.id.unitConfigProgressBar);
        setUpToolbar();
        prepareLayouts();
        setUpButtons();
        // With isRefreshing still false, this first load shows the spinner and creates the adapter
        // when done.
        new getUnitInfo().execute();
    }

    /**
     * Registers this activity for swipe refreshes and adds a vertical divider between list rows;
     * the adapter and layout manager are attached later by setupAdapter.
     */
    private void prepareLayouts(){
        swipeLayout = findViewById(R.id.unit_config_swipe_refresh_layout);
        swipeLayout.setOnRefreshListener(this);

        recyclerView = findViewById(R.id.unit_config_recyclerView);
        // Add divider to recyclerView
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(mDividerItemDecoration);

    }

    /**
     * Wires the preview, revert-one, revert-all and send buttons, then disables them because
     * changedList is still empty.
     */
    private void setUpButtons(){
        viewChanges = findViewById(R.id.preview_imageButton);
        viewChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flattens the changes for the preview: each modified channel adds one entry built
                // from true and its name, followed by its modified settings. With channel A
                // modified in setting x but not in y, and channel B unmodified, the list is [A
                // entry, x].
                ArrayList<ChannelObjectSetting> settingsList = new ArrayList<>();

                for (int i = 0; i < channelsList.size(); i++){
                    if(channelsList.get(i).isModified){
                        settingsList.add(new ChannelObjectSetting(true, channelsList.get(i).channelName));
                        for (int j = 0; j < channelsList.get(i).channelObjectSettingsList.size(); j++){
                            if (channelsList.get(i).channelObjectSettingsList.get(j).isModified){
                                settingsList.add(channelsList.get(i).channelObjectSettingsList.get(j));
                            }
                        }
                    }
                }

                Intent intent = new Intent(context, UnitConfigChangeList.class);
                intent.putExtra("UnitName", unitName);

                Bundle extras = new Bundle();
                extras.putParcelableArrayList("settingsList", settingsList);

                intent.putExtras(extras);
                // Handled in onActivityResult under CHANGE_SETTINGS; the button is only enabled
                // while changedList is non-empty.
                startActivityForResult(intent, CHANGE_SETTINGS);
            }
        });

        revertOneButton = findViewById(R.id.undo_one_imageButton);
        revertOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undoes the most recent changed channel; the button is only enabled when
                // changedList is non-empty, so the last index exists. Each modified setting steps
                // back one level: with value 7, oldValue 5 and originalOldValue 3 it ends with
                // value 5 and oldValue 3.
                ArrayList<ChannelObjectSetting> settingsList = changedList.get(changedList.size() - 1).channelObjectSettingsList;
                // Cleared first so the following post carries only this channel's restored
                // settings.
                changedSettingsList.clear();
                for (int i = 0; i < settingsList.size(); i++){
                    if (settingsList.get(i).isModified) {
                        settingsList.get(i).value = settingsList.get(i).oldValue;
                        settingsList.get(i).oldValue = settingsList.get(i).originalOldValue;
                        settingsList.get(i).isModified = false;
                        changedSettingsList.add(settingsList.get(i));
                    }
                }

                changedList.get(changedList.size() - 1).isModified = false;
                // Removing the entry makes the previous changed channel the next target for
                // revert-one.
                changedList.remove(changedList.size() - 1);
                mAdapter.notifyDataSetChanged();
                setButtonStates();
                // softSaveInfo copies changedSettingsList when started and posts the restored
                // values to UnitConfig/Save.
                new softSaveInfo().execute();
            }
        });

        revertAllButton = findViewById(R.id.undo_all_imageButton);
        revertAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetAll must run before changedList is cleared because it walks that list; the
                // save is started in between and copies the settings resetAll restored.
                resetAll();
                new softSaveInfo().execute();
                changedList.clear();
                mAdapter.notifyDataSetChanged();
                setButtonStates();
            }
        });

        saveChanges = findViewById(R.id.accept_imageButton);
        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send only posts an empty body to UnitConfig/SendConfig through hardSaveInfo;
                // local values reach the server separately through softSaveInfo.
                AlertDialog.Builder builder = new AlertDialog.Builder(UnitConfigChannelList.this);
                builder.setTitle("Send Pending Configuration")
                        .setMessage("Are you sure you want to send the pending configuration?")
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new hardSaveInfo().execute();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // Not cancelable, so the dialog only closes through Send or Cancel.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        setButtonStates();
    }

    /**
     * Sets the title, shows unitName as subtitle, uses a white-tinted close icon that acts as
     * back, and hooks up the restore-default and advanced-settings buttons.
     */
    private void setUpToolbar(){
        // Set Toolbar title
        Toolbar myToolbar = findViewById(R.id.toolbar);
        this.setTitle("Configuration");
        myToolbar.setSubtitle(unitName);
        setSupportActionBar(myToolbar);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_black);
        upArrow.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        myToolbar.setNavigationIcon(upArrow);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Declare the advanced settings buttons
        restoreDefaultButton = findViewById(R.id.restore_default_config_button);
        advancedSettingsButton = findViewById(R.id.advanced_settings);
        restoreDefaultButton.setOnClickListener(this);
        advancedSettingsButton.setOnClickListener(this);
        // Hidden until a load returns at least one application; getUnitInfo's onPostExecute
        // decides.
        advancedSettingsButton.setVisibility(View.GONE);
    }

    /**
     * Called once, after the first load; the adapter receives channelsList itself, which is why
     * later loads only notify it.
     */
    private void setupAdapter() {
        mAdapter = new UnitConfigChannelListAdapter(channelsList, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Public entry for toggling a channel's alarm or group flag; stores the channel and which
     * flags changed in fields that alarmGroupSaveInfo reads when it runs, then starts it.
     */
    public void updateAlarmAndGroupStatus(ChannelObject channel, boolean alarmChanged, boolean groupEnabledChanged){
        alarmGroupChannelObject = channel;
        alarmStateChange = alarmChanged;
        groupStateChange = groupEnabledChanged;
        new alarmGroupSaveInfo().execute();
    }

    @Override
    public void onRefresh() {
        // Refreshes only when a network is available; otherwise the refresh indicator is stopped.
        // channelsList, nodeList and changedList are emptied because the load appends to them.
        if (apiData.isNetworkAvailable(context)){
            // Set before the task starts so its onPreExecute shows the swipe indicator and its
            // onPostExecute reuses the adapter.
            isRefreshing = true;
            channelsList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            nodeList.clear();
            changedList.clear();
            new getUnitInfo().execute();
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * GETs the unit configuration, parses it in the background into loadedChannels, nodeList and
     * changedList, and appends loadedChannels to the displayed list on the main thread.
     */
    private class getUnitInfo extends AsyncTask<Void, Void, Void> {

        private ApiData apiData;
        /**
         * Kept apart from channelsList so the displayed list changes only in onPostExecute, on the
         * main thread.
         */
        private ArrayList<ChannelObject> loadedChannels = new ArrayList<>();
        private int statusCode;
        String line = "";
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
            if (isRefreshing){
                swipeLayout.setRefreshing(true);
            } else{
                spinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();

            // The query excludes node configs; node channels are still recognised below from their
            // GroupEnabled data.
            HttpGet get = apiData.genericRequestString("UnitConfig?SiteSysId=" + siteSysId + "&IncludeNodeConfigs=false");
            apiData.setRequestHeaderGet(context, server, get);

            InputStream stream = null;
            try {
                HttpResponse response = client.execute(get);
                HttpEntity responseEntity = response.getEntity();

                stream = responseEntity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

                // Lines are joined without separators; JSON allows this, since a string value
                // cannot contain a raw line break.
                while ((line = reader.readLine()) != null){
                    result += line;
                }

                    // Converting results to JSON object
                    JSONObject jsonResponse = new JSONObject(result);
                    // Stored on the activity; every later POST puts it in its query or body, so
                    // the saves depend on a load having succeeded.
                    unitId = jsonResponse.getString("UnitId").trim();

                    // Get values from GroupConfig JSONArray
                    JSONArray jsonArray = (JSONArray) jsonResponse.get("GroupConfigs");

                    if(jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject channelResponse = jsonArray.getJSONObject(i);
                            String channelName = channelResponse.getString("ParentGroup").trim();
                            // Starts at -100 and is overwritten in turn by GroupEnabled,
                            // AlarmEnabled and then each listed setting, so the channel ends with
                            // the last setting's number. With AlarmEnabled numbered 2 and settings
                            // numbered 4 and 5, the channel gets 5; with no settings and neither
                            // object present it stays -100.
                            int channelNumber = -100;
                            String groupItemSysId = null;
                            String alarmItemSysId = null;
                            boolean uiDPEndpointNode = false;

                            //Get  GroupEnabled Object
                            boolean gExists = false;
                            boolean groupEnabled = false;
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // so either leaves gExists false.
                            if(!channelResponse.isNull("GroupEnabled")){
                                gExists = true;
                                JSONObject groupEnabledJsonObject = channelResponse.getJSONObject("GroupEnabled");
                                // Only "1", "True" or "Yes", in any case, count as enabled; any
                                // other value, such as "0" or "On", gives false.
                                groupEnabled = groupEnabledJsonObject.getString("Value").equalsIgnoreCase("1") ||
                                        groupEnabledJsonObject.getString("Value").equalsIgnoreCase("True") ||
                                        groupEnabledJsonObject.getString("Value").equalsIgnoreCase("Yes");

                                // A channel is treated as a node only through GroupEnabled;
                                // without that object it is always a regular channel.
                                uiDPEndpointNode = groupEnabledJsonObject.getString("ParentGroup").equalsIgnoreCase("Node");
                                channelNumber = groupEnabledJsonObject.getInt("ChannelNumber");
                                groupItemSysId = groupEnabledJsonObject.getString("ItemSysId");
                            }
                            // get AlarmEnabled Object
                            boolean aExists = false;
                            boolean alarmEnabled = false;
                            if(!channelResponse.isNull("AlarmEnabled")){
                                aExists = true;
                                JSONObject alarmEnabledJsonObject = channelResponse.getJSONObject("AlarmEnabled");
                                alarmEnabled = alarmEnabledJsonObject.getString("Value").equalsIgnoreCase("1") ||
                                        alarmEnabledJsonObject.getString("Value").equalsIgnoreCase("True") ||
                                        alarmEnabledJsonObject.getString("Value").equalsIgnoreCase("Yes");
                                channelNumber = alarmEnabledJsonObject.getInt("ChannelNumber");
                                alarmItemSysId = alarmEnabledJsonObject.getString("ItemSysId");
                            }

                            // Settings
                            ArrayList<ChannelObjectSetting> settingsList = new ArrayList<>();
                            // getJSONArray throws when ListSettings is missing, which ends the
                            // whole parse in the catch below; channels parsed before that stay in
                            // loadedChannels and are still shown.
                            JSONArray listSettingsJsonArray = channelResponse.getJSONArray("ListSettings");
                            // The channel counts as pending when any one of its settings is
                            // pending.
                            boolean isPending = false;

                            for (int j = 0; j < listSettingsJsonArray.length(); j++){
                                JSONObject listSettingsJsonObject = listSettingsJsonArray.getJSONObject(j);
                                // Each setting keeps its own channel number; the running variable
                                // also feeds the ChannelObject built after the loop.
                                channelNumber = listSettingsJsonObject.getInt("ChannelNumber");
                                String label = listSettingsJsonObject.getString("Label");
                                String systemId = listSettingsJsonObject.getString("SystemId");
                                String itemSysId = listSettingsJsonObject.getString("ItemSysId");
                                String dataType = listSettingsJsonObject.getString("DataType");
                                String editLevel = listSettingsJsonObject.getString("EditLevel");
                                String parentGroup = listSettingsJsonObject.getString("ParentGroup");
                                String value = listSettingsJsonObject.getString("Value");
                                String oldValue = listSettingsJsonObject.getString("OldValue");
                                String owner = listSettingsJsonObject.getString("Owner");
                                boolean readOnly = listSettingsJsonObject.getBoolean("ReadOnly");
                                boolean pending = listSettingsJsonObject.getBoolean("Pending");

                                // A TreeMap orders options by key text, so "10" sorts before "2";
                                // a repeated key keeps the last option read.
                                TreeMap<String, String> listConfigOptions = new TreeMap<>();
                                if (!listSettingsJsonObject.isNull("ListConfigOptions")) {

                                    JSONArray listConfigOptionsJsonArray = listSettingsJsonObject.getJSONArray("ListConfigOptions");
                                    for (int k = 0; k < listConfigOptionsJsonArray.length(); k++) {
                                        JSONObject listConfigOptionsJsonOBject = listConfigOptionsJsonArray.getJSONObject(k);

                                        String optionValue = listConfigOptionsJsonOBject.getString("OptionValue");
                                        // For bit settings, "True" and "False" options in any case
                                        // become "1" and "0"; other option values pass through
                                        // unchanged.
                                        if(dataType.equalsIgnoreCase("bit")){
                                            if(optionValue.equalsIgnoreCase("True"))
                                                optionValue = "1";
                                            if(optionValue.equalsIgnoreCase("False"))
                                                optionValue = "0";
                                        }

                                        String optionDescription = listConfigOptionsJsonOBject.getString("OptionDescription");

                                        // Range options are keyed by description, with the value
                                        // as map value; every other type is keyed by option value.
                                        if(dataType.equalsIgnoreCase("range")){
                                            listConfigOptions.put(optionDescription, optionValue);
                                        } else {
                                            listConfigOptions.put(optionValue, optionDescription);
                                        }
                                    }
                                }
                                if (pending){
                                    isPending = true;
                                }
                                ChannelObjectSetting channelObjectSetting = new ChannelObjectSetting(channelName, label, systemId,
                                        itemSysId, dataType, parentGroup, value, oldValue, owner, readOnly,
                                        editLevel, listConfigOptions, pending, channelNumber);

                                settingsList.add(channelObjectSetting);
                            }

                            ChannelObject channelObject = new ChannelObject(channelName, gExists, groupEnabled, aExists, alarmEnabled, channelNumber, uiDPEndpointNode, settingsList, groupItemSysId, alarmItemSysId);

                            // The first node creates the "Nodes" entry with count 0 and each node
                            // adds 1, so three nodes give [Nodes(3), n1, n2, n3].
                            if (uiDPEndpointNode){
                                if(nodeList.isEmpty()){
                                    ChannelObject nodeObject = new ChannelObject(true);
                                    nodeObject.channelName = "Nodes";
                                    nodeObject.channelNumber = 0;
                                    nodeList.add(nodeObject);
                                }
                                nodeList.add(channelObject);
                                nodeList.get(0).channelNumber++;
                            } else {
                                loadedChannels.add(channelObject);
                            }
                            // Pending channels enter changedList in response order, so revert and
                            // preview can act on changes the server already holds as pending.
                            if (isPending){
                                changedList.add(channelObject);
                            }
                        }
                    }
                    // ListApplications and ApplicationId are required: a missing key throws and
                    // skips the node insertion below.
                    prepareListApplications((JSONArray) jsonResponse.get("ListApplications"), jsonResponse.getString("ApplicationId"));
                stream.close();
                // Inserting at indexes 0 to n-1 places the Nodes entry and its nodes ahead of all
                // other channels, in their parsed order.
                if(!nodeList.isEmpty()){
                    for (int i=0; i < nodeList.size(); i++){
                        loadedChannels.add(i, nodeList.get(i));
                    }
                }
            } catch (IOException | JSONException e) {
                // Failures are only logged; no message reaches the user, and whatever was parsed
                // is still shown.
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Appended here, on the main thread, after any clearing done by onRefresh.
            channelsList.addAll(loadedChannels);
            // A refresh only notifies the existing adapter, which already wraps channelsList; the
            // first load creates it.
            if (isRefreshing){
                swipeLayout.setRefreshing(false);
                isRefreshing = false;
                setButtonStates();
                mAdapter.notifyDataSetChanged();
            } else{
                spinner.setVisibility(View.GONE);
                setupAdapter();
                setButtonStates();
            }
            // Shown only when the load produced at least one application entry.
            advancedSettingsButton.setVisibility(listApps.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Posts the settings in changedSettingsList to UnitConfig/Save as ChannelNumber, ItemSysId and
     * Value items; when submit is set, a 200 response goes on to hardSaveInfo.
     */
    private class softSaveInfo extends AsyncTask<Void, Void, Void> {

        private ApiData apiData;
        private int statusCode;
        private ArrayList<ChannelObjectSetting> settingsToSave;
        String line = "";
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
            // onPreExecute runs inside execute(), so this copy reflects the list at the moment the
            // task starts.
            settingsToSave = new ArrayList<>(changedSettingsList);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();

            HttpPost post = apiData.genericPostRequest("UnitConfig/Save?UnitSysId=" + unitId);
            apiData.setRequestHeaderPost(context, server, post);

            try {
                JSONObject params = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // An empty list still posts {"UnitConfigItems":[]}.
                for (int i = 0; i < settingsToSave.size(); i++ ){
                    JSONObject unitSettingJsonObject = new JSONObject();
                    unitSettingJsonObject.put("ChannelNumber", settingsToSave.get(i).channelNumber);
                    unitSettingJsonObject.put("ItemSysId", settingsToSave.get(i).itemSysId);
                    unitSettingJsonObject.put("Value", settingsToSave.get(i).value);
                    jsonArray.put(unitSettingJsonObject);
                }
                params.put("UnitConfigItems", jsonArray);
                StringEntity entity = new StringEntity(params.toString(), HTTP.UTF_8);
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                // Stays 0 if building or sending the request throws, which ends in the error
                // toast.
                statusCode = response.getStatusLine().getStatusCode();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (statusCode == 200){
                if (submit){
                    new hardSaveInfo().execute();
                }
            } else {
                Toast.makeText(context, "There was an error saving data", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the alarm flag, the group flag or both of alarmGroupChannelObject to UnitConfig/Save
     * as "1" or "0", each with the channel's channelNumber; with neither change flag set the item
     * array is empty.
     */
    private class alarmGroupSaveInfo extends AsyncTask<Void, Void, Void> {

        private ApiData apiData;
        private int statusCode;
        String line = "";
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();

            HttpPost post = apiData.genericPostRequest("UnitConfig/Save?UnitSysId=" + unitId);
            apiData.setRequestHeaderPost(context, server, post);

            try {
                JSONObject params = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                if (alarmStateChange){
                    JSONObject unitSettingJsonObject = new JSONObject();
                    unitSettingJsonObject.put("ChannelNumber", alarmGroupChannelObject.channelNumber);
                    unitSettingJsonObject.put("ItemSysId", alarmGroupChannelObject.alarmEnabledItemSysId);
                    unitSettingJsonObject.put("Value", alarmGroupChannelObject.alarmEnabled ? "1" : "0");
                    jsonArray.put(unitSettingJsonObject);
                }
                if (groupStateChange){
                    JSONObject unitSettingJsonObject = new JSONObject();
                    unitSettingJsonObject.put("ChannelNumber", alarmGroupChannelObject.channelNumber);
                    unitSettingJsonObject.put("ItemSysId", alarmGroupChannelObject.groupEnabledItemSysId);
                    unitSettingJsonObject.put("Value", alarmGroupChannelObject.groupEnabled ? "1" : "0");
                    jsonArray.put(unitSettingJsonObject);
                }
                params.put("UnitConfigItems", jsonArray);
                // Unlike softSaveInfo, no charset is passed to the entity here.
                StringEntity entity = new StringEntity(params.toString());
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                statusCode = response.getStatusLine().getStatusCode();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Any status other than 200, including 0 after an exception, shows the error toast and
            // does not continue to hardSaveInfo.
            if (statusCode == 200){
                if (submit){
                    new hardSaveInfo().execute();
                }
            } else {
                Toast.makeText(context, "There was an error updating status", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts an empty JSON object to UnitConfig/SendConfig; on 200 it returns RESULT_OK with the
     * saved flag and a message to the caller and closes this screen.
     */
    private class hardSaveInfo extends AsyncTask<Void, Void, Void> {

        private ApiData apiData;
        private int statusCode;
        private String retrievedMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
            // Default prefix; a 200 response with a Message field replaces it, and onPostExecute
            // appends unitName directly after it.
            retrievedMessage = "New configuration settings sent for ";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();

            HttpPost post = apiData.genericPostRequest("UnitConfig/SendConfig?UnitSysId=" + unitId);
            apiData.setRequestHeaderPost(context, server, post);

            try {
                JSONObject jsonObject = new JSONObject();
                StringEntity entity = new StringEntity(jsonObject.toString());
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                HttpEntity responseEntity = response.getEntity();
                statusCode = response.getStatusLine().getStatusCode();

                // The body is parsed only on 200; if it is not JSON, the exception leaves the
                // default message, but statusCode is already 200, so the send still counts as
                // successful.
                if (statusCode == 200){
                    String responseString = EntityUtils.toString(responseEntity);
                    JSONObject responseJsonObject = new JSONObject(responseString);
                    if (responseJsonObject.has("Message")){
                        retrievedMessage = responseJsonObject.getString("Message").trim();
                    }
                }

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (statusCode == 200){
                Intent intent = new Intent();
                intent.putExtra("saved", true);
                intent.putExtra("message", retrievedMessage + unitName);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(context, "There was an error saving data", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Enables all four edit buttons at full opacity when changedList has entries, otherwise
     * disables them and dims them to 0.7.
     */
    private void setButtonStates(){
        if (changedList.size() > 0){
            revertAllButton.setEnabled(true);
            revertAllButton.setAlpha(1f);
            revertOneButton.setEnabled(true);
            revertOneButton.setAlpha(1f);
            viewChanges.setEnabled(true);
            viewChanges.setAlpha(1f);
            saveChanges.setEnabled(true);
            saveChanges.setAlpha(1f);
        } else {
            revertAllButton.setEnabled(false);
            revertAllButton.setAlpha(0.7f);
            revertOneButton.setEnabled(false);
            revertOneButton.setAlpha(0.7f);
            viewChanges.setEnabled(false);
            viewChanges.setAlpha(0.7f);
            saveChanges.setEnabled(false);
            saveChanges.setAlpha(0.7f);
        }
    }

    /**
     * Parses a coordinate such as "12.5 S": the first whitespace-separated token is the number,
     * unless it is letters only, which gives 0; a second token "S" or "W" negates it, so "12.5 S"
     * gives -12.5 and "12.5 N" gives 12.5. Magnitudes below 0.0001 become 0. A third token is
     * ignored because the hemisphere check needs exactly two tokens. A first token that is neither
     * numeric nor letters only, such as the empty token left by leading whitespace, makes
     * parseDouble throw NumberFormatException.
     */
    private double getDoubleFromString(String valueString){
        String parts[] = valueString.split("\\s+");
        double latLongValue = 0;
        if(!Pattern.matches("[a-zA-Z]+", parts[0] )){
            latLongValue = Double.parseDouble(parts[0]);
        }

        if (parts.length == 2){
            if (parts[1].equals("S") || parts[1].equals("W")){
                latLongValue *= -1;
            }
        }

        if(Math.abs(latLongValue) < (0.0001)){
            latLongValue = 0;
        }
        return latLongValue;
    }

    public ArrayList<ChannelObjectSetting> getModifiedList() {
        return modifiedList;
    }

    /**
     * Must be called before an EDIT_SETTINGS result is delivered, since that result is written
     * into this object.
     */
    public void setCurrentChannelObject(ChannelObject currentChannelObject) {
        this.currentChannelObject = currentChannelObject;
    }

    /**
     * EDIT_SETTINGS replaces one channel's settings and posts what changed. CHANGE_SETTINGS
     * rebuilds every changed channel from the preview's returned list, posts the returned settings
     * at their old values and may go on to send.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_SETTINGS){
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                // Replaces the field with the returned list, which the soft save below posts.
                changedSettingsList = extras.getParcelableArrayList("changedSettingsList");
                ArrayList<ChannelObjectSetting> settingsList = extras.getParcelableArrayList("settingsList");

                // An already changed channel is first removed at its first case-insensitive name
                // match, so if it stays changed it is re-added at the end and becomes the next
                // revert-one target.
                if (currentChannelObject.isModified){
                    for (int i = 0; i < changedList.size(); i++){
                        if (currentChannelObject.channelName.equalsIgnoreCase(changedList.get(i).channelName)){
                            changedList.remove(i);
                            break;
                        }
                    }
                }
                currentChannelObject.channelObjectSettingsList = settingsList;

                // Recomputed from the returned settings: the channel counts as changed, and is
                // added once, when at least one setting is modified.
                currentChannelObject.isModified = false;
                for (int i = 0; i < currentChannelObject.channelObjectSettingsList.size(); i++){
                    if (currentChannelObject.channelObjectSettingsList.get(i).isModified){
                        currentChannelObject.isModified = true;
                        changedList.add(currentChannelObject);
                        break;
                    }
                }

                mAdapter.notifyDataSetChanged();
                setButtonStates();
                // Posts only when the edit returned changed settings.
                if (changedSettingsList.size() > 0){
                    new softSaveInfo().execute();
                }
            }
        }
        if (requestCode == CHANGE_SETTINGS){
            if (resultCode == RESULT_OK) {

                Bundle extras = data.getExtras();

                ArrayList<ChannelObjectSetting> settingsList = extras.getParcelableArrayList("settingsList");
                // resetAll restores every changed channel locally and fills changedSettingsList,
                // which is then cleared and replaced by the returned list, so those restored
                // values are not posted.
                resetAll();
                changedSettingsList.clear();

                changedSettingsList = extras.getParcelableArrayList("changedSettingsList");
                submit = data.getBooleanExtra("submit", false);

                for (int i = 0; i < changedList.size(); i++){
                    for (int j = 0; j < settingsList.size(); j++){
                        // Entries flagged isHeading only group the preview list and are skipped.
                        if (settingsList.get(j).isHeading){
                            continue;
                        }
                        if (changedList.get(i).channelName.equalsIgnoreCase(settingsList.get(j).channelName)){
                            for (int k = 0; k < changedList.get(i).channelObjectSettingsList.size(); k++){
                                // Matches by channel name and label, both case-insensitive; the
                                // first matching label takes the returned value, oldValue and
                                // originalOldValue, and the channel is marked changed again.
                                if (changedList.get(i).channelObjectSettingsList.get(k).label.equalsIgnoreCase(settingsList.get(j).label)){
                                    changedList.get(i).channelObjectSettingsList.get(k).value = settingsList.get(j).value;
                                    changedList.get(i).channelObjectSettingsList.get(k).oldValue = settingsList.get(j).oldValue;
                                    changedList.get(i).channelObjectSettingsList.get(k).originalOldValue = settingsList.get(j).originalOldValue;
                                    changedList.get(i).channelObjectSettingsList.get(k).isModified = true;
                                    break;
                                }
                            }
                            changedList.get(i).isModified = true;
                        }
                    }
                }

                // Rescans from the start after each removal so index shifts never skip an entry:
                // [A changed, B not, C not] loses B on the first pass and C on the second, and the
                // third pass finds nothing.
                boolean remove = true;
                while (remove){
                    remove = false;
                    for (int i = 0; i < changedList.size(); i++){
                        if(!changedList.get(i).isModified){
                            changedList.remove(i);
                            remove = true;
                            break;
                        }
                    }
                }
            }
            // The list is refreshed for any result code of this request; settings are posted only
            // for RESULT_OK.
            mAdapter.notifyDataSetChanged();
            // Each returned setting is posted at its oldValue, so a setting with value 7 and
            // oldValue 5 is posted as 5, and softSaveInfo starts the send after a 200 when submit
            // is set. Without such a post, a set submit starts the send directly.
            if (resultCode == RESULT_OK && changedSettingsList.size() > 0){
                for (int i = 0; i < changedSettingsList.size(); i++){
                    changedSettingsList.get(i).value = changedSettingsList.get(i).oldValue;
                }
                new softSaveInfo().execute();
            } else if (submit) {
                new hardSaveInfo().execute();
            }
            setButtonStates();
        }
    }

    /**
     * Rolls back every modified setting of every channel in changedList by one level (value from
     * oldValue, oldValue from originalOldValue), collects those settings into changedSettingsList
     * and clears the channels' flags; callers clear or prune changedList themselves. The channel
     * flag is cleared inside the settings loop, so a channel with no settings keeps it.
     */
    private void resetAll() {
        changedSettingsList.clear();
        for (int i = 0; i < changedList.size(); i++){
            for (int j = 0; j < changedList.get(i).channelObjectSettingsList.size(); j++){
                if (changedList.get(i).channelObjectSettingsList.get(j).isModified) {
                    changedList.get(i).channelObjectSettingsList.get(j).value = changedList.get(i).channelObjectSettingsList.get(j).oldValue;
                    changedList.get(i).channelObjectSettingsList.get(j).oldValue = changedList.get(i).channelObjectSettingsList.get(j).originalOldValue;
                    changedList.get(i).channelObjectSettingsList.get(j).isModified = false;
                    changedSettingsList.add(changedList.get(i).channelObjectSettingsList.get(j));
                }
                changedList.get(i).isModified = false;
            }
        }
    }

    /**
     * Opens the advanced settings panel or starts the two-step restore confirmation; other views
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch(id) {
            case R.id.advanced_settings:
                prepareAdvancedSettingsSlideInMenu();
                showAdvancedSettingsMenu();
                break;
            case R.id.restore_default_config_button:
                displayMessage("restore", null);
                break;
        }
    }

    /**
     * Creates a new slide-up fragment on each opening with the current listApps, applicationId and
     * this activity; commitAllowingStateLoss lets the commit go through even after state has been
     * saved. Tapping the dark overlay closes the panel and re-enables the toolbar buttons.
     */
    private void prepareAdvancedSettingsSlideInMenu() {
        slide_up_layout = findViewById(R.id.slide_up_layout);
        dark_screen = findViewById(R.id.dark_screen);

        UnitConfigAdvancedSettingsListSlideUpMenu slideUpListApplications = new UnitConfigAdvancedSettingsListSlideUpMenu(
                context, dark_screen, slide_up_layout, listApps, applicationId, this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                slideUpListApplications).commitAllowingStateLoss();

        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFragmentContainer();
                enableDisableNavActions(true);
            }
        });
    }

    /**
     * Fades the overlay in over 500 ms, slides the panel up and disables the toolbar buttons until
     * the overlay is tapped, a dialog is declined or an application update finishes.
     */
    private void showAdvancedSettingsMenu() {
        dark_screen.setVisibility(View.VISIBLE);
        AlphaAnimation animation1 = new AlphaAnimation(0f, 1.0f);
        animation1.setDuration(500);
        animation1.setRepeatCount(0);
        animation1.setInterpolator(new AccelerateInterpolator());
        animation1.setRepeatMode(0);
        dark_screen.startAnimation(animation1);

        Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout.startAnimation(bottomUp);
        slide_up_layout.setVisibility(View.VISIBLE);

        enableDisableNavActions(false);
    }

    private void enableDisableNavActions(Boolean b){
        advancedSettingsButton.setEnabled(b);
        restoreDefaultButton.setEnabled(b);
    }

    /**
     * Starts the slide-down animation and hides the panel and overlay; it does not re-enable the
     * toolbar buttons, so callers do that.
     */
    private void hideFragmentContainer() {
        Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout.startAnimation(bottomUp);
        slide_up_layout.setVisibility(View.GONE);
        dark_screen.setVisibility(View.GONE);
    }

    /**
     * "restore" shows the restore text and, on Yes, opens a second dialog of type "warning", whose
     * Yes runs restoreDefaultConfig. Any other type shows the warning text, and a type other than
     * "warning" stores appId on Yes and runs updateApplicationType. No closes the dialog and
     * re-enables the toolbar buttons.
     */
    public void displayMessage(final String type, final String appId) {
        String stringTitle = (type.equals("restore")) ? getString(R.string.restore_title) : getString(R.string.warning_title);
        String stringMessage = (type.equals("restore")) ? getString(R.string.restore_message) : getString(R.string.warning_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(stringTitle)
                .setMessage(stringMessage)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(type.equals("restore")) {
                            displayMessage("warning", null);
                        } else if(type.equals("warning")) {
                            new restoreDefaultConfig().execute();
                        } else {
                            applicationId = appId;
                            new updateApplicationType().execute();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss(); enableDisableNavActions(true);
                    }
                });
        // Not cancelable, so only Yes or No close it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds listApps from the Key and Value fields and adopts appId, but only when the array is
     * non-empty; an empty array keeps the previous map and id. An integer key 3 is stored as "3",
     * a repeated key keeps its first position with the last description, and entries read before a
     * JSONException remain.
     */
    private void prepareListApplications(JSONArray jsonArrayListApplications, String appId) {
        if (jsonArrayListApplications.length() > 0){
            applicationId = appId;
            try {
                listApps = new LinkedHashMap<>();
                for (int i = 0; i < jsonArrayListApplications.length(); i++) {
                    JSONObject listConfigOptionsJsonOBject = jsonArrayListApplications.getJSONObject(i);
                    int optionValue = listConfigOptionsJsonOBject.getInt("Key");
                    String optionDescription = listConfigOptionsJsonOBject.getString("Value");
                    listApps.put(Integer.toString(optionValue), optionDescription);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to UnitConfig/UpdateApp with unitId and applicationId in the query and a one-entry
     * JSON body holding unitId. A 200 shows the success text and reloads through onRefresh, and
     * the toolbar buttons are re-enabled either way.
     */
    private class updateApplicationType extends AsyncTask<Void, Void, Void> {
        private Integer statusCode = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = apiData.genericPostRequest("UnitConfig/UpdateApp?UnitSysId=" + unitId + "&AppId=" + applicationId);
            apiData.setRequestHeaderPost(context, server, post);
            try {
                JSONObject jsonObject = new JSONObject();
                // JSONObject.put returns the same object, so the chained call serializes the
                // object after unitId is added.
                StringEntity entity = new StringEntity(jsonObject.put("", unitId).toString());
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);
                HttpResponse response = client.execute(post);
                statusCode = response.getStatusLine().getStatusCode();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String messageResponse = (statusCode.equals(200)) ? getString(R.string.advanced_settings_success) : getString(R.string.advanced_settings_error);
            Snackbar snack = Snackbar.make(findViewById(R.id.parent_layout), messageResponse, Snackbar.LENGTH_LONG);
            // Setting 5000 ms replaces the LENGTH_LONG duration given to make.
            int snackDurationMs = 5000;
            snack.setDuration(snackDurationMs);
            snack.show();
            if(statusCode == 200) {
                // onRefresh reloads only when the network is available; otherwise it just stops
                // the swipe indicator.
                onRefresh();
            }
            enableDisableNavActions(true);
        }
    }
    /**
     * Posts unitId to UnitConfig/resetConfig in a one-entry JSON body rather than in the query; a
     * 200 shows the success text and reloads, and any other status shows the error text.
     */
    private class restoreDefaultConfig extends AsyncTask<Void, Void, Void> {
        private Integer statusCode = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = apiData.genericPostRequest("UnitConfig/resetConfig");
            apiData.setRequestHeaderPost(context, server, post);
            try {
                JSONObject jsonObject = new JSONObject();
                StringEntity entity = new StringEntity(jsonObject.put("", unitId).toString());
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);
                HttpResponse response = client.execute(post);
                statusCode = response.getStatusLine().getStatusCode();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            String messageResponse = statusCode.equals(200) ? getString(R.string.restore_success) : getString(R.string.restore_error);
            Snackbar snack = Snackbar.make(findViewById(R.id.parent_layout), messageResponse, Snackbar.LENGTH_LONG);
            int snackDurationMs = 5000;
            snack.setDuration(snackDurationMs);
            snack.show();
            if(statusCode.equals(200)) {
                onRefresh();
            }
        }
    }
}
