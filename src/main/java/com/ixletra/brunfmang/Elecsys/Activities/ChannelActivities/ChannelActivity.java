/*
 * Shows one channel's recent history in a list, using the channel and site named in the launching
 * intent. onCreate copies the extras into fields, builds the toolbar and the status header, and
 * binds an adapter to channelHistoryList. If the network is available it then starts
 * displayChannelHistoryList for the first page; otherwise it replaces the task with the
 * no-connection screen. The task fetches and parses rows on a background thread into its own list.
 * Only onPostExecute appends them to channelHistoryList, so the adapter's list changes on the UI
 * thread alone.
 */
package com.ixletra.brunfmang.Elecsys.Activities.ChannelActivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.ChannelAdapters.ChannelHistoryAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.ChannelData.ChannelHistoryData;
import com.ixletra.brunfmang.Elecsys.Features.Charts.ChartActivity;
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
 * Shows one channel's history, newest first, 20 rows a page; the adapter loads the next pages. The
 * toolbar opens the channel's graph and chart, which read the same extras: ISPROD, CHANNELNAME,
 * UPDATED, ISALARMED, CHANNELNUM, SITEID, SITENAME, TOKEN, UNITS and HASGRAPH.
 */
public class ChannelActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ChannelHistoryAdapter mAdapter;
    private ProgressBar spinner;
    private CardView noDataDisplayedCardView;

    /**
     * The list object shared with mAdapter; rows are only ever appended to it, so the adapter
     * keeps pointing at the same list for the life of the screen.
     */
    private final List<ChannelHistoryData> channelHistoryList = new ArrayList<>();

    private ApiData apiData;
    private Context context;

    /**
     * Set from the extras in onCreate; hasGraph is read again when the options menu is built, and
     * isProduction goes into every request and into the adapter.
     */
    private Boolean isProduction, hasGraph;
    private String siteId, token, channelNum;

    /**
     * Only the first page is requested from this class: page 0 with 20 rows.
     */
    private final int pageNum = 0;
    private final int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        context = getApplicationContext();
        apiData = new ApiData();

        Intent intent = getIntent();
        // A missing ISPROD extra counts as true.
        isProduction = intent.getBooleanExtra("ISPROD", true);
        String channelName = intent.getStringExtra("CHANNELNAME");
        String updated = intent.getStringExtra("UPDATED");
        String status = intent.getStringExtra("ISALARMED");
        // CHANNELNUM arrives as an int and is kept as text for the request, so a missing extra
        // becomes "0".
        channelNum = String.valueOf(intent.getIntExtra("CHANNELNUM", 0));
        siteId = intent.getStringExtra("SITEID");
        String siteName = intent.getStringExtra("SITENAME");
        token = intent.getStringExtra("TOKEN");
        hasGraph = intent.getBooleanExtra("HASGRAPH", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(channelName);
        getSupportActionBar().setSubtitle(siteName);

        // The header shows when the channel last reported and whether it is alarmed.
        TextView statusText = findViewById(R.id.channel_status_text);
        statusText.setText(status + "  " + updated);
        // Any status text that lacks "Ok" (case-sensitive), such as "Alarm", gives the header the
        // alert colour; a null status keeps the default background.
        if (status != null && !status.contains("Ok")) {
            statusText.setBackgroundResource(R.color.alertColor);
        }

        spinner = findViewById(R.id.progressBar1);
        noDataDisplayedCardView = findViewById(R.id.noDataDisplayedCardView);
        recyclerView = findViewById(R.id.recyclerView);

        // The adapter is given the same list object that the task fills later, plus apiData and
        // isProduction for the requests it makes itself.
        mAdapter = new ChannelHistoryAdapter(channelHistoryList, apiData, isProduction);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        // The first page loads only when a network is present at creation.
        if (apiData.isNetworkAvailable(context)) {
            new displayChannelHistoryList(pageNum, pageSize).execute();
        } else {
            Intent noNetwork = new Intent(context, NoInternetConnection.class);
            // NEW_TASK together with CLEAR_TASK drops every activity in the task, so back cannot
            // return to this empty screen.
            noNetwork.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(noNetwork);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_activity_menu, menu);
        // Only channels the server marks as graphable offer the graph and the chart.
        menu.findItem(R.id.action_graph).setVisible(hasGraph);
        menu.findItem(R.id.action_chart).setVisible(hasGraph);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_graph:
                // putExtras(getIntent()) copies all of this screen's extras into the new intent,
                // so the graph screen and the chart screen get the same keys.
                startActivity(new Intent(this, GraphActivity.class).putExtras(getIntent()));
                return true;
            case R.id.action_chart:
                startActivity(new Intent(this, ChartActivity.class).putExtras(getIntent()));
                return true;
        }
        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads one page of the channel's history into the list. Each row carries the token, channel
     * number and site id, which the adapter reads when it loads the next page.
     */
    private class displayChannelHistoryList extends AsyncTask<Void, Void, Void> {
        private final int pageNum;
        private final int pageSize;
        /**
         * rows collects the parsed page off the UI thread; failed records an I/O or parse error
         * for onPostExecute.
         */
        private final List<ChannelHistoryData> rows = new ArrayList<>();
        private boolean failed;

        public displayChannelHistoryList(int pageNum, int pageSize) {
            this.pageNum = pageNum;
            this.pageSize = pageSize;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the request, so the spinner is already
            // visible while the request runs.
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            // ApiData builds the paged request for this site and channel; headers for the chosen
            // server are added next.
            HttpGet get = apiData.displayChannelHistoryList(isProduction, siteId, channelNum, pageNum, pageSize, "01/01/2001");
            apiData.setRequestHeaderGet(context, isProduction, get);

            InputStream is = null;
            try {
                HttpResponse response = httpClient.execute(get);
                is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                // Line breaks are dropped while joining; JSON keeps its meaning without them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                String json = sb.toString();

                // A body of exactly null means no history: nothing is added, and onPostExecute
                // shows the empty card if the list is still empty.
                if (!json.equals("null")) {
                    JSONArray data = new JSONObject(json).getJSONArray("Data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);

                        String dataType = row.getString("DataType");
                        String status = row.getString("Status");
                        String stringValue = null;
                        Boolean booleanValue = false;
                        // Defaults for values a row does not carry. Example: a Float row with
                        // Status "Ok" and FloatValue 21.5 ends as stringValue null, floatValue
                        // 21.5, booleanValue false. A row of any other DataType keeps all three
                        // defaults.
                        float floatValue = -99.99f;

                        // Float and Boolean rows keep their text only when alarmed, as the adapter's
                        // pages do.
                        switch (dataType) {
                            case "String":
                                stringValue = row.getString("StringValue");
                                break;
                            case "Float":
                                if (status.equals("Alarm")) stringValue = row.getString("StringValue");
                                floatValue = (float) row.getDouble("FloatValue");
                                break;
                            case "Boolean":
                                if (status.equals("Alarm")) stringValue = row.getString("StringValue");
                                booleanValue = row.getBoolean("BooleanValue");
                                break;
                        }

                        // Date and time both come from the same TimeStamp through the adapter's
                        // helpers, which is why mAdapter must exist before the task runs. A
                        // missing key in any row throws JSONException and fails the whole page.
                        ChannelHistoryData channelInfo = new ChannelHistoryData(row.getString("SystemId"), stringValue, booleanValue, floatValue, dataType,
                                row.getString("Units"), row.getString("Precision"), row.getBoolean("Visible"),
                                mAdapter.returnDate(row.getString("TimeStamp")), mAdapter.returnTime(row.getString("TimeStamp")), status);
                        channelInfo.setToken(token);
                        channelInfo.setChannelNum(channelNum);
                        channelInfo.setSiteId(siteId);
                        rows.add(channelInfo);
                    }
                }
                is.close();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                failed = true;
                rows.clear();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            spinner.setVisibility(View.GONE);
            // After a failure the list and the empty card stay as they were.
            if (failed) {
                Toast.makeText(context, "Unable to load channel history", Toast.LENGTH_LONG).show();
                return;
            }
            // The rows join the adapter's list here, on the UI thread.
            channelHistoryList.addAll(rows);
            mAdapter.notifyDataSetChanged();
            // The card appears only when the list holds no rows after the append, and nothing here
            // hides it again.
            if (channelHistoryList.isEmpty()) {
                noDataDisplayedCardView.setVisibility(View.VISIBLE);
            }
        }
    }
}
