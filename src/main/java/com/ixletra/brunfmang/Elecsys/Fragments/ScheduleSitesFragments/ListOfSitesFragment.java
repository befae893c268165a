/*
 * Shows the sites of a schedule as a vertical list, one row per entry of the "SitesList" JSON
 * argument, with its site name and group name. onCreateView rebuilds the list from the arguments
 * and then attaches a new adapter to the RecyclerView. setupAdapter reads the context field, so it
 * must run after onCreateView has set it.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.ScheduleSitesFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.ScheduleAdapters.ScheduleSitesListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ScheduleData.ScheduleSitesListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOfSitesFragment extends Fragment {

    private View view = null;
    /**
     * Holds the parsed rows. The adapter receives this same list object, not a copy.
     */
    private List<ScheduleSitesListData> SitesList = new ArrayList<>();

    private JSONArray listSites;

    private RecyclerView recyclerView;
    private ScheduleSitesListAdapter mAdapter;

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.schedule_list_sites_layout, container, false);

        this.context = getActivity().getApplicationContext();

        recyclerView = view.findViewById(R.id.recyclerView);

        // This runs on every onCreateView, so SitesList is cleared first. A re-created view
        // does not append the same sites again.
        SitesList.clear();
        setupSitesList(getArguments().getString("SitesList"));

        setupAdapter(SitesList);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    /**
     * A JSONException ends parsing at the failing entry. Rows added before it are kept, and an
     * unparsable string leaves the list empty, so an empty list is shown.
     */
    private void setupSitesList(String sitesList){
        try {
            listSites = new JSONArray(sitesList);
            for (int i = 0; i < listSites.length(); i++) {
                JSONObject site = listSites.getJSONObject(i);

                // Each entry must have both SiteName and GroupName strings, or parsing stops here.
                ScheduleSitesListData schedule = new ScheduleSitesListData(site.getString("SiteName"), site.getString("GroupName"));
                SitesList.add(schedule);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter shadows the field of the same name; the caller passes that field.
     */
    private void setupAdapter(List<ScheduleSitesListData> SitesList){
        mAdapter = new ScheduleSitesListAdapter(SitesList);

        // Uses the application context stored in onCreateView, which is null until that line has
        // run.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }
}
