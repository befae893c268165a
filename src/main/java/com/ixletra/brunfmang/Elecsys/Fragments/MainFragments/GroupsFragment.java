/*
 * Loads a company's group hierarchy from the API and shows it as a flat, collapsible list in a
 * RecyclerView. displayGroupsListView fetches the JSON on a background thread and flattens the
 * tree with extractGroup into per-depth lists. Its onPostExecute then sorts only the top-level
 * groups and splices the depth-1 and depth-2 rows back under their parents in groupsList, the list
 * the adapter was built on. Re-sorting goes through the slide-up menu, whose choice comes back
 * through onActivityResult and starts a fresh fetch with a new sort type. After each load,
 * getCompanyInfo fetches the company name for the toolbar title, and both tasks read their
 * responses through the shared inputStream field.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters.GroupListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.GroupsListData;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.SlideUpMenuFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.nostra13.universalimageloader.utils.IoUtils;

public class GroupsFragment extends Fragment {
    /* Settings */
    private GroupListAdapter mAdapter;
    /**
     * The adapter was built on this list, so it is cleared and refilled in place and followed by
     * notifyDataSetChanged rather than being replaced.
     */
    private List<GroupsListData> groupsList;
    /**
     * Per-depth buckets filled by extractGroup in fetch order. Depth 0 holds the top-level groups,
     * which are the only rows sorted; depths 1 and 2 are reinserted under their parents
     * afterwards.
     */
    private List<GroupsListData> groupsListDepth0;
    private List<GroupsListData> groupsListDepth1;
    private List<GroupsListData> groupsListDepth2;
    private InputMethodManager imm;
    private Context context;
    private RecyclerView recyclerView;
    private TextView noDataDisplayedTextView;
    private CardView noDataDisplayedCardView;
    private ApiData apiData;
    /**
     * Holds the response body of whichever AsyncTask is running, so closeInputStream can close it
     * from that task's finally block.
     */
    private InputStream inputStream;
    /**
     * Read from the fragment arguments, defaulting to true when ISPROD is absent; it is passed
     * into every API request and into each row's data.
     */
    private Boolean isProduction;
    private String company_id;
    private ProgressBar spinner;
    private String fullName;
    private String avatarUrl;
    private String userId;
    private SlideUpMenuFragment slideUpMenuFragment;
    /**
     * Rows offered by the slide-up sort menu, each pairing a label with the name of its icon
     * drawable.
     */
    private ArrayList<SlideUpRowData> slideUpMenuArayList = new ArrayList<>();
    private Toolbar toolbar;
    private String company_name;

    private View view = null;

    /* Temp Variables */
    private List<GroupsListData> originalList;

    /* Google Analytics*/
    public static GoogleAnalytics analytics; // Google Analytics
    public static Tracker tracker; // Google Analytics

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Attaches the keyboard-hiding touch listener to the activity's toolbar and, recursively,
        // to all of its children.
        setupUI(getActivity().findViewById(R.id.toolbar));

        groupsList = new ArrayList<>();
        groupsListDepth0 = new ArrayList<>();
        groupsListDepth1 = new ArrayList<>();
        groupsListDepth2 = new ArrayList<>();
        apiData = new ApiData();
        prepareSlideUpMenu();
        hideSoftKeyBoard(getView());

        /* Google Analytics */
        analytics = GoogleAnalytics.getInstance(context);
        // Analytics hits are batched on the device and dispatched every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0"); // Replace this with actual tracker id
        tracker.setScreenName("Groups List");
        tracker.send(new HitBuilders.ScreenViewBuilder().build()); // Google Analytics
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.main_groups_fragment_layout, container, false);
        noDataDisplayedCardView = (CardView) view.findViewById(R.id.noDataDisplayedCardView);
        noDataDisplayedTextView = (TextView) view.findViewById(R.id.noDataDisplayedTextView);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        spinner.setVisibility(View.GONE);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The arguments bundle must be set by whoever creates this fragment. COMPANYID is used in
        // both API requests, and FULLNAME, AVATARURL and USERID are copied onto every row.
        isProduction = getArguments().getBoolean("ISPROD", true);
        company_id = getArguments().getString("COMPANYID");
        fullName = getArguments().getString("FULLNAME");
        avatarUrl = getArguments().getString("AVATARURL");
        userId = getArguments().getString("USERID");

        getActivity().setTitle("Groups");

        // The adapter receives groupsList itself; later loads change that list and call
        // notifyDataSetChanged instead of creating a new adapter.
        mAdapter = new GroupListAdapter(groupsList, apiData);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);

        if (apiData.isNetworkAvailable(context)) {
            // Type 0 is the initial load: it shows the inline spinner instead of the modal sort
            // dialog and sorts by name.
            new displayGroupsListView(0).execute();
        } else {
            // Open offline activity
            Intent i = new Intent(getActivity(), NoInternetConnection.class);
            // NEW_TASK combined with CLEAR_TASK finishes the current task, so Back from the
            // offline screen cannot return here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row from groupsList each time the fragment resumes.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the inflated view so the fragment keeps no reference to it after its view is
        // destroyed.
        view = null;
    }

    private void prepareSlideUpMenu() {
        slideUpMenuArayList.add(new SlideUpRowData("Sort by Alerts", "menu_sort_alerts"));
        slideUpMenuArayList.add(new SlideUpRowData("Sort by Name", "menu_sort_name"));
        slideUpMenuArayList.add(new SlideUpRowData("Sort by Favorites", "menu_sort_favorites"));
        slideUpMenuArayList.add(new SlideUpRowData("Cancel", "ic_close_grey600"));
        // The menu fragment is built once in onCreate and reused each time the more action opens
        // it.
        slideUpMenuFragment = new SlideUpMenuFragment(slideUpMenuArayList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the one passed to setTargetFragment in onOptionsItemSelected.
        // The "sort" extra must be an integer string, because a non-numeric value makes parseInt
        // throw NumberFormatException.
        if (requestCode == (100) && resultCode == Activity.RESULT_OK && data != null) {
            String sort = data.getStringExtra("sort");
            if (sort != null) {
                // A sort choice refetches the whole list from the server rather than re-sorting
                // the rows already held.
                new displayGroupsListView(Integer.parseInt(sort)).execute();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //change menu components
        MenuItem menuAlert = menu.findItem(R.id.action_sort_by_alert);
        MenuItem menuName = menu.findItem(R.id.action_sort_by_name);
        MenuItem menuFavorite = menu.findItem(R.id.action_sort_by_favorites);

        // The sort items from more_menu are hidden because sorting is offered through the slide-up
        // menu instead.
        menuFavorite.setVisible(false);
        menuAlert.setVisible(false);
        menuName.setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.more_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu action first checks connectivity; when offline, the event is consumed and the
        // offline screen opens instead.
        if (apiData.isNetworkAvailable(context)) {
            switch (item.getItemId()) {
                case R.id.action_more:
                    // Target request code 100 routes the menu's result back to onActivityResult.
                    slideUpMenuFragment.setTargetFragment(this, 100);
                    // commitAllowingStateLoss lets the transaction go ahead even after the
                    // activity has saved its state, where commit would throw. The back stack entry
                    // lets Back close the menu.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, slideUpMenuFragment).addToBackStack(null).commitAllowingStateLoss();
                    slideUpMenuFragment.showSlideUpMenu(getActivity(), context);
                    return true;
            }
            return super.onOptionsItemSelected(item);
        } else {
            Intent in = new Intent(context, NoInternetConnection.class);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
            return true;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        // EditText views are skipped so that touching an input field does not dismiss its own
        // keyboard.
        if (!(view instanceof EditText) && view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyBoard(getView());
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void hideSoftKeyBoard(View getView) {
        // The method does nothing unless the input method is active and a view is supplied to take
        // the window token from.
        if (imm.isActive() && getView != null) {
            imm.hideSoftInputFromWindow(getView.getWindowToken(), 0);
        }
    }

    private void closeInputStream() {
        // closeSilently swallows any IOException from close, so calling it in a finally block
        // cannot throw.
        IoUtils.closeSilently(inputStream);
    }

    /**
     * Fetches the company record on a background thread only to set the toolbar title to the
     * company name, with "Groups" as the subtitle. Any failure leaves the title unchanged.
     */
    private class getCompanyInfo extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpGet request = apiData.getCompanyInfo(isProduction, company_id);
            apiData.setRequestHeaderGet(context, isProduction, request);
            try {
                HttpResponse responseh = mHttpClient.execute(request);
                inputStream = responseh.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                // Lines are joined without separators, which does not affect the JSON parse
                // because whitespace between JSON tokens is insignificant.
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                String results = builder.toString();
                // A body containing either marker text is treated as an error page and skipped
                // instead of being parsed as JSON.
                if (!results.contains("HTML") && !results.contains("failed on Open")) {
                    JSONObject jsonObject = new JSONObject(results);
                    company_name = jsonObject.getString("Name");

                    final Activity activity = getActivity();
                    // getActivity returns null once the fragment is detached, so the title update
                    // is skipped when the user has already left.
                    if (activity != null) {
                        // Title and action bar changes have to run on the UI thread, not inside
                        // doInBackground.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.setTitle(company_name);
                                ((AppCompatActivity) activity).getSupportActionBar().setSubtitle("Groups");
                            }
                        });
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // Close stream
                closeInputStream();
            }
            return null;
        }

    }

    /**
     * Fetches the group tree and rebuilds the displayed list sorted by type: 0 is the initial load
     * by name, 1 is alarm count descending, 2 is name and 3 is favorites first.
     */
    private class displayGroupsListView extends AsyncTask<Void, Void, Void> {

        /**
         * Created together with the task on the UI thread, and shown only for sort types other
         * than 0.
         */
        final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        private String type_name;
        private int type;
        /**
         * Holds every group at depth 0 to 2 in pre-order, each parent before its children; copied
         * into groupsList in onPostExecute.
         */
        private final List<GroupsListData> loadedGroups = new ArrayList<>();

        public displayGroupsListView(int type) {
            this.type = type;
            // type_name only labels the progress message. A value outside 0 to 3 leaves it null,
            // and the comparator then falls to its default case, keeping the fetched order.
            switch (type) {
                case 0:
                    type_name = "Name";
                    break;
                case 1:
                    type_name = "Alerts";
                    break;
                case 2:
                    type_name = "Name";
                    break;
                case 3:
                    type_name = "Favorites";
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // All lists are emptied and the adapter is told at once, so no stale rows stay visible
            // while the request runs.
            groupsList.clear();
            groupsListDepth0.clear();
            groupsListDepth1.clear();
            groupsListDepth2.clear();
            mAdapter.notifyDataSetChanged();
            if (type == 0) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Sorting by " + type_name + "...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpGet request = apiData.displayGroupsListView(isProduction, company_id);
            apiData.setRequestHeaderGet(context, isProduction, request);
            try {
                HttpResponse responseh = mHttpClient.execute(request);
                inputStream = responseh.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
                String results = builder.toString();
                // The JSON is parsed once the whole body has been read.
                JSONArray jsonArray = new JSONArray(results);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each top-level group is flattened recursively into loadedGroups and the
                        // per-depth lists. The adapter refresh is posted to the main looper
                        // because doInBackground runs off the UI thread.
                        extractGroup(jsonArray.getJSONObject(i), 0, null);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    // An empty array shows the no-data card instead. This goes through the
                    // activity's UI thread, so the fragment must still be attached at this point.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            noDataDisplayedCardView.setVisibility(View.VISIBLE);
                            noDataDisplayedTextView.setText("No groups to display");
                        }
                    });
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // Close stream and connection
                closeInputStream();
                // Shutting down the connection manager releases the connection opened by this
                // request's client.
                mHttpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        private GroupsListData extractGroup(JSONObject group, int depth, String pGroupId) throws JSONException {
            // All five keys read here are required: a missing key makes its getter throw
            // JSONException, which ends the parse in doInBackground. Even a leaf group must
            // therefore carry SubGroups, empty or not.
            String name = group.getString("GroupName").trim();
            String id = group.getString("GroupSysId");
            String alarmCount = group.getString("AlarmCount");
            Boolean isFavorite = group.getBoolean("IsFavorite");
            JSONArray sGroups = group.getJSONArray("SubGroups");
            boolean hasChildren = false;

            // Only top-level groups are marked as having children
            if (depth == 0) {
                hasChildren = true;
            } else if (depth > 0) {
                hasChildren = false;
            }

            /* Set Data */
            GroupsListData groupsListData = new GroupsListData(name, alarmCount, isFavorite, isProduction, hasChildren, depth);
            groupsListData.setFullName(fullName);
            groupsListData.setAvatarUrl(avatarUrl);
            groupsListData.setUserId(userId);
            groupsListData.setToken(apiData.getAccessToken());
            groupsListData.setGroupId(id);
            groupsListData.setParentId(pGroupId);
            // Groups deeper than depth 2 are still built and attached to their parent's subGroups,
            // but they never become rows in the flat list.
            if (depth < 3) {
                loadedGroups.add(groupsListData);
            }

            if (depth == 0) {
                groupsListDepth0.add(groupsListData);
            } else if (depth == 1) {
                groupsListDepth1.add(groupsListData);
            } else if (depth == 2) {
                groupsListDepth2.add(groupsListData);
            }

            // Children are handled only after their parent has been added, so the lists come out
            // in pre-order. Example: A containing B containing C gives loadedGroups [A, B, C] and
            // depth lists [A], [B], [C]. A.subGroups is [B], B.subGroups is [C], and C.subGroups
            // stays null because C has no children.
            List<GroupsListData> subGroupAssetList = null;

            if (sGroups != null && sGroups.length() > 0) {
                subGroupAssetList = new ArrayList<>();
                for (int s = 0; s < sGroups.length(); s++) {
                    JSONObject subGroup = sGroups.getJSONObject(s);
                    // Each child records this group's id as its parent id, which reinsertDepth1
                    // and reinsertDepth2 later use to decide where to place it.
                    GroupsListData subGroupAsset = extractGroup(subGroup, depth + 1, id);
                    subGroupAssetList.add(subGroupAsset);
                }
            }

            groupsListData.setSubGroups(subGroupAssetList);
            return groupsListData;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            groupsList.addAll(loadedGroups);

            // Sort
            if (groupsList.size() > 1 || !spinner.isShown()) {
                groupsList.clear(); // remove the sub sections and assets before sort
                groupsList.addAll(groupsListDepth0);

                // Only top-level groups are sorted. Collections.sort is stable, so groups with
                // equal keys keep their fetched order.
                Collections.sort(groupsList, new Comparator<GroupsListData>() {
                    @Override
                    public int compare(GroupsListData t1, GroupsListData t2) {
                        switch (type) {
                            case 0:
                                return t1.name.compareToIgnoreCase(t2.name);
                            case 1:
                                // Alarm counts are parsed from strings, so a non-numeric
                                // AlarmCount throws NumberFormatException here. Counts 3, 10 and 0
                                // sort as 10, 3, 0.
                                int count1 = Integer.parseInt(t1.alarm_count);
                                int count2 = Integer.parseInt(t2.alarm_count);
                                if (count1 < count2) {
                                    return 1;
                                } else if (count1 == count2) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            case 2:
                                return t1.name.compareToIgnoreCase(t2.name);
                            case 3:
                                boolean bool1 = t1.isFavorite;
                                boolean bool2 = t2.isFavorite;
                                // Boolean.compare needs API 19. Swapping its arguments puts
                                // favorites (true) first; on older devices this type falls back to
                                // name order.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    return Boolean.compare(bool2, bool1);
                                }
                                return t1.name.compareToIgnoreCase(t2.name);
                            default:
                                return 0;
                        }
                    }
                });
                spinner.setVisibility(View.GONE);
                progressDialog.dismiss();

                // After sorted, reinsert the subSections & assets to main list
                reinsertDepth1();
                // Depth 1 must be reinserted first, because depth-2 rows search groupsList for
                // their depth-1 parents.
                reinsertDepth2();
            } else {
                spinner.setVisibility(View.GONE);
            }

            mAdapter.notifyDataSetChanged();

            // originalList refers to the same list object as groupsList, not a copy, so later
            // changes to groupsList show through it.
            originalList = groupsList;

            // With zero or one row, sorting changes nothing, so the toolbar sort items are
            // disabled.
            if (groupsList.size() <= 1) {
                toolbar.getMenu().findItem(R.id.action_sort_by_alert).setEnabled(false);
                toolbar.getMenu().findItem(R.id.action_sort_by_name).setEnabled(false);
                toolbar.getMenu().findItem(R.id.action_sort_by_favorites).setEnabled(false);
            }

            // Started only after the list load has finished, so its use of the shared inputStream
            // does not overlap with this task's.
            new getCompanyInfo().execute(); // get companyName

        }

        /**
         * Walks the depth-1 rows backwards and inserts each one directly after its parent, so
         * siblings end up in fetched order: children B1 and B2 of P give [P, B2], then [P, B1,
         * B2]. Each row is marked not shown, so subgroups start collapsed. Parent ids are matched
         * case-insensitively, and a row whose parent matches no row is not inserted.
         */
        private void reinsertDepth1() {
            for (int i = groupsListDepth1.size() - 1; i >= 0; i--) {
                groupsListDepth1.get(i).setShown(false);
                for (int j = 0; j < groupsList.size(); j++) {
                    if (groupsList.get(j).getGroupId().equalsIgnoreCase(groupsListDepth1.get(i).getParentId())) {
                        groupsList.add(j + 1, groupsListDepth1.get(i));
                        break;
                    }
                }
            }
        }

        /**
         * Places depth-2 rows under their depth-1 parents in the same way, so a grandchild lands
         * between its parent and that parent's next sibling: C1 under B1 turns [P, B1, B2] into
         * [P, B1, C1, B2].
         */
        private void reinsertDepth2() {
            for (int i = groupsListDepth2.size() - 1; i >= 0; i--) {
                groupsListDepth2.get(i).setShown(false);
                for (int j = 0; j < groupsList.size(); j++) {
                    if (groupsList.get(j).getGroupId().equalsIgnoreCase(groupsListDepth2.get(i).getParentId())) {
                        groupsList.add(j + 1, groupsListDepth2.get(i));
                        break;
                    }
                }
            }
        }
    }
}
