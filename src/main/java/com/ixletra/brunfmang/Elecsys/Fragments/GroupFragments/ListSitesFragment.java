/*
 * Shows a group's sites in a RecyclerView, built from a JSON array string passed in the fragment
 * arguments rather than fetched over the network. onCreateView runs its steps in a fixed order:
 * inflate and find the views, read the arguments, bind the adapter to the still-empty sitesList,
 * then parse the JSON and append one SitesListData per entry. Each row also carries the token,
 * full name, avatar URL, user id and the ApiData production flag. An empty array swaps the list
 * area for a no-sites card, while a parse error stops the loop and keeps the rows added before it.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.GroupFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.SitesListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.SearchResultsListData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.SitesListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSitesFragment extends Fragment {

    // Fragment Variables
    private Context context;
    private ApiData apiData;

    // Adapter Variables
    private SitesListAdapter mAdapter;

    // View Variables
    private View view = null;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    // Lists Variables
    private List<SearchResultsListData> searchResultList = new ArrayList<>();
    List<SitesListData> filterList = new ArrayList<>();
    /**
     * Backing list shared with mAdapter, because setupAdapter hands this same instance to
     * SitesListAdapter. It is created in prepareLayouts, which must run before setupAdapter, or
     * the adapter would receive null.
     */
    private List<SitesListData> sitesList;
    /**
     * After parsing this refers to the same list object as sitesList, not a separate copy, so
     * changes to one show in the other.
     */
    private List<SitesListData> originalList;

    // Layout Variables
    private LinearLayout sitesLayout;
    private TextView noSitesTextView;
    private CardView noSitesCard;

    // Data Variables
    private InputStream inputStream;
    private String groupJsonData;

    // Data used for Filtering
    private List<String> filteringSites = new ArrayList<>();

    // Data passed in the fragment arguments
    private String token, fullName, avatarUrl, userId;

    /**
     * Fragments are recreated through this no-argument constructor, so all input arrives through
     * setArguments rather than constructor parameters.
     */
    public ListSitesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preparing Fragment Views and Initializations
        this.view = inflater.inflate(R.layout.list_of_sites_fragments_layout, container, false);
        // The application context is used for the adapter and layout manager and outlives this
        // view; getActivity must be non-null here, which holds while the fragment is attached.
        context = getActivity().getApplicationContext();
        apiData = new ApiData();
        // prepareLayouts creates sitesList and passedData fills token and the user fields; both
        // must finish before setupAdapter and prepareData, which read them.
        prepareLayouts(view);
        passedData();

        // Preparing Adapter and Recycler View
        setupAdapter();

        // Preparing the array data
        prepareData();

        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is assigned in onCreateView, which runs before onResume, so returning to this
        // screen redraws the rows from the current sitesList.
        mAdapter.notifyDataSetChanged();
    }

    private void prepareLayouts(View view) {
        // Preparing card views and textviews
        noSitesCard = (CardView) view.findViewById(R.id.noSitesDisplayedView);
        noSitesTextView = (TextView) view.findViewById(R.id.noSitesDisplayedTextView);

        // Preparing recycler view
        recyclerView = view.findViewById(R.id.recyclerView);

        // Preparing linearlayout
        sitesLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

        // This is the array for the main list
        sitesList = new ArrayList<>();
    }

    private void setupAdapter() {
        mAdapter = new SitesListAdapter(context, sitesList, apiData, ApiData.isProduction);
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Expects arguments to have been set; if getArguments() returns null this throws before any
     * view is bound. A missing key simply yields null for that field.
     */
    private void passedData() {
        // Gets the data passed in the fragment arguments
        token = getArguments().getString("TOKEN");
        fullName = getArguments().getString("FULLNAME");
        avatarUrl = getArguments().getString("AVATARURL");
        userId = getArguments().getString("USERID");
        groupJsonData = getArguments().getString("groupJsonData");
    }

    private void prepareData() {
        try {
            // groupJsonData = JSON data of the sites passed in the arguments
            JSONArray sitesArray = new JSONArray(getArguments().getString("groupJsonData"));
            for(int i=0; i<sitesArray.length(); i++) {

                JSONObject sitesJsonObject = sitesArray.getJSONObject(i);

                String SiteName = sitesJsonObject.getString("Name");
                String SiteSysId = sitesJsonObject.getString("SystemId");

                // getString turns a JSON null into the text "null", which is mapped to "0"; for
                // example {"AlarmCount": null} gives "0" and {"AlarmCount": 3} gives "3".
                String Alarm = sitesJsonObject.getString("AlarmCount");
                if(Alarm.equals("null")){
                    Alarm = "0";
                }

                // getBoolean throws JSONException for a missing or non-boolean value, which ends
                // parsing for this entry and all later ones.
                Boolean IsFavorite = sitesJsonObject.getBoolean("IsFavorite");

                // Contact Time Related
                String contactTime = sitesJsonObject.getString("LastContact");
                Boolean IsInterrupt = sitesJsonObject.getBoolean("IsInterrupt");

                // JSONArray Json Object of SiteStatistics
                JSONArray sitesStatJsonArray = sitesJsonObject.getJSONArray("SiteStatistics");

                // The SiteStatistics array is passed unparsed, so the adapter or data class
                // decides how to read it.
                SitesListData siteData = new SitesListData(SiteName, SiteSysId, Alarm, IsFavorite, contactTime, IsInterrupt, token, sitesStatJsonArray);
                siteData.setIsProduction(ApiData.isProduction);
                siteData.setFullName(fullName);
                siteData.setAvatarUrl(avatarUrl);
                siteData.setUserId(userId);

                sitesList.add(siteData);
                // Notifying after every add lets the adapter see each row as it is appended rather
                // than only at the end.
                mAdapter.notifyDataSetChanged();
            }
            // Makes a reference of the sitesList
            originalList = sitesList;

            // Checks if there is no site in the Fragment
            if(sitesArray.length() == 0) {
                // Setting the visibility of the card view and layout
                noSitesCard.setVisibility(View.VISIBLE);
                noSitesTextView.setVisibility(View.VISIBLE);
                sitesLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

}
