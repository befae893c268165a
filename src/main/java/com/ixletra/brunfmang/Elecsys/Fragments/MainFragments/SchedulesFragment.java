/*
 * Shows a company's schedules in a scrolling list and offers a slide-up command menu behind a
 * floating button. onCreateView checks the network, starts displaySchedulesList and wires the
 * adapter. When that task finishes on the main thread, it fills the shared list, refreshes the
 * adapter and only then starts getGroupCommands. That second task stores the raw command JSON in
 * groupCommandJson, and its result decides whether the button is shown and whether
 * prepareSlideUpMenu builds the slide-up fragment. Tapping the button reveals a dimmed overlay and
 * the panel; back or a tap on the overlay hides them.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters.ScheduleListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.ScheduleListData;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.SlideUpMenuListViewFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.nostra13.universalimageloader.utils.IoUtils;

public class SchedulesFragment extends Fragment implements View.OnClickListener {
    /**
     * Stream of whichever request is running, written by both background tasks; each task closes
     * it in its finally block.
     */
    private InputStream inputStream;
    private String company_id;
    private ApiData apiData;
    private GlobalVariables globalVariables;
    private ProgressBar spinner;
    private Context context;

    private RecyclerView recyclerView;
    private List<ScheduleListData> schedulesList = new ArrayList<>();
    private ScheduleListAdapter mAdapter;
    /**
     * Read from the arguments with a default of true and passed unchanged to every ApiData request
     * and to the adapter.
     */
    private Boolean server;
    private FloatingActionButton fab_add_new;
    private RelativeLayout dark_screen, slide_up_layout;
    private SlideUpMenuListViewFragment slideUpFragment;
    /**
     * Raw body of the company-commands response; stays null until getGroupCommands has read a
     * response, and is handed to the slide-up fragment as an argument.
     */
    private String groupCommandJson;
    private TextView noSchedulesTextView;
    private ArrayList<SlideUpRowData> slideUpMenuArayList = new ArrayList<>();
    private View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiData = new ApiData();
        context = getActivity().getApplicationContext();
        // The cast needs the application object to be a GlobalVariables instance; any other
        // application class throws ClassCastException here.
        globalVariables = (GlobalVariables) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_schedules_fragment_layout, container, false);
        getActivity().setTitle("Schedules");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        final Bundle b = getArguments();
        // Assumes arguments were set, since getArguments() is dereferenced directly; a missing
        // "Server" key yields true.
        server = b.getBoolean("Server", true);
        company_id = globalVariables.getComapnyId();

        spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        slide_up_layout = (RelativeLayout) view.findViewById(R.id.slide_up_layout);
        dark_screen = (RelativeLayout) view.findViewById(R.id.dark_screen);
        fab_add_new = (FloatingActionButton) view.findViewById(R.id.add_new_fab);
        final ColorStateList fab_ripple_color = ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color);
        fab_add_new.setBackgroundTintList(fab_ripple_color);
        fab_add_new.setColorFilter(Color.WHITE);
        fab_add_new.setOnClickListener(this);
        noSchedulesTextView = (TextView) view.findViewById(R.id.noSchedulesTextView);
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        view.setFocusableInTouchMode(true);
        // The view must be focusable in touch mode, as set just above, to receive key events at
        // all.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first closes the overlay and panel if they are showing, then still forwards
                // to the activity, so one press both hides the menu and navigates back.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dark_screen.isShown()) {
                        hideFragmentContainer();
                    }
                    getActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        });


        if (apiData.isNetworkAvailable(context)) {
            // execute() returns at once and onPostExecute is posted to the main thread, so
            // setupAdapter below has always created mAdapter before the task calls
            // notifyDataSetChanged on it.
            new displaySchedulesList().execute();
            setupAdapter();
        } else {
            // With no network, the whole task stack is replaced by the no-connection screen and no
            // request is started.
            Intent i = new Intent(getActivity(), NoInternetConnection.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the button and scrolling up shows it again; a zero dy
                // changes nothing.
                if (dy > 0)
                    fab_add_new.hide();
                else if (dy < 0)
                    fab_add_new.show();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the detached view hierarchy is not kept alive by the fragment.
        view = null;
    }

    /**
     * Runs only after the commands response came back non-empty, so groupCommandJson already holds
     * the JSON passed to the new fragment.
     */
    private void prepareSlideUpMenu() {
        slideUpFragment = new SlideUpMenuListViewFragment(context, "group");
        Bundle b = new Bundle();
        b.putString("ControlType", "MultiGroupControl");
        b.putString("CompanyID", getArguments().getString("CompanyID"));
        b.putString("GroupName", "Test");
        // The slide-up fragment gets ApiData.isProduction here rather than this fragment's own
        // server flag.
        b.putBoolean("Server", ApiData.isProduction);
        b.putString("groupCommandJson", groupCommandJson);
        slideUpFragment.setArguments(b);
        // Called from an AsyncTask callback that may arrive after the activity saved its state;
        // commitAllowingStateLoss lets the transaction go through where a plain commit would
        // throw.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, slideUpFragment).addToBackStack(null).commitAllowingStateLoss();

        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFragmentContainer();
            }
        });
    }

    private void hideFragmentContainer() {
        // The slide-down animation starts on the panel, and both the panel and the overlay are
        // marked GONE in the same pass.
        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout.startAnimation(bottomDown);
        slide_up_layout.setVisibility(View.GONE);
        dark_screen.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the three sort actions that the activity's menu supplies, as sorting does not
        // apply to this list; the menu is expected to contain all three ids.
        final MenuItem item = menu.findItem(R.id.action_sort_by_alert);
        final MenuItem item1 = menu.findItem(R.id.action_sort_by_name);
        final MenuItem item2 = menu.findItem(R.id.action_sort_by_favorites);
        item2.setVisible(false);
        item.setVisible(false);
        item1.setVisible(false);
    }

    @Override
    public void onClick(View v) {
        // The network is checked on every click, and a lost connection sends the user to the
        // no-connection screen instead of opening the menu.
        if (apiData.isNetworkAvailable(context)) {
            switch (v.getId()) {
                case R.id.add_new_fab:
                    // The slide-up fragment exists only once getGroupCommands found commands, so
                    // until then a tap does nothing.
                    if (slideUpFragment == null) {
                        break;
                    }
                    dark_screen.setVisibility(View.VISIBLE);
                    // Fades the overlay from fully transparent to opaque over 500 ms, played once.
                    AlphaAnimation alpha = new AlphaAnimation(0F, 1F);
                    alpha.setDuration(500);
                    alpha.setRepeatCount(0);
                    alpha.setInterpolator(new AccelerateInterpolator());
                    alpha.setRepeatMode(0);
                    dark_screen.startAnimation(alpha);

                    Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                    slide_up_layout.startAnimation(bottomUp);
                    slide_up_layout.setVisibility(View.VISIBLE);
                    // Puts the prepared fragment back into the container on each tap, this time
                    // without adding a back-stack entry.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, slideUpFragment).commit();
                    break;
            }
        } else {
            Intent i = new Intent(context, NoInternetConnection.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupAdapter() {
        // The adapter holds schedulesList itself, so appending to that list and calling
        // notifyDataSetChanged is what updates the screen.
        mAdapter = new ScheduleListAdapter(schedulesList, apiData, server);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rewrites an ISO-style timestamp such as yyyy-MM-ddTHH:mm:ss as MM/dd/yyyy HH:mm, dropping
     * the seconds. Text that does not parse is returned exactly as given, after the stack trace is
     * printed.
     */
    public String changeDateFormat(String dateString) {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date convertedDate = null;
        String convertStr = dateString;
        try {
            convertedDate = sdf1.parse(dateString);
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            convertStr = sdf2.format(convertedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertStr;
    }


    /**
     * Fetches the company's available commands for the slide-up menu; it is started only from
     * displaySchedulesList's onPostExecute.
     */
    private class getGroupCommands extends AsyncTask<Void, Void, Void> {
        String line = "";
        String result = "";

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = apiData.GetCompanyCommands(server, getArguments().getString("CompanyID"));
            apiData.setRequestHeaderGet(context, server, httpGet);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // Read the response string
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined without separators; JSON treats line breaks as whitespace,
                    // so parsing is unaffected.
                    result += line;
                }
                groupCommandJson = result;
                bufferedReader.close();
                inputStream.close();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(inputStream);
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // A null value means no response body was read; "[]" is an empty command list. Both
            // cases remove the button, and any other body shows it and builds the menu.
            if (groupCommandJson == null || groupCommandJson.equals("[]")) {
                fab_add_new.setVisibility(View.GONE);
            } else {
                fab_add_new.setVisibility(View.VISIBLE);
                prepareSlideUpMenu();
            }
        }
    }

    /**
     * Loads the company's schedules off the main thread into a private list, which is merged into
     * the adapter's list only on the main thread.
     */
    private class displaySchedulesList extends AsyncTask<Void, Void, Void> {
        String line = "";
        String result = "";
        /**
         * Kept separate from schedulesList so the adapter's data is never changed from the
         * background thread.
         */
        List<ScheduleListData> loaded = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Create Http Client
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = apiData.GetCompanySchedule(server, company_id);
            apiData.setRequestHeaderGet(context, server, httpGet);

            try {
                HttpResponse response = httpClient.execute(httpGet);
                inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                JSONObject obj;
                // Read the response string and change to JSONArray Object
                while ((line = bufferedReader.readLine()) != null) {
                    // The array is parsed once all text has been read.
                    result += line;
                }
                    // A body that is not a JSON array throws JSONException and leaves loaded
                    // empty, which then shows the no-schedules text.
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            obj = jsonArray.getJSONObject(i);
                            //Case sensitive
                            String schedulerName = obj.getString("Title").trim();
                            // Only the start date is reformatted for display; the end date is kept
                            // in its original form.
                            String schedulerStart = changeDateFormat(obj.getString("StartDate"));
                            String schedulerEnd = obj.getString("EndDate");
                            String schedulerCmdName = obj.getString("CommandName");
                            JSONArray schedulerSites = obj.getJSONArray("ListSites");
                            JSONArray schedulerCommandParam = obj.getJSONArray("CommandParameters");
                            String schedulerCmdInstanceId = obj.getString("CmdInstanceId");
                            String schedulerControlImage = obj.getString("CtrlImage");
                            String schedulerCommandSysId = obj.getString("CommandSysId");

                            // The company id comes from the fragment arguments, not from
                            // company_id, which was used for the request itself.
                            ScheduleListData data = new ScheduleListData(schedulerName, schedulerStart, schedulerEnd, schedulerCmdName, schedulerSites, schedulerCommandParam, schedulerCmdInstanceId, schedulerControlImage, getArguments().getString("CompanyID"), schedulerCommandSysId);
                            loaded.add(data);
                        }
                    }
                inputStream.close();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeSilently(inputStream);
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            spinner.setVisibility(View.GONE);
            // Appends to the existing list rather than replacing it, then refreshes the adapter
            // and toggles the empty-state text on the resulting size.
            schedulesList.addAll(loaded);
            mAdapter.notifyDataSetChanged();
            if (schedulesList.size() == 0) {
                noSchedulesTextView.setVisibility(View.VISIBLE);
            } else {
                noSchedulesTextView.setVisibility(View.GONE);
            }
            // Starts the commands request only after the schedules request has finished, whether
            // or not that request succeeded.
            new getGroupCommands().execute();
        }
    }
}
