/*
 * Builds and submits a multi-group command from a preview screen, the step whose third indicator
 * dot is highlighted. In onCreate it parses the chosen parameter array and the group/site
 * selection JSON from the fragment arguments, counts the selected groups and sites, and fills
 * groupCommandParamsList, which onCreateView hands to the RecyclerView adapter. Tapping the done
 * menu item starts one of two AsyncTasks: sendEditedGroupCommand updates an existing schedule, and
 * sendGroupCommand sends a new command. Each task writes the shared response field on the
 * background thread, and onPostExecute reads it to pick a success or error dialog. The back button
 * copies the arguments into a bundle and replaces this fragment with an earlier step.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MultiGroupControlFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters.SingleGroupCommandPreviewParamsListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandParamsData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for the host activity's back button, so onClick receives clicks from a view outside
 * this fragment's own layout.
 */
public class MultiGroupCommandPreviewFragment extends Fragment implements View.OnClickListener {
    private Button backBtn;
    private Button nextBtn;

    private Menu menu;
    private MenuItem doneMenuItem;
    private ImageView indicator1;
    private ImageView indicator2;
    private ImageView indicator3;
    private View view = null;
    private RelativeLayout main_title_section;
    private TextView groups_text_view;
    private TextView sites_text_view;
    private TextView number_of_groups;
    private TextView number_of_sites;
    private TextView no_data_to_display;

    private RecyclerView recyclerView;
    /**
     * Holds one entry per element of commandParamsArray, in the same order, because both send
     * tasks loop over the array's length and index this list by that position.
     */
    private List<GroupCommandParamsData> groupCommandParamsList = new ArrayList<>();
    /**
     * Parsed from either the schedule or the run-now parameter JSON, depending on the "Option"
     * argument.
     */
    private JSONArray commandParamsArray;
    private JSONArray sitesSelectedArray;
    private SingleGroupCommandPreviewParamsListAdapter sitesListAdapter;
    /**
     * Counts only entries that are both of type "Group" and selected, and is shown in
     * number_of_groups.
     */
    private int countGroups;
    private int countSites;

    private ProgressDialog progressDialog;
    private String actionUrl;
    private Boolean server;
    private ApiData apiData;
    private Context context;
    /**
     * Passed to the adapter and never changed in this class.
     */
    private Boolean showOnly = false;
    private Boolean editSchedule;
    private String CmdInstanceId;
    /**
     * Written by whichever send task runs on its background thread and read in that task's
     * onPostExecute. It stays null if the request threw before a response came back.
     */
    private HttpResponse response;
    /**
     * Holds the "siteSysId" of each selected Site entry. Selected groups add only to countGroups
     * and contribute no IDs to the request.
     */
    private List<String> SitesList = new ArrayList<>();
    private String commandName;
    /**
     * Filled only when the back button is pressed, to pass the wizard state to the previous step.
     */
    private Bundle bundle;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        bundle = new Bundle();
        apiData = new ApiData();
        // Bundle.getBoolean returns false when the key is absent, so a missing "EditSchedule"
        // leads to the send path rather than the update path.
        server = getArguments().getBoolean("Server");
        actionUrl = getArguments().getString("ActionUrl");
        commandName = getArguments().getString("CommandName");
        editSchedule = getArguments().getBoolean("EditSchedule");
        CmdInstanceId = getArguments().getString("CmdInstanceId");

        try {
            // "Option" must be present. "Schedule" selects the schedule array, and any other value
            // is treated as run-now.
            if (getArguments().getString("Option").equals("Schedule")) {
                commandParamsArray = new JSONArray(getArguments().getString("CommandParamsArraySchedule"));
            } else { //Manual
                commandParamsArray = new JSONArray(getArguments().getString("CommandParamsArrayRunNow"));
            }

            sitesSelectedArray = new JSONArray(getArguments().getString("GroupsListData"));

            // Example: entries {Group, selected}, {Site, selected, siteSysId "a"} and {Site, not
            // selected} give countGroups 1, countSites 1 and SitesList ["a"].
            for (int i = 0; i <sitesSelectedArray.length(); i++) {
                JSONObject object = sitesSelectedArray.getJSONObject(i);
                // Each entry needs "Type" and "Selected". A missing key throws a JSONException,
                // which jumps to the catch below and skips the remaining entries and the parameter
                // loop.
                if (object.getString("Type").equals("Group") && object.getBoolean("Selected")) {
                    countGroups++;
                } else if (object.getString("Type").equals("Site") && object.getBoolean("Selected")) {
                    countSites++;
                    SitesList.add(object.getString("siteSysId"));
                }
            }

            for (int i = 0; i < commandParamsArray.length(); i++) {
                JSONObject list = commandParamsArray.getJSONObject(i);
                // Every listed key must exist on each parameter object. A missing one throws, and
                // the list keeps only the parameters added before it.
                GroupCommandParamsData dataObj = new GroupCommandParamsData(list.getString("SystemId"), list.getString("Label"), list.getString("ControlType"),
                        list.getString("Value"), list.getString("ParameterType"), list.getJSONArray("Options"), list.getJSONArray("ChildParameters"), false
                        , list.getJSONArray("Validations"), list.getBoolean("IsRequired"));
                groupCommandParamsList.add(dataObj);
            }
        } catch (JSONException e){
            // A parse failure is only logged, and the fragment continues with whatever was parsed
            // up to that point.
            e.printStackTrace();
        }

        // Without this call onCreateOptionsMenu is never invoked, so the done item that submits
        // the command would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.group_command_preview_layout, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Preview");

        // The back/next buttons and the indicator dots belong to the host activity's layout, not
        // this fragment's view, so they are looked up through the window's decor view.
        backBtn = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.back_btn);
        nextBtn = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.next_btn);

        indicator1 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator1);
        indicator2 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator2);
        indicator3 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator3);

        // The theme-aware getDrawable overload exists only from API 21, so older devices use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            indicator1.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
            indicator3.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot, getActivity().getTheme()));
        } else {
            indicator1.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            indicator3.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
        }
        indicator1.setPadding(17, 17, 17, 17);
        indicator2.setPadding(17, 17, 17, 17);
        // The highlighted third dot gets less vertical padding than the other two.
        indicator3.setPadding(17, 14, 17, 14);

        backBtn.setVisibility(View.VISIBLE);
        // Next is hidden because the done menu item takes its place for submitting.
        nextBtn.setVisibility(View.GONE);
        backBtn.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recyclerView);

        // The adapter receives the same list instance that onCreate filled, along with the current
        // option, so it renders the parameters parsed above.
        sitesListAdapter = new SingleGroupCommandPreviewParamsListAdapter(groupCommandParamsList, getArguments().getString("Option"), showOnly);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sitesListAdapter);

        groups_text_view = view.findViewById(R.id.groups_text_view);
        sites_text_view = view.findViewById(R.id.sites_text_view);
        number_of_groups = view.findViewById(R.id.groups_number);
        number_of_sites = view.findViewById(R.id.sites_number);
        no_data_to_display = view.findViewById(R.id.textView3);

        main_title_section = view.findViewById(R.id.main_title_section);
        // The title section is hidden, leaving the counts and the parameter list.
        main_title_section.setVisibility(View.GONE);

        number_of_groups.setText(String.valueOf(countGroups));
        // Uses the singular label only for exactly one. For zero or more than one, the layout's
        // default text stays.
        if (countGroups == 1) { groups_text_view.setText("Group"); }

        number_of_sites.setText(String.valueOf(countSites));
        if (countSites == 1) { sites_text_view.setText("Site"); }

        // The extra text is shown only when the run-now button flag is set and the option is
        // "Manual".
        if (getArguments().getBoolean("RunNowBtn") && getArguments().getString("Option").equals("Manual")){
            no_data_to_display.setVisibility(View.VISIBLE);
        } else {
            no_data_to_display.setVisibility(View.GONE);
        }

        // Created here so that the dialog exists when either task's onPreExecute checks it for
        // null.
        progressDialog = new ProgressDialog(getActivity());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the inflated layout once the fragment's view is torn down.
        view = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){ //inflates top right menu items
        super.onCreateOptionsMenu(menu, menuInflater);
        this.menu = menu;

        menuInflater.inflate(R.menu.scheduler_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_menu_done);
        // The item is made visible explicitly because this screen submits through it.
        doneMenuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Nothing is added to this transaction, so the commit below applies an empty transaction.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        int id = item.getItemId();

        switch (id) {
            case R.id.action_menu_done:
                // editSchedule chooses between updating an existing scheduled instance and sending
                // a new command. Both tasks take no parameters and read the fragment's fields.
                if (editSchedule) { new sendEditedGroupCommand().execute(); }
                else { new sendGroupCommand().execute(); }
        }
        transaction.commitAllowingStateLoss();
        // Returns false, which lets normal menu processing continue after the task is started.
        return false;
    }

    @Override
    public void onClick(View view){
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        switch (view.getId()) {
            case R.id.back_btn:
                transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);

                // When PassOriginalArrayBack is true, only the initial parameter JSON is returned.
                // Otherwise the schedule and run-now arrays also go back, so the earlier step gets
                // the arrays this fragment received.
                if (getArguments().getBoolean("PassOriginalArrayBack")) {
                    bundle.putString("GroupCommandParamsInitialize", getArguments().getString("GroupCommandParamsInitialize"));

                } else {
                    bundle.putString("GroupCommandParamsInitialize", getArguments().getString("GroupCommandParamsInitialize"));
                    bundle.putString("CommandParamsArraySchedule", getArguments().getString("CommandParamsArraySchedule"));
                    bundle.putString("CommandParamsArrayRunNow", getArguments().getString("CommandParamsArrayRunNow"));
                }
                // These keys copy the rest of the wizard state, so the earlier step can rebuild
                // itself and forward the same values to this fragment again.
                bundle.putString("GroupsListData", getArguments().getString("GroupsListData"));
                bundle.putBoolean("IsSchedulable", getArguments().getBoolean("IsSchedulable"));
                bundle.putString("Option", getArguments().getString("Option"));
                bundle.putBoolean("RunNowBtn", getArguments().getBoolean("RunNowBtn"));
                bundle.putBoolean("SkipStepTwo", getArguments().getBoolean("SkipStepTwo"));
                bundle.putString("ActionUrl", actionUrl);
                bundle.putBoolean("Server", server);
                bundle.putString("CommandSysId", getArguments().getString("CommandSysId"));
                bundle.putString("CommandName", commandName);
                bundle.putBoolean("EditSchedule", getArguments().getBoolean("EditSchedule"));
                bundle.putString("CmdInstanceId", CmdInstanceId);

                // When step two was skipped on the way forward, back goes straight to group
                // selection instead of the setup step.
                if (getArguments().getBoolean("SkipStepTwo")) {
                    MultiGroupCommandSelectGroupsFragment multiGroupCommandSelectGroupsFragment = new MultiGroupCommandSelectGroupsFragment();
                    multiGroupCommandSelectGroupsFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment_container, multiGroupCommandSelectGroupsFragment);

                } else {
                    MultiGroupCommandSetupFragment multiGroupCommandSetupFragment = new MultiGroupCommandSetupFragment();
                    multiGroupCommandSetupFragment.setArguments(bundle);
                    transaction.replace(R.id.fragment_container, multiGroupCommandSetupFragment);
                }
                break;
        }
        // commitAllowingStateLoss still commits after the activity has saved its state, at the
        // cost of losing the transaction if that state is later restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows a dialog that cannot be cancelled. OK sets RESULT_OK and finishes the host activity.
     * For example, type "updated" produces "<name> Action successfully updated.".
     */
    private void successMessage(String type){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(commandName)
                .setMessage(commandName + " Action successfully " + type + ".")
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                });
        alertDialogBuilder.setCancelable(false); //Sets cancelable dialog to false, so the user cannot cancel or interact with other views unless clicking 'OK'
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The caller supplies any trailing space. "update " gives "attempting update <name> Action.",
     * and "" gives "attempting <name> Action.". Try again only dismisses the dialog, so the user
     * must tap done again to resend, while Cancel finishes the activity.
     */
    private void errorMessage(String type){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Error")
                .setMessage("Server Error occurred while attempting " + type + commandName + " Action.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
        alertDialogBuilder.setCancelable(false); //Sets cancelable dialog to false, so the user has to pick one of the buttons
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the edited parameters and sites for an existing scheduled instance, identified by
     * CmdInstanceId.
     */
    private class sendEditedGroupCommand extends AsyncTask<Void, Void, Void> {
        // UpdateSchedule
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is made non-cancelable so the user cannot leave the screen while the
            // request runs. onPostExecute dismisses it.
            if (progressDialog != null) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Updating schedule...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
            // ApiData supplies the update endpoint for the chosen server, and the next call adds
            // its headers.
            HttpPost httpPost = apiData.UpdateSchedule(server);
            apiData.setRequestHeaderPost(context, server, httpPost);

            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray paramsArray = new JSONArray();
                // Builds a JSON array of the selected site IDs straight from the list.
                JSONArray sitesArray = new JSONArray(SitesList);

                // Reads the same argument that was stored in CmdInstanceId in onCreate.
                jsonObject.put("CmdInstanceId", getArguments().getString("CmdInstanceId")); //CmdInstanceId needed to update scheduler
                jsonObject.put("ListSiteSysId", sitesArray);
                // An update always goes out as scheduled.
                jsonObject.put("IsScheduled", true);

                // Relies on groupCommandParamsList having one entry per array element, as built in
                // onCreate. The list's values may have been changed through the adapter.
                for (int i = 0; i < commandParamsArray.length(); i++) {
                    GroupCommandParamsData object = groupCommandParamsList.get(i);

                    // Blank values are left out after trimming, but the untrimmed value is sent.
                    // For example, "  " is skipped, while " 5 " is sent as " 5 ".
                    String value = String.valueOf(object.paramValue);
                    value = value.trim();
                    if (!value.equals("")) {
                        JSONObject jObj = new JSONObject();

                        jObj.put("SystemId", object.paramSysId);
                        jObj.put("Value", object.paramValue);
                        paramsArray.put(jObj);
                    }
                }
                jsonObject.put("CommandParameters", paramsArray);
                // The JSON body is encoded as UTF-8 and labelled application/json.
                StringEntity json = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
                json.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(json);
                response = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e){
                e.printStackTrace();
            } finally {
                // Each task creates its own client, so its connection manager is shut down here
                // whether or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            progressDialog.dismiss();
            // Success means the status line text contains "202", for example "HTTP/1.1 202
            // Accepted". Any other status, or a null response after an exception, shows the error
            // dialog.
            if (response != null && response.getStatusLine().toString().contains("202")){
                successMessage("updated");
            } else {
                errorMessage("update ");
            }
        }
    }

    /**
     * Sends a new command for the selected sites, either to run now or to be scheduled, to the
     * endpoint built from actionUrl.
     */
    private class sendGroupCommand extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Submitting schedule...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            // actionUrl comes from the arguments and is combined with the server flag by ApiData.
            HttpPost httpPost = apiData.sendSiteCommands(server, actionUrl);
            apiData.setRequestHeaderPost(context, server, httpPost);

            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray paramsArray = new JSONArray();
                JSONArray sitesArray = new JSONArray(SitesList);

                // Identifies the command definition by CommandSysId, where the update path uses
                // CmdInstanceId instead.
                jsonObject.put("CommandSysId", getArguments().getString("CommandSysId"));
                jsonObject.put("ListSiteSysId", sitesArray);

                // The request is marked scheduled only for the "Schedule" option. Every other
                // option sends false.
                if (getArguments().getString("Option").equals("Schedule")) {
                    jsonObject.put("IsScheduled", true);
                } else {
                    jsonObject.put("IsScheduled", false);
                }

                // Uses the same blank-value filter as the update task, so a parameter whose value
                // trims to empty is left out of CommandParameters.
                for (int i = 0; i < commandParamsArray.length(); i++) {
                    GroupCommandParamsData object = groupCommandParamsList.get(i);

                    String value = String.valueOf(object.paramValue);
                    value = value.trim();
                    if (!value.equals("")) {
                        JSONObject obj = new JSONObject();

                        obj.put("SystemId", object.paramSysId);
                        obj.put("Value", object.paramValue);
                        paramsArray.put(obj);
                    }
                }
                jsonObject.put("CommandParameters", paramsArray);
                StringEntity json = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
                json.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(json);
                response = httpClient.execute(httpPost);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            progressDialog.dismiss();
            // Applies the same "202" rule as the update task. An empty type string makes the error
            // text read "attempting <name> Action.".
            if (response != null && response.getStatusLine().toString().contains("202")){
                successMessage("sent");
            } else {
                errorMessage("");
            }
        }
    }
}
