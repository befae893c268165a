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

import com.google.android.material.snackbar.Snackbar;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.SingleGroupControlFragments.SingleGroupCommandSelectSitesFragment;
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
import com.nostra13.universalimageloader.utils.IoUtils;

/**
 * Loads one group's command and its sites, then opens the site selection fragment.
 */
public class SingleGroupControlActivity extends AppCompatActivity{
    private JSONArray commandParamsArray, arraySitesList;
    private Boolean server, skipStepTwo;
    private Boolean runNowBtn;
    private String commandName, groupName, groupId, commandId, actionUrl;
    private ApiData apiData;
    private Context context;
    private InputStream inputStream;
    private RelativeLayout navigationView;
    private ProgressBar progressBar;
    private int countManualForNonSchedulable = 0;
    /**
     * asyncTask2 stays null until the first task has finished.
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
        navigationView = findViewById(R.id.navigationView);
        progressBar = findViewById(R.id.progressBar);

        final Intent intent = getIntent();
        //Retrieve values from previous view
        commandName = intent.getStringExtra("CommandName");
        groupId = intent.getStringExtra("GroupId");
        groupName = intent.getStringExtra("GroupName");
        // Defaults to true when no Server extra is given.
        server = intent.getBooleanExtra("Server", true);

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
            //Cancel the running tasks and go back
            public void onClick(View view) {
                // asyncTask1 is assigned at the end of onCreate, before any click can arrive, so
                // it is not null here.
                asyncTask1.cancel(true);
                // The second task only exists once the first one has finished
                if (asyncTask2 != null) {
                    asyncTask2.cancel(true);
                }
                onBackPressed();
            }
        });
        // Commands are fetched first because the site request needs the commandId found there.
        asyncTask1= new getGroupCommands().execute();
    }

    /** A fetch that failed ends the loading and tells the user. */
    private void showLoadFailed() {
        progressBar.setVisibility(View.GONE);
        Snackbar.make(findViewById(R.id.fragment_container), "There was an error, please try again", Snackbar.LENGTH_LONG).show();
    }


    // 1st
    private class getGroupCommands extends AsyncTask<Void, Void, Void>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpclient = new DefaultHttpClient();

            // hold for api data
            HttpGet request = apiData.getGroupCommands(server, groupId);
            apiData.setRequestHeaderGet(context, server, request);

            try  {
                String text;
                String str = "";

                HttpResponse response = httpclient.execute(request);
                inputStream = response.getEntity().getContent();

                //Reading the contents of the request
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));

                //Reading line by line the object and storing it in a string named text
                while ((text = bufferReader.readLine()) != null) {
                    // Lines are joined without their line breaks, and the whole text is then
                    // parsed as one JSON array.
                    str = str + text;
                }

                    //Create object arrays
                    JSONArray listCompanyCommands = new JSONArray(str);
                    for (int cmdCnt = 0; cmdCnt < listCompanyCommands.length(); cmdCnt++) {
                        JSONObject commandsObject = listCompanyCommands.getJSONObject(cmdCnt);

                        //If user clicked command name that is on the listCompanyCommands array
                        if(commandName.equals(commandsObject.getString("Name"))) {
                            //Retrieve command id and whether it is schedulable
                            commandId = commandsObject.getString("SystemId");
                            // Kept local because it only feeds skipStepTwo and runNowBtn; the
                            // bundle always sends IsSchedulable as true.
                            boolean isSchedulable = commandsObject.getBoolean("IsSchedulable");

                            //Command tags' body
                            commandParamsArray = commandsObject.getJSONArray("CommandParameters");

                            //Command endpoint
                            actionUrl = commandsObject.getString("ActionURL");

                            for (int param = 0; param < commandParamsArray.length(); param++) {
                                JSONObject commandParams = commandParamsArray.getJSONObject(param);

                                //Count the parameters that are of type RunNow or All
                                if (commandParams.getString("ParameterType").equals("RunNow")
                                        || commandParams.getString("ParameterType").equals("All")) {
                                    countManualForNonSchedulable = countManualForNonSchedulable + 1;
                                }

                                //Set that is not yet added as children body
                                commandParams.put("AddedChild", false);

                                if (commandParams.getString("ControlType").equals("dropdownlist")) {
                                    JSONArray childParamsArray = commandParams.getJSONArray("ChildParameters");

                                    for (int childCommandParams = 0; childCommandParams < childParamsArray.length(); childCommandParams++) {
                                        JSONObject childParams = childParamsArray.getJSONObject(childCommandParams);

                                        //Set that is not yet added as children body
                                        childParams.put("AddedChild", false);
                                    }
                                }
                            }

                            //Skip step 2
                            skipStepTwo = !isSchedulable && countManualForNonSchedulable == 0;
                            //Run command immediately
                            runNowBtn = isSchedulable && countManualForNonSchedulable == 0;
                        }
                    }
                bufferReader.close();
                inputStream.close();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void jsonResult) {
            super.onPostExecute(jsonResult);

            // skipStepTwo is only set once the command was read in full. Without it the sites are
            // not asked for and the user is told.
            if (skipStepTwo == null) {
                showLoadFailed();
                return;
            }
            asyncTask2 = new getGroupCommandSites().execute();
        }
    }


    //2nd
    private class getGroupCommandSites extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpclient = new DefaultHttpClient();

            // hold for api data
            HttpGet request = apiData.getGroupCommandSites(server, groupId, commandId);
            apiData.setRequestHeaderGet(context, server, request);

            try  {
                String text;
                String str = "";

                HttpResponse response = httpclient.execute(request);
                inputStream = response.getEntity().getContent();

                //Reading the contents of the request
                BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream));

                //Reading line by line the object and storing it in a string named text
                while ((text = bufferReader.readLine()) != null) {
                    str = str + text;
                }

                    //Create object arrays
                    arraySitesList = new JSONArray(str);
                    for (int siteCnt = 0; siteCnt < arraySitesList.length(); siteCnt++) {
                        JSONObject sitesObject = arraySitesList.getJSONObject(siteCnt);

                        sitesObject.put("Selected", false);
                        // Each site carries the group's name because the group list sent on is
                        // empty.
                        sitesObject.put("GroupName", groupName);
                    }
                bufferReader.close();
                inputStream.close();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void jsonResult) {
            super.onPostExecute(jsonResult);
            // Without the sites no list is shown as the group's, and the user is told.
            if (arraySitesList == null) {
                showLoadFailed();
                return;
            }
            navigationView.setVisibility(View.VISIBLE);

            //Pass values
            Bundle bundle = new Bundle();
            // A single-group command has no group list, so an empty JSON array is sent.
            bundle.putString("GroupsListData", "[]");
            bundle.putString("SitesListData", String.valueOf(arraySitesList));
            bundle.putString("GroupCommandParamsInitialize", String.valueOf(commandParamsArray));
            bundle.putString("CommandParamsArraySchedule", String.valueOf(commandParamsArray));
            bundle.putString("CommandParamsArrayRunNow", String.valueOf(commandParamsArray));
            bundle.putBoolean("IsSchedulable", true);
            bundle.putString("Option", "none");
            bundle.putBoolean("SkipStepTwo", Boolean.TRUE.equals(skipStepTwo));
            bundle.putBoolean("RunNowBtn", Boolean.TRUE.equals(runNowBtn));
            bundle.putBoolean("Server", server);
            bundle.putString("ActionUrl", actionUrl);
            bundle.putString("CommandSysId", commandId);
            bundle.putString("CommandName", commandName);

            //Fragment transition
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            SingleGroupCommandSelectSitesFragment selectSitesFragment = new SingleGroupCommandSelectSitesFragment();

            //Set value of fragment
            selectSitesFragment.setArguments(bundle);

            transaction.replace(R.id.fragment_container, selectSitesFragment);

            //Checks if the activity is still running to avoid error
            if(!isDestroyed()){
                transaction.commitAllowingStateLoss();
            }
            else{
                //If activity is not running then cancel the running thread
                asyncTask1.cancel(true);
                asyncTask2.cancel(true);
            }
            // The progress bar is hidden whether or not the fragment was committed.
            progressBar.setVisibility(View.GONE);
        }
    }
}
