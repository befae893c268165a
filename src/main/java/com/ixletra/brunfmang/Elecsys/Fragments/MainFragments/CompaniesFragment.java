/*
 * Lists the companies available to a user and opens a group view for the one tapped. onCreate
 * prepares shared state (application context, GlobalVariables, empty lists, options menu and an
 * analytics screen hit); onViewCreated reads ISPROD and USERID and, if the network is up, starts
 * an AsyncTask that fetches the company list. The task reads the body into one string, parses a
 * JSON array of Name/SystemId objects into mItems, then sets a ListViewCompanyAdapter over that
 * list on the main thread. A tap looks up mItems by position, updates the navigation header,
 * stores the company id in GlobalVariables and replaces the frame container with GroupsFragment.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters.ListViewCompanyAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.CompaniesListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.navigation.NavigationView;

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

public class CompaniesFragment extends ListFragment {
    //================= This is the Modified ListFragment aka Companies Fragment ================//

    // Fragment Variables
    private Context context;
    /**
     * Static, so every instance's onCreate replaces the values seen by all instances.
     */
    public static GoogleAnalytics analytics; // Google Analytics Object
    public static Tracker tracker; // Tracker Object
    /**
     * Casting the application context requires the app's Application class to be GlobalVariables,
     * otherwise onCreate throws ClassCastException.
     */
    private GlobalVariables globalVariables;
    private ApiData apiData;

    // Lists Variables
    private List<CompaniesListData> mItems; // Contains HTTP JSON response
    private List<CompaniesListData> originalList;

    // Data Variables
    private InputStream inputStream;
    /**
     * Set in onViewCreated before the fetch task starts, because doInBackground uses it to build
     * the request and headers.
     */
    private Boolean isProduction;
    private String companyName, userId;

    // Layout and NavigationView Variables
    private View mHeaderView;
    private TextView companyNameTxt;
    private NavigationView navigationView;

    // Fragment Variables
    private Bundle bundle;
    private Fragment fragment;

    public CompaniesFragment(){
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialization
        context = getActivity().getApplicationContext();
        globalVariables = (GlobalVariables) context;
        // Installs keyboard-hiding touch listeners on the activity toolbar and its children; a
        // null toolbar passes through setupUI without effect.
        setupUI(getActivity().findViewById(R.id.toolbar));
        apiData = new ApiData();
        mItems = new ArrayList<CompaniesListData>();
        originalList = new ArrayList<CompaniesListData>();

        getResources();
        setHasOptionsMenu(true);
        //=============== FOR GOOGLE ANALYTICS INTEGRATION =================//
        // Get tracker
        analytics = GoogleAnalytics.getInstance(context);
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        // Choose a name  that will identify this location in
        // Google Analytics
        tracker.setScreenName("Companies List");
        // Send a screen view
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        //========= END OF GOOGLE ANALYTICS INTEGRATION ===========================//
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Layout Manager Setup and custom
        getListView().setDivider(null);
        // getBoolean returns false when ISPROD is absent, so a missing flag selects the
        // non-production API here.
        isProduction = getArguments().getBoolean("ISPROD");
        userId = getArguments().getString("USERID");

        // NavigationView Stuff
        navigationView = (NavigationView) getView().getRootView().findViewById(R.id.nav_view);
        mHeaderView = navigationView.getHeaderView(0);

        // For the Toolbar
        getActivity().setTitle("Companies");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");

        // Display the List View
        if (apiData.isNetworkAvailable(context)) {
            new displayCompaniesListView().execute();
        } else {
            Intent intent = new Intent(getActivity(), NoInternetConnection.class);
            // NEW_TASK together with CLEAR_TASK removes the existing activities in the task, so
            // Back does not return to this list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Handles a click on a company in the list
        if(apiData.isNetworkAvailable(context)) {
            // Valid only once the adapter has been set, which happens after mItems is filled, so
            // position indexes the same list the user sees.
            CompaniesListData selectedObject = mItems.get(position);
            // For NavigationView Updates
            companyNameTxt = (TextView) mHeaderView.findViewById(R.id.nav_company_name);
            companyNameTxt.setText(selectedObject.name);
            // The hint keeps the company id, the same value sent below as COMPANYID.
            companyNameTxt.setHint(selectedObject.description);

            // This will set the groups navigation head item to be active
            navigationView.getMenu().getItem(1).setChecked(true);

            FragmentManager fragmentManager = getFragmentManager();
            bundle = new Bundle();
            bundle.putBoolean("ISPROD", isProduction);
            bundle.putString("COMPANYNAME", selectedObject.name);
            bundle.putString("COMPANYID", selectedObject.description);
            // GroupsFragment gets the production flag, company name, company id and current access
            // token through this bundle.
            bundle.putString("TOKEN", apiData.getAccessToken());

            // Setting the Company Id to be used by Site Fragments
            globalVariables.setCompanyId(selectedObject.description.trim());

            // This will replace Companies ListFragment with GroupFragment
            fragment = new GroupsFragment();
            fragment.setArguments(bundle);
            // Replaced without addToBackStack, so Back does not bring the companies list back
            // through the fragment manager.
            fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        } else
        {
            Intent intent = new Intent(context, NoInternetConnection.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    //==================== FOR LIST BACKGROUND ASYNC TASK OPERATION =====================//
    private class displayCompaniesListView extends AsyncTask<Void, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A fresh client is built for every run of the task.
            HttpClient httpClientGroup = new DefaultHttpClient();
            HttpGet httpGet = apiData.displayCompaniesListView(isProduction, userId);
            // ApiData adds the request headers for the chosen environment before the request is
            // sent.
            apiData.setRequestHeaderGet(context, isProduction, httpGet);

            try {
                //=============================================== NEW HttpClient Operations =============================//
                HttpResponse httpResponse = httpClientGroup.execute(httpGet);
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
                    JSONArray companiesJSONArray = new JSONArray(stringBuilder.toString() );
                    for(int i=0; i<companiesJSONArray.length(); i++){
                        JSONObject companiesJSONObject = companiesJSONArray.getJSONObject(i);

                        String companyName = companiesJSONObject.getString("Name");
                        String companySysId = companiesJSONObject.getString("SystemId");

                        // Adds to the ArrayList
                        CompaniesListData modItem = new CompaniesListData(companyName, companySysId);
                        mItems.add(modItem);
                    }
                }
                // Makes a reference of the mItems
                originalList = mItems;
                //========================================================================================================//

            } catch (ClientProtocolException clientProtocolException) {
                clientProtocolException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } finally {
                // Runs after success or any caught exception so the response stream is closed in
                // every case.
                IoUtils.closeSilently(inputStream);
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Implement the custom ArrayAdapter
            if(getActivity() != null) {
                setListAdapter(new ListViewCompanyAdapter(getActivity(), mItems));
            }
        }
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
     * keyboard; returning false lets the touch continue to the view's normal handling.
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


}
