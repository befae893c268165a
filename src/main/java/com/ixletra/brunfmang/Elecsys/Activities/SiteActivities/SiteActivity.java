/*
 * Shows one monitored site as a five-tab pager (overview, map, notes, data, info) with a slide-up
 * command menu. onCreate starts getSiteData, which downloads the site JSON in the background and
 * parses coordinates, ids, commands and pin status into fields. Its onPostExecute enables the menu
 * and chains getLayoutElements, which needs the ids that the site response supplies. Only after
 * that second task finishes are the adapter and tabs created, and every page gets the fields
 * through one shared bundle. Refresh, and a result of 100 from request 1, both finish and restart
 * the activity with the same intent; static flags carry the tab to reopen.
 */
package com.ixletra.brunfmang.Elecsys.Activities.SiteActivities;

import android.app.ProgressDialog;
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
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.DataFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.NotesFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.OverviewFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.SiteInfoFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteMapFragment;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SiteSlideUpRowData;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.SlideUpMenuListViewFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteActivity extends AppCompatActivity {

    /**
     * Static so that it survives the finish-and-restart in onActivityResult. It is false only from
     * a request-1 result of 100 until back or onDestroy sets it to true again.
     */
    public static Boolean isFirstTime = true;
    public ApiData apiData;
    /**
     * Static and set by refreshFunc just before the restart, so the new instance's onCreate knows
     * to reopen the saved tab. Back and onDestroy clear it.
     */
    public static Boolean fromRefresh = false;

    private ViewPager pager;
    private ViewPagerAdapter pagerAdapter;
    private FrameLayout frameLayout;
    private Context context;
    private ProgressDialog progressDialog;

    private MenuItem refreshMenuItem;
    private MenuItem moreMenuItem;
    /**
     * Static tab index written by refreshFunc and read by the restarted instance's onCreate.
     */
    private static int currentPage;
    /** The tab to open once the pager has its adapter (a call before that is ignored). */
    private int startPage;
    /**
     * The last page fragment that getItem created. getItem returns it again for a position outside
     * 0 to 4.
     */
    private Fragment fragment = null;

    /**
     * Created in onCreate and refilled by every getItem call before it is attached to that page.
     */
    private Bundle bundle;
    private TabLayout tabLayout;
    private ProgressBar progressBar1;

    /**
     * Written by both tasks. They never overlap because the layout task is only started from the
     * site task's onPostExecute.
     */
    private InputStream inputStream;
    private String modelSysId;
    private String companySysId;
    private String layoutElementsJson;
    private String actionUrl;
    private String primarySysId;
    private String pinIconString;
    private String token;
    private String site_name;
    private String site_id;
    private String fullName;
    private String avatarUrl;
    private String userId;
    private String latSite;
    private String longSite;
    /**
     * The raw site response body, passed unparsed to every page as DATA_STRING.
     */
    private String dataString;
    private Boolean isUnitInfoEditable;

    /**
     * Filled only through setSiteCoordinates. These are separate from latSite and longSite, which
     * come from the server response and go into the page bundle.
     */
    private String siteLat;
    private String siteLong;

    //Slide up menu
    private RelativeLayout slide_up_layout;
    private RelativeLayout dark_screen;
    /**
     * Filled by getSiteData: secondary commands first, then the fixed history rows. It is handed
     * to each slide-up menu fragment as the same list object.
     */
    private final ArrayList<SiteSlideUpRowData> siteSlideUpArrayList = new ArrayList<>();

    /**
     * Holds the site task first, then the layout task that replaces it. It stays null when
     * onCreate finds no network.
     */
    private AsyncTask getSiteTask;

    /**
     * Set from outside through setIsCoordnatesUpdated. Once true, reselecting the MAP tab rebuilds
     * the pages.
     */
    private Boolean isSiteCoordnatesUpdated = false;

    //Google Analytics stuff
    public static Tracker tracker;
    public static GoogleAnalytics analytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_tabs_layout);

        //Set up google analytics
        analytics = GoogleAnalytics.getInstance(this);
        // GoogleAnalytics takes this period in seconds, so queued hits are dispatched every 30
        // minutes.
        analytics.setLocalDispatchPeriod(1800);

        context = getApplicationContext();
        apiData = new ApiData();

        Intent i = getIntent();
        site_name = i.getStringExtra("SITENAME");
        site_id = i.getStringExtra("SITEID");
        token = i.getStringExtra("TOKEN");
        String latestUpdatedString = i.getStringExtra("LASTUPDATED");
        fullName = i.getStringExtra("FULLNAME");
        avatarUrl = i.getStringExtra("AVATARURL");
        userId = i.getStringExtra("USERID");

        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);

        //Google Analytics stuff
        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName("Site");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        // The site task only starts with a network. Its onPostExecute runs on the main thread
        // after onCreate has finished, so the views found below are ready by then.
        if(apiData.isNetworkAvailable(context)){
            getSiteTask = new getSiteData().execute();
        }else{
            // Without a network this opens the no-connection screen as a fresh task and finishes.
            // The rest of onCreate still runs on the finishing activity.
            Intent in = new Intent(context, NoInternetConnection.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            finish();
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Set out the back arrow on top toolbar and action handling methods
        Drawable arrowFwd = getResources().getDrawable(R.drawable.ic_arrow_left_white);
        // SRC_ATOP tints the arrow's opaque pixels white and leaves its transparent areas alone.
        arrowFwd.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(arrowFwd);

        //When back toolbar icon pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Change background colour in status bar
        Window window = getWindow();
        window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));

        //Add screen name to top toolbar
        getSupportActionBar().setTitle(site_name);
        //Add last updated date to top toolbar
        getSupportActionBar().setSubtitle(latestUpdatedString);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.viewpager);
        frameLayout = (FrameLayout) findViewById(R.id.frame_container);
        bundle = new Bundle();


        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

        tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.tab_selector));

        //Here we change the tab indicator color
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.star_selected));


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Closes the notes editor and keyboard before the pager moves, so an open note
                // entry does not stay up on another tab.
                cleanFunc();
                pager.setCurrentItem(tabLayout.getSelectedTabPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (isSiteCoordnatesUpdated){
                    // This compares with the title from getPageTitle, so renaming "MAP" there
                    // silently disables this rebuild.
                    if (tab.getText().toString().equals("MAP")){
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // This restores the tab saved by refreshFunc before the restart, once the pages are there.
        if(fromRefresh){
            // Read here because the pager has no adapter yet. getLayoutElements applies startPage
            // once the pages exist.
            startPage = currentPage;
        }

        // With five pages, a limit of 4 keeps every tab's fragment alive once it has been created.
        pager.setOffscreenPageLimit(4);
    }


    @Override
    public void onBackPressed() {
        // Back only acts once the site task has been started. cancel(true) interrupts the running
        // request (the site data or, once that has loaded, the layout) before leaving.
        if(getSiteTask !=null){
            getSiteTask.cancel(true);
            super.onBackPressed();
            // Clearing the static flags here makes the next launch open on the first tab.
            isFirstTime = true;
            fromRefresh = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The restore after refreshFunc or a request-1 result only works if the new instance reads
        // these statics before this finished instance's onDestroy resets them.
        isFirstTime = true;
        fromRefresh = false;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // After the restart from request 1, isFirstTime is false and the user lands on the NOTES
        // tab at position 2, once the pages are there.
        if (!isFirstTime){
            startPage = 2;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // super has already written the fragment and view state into outState. Clearing it
        // afterwards means a recreated activity builds its pages from scratch instead of restoring
        // them.
        outState.clear();
    }

    public void setIsCoordnatesUpdated(Boolean isUpdated){
        isSiteCoordnatesUpdated = isUpdated;
    }

    public Boolean getIsCoordnatesUpdated(){
        return isSiteCoordnatesUpdated;
    }

    public void setSiteCoordinates(String lat, String lng){
        siteLat = lat;
        siteLong = lng;
    }

    public String getSiteLat(){
        return siteLat;
    }

    public String getSiteLong(){
        return siteLong;
    }

    @Override
    public void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        switch (req){
            case 1:
                if (res==RESULT_OK) {
                    // -999 is the default when no "result" extra came back, so only an explicit
                    // 100 triggers the restart.
                    int changeInt = data.getIntExtra("result", -999);
                    if (changeInt == 100) {
                        isFirstTime = false;
                        finish();
                        // Restarting with getIntent() reuses the original extras (site, token,
                        // user), so the new instance reloads the same site.
                        startActivity(getIntent());
                    }
                }
                break;
            case 2:
                if (res==RESULT_OK){
                    String message = data.getStringExtra("message");
                    boolean isSuccess = data.getBooleanExtra("saved", false);
                    if (isSuccess){
                        // The snackbar is attached to parent_layout and appears only when the
                        // result reports saved=true.
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.parent_layout), message, Snackbar.LENGTH_LONG);
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setMaxLines(3);
                        // This overrides LENGTH_LONG with 5000 ms.
                        snackbar.setDuration(5000);
                        snackbar.show();
                    }
                }
                break;
        }
    }

    private void cleanFunc() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The note editor is only reset while the keyboard is taking text. If newNoteArea is
        // present, the add-note button is expected to be in the same window.
        if (imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(),  0);
            FloatingActionButton btn = (FloatingActionButton) getWindow().getDecorView().getRootView().findViewById(R.id.fabAddNewNote);
            LinearLayout lay = (LinearLayout) getWindow().getDecorView().getRootView().findViewById(R.id.newNoteArea);
            if (lay != null) {
                btn.setVisibility(View.VISIBLE);
                lay.setVisibility(View.GONE);
            }
        }
    }


    public void refreshFunc(){

        // The dialog cannot be dismissed by the user and stays up until the thread below restarts
        // the activity.
        progressDialog.setIndeterminate(true);

        progressDialog.setMessage("Refreshing...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // A 1.5 s pause with the dialog showing, then the selected tab is saved in the
                    // static currentPage and fromRefresh is set. The new instance started with the
                    // same intent reads both.
                    sleep(1500);
                    currentPage = tabLayout.getSelectedTabPosition();
                    fromRefresh = true;
                    finish();
                    startActivity(getIntent());
                    progressDialog.dismiss();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        };
        thread.start();

    }

    /**
     * Builds the name of the map pin drawable. Lost communication beats a recent alarm, which
     * beats status "Alarm". isInterrupt picks the _interrupt family. Example: status "Alarm",
     * isInterrupt false, isRecentAlarm true, isLostComm false gives "pin_recent_alarm". Status
     * "Normal" with only isInterrupt true gives "pin_normal_interrupt". The status comparison is
     * case-sensitive.
     */
    private String getPinIconString(String status, Boolean isInterrupt, Boolean isRecentAlarm, Boolean isLostComm) {
        String pinStatus = "";

        if (isInterrupt) {
            if (isLostComm){
                pinStatus = "pin_lost_comm_interrupt";
            }else if (isRecentAlarm){
                pinStatus = "pin_recent_alarm_interrupt";
            }else {
                if (status.equals("Alarm")) {
                    pinStatus = "pin_alarm_interrupt";
                } else {
                    pinStatus = "pin_normal_interrupt";
                }
            }
        } else {
            if (isLostComm){
                pinStatus = "pin_lost_comm";
            }else if (isRecentAlarm) {
                pinStatus = "pin_recent_alarm";
            } else {
                if (status.equals("Alarm")) {
                    pinStatus = "pin_alarm";
                } else {
                    pinStatus = "pin_normal";
                }

            }
        }
        return pinStatus;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both menu actions are skipped without a network. In that case a red-tinted snackbar
        // appears on the frame container instead.
        if (apiData.isNetworkAvailable(context)) {

            switch (item.getItemId()) {
                case R.id.action_menu_refresh:
                    refreshFunc();
                    break;
                case R.id.action_more:
                    // prepareSlideUpMenu must run first because it finds the dark_screen and
                    // slide_up_layout views that showSlideUpMenu animates.
                    prepareSlideUpMenu();
                    showSlideUpMenu();
                    break;
            }
        } else {

            Snackbar snackbar = Snackbar.make(frameLayout, "No Internet Connection", Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            ((ViewGroup)view).setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
            snackbar.show();
        }





        return super.onOptionsItemSelected(item);
    }


    @Override


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.site_menu, menu);
        refreshMenuItem = menu.findItem(R.id.action_menu_refresh);
        moreMenuItem = menu.findItem(R.id.action_more);
        // Both items start disabled. getSiteData's onPostExecute enables them, so refresh and the
        // slide-up list cannot be used before the site response has been processed.
        moreMenuItem.setEnabled(false);
        refreshMenuItem.setEnabled(false);
        return true;
    }


    private void prepareSlideUpMenu() {
        slide_up_layout = (RelativeLayout) findViewById(R.id.slide_up_layout);
        dark_screen = (RelativeLayout) findViewById(R.id.dark_screen);

        // A new menu fragment is built on every open and receives the shared command list, the
        // site name and id, and this activity.
        SlideUpMenuListViewFragment slideUpMenuListViewFragment = new SlideUpMenuListViewFragment(context, "site", siteSlideUpArrayList, this);
        Bundle args = new Bundle();
        args.putString("SiteName", site_name);
        args.putString("SiteId", site_id);
        slideUpMenuListViewFragment.setArguments(args);

        // Each open replaces whatever menu fragment was in the container. commitAllowingStateLoss
        // lets the commit go through even after the state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, slideUpMenuListViewFragment)
                .commitAllowingStateLoss();

        // Tapping the dimmed background closes the menu.
        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFragmentContainer();
            }
        });

    }

    private void showSlideUpMenu() {
        dark_screen.setVisibility(View.VISIBLE);

        // The dark overlay fades in over 500 ms with no repeat, while the panel slides up from the
        // bottom.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setRepeatMode(0);


        dark_screen.startAnimation(alphaAnimation);

        Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);

        slide_up_layout.startAnimation(bottomUp);

        // The view becomes visible in the same frame that the slide-up animation starts.
        slide_up_layout.setVisibility(View.VISIBLE);
    }

    private void hideFragmentContainer() {

        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);

        // The view is set to GONE right after the slide-down starts. The menu fragment stays in
        // its container until the next open replaces it.
        slide_up_layout.startAnimation(bottomDown);
        slide_up_layout.setVisibility(View.GONE);

        dark_screen.setVisibility(View.GONE);

    }

    private class getLayoutElements extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());

            // The layout query combines the user id from ApiData with modelSysId and companySysId
            // parsed by getSiteData. If the site response failed, those ids are sent as "null".
            HttpGet httpget = apiData.genericRequestString("Layout/GetLayoutElements?UserSysId=" + apiData.getUserId() + "&ModelSysId=" + modelSysId + "&" + "CompanySysId=" + companySysId);
            apiData.setRequestHeaderGet(context, true, httpget);
            try {
                HttpResponse response = httpClient.execute(httpget);
                inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                // Each line is kept with a "\n" appended, so the stored JSON text ends with a
                // newline.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                bufferedReader.close();
                layoutElementsJson = sb.toString();
                inputStream.close();


            } catch (IOException e) {
                // On an IOException, layoutElementsJson stays null and the pages are still built
                // in onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            // The adapter is only attached here, once both requests have completed.
            pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Adding the first tab selects it, and through the tab listener that moves the
                // pager to page 0. That is why the move to startPage has to come after this loop.
                tabLayout.addTab(tabLayout.newTab().setText(pagerAdapter.getPageTitle(i)));
            }
            // startPage is 0 unless onCreate restored a refreshed tab or onResume chose NOTES (2).
            pager.setCurrentItem(startPage);
        }
    }


    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {

            // One Bundle instance is filled and handed to every page fragment. All five fragments
            // share the same object and see the values as they stood at the last getItem call.
            bundle.putBoolean("ISPROD", true);
            bundle.putString("TOKEN", token);
            bundle.putString("SITEID", site_id);
            bundle.putString("FULLNAME", fullName);
            bundle.putString("AVATARURL", avatarUrl);
            bundle.putString("USERID", userId);
            bundle.putString("SITENAME", site_name);
            // These are the server's coordinates from the site response, not the values kept by
            // setSiteCoordinates.
            bundle.putString("LAT", latSite);
            bundle.putString("LONG", longSite);
            bundle.putString("DATA_STRING", dataString);
            bundle.putString("PinIconString", pinIconString);
            bundle.putString("layoutElementsJson", layoutElementsJson);
            bundle.putString("ActionUrl", actionUrl);
            bundle.putString("PrimarySysId", primarySysId);
            // Not set when the site data could not be loaded
            bundle.putBoolean("IsUnitInfoEditable", Boolean.TRUE.equals(isUnitInfoEditable));

            switch (pos) {

                case 0:
                    fragment = new OverviewFragment();
                    break;
                case 1:
                    fragment = new SiteMapFragment();
                    break;
                case 2:
                    fragment = new NotesFragment();
                    break;
                case 3:
                    fragment = new DataFragment();
                    break;
                case 4:
                    fragment = new SiteInfoFragment();
                    break;
                // getCount is 5, so only positions 0 to 4 are requested. Any other position
                // returns the previously created fragment.
                default:
                    return fragment;
            }
            fragment.setArguments(bundle);
            return fragment;

        }

        // This method is used to name the fragments in the activity
        @Override
        public CharSequence getPageTitle(int position) {

            // Position 4, and any position beyond it, is titled INFO. The "MAP" text must stay in
            // step with the check in onTabReselected.
            if (position == 0) {
                return "OVERVIEW";
            } else if (position == 1) {
                return "MAP";
            } else if (position == 2) {
                return "NOTES";
            } else if (position == 3) {
                return "DATA";
            } else {
                return "INFO";
            }

        }

        @Override
        public int getCount() {
            // Five pages, matching the cases in getItem and the offscreen limit of 4 set in
            // onCreate.
            return 5;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged() throw away and rebuild
            // all five pages. The MAP reselect path relies on this to show updated coordinates.
            return PagerAdapter.POSITION_NONE;
        }
    }

    private class getSiteData extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());

            // The site request is built by ApiData from the site id passed in the launching
            // intent.
            HttpGet httpget = apiData.getSiteData(true, site_id);
            apiData.setRequestHeaderGet(context, true, httpget);

            try {
                HttpResponse response = httpClient.execute(httpget);
                inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                bufferedReader.close();
                String historyJson = sb.toString();

                //check if server return null instead of actual data
                if (!historyJson.equals("null")) {


                    // Kept as the raw text so pages can parse it themselves. It is assigned before
                    // parsing, so it is set even if the parsing below fails.
                    dataString = historyJson;

                    // A JSONException at any read below skips the rest. Fields already read keep
                    // their values and later ones stay null, and onPostExecute still runs.
                    JSONObject siteJsonObject = new JSONObject(dataString);

                    Boolean hasNodes = siteJsonObject.getBoolean("HasNodes");
                    latSite = siteJsonObject.getString("Lat");
                    longSite = siteJsonObject.getString("Long");
                    companySysId = siteJsonObject.getString("CompanySysId");
                    modelSysId = siteJsonObject.getString("ModelSysId");
                    final Boolean hasUnitConfig = siteJsonObject.getBoolean("HasUnitConfig");
                    // The only field the adapter guards against null, by mapping a missing value
                    // to false.
                    isUnitInfoEditable = siteJsonObject.getBoolean("IsUnitInfoEditable");


                    // Each SiteCommands entry is sorted by CommandType. Entries of other types
                    // only contribute their ActionURL.
                    JSONArray ja = siteJsonObject.getJSONArray("SiteCommands");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        String type = jo.getString("CommandType");
                        if (type.equals("SecondaryAction")) {
                            String icon = jo.getString("Icon");
                            // Example: an icon "reboot_on" becomes "reboot_on_group" and then
                            // "reboot_off_group". replace changes every "on" in the name, not just
                            // the last one.
                            icon = icon + "_group";
                            icon = icon.replace("on","off");
                            siteSlideUpArrayList.add(new SiteSlideUpRowData(jo.getString("Name"),icon , jo.getString("SystemId")));
                        } else if (type.equals("PrimaryAction")) {
                            // If there are several PrimaryAction entries, the last one's SystemId
                            // wins.
                            primarySysId = jo.getString("SystemId");
                        }

                        // Overwritten on every command, so the value that reaches the pages is the
                        // ActionURL of the last command in the array.
                        actionUrl = jo.getString("ActionURL");

                    }

                    // These two rows always follow the server commands. The unit configuration row
                    // is added only when HasUnitConfig is true.
                    siteSlideUpArrayList.add(new SiteSlideUpRowData("Communication History", "menu_communication_history"));
                    siteSlideUpArrayList.add(new SiteSlideUpRowData("Notification History", "menu_notification_history"));
                    if (hasUnitConfig) {
                        siteSlideUpArrayList.add(new SiteSlideUpRowData("Unit Configuration", "menu_unitconfig"));
                    }

                    // The four flags are read here. A missing key throws, which leaves
                    // pinIconString null.
                    pinIconString = getPinIconString(siteJsonObject.getString("Status"), siteJsonObject.getBoolean("IsInterrupt"), siteJsonObject.getBoolean("IsRecentAlarm"), siteJsonObject.getBoolean("IsLostComm"));
                }
                inputStream.close();

            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This runs even when the request or parsing failed, because every exception is caught
            // in doInBackground.
            refreshMenuItem.setEnabled(true);
            moreMenuItem.setEnabled(true);
            progressBar1.setVisibility(View.GONE);

            // The layout request needs modelSysId and companySysId from the site response, so it
            // only starts after the site task has finished. It takes the site task's place, so back
            // cancels it.
            getSiteTask = new getLayoutElements().execute();
        }
    }


}
