/*
 * Shows one monitored site. It has a header with unit details, live statistics, a list of alarmed
 * channels and a pump card. When the site summary has a LightingCalendar it also shows plan bars,
 * night and day channel lists, a three-position master switch, and calibrate and poll actions.
 * onCreateView builds each section from the fragment arguments (DATA_STRING, layoutElementsJson
 * and command ids) in a fixed order, then starts displayOverviewFragmentView. sendCommandTask
 * stores the returned instance id in cmdInstanceId. A Timer then runs checkCommandStatus every
 * three seconds until the reply contains Completed or Failed, and the actions stay disabled
 * meanwhile.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.LGP.LGPDaytimeStatusAdapter;
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.LGP.LGPNighttimeStatusAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.ElementsListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the ISPROD argument and passed to every ApiData request builder and header setter,
     * so all requests of this screen go to the same environment.
     */
    private boolean isProduction;
    private String site_id;
    private String token;
    /**
     * Shared by checkCommandStatus and updateLastUpdatedTitle. Each of them opens the stream from
     * its own reply and closes it within the same background run.
     */
    private InputStream inputStream;
    /**
     * Written by sendCommandTask from the POST reply with quotes removed. Every checkCommandStatus
     * run reads it to ask for that command's status, so a newer send replaces the id the running
     * checks use.
     */
    private String cmdInstanceId;
    private String sunriseTime;
    private RelativeLayout alert_rl, site_header_layout, alert_card_view;
    /**
     * Raised on the main thread once for each alarmed channel row added to the alert container.
     * The summary runnable, posted after all rows, reads it to pick between the no-alerts look and
     * the alert look.
     */
    private int countAlertChannelInSite = 0;
    private ProgressBar spinner, load_pump_unit, load_unit_alert, load_unit_data;
    private TextView alertTitle, noAlertsMsg, unit_model_name, temperature_unit, battery_unit, rssi,
            unit_model_last_contact, unit_model_type, unit_model_serial, alert_status, power_status, comm_status, switch_pump_status, titlePumpStatusTextView;
    private ImageView wifi_image, unit_model_image, temperature_image, battery_unit_img, pump_img, alert_img, power_img, comm_img;
    private ApiData apiData;
    /**
     * Task references kept so the back key and onDestroy can cancel the work they started.
     */
    private displayOverviewFragmentView asyncTaskDisplayOverView;
    private checkCommandStatus checkCommandStatus;
    private sendCommandTask sendCommandTask;
    private CardView pump_status_card_view;
    private CardView unit_data_card_view;

    //LGP Calibration Action button
    private String calibrateSysId;
    /**
     * Sends the command whose id prepareCalibrateActionButton stores in calibrateSysId, after the
     * warning dialog.
     */
    private ImageButton calibrate_btn;

    //LGP Plans View
    private CardView lgp_plans_view_card_view;
    private TextView cal_plan_names;
    /**
     * Minutes added to the plan bar positions: the start offset to the sunset value on the left
     * bars, the end offset to the sunrise value on the right bars.
     */
    private int planStartOffset, planEndOffset;
    private String calendarName;
    private String planName;
    private String sunsetTime;
    private TextView sunrise_label;
    private String astronomicalTwilightSunriseTime;
    private String astronomicalTwilightSunsetTime;
    private TextView sunset_label;

    //LGP Adapter
    private RecyclerView recyclerView_lgp_nighttime;
    private LGPNighttimeStatusAdapter lgpNighttimeAdapter;
    private RecyclerView.LayoutManager lgpNighttimeLayoutManager;

    //LGP Adapter
    private RecyclerView recyclerView_lgp_daytime;
    private LGPDaytimeStatusAdapter lgpDaytimeAdapter;
    private RecyclerView.LayoutManager lgpDaytimeLayoutManager;

    //LGP Actions
    private TextView test_on_label;
    private TextView auto_label;
    private ImageView master_switch_on;
    private ImageView master_switch_auto;
    private ImageView master_switch_off;
    /**
     * SystemId of the LGPSwitchAction command. It is sent as CommandSysId when the master switch
     * changes.
     */
    private String threeSwitchToggleSysId;
    private TextView off_label;
    /**
     * SystemId of the first parameter of the LGPSwitchAction command. It becomes the SystemId
     * inside CommandParameters, paired with the switch value.
     */
    private String commandSysId;
    private Context context;
    private TextView light_status_label;
    private ImageView light_img;
    private CardView light_guard_actions_card_view;
    private CardView light_guard_card_view;
    private String toolBarSubtitle;
    /**
     * Repeats the status checks. It is created in sendCommandTask.onPostExecute and cancelled by a
     * check that sees the end of the command, by onDestroy, or by updateLastUpdatedTitle.
     */
    private Timer timer;

    //LGP extra values recyclerview
    private ArrayList<String> extraValueArr = new ArrayList<>();

    //LGP SECTION
    private List<ElementsListData> elementsListNighttime = new ArrayList<>();
    /**
     * Day circuit items built by prepareDaytimeLGPSection. The day adapter receives this same
     * list, so items must be added before the adapter is created.
     */
    private List<ElementsListData> elementsListDaytime = new ArrayList<>();
    private CardView lgp_nighttime_light_status_card_view, lgp_daytime_circuit_status_card_view;
    private Boolean areLightsOn = false;
    /**
     * Master switch position: 1 is test-on, 2 is auto and 3 is off. onClick compares a tap against
     * it so a tap on the position already held sends nothing.
     */
    private int masterSwitchStatus = 1;
    private FloatingActionButton poll_btn;
    /**
     * Holds the inflated root while the view exists; onDestroyView clears it.
     */
    private View view = null;


    /**
     * Builds the screen. context is set before the prepare calls because resetPollingBtn reads it.
     * prepareSiteHeaderLayout finds light_guard_card_view, which prepareNighttimeLGPSection later
     * shows or hides. prepareLGPActionLayout finds the cards and switch controls that the night
     * and day sections need. Each section parses the DATA_STRING argument again on its own.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = view = inflater.inflate(R.layout.site_overview_fragment_layout, container, false);
        // The host activity must be a SiteActivity. Its ApiData supplies the request builders, the
        // network check and the shared poll flag.
        apiData = ((SiteActivity) getActivity()).apiData;

        context = getContext();

        // The task fields start null so that onDestroy can tell which tasks were ever created.
        asyncTaskDisplayOverView = null;
        sendCommandTask = null;
        checkCommandStatus = null;

        alert_rl = rootView.findViewById(R.id.alert_rl);
        alertTitle = rootView.findViewById(R.id.titleAlertsTextView);
        noAlertsMsg = rootView.findViewById(R.id.noAlertsToDisplay);
        battery_unit = rootView.findViewById(R.id.battery_unit);
        temperature_unit = rootView.findViewById(R.id.temperature_unit);
        rssi = rootView.findViewById(R.id.rssi);
        switch_pump_status = rootView.findViewById(R.id.switch_pump_status);

        alert_status = rootView.findViewById(R.id.alert_status);
        comm_status = rootView.findViewById(R.id.comm_status);
        power_status = rootView.findViewById(R.id.power_status);

        unit_data_card_view = rootView.findViewById(R.id.unit_data_card_view);
        pump_status_card_view = rootView.findViewById(R.id.pump_status_card_view);
        alert_card_view = rootView.findViewById(R.id.alert_relative_layout);
        titlePumpStatusTextView = rootView.findViewById(R.id.titlePumpStatusTextView);

        spinner = rootView.findViewById(R.id.progressBar1);
        load_unit_data = rootView.findViewById(R.id.progressBarUnitData);
        load_unit_alert = rootView.findViewById(R.id.progressBarUnitAlert);
        load_pump_unit = rootView.findViewById(R.id.progressBarPumpStatus);

        battery_unit_img = rootView.findViewById(R.id.battery_unit_img);
        temperature_image = rootView.findViewById(R.id.temperature_image);
        wifi_image = rootView.findViewById(R.id.wifi_image);
        pump_img = rootView.findViewById(R.id.pump_img);
        alert_img = rootView.findViewById(R.id.alert_img);
        comm_img = rootView.findViewById(R.id.comm_img);
        power_img = rootView.findViewById(R.id.power_img);

        prepareSiteHeaderLayout(rootView);

        prepareLGPActionLayout(rootView);

        prepareNighttimeLGPSection(rootView);

        prepareDaytimeLGPSection(rootView);

        preparePlanViewLGP(rootView);

        // ISPROD defaults to true when the argument is absent. The other two reads give null when
        // absent.
        isProduction = getArguments().getBoolean("ISPROD", true);
        site_id = getArguments().getString("SITEID");
        token = getArguments().getString("TOKEN");

        // Without a network the overview task is not started. NoInternetConnection opens as a new
        // task that clears the existing back stack.
        if (getActivity() != null && apiData.isNetworkAvailable(context)) {
            asyncTaskDisplayOverView = new displayOverviewFragmentView();
            asyncTaskDisplayOverView.execute();
        } else {
            Intent myIntent = new Intent(context, NoInternetConnection.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(myIntent);
        }

        // handle back press
        rootView.setFocusableInTouchMode(true);
        // Focus in touch mode lets the root view receive key events, so the listener below gets
        // the back key.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of back is consumed: it cancels the overview task and closes
                // the whole activity rather than popping the fragment. Every other key returns
                // false and is left to the default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        asyncTaskDisplayOverView.cancel(true);
                        getActivity().finish();
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }

    /**
     * Drops the stored root so the field does not keep the destroyed view hierarchy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saves the action bar subtitle as it stands when the view is created. The overview task
        // later replaces the shown subtitle with LastContact.
        toolBarSubtitle = ((AppCompatActivity) getActivity()).getSupportActionBar().getSubtitle().toString();
    }

    /**
     * Finds the plan card views, then fills them and the plan bars through preparePlanTimes. The
     * labels must be found first because the sun value methods write to them.
     */
    private void preparePlanViewLGP(View view) {
        lgp_plans_view_card_view = view.findViewById(R.id.lgp_plans_view_card_view);
        cal_plan_names = view.findViewById(R.id.cal_plan_names);
        sunset_label = view.findViewById(R.id.sunset_label);
        sunrise_label = view.findViewById(R.id.sunrise_label);
        RelativeLayout plan_rl = view.findViewById(R.id.plan_rl);
        ImageView lgp_light_schedule_numbers = view.findViewById(R.id.lgp_light_schedule_numbers);

        preparePlanTimes(view);
    }

    /**
     * Fills the right-hand bars from the sunrise and twilight-sunrise times. Each progress is the
     * minute value of the h:mm form minus 60. For a sunrise of 06:45:00 that is 405 − 60 = 345,
     * and the plan bar adds planEndOffset. sunriseIntegerToHoursAndMinutes adds the 60 back, so
     * 345 reads 6:45AM.
     */
    private void prepareSunsetValue(View view) {
        final TextView right_plan_text_value = view.findViewById(R.id.right_plan_text_value);
        final SeekBar plan_right = view.findViewById(R.id.seekbar_right);

        final SeekBar astronomical_right = view.findViewById(R.id.seekbar_right_astronomical_twilight);
        SeekBar sunrise_right = view.findViewById(R.id.seekbar_right_sunrise);

        astronomical_right.setProgress(convertStringDateToValue(convertDateToStringCivilTime(convertStringToDate(astronomicalTwilightSunriseTime))) - 60);
        sunrise_right.setProgress(convertStringDateToValue(convertDateToStringCivilTime(convertStringToDate(sunriseTime))) - 60);
        plan_right.setProgress(convertStringDateToValue(convertDateToStringCivilTime(convertStringToDate(sunriseTime))) + planEndOffset - 60);

        // Text placement needs measured sizes, so it happens in a pre-draw listener that removes
        // itself on its first call. It centres the text on the bar height, raised by 8 px, puts it
        // at the plan thumb's centre offset by the bar's own position, and writes the plan end
        // time.
        right_plan_text_value.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                plan_right.getViewTreeObserver().removeOnPreDrawListener(this);
                int diff = (plan_right.getMeasuredHeight() / 2) - (right_plan_text_value.getHeight() / 2) - 8;
                right_plan_text_value.setY(plan_right.getY() + diff);

                int thumb_x = plan_right.getThumb().getBounds().centerX() - plan_right.getThumbOffset();
                right_plan_text_value.setX(plan_right.getX() + thumb_x);

                right_plan_text_value.setText(sunriseIntegerToHoursAndMinutes(plan_right.getProgress()));
                return true;
            }
        });

        // The bars only display values; disabling them stops the thumbs from being dragged.
        plan_right.setEnabled(false);
        sunrise_right.setEnabled(false);
        astronomical_right.setEnabled(false);

        // The label always appends AM to the h:mm form, whatever the hour.
        sunrise_label.setText("Sunrise:" + convertDateToStringCivilTime(convertStringToDate(sunriseTime)) + "AM");
    }

    /**
     * Fills the left-hand bars from the sunset and twilight-sunset times with no 60 minute shift,
     * and the plan bar adds planStartOffset. A sunset of 19:30:00 formats as 7:30, giving 450.
     * With an offset of 15 the plan bar sits at 465, which reads 7:45PM.
     */
    private void prepareSunriseValue(View view) {
        final TextView left_plan_text_value = view.findViewById(R.id.left_plan_text_value);
        final SeekBar plan_left = view.findViewById(R.id.seekbar_left);

        SeekBar astronomical_left = view.findViewById(R.id.seekbar_left_astronomical_twilight);
        SeekBar sunrise_left = view.findViewById(R.id.seekbar_left_sunset);

        astronomical_left.setProgress(convertStringDateToValue(convertDateToStringCivilTime(convertStringToDate(astronomicalTwilightSunsetTime))));
        sunrise_left.setProgress(convertStringDateToValue(convertDateToStringCivilTime(convertStringToDate(sunsetTime))));
        plan_left.setProgress(convertStringDateToValue(convertDateToStringCivilTime(convertStringToDate(sunsetTime))) + planStartOffset);

        left_plan_text_value.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Same one-shot placement as on the right bars. Here X and Y come from the thumb
                // position and bar height alone, without adding the bar's own position.
                plan_left.getViewTreeObserver().removeOnPreDrawListener(this);
                int diff = (plan_left.getMeasuredHeight() / 2) - (left_plan_text_value.getHeight() / 2) - 8;
                left_plan_text_value.setY(diff);

                int thumb_x = plan_left.getThumb().getBounds().centerX() - plan_left.getThumbOffset();
                left_plan_text_value.setX(thumb_x);

                left_plan_text_value.setText(sunsetIntegerToHoursAndMinutes(plan_left.getProgress()));
                return true;
            }
        });

        plan_left.setEnabled(false);
        sunrise_left.setEnabled(false);
        astronomical_left.setEnabled(false);

        // The label always appends PM to the h:mm form.
        sunset_label.setText("Sunset:" + convertDateToStringCivilTime(convertStringToDate(sunsetTime)) + "PM");
    }

    /**
     * Reads the LightingCalendar object from the summary; when it is JSON null the plan card is
     * hidden and nothing else runs. Offsets and plan name are read from the Plans entry at index
     * 0. A missing key throws JSONException, which is printed and leaves the card at its layout
     * visibility.
     */
    private void preparePlanTimes(View view) {
        try {
            JSONObject siteSummary = new JSONObject(getArguments().getString("DATA_STRING"));

            if (!siteSummary.isNull("LightingCalendar")) {
                JSONObject lightingCalendarObj = siteSummary.getJSONObject("LightingCalendar");
                JSONObject illuminationCalendarsObj = lightingCalendarObj.getJSONObject("IlluminationCalendars");

                calendarName = illuminationCalendarsObj.getString("CalName");

                JSONArray jsonArray = illuminationCalendarsObj.getJSONArray("Plans");

                for (int i = 0; i < jsonArray.length(); i++) {
                    planStartOffset = jsonArray.getJSONObject(0).getInt("StartOffset");
                    planEndOffset = jsonArray.getJSONObject(0).getInt("EndOffset");
                    planName = jsonArray.getJSONObject(0).getString("PlanName");
                }
                // These four times must be set before the two calls below, which parse them into
                // bar positions.
                sunriseTime = lightingCalendarObj.getString("SunriseTime");
                sunsetTime = lightingCalendarObj.getString("SunsetTime");
                astronomicalTwilightSunriseTime = lightingCalendarObj.getString("AstronomicalTwilightSunriseTime");
                astronomicalTwilightSunsetTime = lightingCalendarObj.getString("AstronomicalTwilightSunsetTime");

                prepareSunriseValue(view);
                prepareSunsetValue(view);

                cal_plan_names.setText("Calendar:" + calendarName + "\nPlan:" + planName);

                // Converting the context to an Activity requires the fragment to be hosted by one,
                // since the window manager is taken from it.
                DisplayMetrics dm = new DisplayMetrics();
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

                RelativeLayout rl = view.findViewById(R.id.main_container);

                // Gives the screen diagonal in inches from pixel counts and densities. For 1080 ×
                // 2340 px at 400 dpi both ways, the sides are 2.7 and 5.85 in and the diagonal is
                // about 6.44, so the container keeps its layout size. From 6.5 in up it is set to
                // 450 × 300 px.
                float yInches = dm.heightPixels / dm.ydpi;
                float xInches = dm.widthPixels / dm.xdpi;
                double inches = Math.sqrt(xInches * xInches + yInches * yInches);
                if (inches >= 6.5) {
                    rl.getLayoutParams().width = 450;
                    rl.getLayoutParams().height = 300;
                }
                lgp_plans_view_card_view.setVisibility(View.VISIBLE);
            } else {
                lgp_plans_view_card_view.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns h:mm text into hours × 60 + minutes, so 6:45 gives 405. Text without a colon throws
     * ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException; neither is caught
     * here.
     */
    private int convertStringDateToValue(String myDate) {
        int value = 0;
        String hours = myDate.split(":")[0];
        String minutes = myDate.split(":")[1];

        int hours_int = Integer.parseInt(hours);
        int minutes_int = Integer.parseInt(minutes);

        value = (hours_int * 60) + minutes_int;
        return value;
    }

    /**
     * Formats on the 1 to 12 hour clock with no AM/PM marker, so 19:30 and 07:30 both give 7:30.
     * The callers attach AM or PM themselves.
     */
    private String convertDateToStringCivilTime(Date myDate) {
        return new SimpleDateFormat("h:mm").format(myDate);
    }

    /**
     * Parses times of the form yyyy-MM-ddTHH:mm:ss in the device's default time zone. Text after
     * the seconds is ignored by parse. On a parse failure the stack trace is printed and null is
     * returned.
     */
    private Date convertStringToDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date convertedDate = null;
        try {
            convertedDate = dateFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }


    /**
     * Renders a minute count as h:mmPM. For 465 the hour is 7 and the minutes 45, giving 7:45PM.
     * Counts below 60 show hour 12, minutes under 10 get a leading zero, and 725 gives 12:05PM.
     */
    private String sunsetIntegerToHoursAndMinutes(int index) {
        String hours = "";
        String min = "";

        int hours_int = index / 60;
        if (hours_int == 0) {
            hours = String.valueOf("12");
        } else {
            hours = String.valueOf(hours_int);
        }

        int min_int = index % 60;
        if (min_int < 10) {
            min = "0" + String.valueOf(min_int);
        } else {
            min = String.valueOf(min_int);
        }

        return (hours + ":" + min + "PM");
    }


    /**
     * Undoes the −60 shift used on the right bars: the hour is (index + 60) / 60, so 345 gives 6
     * and 45, which reads 6:45AM. index % 60 equals (index + 60) % 60, so the minutes need no
     * shift. Hour 12 switches the suffix to PM, so 670 gives 12:10PM.
     */
    private String sunriseIntegerToHoursAndMinutes(int index) {
        String hours = "";
        String min = "";

        int hours_int = (index + 60) / 60;
        hours = String.valueOf(hours_int);

        int min_int = index % 60;
        if (min_int < 10) {
            min = "0" + String.valueOf(min_int);
        } else {
            min = String.valueOf(min_int);
        }

        if (hours.equals("12"))
            return (hours + ":" + min + "PM");
        else
            return (hours + ":" + min + "AM");
    }


    /**
     * Finds the action card, both channel status cards and the switch controls, and routes their
     * clicks to onClick. It runs before the night and day sections because they show or hide these
     * cards.
     */
    private void prepareLGPActionLayout(View view) {
        light_guard_actions_card_view = view.findViewById(R.id.light_guard_actions_card_view);
        lgp_nighttime_light_status_card_view = view.findViewById(R.id.lgp_nighttime_light_status_card_view);
        lgp_daytime_circuit_status_card_view = view.findViewById(R.id.lgp_daytime_circuit_status_card_view);

        calibrate_btn = view.findViewById(R.id.calibrate_btn);
        test_on_label = view.findViewById(R.id.test_on_label);
        auto_label = view.findViewById(R.id.auto_label);
        off_label = view.findViewById(R.id.off_label);
        master_switch_on = view.findViewById(R.id.master_switch_on);
        master_switch_auto = view.findViewById(R.id.master_switch_auto);
        master_switch_off = view.findViewById(R.id.master_switch_off);
        light_img = view.findViewById(R.id.light_img);
        light_status_label = view.findViewById(R.id.light_status_label);

        preparePollingBtn(view);

        calibrate_btn.setOnClickListener(this);
        test_on_label.setOnClickListener(this);
        auto_label.setOnClickListener(this);
        off_label.setOnClickListener(this);
        master_switch_on.setOnClickListener(this);
        master_switch_auto.setOnClickListener(this);
        master_switch_off.setOnClickListener(this);
    }

    /**
     * Puts the poll button in its idle look and routes its click to onClick.
     */
    private void preparePollingBtn(View view) {
        poll_btn = view.findViewById(R.id.poll_btn);
        resetPollingBtn();
        poll_btn.setOnClickListener(this);
    }

    /**
     * Idle look of the poll button: ripple tint, polling icon, no rotation and enabled. Used when
     * a poll ends, when a send fails, and when the poll flag is already cleared.
     */
    private void resetPollingBtn() {
        ColorStateList csl = ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color);
        poll_btn.setBackgroundTintList(csl);
        poll_btn.setImageResource(R.drawable.polling);
        poll_btn.clearAnimation();
        poll_btn.setEnabled(true);
    }

    /**
     * Horizontal list of night channels. The adapter receives the same lists
     * prepareNighttimeLGPSection filled, including the padded extra values, so this runs after
     * they are built.
     */
    private void prepareLGPNighttimeStatusLayout(View view) {
        recyclerView_lgp_nighttime = (RecyclerView) view.findViewById(R.id.nighttime_recycler_view);
        lgpNighttimeAdapter = new LGPNighttimeStatusAdapter(elementsListNighttime, extraValueArr);
        lgpNighttimeLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView_lgp_nighttime.setLayoutManager(lgpNighttimeLayoutManager);
        recyclerView_lgp_nighttime.setItemAnimator(new DefaultItemAnimator());
        recyclerView_lgp_nighttime.setAdapter(lgpNighttimeAdapter);
        recyclerView_lgp_nighttime.setHasFixedSize(true);
    }

    /**
     * Vertical list of day circuits with nested scrolling off, so it scrolls with the outer screen
     * instead of on its own.
     */
    private void prepareLGPDaytimeCircuitStatusLayout(View view) {
        recyclerView_lgp_daytime = (RecyclerView) view.findViewById(R.id.daytime_recycler_view);
        recyclerView_lgp_daytime.setNestedScrollingEnabled(false);
        lgpDaytimeAdapter = new LGPDaytimeStatusAdapter(elementsListDaytime);
        lgpDaytimeLayoutManager = new LinearLayoutManager(context);
        recyclerView_lgp_daytime.setLayoutManager(lgpDaytimeLayoutManager);
        recyclerView_lgp_daytime.setItemAnimator(new DefaultItemAnimator());
        recyclerView_lgp_daytime.setAdapter(lgpDaytimeAdapter);
        recyclerView_lgp_daytime.setHasFixedSize(true);
    }

    /**
     * Builds the day circuit list from the first layout element named multi-status-display-gauge.
     * Each input names a channel number in InputDescription. The first channel with that number
     * and a non-empty Description is added, with a status icon and an enabled flag that is true
     * when Enabled is "1". Input "7" picks channel 7 if it is described. With no LightingCalendar
     * the card is hidden and nothing else runs.
     */
    private void prepareDaytimeLGPSection(View view) {
        try {
            JSONObject siteSummary = new JSONObject(getArguments().getString("DATA_STRING"));
            JSONArray channelsJsonArray = siteSummary.getJSONArray("Channels");

            if (siteSummary.isNull("LightingCalendar")) {
                lgp_daytime_circuit_status_card_view.setVisibility(View.GONE);
                return;
            }

            JSONArray layoutElementsJsonArray = new JSONArray(getArguments().getString("layoutElementsJson"));
            for (int i = 0; i < layoutElementsJsonArray.length(); i++) {
                JSONObject innerObj = layoutElementsJsonArray.getJSONObject(i);
                if (innerObj.getString("ElementName").equals("multi-status-display-gauge")) {
                    JSONArray innerArr = innerObj.getJSONArray("Inputs");
                    for (int j = 0; j < innerArr.length(); j++) {
                        JSONObject channelObj = innerArr.getJSONObject(j);
                        for (int k = 0; k < channelsJsonArray.length(); k++) {
                            JSONObject channelObjExt = channelsJsonArray.getJSONObject(k);
                            // The number is compared as text, so an InputDescription of 07 would
                            // not match channel 7.
                            if (String.valueOf(channelObjExt.getInt("ChannelNumber")).equals(channelObj.getString("InputDescription"))) {
                                if (channelObjExt.getString("Description") != null) {
                                    if (channelObjExt.getString("Description").length() > 0) {
                                        ElementsListData myData = new ElementsListData(channelObjExt.getString("Description"), getImageResId(channelObjExt.getString("Status")), channelObjExt.getString("Enabled").equals("1"));
                                        elementsListDaytime.add(myData);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Only the first matching layout element is used; later ones are not scanned.
                    break;
                }
            }
            lgp_daytime_circuit_status_card_view.setVisibility(View.VISIBLE);
            prepareLGPDaytimeCircuitStatusLayout(view);
        } catch (JSONException e) {
            // A JSON error part way leaves the card at its layout visibility and the list holding
            // whatever was added before the error.
            e.printStackTrace();
        }
    }

    /**
     * Builds the night list from the first bar-gauge element using the same matching. A matched
     * channel with an empty Description goes into extraValueArr as FloatValue plus Units, and the
     * channel search continues. Described channels become items with a gauge icon from FloatValue
     * and Status, plus a value text such as 3.5A. With no LightingCalendar the night, action and
     * light guard cards are hidden.
     */
    private void prepareNighttimeLGPSection(View view) {
        try {
            JSONObject siteSummary = new JSONObject(getArguments().getString("DATA_STRING"));
            JSONArray channelsJsonArray = siteSummary.getJSONArray("Channels");

            if (siteSummary.isNull("LightingCalendar")) {
                lgp_nighttime_light_status_card_view.setVisibility(View.GONE);
                light_guard_actions_card_view.setVisibility(View.GONE);
                light_guard_card_view.setVisibility(View.GONE);
                return;
            }

            JSONArray layoutElementsJsonArray = new JSONArray(getArguments().getString("layoutElementsJson"));
            for (int i = 0; i < layoutElementsJsonArray.length(); i++) {
                JSONObject innerObj = layoutElementsJsonArray.getJSONObject(i);
                if (innerObj.getString("ElementName").equals("bar-gauge")) {
                    JSONArray innerArr = innerObj.getJSONArray("Inputs");
                    for (int j = 0; j < innerArr.length(); j++) {
                        JSONObject channelObj = innerArr.getJSONObject(j);
                        for (int k = 0; k < channelsJsonArray.length(); k++) {
                            JSONObject channelObjExt = channelsJsonArray.getJSONObject(k);
                            if (String.valueOf(channelObjExt.getInt("ChannelNumber")).equals(channelObj.getString("InputDescription"))) {
                                if (!channelObjExt.getString("Description").isEmpty()) {
                                    ElementsListData myData = new ElementsListData(channelObjExt.getString("Description"), getImageResId(channelObjExt.getString("Status"), channelObjExt.getDouble("FloatValue")), channelObjExt.getString("Enabled").equals("1"), String.valueOf(channelObjExt.getDouble("FloatValue")) + channelObjExt.getString("Units"));
                                    elementsListNighttime.add(myData);
                                    break;
                                } else {
                                    // The double and the Units text are joined before
                                    // String.valueOf, so 3.5 and A give 3.5A.
                                    extraValueArr.add(String.valueOf(channelObjExt.getDouble("FloatValue") + channelObjExt.getString("Units")));
                                }
                            }
                        }
                    }
                    // Pads the extra values to at least six entries: with two extras, four empty
                    // strings are added. Longer lists are kept whole.
                    if (extraValueArr.size() < 6) {
                        for (int x = extraValueArr.size(); x < 6; x++) {
                            extraValueArr.add("");
                        }
                    }
                    break;
                }
            }
            // The switch state, calibrate id and night list are set up only for sites with a
            // lighting calendar, after their cards are shown.
            lgp_nighttime_light_status_card_view.setVisibility(View.VISIBLE);
            light_guard_actions_card_view.setVisibility(View.VISIBLE);
            light_guard_card_view.setVisibility(View.VISIBLE);
            prepareMasterToggleSwitchActions();
            prepareCalibrateActionButton();
            prepareLGPNighttimeStatusLayout(view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the day circuit icon by status: Ok gives green, Warning yellow, Alarm red, and any
     * other text, including a different letter case, the null icon. The name resolves through
     * getId, which throws when the drawable is missing.
     */
    private int getImageResId(String status) {
        switch (status) {
            case "Ok":
                return getId("circuit_green", R.drawable.class);
            case "Warning":
                return getId("circuit_yellow", R.drawable.class);
            case "Alarm":
                return getId("circuit_red", R.drawable.class);
            default:
                return getId("circuit_null", R.drawable.class);
        }
    }

    /**
     * Builds a gauge drawable name from the value rounded up to a whole number, placed in a band 5
     * wide, plus a color letter. 37.2 rounds up to 38, is below 40 and gives gauge_35, which
     * becomes gauge_35y with Warning. Anything below 5, negatives included, gives gauge_0, and 100
     * or more gives gauge_100.
     */
    private int getImageResId(String status, Double value) {
        String gaugeIdString = "gauge_";
        if ((int) Math.ceil(value) < 5)
            gaugeIdString += "0";
        else if ((int) Math.ceil(value) < 10)
            gaugeIdString += "5";
        else if ((int) Math.ceil(value) < 15)
            gaugeIdString += "10";
        else if ((int) Math.ceil(value) < 20)
            gaugeIdString += "15";
        else if ((int) Math.ceil(value) < 25)
            gaugeIdString += "20";
        else if ((int) Math.ceil(value) < 30)
            gaugeIdString += "25";
        else if ((int) Math.ceil(value) < 35)
            gaugeIdString += "30";
        else if ((int) Math.ceil(value) < 40)
            gaugeIdString += "35";
        else if ((int) Math.ceil(value) < 45)
            gaugeIdString += "40";
        else if ((int) Math.ceil(value) < 50)
            gaugeIdString += "45";
        else if ((int) Math.ceil(value) < 55)
            gaugeIdString += "50";
        else if ((int) Math.ceil(value) < 60)
            gaugeIdString += "55";
        else if ((int) Math.ceil(value) < 65)
            gaugeIdString += "60";
        else if ((int) Math.ceil(value) < 70)
            gaugeIdString += "65";
        else if ((int) Math.ceil(value) < 75)
            gaugeIdString += "70";
        else if ((int) Math.ceil(value) < 80)
            gaugeIdString += "75";
        else if ((int) Math.ceil(value) < 85)
            gaugeIdString += "80";
        else if ((int) Math.ceil(value) < 90)
            gaugeIdString += "85";
        else if ((int) Math.ceil(value) < 95)
            gaugeIdString += "90";
        else if ((int) Math.ceil(value) < 100)
            gaugeIdString += "95";
        else
            gaugeIdString += "100";
        gaugeIdString += pickColorString(status);
        return getId(gaugeIdString, R.drawable.class);
    }

    /**
     * Color letter for gauge names: Warning gives y, Alarm gives r, and Ok or any other status
     * gives g.
     */
    private String pickColorString(String status) {
        String colorString = "";
        switch (status) {
            case "Ok":
                colorString = "g";
                break;
            case "Warning":
                colorString = "y";
                break;
            case "Alarm":
                colorString = "r";
                break;
            default:
                colorString = "g";
        }
        return colorString;
    }

    /**
     * Reads, by reflection, the int of the static field named resourceName in the given R class;
     * the object passed to getInt is ignored for a static field. A missing name is rethrown as
     * RuntimeException, which the callers' JSONException handlers do not catch.
     */
    private static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }

    /**
     * Fills the header from the summary. Last contact, model and serial are appended to whatever
     * text the layout gives those views. ModelName and SerialNumber show N/A when they read back
     * as the text null, which is how getString returns a JSON null.
     */
    private void prepareSiteHeaderLayout(View view) {
        // light_guard_card_view is found here, before prepareNighttimeLGPSection shows or hides
        // it.
        light_guard_card_view = view.findViewById(R.id.light_guard_card_view);
        site_header_layout = view.findViewById(R.id.site_header_layout);
        unit_model_image = view.findViewById(R.id.unit_model_image);
        unit_model_name = view.findViewById(R.id.unit_model_name);
        unit_model_last_contact = view.findViewById(R.id.unit_model_last_contact);
        unit_model_type = view.findViewById(R.id.unit_model_type);
        unit_model_serial = view.findViewById(R.id.unit_model_serial);

        try {
            JSONObject siteSummary = new JSONObject(getArguments().getString("DATA_STRING"));

            unit_model_name.setText(siteSummary.getString("Name"));
            unit_model_last_contact.append("\n" + siteSummary.getString("LastContact"));

            if (siteSummary.getString("ModelName") != null && !siteSummary.getString("ModelName").equalsIgnoreCase("null")) {
                unit_model_type.append(siteSummary.getString("ModelName"));
            } else {
                unit_model_type.append("N/A");
            }

            if (siteSummary.getString("SerialNumber") != null && !siteSummary.getString("SerialNumber").equalsIgnoreCase("null")) {
                unit_model_serial.append(siteSummary.getString("SerialNumber"));
            } else {
                unit_model_serial.append("N/A");
            }

            // Maps an image path to a drawable name. img/Model-A1.png splits on / into its second
            // segment, Model-A1.png, which becomes model_a1.png and loses its last four characters
            // to give model_a1. A path with no slash throws ArrayIndexOutOfBoundsException, which
            // is not a JSONException. A name of default keeps the layout image.
            String fileName = siteSummary.getString("UnitModelImagePath");


            if (!fileName.equals("null")) {
                String imagePath_arr[] = fileName.split("/");
                String imagePath_arr_right = imagePath_arr[1];
                String image_file = imagePath_arr_right.replace('-', '_').toLowerCase();
                image_file = image_file.substring(0, imagePath_arr_right.length() - 4);

                if (!image_file.equals("default")) {
                    unit_model_image.setImageResource(getIntResourceByName(image_file));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a drawable of this app package by its lowercased name; getIdentifier returns 0 when
     * no drawable has that name.
     */
    private int getIntResourceByName(String aString) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    /**
     * Reads the LGPSwitchAction command; if several exist, the last wins. Channel 18 sets the
     * light label and the on or off image. Channel 33's FloatValue, cast to int, becomes
     * masterSwitchStatus, so 2.0 selects auto. The arguments never change, so calling this again
     * restores the switch after a cancelled or unsent command.
     */
    private void prepareMasterToggleSwitchActions() {
        try {
            JSONObject siteSummary = new JSONObject(getArguments().getString("DATA_STRING"));
            JSONArray jsonArray = siteSummary.getJSONArray("SiteCommands");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject insideObject = jsonArray.getJSONObject(i);
                if (insideObject.getString("CommandType").equals("LGPSwitchAction")) {
                    threeSwitchToggleSysId = insideObject.getString("SystemId");
                    commandSysId = insideObject.getJSONArray("CommandParameters").getJSONObject(0).getString("SystemId");
                }
            }
            JSONArray channelsJsonArray2 = siteSummary.getJSONArray("Channels");
            for (int j = 0; j < channelsJsonArray2.length(); j++) {
                JSONObject channelObj = channelsJsonArray2.getJSONObject(j);

                // BooleanValue picks between the lit and unlit light images; StringValue is shown
                // as the status text.
                if (channelObj.getInt("ChannelNumber") == 18) {
                    light_status_label.setText(channelObj.getString("StringValue"));
                    light_img.setImageResource(channelObj.getBoolean("BooleanValue") ? R.drawable.lgp_lightschedule_light_on : R.drawable.lgp_lightschedule_light_off);
                }

                if (channelObj.getInt("ChannelNumber") == 33) {
                    masterSwitchStatus = (int) channelObj.getDouble("FloatValue");
                    setMasterSwitchImageAndLabelStatus(masterSwitchStatus);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the InputDescription of the first input of the layout element titled Calibrate as the
     * calibrate command id; the last such element wins. An element without a Title throws and
     * stops the scan, leaving any id found so far.
     */
    private void prepareCalibrateActionButton() {
        try {
            JSONArray layoutElementsJsonArray = new JSONArray(getArguments().getString("layoutElementsJson"));
            for (int i = 0; i < layoutElementsJsonArray.length(); i++) {
                JSONObject innerObj = layoutElementsJsonArray.getJSONObject(i);
                if (innerObj.getString("Title").equals("Calibrate")) {
                    JSONArray innerArr = innerObj.getJSONArray("Inputs");
                    calibrateSysId = innerArr.getJSONObject(0).getString("InputDescription");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Busy state while a command runs: the switch and its on and auto labels are disabled and
     * faded to 0.6, calibrate and poll are disabled with busy colors, and the light shows as
     * unknown with Loading.... enableAllActions does not restore the light; a refresh or
     * prepareMasterToggleSwitchActions does.
     */
    private void disableAllActions() {
        test_on_label.setEnabled(false);
        auto_label.setEnabled(false);
        master_switch_on.setEnabled(false);
        master_switch_auto.setEnabled(false);
        master_switch_off.setEnabled(false);

        master_switch_on.setAlpha(0.6f);
        master_switch_auto.setAlpha(0.6f);
        master_switch_off.setAlpha(0.6f);

        auto_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
        auto_label.setAlpha(0.6f);
        test_on_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
        test_on_label.setAlpha(0.6f);

        light_img.setImageResource(R.drawable.lgp_lightschedule_light_null);

        light_status_label.setText("Loading...");

        calibrate_btn.setEnabled(false);
        calibrate_btn.setBackgroundResource(R.color.recentAlarm);

        poll_btn.setEnabled(false);
        ColorStateList csl = ContextCompat.getColorStateList(context, R.color.fab_primary_action_in_action_color);
        poll_btn.setBackgroundTintList(csl);
    }

    /**
     * Reverses the enabled state, alpha and button colors set by disableAllActions, leaving the
     * light image and status text as they are.
     */
    private void enableAllActions() {
        test_on_label.setEnabled(true);
        auto_label.setEnabled(true);
        master_switch_on.setEnabled(true);
        master_switch_auto.setEnabled(true);
        master_switch_off.setEnabled(true);

        master_switch_on.setAlpha(1.0f);
        master_switch_auto.setAlpha(1.0f);
        master_switch_off.setAlpha(1.0f);

        auto_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
        auto_label.setAlpha(1.0f);
        test_on_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
        test_on_label.setAlpha(1.0f);

        calibrate_btn.setEnabled(true);
        calibrate_btn.setBackgroundResource(R.color.colorPrimary);

        poll_btn.setEnabled(true);
        ColorStateList csl = ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color);
        poll_btn.setBackgroundTintList(csl);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Calibrate always asks for confirmation before anything is sent.
            case R.id.calibrate_btn:
                warningPopupMessage(calibrateSysId, "Calibrate");
                break;

            case R.id.test_on_label:
            // Switching on needs the warning dialog. The on position is shown selected at once,
            // and the dialog's CANCEL restores the real state from the arguments. A tap while
            // already on does nothing.
            case R.id.master_switch_on:
                if (masterSwitchStatus == 1) {
                    break;
                }
                setMasterSwitchImageAndLabelStatus(1);
                warningPopupMessage(commandSysId, threeSwitchToggleSysId, "LGPSwitchAction", 1);
                break;

            case R.id.auto_label:
            case R.id.master_switch_auto:
                // Auto and off send at once with no dialog, and masterSwitchStatus changes before
                // any reply. If the send fails, sendCommandTask restores it from the arguments.
                if (masterSwitchStatus == 2)
                    break;
                setMasterSwitchImageAndLabelStatus(2);
                disableAllActions();
                sendCommandTask = new sendCommandTask(commandSysId, threeSwitchToggleSysId, "LGPSwitchAction", 2);
                sendCommandTask.execute();
                masterSwitchStatus = 2;
                break;

            case R.id.off_label:
            case R.id.master_switch_off:
                if (masterSwitchStatus == 3)
                    break;
                setMasterSwitchImageAndLabelStatus(3);
                disableAllActions();
                sendCommandTask = new sendCommandTask(commandSysId, threeSwitchToggleSysId, "LGPSwitchAction", 3);
                sendCommandTask.execute();
                masterSwitchStatus = 3;
                break;

            // Poll sets the shared flag on ApiData before sending; sendCommandTask and
            // checkCommandStatus read it to decide whether to keep checking. The command id is the
            // PrimarySysId argument and no parameters are sent.
            case R.id.poll_btn:
                disableAllActions();
                poll_btn.setEnabled(false);
                poll_btn.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.fab_primary_action_in_action_color));
                Animation myRotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
                poll_btn.startAnimation(myRotation);
                apiData.setIsPrimaryBtnActive(true);
                sendCommandTask = new sendCommandTask(getArguments().getString("PrimarySysId"), "Poll");
                sendCommandTask.execute();

                break;
        }
    }

    /**
     * Shows one switch position as selected: 2 is auto, 3 is off, and 1 or any other value is on.
     * The chosen label gets the primary text color and the others the dark accent. Only the look
     * changes; masterSwitchStatus is set by the callers.
     */
    public void setMasterSwitchImageAndLabelStatus(int toggleSwitchStatus) {
        switch (toggleSwitchStatus) {
            case 1:
            default:
                test_on_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                auto_label.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDark));
                off_label.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDark));
                master_switch_on.setImageResource(R.drawable.lgp_lightschedule_switch_selected);
                master_switch_auto.setImageResource(R.drawable.lgp_lightschedule_switch_unselected);
                master_switch_off.setImageResource(R.drawable.lgp_lightschedule_switch_unselected);
                break;
            case 2:
                test_on_label.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDark));
                auto_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                off_label.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDark));
                master_switch_on.setImageResource(R.drawable.lgp_lightschedule_switch_unselected);
                master_switch_auto.setImageResource(R.drawable.lgp_lightschedule_switch_selected);
                master_switch_off.setImageResource(R.drawable.lgp_lightschedule_switch_unselected);
                break;
            case 3:
                test_on_label.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDark));
                auto_label.setTextColor(ContextCompat.getColor(context, R.color.colorAccentDark));
                off_label.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
                master_switch_on.setImageResource(R.drawable.lgp_lightschedule_switch_unselected);
                master_switch_auto.setImageResource(R.drawable.lgp_lightschedule_switch_unselected);
                master_switch_off.setImageResource(R.drawable.lgp_lightschedule_switch_selected);
                break;
        }
    }

    // for OVERVIEW
    private class displayOverviewFragmentView extends AsyncTask<Void, Void, Void> {
        /**
         * Fills the statistics and alert sections from the DATA_STRING argument, not from a new
         * request. Before the work starts, the spinners show and every status icon is hidden so no
         * old icon is visible while loading.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
            load_pump_unit.setVisibility(View.VISIBLE);
            load_unit_data.setVisibility(View.VISIBLE);
            load_unit_alert.setVisibility(View.VISIBLE);

            battery_unit_img.setVisibility(View.GONE);
            temperature_image.setVisibility(View.GONE);
            wifi_image.setVisibility(View.GONE);
            pump_img.setVisibility(View.GONE);
            power_img.setVisibility(View.GONE);
            comm_img.setVisibility(View.GONE);
            alert_img.setVisibility(View.GONE);
        }

        /**
         * Runs off the main thread, so every change to shown views is posted through runOnUiThread
         * and skipped when the fragment has no activity. The whole summary is skipped when the
         * text is null or contains that object reference error message; the sections then keep
         * their empty state.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            final String inputData = getArguments().getString("DATA_STRING");
            JSONObject siteSummary = null;

            try {
                if (!inputData.equals("null") && !inputData.contains("Object reference not set to an instance of an object")) {

                    siteSummary = new JSONObject(inputData);
                    // LastContact replaces the action bar subtitle.
                    final String newSubTitle = siteSummary.getString("LastContact");

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(newSubTitle);
                            }
                        });
                    }


                    JSONArray channelsJsonArray = siteSummary.getJSONArray("Channels");

                    // Rows for alarmed channels are collected here. The container is attached to
                    // alert_rl only when at least one row was added.
                    final LinearLayout parent_layout = new LinearLayout(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    parent_layout.setOrientation(LinearLayout.VERTICAL);
                    parent_layout.setLayoutParams(params);

                    for (int i = 0; i < channelsJsonArray.length(); i++) {

                        JSONObject channelObj = channelsJsonArray.getJSONObject(i);
                        final String channel_name = channelObj.getString("Description");
                        // One-element arrays let the posted runnable rewrite values held in final
                        // locals. A FloatValue that reads null falls back to StringValue.
                        final String[] floatValue = {channelObj.getString("FloatValue")};

                        if (floatValue[0].equals("null"))
                            floatValue[0] = channelObj.getString("StringValue");

                        final String[] units = {channelObj.getString("Units")};

                        // A status counts as alarmed when it contains alarm in any letter case;
                        // the channel also needs a non-empty description.
                        if (channelObj.getString("Status").toLowerCase().contains("alarm")) {

                            if (channel_name != null && !channel_name.isEmpty()) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            LinearLayout innerLayout = new LinearLayout((context));
                                            LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
                                            innerLayout.setWeightSum(2);

                                            innerLayout.setPadding(0, 24, 0, 24);
                                            innerLayout.setLayoutParams(innerLayoutParams);

                                            TextView channel_name_tv = new TextView(context);
                                            channel_name_tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                                            channel_name_tv.setText(channel_name);
                                            channel_name_tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                            channel_name_tv.setTextColor(getResources().getColor(R.color.frame_solid));

                                            TextView channel_float_tv = new TextView(context);
                                            channel_float_tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

                                            if (units[0].equals("null"))
                                                units[0] = "";

                                            // Numeric values show with one decimal, so 12.345
                                            // shows as 12.3. A text value throws
                                            // NumberFormatException, which is swallowed and leaves
                                            // the text unchanged.
                                            try {
                                                floatValue[0] = floatValue[0].equals("null") ? "" : String.format("%.1f", Float.parseFloat(floatValue[0]));
                                            } catch (NumberFormatException nfe) {
                                            }

                                            channel_float_tv.setText(floatValue[0] + " " + units[0]);
                                            channel_float_tv.setGravity(Gravity.CENTER);
                                            channel_float_tv.setTextColor(getResources().getColor(R.color.frame_solid));

                                            innerLayout.addView(channel_name_tv);
                                            innerLayout.addView(channel_float_tv);

                                            // A description reading null gets no row and is not
                                            // counted.
                                            if (!channel_name.equals("null")) {
                                                parent_layout.addView(innerLayout);
                                                countAlertChannelInSite++;
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }

                    // Each statistic is read here and applied on the main thread. Value is shown
                    // as a double, Level picks the icon, and Value as an int drives the flag-style
                    // types.
                    JSONArray statsJsonArray = siteSummary.getJSONArray("SiteStatistics");

                    for (int i = 0; i < statsJsonArray.length(); i++) {
                        JSONObject obj = statsJsonArray.getJSONObject(i);
                        final String type = obj.getString("Type");
                        final int level = obj.getInt("Level");
                        final int value = obj.getInt("Value");
                        final String unit = obj.getString("Unit");
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        switch (type) {
                                            case "BatteryVoltage":
                                                battery_unit.setText(formatValue(obj.getDouble("Value")) + unit);
                                                battery_unit_img.setImageDrawable(setupBatteryImage(level));
                                                break;
                                            case "Temperature":
                                                temperature_unit.setText(formatValue(obj.getDouble("Value")) + unit);
                                                temperature_image.setImageDrawable(setupTemperatureImage(level));
                                                break;
                                            case "RSSI":
                                                rssi.setText(formatValue(obj.getDouble("Value")) + unit);
                                                wifi_image.setImageDrawable(setupWifiImage(level));
                                                break;
                                            case "PowerFail":
                                                // Only a zero value switches these three to their OK
                                                // look; any other value keeps the layout's default
                                                // look.
                                                if (value == 0) {
                                                    power_status.setTextColor(getResources().getColor(R.color.primaryText));
                                                    power_img.setImageResource(R.drawable.site_power_large);
                                                }
                                                break;
                                            case "LostComm":
                                                if (value == 0) {
                                                    comm_status.setTextColor(getResources().getColor(R.color.primaryText));
                                                    comm_img.setImageResource(R.drawable.site_comm_large);
                                                }
                                                break;
                                            case "Alarm":
                                                if (value == 0) {
                                                    alert_status.setTextColor(getResources().getColor(R.color.primaryText));
                                                    alert_img.setImageResource(R.drawable.site_no_alarm_large);
                                                }
                                                break;
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // CurrentIntStatus supplies the pump card's text, icon name
                                    // and title.
                                    if (type.equals("CurrentIntStatus")) {
                                        try {
                                            preparePumpStatusView(obj.getString("HelpText"), obj.getString("ImageName"), obj.getString("Title"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }

                    // Posted after all row and statistic runnables, so the main queue runs it
                    // after them and it sees the final countAlertChannelInSite. With no rows it
                    // shows the OK color and message. Otherwise it shows the alert color, the
                    // title and the rows.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (countAlertChannelInSite == 0) {
                                    noAlertsMsg.setVisibility(View.VISIBLE);
                                    // From Marshmallow on the color comes from resources; below it
                                    // a fixed color value is parsed instead.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        alert_card_view.setBackgroundColor(ContextCompat.getColor(context, R.color.okColor));
                                    else
                                        alert_card_view.setBackgroundColor(Color.parseColor("#4daf4e"));
                                    alertTitle.setVisibility(View.GONE);
                                } else {
                                    noAlertsMsg.setVisibility(View.GONE);
                                    alertTitle.setVisibility(View.VISIBLE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        alert_card_view.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                                    else
                                        alert_card_view.setBackgroundColor(Color.parseColor("#ef4438"));
                                    alert_rl.addView(parent_layout);
                                }
                            }
                        });
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The runnables posted during the background work are queued on the main thread ahead of
         * this call, so the texts checked here already hold the statistics. A statistic that never
         * arrived leaves its text empty and shows as a faded X beside a faded icon.
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            load_pump_unit.setVisibility(View.GONE);
            load_unit_data.setVisibility(View.GONE);
            load_unit_alert.setVisibility(View.GONE);

            pump_img.setVisibility(View.VISIBLE);
            power_img.setVisibility(View.VISIBLE);
            comm_img.setVisibility(View.VISIBLE);
            alert_img.setVisibility(View.VISIBLE);

            if (rssi.getText().equals("")) {
                rssi.setText("X");
                rssi.setAlpha(0.3f);
                wifi_image.setVisibility(View.VISIBLE);
                wifi_image.setAlpha(0.3f);
            } else {
                wifi_image.setVisibility(View.VISIBLE);
            }

            if (temperature_unit.getText().equals("")) {
                temperature_unit.setText("X");
                temperature_unit.setAlpha(0.3f);
                temperature_image.setVisibility(View.VISIBLE);
                temperature_image.setAlpha(0.3f);
            } else {
                temperature_image.setVisibility(View.VISIBLE);
            }
            if (battery_unit.getText().equals("")) {
                battery_unit.setText("X");
                battery_unit.setAlpha(0.3f);
                battery_unit_img.setVisibility(View.VISIBLE);
                battery_unit_img.setAlpha(0.3f);
            } else {
                battery_unit_img.setVisibility(View.VISIBLE);
            }

            // The pump card shows only when a CurrentIntStatus statistic set its help text.
            if (switch_pump_status.getText().equals("")) {
                pump_status_card_view.setVisibility(View.GONE);
            } else {
                pump_status_card_view.setVisibility(View.VISIBLE);
            }
            // The unit data card hides only when all three of signal, temperature and battery are
            // missing.
            if (rssi.getText().toString().equals("X") && temperature_unit.getText().toString().equals("X") && battery_unit.getText().toString().equals("X")) {

                unit_data_card_view.setVisibility(View.GONE);
            } else {
                unit_data_card_view.setVisibility(View.VISIBLE);
            }

            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the status of the command in cmdInstanceId. The timer makes a new instance on each
     * tick, since an AsyncTask runs only once. The background step only reads the reply body;
     * onPostExecute decides on the main thread whether to stop.
     */
    private class checkCommandStatus extends AsyncTask<Void, Void, Void> {
        private String result;
        private String actionType;

        public checkCommandStatus(String actionType) {
            this.actionType = actionType;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            // Uses the shared cmdInstanceId from the latest successful send.
            HttpGet httpGet = apiData.getCommandStatus(isProduction, site_id, cmdInstanceId);
            apiData.setRequestHeaderGet(context, isProduction, httpGet);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                inputStream = response.getEntity().getContent();
                // Each line gets a trailing newline, so the result ends with one; the checks below
                // use trim or contains. After an exception the result stays null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder stringBuilder = new StringBuilder();
                result = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                reader.close();
                result = stringBuilder.toString();
                inputStream.close();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A check that got no reply is skipped; the timer runs the next one.
            if (result == null)
                return;
            // Switch and calibrate checks show each reply as a toast with quotes removed. They
            // stop once the reply contains Completed or Failed anywhere in the text, then
            // re-enable actions and ask the SiteActivity to refresh.
            if (actionType.equals("LGPSwitchAction") || actionType.equals("Calibrate")) {
                Toast.makeText(context, result.trim().replace("\"", ""), Toast.LENGTH_SHORT).show();

                // Stopping cancels the timer; a check already in flight may still deliver one more
                // reply.
                if (result.contains("Completed") || result.contains("Failed")) {
                    timer.cancel();
                    enableAllActions();
                    ((SiteActivity) getActivity()).refreshFunc();
                }
            } else {
                // A poll keeps checking while the shared flag stays set, until a reply contains
                // Completed or Failed. If the flag was cleared elsewhere, the first reply resets
                // the button and stops the timer.
                if (apiData.getIsPrimaryBtnActive()) {
                    if (result.contains("Completed") || result.contains("Failed")) {
                        resetPollingBtn();
                        apiData.setIsPrimaryBtnActive(false);
                        timer.cancel();
                        enableAllActions();
                        ((SiteActivity) getActivity()).refreshFunc();
                    }
                } else {
                    resetPollingBtn();
                    timer.cancel();
                    enableAllActions();
                }
            }
        }
    }

    /**
     * Cancels the overview task and clears the shared poll flag. The timer and command tasks are
     * cancelled only when both a send and a status check were created, and cancel(true) applies
     * only to tasks still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (asyncTaskDisplayOverView != null)
            asyncTaskDisplayOverView.cancel(true);

        apiData.setIsPrimaryBtnActive(false);

        if (sendCommandTask != null) {
            if (checkCommandStatus != null) {
                timer.cancel();

                if (sendCommandTask.getStatus() == AsyncTask.Status.RUNNING)
                    sendCommandTask.cancel(true);

                if (checkCommandStatus.getStatus() == AsyncTask.Status.RUNNING)
                    checkCommandStatus.cancel(true);
            }
        }
    }

    /**
     * Posts one site command to the ActionUrl argument. The two-argument form, used for Poll and
     * Calibrate, sends no parameters; the four-argument form sends one parameter pairing systemId
     * with value. On success the reply becomes cmdInstanceId and onPostExecute starts the status
     * checks.
     */
    public class sendCommandTask extends AsyncTask<Void, Void, Void> {
        private String commSysId;
        private String actionType;
        private String systemId;
        private int value;
        /**
         * Becomes true only after the POST reply has been read; any exception before that leaves
         * it false.
         */
        private boolean sent;

        /**
         * The JSON builders belong to each instance, so every send starts from empty arrays.
         */
        JSONObject commandJson = new JSONObject();
        JSONArray innerValueJsonArray = new JSONArray();
        JSONArray jsonArray = new JSONArray();

        public sendCommandTask(String commSysId, String actionType) {
            this.commSysId = commSysId;
            this.actionType = actionType;
        }

        public sendCommandTask(String systemId, String commSysId, String actionType, int value) {
            this.systemId = systemId;
            this.commSysId = commSysId;
            this.actionType = actionType;
            this.value = value;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.sendSiteCommands(isProduction, getArguments().getString("ActionUrl"));
            apiData.setRequestHeaderPost(context, isProduction, httpPost);

            try {
                if (actionType.equals("LGPSwitchAction")) {
                    JSONObject insideValueObj = new JSONObject();
                    insideValueObj.put("SystemId", systemId);
                    insideValueObj.put("Value", value);
                    innerValueJsonArray.put(insideValueObj);
                }
                // Body shape: CommandSysId, ListSiteSysId as an array holding site_id, IsScheduled
                // false, and CommandParameters. put returns the same array, so ListSiteSysId holds
                // the one site id.
                commandJson.put("CommandSysId", commSysId);
                commandJson.put("ListSiteSysId", jsonArray.put(site_id));
                commandJson.put("IsScheduled", false);
                commandJson.put("CommandParameters", innerValueJsonArray);
                StringEntity params = new StringEntity(commandJson.toString());
                params.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(params);
                HttpResponse response = httpClient.execute(httpPost);
                // The reply body with every double quote removed is taken as the command instance
                // id.
                cmdInstanceId = EntityUtils.toString(response.getEntity()).replace("\"", "");
                sent = true;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A failed send undoes the busy state: it clears the poll flag, resets the poll button,
         * re-enables the actions and re-reads the switch from the arguments, so no timer is
         * started.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!sent) {
                apiData.setIsPrimaryBtnActive(false);
                resetPollingBtn();
                enableAllActions();
                prepareMasterToggleSwitchActions();
                return;
            }
            // Status checks start at once and repeat every 3000 ms at a fixed rate until a check
            // cancels the timer.
            timer = new Timer();
            if (actionType.equals("LGPSwitchAction")) {
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        checkCommandStatus = new checkCommandStatus("LGPSwitchAction");
                        checkCommandStatus.execute();
                    }


                }, 0, 3000);
            } else if (actionType.equals("Calibrate")) {
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        checkCommandStatus = new checkCommandStatus("Calibrate");
                        checkCommandStatus.execute();
                    }
                }, 0, 3000);
            } else {
                // A poll starts status checks only while the shared flag set by the poll button is
                // still true. If the flag was cleared meanwhile, the button returns to its idle
                // look and the timer is cancelled without being scheduled.
                if (apiData == null || apiData.getIsPrimaryBtnActive() == null) {
                } else {
                    if (apiData.getIsPrimaryBtnActive()) {
                        // Keeps the busy, rotating look on the poll button while the checks run.
                        poll_btn.setEnabled(false);
                        poll_btn.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.fab_primary_action_in_action_color));
                        Animation myRotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
                        poll_btn.startAnimation(myRotation);

                        timer.scheduleAtFixedRate(new TimerTask() {
                            public void run() {
                                checkCommandStatus = new checkCommandStatus("poll");
                                checkCommandStatus.execute();
                            }
                        }, 0, 3000);

                    } else {
                        timer.cancel();
                        poll_btn.clearAnimation();
                        poll_btn.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color));
                        poll_btn.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Confirmation for switching on. setCancelable(false) stops back or outside taps from closing
     * it. OK disables actions, sends the switch command, and marks the switch and light as on
     * before any reply. CANCEL re-enables actions and re-reads the switch from the arguments,
     * undoing the selection onClick showed.
     */
    private void warningPopupMessage(final String systemId, final String commSysId, final String actionType, final int value) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("WARNING");
        builder
                .setMessage("Do not energize system unless you are on site and all personnel are clear.")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                disableAllActions();
                sendCommandTask = new sendCommandTask(systemId, commSysId, actionType, value);
                sendCommandTask.execute();
                // Set here rather than in onClick, so the stored position changes only once the
                // user confirms.
                masterSwitchStatus = 1;
                light_img.setImageResource(R.drawable.lgp_lightschedule_light_on);

                dialog.cancel();

            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                enableAllActions();
                prepareMasterToggleSwitchActions();
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Confirmation for a command without parameters, such as Calibrate. OK disables actions and
     * sends it; CANCEL only re-enables the actions.
     */
    private void warningPopupMessage(final String systemId, final String actionType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("WARNING");
        builder
                .setMessage("Do not energize system unless you are on site and all personnel are clear.")
                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                disableAllActions();
                sendCommandTask = new sendCommandTask(systemId, actionType);
                sendCommandTask.execute();

                dialog.cancel();

            }
        }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {

                enableAllActions();
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches the site data again to read LastContact and shows a placeholder subtitle meanwhile.
     * A JSON or network failure leaves lastUpdated null.
     */
    private class updateLastUpdatedTitle extends AsyncTask<Void, Void, Void> {
        private String lastUpdated;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("--/--/---- --:--");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpParams httpParams = new BasicHttpParams();
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpGet httpGet = apiData.getSiteData(isProduction, site_id);
            apiData.setRequestHeaderGet(context, isProduction, httpGet);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line + "\n");
                }
                reader.close();
                String inputData = stringBuilder.toString();

                if (!inputData.equals("null")) {
                    JSONObject siteSummary = new JSONObject(inputData);
                    lastUpdated = siteSummary.getString("LastContact");

                }

                inputStream.close();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);


            // Tries up to 60 times to get the action bar, waiting one second between tries, and
            // sets the subtitle on the first success.
            for (int howMuch = 0; howMuch < 60; howMuch++) {
                ActionBar b = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (b != null) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(lastUpdated);
                    break;
                } else {
                    // it is null, sleep and keep looking
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // Cancels the shared command timer, which stops any status checks still repeating.
            timer.cancel();

        }
    }

    /**
     * Fills the pump card and resolves its icon by drawable name within the app package; an
     * unknown name gives id 0.
     */
    private void preparePumpStatusView(String help_text, String file_name, String name_switch_pump) {
        switch_pump_status.setText(help_text);
        int id = this.getResources().getIdentifier("com.ixletra.brunfmang.watchdogpc:drawable/" + file_name, null, null);
        pump_img.setImageResource(id);
        titlePumpStatusTextView.setText(name_switch_pump);
    }

    /**
     * Drops a zero fraction, so 12.0 gives 12. 12.34 has a fraction of 34 after × 100 and gives
     * 12.3 through %.1f in the default locale. A negative value keeps a negative fraction, so −3.5
     * shows as −3.5.
     */
    private String formatValue(double begin) {
        double dec = begin;
        int as_int = (int) dec;

        dec -= as_int;
        dec = dec * 100;

        if (dec != 0)
            return String.format("%.1f", begin);

        return (String.valueOf(as_int));
    }

    /**
     * Loads the icon with the activity's theme, so the fragment must be attached when this runs.
     */
    private Drawable setupWifiImage(int level) {

        Drawable myDrawable;

        // Maps the level to a signal icon: 0 or less gives wifi_0, 1 gives wifi_10, 2 gives
        // wifi_20, 3 gives wifi_30, and 4 or more gives wifi_40.
        if (level < 1) {
            myDrawable = context.getResources().getDrawable(R.drawable.wifi_0_large, getActivity().getTheme());
        } else if (level < 2) {
            myDrawable = context.getResources().getDrawable(R.drawable.wifi_10_large, getActivity().getTheme());
        } else if (level < 3) {
            myDrawable = context.getResources().getDrawable(R.drawable.wifi_20_large, getActivity().getTheme());
        } else if (level < 4) {
            myDrawable = context.getResources().getDrawable(R.drawable.wifi_30_large, getActivity().getTheme());
        } else if (level >= 4) {
            myDrawable = context.getResources().getDrawable(R.drawable.wifi_40_large, getActivity().getTheme());
        } else {
            myDrawable = context.getResources().getDrawable(R.drawable.wifi_none, getActivity().getTheme());
        }
        return myDrawable;
    }

    /**
     * Temperature icon by level: below 0 gives none, 0 and 1 give temp_10, 2 gives temp_30, 3
     * gives temp_60, 4 gives temp_90, and 5 or more gives temp_100. Below Lollipop the drawable
     * loads without a theme.
     */
    private Drawable setupTemperatureImage(int level) {

        Drawable myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_none, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_none);

        if (level < 0) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_none, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_none);
        } else if (level <= 1) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_10_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_10_large);
        } else if (level <= 2) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_30_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_30_large);
        } else if (level <= 3) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_60_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_60_large);
        } else if (level <= 4) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_90_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_90_large);
        } else {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.temp_100_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.temp_100_large);
        }
        return myDrawable;
    }

    /**
     * Level × 10 picks a battery band, so level 3 gives 30 and battery_30_large. Zero and below
     * give the outline, and 10 or more the full icon. The level arrives as an int, so values only
     * land on whole tens.
     */
    private Drawable setupBatteryImage(float check) {

        float myVal = check;
        myVal = myVal * 10;

        Drawable myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_none, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_none);

        if (myVal < 10) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_outline_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_outline_large);
        } else if (myVal >= 10 && myVal < 20) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_10_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_10_large);
        } else if (myVal >= 20 && myVal < 30) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_20_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_20_large);
        } else if (myVal >= 30 && myVal < 40) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_30_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_30_large);
        } else if (myVal >= 40 && myVal < 50) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_40_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_40_large);
        } else if (myVal >= 50 && myVal < 60) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_50_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_50_large);
        } else if (myVal >= 60 && myVal < 70) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_60_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_60_large);
        } else if (myVal >= 70 && myVal < 80) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_70_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_70_large);
        } else if (myVal >= 80 && myVal < 90) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_80_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_80_large);
        } else if (myVal >= 90 && myVal < 100) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_90_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_90_large);
        } else if (myVal >= 100) {
            myDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getResources().getDrawable(R.drawable.battery_large, getActivity().getTheme()) : context.getResources().getDrawable(R.drawable.battery_large);
        }
        return myDrawable;
    }
}
