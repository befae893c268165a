/*
 * Shows a site's communication history as a scrollable list with pull-to-refresh. onCreate reads
 * the site id, token and production flag from the launching intent, binds a CommHistoryAdapter to
 * commHistoryList and, when the network is up, starts a displayCommHistoryList task; otherwise it
 * opens NoInternetConnection and finishes. The task fetches one page over HTTP on a worker thread
 * and turns each JSON row into a CommHistoryListData, with the date and time split out by
 * returnDate and returnTime. Each row is posted to the main thread, where it joins the shared
 * list. onRefresh clears that list and swaps in a fresh adapter before starting a new task, so
 * rows still arriving from an older task are discarded.
 */
package com.ixletra.brunfmang.Elecsys.Activities.SiteActivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.CommHistoryAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.CommHistoryListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationHistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    //Create a new intstance of RecyclerView
    private RecyclerView recyclerView;
    //New instance of the adapter
    private CommHistoryAdapter mAdapter;
    private ProgressBar spinner;

    //New instance of the data list
    private final List<CommHistoryListData> commHistoryList = new ArrayList<>();


    private SwipeRefreshLayout swipeRefreshLayout;

    private ApiData apiData;
    private Context context;

    private String siteId, token;
    private Boolean isProduction;

    private String decoded_summary;

    private CardView noDataDisplayedCardView;
    private TextView noDataDisplayedTextView;

    /**
     * Every load, whether the first one or a refresh, is built with page 0 and size 20; nothing in
     * this class changes these values.
     */
    private final int pageNum = 0;
    private final int pageSize = 20;
    /**
     * Read when each task is constructed to choose its progress indicator: false uses the centre
     * spinner, true uses the swipe layout's own animation.
     */
    private Boolean isRefreshing = false;

    public static Tracker tracker;
    public static GoogleAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.site_communication_history_layout);

        analytics = GoogleAnalytics.getInstance(this);
        // Queued analytics hits are dispatched every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0");
        tracker.setScreenName("Site - Communication");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        //Declares the context of the current application
        context = getApplicationContext();

        //Creates a new instance of apiData
        apiData = new ApiData();

        Intent m_intent = getIntent();
        String siteName;

        // ISPROD defaults to true when the extra is absent; the value is passed to every ApiData
        // call and to the adapter.
        isProduction = m_intent.getBooleanExtra("ISPROD", true);
        siteName = m_intent.getStringExtra("SITENAME");
        siteId = m_intent.getStringExtra("SITEID");
        token =  m_intent.getStringExtra("TOKEN");

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        noDataDisplayedCardView = findViewById(R.id.noDataDisplayedCardView);
        noDataDisplayedTextView = findViewById(R.id.noDataDisplayedTextView);

        spinner= findViewById(R.id.progressBar1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle("Communication History");
        getSupportActionBar().setSubtitle(siteName);

        recyclerView = findViewById(R.id.recyclerView);
        setAdapter();

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.okColor, R.color.star_selected, R.color.alertColor);

        // The first load runs only when a network is available; without one the user is sent
        // straight to the offline screen.
        if (apiData.isNetworkAvailable(context)) {
            //On creation, execute the displayCommHistoryList task
            new displayCommHistoryList(pageNum, pageSize, isRefreshing).execute();
        } else {
            Intent noInternet = new Intent(context, NoInternetConnection.class);
            // The context here is the application context, which needs FLAG_ACTIVITY_NEW_TASK to
            // start an activity; adding CLEAR_TASK empties the current task, so Back cannot return
            // to this screen.
            noInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(noInternet);
            finish();
        }

    }

    /**
     * Each call builds a new adapter over the same commHistoryList and also replaces the layout
     * manager and item animator; tasks created afterwards capture this new mAdapter reference.
     */
    private void setAdapter(){
        mAdapter = new CommHistoryAdapter(commHistoryList, apiData, isProduction);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRefresh() {
        isRefreshing = true;

        if (apiData.isNetworkAvailable(context)) {
            // Order matters here: the list is emptied and the adapter replaced before the new task
            // is built, because the task captures mAdapter when it is constructed. Rows posted by
            // an older task then see a different adapter and are dropped instead of mixing into
            // the refreshed list.
            commHistoryList.clear();
            noDataDisplayedCardView.setVisibility(View.GONE);
            //Replace the RecyclerView adapter with a new one
            setAdapter();
            //Executes the displayCommHistoryList task to display the list
            new displayCommHistoryList(pageNum, pageSize, isRefreshing).execute();
        } else {
            Intent m_intent = new Intent(context, NoInternetConnection.class);
            m_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(m_intent);
            finish();
        }
    }

    //Return a proper date format for communication history; the input is returned unchanged if it cannot be parsed
    public String returnDate(String inputDate) {
        // The input is kept as the fallback result, so a string that fails to parse is shown
        // exactly as received.
        String formattedDate = inputDate;

        // parse(String) reads from the start of the text and ignores whatever follows the minutes,
        // so a timestamp that also carries seconds still parses; both formatters use the default
        // time zone, so no zone shift is applied.
        try {
            Date date;
            SimpleDateFormat formatterpar, formatteruse;
            //Format and date of the String that was retrieved
            formatterpar = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

            //Format in which the date will be stored
            formatteruse = new SimpleDateFormat("dd MMM yyyy");

            //Retrieves the date
            date = formatterpar.parse(inputDate);
            //Formats the date in the format dd MMM yyyy
            formattedDate = formatteruse.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /**
     * Uses the same parsing as returnDate but keeps only the clock time; for example, a timestamp
     * ending in T14:05 gives "2:05 PM" in an English locale, and an unparseable string is returned
     * unchanged.
     */
    public String returnTime(String inputDate) {
        String formattedDate = inputDate;

        try {
            Date date;
            SimpleDateFormat formatterpar, formatteruse;
            //Format and date of the String that was retrieved
            formatterpar = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

            //Format in which the time will be stored
            formatteruse = new SimpleDateFormat("h:mm a");

            //Retrieves the date
            date = formatterpar.parse(inputDate);
            //Formats the time in the format h:mm a
            formattedDate = formatteruse.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /**
     * Asynchronous task
     * loads the communication history of the site into the list
     * */
    private class displayCommHistoryList extends AsyncTask<Void, Void, Void> {
        /**
         * Request parameters fixed at construction; isRefreshing decides which indicator
         * onPreExecute shows and onPostExecute hides.
         */
        private final int pageNum;
        private final int pageSize;
        private Boolean isRefreshing;
        // The adapter this task fills; a refresh replaces mAdapter, so later rows are dropped.
        private final CommHistoryAdapter taskAdapter = mAdapter;

        public displayCommHistoryList(int pageNum, int pageSize, Boolean isRefreshing) {
            this.pageNum = pageNum;
            this.pageSize = pageSize;
            this.isRefreshing = isRefreshing;
        }

        /**
         * Before getting the data, the spinner will display
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isRefreshing) {
                swipeRefreshLayout.setRefreshing(true);
            } else {
                spinner.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Implements all the task in AsyncTask in the background
         * */
        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();

            // ApiData builds the GET request for this site and page, and setRequestHeaderGet then
            // adds the headers to that same request before it is sent.
            HttpGet get = apiData.displayCommHistoryList(isProduction, siteId, pageNum, pageSize);

            apiData.setRequestHeaderGet(context, isProduction, get);

            try {
                HttpResponse httpResponse = httpClient.execute(get);
                InputStream inputStream = httpResponse.getEntity().getContent();

                //Reads the string
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Lines are joined without separators; JSON cannot hold a raw line break inside a
                // string, so this only removes whitespace between tokens.
                String result = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();

                // A body that is the literal text null shows the empty card, as does a TotalSize
                // of 0; the Data array is read only when TotalSize is non-zero.
                if (!result.equals("null")) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("TotalSize") != 0) {
                        JSONArray jsonArray = jsonObject.getJSONArray("Data");

                        for(int i = 0; i < jsonArray.length(); i++) {
                            // Each row must carry SystemId, Direction, TimeStamp and Summary; a
                            // missing key throws JSONException, which ends the loop, and rows
                            // already posted stay in the list.
                            jsonObject = jsonArray.getJSONObject(i);

                            String SystemId = jsonObject.getString("SystemId");
                            String Direction = jsonObject.getString("Direction");
                            String TimeStamp1 = jsonObject.getString("TimeStamp");
                            // The raw TimeStamp feeds both helpers: TimeStamp receives the date
                            // part and TimeStamp2 the time part.
                            String TimeStamp = returnDate(TimeStamp1);
                            String TimeStamp2 = returnTime(TimeStamp1);
                            String Summary = jsonObject.getString("Summary");

                            final CommHistoryListData commHistoryListData =
                                    new CommHistoryListData(SystemId, Direction, TimeStamp, TimeStamp2, Summary);

                            // Each row is posted to the main looper, where it is added and the
                            // adapter notified, because the adapter's list and view calls belong
                            // on the UI thread.
                            commHistoryListData.setToken(token);
                            commHistoryListData.setRowId(SystemId);
                            commHistoryListData.setSiteId(siteId);

                            //Runs on a ui thread to notify the adapter of the data
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (taskAdapter != mAdapter) {
                                        return;
                                    }
                                    commHistoryList.add(commHistoryListData);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                noDataDisplayedTextView.setText("No Communication History");
                                noDataDisplayedCardView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noDataDisplayedTextView.setText("No Communication History");
                            noDataDisplayedCardView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                inputStream.close();

            } catch (IOException | JSONException e) {
                // An IOException or JSONException is only printed: rows posted before it remain,
                // the empty card is not shown, and onPostExecute still clears the indicator.
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on every path, including failures, which
                // releases this task's client connections.
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * Once it is done, that is after retrieving all the objects, it will remove the progress bar, which is the spinner
         * */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground returns, including after a failed
            // request, and hides whichever indicator onPreExecute showed.
            if (isRefreshing) {
                swipeRefreshLayout.setRefreshing(false);
                isRefreshing = false;
            } else {
                spinner.setVisibility(View.GONE);
            }
        }
    }

}
