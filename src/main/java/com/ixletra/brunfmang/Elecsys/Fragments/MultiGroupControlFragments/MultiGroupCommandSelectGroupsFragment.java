/*
 * Runs the step of a multi-step command wizard where the user picks groups and sites. onCreate
 * turns the "GroupsListData" JSON argument into a flat list of GroupCommandGroupsData rows, and
 * onCreateView binds that list to a RecyclerView. onCreateView also resets the navigation bar and
 * step dots, which live in the host activity. When Next is pressed, every row is written back to
 * JSON in the same key layout. If the adapter reports at least one selected site, that JSON and
 * the other arguments go to MultiGroupCommandSetupFragment.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MultiGroupControlFragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.MultiGroupControlActivity;
import com.ixletra.brunfmang.Elecsys.Adapters.MultiGroupCommandAdapters.MultiGroupCommandGroupsListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandGroupsData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the selection step, and the click listener for the activity's Next button.
 */
public class MultiGroupCommandSelectGroupsFragment extends Fragment implements View.OnClickListener
{
    /**
     * These views are looked up in the activity window, not in this fragment's layout, so other
     * wizard steps also change them.
     */
    private RelativeLayout navigationView;
    private ProgressBar progressBar;
    private Button backBtn;
    private ImageView indicator1, indicator2, indicator3;

    private Context context;
    private RecyclerView recyclerView;
    private MultiGroupCommandGroupsListAdapter mAdapter;
    private Button nextBtn;
    /**
     * The adapter receives this same list instance. Rows keep parse order, so in the nested format
     * each group row comes directly before its own site rows.
     */
    private List<GroupCommandGroupsData> groupCommandGroupsList = new ArrayList<>();
    private Bundle bundle;
    private JSONArray initialGroupsDataJson, initialSitesDataJson;
    private MultiGroupControlActivity multiGroupControlActivity;
    /**
     * Read from the "SiteShown" argument and stored as the shown flag of every site row. Group
     * rows always get false.
     */
    private Boolean siteShown;
    /**
     * Holds the inflated layout only between onCreateView and onDestroyView.
     */
    private View view = null;

    public MultiGroupCommandSelectGroupsFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Application context, used later for the layout manager and to resolve the snackbar
        // colour.
        context = getActivity().getApplicationContext();
        siteShown = getArguments().getBoolean("SiteShown");
        multiGroupControlActivity = new MultiGroupControlActivity();

        // Picks the input format by a raw substring test: if the text contains ListCommandSites
        // anywhere, the data is read as nested groups holding site arrays. Otherwise each entry is
        // read as a flat item tagged by its Type.
        if (getArguments().getString("GroupsListData").contains("ListCommandSites"))
        {
            try
            {
                initialGroupsDataJson = new JSONArray(getArguments().getString("GroupsListData"));

                for (int i = 0; i < initialGroupsDataJson.length(); i++)
                {
                    JSONObject jsonObjectCG = initialGroupsDataJson.getJSONObject(i);
                    // A group row uses GroupSysId both as its own id and as its parent id. Its
                    // shown flag is false and NumSites comes from the JSON.
                    GroupCommandGroupsData groupCommandGroupsData = new GroupCommandGroupsData(jsonObjectCG.getString("GroupSysId"),
                            jsonObjectCG.getString("GroupName"), jsonObjectCG.getBoolean("Selected"),
                            jsonObjectCG.getString("Type"), jsonObjectCG.getString("GroupSysId"), false, jsonObjectCG.getInt("NumSites"),
                            jsonObjectCG.getBoolean("IsSelectable"), jsonObjectCG.getString("ScheduleInfo"));
                    groupCommandGroupsList.add(groupCommandGroupsData);

                    // Every group object in this format must carry ListCommandSites. If one lacks
                    // it, getJSONArray throws, and parsing stops with the rows already added.
                    initialSitesDataJson = jsonObjectCG.getJSONArray("ListCommandSites");

                    for (int j = 0; j < initialSitesDataJson.length(); j++)
                    {
                        JSONObject jsonObjectSite = initialSitesDataJson.getJSONObject(j);
                        // A site row takes siteSysId and siteName and keeps its own GroupSysId as
                        // the parent id. NumSites is fixed at 0.
                        GroupCommandGroupsData groupCommandSitesData = new GroupCommandGroupsData(jsonObjectSite.getString("siteSysId"),
                                jsonObjectSite.getString("siteName"), jsonObjectSite.getBoolean("Selected"),
                                jsonObjectSite.getString("Type"), jsonObjectSite.getString("GroupSysId"), siteShown, 0,
                                jsonObjectSite.getBoolean("IsSelectable"), jsonObjectSite.getString("ScheduleInfo"));
                        groupCommandGroupsList.add(groupCommandSitesData);
                    }
                }
            }
            catch (JSONException e)
            {
                // After a parse error the list keeps the rows read before the failure and drops
                // the rest, without telling the user.
                e.printStackTrace();
            }
        }
        else
        {
            try
            {
                initialGroupsDataJson = new JSONArray(getArguments().getString("GroupsListData"));

                for (int i = 0; i < initialGroupsDataJson.length(); i++)
                {
                    JSONObject jsonObject = initialGroupsDataJson.getJSONObject(i);

                    // Entries whose Type is neither "Group" nor "Site" are skipped. For example,
                    // [{"Type":"Group",...},{"Type":"Site",...}] gives two rows in that order.
                    if (jsonObject.getString("Type").equals("Group"))
                    {
                        GroupCommandGroupsData groupCommandGroupsData = new GroupCommandGroupsData(jsonObject.getString("GroupSysId"),
                                jsonObject.getString("GroupName"), jsonObject.getBoolean("Selected"),
                                jsonObject.getString("Type"), jsonObject.getString("GroupSysId"), false, jsonObject.getInt("NumSites"),
                                jsonObject.getBoolean("IsSelectable"), jsonObject.getString("ScheduleInfo"));
                        groupCommandGroupsList.add(groupCommandGroupsData);
                    }
                    else if (jsonObject.getString("Type").equals("Site"))
                    {
                        GroupCommandGroupsData groupCommandGroupsData = new GroupCommandGroupsData(jsonObject.getString("siteSysId"),
                                jsonObject.getString("siteName"), jsonObject.getBoolean("Selected"),
                                jsonObject.getString("Type"), jsonObject.getString("GroupSysId"), siteShown, 0,
                                jsonObject.getBoolean("IsSelectable"), jsonObject.getString("ScheduleInfo"));
                        groupCommandGroupsList.add(groupCommandGroupsData);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.group_command_select_objects_layout, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Select Sites");
        // All these lookups search the whole activity window, because the navigation bar, buttons
        // and indicators belong to the shared activity layout.
        navigationView = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.navigationView);
        progressBar = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.progressBar);
        backBtn = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.back_btn);
        nextBtn = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.next_btn);
        indicator1 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator1);
        indicator2 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator2);
        indicator3 = getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator3);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Disables nested scrolling, so the list does not take part in nested scroll handling with
        // any scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        // Next is enabled on entry, even with nothing selected. The selection check happens only
        // when it is clicked.
        nextBtn.setEnabled(true);

        // From API 21 the theme-aware getDrawable overload is used. Older versions fall back to
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The first dot is drawn as selected to mark this as step one of three.
            indicator1.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot, getActivity().getTheme()));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
            indicator3.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
        }
        else
        {
            indicator1.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
            indicator2.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
            indicator3.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }

        // setPadding takes pixels. The first dot gets 14 px top and bottom padding instead of 17,
        // so its vertical padding differs from the other two dots.
        indicator1.setPadding(17, 14, 17, 14);
        indicator2.setPadding(17, 17, 17, 17);
        indicator3.setPadding(17, 17, 17, 17);

        nextBtn.setVisibility(View.VISIBLE);
        // Back is hidden because there is no earlier step to return to from here.
        backBtn.setVisibility(View.GONE);
        // Clicks arrive in onClick, which acts only on the next_btn id.
        nextBtn.setOnClickListener(this);

        setupAdapter();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the layout reference when the view is destroyed. The fragment itself may outlive
        // its view.
        view = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Hides the activity's loading bar and shows the navigation area once this step's view
        // exists.
        progressBar.setVisibility(View.GONE);
        navigationView.setVisibility(View.VISIBLE);
    }

    private void setupAdapter()
    {
        // The adapter gets the same list the Next handler later serializes, and its
        // numOfSitesSelected result decides whether Next can proceed.
        mAdapter = new MultiGroupCommandGroupsListAdapter(groupCommandGroupsList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v)
    {
        // A fresh bundle on every click, so nothing left over from an earlier attempt reaches the
        // next fragment.
        bundle = new Bundle();

        switch (v.getId())
        {
            case R.id.next_btn:

                int selected = 0;
                JSONArray jsonArray = new JSONArray();

                // Builds one JSON object per row, in list order, using the key names onCreate
                // reads in the flat format.
                for (int i = 0; i < groupCommandGroupsList.size(); i++)
                {
                    JSONObject userDetail = new JSONObject();

                    try
                    {
                        // Any row whose type is not "Group" is written with the site keys
                        // siteSysId and siteName.
                        if (groupCommandGroupsList.get(i).type.equals("Group"))
                        {
                            userDetail.put("GroupSysId", groupCommandGroupsList.get(i).SysId);
                            userDetail.put("GroupName", groupCommandGroupsList.get(i).Name);
                            userDetail.put("Selected", groupCommandGroupsList.get(i).checked);
                            userDetail.put("Type", groupCommandGroupsList.get(i).type);
                            // Writes GroupSysId a second time, now with parentSysId. For group
                            // rows built in onCreate both values are the same GroupSysId, so the
                            // key keeps that value.
                            userDetail.put("GroupSysId", groupCommandGroupsList.get(i).parentSysId);
                            // "Shown" is an extra key that onCreate never reads back.
                            userDetail.put("Shown", groupCommandGroupsList.get(i).shown);
                            userDetail.put("NumSites", groupCommandGroupsList.get(i).numSites);
                            userDetail.put("IsSelectable", groupCommandGroupsList.get(i).isSelectable);
                            userDetail.put("ScheduleInfo", groupCommandGroupsList.get(i).scheduleInfo);
                        }
                        else
                        {
                            userDetail.put("siteSysId", groupCommandGroupsList.get(i).SysId);
                            userDetail.put("siteName", groupCommandGroupsList.get(i).Name);
                            userDetail.put("Selected", groupCommandGroupsList.get(i).checked);
                            userDetail.put("Type", groupCommandGroupsList.get(i).type);
                            userDetail.put("GroupSysId", groupCommandGroupsList.get(i).parentSysId);
                            userDetail.put("Shown", groupCommandGroupsList.get(i).shown);
                            // Site rows always send NumSites as 0, the same value onCreate gave
                            // them.
                            userDetail.put("NumSites", 0);
                            userDetail.put("IsSelectable", groupCommandGroupsList.get(i).isSelectable);
                            userDetail.put("ScheduleInfo", groupCommandGroupsList.get(i).scheduleInfo);
                        }
                    }
                    catch (JSONException e)
                    {
                        // If a put fails, the partly filled object is still appended below, so the
                        // array keeps one entry per row.
                        e.printStackTrace();
                    }

                    jsonArray.put(userDetail);
                }

                // The go/no-go count comes from the adapter, not from the JSON just built. The
                // array is built even when the count is 0 and then unused.
                selected = mAdapter.numOfSitesSelected();
                if (selected > 0)
                {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);

                    // With PassOriginalArrayBack set, the initial command parameters are sent as
                    // CommandParamsArray. Otherwise the schedule and run-now arrays from the
                    // arguments are forwarded as they are.
                    if (getArguments().getBoolean("PassOriginalArrayBack"))
                    {
                        bundle.putString("CommandParamsArray", getArguments().getString("GroupCommandParamsInitialize"));
                    }
                    else
                    {
                        bundle.putString("CommandParamsArraySchedule", getArguments().getString("CommandParamsArraySchedule"));
                        bundle.putString("CommandParamsArrayRunNow", getArguments().getString("CommandParamsArrayRunNow"));
                    }

                    // GroupsListData is replaced with the rebuilt array. Every other argument is
                    // copied through under the same key.
                    bundle.putString("GroupCommandParamsInitialize", getArguments().getString("GroupCommandParamsInitialize"));
                    bundle.putString("GroupsListData", String.valueOf(jsonArray));
                    bundle.putBoolean("IsSchedulable", getArguments().getBoolean("IsSchedulable"));
                    bundle.putString("Option", getArguments().getString("Option"));
                    bundle.putBoolean("SkipStepTwo", getArguments().getBoolean("SkipStepTwo"));
                    bundle.putBoolean("RunNowBtn", getArguments().getBoolean("RunNowBtn"));
                    bundle.putBoolean("Server", getArguments().getBoolean("Server"));
                    bundle.putString("ActionUrl", getArguments().getString("ActionUrl"));
                    bundle.putString("CommandSysId", getArguments().getString("CommandSysId"));
                    bundle.putString("CommandName", getArguments().getString("CommandName"));
                    bundle.putBoolean("EditSchedule", getArguments().getBoolean("EditSchedule"));
                    bundle.putString("CmdInstanceId", getArguments().getString("CmdInstanceId"));

                    MultiGroupCommandSetupFragment objectFragment = new MultiGroupCommandSetupFragment();
                    objectFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.fragment_container, objectFragment);
                    // commitAllowingStateLoss does not throw if the activity has already saved its
                    // state, but the transaction can then be lost when the state is restored.
                    fragmentTransaction.commitAllowingStateLoss();
                }
                else
                {
                    // The snackbar is anchored to the activity's fragment container, and its
                    // background is set to the alertColor resource.
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_container), "Please make a selection", Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                    snackbar.show();
                }
                break;

            default:

                break;
        }
    }
}
