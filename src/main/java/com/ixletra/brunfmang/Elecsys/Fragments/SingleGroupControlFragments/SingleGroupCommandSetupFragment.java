/*
 * Drives the step of a multi-step group-command wizard where the user picks Schedule or Run Now
 * and fills in the command's parameters. onCreate merges the parameter JSON passed in the
 * arguments and splits it into Schedule, RunNow and full lists. onCreateView and the radio-button
 * listeners choose which list the SingleGroupCommandSetupAdapter shows. Next runs runValidation on
 * the adapter's data and, on success, passes everything forward through bundleData. The done menu
 * item or sendDirectCommand posts the command to the server on a background task, and a dialog
 * reports the result.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself handles clicks on the Back and Next buttons. Those buttons belong to the
 * host activity's window, not to this fragment's layout.
 */
public class SingleGroupCommandSetupFragment extends Fragment implements View.OnClickListener {
    /**
     * Created at the end of onCreateView. The send task shows it only when it is not null.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * Outgoing arguments for the next or previous fragment. bundleData fills it just before each
     * fragment replace.
     */
    private Bundle bundle;
    private RadioGroup radioGroup;
    private RadioButton scheduleRadioButton, runNowRadioButton;
    /**
     * Parameters whose ParameterType is RunNow or All. If this list is empty, the manual view
     * falls back to the full initialize list.
     */
    private List<GroupCommandParamsData> arrayGroupCommandParamsRunNow = new ArrayList<>();
    /**
     * Parameters whose ParameterType is Schedule or All. The same data objects are also held by
     * the other two lists.
     */
    private List<GroupCommandParamsData> arrayGroupCommandParamsSchedule = new ArrayList<>();
    /**
     * Every parameter from the merged array, in order. getDataFromOriginalArray serializes it to
     * rebuild the GroupCommandParamsInitialize argument.
     */
    private List<GroupCommandParamsData> arrayGroupCommandParamsInitialize = new ArrayList<>();
    /**
     * Holds the merged parameter array built by parseTwoJsonArrays. onCreate later reads it again
     * to fill groupCommandParamsList.
     */
    private JSONArray commandParamsArray;
    private SingleGroupCommandSetupAdapter mAdapter;
    private RecyclerView recyclerView;
    private GroupCommandParamsData data;
    /**
     * Either "Schedule" or "RunNow" once a choice is made. It starts from the Option argument, and
     * the radio buttons overwrite it. bundleData, runValidation and the send task all branch on
     * it.
     */
    private String optionSelected;
    private TextView guideTextView;
    private ImageView indicator1, indicator2, indicator3;
    private Button backBtn, nextBtn;
    /**
     * When false, the radio group is hidden and the step is forced to Run Now.
     */
    private Boolean isSchedulable;
    /**
     * Passed to the adapter in manual mode. When it is true and the option is RunNow, Next moves
     * on even if validation failed.
     */
    private Boolean runNowBtn;
    private Menu menu;
    private MenuItem doneMenuItem;
    private Boolean server;
    private String actionUrl;
    private String command;
    private ApiData apiData;
    /**
     * Last HTTP response from the send task. onPostExecute reads it, and it stays null if the
     * request threw before a response arrived.
     */
    private HttpResponse response;
    /**
     * Holds false in this class and is forwarded as PassOriginalArrayBack by bundleData.
     */
    private Boolean passOriginalArrayBack = false;
    /**
     * SystemIds of the sites marked Selected in SitesListData. They are sent as ListSiteSysId.
     */
    private List<String> SitesList = new ArrayList<>();
    private JSONArray sitesSelectedArray;
    /**
     * Parameters that the send task posts. onCreate fills it from the merged array with raw
     * Values, and sendDirectCommand can replace it with the adapter's list.
     */
    private List<GroupCommandParamsData> groupCommandParamsList = new ArrayList<>();
    /**
     * SystemIds of fields that failed the latest runValidation pass. Next treats an empty list as
     * success.
     */
    public List<String> isValidationPass = new ArrayList<>();
    /**
     * One entry per failing SystemId, pairing the id with its message. The adapter receives it to
     * show errors in red.
     */
    public List<TwoStringsArray> errorMessageTexts = new ArrayList<>();

    /**
     * Reads every wizard argument and builds the parameter lists before any view exists.
     * setCommandParamsArray must run before the loop below because it assigns commandParamsArray.
     * A JSONException in site or parameter parsing stops that loop and leaves the lists partly
     * filled.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.bundle = new Bundle();
        apiData = new ApiData();

        isSchedulable = getArguments().getBoolean("IsSchedulable");
        optionSelected = getArguments().getString("Option");
        runNowBtn = getArguments().getBoolean("RunNowBtn");

        command = getArguments().getString("CommandName");
        server = getArguments().getBoolean("Server");
        actionUrl = getArguments().getString("ActionUrl");

        // The options menu stays off until handleEmptyCommandRunNow turns it on for a Run Now
        // command with no parameters.
        setHasOptionsMenu(false);
        setCommandParamsArray();

        try {
            sitesSelectedArray = new JSONArray(getArguments().getString("SitesListData"));

            // Keeps only sites whose Selected flag is true. For example, three sites with only the
            // second selected give a one-element SitesList.
            for (int j = 0; j < sitesSelectedArray.length(); j++) {
                JSONObject siteObj = sitesSelectedArray.getJSONObject(j);
                if (siteObj.getBoolean("Selected")) {
                    SitesList.add(siteObj.getString("siteSysId"));
                }
            }

            // Builds groupCommandParamsList from the merged array using the stored Value strings.
            // The date and time defaults that setCommandParamsArray applies to "0" values are not
            // applied here.
            for (int x = 0; x < commandParamsArray.length(); x++) {
                JSONObject obj = commandParamsArray.getJSONObject(x);
                GroupCommandParamsData data = new GroupCommandParamsData(obj.getString("SystemId"), obj.getString("Label"), obj.getString("ControlType"), obj.getString("Value"), obj.getString("ParameterType"), obj.getJSONArray("Options"), obj.getJSONArray("ChildParameters"), obj.getBoolean("AddedChild"), obj.getJSONArray("Validations"), obj.getBoolean("IsRequired"));
                groupCommandParamsList.add(data);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts from GroupCommandParamsInitialize and swaps in the edited copy of each parameter from
     * the array for the current option, matched by SystemId. For example, with initialize [A, B],
     * a Schedule array [B'] and the option "Schedule", the result is [A, B']. The first match
     * wins, and entries with no match keep their initial form. A JSONException leaves whatever had
     * been merged so far.
     */
    private JSONArray parseTwoJsonArrays() {
        try {
            JSONArray commandParamsArraySchedule = new JSONArray(getArguments().getString("CommandParamsArraySchedule"));
            JSONArray commandParamsArrayRunNow = new JSONArray(getArguments().getString("CommandParamsArrayRunNow"));
            commandParamsArray = new JSONArray(getArguments().getString("GroupCommandParamsInitialize"));

            for (int i = 0; i < commandParamsArray.length(); i++) {
                // optionSelected comes from the Option argument at this point, because the view
                // and radio buttons do not exist yet.
                if (optionSelected.equals("Schedule")) {
                    for (int val = 0; val < commandParamsArraySchedule.length(); val++) {
                        if (commandParamsArray.getJSONObject(i).getString("SystemId").equals(commandParamsArraySchedule.getJSONObject(val).getString("SystemId"))) {
                            commandParamsArray.put(i, commandParamsArraySchedule.getJSONObject(val));
                            break;
                        }
                    }
                } else if (optionSelected.equals("RunNow")) {
                    for (int val = 0; val < commandParamsArrayRunNow.length(); val++) {
                        if (commandParamsArray.getJSONObject(i).getString("SystemId").equals(commandParamsArrayRunNow.getJSONObject(val).getString("SystemId"))) {
                            commandParamsArray.put(i, commandParamsArrayRunNow.getJSONObject(val));
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return commandParamsArray;
    }

    /**
     * Rebuilds the three parameter lists from the merged array. The lists are cleared first so
     * repeated calls do not duplicate entries. A date or time field whose Value is "0" is shown
     * with today's date (MM/dd/yyyy) or the current time (HH:mm) instead.
     */
    private void setCommandParamsArray() {
        try {
            arrayGroupCommandParamsRunNow.clear();
            arrayGroupCommandParamsSchedule.clear();
            arrayGroupCommandParamsInitialize.clear();
            commandParamsArray = parseTwoJsonArrays();

            for (int i = 0; i < commandParamsArray.length(); i++) {
                String value = "";

                JSONObject obj = commandParamsArray.getJSONObject(i);
                value = obj.getString("Value");
                if (obj.getString("ControlType").equals("date") && obj.getString("Value").equals("0")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    value = sdf.format(new Date()).toString();
                } else if (obj.getString("ControlType").equals("time") && obj.getString("Value").equals("0")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    value = sdf.format(new Date()).toString();
                }

                data = new GroupCommandParamsData(obj.getString("SystemId"), obj.getString("Label"), obj.getString("ControlType"), value, obj.getString("ParameterType"), obj.getJSONArray("Options"), obj.getJSONArray("ChildParameters"), obj.getBoolean("AddedChild"), obj.getJSONArray("Validations"), obj.getBoolean("IsRequired"));

                // A parameter of type All goes into both the Schedule and RunNow lists. Every
                // parameter goes into the initialize list regardless of type.
                if (obj.getString("ParameterType").equals("Schedule") || obj.get("ParameterType").equals("All")) {
                    arrayGroupCommandParamsSchedule.add(data);
                }

                if (obj.getString("ParameterType").equals("RunNow") || obj.get("ParameterType").equals("All")) {
                    arrayGroupCommandParamsRunNow.add(data);
                }

                arrayGroupCommandParamsInitialize.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the option layout and takes over the host activity's shared Back/Next buttons and
     * three step dots, marking the second dot as current. It then shows the adapter for the option
     * already chosen. With no option chosen, the guide text stays visible and no adapter is set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_command_setup_layout, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Choose an Option");

        // These views live in the activity window, not in the inflated layout, so they are looked
        // up from the decor view.
        backBtn = (Button) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.back_btn);
        nextBtn = (Button) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.next_btn);
        indicator1 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator1);
        indicator2 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator2);
        indicator3 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator3);

        // The themed getDrawable overload exists only from Lollipop onward, so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            indicator1.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot, getActivity().getTheme()));
            indicator3.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
        } else {
            indicator1.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
            indicator3.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }

        indicator1.setPadding(17, 17, 17, 17);
        // The selected dot gets less vertical padding than the other two.
        indicator2.setPadding(17, 14, 17, 14);
        indicator3.setPadding(17, 17, 17, 17);

        nextBtn.setText("NEXT");
        nextBtn.setVisibility(View.VISIBLE);
        backBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);

        radioGroup = view.findViewById(R.id.radio_group_section);
        scheduleRadioButton = view.findViewById(R.id.schedule_radio_btn);
        runNowRadioButton = view.findViewById(R.id.manual_radio_btn);
        recyclerView = view.findViewById(R.id.recyclerView);
        guideTextView = view.findViewById(R.id.textView2);

        // A non-schedulable command skips the choice entirely. Because optionSelected becomes
        // "RunNow", the switch below also runs its RunNow case.
        if (!isSchedulable) {
            radioGroup.setVisibility(View.GONE);
            runNowRadioButton.setChecked(true);
            optionSelected = "RunNow";
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Manual");
            startAdapterAsManual();
        }

        // setChecked here happens before onViewCreated attaches the radio listeners, so it does
        // not trigger them.
        switch (optionSelected) {
            case "Schedule":
                guideTextView.setVisibility(View.GONE);
                scheduleRadioButton.setChecked(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Schedule");
                startAdapterAsSchedule();
                break;
            case "RunNow":
                guideTextView.setVisibility(View.GONE);
                runNowRadioButton.setChecked(true);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Manual");
                startAdapterAsManual();

                // A Run Now command with no RunNow parameters hides Next and the third dot and
                // turns on the done menu item, so the command is sent from this step.
                if (arrayGroupCommandParamsRunNow.isEmpty()) {
                    handleEmptyCommandRunNow();
                }
                break;
            default:
                break;
        }

        // Created after the adapters are set, and used only when the send task runs.
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);

        return view;
    }

    /**
     * Shows the RunNow parameters, or every parameter when there are none of type RunNow or All.
     * The runNowBtn flag is forwarded so the adapter can offer a direct send.
     */
    private void startAdapterAsManual() {
        recyclerView.removeAllViews();

        if (arrayGroupCommandParamsRunNow.isEmpty()) {
            mAdapter = new SingleGroupCommandSetupAdapter(arrayGroupCommandParamsInitialize, optionSelected, runNowBtn, this);
        } else {
            mAdapter = new SingleGroupCommandSetupAdapter(arrayGroupCommandParamsRunNow, optionSelected, runNowBtn, this);
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Shows only Schedule and All parameters. The direct-send flag is always false here.
     */
    private void startAdapterAsSchedule() {
        recyclerView.removeAllViews();

        mAdapter = new SingleGroupCommandSetupAdapter(arrayGroupCommandParamsSchedule, optionSelected, false, this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Attaches the radio listeners after onCreateView's initial checks. Only later user choices
     * switch the adapter, update optionSelected and set the subtitle.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextBtn.setEnabled(true);

        scheduleRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guideTextView.setVisibility(View.GONE);
                    optionSelected = "Schedule";
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Schedule");
                    turnOnBottomButtons();
                    startAdapterAsSchedule();

                    // This branch tests the RunNow list, not the Schedule list. When that list is
                    // empty, it restores Next and the third dot and turns the options menu back
                    // off.
                    if (arrayGroupCommandParamsRunNow.isEmpty()) {
                        handleEmptyCommandSchedule();
                    }
                }
            }
        });

        runNowRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    guideTextView.setVisibility(View.GONE);
                    optionSelected = "RunNow";
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Manual");
                    startAdapterAsManual();

                    // Same empty-list handling as in onCreateView, applied when the user switches
                    // to Run Now.
                    if (arrayGroupCommandParamsRunNow.isEmpty()) {
                        handleEmptyCommandRunNow();
                    }
                }
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
    }

    /**
     * Back returns to site selection and Next goes to the preview, each with the current state
     * packed by bundleData. A new transaction is committed on every click, even when validation
     * fails and nothing was replaced.
     */
    @Override
    public void onClick(View v) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (v.getId()) {
            case R.id.back_btn:
                transaction.setCustomAnimations(R.animator.enter_from_left, R.animator.exit_to_right);
                bundleData();
                SingleGroupCommandSelectSitesFragment nextFrag = new SingleGroupCommandSelectSitesFragment();
                nextFrag.setArguments(bundle);
                transaction.replace(R.id.fragment_container, nextFrag);
                break;
            case R.id.next_btn:
                try {
                    // Before any choice is made, mAdapter may not exist, so the selection check
                    // must come before the adapter's data is read.
                    if (!runNowRadioButton.isChecked() && !scheduleRadioButton.isChecked()) {
                        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_container), "Please make a selection", Snackbar.LENGTH_LONG);
                        ViewGroup group = (ViewGroup) snackbar.getView();
                        group.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                        snackbar.show();
                    } else {
                        // Validation reads the adapter's current edited values. The result is left
                        // in isValidationPass and errorMessageTexts.
                        runValidation(mAdapter.getDataFromArray());
                        // For example, a RunNow step with runNowBtn true moves on even with
                        // failing fields, while a Schedule step needs zero failures.
                        if (isValidationPass.size() == 0 || (optionSelected.equals("RunNow") && runNowBtn)) {
                            transaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);

                            bundleData();
                            SingleGroupCommandPreviewFragment nextFrag2 = new SingleGroupCommandPreviewFragment();
                            nextFrag2.setArguments(bundle);
                            transaction.replace(R.id.fragment_container, nextFrag2);
                        } else {
                            // On failure, the adapter gets the failing ids and messages before the
                            // snackbar appears.
                            mAdapter.notifyErrorMessaging(isValidationPass, errorMessageTexts);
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
        transaction.commit();
    }

    /**
     * Serializes the full initialize list back to the JSON shape that parseTwoJsonArrays reads.
     * AddedChild and isChild are always written as false, and IsVisible is added from the data
     * object. A JSONException on one item still appends that item, partly filled.
     */
    public JSONArray getDataFromOriginalArray() {
        JSONArray data = new JSONArray();

        for (int i = 0; i < arrayGroupCommandParamsInitialize.size(); i++) {
            GroupCommandParamsData item = arrayGroupCommandParamsInitialize.get(i);
            JSONObject itemJson = new JSONObject();

            try {
                itemJson.put("SystemId", item.paramSysId);
                itemJson.put("Label", item.paramLabel);
                itemJson.put("ControlType", item.paramControlType);
                itemJson.put("Value", item.paramValue);
                itemJson.put("ParameterType", item.parameterType);
                itemJson.put("Options", item.options);
                itemJson.put("IsVisible", item.isVisible);
                itemJson.put("ChildParameters", item.childParams);
                itemJson.put("AddedChild", false);
                itemJson.put("isChild", false);
                itemJson.put("Validations", item.validations);
                itemJson.put("IsRequired", item.isRequired);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data.put(itemJson);
        }

        return data;
    }

    /**
     * Packs the wizard state for the next or previous fragment. Only the array for the current
     * option is replaced by the adapter's edited data, and the other array is passed through
     * unchanged. For example, on the Schedule option, CommandParamsArraySchedule gets the edits
     * and CommandParamsArrayRunNow keeps the incoming string. The receiving fragment's
     * parseTwoJsonArrays merges these against GroupCommandParamsInitialize again.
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
        bundle.putString("SitesListData", String.valueOf(getArguments().getString("SitesListData")));
        bundle.putString("Option", optionSelected);
        bundle.putBoolean("SkipStepTwo", getArguments().getBoolean("SkipStepTwo"));
        bundle.putBoolean("RunNowBtn", getArguments().getBoolean("RunNowBtn"));
        bundle.putBoolean("Server", getArguments().getBoolean("Server"));
        bundle.putString("ActionUrl", getArguments().getString("ActionUrl"));
        bundle.putString("CommandSysId", getArguments().getString("CommandSysId"));
        bundle.putString("CommandName", getArguments().getString("CommandName"));
    }

    /**
     * Uses the same alert-colored snackbar style as the "Please make a selection" check in
     * onClick.
     */
    public void showValidationErrorSnackBar() {
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_container), "Please correct the errors in red", Snackbar.LENGTH_LONG);
        ViewGroup group = (ViewGroup) snackbar.getView();
        group.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
        snackbar.show();
    }

    /**
     * Checks each field in order: a required empty value; otherwise exactly one rule (Function or
     * Reference); otherwise exactly two rules (Absolute range). Fields with no rules or more than
     * two get only the required and dropdown checks. Failing SystemIds go into isValidationPass,
     * paired with a message in errorMessageTexts. Both lists are fields and are cleared at the
     * start of each call, so only the failures of the latest run remain.
     */
    public void runValidation(JSONArray dataFromArray) throws JSONException, ParseException {
        // firstCompareTo and firstOperation are declared outside the loops so that the first rule,
        // read when j is 0, is still available when the second rule is evaluated at j equal to 1.
        String firstOperation = null, firstCompareTo = null, secondCompareTo, secondOperation;
        isValidationPass.clear();
        errorMessageTexts.clear();

        // Fields are checked in the order the adapter returns them. A Reference rule reads another
        // field's value from the same array, whatever its position.
        for (int i = 0; i < dataFromArray.length(); i++) {
            JSONObject jsonObj = dataFromArray.getJSONObject(i);

            // If field is required and no value is passed.
            if (jsonObj.getBoolean("IsRequired") && jsonObj.getString("Value").trim().isEmpty()) {
                // When the id is already in the list, the existing entry whose SystemId matches is
                // overwritten in place, so each id keeps one message.
                if (!isValidationPass.contains(jsonObj.getString("SystemId"))) {
                    isValidationPass.add(jsonObj.getString("SystemId"));

                    // Return error message.
                    TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), "This field is required.");
                    errorMessageTexts.add(twoStringArray);
                } else {
                    for (int t = 0; t < isValidationPass.size(); t++) {
                        if (jsonObj.getString("SystemId").equals(errorMessageTexts.get(t).firstString)) {
                            TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), "This field is required.");
                            errorMessageTexts.set(t, twoStringArray);
                        }
                    }
                }
            }
            // If validations contain only one rule.
            else if (jsonObj.getJSONArray("Validations").length() == 1) {
                // With exactly one rule, the loop body runs once. Validation types other than
                // Function and Reference are ignored.
                for (int j = 0; j < jsonObj.getJSONArray("Validations").length(); j++) {
                    JSONObject oneValidationObject = jsonObj.getJSONArray("Validations").getJSONObject(j);

                    String compareTo = oneValidationObject.getString("CompareTo");
                    String operation = oneValidationObject.getString("Operation");
                    String validationType = oneValidationObject.getString("ValidationType");
                    String value = jsonObj.getString("Value");
                    String controlType = jsonObj.getString("ControlType");

                    // Checks what type of validation is required to run. Reference to another field value or compared against current date.
                    switch (validationType) {
                        case "Function":
                            // Only the CompareTo value "getdate()" is handled. A time control is
                            // compared against the current time and any other control against
                            // today's date.
                            if (compareTo.equals("getdate()")) {
                                Boolean validationPass = controlType.equals("time") ? compareWithCurrentTime(value, operation) : compareWithCurrentDate(value, operation);

                                if (validationPass == false) {
                                    if (!isValidationPass.contains(jsonObj.getString("SystemId"))) {
                                        isValidationPass.add(jsonObj.getString("SystemId"));

                                        // Return error message.
                                        TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage("current", operation, controlType));
                                        errorMessageTexts.add(twoStringArray);
                                    } else {
                                        for (int t = 0; t < isValidationPass.size(); t++) {
                                            if (jsonObj.getString("SystemId").equals(errorMessageTexts.get(t).firstString)) {
                                                TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage("current", operation, controlType));
                                                errorMessageTexts.set(t, twoStringArray);
                                            }
                                        }
                                    }
                                } else {
                                    // On success, the id is removed from the failure list.
                                    isValidationPass.remove(jsonObj.get("SystemId"));
                                }
                            }
                            break;
                        case "Reference":
                            // Compares this field's date or time to the field whose SystemId
                            // equals CompareTo. The error text refers to it as the "start" value.
                            boolean validationPass = compareWithOtherObject(value, compareTo, operation, dataFromArray, controlType);

                            if (validationPass == false) {
                                if (!isValidationPass.contains(jsonObj.getString("SystemId"))) {
                                    isValidationPass.add(jsonObj.getString("SystemId"));

                                    // Return error message.
                                    TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage("start", operation, controlType));
                                    errorMessageTexts.add(twoStringArray);
                                } else {
                                    for (int t = 0; t < isValidationPass.size(); t++) {
                                        if (jsonObj.getString("SystemId").equals(errorMessageTexts.get(t).firstString)) {
                                            TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage("start", operation, controlType));
                                            errorMessageTexts.set(t, twoStringArray);
                                        }
                                    }
                                }
                            } else {
                                isValidationPass.remove(jsonObj.get("SystemId"));
                            }
                            break;
                    }
                }
            }
            // If validations are two rules on the same Value.
            else if (jsonObj.getJSONArray("Validations").length() == 2) {
                // With two rules, the first one's CompareTo and Operation are saved at j == 0. The
                // check runs at j == 1, using the second rule's ValidationType.
                for (int j = 0; j < jsonObj.getJSONArray("Validations").length(); j++) {
                    JSONObject twoValidationsObject = jsonObj.getJSONArray("Validations").getJSONObject(j);

                    String validationType = twoValidationsObject.getString("ValidationType");
                    String value = jsonObj.getString("Value");

                    if (j == 0) {
                        firstCompareTo = twoValidationsObject.getString("CompareTo");
                        firstOperation = twoValidationsObject.getString("Operation");
                    } else if (j == 1) {
                        secondOperation = twoValidationsObject.getString("Operation");
                        secondCompareTo = twoValidationsObject.getString("CompareTo");

                        switch (validationType) {
                            case "Absolute":
                                // For an int control, the Value itself must fall in the range. For
                                // example, rules ">=" 1 and "<=" 10 fail a Value of 0 or 11.
                                if (jsonObj.getString("ControlType").equals("int")) {
                                    boolean validationPass = compareWithGivenValue(firstCompareTo, secondCompareTo, value, firstOperation, secondOperation);

                                    if (validationPass == false) {
                                        if (!isValidationPass.contains(jsonObj.getString("SystemId"))) {
                                            isValidationPass.add(jsonObj.getString("SystemId"));

                                            // Return error message.
                                            TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage(firstCompareTo, secondCompareTo, firstOperation, secondOperation));
                                            errorMessageTexts.add(twoStringArray);
                                        } else {
                                            for (int t = 0; t < isValidationPass.size(); t++) {
                                                if (jsonObj.getString("SystemId").equals(errorMessageTexts.get(t).firstString)) {
                                                    TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage(firstCompareTo, secondCompareTo, firstOperation, secondOperation));
                                                    errorMessageTexts.set(t, twoStringArray);
                                                }
                                            }
                                        }
                                    } else {
                                        isValidationPass.remove(jsonObj.get("SystemId"));
                                    }
                                } else if (jsonObj.getString("ControlType").equals("string")) {
                                    // For a string control, the text length is checked instead.
                                    // For example, "abc" is tested as 3 against the bounds.
                                    boolean validationPass = compareWithGivenValue(firstCompareTo, secondCompareTo, String.valueOf(value.length()), firstOperation, secondOperation);

                                    if (validationPass == false) {
                                        if (!isValidationPass.contains(jsonObj.getString("SystemId"))) {
                                            isValidationPass.add(jsonObj.getString("SystemId"));

                                            // Return error message.
                                            TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessageStringValue(firstCompareTo, secondCompareTo, firstOperation, secondOperation));
                                            errorMessageTexts.add(twoStringArray);
                                        } else {
                                            for (int t = 0; t < isValidationPass.size(); t++) {
                                                if (jsonObj.getString("SystemId").equals(errorMessageTexts.get(t).firstString)) {
                                                    TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessageStringValue(firstCompareTo, secondCompareTo, firstOperation, secondOperation));
                                                    errorMessageTexts.set(t, twoStringArray);
                                                }
                                            }
                                        }
                                    } else {
                                        isValidationPass.remove(jsonObj.get("SystemId"));
                                    }
                                }
                                break;
                        }
                    }
                }
            }

            // The dropdown check runs for every field, after the branches above. A Value of "-1"
            // means no choice was made.
            if (jsonObj.getString("ControlType").equals("dropdownlist")) {
                if(jsonObj.getString("Value").equals("-1")) {
                    if (!isValidationPass.contains(jsonObj.getString("SystemId"))) {
                        isValidationPass.add(jsonObj.getString("SystemId"));

                        // Return error message.
                        TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage());
                        errorMessageTexts.add(twoStringArray);
                    } else {
                        for (int t = 0; t < isValidationPass.size(); t++) {
                            if (jsonObj.getString("SystemId").equals(errorMessageTexts.get(t).firstString)) {
                                TwoStringsArray twoStringArray = new TwoStringsArray(jsonObj.getString("SystemId").toString(), getErrorMessage());
                                errorMessageTexts.set(t, twoStringArray);
                            }
                        }
                    }
                } else {
                    // Any other dropdown value removes the id, including one recorded for this
                    // field earlier in the same pass.
                    isValidationPass.remove(jsonObj.get("SystemId"));
                }
            }
        }
    }

    /**
     * Builds the length-range message for the four operator pairs that compareWithGivenValue
     * understands. Any other pair yields null.
     */
    private String getErrorMessageStringValue(String firstCompareTo, String secondCompareTo, String firstOperation, String secondOperation) {
        String message = null;

        if (firstOperation.equals(">") && secondOperation.equals("<")) {
            message = "Text length must be greater than " + firstCompareTo + " characters, and less than " + secondCompareTo + " characters.";
        } else if (firstOperation.equals(">=") && secondOperation.equals("<=")) {
            message = "Text length must be greater than or equal to " + firstCompareTo + " characters, and less than or equal to " + secondCompareTo + " characters.";
        } else if (firstOperation.equals("<") && secondOperation.equals(">")) {
            message = "Text length must be less than " + firstCompareTo + " characters, and greater than " + secondCompareTo + " characters.";
        } else if (firstOperation.equals("<=") && secondOperation.equals(">=")) {
            message = "Text length must be less than or equal to " + firstCompareTo + " characters, and greater than or equal to " + secondCompareTo + " characters.";
        }

        return message;
    }

    /**
     * The numeric counterpart of getErrorMessageStringValue. For example, ">=" 1 and "<=" 10 give
     * "Value must be greater than or equal to 1, and less than or equal to 10."
     */
    private String getErrorMessage(String firstCompareTo, String secondCompareTo, String firstOperation, String secondOperation) {
        String message = null;

        if (firstOperation.equals(">") && secondOperation.equals("<")) {
            message = "Value must be greater than " + firstCompareTo + ", and less than " + secondCompareTo + ".";
        } else if (firstOperation.equals(">=") && secondOperation.equals("<=")) {
            message = "Value must be greater than or equal to " + firstCompareTo + ", and less than or equal to " + secondCompareTo + ".";
        } else if (firstOperation.equals("<") && secondOperation.equals(">")) {
            message = "Value must be less than " + firstCompareTo + ", and greater than " + secondCompareTo + ".";
        } else if (firstOperation.equals("<=") && secondOperation.equals(">=")) {
            message = "Value must be less than or equal to " + firstCompareTo + ", and greater than or equal to " + secondCompareTo + ".";
        }

        return message;
    }

    /**
     * type is the word put before "date" or "time", such as "current" or "start". Only ">=" and
     * ">" produce text, and other operators or control types return null.
     */
    private String getErrorMessage(String type, String operation, String controlType) {
        String message = null;

        if (controlType.equals("date")) {
            switch (operation) {
                case ">=":
                    message = "Date must be greater than or equal to " + type + " date.";
                    break;
                case ">":
                    message = "Date must be greater than " + type + " date.";
                    break;
            }
        } else if (controlType.equals("time")) {
            switch (operation) {
                case ">=":
                    message = "Time must be greater than or equal to " + type + " time.";
                    break;
                case ">":
                    message = "Time must be greater than " + type + " time.";
                    break;
            }
        }

        return message;
    }

    /**
     * Message shown under a dropdown left at "-1".
     */
    private String getErrorMessage() {
        return "Please make a selection.";
    }

    /**
     * Checks value against today using MM/dd/yyyy. A value that does not match the pattern throws
     * ParseException to the caller.
     */
    private boolean compareWithCurrentDate(String value, String operation) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // Formatting today and parsing it back drops the time of day. As a result, a value equal
        // to today's date compares equal under ">=".
        Date currentDate = dateFormat.parse(new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
        Date minToComparedDate = dateFormat.parse(value);

        return compareTo(currentDate, minToComparedDate, operation);
    }

    /**
     * Compares an HH:mm value against the current clock time, with seconds dropped.
     */
    private boolean compareWithCurrentTime(String value, String operation) throws ParseException {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        // Both times are parsed with the same pattern, so they share the same base day and only
        // hours and minutes decide. For example, with the clock at 10:15, ">=" passes 10:15 and
        // fails 10:14.
        Date currentTime = timeFormat.parse(timeFormat.format(new Date()));
        return compareTo(currentTime, timeFormat.parse(value), operation);
    }

    /**
     * Finds the referenced field's Value by SystemId and compares this field's value against it.
     * If several entries share the id, the last one wins.
     */
    private boolean compareWithOtherObject(String value, String compareToSysId, String operation, JSONArray dataFromArray, String controlType) throws JSONException, ParseException {
        String toCompareValue = null;

        for (int u = 0; u < dataFromArray.length(); u++) {
            JSONObject jsonObj2 = dataFromArray.getJSONObject(u);

            if (jsonObj2.getString("SystemId").equals(compareToSysId)) {
                toCompareValue = jsonObj2.getString("Value");
            }
        }

        // Any control type other than date is parsed as an HH:mm time.
        SimpleDateFormat dateFormat;

        if (controlType.equals("date")) {
            dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        } else {
            dateFormat = new SimpleDateFormat("HH:mm");
        }

        Date firstValue = dateFormat.parse(value);
        Date secondValueCompared = dateFormat.parse(toCompareValue);

        // The referenced value goes first, so the check reads as "value operation reference". For
        // example, with this field at 09:00, a referenced start of 08:00 and ">", the result is
        // 08:00 before 09:00, so it passes.
        return compareTo(secondValueCompared, firstValue, operation);
    }

    /**
     * Checks an integer range given by two rules. Operator pairs other than the four listed pass
     * unconditionally.
     */
    private boolean compareWithGivenValue(String firstCompareTo, String secondCompareTo, String value, String firstOperation, String secondOperation) {
        boolean validationResult;
        String valueString = value;

        // An empty value counts as 0, so an empty int field fails a range whose lower bound is
        // above 0.
        if (value.trim().isEmpty()) {
            valueString = "0";
        }

        // Each string is parsed as a double and truncated toward zero. For example, "5.9" becomes
        // 5 and "-2.5" becomes -2.
        int valueInt = Integer.parseInt(String.valueOf(new Double(valueString).intValue()));
        int firstCompare = Integer.parseInt(String.valueOf(new Double(firstCompareTo).intValue()));
        int secondCompare = Integer.parseInt(String.valueOf(new Double(secondCompareTo).intValue()));

        // The two mirrored orderings give the same meaning. For example, "<" 10 with ">" 1
        // requires 1 < value < 10, just as ">" 1 with "<" 10 does.
        if (firstOperation.equals(">") && secondOperation.equals("<")) {
            validationResult =  valueInt > firstCompare && valueInt < secondCompare;
        } else if (firstOperation.equals(">=") && secondOperation.equals("<=")) {
            validationResult =  valueInt >= firstCompare && valueInt <= secondCompare;
        } else if (firstOperation.equals("<") && secondOperation.equals(">")) {
            validationResult =  valueInt < firstCompare && valueInt > secondCompare;
        } else if (firstOperation.equals("<=") && secondOperation.equals(">=")) {
            validationResult =  valueInt <= firstCompare && valueInt >= secondCompare;
        } else {
            validationResult = true;
        }

        return validationResult;
    }

    // The operation describes the compared value relative to the reference date, so the checks are mirrored.
    private boolean compareTo(Date firstValue, Date secondValueCompared, String operation) {
        boolean result;

        // firstValue is the reference and secondValueCompared is the tested value. For ">=", a
        // reference of today and a value of tomorrow give a compareTo below 0, so the check
        // passes.
        switch (operation) {
            case ">=":
                result = firstValue.compareTo(secondValueCompared) <= 0;
                break;
            case ">":
                result = firstValue.compareTo(secondValueCompared) < 0;
                break;
            case "<=":
                result = firstValue.compareTo(secondValueCompared) >= 0;
                break;
            case "<":
                result = firstValue.compareTo(secondValueCompared) > 0;
                break;
            // Unknown operators always fail.
            default:
                result = false;
        }

        return result;
    }

    /**
     * The done item sends the command directly from this step. The empty transaction is still
     * added to the back stack and committed, and returning false lets the event continue to other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switch (item.getItemId()) {
            case R.id.action_menu_done:
                new sendGroupCommand().execute();
                break;
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        return false;
    }

    /**
     * Lets a caller send its own parameter list instead of the one built in onCreate. The list is
     * taken as-is, with no runValidation pass.
     */
    public void sendDirectCommand(List<GroupCommandParamsData> data) {
        groupCommandParamsList = data;
        new sendGroupCommand().execute();
    }

    /**
     * Hides Next and the third step dot, for a flow that ends at this step.
     */
    public void turnOffBottomButtons() {
        nextBtn.setEnabled(false);
        nextBtn.setVisibility(View.GONE);
        indicator3.setEnabled(false);
        indicator3.setVisibility(View.GONE);
    }

    /**
     * Restores Next and the third dot. The Schedule listener and the send task's completion both
     * call it.
     */
    public void turnOnBottomButtons() {
        nextBtn.setEnabled(true);
        nextBtn.setVisibility(View.VISIBLE);
        indicator3.setEnabled(true);
        indicator3.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only after setHasOptionsMenu(true), which is set only by handleEmptyCommandRunNow in
     * this class. It shows the done item that triggers sending.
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
     * Puts Next and the third dot back and turns the done menu off again, undoing
     * handleEmptyCommandRunNow.
     */
    private void handleEmptyCommandSchedule() {
        indicator3.setVisibility(View.VISIBLE);
        nextBtn.setVisibility(View.VISIBLE);
        setHasOptionsMenu(false);
    }

    /**
     * Turns this step into the last step: Next and the third dot are hidden, and the done menu
     * item becomes the way to send.
     */
    private void handleEmptyCommandRunNow() {
        indicator3.setVisibility(View.GONE);
        nextBtn.setVisibility(View.GONE);
        setHasOptionsMenu(true);
    }

    // Async Task to make http call.
    private class sendGroupCommand extends AsyncTask<Void, Void, Void> {
        /**
         * Shows a modal progress dialog that cannot be cancelled while the POST runs. The dialog
         * only exists after onCreateView has run.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Submitting form...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        /**
         * Builds the JSON body and posts it with the request and headers prepared by ApiData. The
         * result goes into the response field, and any exception is only logged.
         */
        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.sendSiteCommands(server, actionUrl);
            apiData.setRequestHeaderPost(context, server, httpPost);

            try {
                // The body looks like {"CommandSysId": ..., "ListSiteSysId": [...], "IsScheduled":
                // true/false, "CommandParameters": [{"SystemId": ..., "Value": ...}]}.
                JSONObject formDataObj = new JSONObject();
                JSONArray commandParametersObj = new JSONArray();
                JSONArray listSiteSysIdObj = new JSONArray(SitesList);

                formDataObj.put("CommandSysId", getArguments().getString("CommandSysId"));
                formDataObj.put("ListSiteSysId", listSiteSysIdObj);

                // IsScheduled follows optionSelected, as last set by the radio buttons.
                if (optionSelected.equals("Schedule")) {
                    formDataObj.put("IsScheduled", true);
                } else {
                    formDataObj.put("IsScheduled", false);
                }

                for (int i = 0; i < groupCommandParamsList.size(); i++) {
                    GroupCommandParamsData oType = groupCommandParamsList.get(i);
                    // Skips blank values and parameters whose type is schedule, in any letter
                    // case. For example, a RunNow parameter with Value "5" is sent, while a
                    // Schedule parameter is never sent.
                    if (!String.valueOf(oType.paramValue).trim().equals("") && !oType.parameterType.toLowerCase().equals("schedule")) {
                        JSONObject commandParamsObj = new JSONObject();
                        commandParamsObj.put("SystemId", oType.paramSysId);
                        commandParamsObj.put("Value", oType.paramValue);

                        commandParametersObj.put(commandParamsObj);
                    }
                }

                formDataObj.put("CommandParameters", commandParametersObj);
                // The JSON string is encoded as UTF-8 and labeled application/json.
                StringEntity stringEntity = new StringEntity(formDataObj.toString(), HTTP.UTF_8);
                stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(stringEntity);

                response = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Shuts the client's connection manager down whether the request succeeded or
                // threw, because a new client is created for each send.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * Back on the main thread, the dialog closes and the bottom buttons return before the
         * outcome dialog shows.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            turnOnBottomButtons();

            // Success is judged by the status line text containing "202", as in "HTTP/1.1 202
            // Accepted". A missing response or any other status shows the error dialog.
            if (response != null && response.getStatusLine().toString().contains("202")) {
                successMessage();
            } else {
                errorMessage();
            }
        }
    }

    /**
     * Cannot be dismissed by touching outside it. OK closes the whole host activity, ending the
     * wizard.
     */
    private void successMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(command)
                .setMessage(command + " Action successfully sent.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // context is the activity captured in onCreate, so the cast to Activity holds.
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });

        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Lets the user stay to retry or leave the wizard. "Try again" only closes the dialog; the
     * user must trigger sending again.
     */
    private void errorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error")
                .setMessage("Server Error occurred while attempting " + command + " Action.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    // Dismissing only returns to this step; nothing is resent automatically.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel closes the host activity, as OK does in the success dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });

        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.create().show();
    }
}
