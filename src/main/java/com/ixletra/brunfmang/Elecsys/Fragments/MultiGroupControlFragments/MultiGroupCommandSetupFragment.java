/*
 * Drives the parameter step of a group-command wizard: it reads the selected groups and three JSON
 * parameter arrays from its arguments, settles on a "Schedule" or "RunNow" mode, and shows that
 * mode's parameters in a RecyclerView through SingleGroupCommandSetupAdapter. onCreate merges the
 * stored values into the initial parameter array and sorts the entries into per-mode lists, and
 * onCreateView or a radio button then picks which list the adapter shows. Next runs runValidation
 * over the adapter's current values and moves on to the preview fragment only when it passes or
 * when the mode is RunNow with the RunNowBtn flag set; Back returns to group selection. Both
 * directions pass the same rebuilt bundle. When the run-now list is empty, Next is hidden and the
 * options-menu done item instead posts the command straight away through the sendGroupCommand
 * task, which reports the result in a dialog.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters.SingleGroupCommandSetupAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandParamsData;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.TwoStringsArray;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class MultiGroupCommandSetupFragment extends Fragment implements View.OnClickListener {

    /**
     * Application context rather than the activity, used for the layout managers and colour
     * lookups.
     */
    private Context context;
    /**
     * Reassigned on each pass of setCommandParamsArray, so after onCreate it holds the last
     * parameter built.
     */
    private GroupCommandParamsData data;
    /**
     * A single Bundle created in onCreate and refilled by bundleData, then handed to whichever
     * fragment Back or Next opens.
     */
    private Bundle bundle;
    private Button nextBtn, backBtn;
    private ImageView indicator1, indicator2, indicator3;
    /**
     * sitesSelectedArray is the parsed GroupsListData; commandParamsArray is the merged parameter
     * array that parseTwoJsonArrays returns and onCreate reads again.
     */
    private JSONArray sitesSelectedArray,commandParamsArray;
    private MenuItem doneMenuItem;
    private ApiData apiData;
    /**
     * Written by sendGroupCommand on the background thread and read in its onPostExecute to choose
     * the result dialog.
     */
    private HttpResponse response;
    /**
     * optionSelected holds "Schedule" or "RunNow" once a mode is chosen; it selects the adapter
     * list, the bundle keys and the IsScheduled flag.
     */
    private String optionSelected, command;
    private ProgressDialog progressDialog;
    private RecyclerView recyclerView;
    /**
     * runNowBtn, when true, lets a RunNow submission go on to the preview even though validation
     * failed; server is passed through to ApiData when the request is built.
     */
    private Boolean server, isSchedulable, runNowBtn,editSchedule;

    private RadioGroup radioGroup;
    private RadioButton scheduleRadioButton, runNowRadioButton;
    /**
     * SiteSysId values of selected Site entries, sent as ListSiteSysId.
     */
    private List<String> SitesList = new ArrayList<>();
    private SingleGroupCommandSetupAdapter mAdapter;
    private TextView guideTextView;
    private String actionUrl;
    /**
     * Forwarded as PassOriginalArrayBack by bundleData.
     */
    private Boolean passOriginalArrayBack = false;

    /**
     * groupCommandParamsList is what the send task posts; the RunNow and Schedule lists hold the
     * entries for each mode and the Initialize list holds every entry, with one object shared by
     * each list it belongs to.
     */
    private List<GroupCommandParamsData> groupCommandParamsList = new ArrayList<>(),arrayGroupCommandParamsRunNow = new ArrayList<>()
            ,arrayGroupCommandParamsSchedule = new ArrayList<>(),arrayGroupCommandParamsInitialize = new ArrayList<>();
    private Menu menu;

    /**
     * SystemId of each parameter that currently fails validation; an empty list is what lets Next
     * proceed.
     */
    public List<String> isValidationPass = new ArrayList<>();
    /**
     * Pairs a SystemId with its error text; runValidation only adds or overwrites entries here, so
     * the list is handed to the adapter together with isValidationPass.
     */
    public List<TwoStringsArray> errorMessageTexts= new ArrayList<>();

    /**
     * Reads the wizard state from the arguments, which must be present, then builds the parameter
     * lists before any view exists. setCommandParamsArray has to run before the loop below,
     * because that loop reads the commandParamsArray it fills.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        bundle = new Bundle();
        apiData = new ApiData();

        isSchedulable = getArguments().getBoolean("IsSchedulable");
        optionSelected = getArguments().getString("Option");
        runNowBtn = getArguments().getBoolean("RunNowBtn");
        editSchedule = getArguments().getBoolean("EditSchedule");
        command = getArguments().getString("CommandName");
        server = getArguments().getBoolean("Server");
        actionUrl = getArguments().getString("ActionUrl");

        // The menu stays hidden until handleEmptyCommandRunNow turns it on for a run-now command
        // without parameters.
        setHasOptionsMenu(false);
        setCommandParamsArray();

        try {
            // GroupsListData mixes group and site rows; only rows whose Type is "Site" and whose
            // Selected flag is true give a site id.
            sitesSelectedArray = new JSONArray(getArguments().getString("GroupsListData"));
            for (int i = 0; i < sitesSelectedArray.length(); i++) {
                JSONObject jsonobject = sitesSelectedArray.getJSONObject(i);
                if (jsonobject.getString("Type").equals("Site")) {
                    if (jsonobject.getBoolean("Selected")) {
                        SitesList.add(jsonobject.getString("siteSysId"));
                    }
                }
            }

            // Builds the list that sendGroupCommand posts, from the merged array, with AddedChild
            // forced to false; sendDirectCommand can replace it later.
            for (int i = 0; i < commandParamsArray.length(); i++) {
                JSONObject jsonobject = commandParamsArray.getJSONObject(i);
                GroupCommandParamsData data = new GroupCommandParamsData(
                        jsonobject.getString("SystemId"),
                        jsonobject.getString("Label"),
                        jsonobject.getString("ControlType"),
                        jsonobject.getString("Value"),
                        jsonobject.getString("ParameterType"),
                        jsonobject.getJSONArray("Options"),
                        jsonobject.getJSONArray("ChildParameters"),
                        false,
                        jsonobject.getJSONArray("Validations"),
                        jsonobject.getBoolean("IsRequired")
                );
                groupCommandParamsList.add(data);
            }


        } catch (JSONException e) {
            // A malformed entry ends the parsing there, so the site list and parameter list keep
            // only what was read before it.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts from GroupCommandParamsInitialize and swaps each entry for the entry with the same
     * SystemId in the array of the current mode; the other mode's array is ignored. For example,
     * initial [A, B] with a schedule array [B'] in Schedule mode gives [A, B']. With any other
     * mode string, the initial array comes back unchanged.
     */
    private JSONArray parseTwoJsonArrays(){
        try {
            JSONArray jsonArrayParametersSchedule = new JSONArray(getArguments().getString("CommandParamsArraySchedule"));
            JSONArray jsonArrayParametersRunNow = new JSONArray(getArguments().getString("CommandParamsArrayRunNow"));
            commandParamsArray = new JSONArray(getArguments().getString("GroupCommandParamsInitialize"));
            for (int i = 0; i < commandParamsArray.length(); i++) {
                if (this.optionSelected.equals("Schedule")) {
                    for (int j = 0; j < jsonArrayParametersSchedule.length(); j++) {
                        // Stops at the first SystemId match, so a duplicate id later in the mode
                        // array is never used.
                        if (commandParamsArray.getJSONObject(i).getString("SystemId").equals(jsonArrayParametersSchedule.getJSONObject(j).getString("SystemId"))) {
                            // Replaces element i in place; the array keeps its length and order.
                            commandParamsArray.put(i,jsonArrayParametersSchedule.getJSONObject(j));
                            break;
                        }
                    }

                } else if (this.optionSelected.equals("RunNow")) {
                    for (int j = 0; j < jsonArrayParametersRunNow.length(); j++) {
                        if (commandParamsArray.getJSONObject(i).getString("SystemId").equals(jsonArrayParametersRunNow.getJSONObject(j).getString("SystemId"))) {
                            commandParamsArray.put(i,jsonArrayParametersRunNow.getJSONObject(j));
                            break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // On a JSON error, whatever commandParamsArray holds at that point is returned, which
            // may be only partly merged.
            e.printStackTrace();
        }
        return commandParamsArray;
    }



    /**
     * Rebuilds the three per-mode lists from the merged array. An entry of type Schedule goes to
     * the schedule list, RunNow to the run-now list, All to both, and every entry goes to the
     * initialize list. For entries typed Schedule, All and RunNow, schedule gets 1 and 2, run-now
     * gets 2 and 3, and initialize gets all three.
     */
    private void setCommandParamsArray() {
        JSONObject jsonobject;
        String value;

        try {
            // The lists are cleared first so that a second call does not duplicate entries.
            arrayGroupCommandParamsRunNow.clear();
            arrayGroupCommandParamsSchedule.clear();
            arrayGroupCommandParamsInitialize.clear();
            commandParamsArray = parseTwoJsonArrays();

            for (int i = 0; i < commandParamsArray.length(); i++) {
                jsonobject = commandParamsArray.getJSONObject(i);
                value = jsonobject.getString("Value");
                // A stored value of "0" for a date or time field means "use now", formatted as
                // MM/dd/yyyy (as the date picker writes and the validation reads) or HH:mm.
                if (jsonobject.getString("ControlType").equals("date") && jsonobject.getString("Value").equals("0")) {
                    SimpleDateFormat simplesDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    value = simplesDateFormat.format(new Date());
                } else if (jsonobject.getString("ControlType").equals("time") && jsonobject.getString("Value").equals("0")) {
                    SimpleDateFormat simplesDateFormat = new SimpleDateFormat("HH:mm");
                    value = simplesDateFormat.format(new Date());
                }
                // Unlike the loop in onCreate, AddedChild is read from the JSON here.
                data = new GroupCommandParamsData(
                        jsonobject.getString("SystemId"),
                        jsonobject.getString("Label"),
                        jsonobject.getString("ControlType"),
                        value,
                        jsonobject.getString("ParameterType"),
                        jsonobject.getJSONArray("Options"),
                        jsonobject.getJSONArray("ChildParameters"),
                        jsonobject.getBoolean("AddedChild"),
                        jsonobject.getJSONArray("Validations"),
                        jsonobject.getBoolean("IsRequired")
                );

                // get returns the stored object, and equals against "All" matches when that object
                // is the same string.
                if (jsonobject.getString("ParameterType").equals("Schedule") || jsonobject.get("ParameterType").equals("All")) {
                    arrayGroupCommandParamsSchedule.add(data);
                }

                if (jsonobject.getString("ParameterType").equals("RunNow") || jsonobject.get("ParameterType").equals("All")) {
                    arrayGroupCommandParamsRunNow.add(data);
                }
                arrayGroupCommandParamsInitialize.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Back and Next buttons and the three dots belong to the activity's layout, not this
     * fragment's, so they are found through the window's decor view; the second dot is drawn as
     * the selected one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.group_command_setup_layout, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Choose an Option");

        backBtn = (Button) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.back_btn);
        nextBtn = (Button) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.next_btn);
        indicator1 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator1);
        indicator2 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator2);
        indicator3 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator3);

        // From Lollipop on, the themed getDrawable overload is used; older versions fall back to
        // the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            indicator1 .setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot, getActivity().getTheme()));
            indicator3 .setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
        } else {
            indicator1 .setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
            indicator3 .setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }

        indicator1.setPadding(17, 17, 17, 17);
        indicator2.setPadding(17, 14, 17, 14);
        indicator3.setPadding(17, 17, 17, 17);

        nextBtn.setText("NEXT");
        nextBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);

        // This fragment handles clicks for the activity-owned buttons, so onClick dispatches on
        // the view id.
        backBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group_section);
        scheduleRadioButton = (RadioButton) view.findViewById(R.id.schedule_radio_btn);
        runNowRadioButton = (RadioButton) view.findViewById(R.id.manual_radio_btn);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        guideTextView = (TextView) view.findViewById(R.id.textView2);

        // Editing a schedule or a command that cannot be scheduled removes the choice. If both
        // flags apply, the not-schedulable branch runs first, so the mode becomes RunNow.
        if (editSchedule || !isSchedulable) {
            radioGroup.setVisibility(View.GONE);
            guideTextView.setVisibility(View.GONE);

            if (!isSchedulable){
                runNowRadioButton.setChecked(true);
                optionSelected = "RunNow";
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Manual");
                startAdapterAsManual();
            } else if (editSchedule) {
                scheduleRadioButton.setChecked(true);
                optionSelected = "Schedule";
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Schedule");
                startAdapterAsSchedule();
            }

        } else {
            radioGroup.setVisibility(View.VISIBLE);
        }

        // Runs after the forced choice above too, so in those cases the adapter is built again for
        // the same mode. A mode string other than the two cases shows no list until a radio button
        // is checked.
        switch (optionSelected) {
            case "RunNow":
                guideTextView.setVisibility(View.GONE);
                runNowRadioButton.setChecked(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Manual");
                startAdapterAsManual();
                // A run-now command without parameters hides Next and the third dot and enables
                // the done menu, so it is sent from this step.
                if (arrayGroupCommandParamsRunNow.isEmpty()) {
                    handleEmptyCommandRunNow();
                }
                break;

            case "Schedule":
                guideTextView.setVisibility(View.GONE);
                scheduleRadioButton.setChecked(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Schedule");
                startAdapterAsSchedule();
                break;
        }

        // Created here and used by sendGroupCommand, whose onPreExecute checks it for null.
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);


        return view;
    }

    /**
     * Swaps in an adapter for run-now mode. When there are no run-now parameters, the adapter is
     * given the full initialize list instead; removeAllViews clears the old rows before the new
     * adapter is set.
     */
    private void startAdapterAsManual(){
        recyclerView.removeAllViews();
        if (arrayGroupCommandParamsRunNow.isEmpty()) {
            // manual without parameters
            mAdapter = new SingleGroupCommandSetupAdapter(arrayGroupCommandParamsInitialize, optionSelected,runNowBtn, this);
        } else  {
            mAdapter = new SingleGroupCommandSetupAdapter(arrayGroupCommandParamsRunNow, optionSelected,runNowBtn, this);
        }
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The schedule adapter always gets false for the run-now flag, whatever RunNowBtn holds.
     */
    private void startAdapterAsSchedule(){
        recyclerView.removeAllViews();
        mAdapter = new SingleGroupCommandSetupAdapter(arrayGroupCommandParamsSchedule,optionSelected,false,this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The listeners are attached here, after onCreateView, so the setChecked calls made there
     * don't fire them.
     */
    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        nextBtn.setEnabled(true);

        scheduleRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guideTextView.setVisibility(View.GONE);
                    optionSelected = "Schedule";
                    // Both radio buttons stop being clickable once either is checked;
                    // sendGroupCommand's onPostExecute is the place in this class that makes them
                    // clickable again.
                    scheduleRadioButton.setClickable(false);
                    runNowRadioButton.setClickable(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Schedule");
                    turnOnBottomButtons();
                    startAdapterAsSchedule();
                    // This tests the run-now list. When it is empty, handleEmptyCommandSchedule
                    // shows Next and the third dot again and hides the options menu.
                    if (arrayGroupCommandParamsRunNow.isEmpty()) {
                        handleEmptyCommandSchedule();
                    }
                }
            }
        });

        // This listener does not call turnOnBottomButtons; for a command without run-now
        // parameters, handleEmptyCommandRunNow hides Next instead.
        runNowRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guideTextView.setVisibility(View.GONE);
                    optionSelected = "RunNow";
                    scheduleRadioButton.setClickable(false);
                    runNowRadioButton.setClickable(false);
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Run Now");
                    startAdapterAsManual();
                    if (arrayGroupCommandParamsRunNow.isEmpty()) {
                        handleEmptyCommandRunNow();
                    }
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
            }

        });

    }

    /**
     * A transaction is begun for every click and committed at the end. When nothing was replaced
     * (no mode chosen, or validation failed), the commit is empty.
     */
    @Override
    public void onClick(View view) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        switch (view.getId()) {
            case R.id.back_btn:
                fragmentTransaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);
                // bundleData has to run before the fragment is built, because it fills the shared
                // bundle that becomes the fragment's arguments. It carries the adapter's current
                // values, so the earlier step can send them back.
                bundleData();
                MultiGroupCommandSelectGroupsFragment listViewFragment = new MultiGroupCommandSelectGroupsFragment();
                listViewFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_container, listViewFragment);
                break;

            case R.id.next_btn:
                try {
                    if (!(runNowRadioButton.isChecked() || scheduleRadioButton.isChecked())) {
                        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_container), "Please make a selection", Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                        snackbar.show();
                    } else {
                        // Validation reads the values the user has entered in the adapter right
                        // now. A RunNow choice with RunNowBtn set proceeds even with errors; in
                        // every other case an error stays on this page.
                        runValidation(mAdapter.getDataFromArray());
                        if(isValidationPass.size()==0 || (optionSelected.equals("RunNow")&&runNowBtn)){
                            fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);
                            bundleData();
                            MultiGroupCommandPreviewFragment siteListViewFragment = new MultiGroupCommandPreviewFragment();
                            siteListViewFragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.fragment_container, siteListViewFragment);
                        } else {
                            // The adapter gets the failing ids and their messages to mark the
                            // fields in red.
                            mAdapter.notifyErrorMessaging(isValidationPass,errorMessageTexts);
                            showValidationErrorSnackBar();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                break;
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Turns the initialize list back into JSON in the same shape that parseTwoJsonArrays reads,
     * adding IsVisible and forcing AddedChild to false. This array travels on as
     * GroupCommandParamsInitialize, so returning to this step merges from it again.
     */
    public JSONArray getDataFromOriginalArray() {

        JSONArray adapterData = new JSONArray();
        for (int i = 0; i < arrayGroupCommandParamsInitialize.size(); i++) {
            GroupCommandParamsData data = arrayGroupCommandParamsInitialize.get(i);
            JSONObject object = new JSONObject();
            try {
                object.put("SystemId", data.paramSysId);
                object.put("Label", data.paramLabel);
                object.put("ControlType", data.paramControlType);
                object.put("Value", data.paramValue);
                object.put("ParameterType", data.parameterType);
                object.put("Options", data.options);
                object.put("IsVisible", data.isVisible);
                object.put("ChildParameters", data.childParams);
                object.put("AddedChild", false);
                object.put("Validations",data.validations);
                object.put("IsRequired",data.isRequired);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapterData.put(object);
        }

        return adapterData;
    }

    /**
     * The current mode's array comes from the adapter, with the user's edits; the other mode's
     * array is passed on unchanged from the arguments. So a round trip through Back or Next keeps
     * both modes' values, and the remaining keys are copied straight through.
     */
    private void bundleData() {
        bundle.putBoolean("IsSchedulable", isSchedulable);
        bundle.putString("GroupsListData", getArguments().getString("GroupsListData"));

        if (optionSelected.equals("Schedule")) {
            bundle.putString("CommandParamsArraySchedule", String.valueOf(mAdapter.getDataFromArray()));
            bundle.putString("CommandParamsArrayRunNow", getArguments().getString("CommandParamsArrayRunNow"));
        } else if (optionSelected.equals("RunNow")) {
            bundle.putString("CommandParamsArrayRunNow", String.valueOf(mAdapter.getDataFromArray()));
            bundle.putString("CommandParamsArraySchedule", getArguments().getString("CommandParamsArraySchedule"));
        } else {
            bundle.putString("CommandParamsArrayRunNow", getArguments().getString("CommandParamsArrayRunNow"));
            bundle.putString("CommandParamsArraySchedule", getArguments().getString("CommandParamsArraySchedule"));
        }

        bundle.putString("GroupCommandParamsInitialize", String.valueOf(getDataFromOriginalArray()));
        bundle.putBoolean("PassOriginalArrayBack", passOriginalArrayBack);
        bundle.putString("Option", optionSelected);
        bundle.putBoolean("SkipStepTwo", getArguments().getBoolean("SkipStepTwo"));
        bundle.putBoolean("RunNowBtn", getArguments().getBoolean("RunNowBtn"));
        bundle.putBoolean("Server", getArguments().getBoolean("Server"));
        bundle.putString("ActionUrl", getArguments().getString("ActionUrl"));
        bundle.putString("CommandSysId", getArguments().getString("CommandSysId"));
        bundle.putString("CommandName", getArguments().getString("CommandName"));
        bundle.putBoolean("EditSchedule",getArguments().getBoolean("EditSchedule"));
        bundle.putString("CmdInstanceId", getArguments().getString("CmdInstanceId"));

    }

    /**
     * Shows a long, alert-coloured Snackbar on the activity's fragment container.
     */
    public void showValidationErrorSnackBar(){
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_container), "Please correct the errors in red", Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
        snackbar.show();
    }

    /**
     * Each parameter goes through one chain of checks. A required, blank value fails with "This
     * field is required." and skips the rules; otherwise one rule means a date/time check, two
     * rules mean a numeric or length range, and no rules clears the id. The dropdown check then
     * runs on top. A failure adds the id once, and a repeated failure overwrites its message; a
     * pass removes the id.
     */
    public void runValidation(JSONArray jsonArray) throws JSONException, ParseException {
        //this method will iterate an array of parameters from the recyclerview
        String firstCompareTo = null;
        String firstOperation = null;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // trim means whitespace-only input counts as blank.
            if (jsonObject.getBoolean("IsRequired") && jsonObject.getString("Value").trim().isEmpty()) { // if it is a required field left empty
                if (!isValidationPass.contains(jsonObject.getString("SystemId"))) {
                    isValidationPass.add(jsonObject.getString("SystemId"));
                    TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), "This field is required.");
                    errorMessageTexts.add(errorText);
                }else{
                    for (int j = 0; j < errorMessageTexts.size(); j++) {
                        if (jsonObject.getString("SystemId").equals(errorMessageTexts.get(j).firstString)) {
                            TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), "This field is required.");
                            errorMessageTexts.set(j,errorText);
                        }
                    }
                }
            } else if (jsonObject.getJSONArray("Validations").length() == 1) { //run validations
                for (int j = 0; j < jsonObject.getJSONArray("Validations").length(); j++) {
                    JSONObject nestedObject = jsonObject.getJSONArray("Validations").getJSONObject(j);
                    String compareTo = nestedObject.getString("CompareTo");
                    String operation = nestedObject.getString("Operation");
                    String validationType = nestedObject.getString("ValidationType");
                    String currentValue = jsonObject.getString("Value");
                    String controlType = jsonObject.getString("ControlType");
                    switch (validationType) {
                        case "Function":
                            // getdate() compares against the device clock: time controls against
                            // the current time of day, anything else against today's date.
                            // Operation ">" asks for a value after now, so with now at 09:30, a
                            // time value of 10:00 passes.
                            if (compareTo.equals("getdate()")) { // this is only for date and time as of now
                                if (!(controlType.equals("time") ? compareWithCurrentTime(currentValue,operation) : compareWithCurrentDate(currentValue,operation))){
                                    if (!isValidationPass.contains(jsonObject.getString("SystemId"))) {
                                        isValidationPass.add(jsonObject.getString("SystemId"));
                                        // "current" is put into the message, so a failing ">" on a
                                        // time reads "Time must be greater than current time."
                                        TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage("current",operation,controlType));
                                        errorMessageTexts.add(errorText);
                                    } else {
                                        for (int k = 0; k < errorMessageTexts.size(); k++) {
                                            if (jsonObject.getString("SystemId").equals(errorMessageTexts.get(k).firstString)) {
                                                TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage("current",operation,controlType));
                                                errorMessageTexts.set(k, errorText);
                                            }
                                        }
                                    }
                                } else{ // success - validation passed
                                    // get returns an Object, so this calls List.remove(Object) and
                                    // removes the matching id string rather than an index.
                                    isValidationPass.remove(jsonObject.get("SystemId"));
                                }

                            }
                            break;

                        case "Reference":
                            // For a Reference rule, CompareTo holds the SystemId of another
                            // parameter in the same array, and that parameter's value is the
                            // bound; the message calls it the "start" date or time.
                            if(!compareWithOtherObject(currentValue,compareTo,operation,jsonArray,controlType)){
                                if (!isValidationPass.contains(jsonObject.getString("SystemId"))) {
                                    isValidationPass.add(jsonObject.getString("SystemId"));
                                    TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage("start",operation,controlType));
                                    errorMessageTexts.add(errorText);
                                } else {
                                    for (int k = 0; k < errorMessageTexts.size(); k++) {
                                        if (jsonObject.getString("SystemId").equals(errorMessageTexts.get(k).firstString)) {
                                            TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage("start",operation,controlType));
                                            errorMessageTexts.set(k, errorText);
                                        }
                                    }
                                }
                            } else{// success - validation passed
                                isValidationPass.remove(jsonObject.get("SystemId"));
                            }
                            break;
                    }
                }
            } else if(jsonObject.getJSONArray("Validations").length() == 2){
                for (int j = 0; j < jsonObject.getJSONArray("Validations").length(); j++) {
                    JSONObject nestedObject = jsonObject.getJSONArray("Validations").getJSONObject(j);
                    String validationType = nestedObject.getString("ValidationType");
                    String currentValue = jsonObject.getString("Value");
                    if (j == 0){
                        firstCompareTo = nestedObject.getString("CompareTo");
                        firstOperation = nestedObject.getString("Operation");
                    } else if (j == 1 ){
                        String secondOperator = nestedObject.getString("Operation");
                        String secondCompareTo = nestedObject.getString("CompareTo");
                        switch (validationType) {
                            case "Absolute":
                                if(jsonObject.getString("ControlType").equals("int")){
                                    // Rules ">=" 1 and "<=" 10 with a value of "12" fail, giving
                                    // "Value must be greater than or equal to 1, and less than or
                                    // equal to 10."
                                    if (!compareWithGivenValue(firstCompareTo,secondCompareTo,currentValue,firstOperation,secondOperator)){
                                        if (!isValidationPass.contains(jsonObject.getString("SystemId"))) {
                                            isValidationPass.add(jsonObject.getString("SystemId"));
                                            TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage(firstCompareTo,secondCompareTo,firstOperation,secondOperator));
                                            errorMessageTexts.add(errorText);
                                        } else {
                                            for (int k = 0; k < errorMessageTexts.size(); k++) {
                                                if (jsonObject.getString("SystemId").equals(errorMessageTexts.get(k).firstString)) {
                                                    TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage(firstCompareTo,secondCompareTo,firstOperation,secondOperator));
                                                    errorMessageTexts.set(k, errorText);
                                                }
                                            }
                                        }
                                    }else {// success - validation passed
                                        isValidationPass.remove(jsonObject.get("SystemId"));
                                    }

                                } else if (jsonObject.getString("ControlType").equals("string")){
                                    // For text, the value's length is compared as a number, so
                                    // "abc" is checked as "3".
                                    if (!compareWithGivenValue(firstCompareTo,secondCompareTo,String.valueOf(currentValue.length()),firstOperation,secondOperator)){
                                        if (!isValidationPass.contains(jsonObject.getString("SystemId"))) {
                                            isValidationPass.add(jsonObject.getString("SystemId"));
                                            TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessageStringValue(firstCompareTo,secondCompareTo,firstOperation,secondOperator));
                                            errorMessageTexts.add(errorText);
                                        } else {
                                            for (int k = 0; k < errorMessageTexts.size(); k++) {
                                                if (jsonObject.getString("SystemId").equals(errorMessageTexts.get(k).firstString)) {
                                                    TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessageStringValue(firstCompareTo,secondCompareTo,firstOperation,secondOperator));
                                                    errorMessageTexts.set(k, errorText);
                                                }
                                            }
                                        }
                                    } else{// success - validation passed
                                        isValidationPass.remove(jsonObject.get("SystemId"));
                                    }
                                }
                                break;
                        }
                    }

                }

            } else {
                // An entry with no rules, or more than two, clears any earlier failure for its id.
                isValidationPass.remove(jsonObject.get("SystemId"));
            }
            // when Control is dropdown list
            if (jsonObject.getString("ControlType").equals("dropdownlist") ) {
                if (jsonObject.getString("Value").equals("-1")) {
                    if (!isValidationPass.contains(jsonObject.getString("SystemId"))) {
                        isValidationPass.add(jsonObject.getString("SystemId"));
                        TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage());
                        errorMessageTexts.add(errorText);
                    } else {
                        for (int j = 0; j < errorMessageTexts.size(); j++) {
                            if (jsonObject.getString("SystemId").equals(errorMessageTexts.get(j).firstString)) {
                                TwoStringsArray errorText = new TwoStringsArray(jsonObject.getString("SystemId").toString(), getErrorMessage());
                                errorMessageTexts.set(j, errorText);
                            }
                        }
                    }
                } else {
                    isValidationPass.remove(jsonObject.get("SystemId"));
                }
            }
        }

    }

    private String getErrorMessage() {
        String message = "Please make a selection.";
        return message;
    }

    /**
     * Gives the length-range message for the four operator pairs that compareWithGivenValue tests.
     * Any other pair returns null, but such a pair always passes compareWithGivenValue, so
     * runValidation never asks for its message.
     */
    private String  getErrorMessageStringValue(String firstTextLength, String secondTextLength, String firstOperation, String secondOperation){
        String message = null;

        if (firstOperation.equals(">") && secondOperation.equals("<")) {
            message = "Text length must be greater than "+firstTextLength+" characters, and less than "+ secondTextLength +" characters.";
        } else if (firstOperation.equals(">=") && secondOperation.equals("<=")) {
            message = "Text length must be greater than or equal to "+firstTextLength+" characters, and less than or equal to "+ secondTextLength +" characters.";
        } else if (firstOperation.equals("<") && secondOperation.equals(">")) {
            message = "Text length must be less than "+firstTextLength+" characters, and greater than "+ secondTextLength +" characters.";
        } else if (firstOperation.equals("<=") && secondOperation.equals(">=")) {
            message = "Text length must be less than or equal to "+firstTextLength+" characters, and greater than or equal to "+ secondTextLength +" characters.";
        }
        return message;
    }

    /**
     * Same four pairs as the length message, for numeric values; ">" 0 and "<" 5 read "Value must
     * be greater than 0, and less than 5."
     */
    private String  getErrorMessage(String firstValue, String secondValue, String firstOperation, String secondOperation){
        String message = null;

        if (firstOperation.equals(">") && secondOperation.equals("<")) {
            message = "Value must be greater than "+firstValue+", and less than "+ secondValue +".";
        } else if (firstOperation.equals(">=") && secondOperation.equals("<=")) {
            message = "Value must be greater than or equal to "+firstValue+", and less than or equal to "+ secondValue +".";
        } else if (firstOperation.equals("<") && secondOperation.equals(">")) {
            message = "Value must be less than "+firstValue+", and greater than "+ secondValue +".";
        } else if (firstOperation.equals("<=") && secondOperation.equals(">=")) {
            message = "Value must be less than or equal to "+firstValue+", and greater than or equal to "+ secondValue +".";
        }
        return message;
    }

    /**
     * Only date and time controls with ">" or ">=" give text; every other combination returns
     * null.
     */
    private String getErrorMessage(String compareTo, String operation,String controlType) {
        if (controlType.equals("date")){
            switch (operation) {
                case ">":
                    return "Date must be greater than "+compareTo+" date.";
                case ">=":
                    return "Date must be greater than or equal to "+compareTo+" date.";
            }
        } else if (controlType.equals("time")){
            switch (operation) {
                case ">":
                    return "Time must be greater than "+compareTo+" time.";
                case ">=":
                    return "Time must be greater than or equal to "+compareTo+" time.";
            }
        }
        return null;

    }

    /**
     * Formatting now and parsing it back drops the time of day, so both sides are midnight dates.
     * With ">=", a selected date equal to today passes, and with ">", it fails. Text that isn't in
     * MM/dd/yyyy form throws ParseException up to onClick.
     */
    private boolean compareWithCurrentDate(String currentValue,String operation) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yyyy");
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
        Date currentDate =  parser.parse(formatter.format(new Date()));
        Date currentSelectedDate = parser.parse(currentValue);

        boolean compareResult = compareTo(currentDate,currentSelectedDate,operation);

        return compareResult;
    }

    /**
     * Both sides are parsed from HH:mm, so only hours and minutes are compared, with seconds
     * dropped.
     */
    private boolean compareWithCurrentTime(String currentValue, String operation) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm");
        Date currentTime = parser.parse(parser.format(new Date()));
        return compareTo(currentTime, parser.parse(currentValue), operation);
    }

    /**
     * Finds the referenced parameter's value by SystemId, and if the id occurs twice, the last
     * match wins. Any control type other than "date" is parsed as HH:mm. The reference goes first,
     * so with ">", a start of 08:00 and a value of 09:00 pass.
     */
    private boolean compareWithOtherObject(String currentValue,String compareTo, String operation,JSONArray jsonArray, String controlType) throws JSONException, ParseException {
        //will iterate to get the reference value
        SimpleDateFormat parser;
        String referenceValue = null;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            if (jsonObject.getString("SystemId").equals(compareTo)){
                referenceValue = jsonObject.getString("Value");
            }
        }

        if (controlType.equals("date")){
            parser = new SimpleDateFormat("MM/dd/yyyy");
        }else { // Time
            parser = new SimpleDateFormat("HH:mm");

        }

        Date currentValueParsedDate = parser.parse(currentValue);
        Date referenceValueParsedDate = parser.parse(referenceValue);
        return compareTo(referenceValueParsedDate,currentValueParsedDate,operation);
    }

    /**
     * Reads as "second <operation> first": ">" is true when first is before second. An operation
     * outside the four cases gives false.
     */
    private boolean compareTo(Date first,Date second,String operation) {
        boolean compareResult = false;
        switch (operation){
            case ">":
                compareResult = first.compareTo(second) < 0;
                break;
            case "<":
                compareResult = first.compareTo(second) > 0;
                break;
            case ">=":
                compareResult = first.compareTo(second) <= 0;
                break;
            case "<=":
                compareResult = first.compareTo(second) >= 0;
                break;
        }

        return compareResult;
    }

    /**
     * A blank value counts as 0. Every number goes through Double and is truncated toward zero, so
     * "7.9" becomes 7 and "-2.5" becomes -2; a non-numeric string throws NumberFormatException.
     * For ">=" 1 and "<=" 10, the values 1 and 10 pass and 11 fails.
     */
    private boolean compareWithGivenValue(String firstValue,String secondValue,String valueToCompare,String firstOperator,String secondOperator){
        boolean compareResult = false;
        if (valueToCompare.trim().isEmpty())
            valueToCompare = "0";

        int valueToCompareInt = Integer.parseInt(String.valueOf(new Double(valueToCompare).intValue()));
        int firstValueInt = Integer.parseInt(String.valueOf(new Double(firstValue).intValue()));
        int secondValueInt = Integer.parseInt(String.valueOf(new Double(secondValue).intValue()));

        if (firstOperator.equals(">") && secondOperator.equals("<")) {
           if ((valueToCompareInt > firstValueInt) && (valueToCompareInt < secondValueInt)){
               compareResult = true;
           }
        } else if (firstOperator.equals(">=") && secondOperator.equals("<=")) {
            if ((valueToCompareInt >= firstValueInt) && (valueToCompareInt <= secondValueInt)){
                compareResult = true;
            }

        } else if (firstOperator.equals("<") && secondOperator.equals(">")) {
            if ((valueToCompareInt < firstValueInt) && (valueToCompareInt > secondValueInt)){
                compareResult = true;
            }

        } else if (firstOperator.equals("<=") && secondOperator.equals(">=")) {
            if ((valueToCompareInt <= firstValueInt) && (valueToCompareInt >= secondValueInt)){
                compareResult = true;
            }
        } else { // unknown operator pair passes
            compareResult = true;
        }

        return compareResult;
    }

    /**
     * The done item starts the send task. Returning false leaves the event open to other handlers,
     * and the transaction committed here has nothing queued.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        int id = menuItem.getItemId();

        switch (id) {
            case R.id.action_menu_done:
                sendGroupCommand sendSciioLanCommand = new sendGroupCommand();
                sendSciioLanCommand.execute();
                break;
        }
        fragmentTransaction.commitAllowingStateLoss();
        return false;
    }


    /**
     * Replaces the posted parameters with the given list, then starts the same send task as the
     * done menu item.
     */
    public void sendDirectCommand(List<GroupCommandParamsData> data) {
        groupCommandParamsList = data;
        sendGroupCommand sendCommand = new sendGroupCommand();
        sendCommand.execute();
    }

    /**
     * Hides and disables Next and the third dot.
     */
    public void turnOffBottomButtons(){
        nextBtn.setEnabled(false);
        nextBtn.setVisibility(View.GONE);
        indicator3.setEnabled(false);
        indicator3.setVisibility(View.GONE);
    }

    /**
     * Shows and enables Next and the third dot; onPostExecute calls it after every send.
     */
    public void turnOnBottomButtons(){
        nextBtn.setEnabled(true);
        nextBtn.setVisibility(View.VISIBLE);
        indicator3.setEnabled(true);
        indicator3.setVisibility(View.VISIBLE);
    }

    /**
     * Posts the command once per execute. onPreExecute shows a blocking progress dialog,
     * doInBackground builds and sends the JSON body, and onPostExecute restores the controls and
     * shows the result dialog.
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

        /**
         * The body has CommandSysId, ListSiteSysId with the selected site ids, IsScheduled from
         * the current mode, and CommandParameters. Any exception is printed and swallowed, so
         * response keeps its earlier value, which is null before the first successful call. The
         * connection manager is shut down in every case.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            DefaultHttpClient client = new DefaultHttpClient();

            HttpPost post = apiData.sendSiteCommands(server, actionUrl);
            apiData.setRequestHeaderPost(context, server, post);

            try {

                JSONObject jsonParentObject = new JSONObject();
                JSONArray parametersArray = new JSONArray();
                JSONArray socketsArray = new JSONArray(SitesList);

                jsonParentObject.put("CommandSysId", getArguments().getString("CommandSysId"));
                jsonParentObject.put("ListSiteSysId", socketsArray);

                // This reads the optionSelected field, which follows the choice made in this view.
                if (optionSelected.equals("Schedule")) {
                    jsonParentObject.put("IsScheduled", true);
                } else {
                    jsonParentObject.put("IsScheduled", false);
                }

                JSONObject paramObject;
                for (int i = 0; i < groupCommandParamsList.size(); i++) {
                    GroupCommandParamsData data = groupCommandParamsList.get(i);
                    // Blank values are left out, and so is any parameter whose type reads
                    // "schedule" in any letter case. For example, entries typed All, RunNow and
                    // Schedule with values "5", "" and "x" send only the All entry.
                    if (!String.valueOf(data.paramValue).trim().equals("")) {
                        if (!data.parameterType.toLowerCase().equals("schedule")) {
                            paramObject = new JSONObject();
                            paramObject.put("SystemId", data.paramSysId);
                            paramObject.put("Value", data.paramValue);
                            parametersArray.put(paramObject);
                        }
                    }
                }

                jsonParentObject.put("CommandParameters", parametersArray);
                // The body is sent as UTF-8 with a Content-Type of application/json.
                StringEntity params = new StringEntity(jsonParentObject.toString(), HTTP.UTF_8);
                params.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(params);
                response = client.execute(post);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * The radio buttons become clickable again and Next is shown whatever the outcome. Success
         * is decided by "202" appearing anywhere in the status line text, such as "HTTP/1.1 202
         * Accepted"; a null response or any other status shows the error dialog.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            scheduleRadioButton.setClickable(true);
            runNowRadioButton.setClickable(true);
            turnOnBottomButtons();
            if (response != null && response.getStatusLine().toString().contains("202")) {
                successMessage("sent");
            } else {
                errorMessage("");
            }
        }
    }

    /**
     * The dialog can't be cancelled by tapping outside it; OK sets RESULT_OK on the activity and
     * finishes it.
     */
    private void successMessage(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder((getActivity()));
        alert.setTitle(command)
                .setMessage(command + " Action successfully "+text+".")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                });
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Try again only closes the dialog, so the user has to send again from the menu; Cancel
     * finishes the activity without setting a result. With an empty text, the message reads
     * "…while attempting <command> Action."
     */
    private void errorMessage(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder((getActivity()));
        alert.setTitle("Error")
                .setMessage("Server Error occurred while attempting " + text + command + " Action.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();

                    }
                });
        alert.setCancelable(false);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Called only after setHasOptionsMenu(true), which handleEmptyCommandRunNow sets. It inflates
     * the scheduler menu and makes the done item visible.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
        inflater.inflate(R.menu.scheduler_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_menu_done);
        doneMenuItem.setVisible(true);
    }

    /**
     * Undoes handleEmptyCommandRunNow: Next and the third dot come back, and the options menu is
     * turned off again.
     */
    private void handleEmptyCommandSchedule() {
        indicator3.setVisibility(View.VISIBLE);
        nextBtn.setVisibility(View.VISIBLE);
        setHasOptionsMenu(false);

    }

    /**
     * With no run-now parameters there is nothing to preview, so Next and the third dot are hidden
     * and the done menu item becomes the way to send.
     */
    private void handleEmptyCommandRunNow() {
        indicator3.setVisibility(View.GONE);
        nextBtn.setVisibility(View.GONE);
        setHasOptionsMenu(true);
    }

}
