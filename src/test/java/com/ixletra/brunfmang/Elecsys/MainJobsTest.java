/*
 * Drives the app's screens under Robolectric: signing in, switching between production and beta,
 * signing out, going offline and several drawer screens. Each test checks what the views show and
 * what the ApiServer recorded or stored. Most tests start from main(), which builds MainActivity
 * from the intent signIn returns and waits until the group list and the title have settled.
 * drawer() then picks a menu item and drains the main looper. rows, row and hasText read only
 * visible, laid-out views, so assertions match what a user would see, and requests filters the
 * server's recorded calls by route. Screens are chained by taking the next started intent from one
 * activity's shadow and building the next activity from it.
 */
package com.ixletra.brunfmang.Elecsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.ixletra.brunfmang.Elecsys.Activities.ForgotPasswordActivities.EnterEmailActivity;
import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.GroupActivity;
import com.ixletra.brunfmang.Elecsys.Activities.LoginActivity;
import com.ixletra.brunfmang.Elecsys.Activities.MainActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.ScheduleActivities.ScheduleSites;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.watchdogpc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stub.server.ApiServer;

/** Sign-in, the main screen and every drawer item, against the stand-in API. */
public class MainJobsTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    /** Signs in as the demo user and opens the main screen the login page starts. */
    private MainActivity main() {
        // signIn comes from the base class and yields the intent that opens the main screen.
        // setup() takes the activity through create, start and resume, so it starts loading its
        // first list.
        Intent intent = signIn("demo", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // At least one drawn row means the groups request has answered and its rows have been
        // bound and laid out.
        waitFor(() -> !rows(main.findViewById(R.id.recyclerView)).isEmpty());
        // the company's name comes last, as the title
        waitFor(() -> !"Groups".contentEquals(main.getTitle()));
        return main;
    }

    /** Picks a drawer item as a tap on it does. */
    private static void drawer(MainActivity main, int item) {
        // The drawer does not need to be opened: firing the menu item's action runs the same
        // listener a tap would.
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // Draining the main looper runs every posted task, so a started intent or a swapped screen
        // is in place before the caller checks it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The shown rows of a list, once the screen has drawn its next frames. */
    private static List<View> rows(ViewGroup list) {
        // Advancing the clock by 100 ms lets delayed layout passes run; without it, freshly bound
        // rows can still have zero height and would be left out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        List<View> shown = new ArrayList<>();
        // Children that are not VISIBLE or have zero height are skipped, so rows that are hidden
        // or not yet laid out never count as shown.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getVisibility() == View.VISIBLE && list.getChildAt(i).getHeight() > 0)
                shown.add(list.getChildAt(i));
        return shown;
    }

    /** The shown row that shows the text, or null. */
    private static View row(ViewGroup list, String text) {
        // Returns the first match in child order and null when none matches, which tests use to
        // assert that a row is absent.
        for (View r : rows(list))
            if (hasText(r, text)) return r;
        return null;
    }

    /**
     * Depth-first search that compares whole texts with equals, so searching for "2" does not
     * match a view reading "12". A view that is not VISIBLE ends the search of its whole subtree,
     * so text under a hidden parent is not found.
     */
    private static boolean hasText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static String snackbar(Activity a) {
        // snackbar_text is the Material library's id for the snackbar's message view; null means
        // no snackbar is attached to this activity's window.
        TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Keeps the list's order, so tests can index the results, for example get(1) for the second
     * call to a route.
     */
    private List<ApiServer.Recorded> requests(String route) {
        List<ApiServer.Recorded> out = new ArrayList<>();
        // The recorded list is read while holding its own lock, so the server cannot add a request
        // mid-iteration.
        synchronized (server.requests()) {
            // Routes are compared ignoring case, so "token" matches however the client spells the
            // path.
            for (ApiServer.Recorded r : server.requests())
                if (r.route.equalsIgnoreCase(route)) out.add(r);
        }
        return out;
    }

    private static void network(boolean on) {
        // Sets what the shadowed ConnectivityManager reports as the active network. true gives a
        // connected Wi-Fi network; false gives null, which the app treats as offline, as test 5
        // shows.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // ---------------------------------------------------------------- 1. sign in

    @Test
    public void signInWithRememberMeOpensTheMainScreenAndSignsInAgainAtOnce() {
        // A fresh login screen with no saved user stays on the form, so the fields can be filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText("demo");
        ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
        // Ticking remember-me is what later lets a cold start skip the form.
        login.findViewById(R.id.input_remember_me_chk).performClick();
        login.findViewById(R.id.btn_login).performClick();
        // peek waits without taking the intent, so the getNextStartedActivity call below still
        // returns it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Dana Miller", intent.getStringExtra("FULLNAME"));
        // A single sign-in asks for the user's info exactly once.
        assertEquals(1, requests("Account/GetUserInfo").size());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("Dana Miller, System Administrator", ((TextView) main.findViewById(R.id.nav_name_position)).getText().toString());
        assertEquals("Northwind Utilities", ((TextView) main.findViewById(R.id.nav_company_name)).getText().toString());
        // only the user name is kept, never the password
        SharedPreferences loginPrefs = login.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        assertEquals("demo", loginPrefs.getString("username", null));
        // Checks the stored values, not the keys, so the password under any key would fail the
        // test.
        assertFalse(loginPrefs.getAll().containsValue("demo123"));

        // Remembered: the next start of the app (a cold one: the application's values are gone)
        // goes straight to the main screen.
        GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();
        // Clearing these in-memory values makes the asserts below prove that a remembered start
        // loads them again: the time zone and the node-map drawer item both depend on them.
        app.setUserTimeZone(null);
        app.setCompanyHasNodes(false);
        // Nothing is typed here; the intent that follows is started by the login screen itself
        // from the saved sign-in.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u-1001", next.getStringExtra("USERID"));
        // and hands on the token saved at the first sign-in
        assertFalse(intent.getStringExtra("TOKEN").isEmpty());
        assertEquals(intent.getStringExtra("TOKEN"), next.getStringExtra("TOKEN"));
        // The time zone is back even though it was set to null above.
        assertEquals("Eastern Standard Time", app.getUserTimeZone());
        MainActivity remembered = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The node-map item is visible again although companyHasNodes was set to false, so the
        // remembered start restored that flag.
        assertTrue(((NavigationView) remembered.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_node_map).isVisible());
    }

    @Test
    public void signInWithoutAUserNameAsksForIt() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
        // The password alone is filled, so the username check is the one that fails.
        login.findViewById(R.id.btn_login).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The same message appears both as the field's error and in the snackbar.
        assertEquals("Username is required", ((EditText) login.findViewById(R.id.input_username)).getError().toString());
        assertEquals("Username is required", snackbar(login));
        // No recorded request proves the check runs before any call reaches the server.
        assertTrue(server.requests().isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInWithAWrongPasswordShowsTheServersAnswer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText("demo");
        ((EditText) login.findViewById(R.id.input_password)).setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The failure arrives asynchronously, as a snackbar shown once the server answers.
        waitFor(() -> snackbar(login) != null);

        // The message is the server's own text, shown as is.
        assertEquals("The user name or password is incorrect.", snackbar(login));
        // The button is enabled again after the failure, so the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- 2. forgot password

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheAnswer() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The toggle is flipped before the link is opened, which is why the reset request below is
        // recorded as beta.
        click(login, R.id.apiToggle); // to beta
        click(login, R.id.forgot_psw_link);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(EnterEmailActivity.class.getName(), intent.getComponent().getClassName());

        EnterEmailActivity email = Robolectric.buildActivity(EnterEmailActivity.class, intent).setup().get();
        TextView answer = email.findViewById(R.id.email_answer_text);
        ((EditText) email.findViewById(R.id.input_email)).setText("nobody@example.com");
        click(email, R.id.btn_send_email);
        // The answer view starts hidden and becomes visible with the first reply.
        waitFor(() -> answer.getVisibility() == View.VISIBLE);
        assertEquals("No account uses the e-mail address nobody@example.com.", answer.getText().toString());

        ((EditText) email.findViewById(R.id.input_email)).setText("dana.miller@example.com");
        click(email, R.id.btn_send_email);
        // The view is already visible after the first send, so this waits on the new text instead;
        // waiting on visibility would pass at once with the old answer.
        waitFor(() -> answer.getText().toString().startsWith("A link"));
        assertEquals("A link to reset your password was sent to dana.miller@example.com.", answer.getText().toString());
        // The server keeps each reset address in order under passwordResets, and only the known
        // address got there.
        assertEquals("dana.miller@example.com", server.data().getAsJsonArray("passwordResets").get(0).getAsString());
        assertTrue(requests("Account/ForgotPassword").get(0).beta);
    }

    // ---------------------------------------------------------------- 3. production / beta

    @Test
    public void switchingToBetaRestartsTheLoginThatThenSignsInOnBeta() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText("demo");
        ((EditText) login.findViewById(R.id.input_password)).setText("demo123");
        // Remember-me keeps the user name, which the restarted login shows below.
        login.findViewById(R.id.input_remember_me_chk).performClick();
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_api_switch).isVisible());
        SwitchCompat toggle = (SwitchCompat) MenuItemCompat.getActionView(nav.getMenu().findItem(R.id.nav_api_switch));
        // A checked switch means the app is on production before the change.
        assertTrue(toggle.isChecked());
        // The change is not applied at once: a confirmation dialog opens, and its positive button
        // accepts it.
        toggle.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent restart = shadowOf(main).getNextStartedActivity();
        // The restart carries CHANGESERVER set to 1; the default of 0 would fail the check.
        assertEquals(1, restart.getIntExtra("CHANGESERVER", 0));
        LoginActivity beta = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        ToggleButton apiToggle = beta.findViewById(R.id.apiToggle);
        assertEquals(View.VISIBLE, apiToggle.getVisibility());
        // The restarted login shows its toggle unchecked, which stands for beta here.
        assertFalse(apiToggle.isChecked());
        assertEquals("demo", ((EditText) beta.findViewById(R.id.input_username)).getText().toString());
        ((EditText) beta.findViewById(R.id.input_password)).setText("demo123");
        // Clearing the recorded calls makes get(0) below refer to this sign-in only.
        server.requests().clear();
        click(beta, R.id.btn_login);
        waitFor(() -> shadowOf(beta).peekNextStartedActivity() != null);

        // Both the token request and the user-info request went to beta.
        assertTrue(requests("token").get(0).beta);
        assertTrue(requests("Account/GetUserInfo").get(0).beta);
        // The default of true means a missing ISPROD extra also fails the check.
        assertFalse(shadowOf(beta).getNextStartedActivity().getBooleanExtra("ISPROD", true));
    }

    // ---------------------------------------------------------------- 4. sign out

    @Test
    public void logoutTellsTheServerAndReturnsToAClearedLogin() {
        MainActivity main = main();
        drawer(main, R.id.nav_logout);
        // The logout call is awaited first, so the login intent is read only after the server was
        // told.
        waitFor(() -> !requests("Account/Logout").isEmpty());

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The CLEAR extra asks the login screen to start empty.
        assertTrue(intent.getBooleanExtra("CLEAR", false));
        assertTrue(main.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("", ((EditText) login.findViewById(R.id.input_username)).getText().toString());
        // No started activity shows the cleared login stays on its form instead of signing in
        // again.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- 5. no connection

    @Test
    public void withoutNetworkTheNoConnectionScreenWaitsUntilItIsBack() {
        MainActivity main = main();
        // The main screen is already loaded; only the next navigation sees the lost network.
        network(false);
        // With no network, picking Search opens the no-connection screen instead.
        drawer(main, R.id.nav_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NoInternetConnection.class.getName(), intent.getComponent().getClassName());

        NoInternetConnection offline = Robolectric.buildActivity(NoInternetConnection.class, intent).setup().get();
        click(offline, R.id.btn_retry_connection);
        // Retrying while still offline shows a snackbar and starts nothing.
        assertEquals("Still no Internet Connection", snackbar(offline));
        assertNull(shadowOf(offline).getNextStartedActivity());

        network(true);
        click(offline, R.id.btn_retry_connection);
        // Once the network is back, retry goes to the login screen, not back to the main screen,
        // and closes itself.
        assertEquals(LoginActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        assertTrue(offline.isFinishing());
    }

    // ---------------------------------------------------------------- 6. groups

    @Test
    public void groupsTreeShowsAlarmsExpandsAndStarsAGroup() {
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Before any expansion, only the top group row is shown.
        View all = row(list, "All Sites");
        // hasText matches whole texts, so this finds a view reading exactly 2 inside the All Sites
        // row.
        assertTrue(hasText(all, "2"));
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
        // Child groups stay hidden until their parent is expanded.
        assertNull(row(list, "North Field"));

        // Expanding shows the direct children only: North Field appears, but its own child North
        // Field Lighting does not.
        all.findViewById(R.id.expandBtn).performClick();
        View south = row(list, "South Field");
        assertNotNull(row(list, "North Field"));
        assertNull(row(list, "North Field Lighting"));
        // South Field's circle view is GONE.
        assertEquals(View.GONE, south.findViewById(R.id.circle).getVisibility());

        south.findViewById(R.id.star_icon).performClick();
        waitFor(() -> !requests("Favorite/SetFavorite").isEmpty());
        // The body is compared as a whole string, so the field order Favorite, SystemId, Type
        // matters.
        assertEquals("Favorite=true&SystemId=12&Type=Group", requests("Favorite/SetFavorite").get(0).body);
        // The server keeps favorites per user id; the starred group id 12 is stored under u-1001.
        assertTrue(server.data().getAsJsonObject("favorites").getAsJsonArray("u-1001").toString().contains("\"SystemId\":\"12\""));

        // a starred group can still be expanded
        View star = row(list, "All Sites").findViewById(R.id.star_icon);
        star.performClick();
        // Waiting until the star is enabled lets its favorite request finish before the row is
        // read again.
        waitFor(star::isEnabled);
        // The row is looked up again because a starred row may have been rebound.
        assertEquals(View.VISIBLE, row(list, "All Sites").findViewById(R.id.expandBtn).getVisibility());

        // Tapping the content section opens the group, unlike the expand button and the star
        // tapped above.
        row(list, "All Sites").findViewById(R.id.content_section).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u-1001", intent.getStringExtra("USERID"));
    }

    // ---------------------------------------------------------------- 7. favorites

    @Test
    public void favoritesListsStarredGroupsAndSitesAndOpensOne() {
        MainActivity main = main();
        drawer(main, R.id.nav_favorites);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The list fills asynchronously; once one favorite site shows, the other is checked
        // directly.
        waitFor(() -> row(list, "South Field Gate") != null);
        assertNotNull(row(list, "North Field Pump 2"));

        // Tapping a starred group opens its GroupActivity with the group's id, 11.
        row(list, "North Field").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("11", intent.getStringExtra("GROUPID"));
    }

    // ---------------------------------------------------------------- 8. companies

    @Test
    public void companiesListsOnlyTheUsersCompaniesAndOpensTheGroupsOfOne() {
        MainActivity main = main();
        drawer(main, R.id.nav_companies);
        ListView list = main.findViewById(android.R.id.list);
        // The adapter holds 3 companies; a company that is not the user's, checked below, is not
        // among them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertNotNull(row(list, "Hillcrest Power"));
        assertNull(row(list, "Riverbend Transit"));

        // performItemClick needs the adapter position, so the shown row is mapped back to its
        // position first.
        int position = list.getPositionForView(row(list, "Hillcrest Power"));
        list.performItemClick(row(list, "Hillcrest Power"), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Picking a company updates the drawer header to its name.
        assertEquals("Hillcrest Power", ((TextView) main.findViewById(R.id.nav_company_name)).getText().toString());
        RecyclerView groups = main.findViewById(R.id.recyclerView);
        waitFor(() -> row(groups, "Hillcrest Feeders") != null);
        // a group with alarms and no sub-groups keeps room for its name
        assertTrue(row(groups, "Hillcrest Substations").findViewById(R.id.tvGroupName).getWidth() > 0);
        // The second GetGroups call, index 1, is the one for the picked company; the first came
        // from main() loading the user's own company.
        assertEquals("c-302", requests("Group/GetGroups").get(1).query.get("CompanySysId"));
    }

    // ---------------------------------------------------------------- 9. schedules

    @Test
    public void schedulesOpenOneWithItsSitesAndParametersAndSwitchItOff() {
        MainActivity main = main();
        drawer(main, R.id.nav_schedules);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        waitFor(() -> row(list, "Evening lights on") != null);
        // The row shows the schedule's start and end as one formatted range.
        assertTrue(hasText(row(list, "Evening lights on"), "01/05/2026 18:00 - 03/31/2026 06:00"));

        row(list, "Evening lights on").performClick();
        // The schedule is opened for a result, which is how it reports a change back.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ScheduleSites schedule = Robolectric.buildActivity(ScheduleSites.class, intent).setup().get();
        // Both containers hold a list with the same recyclerView id, so each list is looked up
        // inside its own container.
        RecyclerView sites = schedule.findViewById(R.id.sites_container).findViewById(R.id.recyclerView);
        RecyclerView params = schedule.findViewById(R.id.params_container).findViewById(R.id.recyclerView);
        assertNotNull(row(sites, "South Field Lights"));
        // A parameter row shows its label and its value, here 80 for light level.
        assertTrue(hasText(row(params, "Light level:"), "80"));
        assertNull(row(params, "Override now:"));
        // isShown also checks ancestors, so this is false when the view or any parent is hidden.
        assertFalse(schedule.findViewById(R.id.params_container).findViewById(R.id.groups_text_view).isShown());

        // Switching the schedule off sends UpdateSchedule, and the screen then sets RESULT_OK.
        schedule.findViewById(R.id.schedule_switch).performClick();
        waitFor(() -> shadowOf(schedule).getResultCode() == Activity.RESULT_OK);
        JsonObject body = com.google.gson.JsonParser.parseString(requests("Schedule/UpdateSchedule").get(0).body).getAsJsonObject();
        assertFalse(body.get("IsScheduled").getAsBoolean());
        // Site ids are sent as a JSON array of strings, in the order 105 then 202.
        assertEquals("[\"105\",\"202\"]", body.get("ListSiteSysId").toString());
        // The server stores schedules by key; the stored entry's image switches to the off state.
        JsonElement stored = server.data().getAsJsonObject("schedules").getAsJsonArray("56d1f908-35e6-4b40-9bad-ce8ee1dd5135").get(0);
        assertEquals("schedule_off", stored.getAsJsonObject().get("CtrlImage").getAsString());
    }

    // ---------------------------------------------------------------- 10. search

    @Test
    public void searchFindsGroupsAndSitesAndOpensASite() {
        MainActivity main = main();
        drawer(main, R.id.nav_search);
        SearchView search = main.findViewById(R.id.searchView);
        // Passing true also submits the query, which starts the search request.
        search.setQuery("south", true);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Results come in sections whose titles carry their counts: 3 sites and 1 group for
        // "south".
        waitFor(() -> row(list, "Sites (3)") != null);
        assertNotNull(row(list, "Groups (1)"));
        assertEquals("south", requests("Search/SearchSites").get(0).query.get("SearchText"));

        // Tapping the section title opens the site section, so its rows are shown before one is
        // tapped.
        row(list, "Sites (3)").findViewById(R.id.section_title).performClick();
        // row_content is the part of a site row that opens the site, here id 203.
        row(list, "South Field Gate").findViewById(R.id.row_content).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SiteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("203", intent.getStringExtra("SITEID"));

        // text with an ampersand reaches the server whole
        search.setQuery("gate & pump", true);
        // Waits until the third recorded search, the one for this query, has come in and the
        // no-results section is shown.
        waitFor(() -> requests("Search/SearchSites").size() == 3 && main.findViewById(R.id.noResultsFoundSection).isShown());
        // The ampersand stays inside SearchText instead of splitting the query into another
        // parameter.
        assertEquals("gate & pump", requests("Search/SearchSites").get(2).query.get("SearchText"));
    }

    // ---------------------------------------------------------------- 11. help

    @Test
    public void helpCallsSupport() {
        MainActivity main = main();
        drawer(main, R.id.nav_help);
        // The help screen's call button is tapped.
        click(main, R.id.fab_call);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in; it places no call.
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:5555550100", intent.getDataString());
    }

    // ---------------------------------------------------------------- 12. feedback

    @Test
    public void bugReportIsSentToTheServer() {
        MainActivity main = main();
        drawer(main, R.id.nav_bug_report);
        ((EditText) main.findViewById(R.id.feedback_text)).setText("The map does not load");
        click(main, R.id.btn_send_feedback);
        // Waits for the server to store the report, then for the toast that confirms it.
        waitFor(() -> server.data().getAsJsonArray("feedback").size() == 1);
        waitFor(() -> "Thank you, your report was sent".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject report = server.data().getAsJsonArray("feedback").get(0).getAsJsonObject();
        assertEquals("The map does not load", report.get("Message").getAsString());
        // The app adds the signed-in user's id to the report.
        assertEquals("u-1001", report.get("UserSysId").getAsString());
    }

    // ---------------------------------------------------------------- 13. rate

    @Test
    public void rateOpensTheStorePage() {
        MainActivity main = main();
        drawer(main, R.id.nav_rate);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The rate item opens the store's market scheme page for the app's own package.
        assertEquals("market://details?id=com.ixletra.brunfmang.watchdogpc", intent.getDataString());
    }

    // ---------------------------------------------------------------- 14. profile picture

    /** The gallery's answer for a picked image: its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set it before registering the provider; every query then reads
         * it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Returns one row whose DATA column is the file path, whatever the uri, projection or
         * selection, so the app's lookup of the picked uri resolves to the temp file.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        /**
         * Every uri is reported as a PNG image.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are never used here; insert, delete and update do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void profilePictureShowsThePickedImage() throws Exception {
        // The image is 48 by 32 pixels, so the final size checks can tell it apart from the 8 by 8
        // bitmap put in the cache below.
        File image = File.createTempFile("avatar", ".png");
        Bitmap picked = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(image)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = image.getPath();
        // Registers the provider under the gallery.test authority that the returned content uri
        // uses.
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        MainActivity main = main();
        // an image the loader already holds for another address does not take the picked one's place
        ViewGroup.LayoutParams size = main.findViewById(R.id.nav_user_avatar).getLayoutParams();
        // The cache key combines the address with the avatar view's size, the same key the loader
        // would build for that view.
        ImageLoader.getInstance().getMemoryCache().put(MemoryCacheUtils.generateKey("https://rail.company.example/images/Avatars/test.png",
                new ImageSize(size.width, size.height)), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Tapping the avatar opens a dialog; its positive button leads to the image chooser.
        main.findViewById(R.id.nav_user_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The chooser is started for a result, so the picked image comes back through the
        // activity's result callback.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped intent asks for any image type.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // Delivers the gallery's answer, a content uri on the registered authority, as the
        // chooser's result.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        Bitmap shown = ((BitmapDrawable) ((android.widget.ImageView) main.findViewById(R.id.nav_user_avatar)).getDrawable()).getBitmap();
        // A 48 by 32 bitmap shows the picked file is displayed, not the 8 by 8 one held in the
        // cache.
        assertEquals(48, shown.getWidth());
        assertEquals(32, shown.getHeight());
    }

    // ---------------------------------------------------------------- 15. slide-up menus

    @Test
    public void slideUpMenusOfGroupsOpenAndSurviveARotation() {
        // The controller is kept, unlike in main(), so the activity can be recreated later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn("demo", "demo123")).setup();
        MainActivity main = controller.get();
        waitFor(() -> !rows(main.findViewById(R.id.recyclerView)).isEmpty());
        // action_more opens the slide-up menu for the groups list.
        shadowOf(main).clickMenuItem(R.id.action_more);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The screen view becomes visible while the menu is open.
        assertEquals(View.VISIBLE, main.findViewById(R.id.screen).getVisibility());
        assertNotNull(row(main.findViewById(android.R.id.list), "Sort by Name"));
        // Recreating the activity runs the same teardown and rebuild as a rotation; the wait below
        // passes once the list shows rows again.
        controller.recreate();
        waitFor(() -> !rows(controller.get().findViewById(R.id.recyclerView)).isEmpty());

        // a group's command menu
        row(controller.get().findViewById(R.id.recyclerView), "All Sites").findViewById(R.id.content_section).performClick();
        // The group is opened from the intent the recreated main screen started.
        ActivityController<GroupActivity> group = Robolectric.buildActivity(GroupActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
        // The company's commands are awaited first, so the group's menu has its entries when
        // opened.
        waitFor(() -> !requests("Command/GetCompanyCommands").isEmpty());
        shadowOf(group.get()).clickMenuItem(R.id.action_more);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(row(group.get().findViewById(android.R.id.list), "Cancel"));
        // The test has no assertion after this point; it passes as long as recreating the group
        // screen with its menu open throws nothing.
        group.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
