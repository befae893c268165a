/*
 * Runs a server search from a SearchView and lists the results in a RecyclerView, grouped under
 * one header per result type. The query-text callbacks decide when to search. Submitting three or
 * more non-blank characters calls startSearch, and so does typing ten or more that grow past the
 * last searched length. The filter popup re-runs the stored query with a chosen result type
 * through updateResultList. Both paths clear the shared result and de-duplication lists, attach a
 * fresh adapter over searchResultList and start a getTitlesFromSearch task. That task fetches and
 * parses JSON off the main thread and fills searchResultList in onPostExecute, while visibility
 * switches between the results list, the no-results section and the typing hint show which state
 * the screen is in.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters.SearchResultsAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.SearchResultsListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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
import com.nostra13.universalimageloader.utils.IoUtils;

public class SearchFragment extends Fragment implements View.OnClickListener {
    private View searchFragmentView = null;
    private SearchView search;
    private RelativeLayout noResultsFoundSection;
    private RelativeLayout directionToSearchSection;
    private TextView directionToSearchTextView;
    private RecyclerView recyclerView;
    private SearchResultsAdapter mAdapter;
    private Context context;
    private InputStream inputStream;
    /**
     * The adapter's backing list. Each search clears it, and only onPostExecute fills it, so the
     * adapter and every task share this one instance.
     */
    private List<SearchResultsListData> searchResultList = new ArrayList<>();
    /**
     * Ids already turned into rows during the current search, one list per result type, so a
     * repeated id is skipped. Unit results are keyed by SiteSysId just like Site results, but they
     * use their own list.
     */
    private List<String> filteringGroups = new ArrayList<>();
    private List<String> filteringUsers = new ArrayList<>();
    private List<String> filteringSites = new ArrayList<>();
    private List<String> filteringUnits = new ArrayList<>();
    private ApiData apiData;
    /**
     * Trimmed query length at which the last typing-triggered search began. Only a query of ten or
     * more trimmed characters that is longer than this starts another search; it is set to 0 each
     * time the view is created.
     */
    private int currentLength;
    private ImageButton searchMenuBtn;
    /**
     * Latest query text, kept so that a filter choice can re-run the same search.
     */
    private String searchString;
    /**
     * Result type sent with each request: one of "All", "Group", "User", "Site" or "Unit". It is
     * set from the filter popup and falls back to "All" when no query of three characters is
     * stored.
     */
    private String sortType = "All";
    /**
     * Passed to ApiData to build the request and its headers, and copied into every result row.
     */
    private Boolean isProduction;
    /**
     * Static, so each fragment's onCreate replaces the instances that all fragments of this class
     * share.
     */
    public static GoogleAnalytics analytics;          // Global Google analytics
    public static Tracker tracker;

    /**
     * Reads the "ISPROD" flag from the arguments, defaulting to true when the key is absent;
     * getArguments() must not be null because getBoolean is called on it directly. Then it
     * inflates the layout and wires the search box, the filter button and the back key.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        apiData = new ApiData();
        Bundle args = getArguments();
        isProduction = args.getBoolean("ISPROD", true);
        currentLength = 0;
        searchFragmentView = inflater.inflate(R.layout.search_fragment_layout,
                container, false);

        noResultsFoundSection = (RelativeLayout) searchFragmentView.findViewById(R.id.noResultsFoundSection);
        directionToSearchSection = (RelativeLayout) searchFragmentView.findViewById(R.id.directionToSearchSection);
        search = (SearchView) searchFragmentView.findViewById(R.id.searchView);

        search.setQueryHint("Start typing to search...");
        // Keeps the search box expanded so the text field shows at once instead of only the search
        // icon.
        search.setIconified(false);


        directionToSearchTextView = (TextView) searchFragmentView.findViewById(R.id.directionToSearchTextView);
        recyclerView = (RecyclerView) searchFragmentView.findViewById(R.id.recyclerView);
        searchMenuBtn = (ImageButton) searchFragmentView.findViewById(R.id.search_menu);
        searchMenuBtn.setOnClickListener(this);

        // On API 19 and below the filter button also gets a plain white background.
        if (Build.VERSION.SDK_INT <= 19) {
            searchMenuBtn.setBackgroundColor(Color.rgb(255, 255, 255));
        }
        // The filter button stays disabled until a query of at least three non-blank characters is
        // submitted.
        searchMenuBtn.setEnabled(false);

        search.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    search.clearFocus();
                }
            }
        });



        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {


                // Trimmed length decides the path. For example, "ab " trims to two characters, so
                // the filter is disabled and the hint text is tinted, while "abc" enables the
                // filter and searches. Returning false leaves the SearchView's own submit handling
                // in place.
                if(query.trim().length()>=3) {
                    searchMenuBtn.setEnabled(true);
                    searchMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.filter_on));
                    searchString = query;
                    startSearch(query);
                }else{
                    searchMenuBtn.setEnabled(false);
                    searchMenuBtn.setImageDrawable(getResources().getDrawable(R.drawable.filter_off));
                    // Between API 20 and 22 neither branch matches, so the hint color is left as
                    // it was.
                    if (Build.VERSION.SDK_INT <= 19) {
                        directionToSearchTextView.setTextColor(Color.rgb(248, 152, 29));
                    } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        directionToSearchTextView.setTextColor(getResources().getColor(R.color.recentAlarm,getActivity().getTheme()));
                    }

                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchString = newText;

                // Trace with currentLength 0: typing "abcdefghij" (10) searches and stores 10.
                // Typing "abcdefghijk" searches again and stores 11. Deleting back to "abcdefghij"
                // does not search, since 10 is not more than 11. Queries of 3 to 9 characters only
                // hide the hint and wait for submit.
                if (newText.trim().length() >= 10 && currentLength < newText.trim().length()) {
                    startSearch(newText);
                    // The stored length is untrimmed, so trailing spaces count towards the value
                    // the next trimmed length must exceed.
                    currentLength = newText.length();
                    return false;
                } else if (newText.trim().length() >= 3) {
                    directionToSearchSection.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT <= 19) {
                        directionToSearchTextView.setTextColor(Color.rgb(180, 180, 180));
                    } else {
                        directionToSearchTextView.setTextColor(ContextCompat.getColor(context,R.color.frame));
                    }
                    return false;
                } else if (newText.trim().length() <= 2) {
                    recyclerView.setVisibility(View.GONE);
                    directionToSearchSection.setVisibility(View.VISIBLE);
                    noResultsFoundSection.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT <= 19) {
                        directionToSearchTextView.setTextColor(Color.rgb(180, 180, 180));
                    } else {
                        directionToSearchTextView.setTextColor(ContextCompat.getColor(context,R.color.frame));
                    }
                    return false;
                } else {
                    recyclerView.setVisibility(View.GONE);
                    noResultsFoundSection.setVisibility(View.GONE);
                }
                return true;
            }
        });


        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.setIconified(false);
            }
        });

        // Making the root focusable in touch mode lets it receive key events. The back key is then
        // forwarded to the activity's onBackPressed and consumed.
        searchFragmentView.setFocusableInTouchMode(true);
        searchFragmentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getActivity().onBackPressed();
                    return true;
                }
                return false;
            }
        });
        return searchFragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the inflated layout once the view is destroyed.
        searchFragmentView = null;
    }

    /**
     * Resets the visible sections and all shared lists, attaches a new adapter over the emptied
     * list, then runs one new task with the current sortType and isProduction.
     */
    private void startSearch(String newText) {
        recyclerView.setVisibility(View.VISIBLE);
        noResultsFoundSection.setVisibility(View.GONE);
        searchResultList.clear();
        filteringGroups.clear();
        filteringSites.clear();
        filteringUsers.clear();
        filteringUnits.clear();
        // A new adapter and layout manager are set on every search, so the list is rebuilt rather
        // than updated in place.
        setAdapter();
        getTitlesFromSearch getTitlesFromSearch = new getTitlesFromSearch(isProduction, sortType);
        getTitlesFromSearch.execute(newText);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Search");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is used later for colors and request headers, including from the
        // background task.
        context = getActivity().getApplicationContext();
        // Walks the activity's toolbar and all its descendants, not this fragment's layout, so
        // that a touch there hides the keyboard.
        setupUI(getActivity().findViewById(R.id.toolbar));

        analytics = GoogleAnalytics.getInstance(context); // this is to store reports temporary and send it later as a bundle
        // Analytics hits are held locally and dispatched every 1800 seconds, that is every 30
        // minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0"); // Enter valid tracker code
        tracker.setScreenName("search");
        // One screen-view hit named "search" is sent for each fragment creation.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Binds a fresh adapter over the shared searchResultList with a vertical linear layout. Rows
     * added to that list later appear only after notifyDataSetChanged.
     */
    private void setAdapter() {
        mAdapter = new SearchResultsAdapter(searchResultList);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Hides three sort actions in the options menu while this screen is shown. Each findItem must
     * find its item, since setVisible is called without a null check.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem all = menu.findItem(R.id.action_sort_by_alert);
        MenuItem flag = menu.findItem(R.id.action_sort_by_name);
        MenuItem favorites = menu.findItem(R.id.action_sort_by_favorites);
        favorites.setVisible(false);
        all.setVisible(false);
        flag.setVisible(false);

    }

    /**
     * Builds the filter popup from search_select_menu, checks the entry for the current sortType
     * and shows it. After any click, the keyboard is hidden.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.search_menu:
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.search_select_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_groups:
                                sortType = "Group";
                                break;
                            case R.id.action_users:
                                sortType = "User";
                                break;
                            case R.id.action_sites:
                                sortType = "Site";
                                break;
                            case R.id.action_units:
                                sortType = "Unit";
                                break;
                            case R.id.action_all:
                                sortType = "All";
                                break;
                        }
                        // A choice re-runs the search only when the stored query has at least
                        // three characters, counted untrimmed. Otherwise the choice is undone by
                        // resetting sortType to "All". Either way the soft input mode is then set
                        // to always hidden.
                        if (searchString != null && searchString.length()>=3) {
                            updateResultList(searchString, sortType);
                        } else {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                directionToSearchTextView.setTextColor(getResources().getColor(R.color.recentAlarm,getActivity().getTheme()));
                            }
                            sortType = "All";
                        }

                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        return true;
                    }
                });

                // Maps the type to its position in search_select_menu: Group 0, Site 1, Unit 2,
                // User 3, All 4. This order must match the menu resource. For example, after
                // choosing "Unit", reopening the popup checks item 2 only. An unknown type gives
                // -1, and no item gets checked.
                int pos;
                switch (sortType) {
                    case "Group":
                        pos = 0;
                        break;
                    case "Site":
                        pos = 1;
                        break;
                    case "Unit":
                        pos = 2;
                        break;
                    case "User":
                        pos = 3;
                        break;
                    case "All":
                        pos = 4;
                        break;
                    default:
                        pos = -1;
                }

                switch (pos) {
                    case 0:
                        popup.getMenu().getItem(0).setChecked(true);
                        popup.getMenu().getItem(1).setChecked(false);
                        popup.getMenu().getItem(2).setChecked(false);
                        popup.getMenu().getItem(3).setChecked(false);
                        popup.getMenu().getItem(4).setChecked(false);
                        break;
                    case 1:
                        popup.getMenu().getItem(0).setChecked(false);
                        popup.getMenu().getItem(1).setChecked(true);
                        popup.getMenu().getItem(2).setChecked(false);
                        popup.getMenu().getItem(3).setChecked(false);
                        popup.getMenu().getItem(4).setChecked(false);
                        break;
                    case 2:
                        popup.getMenu().getItem(0).setChecked(false);
                        popup.getMenu().getItem(1).setChecked(false);
                        popup.getMenu().getItem(2).setChecked(true);
                        popup.getMenu().getItem(3).setChecked(false);
                        popup.getMenu().getItem(4).setChecked(false);
                        break;
                    case 3:
                        popup.getMenu().getItem(0).setChecked(false);
                        popup.getMenu().getItem(1).setChecked(false);
                        popup.getMenu().getItem(2).setChecked(false);
                        popup.getMenu().getItem(3).setChecked(true);
                        popup.getMenu().getItem(4).setChecked(false);
                        break;
                    case 4:
                        popup.getMenu().getItem(0).setChecked(false);
                        popup.getMenu().getItem(1).setChecked(false);
                        popup.getMenu().getItem(2).setChecked(false);
                        popup.getMenu().getItem(3).setChecked(false);
                        popup.getMenu().getItem(4).setChecked(true);
                        break;
                }

                popup.show();
                break;
        }
        // Runs for any clicked view, after the popup has been shown.
        hideSoftKeyBoard(getView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Does the same as startSearch, but takes the type as a parameter; it shadows the field, which
     * the popup has already set to the same value.
     */
    private void updateResultList(String newText, String sortType) {
        recyclerView.setVisibility(View.VISIBLE);
        noResultsFoundSection.setVisibility(View.GONE);
        searchResultList.clear();
        filteringGroups.clear();
        filteringSites.clear();
        filteringUsers.clear();
        filteringUnits.clear();
        setAdapter();
        getTitlesFromSearch getTitlesFromSearch = new getTitlesFromSearch(isProduction, sortType);
        getTitlesFromSearch.execute(newText);
    }


    /**
     * One task instance per search, since an AsyncTask runs only once. The progress dialog is
     * created together with the task on the main thread, so getActivity() must be non-null at that
     * moment. isProduction and sortType are copied in, so later field changes do not affect a
     * running request.
     */
    class getTitlesFromSearch extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog = new ProgressDialog(getActivity(),
                R.style.AppTheme_Dark_Dialog);
        private List<String> titles = new ArrayList<>();
        private List<SearchResultsListData> rows = new ArrayList<>();
        private SearchResultsListData data;
        /**
         * titleShown marks the first row of each ResultType so a header can be drawn above it.
         * rowShown is false on every row built here.
         */
        private boolean titleShown, rowShown;
        private JSONArray dataSearchResultsList;
        private boolean isProduction;
        private String sortType;

        public getTitlesFromSearch(Boolean isProduction, String sortType) {
            this.isProduction = isProduction;
            this.sortType = sortType;
        }


        /**
         * Runs on the main thread before the request. It clears the shared lists again and shows a
         * spinner that cannot be cancelled by touch or back; only onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            searchResultList.clear();
            filteringGroups.clear();
            filteringSites.clear();
            filteringUsers.clear();
            filteringUnits.clear();
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Searching...");
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.show();
            titles.clear();

        }

        @Override
        protected String doInBackground(String... params) {
            return getTitlesList(params[0]);
        }

        /**
         * Builds the GET request through ApiData from the query, environment and type, then adds
         * headers. It reads the whole body into one string and parses it as a JSON array of
         * results. Returns "OK" on success and "Exception Caught" on any IOException or
         * JSONException. Other runtime exceptions are not caught here, and the finally block shuts
         * down the connection manager on every path.
         */
        public String getTitlesList(String value) {
            String returnData = "Exception Caught";
            HttpClient Client = new DefaultHttpClient();

            HttpGet httpget = apiData.getSearchDataForUser(value, isProduction, sortType);
            apiData.setRequestHeaderGet(context, isProduction, httpget);

            try {
                HttpResponse response = Client.execute(httpget);
                inputStream = response.getEntity().getContent();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                        inputStream));

                String data_response = "";
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks in the body are dropped
                    // before parsing.
                    data_response += line;
                }

                    // The whole text is parsed once after it has all been read. The filtering
                    // lists and titles keep a row or a header from being added twice.
                    dataSearchResultsList = new JSONArray(data_response);
                    for (int i = 0; i < dataSearchResultsList.length(); i++) {

                        final JSONObject details = dataSearchResultsList.getJSONObject(i);
                        // Every key read here must be present in each entry, or getString throws a
                        // JSONException that fails the whole search.
                        final String CompanySysId = details.getString("CompanySysId");
                        final String CompanyName = details.getString("CompanyName");
                        final String GroupSysId = details.getString("GroupSysId");
                        final String SiteSysId = details.getString("SiteSysId");
                        final String UserSysId = details.getString("UserSysId");
                        final String GroupName = details.getString("GroupName").trim();
                        final String Name = details.getString("Name").trim();
                        final String Role = details.getString("Role").trim();
                        final String SiteName = details.getString("SiteName").trim();
                        final String AvatarURL = details.getString("AvatarURL").trim();
                        final String ResultType = details.getString("ResultType");


                        // getString returns the text "null" for a JSON null, so entries without a
                        // site are skipped entirely and do not use up their type's header.
                        if (SiteSysId != null && !SiteSysId.equalsIgnoreCase("null")) {
                            rowShown = false;
                            // Trace: entries User A, User A, Group G give a header on the first
                            // User A; the second User A is dropped by filteringUsers; Group G gets
                            // its own header. An entry with a ResultType other than the four
                            // handled below still records its type here but adds no row.
                            if (!titles.contains(ResultType)) {
                                titleShown = true;
                                titles.add(ResultType);
                            } else {
                                titleShown = false;
                            }


                            if (ResultType.equals("User")) {
                                if (!filteringUsers.contains(UserSysId)) {
                                    filteringUsers.add(UserSysId);
                                    data = new SearchResultsListData(ResultType, CompanySysId, GroupSysId, GroupName, Name, Role, SiteName, UserSysId, SiteSysId, CompanyName, titleShown, rowShown, AvatarURL, isProduction);
                                    // Rows are collected here on the background thread; they are
                                    // handed to the adapter's list only in onPostExecute.
                                    rows.add(data);
                                }

                            } else if (ResultType.equals("Group")) {
                                if (!filteringGroups.contains(GroupSysId)) {
                                    filteringGroups.add(GroupSysId);
                                    data = new SearchResultsListData(ResultType, CompanySysId, GroupSysId, GroupName, Name, Role, SiteName, UserSysId, SiteSysId, CompanyName, titleShown, rowShown, AvatarURL, isProduction);
                                    rows.add(data);
                                }
                            } else if (ResultType.equals("Site")) {
                                if (!filteringSites.contains(SiteSysId)) {
                                    filteringSites.add(SiteSysId);
                                    data = new SearchResultsListData(ResultType, CompanySysId, GroupSysId, GroupName, Name, Role, SiteName, UserSysId, SiteSysId, CompanyName, titleShown, rowShown, AvatarURL, isProduction);
                                    rows.add(data);
                                }
                            } else if (ResultType.equals("Unit")) {
                                // Units are de-duplicated by SiteSysId, so two Unit entries with
                                // the same site give one row.
                                if (!filteringUnits.contains(SiteSysId)) {
                                    filteringUnits.add(SiteSysId);
                                    data = new SearchResultsListData(ResultType, CompanySysId, GroupSysId, GroupName, Name, Role, SiteName, UserSysId, SiteSysId, CompanyName, titleShown, rowShown, AvatarURL, isProduction);
                                    rows.add(data);
                                }
                            }

                        }
                    }

                // Closed here on success. The finally block closes it again quietly, which also
                // covers the failure paths.
                inputStream.close();
                returnData = "OK";
                return returnData;

            } catch (IOException | JSONException e) {
                return returnData;
            } finally {
                IoUtils.closeSilently(inputStream);
                Client.getConnectionManager().shutdown();
            }
        }

        /**
         * Runs on the main thread and has three outcomes. The exact failure string from
         * getTitlesList shows a toast and leaves the list empty. No rows shows the no-results
         * section and asks for the keyboard. Otherwise the collected rows are copied into
         * searchResultList and the keyboard is hidden. The adapter is refreshed and the dialog
         * dismissed in every case.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("Exception Caught")) {
                Toast.makeText(getActivity(), "Unable to connect to server, please try later", Toast.LENGTH_SHORT).show();
            } else if (rows.isEmpty()) {
                noResultsFoundSection.setVisibility(View.VISIBLE);
                directionToSearchSection.setVisibility(View.GONE);
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else {
                searchResultList.addAll(rows);
                noResultsFoundSection.setVisibility(View.GONE);
                directionToSearchSection.setVisibility(View.GONE);
                hideSoftKeyBoard(getView());
            }
            mAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }


    /**
     * Adds a keyboard-hiding touch listener to the given view unless it is an EditText or null,
     * then recurses into its children when it is a ViewGroup. The listener returns false so that
     * the touch still reaches the view's own handling.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText) && view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyBoard(getView());
                    return false;
                }
            });
        }

        //If a layout container, iterate over children
        //and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }


    /**
     * Does nothing when the fragment has no activity, the input method is inactive or the view is
     * null. Otherwise it hides the keyboard for the window that holds the view.
     */
    private void hideSoftKeyBoard(View view) {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            if (imm.isActive() && view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
