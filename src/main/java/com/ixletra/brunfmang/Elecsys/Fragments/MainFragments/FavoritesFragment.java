/*
 * Shows the current user's favorite sites in a RecyclerView, fetched over HTTP each time the view
 * is created. onCreate prepares the context, ApiData, the empty favoritesList and an analytics
 * screen hit. onCreateView inflates the layout, reads ISPROD (default true), FULLNAME, AVATARURL
 * and USERID, binds a FavoriteListAdapter to favoritesList and, if the network is available,
 * starts the fetch task. That task clears the list and shows the spinner, parses the response's
 * Favorites array into its own list in the background, then copies those items into favoritesList
 * and toggles the no-favorites layout on the main thread.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters.FavoriteListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.FavoritesListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.nostra13.universalimageloader.utils.IoUtils;

public class FavoritesFragment extends Fragment {
    // This is the FavoritesFragment class

    // Fragment Variables
    private Context context;
    /**
     * Static, so every instance's onCreate replaces the values seen by all instances.
     */
    public static GoogleAnalytics analytics; // Google Analytics Object
    public static Tracker tracker; // Tracker Object
    private ApiData apiData;
    /**
     * Read from the arguments and passed to the adapter, which attaches them to the rows it shows.
     */
    private String fullName, avatarUrl, userId;

    // Adapter Variables
    private FavoriteListAdapter mAdapter;

    // View Variables
    private View view = null;
    private RecyclerView recyclerView;
    private ProgressBar spinner;
    private RecyclerView.LayoutManager mLayoutManager;

    // Lists Variables
    private List<FavoritesListData> favoritesList;

    // Data Variables
    private InputStream inputStream;
    private Boolean isProduction;

    // For Layout
    private RelativeLayout noFavoritesLayout;

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preparing Fragment Views and Initializations
        context = getActivity().getApplicationContext();
        // Gives the toolbar and its children touch listeners that hide the soft keyboard.
        setupUI(getActivity().findViewById(R.id.toolbar));
        apiData = new ApiData();
        favoritesList = new ArrayList<>();
        //=============== FOR GOOGLE ANALYTICS INTEGRATION =================//
        // Get tracker
        analytics = GoogleAnalytics.getInstance(context);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        // Choose a name  that will identify this location in
        // Google Analytics
        tracker.setScreenName("Favorites");
        // Send a screen view
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        //========= END OF GOOGLE ANALYTICS INTEGRATION ===========================//
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preparing Fragment Views and Initializations
        this.view = inflater.inflate(R.layout.main_favorites_fragment_layout, container, false);

        // Preparing Progress Bar
        spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        // Kept hidden until the fetch task's onPreExecute shows it.
        spinner.setVisibility(View.GONE);

        // Preparing RelativeLayout
        noFavoritesLayout = (RelativeLayout) view.findViewById(R.id.noFavoritesLayout);

        // Preparing Recycler View
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        // Setting variables
        isProduction = getArguments().getBoolean("ISPROD", true);
        fullName = getArguments().getString("FULLNAME");
        avatarUrl = getArguments().getString("AVATARURL");
        userId = getArguments().getString("USERID");

        // Preparing Toolbar
        getActivity().setTitle("Favorites");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");

        // Preparing Adapter
        mAdapter = new FavoriteListAdapter(favoritesList, apiData, fullName, avatarUrl, userId);

        // Setting Recycler View
        mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        // Checking network connection...
        if (apiData.isNetworkAvailable(context)) {
            // Each onCreateView starts a new task; onPreExecute clears the list first, so
            // recreating the view does not duplicate rows.
            new displayFavoritesListView().execute();
        } else {
            // Without a network the offline activity is started with a cleared task, so Back does
            // not return here.
            Intent intent = new Intent(getActivity(), NoInternetConnection.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // This enables this fragment to have menu options and override
        setHasOptionsMenu(true);
        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the inflated hierarchy once the fragment's view is destroyed.
        view = null;
    }

    // For Main Activity Toolbar
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Menu initiations
        MenuItem actionAlert = menu.findItem(R.id.action_sort_by_alert);
        MenuItem actionName = menu.findItem(R.id.action_sort_by_name);
        MenuItem actionFav = menu.findItem(R.id.action_sort_by_favorites);
        // Hides the sort menu items
        actionFav.setVisible(false);
        actionAlert.setVisible(false);
        actionName.setVisible(false);
    }

    /**
     * Walks the view tree depth-first, giving every non-EditText view a listener that hides the
     * keyboard; returning false lets the touch continue normally.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText) && view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard((AppCompatActivity) getActivity());
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * A null activity, as when the fragment is detached, makes this a no-op.
     */
    public void hideSoftKeyboard(AppCompatActivity aca){
        if(aca!=null){
            InputMethodManager imm = (InputMethodManager) aca.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(aca.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private class displayFavoritesListView extends AsyncTask<Void, Void, Void>{
        // This class will handle the HttpRequest stuff for Favorites ListView

        // Storing the JSON Array for Favorites
        JSONArray favArray = new JSONArray();

        // Items parsed in the background, handed to the adapter list on the main thread
        List<FavoritesListData> fetchedList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here runs on the main thread before the fetch, so stale rows disappear
            // while the spinner shows.
            favoritesList.clear();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClientFavorite = new DefaultHttpClient();
            HttpGet httpGet = apiData.displayFavoritesListView(isProduction);
            // ApiData adds the request headers for the chosen environment before the request is
            // sent.
            apiData.setRequestHeaderGet(context, isProduction, httpGet);

            try {
                //=============================================== NEW HttpClient Operations =============================//
                HttpResponse httpResponse = httpClientFavorite.execute(httpGet);
                inputStream = httpResponse.getEntity().getContent();

                // Reading the JSON Object
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String bufferedStrChunk = null;

                // Appending all data gathered from inputStream
                while((bufferedStrChunk = bufferedReader.readLine()) != null){
                    stringBuilder.append(bufferedStrChunk);
                }

                // Parses the complete response
                if (stringBuilder.length() > 0) {
                    // The body must be an object holding a Favorites array, e.g.
                    // {"Favorites":[{"GroupName":..., "GroupSysId":..., "SiteName":...,
                    // "SiteSysId":...}]}; a missing key throws JSONException and leaves favArray
                    // empty.
                    JSONObject favObject = new JSONObject(stringBuilder.toString());
                    favArray = favObject.getJSONArray("Favorites");
                    for(int i=0; i<favArray.length(); i++){
                        JSONObject jsonObject = favArray.getJSONObject(i);

                        String GroupName = jsonObject.getString("GroupName");
                        String GroupSysId = jsonObject.getString("GroupSysId");
                        String SiteName = jsonObject.getString("SiteName");
                        String SiteSysId = jsonObject.getString("SiteSysId");

                        // Adds to the ArrayList
                        FavoritesListData modItem = new FavoritesListData(GroupName, GroupSysId, SiteName, SiteSysId);
                        // Each item carries the current access token and the production flag.
                        modItem.setToken(apiData.getAccessToken());
                        modItem.setIsProduction(isProduction);

                        // Items are collected on the background thread and moved to the adapter
                        // list only in onPostExecute.
                        fetchedList.add(modItem);
                    }
                }
                //========================================================================================================//
                inputStream.close();
            } catch (ClientProtocolException clientProtocolException) {
                clientProtocolException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } finally {
                IoUtils.closeSilently(inputStream);
                // The client is created per run, so its connection manager is shut down to release
                // connections once the request ends.
                httpClientFavorite.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            spinner.setVisibility(View.GONE);
            // Items reach the adapter's list only here, on the main thread, followed by one
            // notify.
            favoritesList.addAll(fetchedList);
            mAdapter.notifyDataSetChanged();
            // Checks if there is no favorites in the Fragment
            if(favArray.length() == 0) {
                noFavoritesLayout.setVisibility(View.VISIBLE);
            } else {
                noFavoritesLayout.setVisibility(View.GONE);
            }
        }
    }
}
