package com.ixletra.brunfmang.Elecsys.Fragments.SingleGroupControlFragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters.SingleGroupCommandSitesListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandSitesData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First step of the single-group command flow. It builds the site list from the "SitesListData"
 * argument, lets the user pick sites, and forwards every argument on to step two or step three.
 */
public class SingleGroupCommandSelectSitesFragment extends Fragment implements View.OnClickListener
{
	private SingleGroupCommandSitesListAdapter mAdapter;


	private List<GroupCommandSitesData> groupCommandSitesList = new ArrayList<>();
	private RecyclerView recyclerView;
	private JSONArray initialSitesDataJson;

	private Context context;
	private View view = null;
	private ImageView indicator1, indicator2, indicator3;
	private Button nextBtn, backBtn;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context is kept so the layout manager and snackbar colour don't hold on
		// to the activity.
		context = getActivity().getApplicationContext();

		try {
			//Take sites list and convert it to JSON for processing:
			initialSitesDataJson = new JSONArray(getArguments().getString("SitesListData"));
			// If an entry fails to parse, the loop stops there and the list keeps only the sites
			// read before it.
			for (int i=0; i<initialSitesDataJson.length(); i++)
			{
				JSONObject jsonObject = initialSitesDataJson.getJSONObject(i);
				// These keys must match the ones written back out in onClick, because the next
				// fragment parses the same format.
				GroupCommandSitesData groupData = new GroupCommandSitesData(jsonObject.getString("siteName"), jsonObject.getString("siteSysId"), jsonObject.getBoolean("Selected"), jsonObject.getString("GroupName"), jsonObject.getBoolean("IsSelectable"), jsonObject.getString("ScheduleInfo"));
				groupCommandSitesList.add(groupData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.group_command_select_objects_layout, container, false);

		((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("Select Sites");

		//Initialize buttons and indicator views.
		backBtn = (Button) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.back_btn);
		nextBtn = (Button) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.next_btn);
		indicator1 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator1);
		indicator2 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator2);
		indicator3 = (ImageView) getActivity().getWindow().getDecorView().getRootView().findViewById(R.id.indicator3);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

		// onClick disables this button before moving on, so it is turned back on whenever this
		// step is shown again.
		nextBtn.setEnabled(true);

		//Setup item indicators to show page changes.
		if (Build.VERSION.SDK_INT >= 21) {
			indicator1.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot, getActivity().getTheme()));
			indicator2.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
			indicator3.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot, getActivity().getTheme()));
		} else {
			indicator1.setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
			indicator2.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
			indicator3.setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
		}
		indicator1.setPadding(17, 14, 17, 14); //left, top, right, bottom
		indicator2.setPadding(17, 17, 17, 17);
		indicator3.setPadding(17, 17, 17, 17);

		nextBtn.setVisibility(View.VISIBLE);
		// There is no earlier step, so the back button is hidden here.
		backBtn.setVisibility(View.GONE);

		nextBtn.setOnClickListener(this);

		//Trigger to setup the recycler view adapter on page launch.
		setupAdapter();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		view = null;
	}

	@Override
	public void onClick(View v) {
		bundle = new Bundle();
		int id = v.getId();

		switch(id) {
			case (R.id.next_btn): // Next Button to take you to the next screen, step two (SingleGroupCommandSetupFragment) or step three (SingleGroupCommandPreviewFragment)

				// The list is written back out with the same keys it was read with, carrying each
				// site's current selection. If a put fails, the partly filled object is still
				// appended.
				JSONArray sitesTempLst = new JSONArray();

				for (int i = 0; i < groupCommandSitesList.size(); i++)
				{
					JSONObject siteDataObj = new JSONObject();
					try {
						siteDataObj.put("siteName", groupCommandSitesList.get(i).siteName);
						siteDataObj.put("siteSysId", groupCommandSitesList.get(i).siteId);
						siteDataObj.put("Selected", groupCommandSitesList.get(i).checked);
						siteDataObj.put("GroupName", groupCommandSitesList.get(i).groupName);
						siteDataObj.put("IsSelectable", groupCommandSitesList.get(i).isSelectable);
						siteDataObj.put("ScheduleInfo", groupCommandSitesList.get(i).scheduleInfo);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sitesTempLst.put(siteDataObj);
				}

				// At least one site must be selected before leaving this step.
				if (mAdapter.numOfSitesSelected() > 0)
				{
					// Disabled so a second tap can't start another transaction while this one is
					// pending.
					nextBtn.setEnabled(false);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.animator.enter_from_right, R.animator.exit_to_left);

					bundle.putString("GroupsListData", getArguments().getString("GroupsListData"));

					//If going back, use originally passed in array. In any other case, saved array for schedule and run now.
					boolean backCheck = getArguments().getBoolean("PassOriginalArrayBack");
					// When going back, the original params are forwarded under
					// "CommandParamsArray". Otherwise the saved schedule and run-now arrays are
					// passed on separately.
					if (backCheck)
					{
						bundle.putString("CommandParamsArray", getArguments().getString("GroupCommandParamsInitialize"));
					} else {
						bundle.putString("CommandParamsArraySchedule", getArguments().getString("CommandParamsArraySchedule"));
						bundle.putString("CommandParamsArrayRunNow", getArguments().getString("CommandParamsArrayRunNow"));
					}
					// Always forwarded, whichever branch ran above, so later steps can still reach
					// the initial params.
					bundle.putString("GroupCommandParamsInitialize", getArguments().getString("GroupCommandParamsInitialize")); //Passing originally obtained JSON on to the next screen
					bundle.putBoolean("IsSchedulable", getArguments().getBoolean("IsSchedulable")); //Schedule command boolean
					bundle.putString("SitesListData", String.valueOf(sitesTempLst)); //Pass sites array to next fragment.
					bundle.putString("Option", getArguments().getString("Option")); //Pass the 'option' on to the next fragment.
					bundle.putBoolean("SkipStepTwo", getArguments().getBoolean("SkipStepTwo")); //Passes boolean to determine if step two is skipped.
					bundle.putBoolean("RunNowBtn", getArguments().getBoolean("RunNowBtn")); //Whether the run now btn is enabled or disabled
					bundle.putBoolean("Server", getArguments().getBoolean("Server"));
					bundle.putString("ActionUrl", getArguments().getString("ActionUrl")); //Pass action URL string.
					bundle.putString("CommandSysId", getArguments().getString("CommandSysId"));
					bundle.putString("CommandName", getArguments().getString("CommandName"));
					// SkipStepTwo decides whether the next screen is the preview or the setup
					// step.
					if (getArguments().getBoolean("SkipStepTwo"))
					{
						//Step Three - Initialize and load the fragment for 'command preview' (step three).
						SingleGroupCommandPreviewFragment fragment = new SingleGroupCommandPreviewFragment();
						fragment.setArguments(bundle);
						ft.replace(R.id.fragment_container, fragment);
					} else {
						//Step Two - Initialize and load the fragment for 'command setup' (step two).
						SingleGroupCommandSetupFragment fragment = new SingleGroupCommandSetupFragment();
						fragment.setArguments(bundle);
						ft.replace(R.id.fragment_container, fragment);
					}
					// The transaction is not added to the back stack.
					ft.commit();
				} else {
					//Show a snackbar indicating that a selection must be made
					Snackbar mSnackbar = Snackbar.make(getActivity().findViewById(R.id.fragment_container), "Please make a selection", Snackbar.LENGTH_LONG);
					View mView = mSnackbar.getView();
					mView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
					mSnackbar.show();
				}
				break;
		}
	}

	//Create adapter that is set to the recycler view
	private void setupAdapter() {
		// The adapter gets the same list instance, so onClick serializes the items the adapter
		// displays.
		mAdapter = new SingleGroupCommandSitesListAdapter(groupCommandSitesList);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(mAdapter);
	}
}
