/*
 * Previews a command's chosen parameters together with counts of groups and selected sites, then
 * posts the command to the server. onCreate reads every argument into the parameter list, the
 * selected site ids and the counts. onCreateView shows them and wires up the activity-level back
 * button and the three step indicators. A send starts from the done menu item, or from onCreate
 * itself for a RunNow with RunNowBtn set. sendGroupCommand builds a JSON body from the site ids
 * and the non-blank parameter values, then shows a dialog for success or failure. Back passes the
 * arguments on to the setup or site-selection step, which replaces this fragment.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SingleGroupControlFragments;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleGroupCommandPreviewFragment extends Fragment implements View.OnClickListener{

    /**
     * Counts the distinct GroupName values across every site entry, selected or not.
     */
    private int countGroups;
    /**
     * Counts only entries with Selected true, so it always equals SitesList's size.
     */
    private int countSitesChecked;

    private View view = null;
    private Menu menu;
    private Button backBtn, nextBtn;

    private TextView groups_text_view, sites_text_view;
    private TextView number_of_groups, number_of_sites;
    private TextView no_data_to_display;

    /**
     * Passed to the adapter as its showOnly flag; ListOfCommandParamsFragment passes true instead.
     */
    private Boolean showOnly = false;

    private RecyclerView recyclerView;
    private SingleGroupCommandPreviewParamsListAdapter sitesListAdapter;

    private Context context;
    /**
     * Created once in onCreate and filled in onClick as the arguments for the previous step.
     */
    private Bundle bundle;

    private RelativeLayout main_title_section;

    private ProgressDialog progressDialog;
    private MenuItem doneMenuItem;
    /**
     * Written by doInBackground and read by onPostExecute. A null value is treated as a failed
     * send.
     */
    private HttpResponse response;
    private ApiData apiData;
    /**
     * Holds the latest send so that the done item can tell whether one is still running.
     */
    private sendGroupCommand sendTask;

    private List<GroupCommandParamsData> groupCommandParamsList = new ArrayList<>();
    /**
     * Holds the siteSysId of each selected site in array order, which becomes the request's
     * ListSiteSysId.
     */
    private List<String> SitesList = new ArrayList<>();
    private List<String> groupsArray = new ArrayList<>();

    private JSONArray commandParamsArray;
    private JSONArray sitesSelectedArray;

    private Boolean server;
    private String actionUrl;
    private String commandName;

    private ImageView indicator1, indicator2, indicator3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity itself is kept, not its application context. The dialogs need it, and both
        // dialogs cast it to Activity to finish it.
        context = getActivity();

        bundle = new Bundle();
        apiData = new ApiData();

        countGroups = 0;
        countSitesChecked = 0;

        server = getArguments().getBoolean("Server");
        actionUrl = getArguments().getString("ActionUrl");
        commandName = getArguments().getString("CommandName");

        try {
            // "Schedule" selects the schedule array. Any other option, such as RunNow or Manual,
            // uses the run-now array for both the preview and the send.
            if (getArguments().getString("Option").equals("Schedule")) {
                commandParamsArray = new JSONArray(getArguments().getString("CommandParamsArraySchedule"));
            } else {
                commandParamsArray = new JSONArray(getArguments().getString("CommandParamsArrayRunNow"));
            }
            sitesSelectedArray = new JSONArray(getArguments().getString("SitesListData"));

            // Example: entries A/g1 selected, B/g1 unselected and C/g2 selected give
            // countSitesChecked 2 and countGroups 2.
            for (int j = 0; j < sitesSelectedArray.length(); j++) {
                JSONObject _sitesSelected = sitesSelectedArray.getJSONObject(j);

                if (_sitesSelected.getBoolean("Selected")) {
                    SitesList.add(_sitesSelected.getString("siteSysId"));
                    countSitesChecked++;
                }
                // The contains check keeps groupsArray free of duplicates, so countGroups counts
                // each group name once.
                if (!groupsArray.contains(_sitesSelected.getString("GroupName"))) {
                    groupsArray.add(_sitesSelected.getString("GroupName"));
                    countGroups++;
                }
            }
            for (int k = 0; k < commandParamsArray.length(); k++) {
                JSONObject _commandParams = commandParamsArray.getJSONObject(k);
                GroupCommandParamsData paramData;

                // One entry is added per array element, in the same order. sendGroupCommand reads
                // the list by the array's indices.
                paramData = new GroupCommandParamsData(_commandParams.getString("SystemId"),
                        _commandParams.getString("Label"),
                        _commandParams.getString("ControlType"),
                        _commandParams.getString("Value"),
                        _commandParams.getString("ParameterType"),
                        _commandParams.getJSONArray("Options"),
                        _commandParams.getJSONArray("ChildParameters"),
                        _commandParams.getBoolean("AddedChild"),
                        _commandParams.getJSONArray("Validations"),
                        _commandParams.getBoolean("IsRequired"));
                groupCommandParamsList.add(paramData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This send starts without waiting for done. execute runs onPreExecute at once on this
        // thread, before onCreateView has created progressDialog, so no progress dialog is shown.
        if (getArguments().getString("Option").equals("RunNow") && getArguments().getBoolean("RunNowBtn")) {
            sendTask = new sendGroupCommand();
            sendTask.execute();
        }

        // Without this, onCreateOptionsMenu is not called and the done item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.group_command_preview_layout, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Preview");

        // These views belong to the activity's layout, not to this fragment's view, so they are
        // looked up from the window's root view.
        backBtn = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.back_btn);
        nextBtn = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.next_btn);

        indicator1 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator1);
        indicator2 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator2);
        indicator3 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator3);

        // The getDrawable overload that takes a theme exists only from API 21; older versions use
        // the overload without one.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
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
        // The selected dot gets 14 instead of 17 of vertical padding.
        indicator3.setPadding(17, 14, 17, 14);

        backBtn.setVisibility(View.VISIBLE);
        // There is no further step, so next is hidden and the done menu item sends instead.
        nextBtn.setVisibility(View.GONE);

        backBtn.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recyclerView);

        // The adapter gets the same list object that sendGroupCommand later reads values from.
        sitesListAdapter = new SingleGroupCommandPreviewParamsListAdapter(groupCommandParamsList,
                getArguments().getString("Option"), showOnly);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sitesListAdapter);

        groups_text_view = view.findViewById(R.id.groups_text_view);
        sites_text_view = view.findViewById(R.id.sites_text_view);

        number_of_groups = view.findViewById(R.id.groups_number);
        number_of_sites = view.findViewById(R.id.sites_number);

        no_data_to_display = view.findViewById(R.id.textView3);

        main_title_section = view.findViewById(R.id.main_title_section);
        main_title_section.setVisibility(View.GONE);

        number_of_groups.setText(String.valueOf(countGroups));

        // The singular label is set only for exactly one; any other count, including zero, keeps
        // the layout's text.
        if (countGroups == 1) {
            groups_text_view.setText("Group");
        }

        number_of_sites.setText(String.valueOf(countSitesChecked));

        if (countSitesChecked == 1) {
            sites_text_view.setText("Site");
        }

        // The no-data note shows only for the Manual option when RunNowBtn is set.
        if (getArguments().getBoolean("RunNowBtn") && getArguments().getString("Option").equals("Manual")) {
            no_data_to_display.setVisibility(View.VISIBLE);
        } else {
            no_data_to_display.setVisibility(View.GONE);
        }

        // Created here, so it exists before done can be tapped; onPostExecute dismisses it without
        // a null check.
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        inflater.inflate(R.menu.scheduler_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_menu_done);
        doneMenuItem.setVisible(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Nothing is added to this transaction, so isEmpty() holds and it is never committed.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        int id = item.getItemId();

        // A tap on done starts a new send only when no earlier send is still running.
        if (id == R.id.action_menu_done) {
            // A new task is needed each time because an AsyncTask can execute only once. A tap
            // while the send is pending or running is ignored, while a tap after a finished or
            // failed send starts again.
            if (sendTask == null || sendTask.getStatus() == AsyncTask.Status.FINISHED) {
                sendTask = new sendGroupCommand();
                sendTask.execute();
            }
        }

        if (!ft.isEmpty()) {
            ft.addToBackStack(null);
            ft.commit();
        }

        // Returning false marks the item as not consumed here.
        return false;
    }

    @Override
    public void onClick(View v) {

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Only back_btn gets this listener here. Any other id commits an empty transaction.
        if (v.getId() == R.id.back_btn) {
            // The previous step enters from the left while this one exits to the right.
            ft.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);

            bundle.putBoolean("IsSchedulable", getArguments().getBoolean("IsSchedulable"));
            bundle.putString("GroupsListData", getArguments().getString("GroupsListData"));

            // With PassOriginalArrayBack set, only the initial parameters go back. Otherwise the
            // schedule and run-now arrays are passed as well.
            if (getArguments().getBoolean("PassOriginalArrayBack")) {
                bundle.putString("GroupCommandParamsInitialize", getArguments().getString("GroupCommandParamsInitialize"));

            } else {
                bundle.putString("GroupCommandParamsInitialize", getArguments().getString("GroupCommandParamsInitialize"));
                bundle.putString("CommandParamsArraySchedule", getArguments().getString("CommandParamsArraySchedule"));
                bundle.putString("CommandParamsArrayRunNow", getArguments().getString("CommandParamsArrayRunNow"));
            }

            bundle.putString("SitesListData", String.valueOf(getArguments().getString("SitesListData")));
            bundle.putString("Option", getArguments().getString("Option"));
            bundle.putBoolean("SkipStepTwo", getArguments().getBoolean("SkipStepTwo"));
            bundle.putBoolean("RunNowBtn", getArguments().getBoolean("RunNowBtn"));
            bundle.putString("ActionUrl", actionUrl);
            bundle.putBoolean("Server", server);
            bundle.putString("CommandSysId", getArguments().getString("CommandSysId"));
            bundle.putString("CommandName", commandName);

            // SkipStepTwo decides the target: site selection when true, the setup step otherwise.
            if (getArguments().getBoolean("SkipStepTwo")) {
                SingleGroupCommandSelectSitesFragment single_group_command_select_sites_layout = new SingleGroupCommandSelectSitesFragment();
                single_group_command_select_sites_layout.setArguments(bundle);
                ft.replace(R.id.fragment_container, single_group_command_select_sites_layout);
            } else {
                SingleGroupCommandSetupFragment single_group_command_setup_fragment = new SingleGroupCommandSetupFragment();
                single_group_command_setup_fragment.setArguments(bundle);
                ft.replace(R.id.fragment_container, single_group_command_setup_fragment);
            }
        }
        ft.commit();
    }

    /**
     * Runs the network call off the main thread. The pre- and post-steps on the main thread show
     * and clear the progress dialog and pick the result dialog.
     */
    private class sendGroupCommand extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The null check covers the send started from onCreate, before the dialog exists.
            if (progressDialog != null) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Submitting form...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DefaultHttpClient client = new DefaultHttpClient();

            // apiData builds the POST from the server flag and action URL, and the next call adds
            // headers using the context.
            HttpPost post = apiData.sendSiteCommands(server, actionUrl);

            apiData.setRequestHeaderPost(context, server, post);

            JSONObject data = new JSONObject();
            JSONArray comParams = new JSONArray();

            try {
                // The body sent looks like
                // {"CommandSysId":…,"ListSiteSysId":[…],"IsScheduled":…,"CommandParameters":[{"SystemId":…,"Value":…}]}.
                JSONArray sitesSysId = new JSONArray(SitesList);

                data.put("CommandSysId", getArguments().getString("CommandSysId"));
                data.put("ListSiteSysId", sitesSysId);

                // IsScheduled is true only for "Schedule"; RunNow and Manual both send false.
                if (getArguments().getString("Option").equals("Schedule")) {
                    data.put("IsScheduled", true);
                } else {
                    data.put("IsScheduled", false);
                }

                // Only parameters with a non-blank value are sent
                for (int j = 0; j < commandParamsArray.length(); j++) {
                    // Index j reads the list entry that onCreate built from the array element at
                    // the same index.
                    GroupCommandParamsData parameters = groupCommandParamsList.get(j);

                    // trim() makes whitespace-only values count as blank, so a value of "  " is
                    // left out.
                    if (!String.valueOf(parameters.paramValue).trim().equals("")) {
                        JSONObject _params = new JSONObject();
                        _params.put("SystemId", parameters.paramSysId);
                        _params.put("Value", parameters.paramValue);

                        comParams.put(_params);
                    }
                }

                data.put("CommandParameters", comParams);

                // The JSON text is encoded as UTF-8, and the next line labels it application/json.
                StringEntity postingString = new StringEntity(data.toString(), HTTP.UTF_8);

                postingString.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(postingString);
                response = client.execute(post);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not the request succeeded, releasing the client's connections.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // Success is judged by the whole status line text. For example, "HTTP/1.1 202
            // Accepted" shows success, while "HTTP/1.1 500 Internal Server Error" shows the error
            // dialog.
            if (response != null && response.getStatusLine().toString().contains("202")) {
                successMessage();
            } else {
                errorMessage();
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it finishes the hosting
     * activity.
     */
    private void successMessage(){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(commandName)
                .setMessage(commandName + " Action successfully sent.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void errorMessage(){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Error")
                .setMessage("Server Error occurred while attempting " + commandName + " Action.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
