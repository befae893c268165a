/*
 * Loads one channel's history for a site from the server and draws it as a line graph with dated
 * labels. onCreate reads the intent extras, sets up the toolbar and analytics, and starts a
 * six-month load; the options menu starts loads for 6, 12 or 18 months or for all history. Each
 * load is a new displayGraph task: it fetches a JSON array off the UI thread, fills the activity
 * fields values, dateStrings, series and yAxisLabelsArray, then onPostExecute shows them. All four
 * period items are disabled while a load runs, and on success only the period just shown stays
 * disabled.
 */
package com.ixletra.brunfmang.Elecsys.Activities.ChannelActivities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.Series;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphActivity extends AppCompatActivity {

    /**
     * Built in the background task from values and added to graphView on the UI thread.
     */
    private LineGraphSeries<DataPoint> series;
    private GraphView graphView;
    /**
     * One point per record in the response: x is the record's position, y its reading.
     */
    private DataPoint[] values;
    /**
     * Parallel to values: dateStrings[k] is the MM/dd/yyyy label of point k, used for the axis
     * labels and the tap toast.
     */
    private String[] dateStrings;
    private String units;
    private ProgressBar progressBar;
    private TextView unitLabelText, dateText, noDataText;
    private MenuItem sixMonthsItem, twelveMonthsItem, eighteenMonthsItem, showAllItem;
    private int channel_number;
    private String site_id;
    /**
     * Gets the raw text of each record's value; a record with neither FloatValue nor BooleanValue
     * adds nothing, so this list can be shorter than values.
     */
    private ArrayList<String> yAxisLabelsArray;
    /**
     * Passed to ApiData both to build the request and to set its headers.
     */
    private Boolean isProduction;
    private ApiData apiData;

    /**
     * Static, so one instance is shared by every GraphActivity; each onCreate replaces both
     * fields.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_graph);

        yAxisLabelsArray = new ArrayList<>();
        apiData = new ApiData();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        graphView = (GraphView) findViewById(R.id.graph);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        unitLabelText = (TextView) findViewById(R.id.unitLabelText);
        dateText = (TextView) findViewById(R.id.date_text);
        noDataText = (TextView) findViewById(R.id.noDataText);

        setSupportActionBar(toolbar);

        Drawable cancel = getResources().getDrawable(R.drawable.ic_close_white);
        cancel.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(cancel);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Intent i = getIntent();
        // A missing extra gives true; a missing CHANNELNUM gives 0.
        isProduction = i.getBooleanExtra("ISPROD", true);
        String channel_name = i.getStringExtra("CHANNELNAME");
        channel_number = i.getIntExtra("CHANNELNUM", 0);
        site_id = i.getStringExtra("SITEID");
        units = i.getStringExtra("UNITS");
        String facility_name = i.getStringExtra("SITENAME");

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched on the device and dispatched every 1800 seconds rather than sent at
        // once.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.setScreenName("Site - Channel History - Graph");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        unitLabelText.setText(units);

        getSupportActionBar().setTitle(facility_name);
        getSupportActionBar().setSubtitle(channel_name);

        // Only on API 19 and lower does the toolbar get its background colour set here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));     //BACKGROUND COLOR OF TOOLBAR
        }

        //Calendar used to capture the date 6 months in the past
        Calendar sixMonthsAgo = Calendar.getInstance();
        sixMonthsAgo.add(Calendar.MONTH, -6);
        Date newDate = sixMonthsAgo.getTime();

        // String.valueOf(Date) gives the Date.toString form, day and month names then time, zone
        // and year, which changeDateFormat parses back into MM/dd/yyyy.
        String startDateStr = String.valueOf(newDate);
        String startDateStr_buffer = changeDateFormat(startDateStr);

        // The "6" tag must match the item that onPrepareOptionsMenu disables on first prepare, so
        // the shown period cannot be picked again.
        new displayGraph(startDateStr_buffer, "6").execute();
        // Scrolling and zooming are off; displayGraph sets the x range by hand to fit all points.
        graphView.getViewport().setScrollable(false);
        graphView.getViewport().setScalable(false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // True only before the menu items have been looked up once, so the six-month item is
        // disabled just for the first load.
        boolean firstPrepare = sixMonthsItem == null;
        sixMonthsItem = menu.findItem(R.id.action_six_months);
        twelveMonthsItem = menu.findItem(R.id.action_twelve_months);
        eighteenMonthsItem = menu.findItem(R.id.action_eighteen_months);
        showAllItem = menu.findItem(R.id.action_show_all);
        if (firstPrepare) {
            sixMonthsItem.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.graph_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When offline only the snackbar shows; the current graph and the menu states stay as they
        // are.
        if (!apiData.isNetworkAvailable(GraphActivity.this)) {
            Snackbar snackbar =  Snackbar.make(findViewById(R.id.parent_layout), "No Internet Connection", Snackbar.LENGTH_LONG);
            ViewGroup contentLayout = (ViewGroup) snackbar.getView();
            contentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.alertColor));
            snackbar.show();
        } else {

            // Clears the previous period's line before the new one is fetched.
            graphView.removeAllSeries();

            //Calendar used to capture user selected date from the past
            Calendar calendar = Calendar.getInstance();

            // All four are disabled until onPostExecute re-enables them, so no second load starts
            // while this one runs.
            sixMonthsItem.setEnabled(false);
            twelveMonthsItem.setEnabled(false);
            eighteenMonthsItem.setEnabled(false);
            showAllItem.setEnabled(false);

            Date newDate = null;

            String v = null;

            switch (item.getItemId()) {


                case R.id.action_six_months:

                    v = "6";
                    calendar.add(Calendar.MONTH, -6);
                    newDate = calendar.getTime();

                    break;

                case R.id.action_twelve_months:

                    v = "12";
                    calendar.add(Calendar.MONTH, -12);
                    newDate = calendar.getTime();

                    break;

                case R.id.action_eighteen_months:

                    v = "18";
                    calendar.add(Calendar.MONTH, -18);
                    newDate = calendar.getTime();

                    break;

                case R.id.action_show_all:

                    v = "ALL";
                    // "ALL" asks the server for everything from 50 years before today up to today.
                    calendar.add(Calendar.YEAR, -50);
                    newDate = calendar.getTime();

                    break;
            }

            String startDateStr = String.valueOf(newDate);
            String startDateStr_buffer = changeDateFormat(startDateStr);

            new displayGraph(startDateStr_buffer, v).execute();
        }
        // The result of the superclass call is returned, not a fixed true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * One-shot task: every load makes a new instance carrying its own start date, end date and
     * period tag.
     */
    private class displayGraph extends AsyncTask<Void, Void, Void> {

        private final String startDate;
        private final String endDate;
        private final String strValue;
        private JSONArray graphData;
        private int i = 0;

        /**
         * Bound to graphView when the task is built; onPostExecute gives it the date labels.
         */
        StaticLabelsFormatter staticLabelsFormatter = new StaticLabelsFormatter(graphView);

        public displayGraph(String startDate, String strValue) {

            this.startDate = startDate;

            //Calendar used to get the current (today's) date
            Calendar dateNow = Calendar.getInstance();
            // Adding zero months leaves the calendar at now, so the end date is today in
            // MM/dd/yyyy.
            dateNow.add(Calendar.MONTH, 0);
            String endDateStr0 = String.valueOf(dateNow.getTime());
            String endDateStr1 = changeDateFormat(endDateStr0);
            this.endDate = endDateStr1;
            this.strValue = strValue;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the progress bar is visible while loading; onPostExecute decides what to show
            // again.
            progressBar.setVisibility(View.VISIBLE);
            graphView.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
            unitLabelText.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            InputStream is = null;
            HttpClient httpclient = new DefaultHttpClient();
            // ApiData builds the GET for this site, channel and date range; the next call adds its
            // headers for the chosen environment.
            HttpGet request = apiData.displayChannelGraph(isProduction, site_id, channel_number, startDate, endDate);
            apiData.setRequestHeaderGet(getApplicationContext(), isProduction, request);

            try {

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = "";

                // readLine drops line breaks, which does not matter for JSON since the lines are
                // joined in order.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);

                }
                reader.close();
                // The body must be a JSON array; any other body throws JSONException, which the
                // catch turns into graphData = null.
                graphData = new JSONArray(sb.toString());

                // An empty array leaves values, dateStrings and series as the previous load left
                // them, but onPostExecute checks the length and shows the no-data text instead.
                if (graphData.length() != 0) {

                    values = new DataPoint[graphData.length()];
                    dateStrings = new String[values.length];
                    yAxisLabelsArray = new ArrayList<>(values.length);

                    for (i = 0; i < values.length; i++) {
                        JSONObject channel = graphData.getJSONObject(i);

                        // TimeStamp is expected as yyyy-MM-dd'T'HH:mm:ss; changeTimestampFormat
                        // turns it into MM/dd/yyyy.
                        String dateStrBuffer = channel.getString("TimeStamp");
                        dateStrBuffer = changeTimestampFormat(dateStrBuffer);
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");

                        // If changeTimestampFormat returned the raw timestamp, this parse throws
                        // ParseException. That ends the loop, and the catch below reports it.
                        String dateStr = format.format(format.parse(dateStrBuffer));
                        dateStrings[i] = dateStr;

                        // A record with neither value field is plotted at 0.
                        double y = 0;
                        // FloatValue wins when both are present; a boolean is drawn as 1 for true
                        // and -1 for false.
                        if (!channel.isNull("FloatValue")) {
                            yAxisLabelsArray.add(String.valueOf(channel.get("FloatValue"))); //getting the Y-Axis labels
                            y = channel.getDouble("FloatValue");
                        } else if (!channel.isNull("BooleanValue")) {
                            yAxisLabelsArray.add(String.valueOf(channel.get("BooleanValue"))); //getting the Y-Axis labels
                            y = (channel.getBoolean("BooleanValue")) ? 1 : -1;
                        }

                        // x is the record's index, so points are evenly spaced whatever the time
                        // between them; the third record sits at x = 2.
                        DataPoint v = new DataPoint(i, y);
                        values[i] = v;
                    }
                    // Built once every point is in: the series checks the order of all its points.
                    series = new LineGraphSeries<>(values);
                }

                is.close();

            } catch (IOException | JSONException | ParseException e) {
                e.printStackTrace();
                // A null graphData tells onPostExecute the load failed, whatever the fields were
                // left holding.
                graphData = null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Each task has its own client, so its connections are shut down here after
                // success or failure.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hidden on both paths; the branches below choose between the graph and the no-data
            // text.
            progressBar.setVisibility(View.GONE);

            //TODO DO I HAVE TO STORE ALL VALUES ONLY TO GET THE "MAX_VALUE OF SERIES"

            if (graphData != null && graphData.length() != 0) {

                noDataText.setVisibility(View.GONE);
                unitLabelText.setVisibility(View.VISIBLE);
                graphView.setVisibility(View.VISIBLE);
                dateText.setVisibility(View.VISIBLE);

                graphView.addSeries(series);
                // With manual bounds the x axis runs from 0 to the point count: for 4 points, 0 to
                // 4 while the last point sits at x = 3.
                graphView.getViewport().setXAxisBoundsManual(true);
                graphView.getViewport().setMinX(0);
                graphView.getViewport().setMaxX(values.length);

                // The date strings replace the numeric x labels.
                staticLabelsFormatter.setHorizontalLabels(dateStrings);
                graphView.getGridLabelRenderer().setLabelFormatter(staticLabelsFormatter);
                graphView.getGridLabelRenderer().setNumHorizontalLabels(5);

                // Green line, 6 pixels thick below.
                int color = Color.rgb(77, 175, 78);
                series.setColor(color);

                // Re-enables every period except the one just loaded, which stays disabled from
                // onOptionsItemSelected or the first prepare.
                switch (strValue) {
                    case "6":
                        twelveMonthsItem.setEnabled(true);
                        eighteenMonthsItem.setEnabled(true);
                        showAllItem.setEnabled(true);
                        break;
                    case "12":
                        sixMonthsItem.setEnabled(true);
                        eighteenMonthsItem.setEnabled(true);
                        showAllItem.setEnabled(true);
                        break;
                    case "18":
                        sixMonthsItem.setEnabled(true);
                        twelveMonthsItem.setEnabled(true);
                        showAllItem.setEnabled(true);
                        break;
                    case "ALL":
                        sixMonthsItem.setEnabled(true);
                        twelveMonthsItem.setEnabled(true);
                        eighteenMonthsItem.setEnabled(true);
                        break;
                }

                series.setThickness(6);

                series.setOnDataPointTapListener(new OnDataPointTapListener() {
                    @Override
                    public void onTap(Series series, DataPointInterface dataPoint) {
                        // x is the record index, so casting it to int picks the matching date from
                        // dateStrings.
                        Toast.makeText(getApplicationContext(),
                                "Value: " + dataPoint.getY() + " " + units + "\n" + "Date: " + dateStrings[(int) dataPoint.getX()].toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The graph stays hidden from onPreExecute and all four period items are left
                // disabled.
                noDataText.setVisibility(View.VISIBLE);

                sixMonthsItem.setEnabled(false);
                twelveMonthsItem.setEnabled(false);
                eighteenMonthsItem.setEnabled(false);
                showAllItem.setEnabled(false);

            }
        }
    }

    /**
     * Turns a Date.toString string into MM/dd/yyyy; if parsing fails it prints the stack trace and
     * returns the input unchanged.
     */
    public String changeDateFormat(String oldDate) {

        // Locale.US is needed because Date.toString always writes English day and month names,
        // which a non-English default locale would not parse.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        try {
            Date date = formatter.parse(oldDate);
            SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd/yyyy");
            String finalDate = newFormat.format(date);
            return finalDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return oldDate;
    }

    /**
     * Parses a server timestamp in the device's default time zone and returns MM/dd/yyyy; text
     * after the seconds is ignored by parse, and on failure the input comes back unchanged.
     */
    public String changeTimestampFormat(String oldDate) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = formatter.parse(oldDate);
            SimpleDateFormat newFormat = new SimpleDateFormat("MM/dd/yyyy");
            String finalDate = newFormat.format(date);
            return finalDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return oldDate;
    }

    /**
     * Replaces every space with an underscore, so "Tank Level 2" becomes "Tank_Level_2"; a null
     * input throws NullPointerException.
     */
    public String addUnderscoresToString(String inputString) {

        char blankSpace = ' ';
        char underscore = '_';

        String newString = inputString.replace(blankSpace, underscore);

        return newString;
    }
}
