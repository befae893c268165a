/*
 * Shows one channel's readings for a site as a line, bar or pie chart, with three side buttons
 * that open menus for time span, chart type and colour theme. onCreate reads the site and channel
 * from the launching Intent, wires the buttons and menu fragments, and starts a getChartData task
 * for the last six months. That task downloads JSON readings on a worker thread and turns each
 * into an Entry whose x is whole days since 1970. On the UI thread it stores them in dataEntries
 * and draws whichever chart type is current. The menu fragments call back into setNewMonths,
 * setNewChartType and setNewTheme: a new span refetches, while a new type or theme redraws from
 * the stored dataEntries.
 */
package com.ixletra.brunfmang.Elecsys.Features.Charts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartActivity extends AppCompatActivity {

    private Context context;
    private ApiData apiData;
    private ProgressBar progressBar;

    /**
     * Read from the "ISPROD" extra, defaulting to true, and passed both when the request is built
     * and when its headers are set.
     */
    private Boolean isProduction;
    private String site_id;
    private String channel_name;
    private int channel_number;
    private String units;
    private String siteName;

    private String token;
    private String isAlarmed;
    private String last_updated;

    /**
     * Each flag is true from a first click that widens its button until a second click or
     * hideSideButtons clears it; a click while it is true shrinks the button back to 24dp instead
     * of widening it.
     */
    private boolean monthsOut = false;
    private boolean chartsOut = false;
    private boolean themesOut = false;

    /**
     * Months before today that the fetch starts from; 6 matches the SIX_MONTHS choice given to the
     * months menu, and 120 is treated by setNewMonths and getMonths as the all-data choice.
     */
    private int chartMonths = 6;

    /**
     * Decides which of setLineChart, setBarChart or setPieChart runs on every redraw.
     */
    private ChartType currentChartType = ChartType.LINE;
    private ThemeObject currentTheme;

    private LineChart lineChart;
    private BarChart barChart;
    private PieChart pieChart;

    private LinearLayout layoutMonths;
    private LinearLayout layoutCharts;
    private LinearLayout layoutThemes;

    private Calendar calender;

    /**
     * px24 is the resting button width and px36 the widened one, both set in prepareLayouts from
     * display density, e.g. 48 and 72 at density 2.
     */
    private int px24; // 24dp in pixels
    private int px36; // 36dp in pixels

    private RelativeLayout dark_screen_months;
    private RelativeLayout slide_up_layout_months;

    private RelativeLayout dark_screen_charts;
    private RelativeLayout slide_up_layout_charts;

    private RelativeLayout dark_screen_themes;
    private RelativeLayout slide_out_layout_themes;

    private RelativeLayout side_button_layout;

    /**
     * Last fetched readings, x in days since 1970 and y the reading; replaced as a whole in
     * onPostExecute and read by all three chart builders, so type and theme changes redraw without
     * a new request.
     */
    private List<Entry> dataEntries = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);


        context = getApplicationContext();
        apiData = new ApiData();

        progressBar = findViewById(R.id.chartProgressBar);

        // A missing channel number becomes 0 and a missing production flag becomes true; missing
        // string extras stay null.
        Intent intent = getIntent();
        isProduction = intent.getBooleanExtra("ISPROD", true);
        channel_name = intent.getStringExtra("CHANNELNAME");
        channel_number = intent.getIntExtra("CHANNELNUM",0);
        site_id = intent.getStringExtra("SITEID");
        units = intent.getStringExtra("UNITS");
        siteName = intent.getStringExtra("SITENAME");

        currentTheme = new ThemeObject(ThemeObject.Themes.OCEAN_FRONT);


        // prepareLayouts calls setUpToolbar, which reads siteName and channel_name, so the Intent
        // has to be read before this call.
        prepareLayouts();

        prepareSlideUpMonthsMenu();
        prepareSlideUpChartsMenu();
        prepareSlideOutThemesMenu();

        // The charts must be found before the fetch below starts, because the task's onPreExecute
        // hides all three.
        barChart = findViewById(R.id.barChart);
        pieChart = findViewById(R.id.pieChart);
        lineChart = findViewById(R.id.lineChart);


        // Create a calendar object and set year and month
        calender = Calendar.getInstance();
        // The start date is chartMonths (6) months before now, e.g. a launch on 15 March gives 15
        // September of the previous year.
        calender.add(Calendar.MONTH, chartMonths * -1);
        String currDate = String.valueOf(calender.getTime());

        // changeDateFormat turns the Date.toString text into MM/dd/yyyy before it becomes the
        // request's start date.
        new getChartData(changeDateFormat(currDate)).execute();
    }

    /**
     * Finds the three side buttons and their layouts, computes the two pixel widths, sets up the
     * toolbar and gives each button the same two-state click behaviour.
     */
    private void prepareLayouts(){
        final Button buttonMonths = findViewById(R.id.buttonMonths);
        final Button buttonCharts = findViewById(R.id.buttonCharts);
        final Button buttonThemes = findViewById(R.id.buttonThemes);

        layoutMonths = findViewById(R.id.LayoutMonths);
        layoutCharts = findViewById(R.id.LayoutCharts);
        layoutThemes = findViewById(R.id.LayoutThemes);

        side_button_layout = findViewById(R.id.sideButtonLayout);

        Resources r = context.getResources();
        // applyDimension converts dp to pixels for the current density and the cast truncates,
        // e.g. 24dp at density 1.5 gives 36 px and 36dp gives 54 px.
        px24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        px36 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, r.getDisplayMetrics());


        setUpToolbar();

        buttonMonths.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A first click widens the button to 36dp over 400 ms; the 500 ms delay lets that
                // growth finish before all buttons collapse and the months menu opens.
                if(!monthsOut) {
                    ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutMonths, px36);
                    scaleUpAnim.setDuration(400);
                    layoutMonths.startAnimation(scaleUpAnim);
                    monthsOut = true;

                    layoutMonths.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSideButtons();
                            activateSlideUpMonthsMenu();
                        }
                    }, 500);
                } else {
                    // A click while widened shrinks the button back to the resting 24dp over 300
                    // ms.
                    ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutMonths, px24);
                    scaleUpAnim.setDuration(300);
                    layoutMonths.startAnimation(scaleUpAnim);
                    monthsOut = false;
                }
            }
        });

        buttonCharts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same two-state pattern as the months button, but the delayed step opens the
                // chart-type menu.
                if(!chartsOut) {
                    ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutCharts, px36);
                    scaleUpAnim.setDuration(400);
                    layoutCharts.startAnimation(scaleUpAnim);
                    chartsOut = true;

                    layoutCharts.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSideButtons();
                            activateSlideUpChartsMenu();
                        }
                    }, 500);
                } else {
                    ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutCharts, px24);
                    scaleUpAnim.setDuration(300);
                    layoutCharts.startAnimation(scaleUpAnim);
                    chartsOut = false;
                }
            }
        });

        buttonThemes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same two-state pattern again, with the delayed step opening the themes menu.
                if(!themesOut) {
                    ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutThemes, px36);
                    scaleUpAnim.setDuration(400);
                    layoutThemes.startAnimation(scaleUpAnim);
                    themesOut = true;

                    layoutThemes.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSideButtons();
                            activateSlideOutThemesMenu();
                        }
                    }, 500);
                } else {
                    ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutThemes, px24);
                    scaleUpAnim.setDuration(300);
                    layoutThemes.startAnimation(scaleUpAnim);
                    themesOut = false;
                }
            }
        });
    }


    /**
     * Shrinks all three buttons to 1 px rather than 0 over 300 ms while a menu is open, and clears
     * all three flags, so the next click on any button starts with the widen step.
     */
    public void hideSideButtons(){
        ResizeWidthAnimation scaleDownAnim = new ResizeWidthAnimation(layoutMonths, 1);
        scaleDownAnim.setDuration(300);
        layoutMonths.startAnimation(scaleDownAnim);
        monthsOut = false;

        scaleDownAnim = new ResizeWidthAnimation(layoutCharts, 1);
        scaleDownAnim.setDuration(300);
        layoutCharts.startAnimation(scaleDownAnim);
        chartsOut = false;

        scaleDownAnim = new ResizeWidthAnimation(layoutThemes, 1);
        scaleDownAnim.setDuration(300);
        layoutThemes.startAnimation(scaleDownAnim);
        themesOut = false;
    }

    // Set buttons visible again after closing dialogs
    public void showSideButtons() {
        // Each button grows to 36dp over 300 ms; 400 ms later, after that growth ends, it shrinks
        // to 24dp over 150 ms, giving a short bounce as the buttons come back.
        ResizeWidthAnimation scaleUpAnim = new ResizeWidthAnimation(layoutMonths, px36);
        scaleUpAnim.setDuration(300);
        layoutMonths.startAnimation(scaleUpAnim);
        monthsOut = false;

        scaleUpAnim = new ResizeWidthAnimation(layoutCharts, px36);
        scaleUpAnim.setDuration(300);
        layoutCharts.startAnimation(scaleUpAnim);
        chartsOut = false;

        scaleUpAnim = new ResizeWidthAnimation(layoutThemes, px36);
        scaleUpAnim.setDuration(300);
        layoutThemes.startAnimation(scaleUpAnim);
        themesOut = false;

        // Make the buttons return to the original size
        layoutMonths.postDelayed(new Runnable() {
            @Override
            public void run() {
                ResizeWidthAnimation scaleDownAnim = new ResizeWidthAnimation(layoutMonths, px24);
                scaleDownAnim.setDuration(150);
                layoutMonths.startAnimation(scaleDownAnim);

                scaleDownAnim = new ResizeWidthAnimation(layoutCharts, px24);
                scaleDownAnim.setDuration(150);
                layoutCharts.startAnimation(scaleDownAnim);

                scaleDownAnim = new ResizeWidthAnimation(layoutThemes, px24);
                scaleDownAnim.setDuration(150);
                layoutThemes.startAnimation(scaleDownAnim);
            }
        }, 400);


    }

    /**
     * The title is the site name and the subtitle the channel name; the navigation arrow is tinted
     * white with SRC_ATOP and acts like the back button.
     */
    private void setUpToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setTitle(siteName);
        toolbar.setSubtitle(channel_name);

        setSupportActionBar(toolbar);

        Drawable arrow = getResources().getDrawable(R.drawable.ic_arrow_left_white);
        arrow.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);

        toolbar.setNavigationIcon(arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Puts the months menu fragment in its container and hands it the backdrop and panel views,
     * the six-month starting choice and this activity for callbacks; the setters run right after
     * commit(), which only schedules the transaction.
     */
    private void prepareSlideUpMonthsMenu(){
        dark_screen_months = (RelativeLayout) findViewById(R.id.dark_screen_charts_months);
        slide_up_layout_months = (RelativeLayout) findViewById(R.id.slide_up_layout_charts_months);

        ChartMonthsSlideUpMenu slideUpMenuFragment = new ChartMonthsSlideUpMenu();

        // Add the fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_charts_months, slideUpMenuFragment).commit();

        // Pass the relevant information required for initialization
        slideUpMenuFragment.setViews(dark_screen_months, slide_up_layout_months);
        slideUpMenuFragment.setCurrentMonths(ChartMonthsSlideUpMenu.Months.SIX_MONTHS);
        slideUpMenuFragment.setParentChartActivity(this);


        // Tapping the dimmed backdrop closes the menu: the panel starts the slide-down animation,
        // both views become GONE, and showSideButtons brings the side buttons back.
        dark_screen_months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout_months.startAnimation(slideDown);

                slide_up_layout_months.setVisibility(View.GONE);
                dark_screen_months.setVisibility(View.GONE);
                showSideButtons();
            }
        });
    }


    /**
     * Makes the backdrop visible and fades it from transparent to opaque once over 500 ms, while
     * the panel slides up from the bottom.
     */
    private void activateSlideUpMonthsMenu(){

        dark_screen_months.setVisibility(View.VISIBLE);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setRepeatCount(0);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setRepeatMode(Animation.RESTART);
        dark_screen_months.startAnimation(fadeInAnimation);

        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout_months.startAnimation(slideUp);

        slide_up_layout_months.setVisibility(View.VISIBLE);
    }

    // Return the selected month length to this menu fragment
    public void setNewMonths(int newMonths){

        // Stored first so that getMonths labels the next line chart with the new span.
        chartMonths = newMonths;


        // Create a calendar object and set year and month
        calender = Calendar.getInstance();
        // Any value other than 120 counts back that many months from now; 120 starts from 1
        // January 2000 instead, so the request covers all stored data.
        if(chartMonths != 120) {
            calender.add(Calendar.MONTH, chartMonths * -1);
        } else {
            // Set the calender to the first of January in 2000 to get all the data available
            calender.set(2000, 0, 1);
        }
        String currDate = String.valueOf(calender.getTime());

        // Each new span starts a fresh download; the old dataEntries stay in place until that
        // task's onPostExecute replaces them.
        new getChartData(changeDateFormat(currDate)).execute();

    }

    /**
     * Stores the theme and redraws the current chart type from the stored dataEntries without a
     * new request.
     */
    public void setNewTheme(ThemeObject newTheme){
        currentTheme = newTheme;

        switch (currentChartType){
            case LINE:
                setLineChart();
                break;
            case BAR:
                setBarChart();
                break;
            case PIE:
                setPieChart();
                break;
        }
    }

    /**
     * Stores the type and draws it from the stored dataEntries; no data is fetched.
     */
    public void setNewChartType(ChartType newChartType){
        currentChartType = newChartType;

        switch (currentChartType){
            case LINE:
                setLineChart();
                break;
            case BAR:
                setBarChart();
                break;
            case PIE:
                setPieChart();
                break;
        }
    }

    /**
     * Same setup as the months menu, but no starting selection is passed to this fragment.
     */
    private void prepareSlideUpChartsMenu(){
        dark_screen_charts = (RelativeLayout) findViewById(R.id.dark_screen_charts_charts);
        slide_up_layout_charts = (RelativeLayout) findViewById(R.id.slide_up_layout_charts_charts);

        ChartChartsSlideUpMenu slideUpMenuFragment = new ChartChartsSlideUpMenu();

        // Add the fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_charts_charts, slideUpMenuFragment).commit();

        // Pass the relevant information required for initialization
        slideUpMenuFragment.setViews(dark_screen_charts, slide_up_layout_charts);
        slideUpMenuFragment.setParentChartActivity(this);


        dark_screen_charts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout_charts.startAnimation(slideDown);

                slide_up_layout_charts.setVisibility(View.GONE);
                dark_screen_charts.setVisibility(View.GONE);
                showSideButtons();
            }
        });
    }

    private void activateSlideUpChartsMenu(){

        dark_screen_charts.setVisibility(View.VISIBLE);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setRepeatCount(0);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setRepeatMode(Animation.RESTART);
        dark_screen_charts.startAnimation(fadeInAnimation);

        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout_charts.startAnimation(slideUp);

        slide_up_layout_charts.setVisibility(View.VISIBLE);
    }

    /**
     * The themes menu gets the current theme and a list with one ThemeObject per
     * ThemeObject.Themes value, in enum order.
     */
    private void prepareSlideOutThemesMenu(){
        dark_screen_themes = (RelativeLayout) findViewById(R.id.dark_screen_charts_themes);
        slide_out_layout_themes = (RelativeLayout) findViewById(R.id.slide_out_layout_charts_themes);

        ChartThemesSlideOutMenu slideOutMenuFragment = new ChartThemesSlideOutMenu();

        // Add the fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_charts_themes, slideOutMenuFragment).commit();

        // Pass the relevant information required for initialization
        slideOutMenuFragment.setViews(dark_screen_themes, slide_out_layout_themes);
        slideOutMenuFragment.setParentChartActivity(this);
        slideOutMenuFragment.setCurrentTheme(currentTheme);

        // Add all the themes
        ArrayList<ThemeObject> themeList = new ArrayList<>();
        for(ThemeObject.Themes newTheme : ThemeObject.Themes.values()){
            themeList.add(new ThemeObject(newTheme));
        }
        slideOutMenuFragment.setThemeList(themeList);


        dark_screen_themes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This menu slides sideways: closing plays right_in and opening plays right_out,
                // where the other two menus use bottom_down and bottom_up.
                Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.right_in);
                slide_out_layout_themes.startAnimation(slideOut);

                slide_out_layout_themes.setVisibility(View.GONE);
                dark_screen_themes.setVisibility(View.GONE);
                showSideButtons();
            }
        });
    }

    /**
     * Same 500 ms backdrop fade as the other menus, with the panel using the right_out slide.
     */
    private void activateSlideOutThemesMenu(){

        dark_screen_themes.setVisibility(View.VISIBLE);

        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setRepeatCount(0);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        fadeInAnimation.setRepeatMode(Animation.RESTART);
        dark_screen_themes.startAnimation(fadeInAnimation);

        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.right_out);
        slide_out_layout_themes.startAnimation(slideOut);

        slide_out_layout_themes.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the other two charts, paints the progress bar, side button strip, surrounding layout
     * and chart with the theme background, then plots dataEntries as one line set labelled with
     * units.
     */
    private void setLineChart(){
        barChart.setVisibility(View.GONE);
        pieChart.setVisibility(View.GONE);
        LinearLayout linearLayout = findViewById(R.id.linearLayout3);

        progressBar.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        lineChart.setVisibility(View.VISIBLE);
        side_button_layout.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        lineChart.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        linearLayout.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        // X values are whole day numbers, so a granularity of 1 keeps labels on day steps, and
        // DateAxisValueFormatter turns each back into MM/dd/yyyy.
        lineChart.getXAxis().setGranularity(1f); // minimum axis-step (interval) is 1 day
        lineChart.getXAxis().setDrawLabels(true);
        lineChart.setNoDataText("No data to display");
        lineChart.getXAxis().setValueFormatter(new DateAxisValueFormatter(null));
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // Create a dataset and give it type
        LineDataSet lineDataSet1 = new LineDataSet(dataEntries, units);
        lineDataSet1.setColor(context.getResources().getColor(currentTheme.getFirstGraphColor()));
        lineDataSet1.setCircleColor(context.getResources().getColor(currentTheme.getFirstGraphColor()));
        lineDataSet1.setCircleColorHole(context.getResources().getColor(currentTheme.getDotColor()));
        lineDataSet1.setLineWidth(2f);

        // Create an object for the dataset object and plot it
        LineData data = new LineData(lineDataSet1);
        lineChart.setData(data);

        // Only the line chart gets a description: the span label from getMonths, e.g. "6 months".
        Description description = new Description();
        description.setText(getMonths());
        lineChart.setDescription(description);

        // call the refresh
        lineChart.invalidate();
    }

    /**
     * Uses the same background painting as the line chart, then copies each Entry's x and y into a
     * BarEntry, giving one bar per reading at its day position.
     */
    private void setBarChart(){
        lineChart.setVisibility(View.GONE);
        barChart.setVisibility(View.VISIBLE);
        pieChart.setVisibility(View.GONE);
        LinearLayout linearLayout = findViewById(R.id.linearLayout3);

        progressBar.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        side_button_layout.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        linearLayout.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        barChart.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        barChart.getXAxis().setGranularity(1f); // minimum axis-step (interval) is 1 day
        barChart.getXAxis().setDrawLabels(true);
        barChart.setNoDataText("No data to display");
        barChart.getXAxis().setValueFormatter(new DateAxisValueFormatter(null));
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        // Create an object for the dataset object and plot it
        ArrayList<BarEntry> listEntries = new ArrayList<>(dataEntries.size());
        for(int n = 0; n < dataEntries.size(); n++){
            listEntries.add(new BarEntry(dataEntries.get(n).getX(), dataEntries.get(n).getY() ));
        }
        BarDataSet barDataSet1 = new BarDataSet(listEntries, units);
        barDataSet1.setColor(context.getResources().getColor(currentTheme.getFirstGraphColor()));

        BarData data = new BarData(barDataSet1);
        barChart.setData(data);

        // call the refresh
        barChart.invalidate();
    }

    /**
     * Each reading becomes one slice sized by its y value, with the x day number attached as a
     * boxed Float. No x axis is set up, and the whole set gets the theme's first graph colour.
     */
    private void setPieChart(){
        lineChart.setVisibility(View.GONE);
        barChart.setVisibility(View.GONE);
        pieChart.setVisibility(View.VISIBLE);
        LinearLayout linearLayout = findViewById(R.id.linearLayout3);

        progressBar.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        side_button_layout.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        linearLayout.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        pieChart.setBackgroundColor(context.getResources().getColor(currentTheme.getBackColor()));
        pieChart.setNoDataText("No data to display");

        // Create an object for the dataset object and plot it
        ArrayList<PieEntry> listEntries = new ArrayList<>(dataEntries.size());
        for(int n = 0; n < dataEntries.size(); n++){
            listEntries.add(new PieEntry(dataEntries.get(n).getY(), Float.valueOf(dataEntries.get(n).getX()) ));
        }
        PieDataSet barDataSet1 = new PieDataSet(listEntries, units);
        barDataSet1.setColor(context.getResources().getColor(currentTheme.getFirstGraphColor()));

        PieData data = new PieData(barDataSet1);
        pieChart.setData(data);

        // call the refresh
        pieChart.invalidate();
    }

    /**
     * Parses with Locale.US because Date.toString always uses English day and month names; on a
     * parse failure the stack trace is printed and the input comes back unchanged.
     */
    public String changeDateFormat(String newDate) {
        // Change the getTime output to "MM/dd/yyyy" format Ex: "01/20/3245"
        try {
            Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(newDate); //Wed Aug 29 12:00:00 PDT 2036
            newDate = new SimpleDateFormat("MM/dd/yyyy").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDate;
    }

    /**
     * The zone-less timestamp is parsed and formatted in the same default zone, so the calendar
     * date is kept and the time of day is dropped. On failure the raw text is returned, which then
     * fails to parse in doInBackground.
     */
    public String changeTimestampFormat(String newDate) {
        // Change the timestamp to "MM/dd/yyyy" format Ex: "01/20/3245"
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(newDate); //2019-08-23T07:00:00
            newDate = new SimpleDateFormat("MM/dd/yyyy").format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return newDate;
    }

    /**
     * Turns chartMonths into the line chart description; any value outside the eight listed cases
     * gives "N/A".
     */
    private String getMonths(){
        String monthsStr = "N/A";
        switch(chartMonths){
            case 1:
                monthsStr = "1 month";
                break;
            case 2:
                monthsStr = "2 months";
                break;
            case 3:
                monthsStr = "3 months";
                break;
            case 6:
                monthsStr = "6 months";
                break;
            case 9:
                monthsStr = "9 months";
                break;
            case 12:
                monthsStr = "12 months";
                break;
            case 18:
                monthsStr = "18 months";
                break;
            case 120:
                monthsStr = "All months";
                break;
        }

        return monthsStr;
    }


    /**
     * Turns an x value in days since 1970 back into a date. Formatting in UTC matches the UTC
     * midnight used when the day numbers were made, so the label shows the day that was parsed.
     */
    public class DateAxisValueFormatter implements IAxisValueFormatter {

        private String[] mValues;
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        public DateAxisValueFormatter(String[] values) {
            this.mValues = values;
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Convert float value to date string
            // Convert from days back to milliseconds to format time to show to the user
            long millisSince1970 = ((long) value) * (1000 * 60 * 60 * 24);
            Date date = new Date(millisSince1970);
            return sdf.format(date);
        }
    }

    /**
     * The three kinds offered by the chart menu; each switch on this type sends each value to its
     * own set...Chart method.
     */
    public enum ChartType{
        LINE, BAR, PIE
    }

    /**
     * Fetches readings from startDate to today for the site and channel and fills a list on
     * the worker thread. onPostExecute then stores it in dataEntries and draws it on the UI thread.
     */
    private class getChartData extends AsyncTask<Void, Void, Void> {
        /**
         * startDate comes from the caller in MM/dd/yyyy form; endDate is today's date in the same
         * form, fixed when the task is constructed.
         */
        private final String startDate;
        private final String endDate;
        private final int y = 0;
        private String strValue;
        /**
         * Starts empty, so a failed request or an empty array leaves onPostExecute with an empty
         * list.
         */
        private ArrayList<Entry> newEntries = new ArrayList<>();

        public getChartData(String newStartDate) {
            startDate = newStartDate;
            Calendar newCal = Calendar.getInstance();
            newCal.add(Calendar.MONTH, 0);
            endDate = changeDateFormat(String.valueOf(newCal.getTime()));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner replaces all three charts while loading; a chart is made visible again
            // only when a chart builder runs.
            progressBar.setVisibility(View.VISIBLE);
            lineChart.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);
            pieChart.setVisibility(View.GONE);
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Void doInBackground(final Void... params) {
            // Create Apache HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // Create a GET request
            HttpGet httpGet = apiData.displayChannelGraph(isProduction, site_id, channel_number, startDate, endDate);

            // Applied to httpGet before execute, so what it sets goes out with this request.
            apiData.setRequestHeaderGet(getApplicationContext(), isProduction, httpGet);

            // Any IOException, JSONException or ParseException below is only printed. Entries
            // added before the throw stay in the task's list and are still drawn if there are any.
            try {
                // Pass GET request to client and get response
                HttpResponse response = httpclient.execute(httpGet);

                // Retrieve the graph data from the response
                InputStream content = response.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(content));

                // Lines are joined without separators, which does not change the meaning of the
                // JSON. The body is read as a top-level array of objects with TimeStamp,
                // FloatValue and BooleanValue keys.
                String responseBody = "";
                String line = null;

                while ((line = reader.readLine()) != null) {
                    responseBody += line;
                }

                reader.close();

                //parse results into dataPoints
                JSONArray controllersJSON = new JSONArray(responseBody);

                // An empty array leaves newEntries as the empty list it started as.
                if(controllersJSON.length() != 0) {

                    //to add data to chart
                    newEntries = new ArrayList<>(controllersJSON.length());

                    for (int i = 0; i < controllersJSON.length(); i++) {

                        //from responses string
                        JSONObject controllerJSON = controllersJSON.getJSONObject(i);


                        //parsing current Date YEAR month day to create array of X axis
                        Date oneDate = null;
                        // The date text is parsed at UTC midnight so that dividing the
                        // milliseconds by one day gives an exact whole day number.
                        SimpleDateFormat dtFormat = new SimpleDateFormat("MM/dd/yyyy");
                        dtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String oneDateStr = changeTimestampFormat(controllerJSON.getString("TimeStamp"));


                        oneDate = dtFormat.parse(oneDateStr);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(oneDate);

                        // y comes from FloatValue when its text is non-empty, otherwise from
                        // BooleanValue as true 1 or false -1, otherwise it stays 0. A missing key
                        // makes get throw JSONException, which ends the loop.
                        float y = 0;

                        if(!controllerJSON.get("FloatValue").toString().isEmpty()){
                            y = (float) controllerJSON.getDouble("FloatValue");
                        } else if(!controllerJSON.get("BooleanValue").toString().isEmpty()){
                            if(controllerJSON.getBoolean("BooleanValue")) {
                                y = 1;
                            } else {
                                y = -1;
                            }
                        }

                        // X value is the number of days since 1970
                        Entry dataEntry = new Entry(calendar.getTimeInMillis() / (1000*60*60*24), y);
                        // E.g. "2019-08-23T07:00:00" becomes 08/23/2019 at UTC midnight,
                        // 1566518400000 ms, and 1566518400000 / 86400000 = 18131. Readings from
                        // the same day therefore share an x value.
                        newEntries.add(dataEntry);

                    }
                }

                content.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            } finally {
                // Shuts down the client's connections whether the request succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }


        //This can only be done on the UI thread in android
        @Override
        protected void onPostExecute(Void bmp) {
            super.onPostExecute(bmp);

            progressBar.setVisibility(View.GONE);
            // Replaces dataEntries even when the new list is empty. In that case no builder runs,
            // so all three charts stay hidden from onPreExecute and only the progress bar is
            // removed.
            dataEntries = newEntries;

            if(dataEntries != null && dataEntries.size() != 0) {
                switch (currentChartType) {
                    case LINE:
                        setLineChart();
                        break;
                    case BAR:
                        setBarChart();
                        break;
                    case PIE:
                        setPieChart();
                        break;
                }
            }
        }


    }

    /**
     * Animates a view's layout width linearly from the width it had when the animation was
     * constructed to the target. Because the start is read in the constructor, an animation
     * created in the middle of another one starts from the view's current size.
     */
    public class ResizeWidthAnimation extends Animation {

        private final int mWidth;
        private final int mStartWidth;
        private final View mView;

        public ResizeWidthAnimation(View view, int width) {
            mView = view;
            mWidth = width;
            mStartWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // E.g. from 48 px to 72 px at interpolatedTime 0.5: 48 + (int)(24 * 0.5) = 60 px.
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;

            // requestLayout makes the changed width take effect on every animation frame.
            mView.requestLayout();
        }

        @Override
        public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        // The animation changes the view's bounds
        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework that this animation changes the view's bounds.
            return true;
        }
    }

}
