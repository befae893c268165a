/*
 * Fetches the data for a command that runs across several groups and then opens the
 * group-selection fragment with it. onCreate reads the command, company and edit-mode extras from
 * the launching intent and starts the first task. That task fetches the command's groups and marks
 * every group and site in them as unselected, or, in edit mode, marks the sites that were already
 * chosen. Its onPostExecute starts the second task, which finds the command by name in the
 * company's command list and works out its parameters and step flags. The tasks run one after
 * another, share the activity's fields (the response stream among them), and the second passes
 * everything to the fragment as strings in a Bundle.
 */
package com.ixletra.brunfmang.Elecsys.Activities.GroupActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.MultiGroupControlFragments.MultiGroupCommandSelectGroupsFragment;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiGroupControlActivity extends AppCompatActivity{
    /**
     * In edit mode commandParamsArray ends up being the same array object as
     * commandParamsToBeEditedArray, and entries are removed from selectedSites as they are matched
     * to fetched sites.
     */
    private JSONArray commandParamsArray, commandParamsToBeEditedArray, selectedSites;
    /**
     * isSchedulable and skipStepTwo stay null until a command whose name matches has been fully
     * processed; the second task's onPostExecute treats a null as failure.
     */
    private Boolean server, isSchedulable, skipStepTwo, editSchedule;
    private Boolean runNowBtn = false;
    private JSONArray groupsList;
    private String commandName, companyID, commandId, actionUrl;
    private ApiData apiData;
    private Context context;
    /**
     * Set by whichever task is reading a response; the tasks never overlap because the second one
     * is started from the first one's onPostExecute.
     */
    private InputStream inputStream;
    /**
     * Never reset, so if more than one command in a single fetch has a matching name, its count
     * adds to the earlier one.
     */
    private int countManualForNonSchedulable = 0;
    /**
     * asyncTask2 stays null until the groups task has finished.
     */
    private AsyncTask asyncTask1, asyncTask2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scheduler_activity_layout);
        apiData = new ApiData();
        context = getApplicationContext();

        // Setting the status bar color is only available from API 21
        if (Build.VERSION.SDK_INT >= 21) {
            //Set the status bar color
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.colorPrimaryDark));
        }

        //Initialize navigation view and progress bar
        RelativeLayout navigationView = findViewById(R.id.navigationView);
        ProgressBar progressBar = findViewById(R.id.progressBar);

        final Intent intent = getIntent();
        //Determine whether its edit schedule or not
        editSchedule = intent.getBooleanExtra("EditSchedule", false);

        //Retrieve values from previous view
        commandName = intent.getStringExtra("CommandName");
        companyID = intent.getStringExtra("CompanyID");
        // Defaults to true when the extra is absent; the value goes into every ApiData request
        // builder and header call.
        server = intent.getBooleanExtra("Server", true);
        // Used only for the groups request; the second task replaces it with the SystemId of the
        // matched command before it is passed on.
        commandId = intent.getStringExtra("CommandId");

        //Toolbar settings
        Toolbar toolbar = findViewById(R.id.toolbar);

        //Toolbar's close button
        Drawable closeIcon = getResources().getDrawable(R.drawable.ic_close_white);
        closeIcon.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(closeIcon);

        //Set title
        toolbar.setTitle(commandName);
        setSupportActionBar(toolbar);

        //Close button action
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            //Go back
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // If either extra fails to parse, the JSONException is printed and the array stays null.
        if(editSchedule){
            try {
                //Retrieve values from previous view
                selectedSites = new JSONArray(intent.getStringExtra("ListOfSites"));
                commandParamsToBeEditedArray = new JSONArray(intent.getStringExtra("CommandParams"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the groups task is started here; the parameters task is chained from its
        // onPostExecute.
        asyncTask1 = new getCommandGroups().execute();
    }


    // 2nd
    private class getCommandParameters extends AsyncTask<Void, Void, Void>{
        /**
         * Kept as task fields so the finally block can reach the reader.
         */
        HttpResponse response;
        HttpGet request;
        BufferedReader bufferReader;
        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();

            // hold for api data
            request = apiData.GetCompanyCommands(server, companyID);
            // Headers have to be added before execute, because the request is sent as it is at
            // that point.
            apiData.setRequestHeaderGet(context, server, request);

            try  {
                String text;
                String str = "";

                response = httpclient.execute(request);
                inputStream = response.getEntity().getContent();

                //Reading the contents of the request
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));

                //Reading line by line the object and storing it in a string named text
                while ((text = bufferReader.readLine()) != null) {
                    // Lines are joined without their line breaks, and the whole text is
                    // parsed as one JSON array.
                    str = str + text;
                }

                    //Create object arrays
                    JSONArray companyCommandsList = new JSONArray(str);
                    // Commands are matched by exact Name against the title passed in, and every
                    // match is processed in turn.
                    for (int allCmdCnt = 0; allCmdCnt < companyCommandsList.length(); allCmdCnt++) {
                        JSONObject commandsObject = companyCommandsList.getJSONObject(allCmdCnt);

                        //If user clicked command name that is on the companyCommandsList array
                        if(commandName.equals(commandsObject.getString("Name"))) {
                            //Retrieve command id and action url
                            commandId = commandsObject.getString("SystemId");
                            // The SystemId and ActionURL of the matched command are passed to the
                            // fragment as CommandSysId and ActionUrl.
                            actionUrl = commandsObject.getString("ActionURL");

                            //For those that selected an editSchedule button
                            if (editSchedule) {
                                //Since its for edit schedule, the command parameters and
                                //command list of selected schedule that should be used
                                commandParamsArray = commandParamsToBeEditedArray;
                            } else {
                                // Outside edit mode the parameter objects come from the fetched
                                // command and are annotated in place.
                                commandParamsArray = commandsObject.getJSONArray("CommandParameters");
                            }

                            // If command is schedulable or not
                            isSchedulable = commandsObject.getBoolean("IsSchedulable");

                            // Example: a schedulable command with one RunNow parameter gives count
                            // 1, so skipStepTwo and runNowBtn are both false; a non-schedulable
                            // command with no RunNow or All parameters gives count 0, so
                            // skipStepTwo is true and runNowBtn is false.
                            for (int cnt = 0; cnt < commandParamsArray.length(); cnt++) {
                                JSONObject commandParams = commandParamsArray.getJSONObject(cnt);

                                //Count the parameters that are of type RunNow or All
                                if (commandParams.getString("ParameterType").equals("RunNow")
                                        || commandParams.getString("ParameterType").equals("All")) {
                                    countManualForNonSchedulable = countManualForNonSchedulable + 1;
                                }

                                //Set that is not yet added as children body
                                commandParams.put("AddedChild", false);
                                commandParams.put("isChild", false);

                                // Only dropdownlist parameters have their ChildParameters read; if
                                // that key is missing, getJSONArray throws and the loop ends
                                // before the flags are set.
                                if (commandParams.getString("ControlType").equals("dropdownlist")) {
                                    JSONArray childParamsArray = commandParams.getJSONArray("ChildParameters");

                                    for (int childCommandParams = 0; childCommandParams < childParamsArray.length(); childCommandParams++) {
                                        JSONObject childParams = childParamsArray.getJSONObject(childCommandParams);

                                        //Set that is not yet added as children body
                                        childParams.put("AddedChild", false);
                                        childParams.put("isChild", false);
                                    }
                                }
                            }

                            //Skip step 2
                            skipStepTwo = !isSchedulable && countManualForNonSchedulable == 0;
                            //Run command immediately
                            runNowBtn = isSchedulable && countManualForNonSchedulable == 0;
                        }
                    }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the stream it wraps; the stream is closed
                    // directly only when the reader was never created.
                    if (bufferReader != null) {
                        bufferReader.close();
                    } else if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void jsonResult) {
            super.onPostExecute(jsonResult);

            // A null here means no command matched, or reading or parsing failed before the flags
            // were set; the fragment is then not shown. The check also prevents unboxing null in
            // the putBoolean calls below.
            if (isSchedulable == null || skipStepTwo == null) {
                return;
            }

            //Pass values
            Bundle bundle = new Bundle();
            // If the groups fetch failed, String.valueOf turns the null groupsList into the text
            // "null".
            bundle.putString("GroupsListData", String.valueOf(groupsList));
            bundle.putBoolean("SiteShown", false);
            // The same parameter array is serialised under three keys, so each key parses into its
            // own separate array objects.
            bundle.putString("GroupCommandParamsInitialize", String.valueOf(commandParamsArray));
            bundle.putString("CommandParamsArraySchedule", String.valueOf(commandParamsArray));
            bundle.putString("CommandParamsArrayRunNow", String.valueOf(commandParamsArray));
            bundle.putBoolean("IsSchedulable", isSchedulable);
            bundle.putString("Option", "none");
            bundle.putBoolean("SkipStepTwo", skipStepTwo);
            bundle.putBoolean("RunNowBtn", runNowBtn);
            bundle.putBoolean("Server", server);
            bundle.putString("ActionUrl", actionUrl);
            bundle.putString("CommandSysId", commandId);
            bundle.putString("CommandName", commandName);
            bundle.putBoolean("EditSchedule", editSchedule);
            // Read straight from the launching intent, so it is null when that extra was not
            // supplied.
            bundle.putString("CmdInstanceId", getIntent().getStringExtra("CmdInstanceId"));

            //Fragment transition
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            MultiGroupCommandSelectGroupsFragment selectSitesFragment = new MultiGroupCommandSelectGroupsFragment();

            //Set value of fragment
            selectSitesFragment.setArguments(bundle);

            transaction.replace(R.id.fragment_container, selectSitesFragment);

            //Checks if the activity is still running to avoid error
            if(!isDestroyed()){
                // commitAllowingStateLoss lets the replacement go through even after the
                // activity's state has been saved; once the activity is destroyed, the tasks are
                // cancelled instead.
                transaction.commitAllowingStateLoss();
            }
            else{
                //If activity is not running then cancel the running thread
                asyncTask1.cancel(true);
                asyncTask2.cancel(true);
            }
        }
    }


    // 1st
    private class getCommandGroups extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();

            // hold for api data
            HttpGet request = apiData.GetCommandGroups(server, companyID, commandId);
            // The headers depend on the same server flag that chose the groups request.
            apiData.setRequestHeaderGet(context, server, request);
            BufferedReader bufferReader = null;
            try  {
                String text;
                String str = "";

                HttpResponse response = httpclient.execute(request);
                inputStream = response.getEntity().getContent();

                //Reading the contents of the request
                bufferReader = new BufferedReader(new InputStreamReader(inputStream));

                //Reading line by line the object and storing it in a string named text
                while ((text = bufferReader.readLine()) != null) {
                    str = str + text;
                }


                    //Create object arrays
                    groupsList = new JSONArray(str);
                    // Each group object is annotated in place inside the groupsList field, and
                    // that field is what the second task serialises.
                    for (int groupCnt = 0; groupCnt < groupsList.length(); groupCnt++) {
                        JSONObject groupObject = groupsList.getJSONObject(groupCnt);

                        groupObject.put("Selected", false);

                        groupObject.put("Type", "Group");
                        // This writes back the same value, but getString throws if GroupSysId is
                        // missing, which ends the annotation of the remaining groups.
                        groupObject.put("GroupSysId", groupObject.getString("GroupSysId"));
                        // Example: a group whose ListCommandSites holds 3 entries gets NumSites 3.
                        groupObject.put("NumSites", groupObject.getJSONArray("ListCommandSites").length());

                        JSONArray sitesArray = groupObject.getJSONArray("ListCommandSites");
                        groupObject.put("IsSelectable", true);
                        groupObject.put("ScheduleInfo", "test");

                        //If its an edit schedule procedure
                        if(editSchedule){
                            // In edit mode each site starts unselected and is marked selected only
                            // if its siteSysId equals the SiteSysId of an entry in selectedSites;
                            // the two keys differ in case.
                            for (int sitesCnt = 0; sitesCnt < sitesArray.length(); sitesCnt++) {
                                JSONObject sitesObject = sitesArray.getJSONObject(sitesCnt);

                                //Initalize
                                sitesObject.put("Selected", false);

                                //Check if it is selected or not
                                for (int selectedSitesCnt = 0; selectedSitesCnt < selectedSites.length(); selectedSitesCnt++) {
                                    JSONObject selectedSitesObj = selectedSites.getJSONObject(selectedSitesCnt);

                                    //Check if site has the same site system id with a site on the selectedSites array
                                    if(sitesObject.getString("siteSysId").equals(selectedSitesObj.getString("SiteSysId"))){
                                        sitesObject.put("Selected", true);
                                        // Removing the match means each selected entry can mark at
                                        // most one site. Example: with selectedSites [A, B],
                                        // matching A at index 0 leaves [B], so later searches scan
                                        // one entry.
                                        selectedSites.remove(selectedSitesCnt);
                                        break;
                                    }
                                }

                                // Each site records its type and its parent group's GroupSysId
                                // under the same keys the group objects use.
                                sitesObject.put("Type", "Site");
                                sitesObject.put("GroupSysId", groupObject.getString("GroupSysId"));
                            }
                        }
                        else{
                            // Outside edit mode every site is simply marked unselected.
                            for (int sitesCnt = 0; sitesCnt < sitesArray.length(); sitesCnt++) {
                                JSONObject sitesObject = sitesArray.getJSONObject(sitesCnt);

                                //Initalize
                                sitesObject.put("Selected", false);

                                sitesObject.put("Type", "Site");
                                sitesObject.put("GroupSysId", groupObject.getString("GroupSysId"));
                            }
                        }
                    }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferReader != null) {
                        bufferReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void jsonResult) {
            // The parameters task is started even when the groups fetch failed, so a failure there
            // only shows up as a "null" groups list in the bundle.
            super.onPostExecute(jsonResult);

            // run async get command parameters
            asyncTask2 = new getCommandParameters().execute();
        }
    }
}
