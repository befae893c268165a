/*
 * Shows one group's sites in two tabs, a list and a map, and a slide-up menu of commands for the
 * group or for the whole company. onCreate reads the group and user from the intent and the
 * company id from the application object, then starts a chain of tasks. getGroupSites fetches the
 * sites and rebuilds the pager and tabs, then starts getGroupCommands, which fetches both command
 * lists and refreshes the menu. getGroupTask is set to each task of the chain as it starts, so
 * back can cancel whichever one is pending. The JSON strings are written on background threads and
 * read by the pager adapter, the menu and the slide-up fragment on the UI thread.
 */
package com.ixletra.brunfmang.Elecsys.Activities.GroupActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.GroupFragments.GroupMapFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.GroupFragments.ListSitesFragment;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.SlideUpMenuListViewFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One group: its sites (SITES tab) and their map (MAP tab). The toolbar offers the group's commands
 * (single-group control) and the company's commands (multi-group control) in the slide-up menu.
 */
public class GroupActivity extends AppCompatActivity {

    public ApiData apiData;

    private ViewPager pager;
    private TabLayout tabLayout;
    private FrameLayout frameLayout;
    private ProgressBar progressBar1;
    private Context context;

    private MenuItem moreMenuItem;
    private MenuItem multiGroupMenuItem;

    private InputStream inputStream;
    private String token;
    private String group_name;
    private String group_id;
    private String fullName;
    private String avatarUrl;
    private String userId;
    private String companyId;

    // Sites of the group, handed to both tabs as "groupJsonData"
    private String groupJsonData;
    // Commands for the slide-up menu
    private String groupCommandJson;
    private String companyCommandJson;

    //Slide up menu
    private RelativeLayout slide_up_layout;
    private RelativeLayout dark_screen;

    /**
     * The task last started in the load chain; cancelled by onBackPressed.
     */
    private AsyncTask getGroupTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_activity_layout);

        context = getApplicationContext();
        apiData = new ApiData();

        Intent i = getIntent();
        group_name = i.getStringExtra("GROUPNAME");
        group_id = i.getStringExtra("GROUPID");
        token = i.getStringExtra("TOKEN");
        fullName = i.getStringExtra("FULLNAME");
        avatarUrl = i.getStringExtra("AVATARURL");
        userId = i.getStringExtra("USERID");
        // The company id comes from the application-wide GlobalVariables, not from the intent; it
        // is used for the company command request and passed to the slide-up menu.
        companyId = ((GlobalVariables) getApplication()).getComapnyId();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set out the back arrow on top toolbar
        Drawable arrowBack = getResources().getDrawable(R.drawable.ic_arrow_left_white);
        // SRC_ATOP keeps the arrow's shape and paints it with the white colour.
        arrowBack.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(arrowBack);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        getSupportActionBar().setTitle(group_name);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.viewpager);
        frameLayout = (FrameLayout) findViewById(R.id.frame_container);
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
        slide_up_layout = (RelativeLayout) findViewById(R.id.slide_up_layout);
        dark_screen = (RelativeLayout) findViewById(R.id.dark_screen);

        tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.tab_selector));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.star_selected));
        // Together with the page listener below, this keeps tabs and pages in step both ways:
        // tapping a tab moves the pager, and swiping the pager selects the tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Both pages stay alive once created
        pager.setOffscreenPageLimit(2);

        // Without a network the no-connection screen replaces the whole task and nothing is
        // loaded.
        if (apiData.isNetworkAvailable(context)) {
            // The sites load first; the commands for the menu follow.
            getGroupTask = new getGroupSites().execute();
        } else {
            Intent in = new Intent(context, NoInternetConnection.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }
    }

    /**
     * Opening a site empties the sites list (SitesListAdapter), so coming back to this screen
     * loads the group again: the pages are rebuilt with fresh data.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (apiData.isNetworkAvailable(context)) {
            // The spinner is shown again because getGroupSites hides it only when it finishes.
            // Without a network nothing reloads and the old pages stay.
            progressBar1.setVisibility(View.VISIBLE);
            getGroupTask = new getGroupSites().execute();
        }
    }

    @Override
    public void onBackPressed() {
        if (getGroupTask != null) {
            // Cancelling a pending task stops the chain: a cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, so getGroupSites will not start the command request.
            getGroupTask.cancel(true);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_menu, menu);
        moreMenuItem = menu.findItem(R.id.action_more);
        multiGroupMenuItem = menu.findItem(R.id.action_multi_group);
        // Enabled once the commands have been loaded
        moreMenuItem.setEnabled(groupCommandJson != null);
        // Until getGroupCommands finishes, or when its request returned null, the item stays
        // disabled; invalidateOptionsMenu in that task runs this method again.
        multiGroupMenuItem.setEnabled(companyCommandJson != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection checks the network first; without one an alert-coloured snackbar
        // appears and no menu opens.
        if (apiData.isNetworkAvailable(context)) {
            switch (item.getItemId()) {
                case R.id.action_more:
                    // Both items open the same fragment; only the control type and the command
                    // list differ.
                    prepareSlideUpMenu("SingleGroupControl", groupCommandJson);
                    showSlideUpMenu();
                    break;
                case R.id.action_multi_group:
                    prepareSlideUpMenu("MultiGroupControl", companyCommandJson);
                    showSlideUpMenu();
                    break;
            }
        } else {
            Snackbar snackbar = Snackbar.make(frameLayout, "No Internet Connection", Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            ((ViewGroup) view).setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
            snackbar.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Places a new command fragment in fragment_container, replacing any earlier one, with the
     * commands and the group, company and server they apply to. Company commands are passed under
     * the key groupCommandJson as well.
     */
    private void prepareSlideUpMenu(String controlType, String commandJson) {
        SlideUpMenuListViewFragment slideUpMenuListViewFragment = new SlideUpMenuListViewFragment(context, "group");
        Bundle args = new Bundle();
        args.putString("groupCommandJson", commandJson);
        args.putString("ControlType", controlType);
        args.putString("GroupId", group_id);
        args.putString("GroupName", group_name);
        args.putString("CompanyID", companyId);
        // Reads the static ApiData.isProduction, not a field of this screen.
        args.putBoolean("Server", ApiData.isProduction);
        slideUpMenuListViewFragment.setArguments(args);

        // commitAllowingStateLoss lets the replace go through even after the activity state has
        // been saved; the change may then be lost if the activity is restored.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, slideUpMenuListViewFragment)
                .commitAllowingStateLoss();

        // Tapping the dimmed background closes the menu; the listener is set again on each open.
        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFragmentContainer();
            }
        });
    }

    private void showSlideUpMenu() {
        // The overlay fades in over 500 ms while the panel slides up from the bottom.
        dark_screen.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        dark_screen.startAnimation(alphaAnimation);

        Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout.startAnimation(bottomUp);
        slide_up_layout.setVisibility(View.VISIBLE);
    }

    private void hideFragmentContainer() {
        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout.startAnimation(bottomDown);
        // The fragment stays in its container; the next prepareSlideUpMenu replaces it.
        slide_up_layout.setVisibility(View.GONE);
        dark_screen.setVisibility(View.GONE);
    }

    /**
     * Reads the whole response of a GET as text, or null when the request failed.
     */
    private String readGet(HttpGet httpget) {
        // A new client per call; finally shuts its connection manager down on every path,
        // including the early return on a non-200 status.
        DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
        apiData.setRequestHeaderGet(context, ApiData.isProduction, httpget);
        try {
            HttpResponse response = httpClient.execute(httpget);
            // Any status other than 200, for example 401 or 500, gives null just as an I/O error
            // does.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Each line gets a newline back, so the text always ends with one.
                sb.append(line).append("\n");
            }
            bufferedReader.close();
            inputStream.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private class getGroupSites extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; onPostExecute reads the field only after doInBackground
            // returns.
            groupJsonData = readGet(apiData.genericRequestString("Group/GetGroupSites?GroupSysId=" + group_id));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar1.setVisibility(View.GONE);

            // A failed request shows an empty group
            if (groupJsonData == null) {
                groupJsonData = "[]";
            }

            // On a reload the same tab stays selected
            int currentTab = pager.getCurrentItem();
            // A new adapter makes the pager build new fragments holding the new groupJsonData. The
            // tabs are rebuilt and the remembered tab is selected: with MAP (1) current, SITES is
            // added unselected and MAP selected.
            ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            tabLayout.removeAllTabs();
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(pagerAdapter.getPageTitle(i)), i == currentTab);
            }

            // The commands are fetched only after the sites, even when the sites request failed.
            getGroupTask = new getGroupCommands().execute();
        }
    }

    private class getGroupCommands extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Null when the request fails; the node entry is then skipped and the item stays
            // disabled.
            groupCommandJson = readGet(apiData.getGroupCommands(ApiData.isProduction, group_id));
            // Node management of the group is offered with its commands when the company has nodes
            if (groupCommandJson != null && ((GlobalVariables) getApplication()).getCompanyHasNodes()) {
                try {
                    JSONArray commands = new JSONArray(groupCommandJson);
                    JSONObject nodeManagement = new JSONObject();
                    nodeManagement.put("CommandType", "SecondaryAction");
                    nodeManagement.put("Name", "Node Management");
                    nodeManagement.put("Icon", "menu_node_management");
                    // The node entry is appended after all of the server's commands.
                    commands.put(nodeManagement);
                    groupCommandJson = commands.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Requested even when the group commands failed; each menu item is enabled on its own
            // result.
            companyCommandJson = readGet(apiData.GetCompanyCommands(ApiData.isProduction, companyId));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Makes the menu run onCreateOptionsMenu again, which enables the items whose JSON is
            // now set.
            invalidateOptionsMenu();
        }
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Bundle bundle = new Bundle();
            bundle.putString("TOKEN", token);
            bundle.putString("FULLNAME", fullName);
            bundle.putString("AVATARURL", avatarUrl);
            bundle.putString("USERID", userId);
            bundle.putString("groupJsonData", groupJsonData);

            Fragment fragment;
            // Position 0 is the list and position 1 the map; getCount allows no other positions.
            if (pos == 0) {
                fragment = new ListSitesFragment();
            } else {
                fragment = new GroupMapFragment();
            }
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "SITES";
            } else {
                return "MAP";
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
