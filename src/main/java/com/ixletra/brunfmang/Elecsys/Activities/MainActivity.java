/*
 * Hosts the signed-in user's main screen. It reads user and company details from the launching
 * intent, fills the navigation drawer header, and swaps fragments into the frame container as
 * drawer items are chosen. A single shared Bundle carries the server flag, ids, token and names to
 * each fragment, and keys written for one item stay in it for later ones. A drawer switch, shown
 * only to one admin role of one company, picks the production or beta server, saves the choice in
 * the apiPrefs file and restarts at the login screen. Tapping the avatar picks a gallery image,
 * shrinks it and shows it in the header, and logout posts a request in the background before
 * returning to login.
 */
package com.ixletra.brunfmang.Elecsys.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.CompaniesFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.FavoritesFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.FeedbackFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.GroupsFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.HelpFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeMapFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.SchedulesFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.SearchFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.navigation.NavigationView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Also serves as the DrawerLocker for its fragments, so they can lock or unlock the side menu
 * through setDrawerEnabled.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, DrawerLocker
{
    //Navigation Drawer Variables
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private DrawerLayout drawer;
    private CircleImageView userAvatar;
    /**
     * Static guard for the server switch listener. A value of 0 means the next change came from
     * the user and must be confirmed. A value of 1 means a confirmation dialog is already open, so
     * the next change is the switch being put back. onCreate resets it to 0, so each new instance
     * starts out ready to ask.
     */
    private static int resetSwitchApi;
    private ImageLoader imageLoader;
    /**
     * One Bundle reused for every fragment opened from the drawer. Each navigation case adds or
     * overwrites its own keys, so a fragment may also see keys left there by earlier choices.
     */
    private Bundle bundle;
    private String avatar_url;
    private String company_name;
    private String company_id;
    private String user_id;
    private String full_name;
    private TextView companyNameTxt;
    /**
     * Server choice at startup, read from the "isProd" preference and defaulting to true. The
     * switch is restored to this value whenever a change is declined.
     */
    private Boolean isProduction;
    //Data & App Variables
    private ApiData apiData;
    /**
     * Fragment chosen by the latest navigation step. A null value tells onNavigationItemSelected
     * not to swap screens and to fall through to the login or no-connection handling.
     */
    private Fragment fragment = null;
    /**
     * Editors for the apiPrefs file, which holds the server flag, and the tokenPrefs file, which
     * is wiped when the server changes.
     */
    private SharedPreferences.Editor apiPrefsEditor,tokenPrefsEditor;
    private SwitchCompat switchCompat;
    private Context context;
    /**
     * Request code that links the gallery chooser started in selectImageFromGallery to its result
     * in onActivityResult.
     */
    private static final int PICK_IMAGE = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Start each new instance with the guard cleared so the first user toggle shows the
        // confirmation dialog.
        resetSwitchApi = 0;
        context = getApplicationContext();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        apiData = new ApiData();
        GlobalVariables globalVariable = ((GlobalVariables) getApplication());
        SharedPreferences apiPrefs = this.getSharedPreferences("apiPrefs",MODE_PRIVATE);
        apiPrefsEditor = apiPrefs.edit();
        tokenPrefsEditor = this.getSharedPreferences("tokenPrefs", MODE_PRIVATE).edit();
        // The shared ImageLoader must be initialised here, before getInstance().displayImage loads
        // the avatar further down.
        setupImageLoader();
        Intent intent = getIntent();
        // Each of these extras must be present in the launching intent; a missing key makes trim
        // fail with a NullPointerException.
        full_name = intent.getExtras().getString("FULLNAME").trim();
        String role = intent.getExtras().getString("ROLE").trim();
        String roleId = intent.getExtras().getString("ROLEID").trim();
        user_id = intent.getExtras().getString("USERID").trim();
        company_name = intent.getExtras().getString("COMPANYNAME").trim();
        company_id = intent.getExtras().getString("COMPANYID").trim();
        // The company id is also stored in the application-wide GlobalVariables object, which
        // stays reachable after this activity ends.
        globalVariable.setCompanyId(intent.getExtras().getString("COMPANYID").trim());
        avatar_url = intent.getExtras().getString("AVATARURL").trim();
        apiData.setUserId(user_id);
        apiData.setUserAvatar(avatar_url);
        apiData.setUserFullName(full_name);
        //Handle side menu view
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Marks the server switch item as checked in the menu; the switch itself takes the saved
        // state later from isProduction.
        navigationView.getMenu().findItem(R.id.nav_api_switch).setChecked(true);
        navigationView.getMenu().findItem(R.id.nav_companies).getIcon().setColorFilter(Color.parseColor("#FF6600"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_groups).getIcon().setColorFilter(Color.parseColor("#4daf4e"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_favorites).getIcon().setColorFilter(Color.parseColor("#fec111"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_search).getIcon().setColorFilter(Color.parseColor("#ef4438"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_schedules).getIcon().setColorFilter(Color.parseColor("#34A5DD"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_help).getIcon().setColorFilter(Color.parseColor("#616262"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_rate).getIcon().setColorFilter(Color.parseColor("#616262"),PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_bug_report).getIcon().setColorFilter(Color.parseColor("#616262"), PorterDuff.Mode.SRC_ATOP);
        navigationView.getMenu().findItem(R.id.nav_logout).getIcon().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        // The node map entry appears only when the application object reports that the company has
        // nodes.
        navigationView.getMenu().findItem(R.id.nav_node_map).setVisible(globalVariable.getCompanyHasNodes());
        // Resources.getColor(int, Theme) exists only from API 23, so the thumb and track tints are
        // applied only on those versions. Older devices just take the switch view untinted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        { //use this code only for SDK 23+
            // State order matches the colour arrays: index 0 is unchecked and index 1 is checked.
            final int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]
                    {android.R.attr.state_checked}};
            final int[] thumbColors = new int[]
                    {
                            this.getResources().getColor(R.color.bkColor, this.getTheme()), this
                            .getResources().getColor(R.color.colorPrimary, this.getTheme())
                    };
            final int[] trackColors = new int[]
                    {
                            this.getResources().getColor(R.color
                                    .frame_background, this.getTheme()),
                            this
                                    .getResources().getColor(R.color
                                    .colorPrimarySuperDuperLight, this.getTheme())
                    };
            MenuItem navSwitchMenuItem = navigationView.getMenu().findItem(R.id
                    .nav_api_switch);
             switchCompat = ((SwitchCompat) MenuItemCompat.getActionView
                    (navSwitchMenuItem));
            Drawable wrappedDrawable = DrawableCompat.wrap(switchCompat
                    .getThumbDrawable());
            DrawableCompat.setTintList(wrappedDrawable, new ColorStateList(states,
                    thumbColors));
            Drawable wrappedDrawableTrack = DrawableCompat.wrap(switchCompat
                    .getTrackDrawable());
            DrawableCompat.setTintList(wrappedDrawableTrack, new ColorStateList(states,
                    trackColors));
        }
        else
        {
            //simple way to get the switch
            MenuItem navSwitchMenuItem = navigationView.getMenu().findItem(R.id
                    .nav_api_switch);
            switchCompat = ((SwitchCompat) MenuItemCompat.getActionView
                    (navSwitchMenuItem));
        }
        View hView = navigationView.getHeaderView(0);
        String URL;
        // A null avatar, an empty one or the literal text "null" all fall back to the default
        // avatar image; otherwise the stored relative path is appended to the images base.
        if (avatar_url == null || avatar_url.isEmpty() || avatar_url.equalsIgnoreCase("null"))
        {
            URL = "https://connect.company.example/images/Avatars/default.png";
        }
        else
        {
            URL = "https://connect.company.example/images/" + avatar_url;
        }
        imageLoader = ImageLoader.getInstance();
        userAvatar = (CircleImageView) hView.findViewById(R.id.nav_user_avatar);
        userAvatar.setOnClickListener(this);
        imageLoader.displayImage(URL, userAvatar);
        isProduction = apiPrefs.getBoolean("isProd", true);
        // The listener is removed before the saved state is applied, so restoring the switch does
        // not open the confirmation dialog. The real listener is attached further down.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(isProduction);
        companyNameTxt = (TextView) hView.findViewById(R.id.nav_company_name);
        companyNameTxt.setText(company_name);
        // The company id is kept as the hint of the company name view, and the groups and default
        // navigation cases read it back from there as COMPANYID.
        companyNameTxt.setHint(company_id);
        TextView nameTxt = (TextView) hView.findViewById(R.id.nav_name_position);
        nameTxt.setText(full_name + ", " + role);
        navigationView.setNavigationItemSelectedListener(this);
        //Navigation to handle the navigation drawer.
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // handleDrawer builds actionBarDrawerToggle, so it must run before the toggle is
        // registered and synced on the next two lines.
        handleDrawer(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // The server switch item is made visible only for one fixed company id combined with the
        // "SysAdmin" role id.
        if (company_id.equals("56d1f908-35e6-4b40-9bad-ce8ee1dd5135") && roleId.equals("SysAdmin"))
        {
            navigationView.getMenu().findItem(R.id.nav_api_switch).setVisible(true);
            navigationView.getMenu().findItem(R.id.nav_api_switch).getIcon().setColorFilter(Color.parseColor("#616262"), PorterDuff.Mode.SRC_ATOP);
        }
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean isChecked) {
                // The server name is used only for the dialog text; the value saved on YES is the
                // boolean isChecked.
                String theServer = "";
                if (isChecked) {
                    theServer = "Production";
                }
                else {
                    theServer = "beta";
                } if (resetSwitchApi == 0) {
                    resetSwitchApi = 1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Switching Servers").setMessage("Are you sure you want to switch to " + theServer + "?\nThis action will require to restart the App.").setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Putting the switch back fires this listener again with the guard at
                            // 1, which takes the else branch below and clears the guard.
                            switchCompat.setChecked(isProduction);
                            dialog.cancel();
                        }
                    }).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Saves the new server flag and clears the stored tokens before
                            // starting login on a fresh task. The CHANGESERVER extra of 1 tells
                            // the login screen this restart came from a server change.
                            apiPrefsEditor.putBoolean("isProd", isChecked);
                            apiPrefsEditor.apply();
                            drawer.closeDrawer(Gravity.START);
                            Intent loginPage = new Intent(MainActivity.this, LoginActivity.class);
                            loginPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            loginPage.putExtra("CLEAR", false);
                            loginPage.putExtra("CHANGESERVER", 1);
                            tokenPrefsEditor.clear();
                            tokenPrefsEditor.apply();
                            startActivity(loginPage);
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // Re-entry caused by resetting the switch; just restore the state
                    switchCompat.setChecked(isProduction);
                    resetSwitchApi = 0;
                }
            }
        });
        bundle = new Bundle();
        bundle.putBoolean("ISPROD", isProduction);
        bundle.putString("COMPANYNAME", company_name);
        bundle.putString("COMPANYID", company_id);
        // The token comes from the freshly created ApiData object, and the groups screen is the
        // first one shown.
        bundle.putString("TOKEN", apiData.getAccessToken());
        bundle.putString("FULLNAME", full_name);
        bundle.putString("AVATARURL", avatar_url);
        bundle.putString("USERID", user_id);
        fragment = new GroupsFragment();
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
    }
    /**
     * Builds the drawer toggle and stores it in actionBarDrawerToggle. The soft keyboard is hidden
     * when the drawer finishes opening and on every slide step, so it never covers the menu while
     * the drawer moves.
     */
    public void handleDrawer(AppCompatActivity mainActivity, DrawerLayout drawer, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes)
    {
        actionBarDrawerToggle = new ActionBarDrawerToggle(mainActivity, drawer, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                View v = MainActivity.this.getWindow().getDecorView();
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                View v = MainActivity.this.getWindow().getDecorView();
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        };
    }
    @Override
    public void setDrawerEnabled(boolean enabled)
    {
        // Disabled means locked closed: the drawer cannot be swiped open and the hamburger
        // indicator is hidden.
        int lockMode = enabled ? DrawerLayout.LOCK_MODE_UNLOCKED :
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        drawer.setDrawerLockMode(lockMode);
        actionBarDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Hides the keyboard on return when the drawer toggle reports its navigation as visible.
        if(getDrawerToggleDelegate().isNavigationVisible()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View v = getWindow().getDecorView();
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    /**
     * Sets up the global ImageLoader: images are cached on disc and in memory, scaled exactly, and
     * faded in over 300 ms. A weak-reference memory cache is used, and the disc cache is capped at
     * 100 * 1024 * 1024 bytes (100 MB).
     */
    private void setupImageLoader()
    {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024);
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }
    @Override
    public void onBackPressed()
    {
        // Back never leaves the activity: it closes the drawer when it is open and opens it
        // otherwise. The keyboard is kept hidden either way.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            drawer.openDrawer(GravityCompat.START);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // The keyboard is hidden before any navigation so it does not stay over the new screen.
        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        View v = getWindow().getDecorView();
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Items that neither open a fragment nor send the user back to the login page
        boolean skipLoginRedirect = false;
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        switch (item.getItemId())
        {
            case R.id.nav_api_switch:
                fragment = null;
                skipLoginRedirect = true;
                break;
            case R.id.nav_groups:
                bundle.putBoolean("ISPROD", isProduction);
                bundle.putString("USERID", user_id);
                bundle.putString("TOKEN", apiData.getAccessToken());
                bundle.putString("COMPANYNAME", company_name);
                // COMPANYID is read back from the hint set in onCreate rather than from
                // company_id.
                bundle.putString("COMPANYID", companyNameTxt.getHint().toString());
                bundle.putString("FULLNAME", full_name);
                bundle.putString("AVATARURL", avatar_url);
                fragment = new GroupsFragment();
                break;
            case R.id.nav_favorites:
                bundle.putBoolean("ISPROD", isProduction);
                bundle.putString("FULLNAME", full_name);
                bundle.putString("AVATARURL", avatar_url);
                bundle.putString("USERID", user_id);
                fragment = new FavoritesFragment();
                break;
            case R.id.nav_companies:
                bundle.putBoolean("ISPROD", isProduction);
                bundle.putString("TOKEN", apiData.getAccessToken());
                bundle.putString("USERID", user_id);
                fragment = new CompaniesFragment();
                break;
            case R.id.nav_search:
                // Network-dependent items leave fragment null when offline, which leads to the
                // no-connection branch at the end of the method.
                if (apiData.isNetworkAvailable(context))
                {
                    bundle.putBoolean("ISPROD", isProduction);
                    bundle.putString("AVATARURL", avatar_url);
                    fragment = new SearchFragment();
                }
                else
                {
                    fragment = null;
                }
                break;
            case R.id.nav_schedules:
                if (apiData.isNetworkAvailable(context))
                {
                    // The schedules and node map screens read the company id and server flag under
                    // the keys "CompanyID" and "Server", not COMPANYID and ISPROD.
                    bundle.putString("CompanyID", company_id);
                    bundle.putBoolean("Server", isProduction);
                    drawer.closeDrawer(Gravity.START);
                    fragment = new SchedulesFragment();
                }
                else
                {
                    fragment = null;
                }
                break;
            case R.id.nav_node_map:
                bundle.putString("CompanyID", company_id);
                bundle.putBoolean("Server", isProduction);
                fragment = new NodeMapFragment();
                break;
            case R.id.nav_bug_report:
                if (apiData.isNetworkAvailable(context))
                {
                    bundle.putBoolean("ISPROD", isProduction);
                    fragment = new FeedbackFragment();
                }
                else
                {
                    fragment = null;
                }
                break;
            case R.id.nav_help:
                if (apiData.isNetworkAvailable(context))
                {
                    fragment = new HelpFragment();
                }
                else
                {
                    fragment = null;
                }
                break;
            case R.id.nav_rate:
                fragment = null;
                skipLoginRedirect = true;
                drawer.closeDrawer(Gravity.START);
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixletra.brunfmang.watchdogpc"));
                startActivity(goToMarket);
                break;
            case R.id.nav_logout:
                // Logout leaves fragment null with the skip flag false. With a network, the
                // background logout request starts and the login redirect below runs right away,
                // without waiting for the request to finish.
                fragment = null;
                if (apiData.isNetworkAvailable(context))
                {
                    new logoutFromApp().execute();
                }
                break;
            default:
                bundle.putBoolean("ISPROD", isProduction);
                bundle.putString("TOKEN", apiData.getAccessToken());
                bundle.putString("COMPANYNAME", company_name);
                bundle.putString("COMPANYID", companyNameTxt.getHint().toString());
                bundle.putString("FULLNAME", full_name);
                bundle.putString("AVATARURL", avatar_url);
                fragment = new GroupsFragment();
                break;
        }
        // Resolves the outcome in order: swap in the chosen fragment; otherwise go to login with
        // CLEAR set to true when a network exists and the item does not skip the redirect;
        // otherwise show the no-connection screen when offline.
        if (fragment != null)
        {
            drawer.closeDrawer(Gravity.START);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
        }
        else if (!skipLoginRedirect && apiData.isNetworkAvailable(context))
        {
            drawer.closeDrawer(Gravity.START);
            Intent loginPage = new Intent(MainActivity.this, LoginActivity.class);
            // CLEAR_TASK with NEW_TASK removes this activity's task, so back from the login or
            // no-connection screen does not return here.
            loginPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            loginPage.putExtra("CLEAR", true);
            loginPage.putExtra("CHANGESERVER", 0);
            startActivity(loginPage);
            finish();
        }
        else if (!apiData.isNetworkAvailable(context))
        {
            drawer.closeDrawer(Gravity.START);
            Intent noWifi = new Intent(MainActivity.this, NoInternetConnection.class);
            noWifi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(noWifi);
            finish();
        }
        return true;
    }
    @Override
    public void onClick(View v)
    {
        // Only the header avatar registers this activity as a click listener.
        if (v.getId() == R.id.nav_user_avatar)
        {
            dialogUploadProfilePicture();
        }
    }
    /**
     * Logout from app
     **/
    private class logoutFromApp extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = apiData.logoutFromApp(true);
            post.addHeader("Authorization", "Bearer " + apiData.getAccessToken());
            try
            {
                client.execute(post);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Asks for confirmation before opening the gallery. The dialog cannot be dismissed by tapping
     * outside it or pressing back.
     */
    private void dialogUploadProfilePicture()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Profile Picture").setMessage("Would you like to upload a picture from library?").setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                selectImageFromGallery();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }
    public void selectImageFromGallery()
    {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lists every app that can return an image for ACTION_GET_CONTENT; the result
        // arrives in onActivityResult under PICK_IMAGE.
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PICK_IMAGE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 100 or 101 opens the schedules screen.
        if (requestCode == 100 || requestCode == 101)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                startScheduleFragment();
            }
        }
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK)
        {
            if (data == null)
            {
                return;
            }
            Uri selectedImageUri = data.getData();
            // Looks up the file path of the picked image through the MediaStore DATA column,
            // stopping quietly on a null intent, a null cursor, an empty cursor, a missing column
            // or a null path.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
            if (cursor == null)
            {
                return;
            }
            String picturePath = null;
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (cursor.moveToFirst() && columnIndex >= 0)
            {
                picturePath = cursor.getString(columnIndex);
            }
            // The cursor is closed before decoding, whether or not a path was found.
            cursor.close();
            if (picturePath == null)
            {
                return;
            }
            decodeFile(picturePath);
        }
    }
    /**
     * Opens the schedules screen the same way as the drawer item, minus the network check.
     */
    private void startScheduleFragment()
    {
        bundle.putString("CompanyID", company_id);
        bundle.putBoolean("Server", isProduction);
        drawer.closeDrawer(Gravity.START);
        fragment = new SchedulesFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }
    public void decodeFile(String filePath)
    {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // First pass reads only the image dimensions without loading pixels, so the sample size
        // can be chosen before the real decode.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);
        int REQUIRED_SIZE = 1024;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // Halves both sides until each is under 1024, doubling the scale each time. For example,
        // 3000 x 2000 goes to 1500 x 1000 at scale 2, then to 750 x 500 at scale 4, so the image
        // is decoded at a quarter of its size on each side.
        while (true)
        {
            if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        // The reduced bitmap replaces the header avatar on screen, and then the upload task is
        // started.
        userAvatar.setImageBitmap(BitmapFactory.decodeFile(filePath, o2));
        new ImageUploadTask().execute();
    }
    /**
     * Background task started after a new avatar is shown; its doInBackground returns null.
     */
    private class ImageUploadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params)
        {
            return null;
        }
    }
}
