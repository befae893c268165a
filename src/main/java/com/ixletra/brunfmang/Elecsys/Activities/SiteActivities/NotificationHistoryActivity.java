/*
 * Fetches one page of a site's notification history from the web API on a background task and
 * shows its rows in a list, with a card for the empty or failed cases. onCreate reads the extras,
 * builds the adapter over a shared list and starts the first load with the spinner. A swipe clears
 * that list, rebuilds the adapter and reloads with the swipe indicator instead. The task reads the
 * response off the main thread and hands each parsed row back to the main thread, where the list
 * and adapter change. With no network, either path opens the no-connection screen and closes this
 * one.
 */
package com.ixletra.brunfmang.Elecsys.Activities.SiteActivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.NotifHistoryAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.NotifHistoryListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the first page of a site's notification history and reloads it on swipe; the adapter loads
 * the next pages and a row's recipients. It reads the extras ISPROD (default true), SITENAME,
 * SITEID and TOKEN.
 */
public class NotificationHistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private NotifHistoryAdapter mAdapter;
    private ProgressBar spinner;
    /**
     * Shared by the adapter and the load task; it is only changed on the main thread, and
     * onRefresh empties it before each reload.
     */
    private final List<NotifHistoryListData> notifHistoryList = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private CardView noDataDisplayedCardView;
    private TextView noDataDisplayedTextView;

    private ApiData apiData;
    private Context context;
    private String siteId, token;
    private Boolean isProduction;

    /**
     * Fixed at zero, so every load from this screen asks for the first page; with the size below,
     * the request carries PageNumber=0&PageSize=20.
     */
    private final int pageNum = 0;
    private final int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_communication_history_layout);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        // The application context is used for the network check, the request headers and starting
        // the no-connection screen; starting an activity from a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK, which the intents below set.
        context = getApplicationContext();
        apiData = new ApiData();

        Intent intent = getIntent();
        // Read before setAdapter runs, since the adapter is built with this flag; a missing extra
        // means the production server.
        isProduction = intent.getBooleanExtra("ISPROD", true);
        String siteName = intent.getStringExtra("SITENAME");
        siteId = intent.getStringExtra("SITEID");
        token = intent.getStringExtra("TOKEN");

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        noDataDisplayedCardView = findViewById(R.id.noDataDisplayedCardView);
        noDataDisplayedTextView = findViewById(R.id.noDataDisplayedTextView);
        spinner = findViewById(R.id.progressBar1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Notification History");
        getSupportActionBar().setSubtitle(siteName);

        recyclerView = findViewById(R.id.recyclerView);
        setAdapter();

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.okColor, R.color.star_selected, R.color.alertColor);

        if (apiData.isNetworkAvailable(context)) {
            // First load: false selects the full-screen spinner rather than the swipe indicator.
            new displayNotifHistoryList(false).execute();
        } else {
            Intent noInternet = new Intent(context, NoInternetConnection.class);
            // NEW_TASK with CLEAR_TASK starts the no-connection screen in a fresh task and drops
            // the existing one, and finish closes this screen as well.
            noInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(noInternet);
            finish();
        }
    }

    /** The adapter is built over notifHistoryList, which the task fills. */
    private void setAdapter() {
        mAdapter = new NotifHistoryAdapter(notifHistoryList, apiData, isProduction);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        if (apiData.isNetworkAvailable(context)) {
            // The old rows are dropped and a fresh adapter is attached over the same emptied list
            // before the task adds the new first page, so a reload never appends to stale rows.
            notifHistoryList.clear();
            setAdapter();
            new displayNotifHistoryList(true).execute();
        } else {
            Intent noInternet = new Intent(context, NoInternetConnection.class);
            noInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(noInternet);
            finish();
        }
    }

    /** Loads the first page of the site's notification history into the list. */
    private class displayNotifHistoryList extends AsyncTask<Void, Void, Void> {
        /**
         * Chooses the loading indicator: true uses the swipe layout's indicator, false the
         * progress bar, and onPostExecute hides the same one.
         */
        private final Boolean isRefreshing;

        displayNotifHistoryList(Boolean isRefreshing) {
            this.isRefreshing = isRefreshing;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides a card left over from an earlier empty or failed load.
            noDataDisplayedCardView.setVisibility(View.GONE);
            if (isRefreshing) {
                swipeRefreshLayout.setRefreshing(true);
            } else {
                spinner.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            // With siteId 5 this builds base +
            // Site/GetNotificationHistory?SiteSysId=5&PageNumber=0&PageSize=20, and the next line
            // adds the bearer token header.
            HttpGet get = apiData.loadMoreNotifHistory(isProduction, siteId, pageNum, pageSize);
            apiData.setRequestHeaderGet(context, isProduction, get);

            try {
                HttpResponse httpResponse = httpClient.execute(get);
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                String result = "";
                // Line breaks are dropped as the lines are joined.
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();

                // A body of the literal text null, or one whose TotalSize is 0, shows the empty
                // card; a body with TotalSize 2 and a two-element Data array gives two rows. A
                // body with no TotalSize throws JSONException and ends in the error card.
                if (!result.equals("null") && new JSONObject(result).getInt("TotalSize") != 0) {
                    JSONArray jsonArray = new JSONObject(result).getJSONArray("Data");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String systemId = jsonObject.getString("SystemId");
                        // DateSent is split into a date and a time by the adapter's returnDate and
                        // returnTime. A row missing SystemId, DateSent or Summary throws
                        // JSONException, so rows already posted stay and the error card appears as
                        // well.
                        NotifHistoryListData notifHistoryListData = new NotifHistoryListData(systemId,
                                mAdapter.returnDate(jsonObject.getString("DateSent")),
                                mAdapter.returnTime(jsonObject.getString("DateSent")),
                                jsonObject.getString("Summary"));

                        notifHistoryListData.setToken(token);
                        notifHistoryListData.setRowId(systemId);
                        notifHistoryListData.setSiteId(siteId);

                        // Each row is added and the adapter notified on the main thread, because
                        // the RecyclerView reads this list while it lays out.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifHistoryList.add(notifHistoryListData);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    // Views may only be touched on the main thread, so the empty card is shown
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noDataDisplayedTextView.setText("No Notification History");
                            noDataDisplayedCardView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                inputStream.close();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noDataDisplayedTextView.setText("Unable to load Notification History");
                        noDataDisplayedCardView.setVisibility(View.VISIBLE);
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns, for empty, failed and filled
            // loads alike.
            if (isRefreshing) {
                swipeRefreshLayout.setRefreshing(false);
            } else {
                spinner.setVisibility(View.GONE);
            }
        }
    }
}
