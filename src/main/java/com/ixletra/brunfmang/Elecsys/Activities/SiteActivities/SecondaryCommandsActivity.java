/*
 * Shows the parameters of one site command as a form, asks for Schedule or Run Now when the
 * command can be scheduled, and checks the form before passing it to the adapter's setFormData.
 * onCreate starts a getSiteCommands background fetch of the site's commands. The task picks the
 * command whose SystemId equals the one passed in, turns its parameters into rows, and posts them
 * on the main thread into secondaryCommandsList, the one list every adapter instance is given. A
 * radio choice clears that list, builds a new adapter and fetches again with a filter type. The
 * send menu item runs runValidation over the adapter's JSON rows, which keeps isValidationPass and
 * errorMessageTexts in step as the failing row ids and their messages.
 */
package com.ixletra.brunfmang.Elecsys.Activities.SiteActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.SecondaryCommandsAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.TwoStringsArray;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.SecondaryCommandsListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves the close button and both radio buttons, branching on the view id.
 */
public class SecondaryCommandsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so each new instance of this activity replaces the instance and tracker held here.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    private ApiData apiData;
    private Context context;
    /**
     * Read from the ISPROD extra (default true) and passed to every fetch and every adapter built
     * here.
     */
    private Boolean isProduction;
    /**
     * Stays null until a fetch finds the matching command; onPostExecute compares it null-safely
     * for that reason.
     */
    private Boolean isSchedulable;
    private String commandName;
    private String commSystemId;
    private String siteId;
    private String token;
    /**
     * Final and shared: each adapter made in setupAdapter wraps this same list, so clearing it and
     * posting new rows is enough to refill whichever adapter is current.
     */
    private final List<SecondaryCommandsListData> secondaryCommandsList= new ArrayList<>();
    /**
     * Replaced on every radio choice, so any caller must read it again rather than keep an old
     * reference.
     */
    private SecondaryCommandsAdapter mAdapter;
    private RecyclerView recyclerView;
    private ProgressBar spinner;
    private RelativeLayout main_parent;
    private RelativeLayout screen;
    private RelativeLayout insertNumberSection;
    private RadioGroup schedule_run_now_section;
    private RadioButton schedule_btn;
    private RadioButton run_now_btn;
    private TextView makeSelectionTextView;
    /**
     * Holds only the most recent fetch task started from onCreate or a radio choice.
     */
    private AsyncTask getSiteCommands;
    /**
     * Gates the send action: set by either radio button, or by onPostExecute when the first fetch
     * finds a command that can't be scheduled.
     */
    private Boolean hasSelected= false;
    /**
     * Set in onCreateOptionsMenu; enabled and shown only by onPostExecute, and hidden again by
     * turnOffSendMenuItem.
     */
    private MenuItem sendMenuItem;

    /**
     * Despite its name, holds the SystemIds of rows that currently fail a check; an empty list is
     * what lets the form go to setFormData.
     */
    public List<String> isValidationPass= new ArrayList<>();
    /**
     * Pairs each failing SystemId with its message; runValidation adds, replaces and removes
     * entries alongside isValidationPass so both lists name the same rows.
     */
    public List<TwoStringsArray> errorMessageTexts= new ArrayList<>();

    //region [ Activity ]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.site_secondary_commands_layout);

        apiData = new ApiData();
        context= getApplicationContext();
        Intent intent = getIntent();

        // Get Brf Data
        isProduction= intent.getBooleanExtra("ISPROD",true);
        // commSystemId selects the command inside the fetched SiteCommands array; siteId and token
        // are copied onto every row built from it.
        commSystemId= intent.getStringExtra("ITEMSYSID");
        commandName= intent.getStringExtra("COMMANDNAME");
        String siteName= intent.getStringExtra("SITENAME");
        siteId= intent.getStringExtra("SITEID");
        token= intent.getStringExtra("TOKEN");

        // Google Analytics
        analytics = GoogleAnalytics.getInstance(this);
        // The dispatch period is in seconds, so queued hits are sent about every thirty minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName("Site - Secondary Command - " + commandName);
        // One screen-view hit per creation, named after the command.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // set Access Views
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        ImageButton closeBtn= (ImageButton)findViewById(R.id.closeBtn);
        // Handled in onClick, where it hides the number-entry section and the soft keyboard.
        closeBtn.setOnClickListener(this);

        // Setup Recyclerview Adapter
        setupAdapter(false);

        // Shown in onPreExecute and hidden in onPostExecute of each fetch.
        spinner=(ProgressBar)findViewById(R.id.progressBar1);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Status Bar Color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version guard.
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.colorAccentDark));
        }

        // Exit Button
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_white);
        // The close icon on the toolbar acts as back, finishing the screen through onBackPressed.
        toolbar.setNavigationIcon(upArrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Title & Subtitle
        getSupportActionBar().setTitle(commandName);
        // Title is the command name; subtitle is the site name from the SITENAME extra.
        getSupportActionBar().setSubtitle(siteName);

        // Get Site Commands
        main_parent= (RelativeLayout)findViewById(R.id.main_parent);
        // Looked up under the appcompat id; onClick hides it together with the number-entry
        // section.
        screen= (RelativeLayout)findViewById(androidx.appcompat.R.id.screen);

        // Only hidden here, by the close button in onClick.
        insertNumberSection= (RelativeLayout)findViewById(R.id.insert_number_section);
        makeSelectionTextView= (TextView)findViewById(R.id.textView2);

        // The first fetch uses type "none". It learns isSchedulable, which decides in onPostExecute
        // whether the Schedule/Run Now choice is shown. It adds no parameter rows for a schedulable
        // command; a command that can't be scheduled runs now, so it gets its RunNow and All rows
        // (a parameterless command its single row).
        if(apiData.isNetworkAvailable(context)) {
            getSiteCommands= new getSiteCommands("none").execute();
        }else{
            // Offline, no fetch runs, so onPostExecute never enables the send item and the list
            // stays empty.
            Snackbar mySnackbar = Snackbar.make(main_parent,"No Internet Connection", Snackbar.LENGTH_LONG);
            ViewGroup mView = (ViewGroup) mySnackbar.getView();
            mView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
            mySnackbar.show();
        }

        schedule_run_now_section= (RadioGroup)findViewById(R.id.radio_group_section);
        schedule_btn= (RadioButton)findViewById(R.id.schedule_radio_btn);
        run_now_btn= (RadioButton)findViewById(R.id.run_now_radio_btn);

        // The radio listeners are attached only when online; offline, tapping them runs no fetch.
        if(apiData.isNetworkAvailable(context)) {
            schedule_btn.setOnClickListener(this);
            run_now_btn.setOnClickListener(this);
        }else{
            Snackbar mySnackbar = Snackbar.make(main_parent,"No Internet Connection", Snackbar.LENGTH_LONG);
            ViewGroup mView = (ViewGroup) mySnackbar.getView();
            mView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
            mySnackbar.show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.just_send_icon, menu);
        // The send item starts disabled so nothing is validated before the first fetch has filled
        // the form.
        sendMenuItem= menu.findItem(R.id.send_form);
        sendMenuItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The network is checked before anything else, so offline every menu item only raises the
        // alert.
        if(apiData.isNetworkAvailable(context)) {
            if (item.getItemId() == R.id.send_form) {
                try {
                    // Without a Schedule/Run Now choice (or a command that can't be scheduled)
                    // there are no rows to check.
                    if (hasSelected) {
                        // runValidation edits isValidationPass and errorMessageTexts in place;
                        // they are never cleared, so a row fixed since the last tap is removed and
                        // a still-bad row keeps a single entry.
                        runValidation(mAdapter.getDataFromArray());

                        // Empty means every row passed each check that applied to it.
                        if (isValidationPass.size() == 0) {
                            mAdapter.setFormData();
                        } else {
                            // The adapter gets both lists so it can mark the failing rows with
                            // their messages.
                            mAdapter.notifyErrorMessaging(isValidationPass, errorMessageTexts);
                            showValidationErrorSnackBar();
                        }
                    } else {
                        Snackbar mySnackbar = Snackbar.make(main_parent, "Please make a selection", Snackbar.LENGTH_LONG);
                        ViewGroup mView = (ViewGroup) mySnackbar.getView();
                        mView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                        mySnackbar.show();
                    }

                } catch (JSONException | ParseException e) {
                    // Parse failures from the JSON rows or date fields are only logged; the form
                    // is neither sent nor marked.
                    e.printStackTrace();
                }
            }
        }else{
            Snackbar mySnackbar = Snackbar.make(main_parent,"No Internet Connection", Snackbar.LENGTH_LONG);
            ViewGroup mView = (ViewGroup) mySnackbar.getView();
            mView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
            mySnackbar.show();
        }

        // Falls through to the default handling for every item, including send.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // Hides the number-entry overlay and any open keyboard; the form itself is kept.
            case R.id.closeBtn:
                insertNumberSection.setVisibility(View.GONE);
                screen.setVisibility(View.GONE);

                // The keyboard is hidden through whichever view has focus; with no focused view
                // there is nothing to hide.
                View view = this.getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;

            case R.id.schedule_radio_btn:
                // Both radios are disabled until onPostExecute of the new fetch re-enables them,
                // so a second tap can't start an overlapping fetch.
                schedule_btn.setClickable(false);
                run_now_btn.setClickable(false);
                makeSelectionTextView.setVisibility(View.GONE);
                hasSelected= true;
                // Cleared before the new adapter and fetch so rows from the earlier choice don't
                // stay alongside the new ones.
                secondaryCommandsList.clear();
                // Setup Recyclerview Adapter
                setupAdapter(true);
                // Schedule keeps only schedulable commands' parameters whose ParameterType is
                // Schedule or All.
                getSiteCommands= new getSiteCommands("Schedule").execute();
                recyclerView.setVisibility(View.VISIBLE);
                break;

            case R.id.run_now_radio_btn:
                // Same steps as Schedule, but with a non-schedule adapter and the Manual filter,
                // which keeps RunNow and All parameters.
                schedule_btn.setClickable(false);
                run_now_btn.setClickable(false);
                makeSelectionTextView.setVisibility(View.GONE);
                hasSelected= true;
                secondaryCommandsList.clear();
                // Setup Recyclerview Adapter
                setupAdapter(false);
                getSiteCommands= new getSiteCommands("Manual").execute();
                recyclerView.setVisibility(View.VISIBLE);
                break;

        }
    }
    //endregion

    //region [ Set Recyclerview Adapter ]
    private void setupAdapter(Boolean isSchedule){

        // isSchedule is passed through to the adapter. It is true for the Schedule choice, and
        // false for the initial load and Run Now.
        mAdapter = new SecondaryCommandsAdapter(secondaryCommandsList, isProduction, commandName, isSchedule, SecondaryCommandsActivity.this);

        // A fresh layout manager is made with each adapter, since this runs again on every radio
        // choice.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

    }
    //endregion

    public void turnOffSendMenuItem(){
        // Both disabled and hidden, so the menu can't trigger validation again until a later fetch
        // turns it back on.
        sendMenuItem.setEnabled(false);
        sendMenuItem.setVisible(false);
    }

    //region [ Validation Functions ]
    public void runValidation(JSONArray getFormParams) throws JSONException, ParseException {
        // The first validation's bounds live outside the row loop; they are written at index 0 of
        // a two-entry Validations array and read at index 1 of the same row.
        String firstValidationStringCompareTo=null;
        String firstValidationStringOperation=null;
        String secondValidationStringOperation;
        String secondValidationStringCompareTo;

        // Each element is one form row with SystemId, Value, IsRequired, ControlType and
        // Validations keys; rows are checked in order and each may add, replace or clear its own
        // entry.
        for(int j=0; j<getFormParams.length(); j++){
            JSONObject dataBlah = getFormParams.getJSONObject(j);
            // The single row of a command without parameters has no Validations to check.
            if(!dataBlah.has("Validations")) continue;

            // Required Field Validations
            if(dataBlah.getBoolean("IsRequired") && dataBlah.getString("Value").trim().isEmpty()){
                // A new failure appends to both lists; a row already failing keeps its place and
                // only has its message replaced.
                if(!isValidationPass.contains(dataBlah.getString("SystemId"))){
                    isValidationPass.add(dataBlah.getString("SystemId"));
                    TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), "This field is required.");
                    errorMessageTexts.add(movie);
                }else{
                    // Walks indexes up to isValidationPass.size() into errorMessageTexts, which
                    // relies on both lists holding one entry per failing row.
                    for(int h=0; h<isValidationPass.size(); h++){
                        if(dataBlah.getString("SystemId").equals(errorMessageTexts.get(h).firstString)){
                            TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), "This field is required.");
                            errorMessageTexts.set(h, movie);
                        }
                    }

                }

            }else if(dataBlah.getJSONArray("Validations").length()==0){
                // get returns Object, so this calls List.remove(Object) and drops the id by value,
                // not by index.
                isValidationPass.remove(dataBlah.get("SystemId"));
                refreshErrorMessageTextsArray(dataBlah.getString("SystemId"));

            // Function & Reference Validations
            }else if(dataBlah.getJSONArray("Validations").length()==1){

                // A single validation is either a Function against the current date or time, or a
                // Reference to another row.
                for(int i=0; i<dataBlah.getJSONArray("Validations").length(); i++){

                    JSONObject validationsData= dataBlah.getJSONArray("Validations").getJSONObject(i);
                    String compareToData= validationsData.getString("CompareTo");
                    String operationData= validationsData.getString("Operation");
                    String validationType= validationsData.getString("ValidationType");
                    String valueDta= dataBlah.getString("Value");
                    String controlType= dataBlah.getString("ControlType");

                    switch (validationType) {
                        case "Function":
                            // Only the getdate() function is checked; any other CompareTo leaves
                            // the row's state as it was.
                            if (compareToData.equals("getdate()")) {
                                // Time controls compare hours and minutes with now; every other
                                // control type is parsed as a MM/dd/yyyy date.
                                if (!(controlType.equals("time") ? compareWithCurrentTime(valueDta, operationData) : compareWithCurrentDate(valueDta, operationData))) {
                                    if(!isValidationPass.contains(dataBlah.getString("SystemId"))){
                                        isValidationPass.add(dataBlah.getString("SystemId"));
                                        // The message names the reference as current, for example
                                        // "Date must be greater than current date."
                                        TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage(
                                                "current", operationData, controlType));
                                        errorMessageTexts.add(movie);
                                    }else{
                                        for(int h=0; h<isValidationPass.size(); h++){
                                            if(dataBlah.getString("SystemId").equals(errorMessageTexts.get(h).firstString)){
                                                TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage(
                                                        "current", operationData, controlType));
                                                errorMessageTexts.set(h, movie);
                                            }
                                        }

                                    }
                                } else {
                                    // Passing this check removes any earlier entry for the row
                                    // from both lists.
                                    isValidationPass.remove(dataBlah.get("SystemId"));
                                    refreshErrorMessageTextsArray(dataBlah.getString("SystemId"));
                                }
                            }
                            break;

                        case "Reference":
                            // The other row is found by the CompareTo SystemId among the same form
                            // rows, and its value is parsed with this row's date or time format.
                            if (!compareWithOtherObject(valueDta, compareToData, operationData, getFormParams, controlType)) {
                                if(!isValidationPass.contains(dataBlah.getString("SystemId"))){
                                    isValidationPass.add(dataBlah.getString("SystemId"));
                                    // The message names the reference as start, for example "Time
                                    // must be greater than start time."
                                    TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage(
                                            "start", operationData, controlType));
                                    errorMessageTexts.add(movie);
                                }else{
                                    for(int h=0; h<isValidationPass.size(); h++){
                                        if(dataBlah.getString("SystemId").equals(errorMessageTexts.get(h).firstString)){
                                            TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage(
                                                    "start", operationData, controlType));
                                            errorMessageTexts.set(h, movie);
                                        }
                                    }

                                }
                            } else {
                                isValidationPass.remove(dataBlah.get("SystemId"));
                                refreshErrorMessageTextsArray(dataBlah.getString("SystemId"));
                            }
                            break;

                    }

                }

            // Absolute Validations
            }else if (dataBlah.getJSONArray("Validations").length()==2){

                // Two validations describe a range: the first gives the lower or upper bound and
                // its operator, the second the other bound.
                for(int i=0; i<dataBlah.getJSONArray("Validations").length(); i++){

                    JSONObject validationsData= dataBlah.getJSONArray("Validations").getJSONObject(i);
                    String validationType= validationsData.getString("ValidationType");
                    String valueDta= dataBlah.getString("Value");

                    // Nothing is checked at index 0; the pair is judged once both bounds are
                    // known.
                    if(i==0){
                        firstValidationStringCompareTo= validationsData.getString("CompareTo");
                        firstValidationStringOperation= validationsData.getString("Operation");

                    }else if(i==1){
                        secondValidationStringCompareTo= validationsData.getString("CompareTo");
                        secondValidationStringOperation= validationsData.getString("Operation");

                        // Only Absolute ranges are checked, and only for int or string controls;
                        // other types leave the row unchanged.
                        if("Absolute".equals(validationType)){
                            // For int controls the value itself is tested against the range.
                            if (dataBlah.getString("ControlType").equals("int")) {
                                if (!compareWithGivenValue(firstValidationStringCompareTo, secondValidationStringCompareTo, valueDta, firstValidationStringOperation, secondValidationStringOperation)) {
                                    if(!isValidationPass.contains(dataBlah.getString("SystemId"))){
                                        isValidationPass.add(dataBlah.getString("SystemId"));
                                        TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage(
                                                firstValidationStringCompareTo, secondValidationStringCompareTo, firstValidationStringOperation, secondValidationStringOperation));
                                        errorMessageTexts.add(movie);
                                    }else{
                                        for(int h=0; h<isValidationPass.size(); h++){
                                            if(dataBlah.getString("SystemId").equals(errorMessageTexts.get(h).firstString)){
                                                TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage(
                                                        firstValidationStringCompareTo, secondValidationStringCompareTo, firstValidationStringOperation, secondValidationStringOperation));
                                                errorMessageTexts.set(h, movie);
                                            }
                                        }

                                    }
                                } else {
                                    isValidationPass.remove(dataBlah.get("SystemId"));
                                    refreshErrorMessageTextsArray(dataBlah.getString("SystemId"));
                                }

                            } else if (dataBlah.getString("ControlType").equals("string")) {
                                // For strings the length is tested: a Value of "abcd" is passed as
                                // "4", so bounds 2 and 10 with ">" and "<" pass.
                                if (!compareWithGivenValue(firstValidationStringCompareTo, secondValidationStringCompareTo, String.valueOf(valueDta.length()), firstValidationStringOperation, secondValidationStringOperation)) {
                                    if(!isValidationPass.contains(dataBlah.getString("SystemId"))){
                                        isValidationPass.add(dataBlah.getString("SystemId"));
                                        TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(),getErrorMessageStringValue(
                                                firstValidationStringCompareTo, secondValidationStringCompareTo, firstValidationStringOperation, secondValidationStringOperation));
                                        errorMessageTexts.add(movie);
                                    }else{
                                        for(int h=0; h<isValidationPass.size(); h++){
                                            if(dataBlah.getString("SystemId").equals(errorMessageTexts.get(h).firstString)){
                                                TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(),getErrorMessageStringValue(
                                                        firstValidationStringCompareTo, secondValidationStringCompareTo, firstValidationStringOperation, secondValidationStringOperation));
                                                errorMessageTexts.set(h, movie);
                                            }
                                        }

                                    }
                                } else {
                                    isValidationPass.remove(dataBlah.get("SystemId"));
                                    refreshErrorMessageTextsArray(dataBlah.getString("SystemId"));
                                }

                            }
                        }
                    }
                }

            }

            // This runs after the checks above, so for a dropdownlist row its outcome settles
            // whether the row ends up failing.
            if(dataBlah.getString("ControlType").equals("dropdownlist")){
                // A Value of -1 means no option has been chosen.
                if (dataBlah.getString("Value").equals("-1")) {
                    if (!isValidationPass.contains(dataBlah.getString("SystemId"))) {
                        isValidationPass.add(dataBlah.getString("SystemId"));
                        TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage());
                        errorMessageTexts.add(movie);
                    } else {
                        for (int h = 0; h < isValidationPass.size(); h++) {
                            if (dataBlah.getString("SystemId").equals(errorMessageTexts.get(h).firstString)) {
                                TwoStringsArray movie = new TwoStringsArray(dataBlah.getString("SystemId").toString(), getErrorMessage());
                                errorMessageTexts.set(h, movie);
                            }
                        }

                    }
                } else {
                    isValidationPass.remove(dataBlah.get("SystemId"));
                    refreshErrorMessageTextsArray(dataBlah.getString("SystemId"));
                }
            }

        }

    }

    private void refreshErrorMessageTextsArray(String systemId){
        // Removes by index when the first string matches the SystemId.
        for (int i=0; i<errorMessageTexts.size(); i++){
            if(systemId.equals(errorMessageTexts.get(i).firstString)){
                errorMessageTexts.remove(i);
            }
        }
    }

    private String getErrorMessageStringValue(String compareToLeft, String compareToRight, String operationLeft, String operationRight){
        String errorMessage = null;

        // Only the four paired operator orders get text; they are the only pairs for which
        // compareWithGivenValue can fail, so no null reaches a failing row from here.
        if(operationLeft.equals(">") && operationRight.equals("<")) {
            errorMessage= "Text length must be greater than " + compareToLeft + " characters, and less than " + compareToRight + " characters.";
        }else if(operationLeft.equals(">=") && operationRight.equals("<=")){
            errorMessage= "Text length must be greater than or equal to " + compareToLeft + " characters, and less than or equal to " + compareToRight + " characters.";
        }else if(operationLeft.equals("<") && operationRight.equals(">")){
            errorMessage= "Text length must be less than " + compareToLeft + " characters, and greater than " + compareToRight + " characters.";
        }else if(operationLeft.equals("<=") && operationRight.equals(">=")){
            errorMessage= "Text length must be less than or equal to " + compareToLeft + " characters, and greater than or equal to " + compareToRight + " characters.";
        }

        return errorMessage;
    }

    /**
     * Same four pairs as the length message, worded for numeric values.
     */
    private String getErrorMessage(String compareToLeft, String compareToRight, String operationLeft, String operationRight){
        String errorMessage = null;

        if(operationLeft.equals(">") && operationRight.equals("<")) {
            errorMessage= "Value must be greater than " + compareToLeft + ", and less than " + compareToRight + ".";
        }else if(operationLeft.equals(">=") && operationRight.equals("<=")){
            errorMessage= "Value must be greater than or equal to " + compareToLeft + ", and less than or equal to " + compareToRight + ".";
        }else if(operationLeft.equals("<") && operationRight.equals(">")){
            errorMessage= "Value must be less than " + compareToLeft + ", and greater than " + compareToRight + ".";
        }else if(operationLeft.equals("<=") && operationRight.equals(">=")) {
            errorMessage = "Value must be less than or equal to " + compareToLeft + ", and greater than or equal to " + compareToRight + ".";
        }

        return errorMessage;
    }

    /**
     * compareToLeft is the word placed before date or time, current or start; only ">" and ">="
     * with a date or time control produce text, any other case returns null.
     */
    private String getErrorMessage(String compareToLeft, String operationRight, String controlType){
        String errorMessage = null;

        if(controlType.equals("date")){

            switch (operationRight) {
                case ">":
                    errorMessage = "Date must be greater than " + compareToLeft + " date.";
                    break;
                case ">=":
                    errorMessage = "Date must be greater than or equal to " + compareToLeft + " date.";
                    break;
            }

        }else if(controlType.equals("time")){

            switch (operationRight) {
                case ">":
                    errorMessage = "Time must be greater than " + compareToLeft + " time.";
                    break;
                case ">=":
                    errorMessage = "Time must be greater than or equal to " + compareToLeft + " time.";
                    break;
            }

        }

        return errorMessage;
    }

    // Compares the control's date with today's date
    private boolean compareWithCurrentDate(String controlValue, String operation) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        // Formatting now and parsing it back drops the time of day, so the check compares calendar
        // days only.
        Date compareToDate = format.parse(new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        Date fromControlDate = format.parse(controlValue);

        return compareTo(compareToDate, fromControlDate, operation);
    }

    /**
     * Formatting now as HH:mm and parsing it back puts both times on the same default day with
     * seconds removed, so only hours and minutes matter: 09:30 and 09:30:45 are equal.
     */
    private boolean compareWithCurrentTime(String controlValue, String operation) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date compareToTime = format.parse(format.format(new Date()));
        return compareTo(compareToTime, format.parse(controlValue), operation);
    }

    /**
     * Returns true when this row's value stands in the given relation to the referenced row's
     * value.
     */
    private boolean compareWithOtherObject(String controlValue, String compareToId, String operation, JSONArray getFormParams, String controlType) throws JSONException, ParseException {
        String valueFromAnotherControl=null;
        SimpleDateFormat format;

        // The loop doesn't stop at a match, so if two rows share the id the later one supplies the
        // value.
        for(int i=0; i<getFormParams.length(); i++){
            JSONObject dataBlah = getFormParams.getJSONObject(i);

            if(dataBlah.getString("SystemId").equals(compareToId)) {
                valueFromAnotherControl = dataBlah.getString("Value");
            }
        }

        // Date controls use MM/dd/yyyy; any other control type is treated as a time in HH:mm.
        if(controlType.equals("date")){
            format = new SimpleDateFormat("MM/dd/yyyy");
        }else{// Time
            format = new SimpleDateFormat("HH:mm");
        }

        Date fromControlDate = format.parse(controlValue);
        Date fromOtherControlField= format.parse(valueFromAnotherControl);

        // The referenced value is the base and this row's value is checked against it, matching
        // compareTo's argument order.
        return compareTo(fromOtherControlField, fromControlDate, operation);
    }

    /**
     * Checks a whole number against two bounds and two operators; for int controls it gets the raw
     * value, for strings the length.
     */
    private boolean compareWithGivenValue(String compareToLeft, String compareToRight, String controlValue, String operationLeft, String operationRight){

        int controlValuePass;
        // Bounds are parsed as decimals and truncated toward zero, so "2.9" acts as 2.
        int comparedToValuePassLeft = Double.valueOf(compareToLeft).intValue();
        int comparedToValuePassRight= Double.valueOf(compareToRight).intValue();

        // A blank value counts as 0, so with bounds 1 and 10 under ">=" and "<=" an empty field
        // fails.
        if (controlValue.trim().isEmpty()) {
            controlValue = "0";
        }

        controlValuePass = Double.valueOf(controlValue).intValue();

        // With value 5, bounds 1 and 10 and ">=" "<=", the result is 5 >= 1 and 5 <= 10, which is
        // true.
        if(operationLeft.equals(">") && operationRight.equals("<")) {
            return controlValuePass > comparedToValuePassLeft && controlValuePass < comparedToValuePassRight;
        }else if(operationLeft.equals(">=") && operationRight.equals("<=")){
            return controlValuePass >= comparedToValuePassLeft && controlValuePass <= comparedToValuePassRight;
        }else if(operationLeft.equals("<") && operationRight.equals(">")){
            return controlValuePass < comparedToValuePassLeft && controlValuePass > comparedToValuePassRight;
        }else if(operationLeft.equals("<=") && operationRight.equals(">=")){
            return controlValuePass <= comparedToValuePassLeft && controlValuePass >= comparedToValuePassRight;
        }

        // Any other operator pair is not checked and counts as a pass.
        return true;
    }

    /**
     * The operator reads as control op base: for ">", base 09:00 and control 10:30,
     * 09:00.compareTo(10:30) is negative, so the result is true.
     */
    private boolean compareTo(Date dateComparedTo, Date fromControlDate, String myOperationTwo) {
        switch (myOperationTwo) {
            case ">":
                return dateComparedTo.compareTo(fromControlDate) < 0;
            case ">=":
                return dateComparedTo.compareTo(fromControlDate) <= 0;
            case "<":
                return dateComparedTo.compareTo(fromControlDate) > 0;
            case "<=":
                return dateComparedTo.compareTo(fromControlDate) >= 0;
        }

        // An unknown operator counts as a failure.
        return false;
    }

    /**
     * Shown after the adapter has been told which rows to mark.
     */
    public void showValidationErrorSnackBar() {
        Snackbar mySnackbar = Snackbar.make(main_parent,"Please correct the errors in red", Snackbar.LENGTH_LONG);
        ViewGroup mView = (ViewGroup) mySnackbar.getView();
        mView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
        mySnackbar.show();
    }

    /**
     * Message for a dropdownlist still left at -1.
     */
    private String getErrorMessage(){
        return "Please make a selection.";
    }
    //endregion

    //region [ Get Site Commands ]
    private class getSiteCommands extends AsyncTask<Void, Void, Void> {
        /**
         * One of none, Schedule or Manual; it picks which parameters become rows and whether
         * onPostExecute sets up the first-load screen.
         */
        private final String stringType;

        public getSiteCommands(String type){
            this.stringType= type;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts.
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The request and its headers come from apiData, using the production flag and site
            // id.
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = apiData.getSiteData(isProduction,siteId);
            apiData.setRequestHeaderGet(context,isProduction,httpGet);

            try {
                HttpResponse browseResponse = httpClient.execute(httpGet);

                InputStream inputStream = browseResponse.getEntity().getContent();
                // The body is read line by line with each line ending in a newline, then parsed as
                // one JSON object.
                BufferedReader readerAll = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);

                StringBuilder stringBuilder = new StringBuilder();

                String lineAll;
                while ((lineAll = readerAll.readLine()) != null) {
                    stringBuilder.append(lineAll).append("\n");
                }

                readerAll.close();
                String result = stringBuilder.toString();

                if (!result.equals("null")) {
                    JSONObject jsonObjectAll = new JSONObject(result);
                    // Every entry of SiteCommands is scanned; only one whose SystemId equals
                    // commSystemId produces rows.
                    JSONArray jsonArray = jsonObjectAll.getJSONArray("SiteCommands");

                    // looping through All
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = jsonArray.getJSONObject(i);

                        String systemIdData=data.getString("SystemId");

                        if(commSystemId.equals(systemIdData)) {
                            String actionUrl = data.getString("ActionURL");
                            // Written here on the background thread and read in onPostExecute,
                            // which runs on the main thread after this method returns.
                            isSchedulable= data.getBoolean("IsSchedulable");
                            // Rows are gathered in a local list off the main thread, so the shared
                            // list is only touched by the posted runnable.
                            final List<SecondaryCommandsListData> fetchedItems= new ArrayList<>();

                            JSONArray commandParametersAll = data.getJSONArray("CommandParameters");

                            // With parameters, one row is added per matching parameter (for
                            // "none", only the RunNow and All ones of a command that can't be
                            // scheduled). Without any, a single row carries just the SystemId,
                            // parameter count and ActionURL, and it is added for every stringType.
                            if(commandParametersAll.length()>0) {

                                for (int t = 0; t < commandParametersAll.length(); t++) {
                                    JSONObject commandParameters = commandParametersAll.getJSONObject(t);

                                    String systemId = commandParameters.getString("SystemId");
                                    String label = commandParameters.getString("Label");
                                    String controlType = commandParameters.getString("ControlType");
                                    String parameterType = commandParameters.getString("ParameterType");
                                    int viewOrder = commandParameters.getInt("ViewOrder");

                                    String value = commandParameters.getString("Value");
                                    SimpleDateFormat dateFormat;
                                    String displayValue;

                                    // Set Today's Date
                                    if (controlType.equals("date") && value.equals("0")) {
                                        // A date parameter whose Value is "0" is shown with
                                        // today's date in MM/dd/yyyy, the format the date checks
                                        // parse.
                                        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                                        displayValue = dateFormat.format(new Date());

                                    } else if(controlType.equals("time") && value.equals("0")){ // Set Current Time
                                        // Likewise, a time of "0" becomes the current HH:mm.
                                        dateFormat = new SimpleDateFormat("HH:mm");
                                        displayValue= dateFormat.format(new Date());

                                    }else{
                                        displayValue= value;
                                    }

                                    JSONArray options = commandParameters.getJSONArray("Options");

                                    int minValidationValue = commandParameters.getInt("MinValidationValue");
                                    int maxValidationValue = commandParameters.getInt("MaxValidationValue");

                                    JSONArray validations = commandParameters.getJSONArray("Validations");
                                    boolean isRequired = commandParameters.getBoolean("IsRequired");

                                    SecondaryCommandsListData item = new SecondaryCommandsListData(systemId, label, controlType, viewOrder, displayValue, options, minValidationValue, maxValidationValue, commandParametersAll.length(), actionUrl, parameterType, "", validations, isRequired);
                                    item.setCommSystemId(commSystemId);
                                    item.setToken(token);
                                    // The row id is the parameter's own SystemId, not the
                                    // command's.
                                    item.setRowId(systemId);
                                    item.setSiteId(siteId);
                                    item.setIsSchedulable(isSchedulable);

                                    // Checks for Site Commands
                                    if (stringType.equals("Manual")) {
                                        // addToList if true & It's a manual or all for that particular Site Command
                                        if (isSchedulable && (parameterType.equals("RunNow") || parameterType.equals("All"))) {
                                            // Manual keeps only schedulable commands' RunNow and
                                            // All parameters, so a command that can't be scheduled
                                            // yields no rows here.
                                            fetchedItems.add(item);
                                        }

                                    } else if (stringType.equals("Schedule")) {

                                        // addToList if true and It's a schedule or all for that particular Site Command
                                        if (isSchedulable && (parameterType.equals("Schedule") || parameterType.equals("All"))) {
                                            // Schedule keeps only schedulable commands' Schedule
                                            // and All parameters.
                                            fetchedItems.add(item);
                                        }

                                    } else if (!isSchedulable && (parameterType.equals("RunNow") || parameterType.equals("All"))) {
                                        // First fetch of a command that can't be scheduled: it runs now
                                        fetchedItems.add(item);
                                    }
                                }

                            }else{
                                // This row has no label, control or validations, which is why
                                // runValidation skips rows without a Validations key.
                                SecondaryCommandsListData item = new SecondaryCommandsListData(data.getString("SystemId"), commandParametersAll.length(), actionUrl);
                                item.setCommSystemId(commSystemId);
                                item.setToken(token);
                                item.setSiteId(siteId);
                                item.setIsSchedulable(isSchedulable);

                                fetchedItems.add(item);
                            }

                            // This runs on a background thread, so adding the rows and the adapter
                            // refresh are posted to the main thread, where RecyclerView must be updated.
                            Handler h3 = new Handler(Looper.getMainLooper());
                            h3.post(new Runnable() {
                                @Override
                                public void run() {
                                    secondaryCommandsList.addAll(fetchedItems);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                    }
                }

                inputStream.close();

            } catch (IOException | JSONException e ) {
                e.printStackTrace();
            } finally {
                // Runs whether the read succeeded or not, releasing the client's connections for
                // this one-off request.
                httpClient.getConnectionManager().shutdown();
            }

            // onPostExecute runs even after a logged failure, so the spinner is hidden and the
            // radios come back either way.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // dismiss the progress indicator after receiving data from API
            spinner.setVisibility(View.GONE);
            // Turning the radios back on lets the user switch between Schedule and Run Now, which
            // starts another fetch.
            schedule_btn.setClickable(true);
            run_now_btn.setClickable(true);
            // The send item becomes usable only here, once a fetch has finished.
            sendMenuItem.setEnabled(true);
            sendMenuItem.setVisible(true);

            // Boolean.TRUE.equals returns false instead of throwing when no matching command set
            // isSchedulable.
            if(Boolean.TRUE.equals(isSchedulable) && stringType.equals("none")){
                schedule_run_now_section.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                makeSelectionTextView.setVisibility(View.VISIBLE);

            }else if(Boolean.FALSE.equals(isSchedulable) && stringType.equals("none")){
                // A command that can't be scheduled skips the choice: its rows were already added
                // by this fetch and are shown at once.
                schedule_run_now_section.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Counts as a selection so the send item can validate without a radio choice.
                hasSelected= true;

            }
        }

    }
    //endregion
}
