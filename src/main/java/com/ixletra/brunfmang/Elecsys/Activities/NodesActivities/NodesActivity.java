/*
 * Lets a user assign a site's nodes to circuits across tabs and save the result to the server.
 * onCreate reads the site id and circuit count from the launching intent and clears the
 * pending-changes preference. It then starts GetSiteNodes, which downloads the site's nodes and
 * groups as JSON into stringJsonSiteNode. When that finishes, one NodeManageSelectNodesFragment
 * page is built per circuit and the tabs are named from the JSON group names. Pending edits live
 * under the "shared_node_mamagement_key" preference. The save icon reads that JSON array through
 * getArrayList, and setNodeInfoWithLinking posts it, closing the screen on an HTTP 200.
 */
package com.ixletra.brunfmang.Elecsys.Activities.NodesActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeManageSelectNodesFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own tab listener, so a tab tap moves the pager; the reverse direction, swipe to tab,
 * is wired in prepareTabsLayout.
 */
public class NodesActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener{

    private ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Site id from the "SITEID" extra; it is sent as the query parameter of the fetch and as
     * SiteSysId on every saved node.
     */
    private String siteSysId;
    /**
     * Raw response body from GetSiteNodes, null until a fetch succeeds; every page fragment is
     * built from this same string.
     */
    private String stringJsonSiteNode;
    /**
     * Overlay used for editing a node's assigned name; these views, the buttons and the text field
     * below are found once and handed to every page fragment, so all circuits share one editor.
     */
    private RelativeLayout dark_transperent_screen,update_node_name_section;
    /**
     * Circuit count parsed from the "NumberOfNodeGroups" extra; it fixes the page count, the
     * offscreen limit and how many tabs prepareViewPagerAdapter tries to add.
     */
    private int numberOfCicuits;
    private ImageButton done_image_button,close_image_button;
    private EditText text_view_area;
    /**
     * Application context, set in prepareStatusBarColor; it is null before that call, so that call
     * must stay first in onCreate.
     */
    private Context context;
    private ProgressBar progressBar1;
    private RelativeLayout nodes_bottom_section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_tabs_layout_and_bottom_menu);
        prepareStatusBarColor();
        // Must run before prepareTabsLayout, which reads numberOfCicuits for the offscreen limit.
        prepareExternalData();
        prepareToolbar();
        // Clears edits left from an earlier session before any page can record new ones.
        resetSharedPreferences();
        prepareTabsLayout();
        prepareProgressBar();
        prepareRefreshButton();
        prepareSaveButton();
        // These views must be looked up before the fetch completes, because the adapter passes
        // them to each fragment it creates.
        prepareEditAssigedNameSectionValues();
        // Runs last because its completion uses the progress bar and views prepared above.
        executeNodeRequestTask();
    }

    private void prepareEditAssigedNameSectionValues()
    {
        nodes_bottom_section = (RelativeLayout)findViewById(R.id.nodes_bottom_section);
        dark_transperent_screen = (RelativeLayout)findViewById(R.id.dark_transperent_screen);
        update_node_name_section = (RelativeLayout)findViewById(R.id.update_node_name_section);
        done_image_button = (ImageButton)findViewById(R.id.done_image_button);
        close_image_button = (ImageButton)findViewById(R.id.close_image_button);
        text_view_area = (EditText) findViewById(R.id.text_view_area);
    }

    private void prepareSaveButton()
    {
        ImageView saveImageIcon = (ImageView)findViewById(R.id.node_save_icon);
        saveImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceedAndSaveChangesDialogBox();
            }
        });
    }

    private void prepareRefreshButton()
    {
        ImageView refreshImageIcon = (ImageView)findViewById(R.id.node_refresh_icon);
        refreshImageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunching with the same intent keeps SITEID and the circuit count; the new
                // instance clears pending edits and fetches again, so unsaved changes are dropped.
                Toast.makeText(context,"Refresh data",Toast.LENGTH_SHORT).show();
                finish();
                startActivity(getIntent());
            }
        });
    }

    private void resetSharedPreferences()
    {
        // Uses the default preferences file, the same one getArrayList reads, so after this
        // removal getArrayList returns "empty" until the key is stored again.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().remove("shared_node_mamagement_key").apply();
    }


    private void executeNodeRequestTask()
    {
        // Passes the application context, which the task uses for request headers and its toast.
        GetSiteNodes getNodes = new GetSiteNodes(context,siteSysId);
        getNodes.execute();
    }

    private void prepareStatusBarColor()
    {
        // Also initialises context, which later steps rely on.
        context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    private void prepareExternalData()
    {
        Intent getSelectedSite = getIntent();

        siteSysId = getSelectedSite.getStringExtra("SITEID");
        // A missing or non-numeric "NumberOfNodeGroups" extra makes parseInt throw, so the
        // launching screen must supply it as a numeric string.
        numberOfCicuits  = Integer.parseInt(getSelectedSite.getStringExtra("NumberOfNodeGroups"));
    }

    private void prepareToolbar(){
        //set toolbar specifications
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Drawable close = getResources().getDrawable(R.drawable.ic_close_white);
        close.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon asks for confirmation instead of leaving directly.
                LeaveWithoutSaveDialogBox();
            }
        });
        getSupportActionBar().setTitle("Node Management");
        getSupportActionBar().setSubtitle("Select nodes to assign to a circuit");
    }

    private void LeaveWithoutSaveDialogBox()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only Yes, which leaves through onBackPressed, or No closes it.
        builder.setMessage("Are you sure you want to exit without saving?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void proceedAndSaveChangesDialogBox()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Saving");
        builder.setMessage("Do you want to proceed with current changes?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getArrayList returns the "empty" marker when nothing is stored, so an
                        // unedited screen just closes without sending a request.
                        if (!getArrayList("shared_node_mamagement_key").equals("empty"))
                        {
                            setNodeInfoWithLinking setNodeInfo = new setNodeInfoWithLinking();
                            setNodeInfo.execute();
                        }
                        else
                        {
                            Toast.makeText(context,"No changes have been made",Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void prepareProgressBar()
    {
        progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);

    }




    private void prepareTabsLayout()
    {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.viewpager);

        //set tabs specifications
        tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.tab_selector));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.star_selected));
        // Tab taps reach the pager through onTabSelected, and the page listener below moves the
        // tab indicator on swipes, keeping both in step.
        tabLayout.setOnTabSelectedListener(this);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // With the limit equal to the page count, for example 3 for three circuits, no circuit
        // page is destroyed when another tab is shown.
        pager.setOffscreenPageLimit(numberOfCicuits);
    }

    public void prepareViewPagerAdapter()
    {

        // Looks up the tab and pager views again and binds their listeners before a new adapter is
        // attached.
        prepareTabsLayout();
        // Drops existing tabs so they can be rebuilt from the JSON group names rather than from
        // the adapter titles.
        tabLayout.removeAllTabs();
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        try {
            JSONObject objectAt = new JSONObject(stringJsonSiteNode);
            JSONArray groupPosition = objectAt.getJSONArray("NodeGroups");
            //populate each subtab depending on data
            for (int i = 0; i < adapter.getCount(); i++)
            {
                JSONObject setAt = groupPosition.getJSONObject(i);
                tabLayout.addTab(tabLayout.newTab().setText((setAt.getString("Name")).replace(" ","\n")));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        pager.setCurrentItem(tabLayout.getSelectedTabPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }


    // This adapter will manage the previous and next fragments
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as stale whenever the adapter is
            // notified, so pages are rebuilt rather than reused.
            return FragmentStatePagerAdapter.POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            //deliver the fragment, this depends on the position

            Bundle args = new Bundle();


            // Every page gets the full JSON and its own position, so each fragment picks its
            // circuit from the shared response; the overlay views passed in are shared by all
            // pages, and the args bundle is empty.
            Fragment fragment = new NodeManageSelectNodesFragment(context, stringJsonSiteNode, position,dark_transperent_screen,update_node_name_section,done_image_button,close_image_button,text_view_area,nodes_bottom_section);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount()
        {
            return numberOfCicuits;//number of tabs to be added
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int userSettings = numberOfCicuits;

            // Position 0 keeps "Circuit 1" on one line only when there is a single circuit;
            // otherwise titles break at the space, e.g. position 2 gives "Circuit\n3". Every
            // position from 5 up returns "Circuit 6".
            switch (position) {
                case 0:
                    if (userSettings == 1)
                    {
                        return "Circuit 1";
                    }
                    return "Circuit 1".replace(" ","\n");
                case 1:
                    return "Circuit 2".replace(" ","\n");
                case 2:
                    return "Circuit 3".replace(" ","\n");
                case 3:
                    return "Circuit 4".replace(" ","\n");
                case 4:
                    return "Circuit 5".replace(" ","\n");
                default:
                    return "Circuit 6".replace(" ","\n");

            }
        }
    }

    public class GetSiteNodes extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the activity's context field inside the task.
         */
        private final Context context;
        private final String siteSysId;
        private ApiData apiData;


        public GetSiteNodes(Context context, String siteSysId) {
            this.context = context;
            this.siteSysId = siteSysId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            String response;
            // Runs on a worker thread; the whole response is read into a string before any parsing
            // happens.
            HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());

            HttpGet httpGet = apiData.genericRequestString("UnitNode/GetNodesAndGroupsBySiteSysId?siteSysId=" + siteSysId);
            apiData.setRequestHeaderGet(context, true, httpGet);
            try {
                HttpResponse response1 = httpClient.execute(httpGet);
                HttpEntity entity = response1.getEntity();
                InputStream inputStream = entity.getContent();
                // Each line gets its "\n" back after reading, so the stored body keeps its line
                // structure; the reader is closed in finally even if reading fails.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,StandardCharsets.UTF_8),8);
                StringBuilder builder = new StringBuilder();

                String line = null;

                try {
                    while((line = reader.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                } finally {
                    reader.close();
                }
                response = builder.toString();
                // Written on the worker thread and read in onPostExecute on the UI thread, which
                // AsyncTask runs after this method returns.
                stringJsonSiteNode = response;
                inputStream.close();

            } catch (IOException e) {
                // On an IOException the field keeps its previous value, null on a first launch,
                // which onPostExecute treats as failure.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // When the fetch failed and no JSON was loaded, no tabs are built. Otherwise the JSON
            // parse inside prepareViewPagerAdapter decides how many tabs appear.
            if (stringJsonSiteNode == null) {
                progressBar1.setVisibility(View.GONE);
                Toast.makeText(context, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            prepareViewPagerAdapter();
            progressBar1.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the stored JSON for key, or the marker "empty" when the key is absent, stored as an
     * empty string or stored as the text "null"; callers must check for that marker before parsing
     * the result as JSON.
     */
    public String getArrayList(String key){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String json = settings.getString(key, null);

        if (json == null || json.isEmpty() || json.equals("null")) {
            return "empty";
        } else {
            return json;
        }
    }

    /**
     * Posts the pending node edits as one JSON array, showing a blocking progress dialog meanwhile
     * and leaving the screen on success.
     */
    private class setNodeInfoWithLinking extends AsyncTask<Void, Void, Void> {

        private ApiData apiData = new ApiData();
        /**
         * Stays null when building or sending the request throws, which onPostExecute reports as a
         * failure.
         */
        private HttpResponse response;
        /**
         * Built with the activity rather than the application context, since a dialog needs an
         * activity window.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(NodesActivity.this,
                R.style.AppTheme_Dark_Dialog);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Saving...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.setNodeInfoWithLinking();
            apiData.setRequestHeaderPost(context, ApiData.isProduction, httpPost);

            try {

                JSONArray nodesToSet = new JSONArray();
                // Reached only when the key holds JSON, because the save dialog checks for the
                // "empty" marker before starting this task.
                JSONArray entireNodesSharedPreferences = new JSONArray(getArrayList("shared_node_mamagement_key"));

                // Sequence numbers count across the whole stored array in order, starting at 1,
                // not per group: three stored entries get 1, 2 and 3 even when they belong to
                // different groups.
                int placementId = 0;

               for (int i = 0; i < entireNodesSharedPreferences.length(); i++) {//get each entireNodesSharedPreferences element

                    JSONObject objectAtEntireNodesSharedPreferences = entireNodesSharedPreferences.getJSONObject(i);
                    JSONObject objectToSet = new JSONObject();
                    objectToSet.put("Id", objectAtEntireNodesSharedPreferences.getInt("nodeId"));
                    objectToSet.put("NodeGroupId", objectAtEntireNodesSharedPreferences.getInt("nodeGroupId"));
                    objectToSet.put("NodeGroupSequence", ++placementId);
                    // Keeps only the trimmed text after the first colon; see returnSerialNumber.
                    objectToSet.put("SerialNumber", returnSerialNumber(objectAtEntireNodesSharedPreferences.getString("serialNumber")));
                    objectToSet.put("SiteSysId", siteSysId);
                    objectToSet.put("UserAssignedName", objectAtEntireNodesSharedPreferences.getString("assignedName"));
                    nodesToSet.put(objectToSet);
                }

                // Sent as UTF-8 JSON, with the whole array in a single request.
                StringEntity postString = new StringEntity(nodesToSet.toString(), HTTP.UTF_8);
                postString.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(postString);
                response = httpClient.execute(httpPost);

            }
            catch (Exception e) {
                // Any failure lands here and leaves response null, including a missing field, a
                // serial without a colon or a network error.
                e.printStackTrace();
            }
            finally {
                // Releases the connection whether or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Only a 200 counts as saved; any other code, or no response at all, keeps the screen
            // open so the user can retry.
            if (response != null && response.getStatusLine().getStatusCode() == 200) {
                progressDialog.dismiss();
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
                onBackPressed();
            } else {
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private String returnSerialNumber(String input)
    {
        // Returns the segment after the first colon, trimmed: "SN: 0042" gives "0042". Input with
        // no colon splits into one element, so index 1 throws, and setNodeInfoWithLinking catches
        // that exception.
        String[] splitValue = input.split(":");

        return splitValue[1].trim();
    }


}
