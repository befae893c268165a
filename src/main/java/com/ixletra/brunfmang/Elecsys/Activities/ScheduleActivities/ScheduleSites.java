/*
 * Shows the sites and parameters of one schedule from JSON passed in the intent, and lets the user
 * switch the schedule on or off. onCreate keeps the JSON strings, adds a sites fragment and a
 * parameters fragment on first creation, and wires up the switch. Each user change of the switch
 * starts updateSchedule, which rebuilds the schedule from the same JSON with the new IsScheduled
 * value and posts it. If the server does not accept the change, the switch is set back without
 * starting another request.
 */
package com.ixletra.brunfmang.Elecsys.Activities.ScheduleActivities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.ScheduleSitesFragments.ListOfCommandParamsFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.ScheduleSitesFragments.ListOfSitesFragment;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One schedule of the schedules list: its sites and its schedule parameters, and a switch that
 * turns the schedule on or off. A change answered by the server marks the result OK, so the
 * schedules list reloads when the user comes back.
 */
public class ScheduleSites extends AppCompatActivity {
    private Context context;
    private ApiData apiData;
    /**
     * Passed to every ApiData call as the server choice; a missing Server extra counts as true.
     */
    private Boolean server;
    private String cmdInstanceId;
    private String listSites;
    private String commandParameters;
    private SwitchCompat scheduleSwitch;
    /**
     * True only while onPostExecute sets the switch back, so the listener ignores that change and
     * does not post it.
     */
    private boolean restoringSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_sites_activity_layout);
        context = getApplicationContext();
        apiData = new ApiData();

        server = getIntent().getBooleanExtra("Server", true);
        cmdInstanceId = getIntent().getStringExtra("CmdInstanceId");
        listSites = getIntent().getStringExtra("ListSites");
        commandParameters = getIntent().getStringExtra("CommandParameters");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("ScheduleName"));
        toolbar.setSubtitle(getIntent().getStringExtra("CommandName"));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scheduleSwitch = findViewById(R.id.schedule_switch);
        // The switch is turned on before the listener is attached, so this first setting sends
        // nothing.
        scheduleSwitch.setChecked(true);
        scheduleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (restoringSwitch) return;
                // Each user toggle sends one request; the switch stays disabled until the request
                // answers.
                new updateSchedule(isChecked).execute();
            }
        });

        // On re-creation the fragment manager restores both fragments with their arguments, so
        // they are added only the first time.
        if (savedInstanceState == null) {
            Bundle sites = new Bundle();
            sites.putString("SitesList", listSites);
            ListOfSitesFragment sitesFragment = new ListOfSitesFragment();
            sitesFragment.setArguments(sites);

            Bundle params = new Bundle();
            params.putString("CommandParameters", commandParameters);
            ListOfCommandParamsFragment paramsFragment = new ListOfCommandParamsFragment();
            paramsFragment.setArguments(params);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.sites_container, sitesFragment)
                    .replace(R.id.params_container, paramsFragment)
                    .commit();
        }
    }

    /**
     * Sends the schedule back with IsScheduled set as the switch now stands. The server answers
     * 202 when it took the change.
     */
    private class updateSchedule extends AsyncTask<Void, Void, Boolean> {
        private final boolean isScheduled;

        updateSchedule(boolean isScheduled) {
            this.isScheduled = isScheduled;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scheduleSwitch.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.UpdateSchedule(server);
            apiData.setRequestHeaderPost(context, server, httpPost);
            try {
                // listSites must be an array of objects carrying SiteSysId, and only those ids are
                // sent. Example: [{"SiteSysId":"a"},{"SiteSysId":"b"}] becomes ["a","b"].
                JSONArray sites = new JSONArray(listSites);
                JSONArray siteIds = new JSONArray();
                for (int i = 0; i < sites.length(); i++) {
                    siteIds.put(sites.getJSONObject(i).getString("SiteSysId"));
                }
                JSONArray params = new JSONArray(commandParameters);
                JSONArray paramsArray = new JSONArray();
                // Each parameter is cut down to its SystemId and Value, both sent as text.
                for (int i = 0; i < params.length(); i++) {
                    JSONObject param = params.getJSONObject(i);
                    JSONObject jObj = new JSONObject();
                    jObj.put("SystemId", param.getString("SystemId"));
                    jObj.put("Value", param.getString("Value"));
                    paramsArray.put(jObj);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("CmdInstanceId", cmdInstanceId);
                jsonObject.put("ListSiteSysId", siteIds);
                jsonObject.put("IsScheduled", isScheduled);
                jsonObject.put("CommandParameters", paramsArray);
                StringEntity json = new StringEntity(jsonObject.toString());
                // The JSON content type is set on the entity rather than as a separate request
                // header.
                json.setContentType("application/json");
                httpPost.setEntity(json);
                HttpResponse response = httpClient.execute(httpPost);
                // Success is judged by the status line containing 202, as in "HTTP/1.1 202
                // Accepted"; any other answer counts as refused.
                return response.getStatusLine().toString().contains("202");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return false;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean accepted) {
            super.onPostExecute(accepted);
            scheduleSwitch.setEnabled(true);
            if (accepted) {
                // RESULT_OK stays set for the rest of this screen, even if a later toggle fails.
                setResult(RESULT_OK);
                Toast.makeText(context, isScheduled ? "Schedule switched on" : "Schedule switched off", Toast.LENGTH_SHORT).show();
            } else {
                // setChecked fires the listener at once, so the flag must be raised around the
                // call; without it, setting the switch back would post the opposite change.
                restoringSwitch = true;
                scheduleSwitch.setChecked(!isScheduled);
                restoringSwitch = false;
                Toast.makeText(context, "The schedule could not be changed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
