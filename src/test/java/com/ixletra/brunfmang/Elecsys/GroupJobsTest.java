/*
 * Robolectric tests that sign in against the local API server, open a group's screen or a group
 * command screen from an intent, and drive them with clicks, menu items and looper idling. Each
 * test then checks the views, and also the requests the server recorded or the data it stored. The
 * @Before signs in, stores the company id and grants location. Each test then goes through
 * openGroup or open, and these return only once the first loads are done. settle advances the
 * paused looper's clock so that animations and delayed posts run out. waitFor polls for work done
 * on the AsyncTasks' real threads. row searches only the children a RecyclerView has laid out, so
 * a test scrolls before looking for rows further down.
 */
package com.ixletra.brunfmang.Elecsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.GroupActivity;
import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.MultiGroupControlActivity;
import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.SingleGroupControlActivity;
import com.ixletra.brunfmang.Elecsys.Activities.ScheduleActivities.ScheduleSites;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Fragments.GroupFragments.GroupMapFragment;
import com.ixletra.brunfmang.watchdogpc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.server.ApiServer;

/** A group's screen (sites, map) and the single- and multi-group commands from its menu. */
public class GroupJobsTest extends AppTest {
    /**
     * The controller of the group screen opened last. openGroup replaces it, and a test uses it to
     * drive that screen's lifecycle.
     */
    private ActivityController<GroupActivity> groupScreen;

    @Before
    public void signedIn() {
        // signIn returns the intent the login screen started. Its COMPANYID extra is the company
        // the main screen would keep.
        Intent main = signIn("demo", "demo123");
        // The main screen keeps the company, and the group map needs the location permission.
        Application app = RuntimeEnvironment.getApplication();
        ((GlobalVariables) app).setCompanyId(main.getStringExtra("COMPANYID"));
        // Granted on the shadow application, so the activities' permission checks pass without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A spinner tells its listener of a selection after layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Test
    public void groupSitesStarOneAndOpenIt() {
        GroupActivity group = openGroup("11", "North Field");
        RecyclerView sites = group.findViewById(R.id.recyclerView);
        // North Field, group 11, serves six sites from the server's data directory.
        assertEquals(6, sites.getAdapter().getItemCount());
        View pump2 = row(sites, "North Field Pump 2");
        // Pump 2 has two alarms: its count shows as text and its circle is visible, while Pump 1's
        // circle is gone.
        assertEquals("2", text(pump2, R.id.alert_number));
        assertEquals(View.VISIBLE, pump2.findViewById(R.id.circle).getVisibility());
        assertEquals(View.GONE, row(sites, "North Field Pump 1").findViewById(R.id.circle).getVisibility());

        // The command menu's last row, Cancel, closes it.
        shadowOf(group).clickMenuItem(R.id.action_more);
        settle();
        // The slide-up menu is a ListView placed inside fragment_container. The search goes
        // through that container so it finds this list rather than some other one.
        ListView menu = group.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        settle();
        assertEquals(View.GONE, group.findViewById(R.id.slide_up_layout).getVisibility());

        // Unstar one site and at once star another: the stand-in keeps the star among the user's
        // favorites, and each row still opens its own site.
        View star = row(sites, "North Field Pump 1").findViewById(R.id.star_icon);
        // Both star views are captured before any click, so the waits and checks below use the
        // same view objects.
        View pump2Star = row(sites, "North Field Pump 2").findViewById(R.id.star_icon);
        // Pump 2 is clicked first and Pump 1 second, so the last PUT recorded is Pump 1's
        // Favorite=true for SystemId 101.
        pump2Star.performClick();
        star.performClick();
        // Each star is disabled while its request is out. When both are enabled again, both
        // answers have arrived.
        waitFor(() -> star.isEnabled() && pump2Star.isEnabled());
        assertEquals("Favorite=true&SystemId=101&Type=Site", last("PUT", "Favorite/SetFavorite").body);
        // The server keeps favorites per user id. u-1001 is the USERID extra that openGroup
        // passes.
        assertTrue(server.data().getAsJsonObject("favorites").getAsJsonArray("u-1001").toString().contains("{\"Type\":\"Site\",\"SystemId\":\"101\"}"));

        row(sites, "North Field Pump 2").findViewById(R.id.content_section).performClick();
        // getNextStartedActivity also removes the intent it returns, so later checks see only
        // activities started after this point.
        Intent opened = shadowOf(group).getNextStartedActivity();
        assertEquals(SiteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("102", opened.getStringExtra("SITEID"));
        assertEquals("North Field Pump 2", opened.getStringExtra("SITENAME"));

        // Back from the site: the group is loaded again, with the star the stand-in kept.
        groupScreen.pause().stop().restart().start().resume();
        // The RecyclerView is looked up again on every poll rather than reusing the sites
        // reference.
        waitFor(() -> group.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount() == 6);
        settle();
        RecyclerView again = group.findViewById(R.id.recyclerView);
        // PorterDuffColorFilter equality compares both the color and the mode, so the star's state
        // is read from its tint.
        assertEquals(new PorterDuffColorFilter(group.getColor(R.color.star_selected), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row(again, "North Field Pump 1").findViewById(R.id.star_icon)).getColorFilter());

        // Another user does not see these stars.
        signIn("operator", "operator123");
        RecyclerView theirs = openGroup("11", "North Field").findViewById(R.id.recyclerView);
        assertEquals(new PorterDuffColorFilter(group.getColor(R.color.star_unselected), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) row(theirs, "North Field Pump 1").findViewById(R.id.star_icon)).getColorFilter());
    }

    @Test
    public void groupMapPinsTheSitesWithCoordinatesAndOpensOne() {
        GroupActivity group = openGroup("11", "North Field");
        // map() switches to the second tab and waits for the map to be ready.
        GoogleMap map = map(group);
        // North Field Office has no coordinates; "41.8760 N" / "87.6250 W" is west of Greenwich.
        List<String> titles = new ArrayList<>();
        Marker gate = null;
        for (Marker m : map.getMarkers()) {
            if (!titles.contains(m.getTitle())) titles.add(m.getTitle());
            if (m.getTitle().equals("North Field Gate")) gate = m;
        }
        // Five distinct titles, checked against five markers in all below, means no site got a
        // second marker.
        assertEquals(5, titles.size());
        // Each site is pinned once, though the map is drawn again when its tab is shown.
        assertEquals(5, map.getMarkers().size());
        assertFalse(titles.contains("North Field Office"));
        // "87.6250 W" maps to -87.625, because western longitudes are negative.
        assertEquals(-87.625, gate.getPosition().longitude, 1e-9);

        map.clickInfoWindow(gate);
        // The intent is read from the application's shadow rather than the group activity's.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SiteActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("103", opened.getStringExtra("SITEID"));
    }

    @Test
    public void aGroupWithoutSitesSaysSo() {
        // Group 1 has no sites, so the empty-list text and the no-coordinates view both show while
        // the list is gone.
        GroupActivity group = openGroup("1", "All Sites");
        assertEquals(View.VISIBLE, group.findViewById(R.id.noSitesDisplayedView).getVisibility());
        assertEquals(View.GONE, group.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, group.findViewById(R.id.noSiteCoordinatesRelativeLayout).getVisibility());
    }

    @Test
    public void singleGroupCommandGoesToTheChosenSites() {
        SingleGroupControlActivity command = open(SingleGroupControlActivity.class, "11", R.id.action_more, "Set Light Level");
        RecyclerView sites = command.findViewById(R.id.recyclerView);
        // Waits until all six site rows are laid out, since they load on a background thread.
        waitFor(() -> sites.getChildCount() == 6);
        // A site whose schedule already runs this command cannot be chosen.
        assertFalse(row(sites, "North Field Lights").findViewById(R.id.row_checkbox).isEnabled());
        // A site ticked, drawn again (as a scroll does) and unticked leaves none chosen: Next stays.
        row(sites, "North Field Tank").findViewById(R.id.row_checkbox).performClick();
        // notifyDataSetChanged rebinds every row. If the rebind dropped the tick, the next click
        // would tick the row again instead of unticking it.
        sites.getAdapter().notifyDataSetChanged();
        settle();
        row(sites, "North Field Tank").findViewById(R.id.row_checkbox).performClick();
        tap(command, R.id.next_btn);
        // The option step's radio button has not been inflated yet, which shows Next stayed on the
        // site step.
        assertNull(command.findViewById(R.id.manual_radio_btn));
        row(sites, "North Field Pump 1").findViewById(R.id.row_checkbox).performClick();
        row(sites, "North Field Gate").findViewById(R.id.row_checkbox).performClick();

        // minutesOn is null, so no mode is chosen and only the level is typed.
        setLevelAndPreview(command, R.id.manual_radio_btn, "75", null);
        // Two sites are counted, Pump 1 and Gate, the two rows ticked just above.
        assertEquals("2", text(command.getWindow().getDecorView(), R.id.sites_number));
        shadowOf(command).clickMenuItem(R.id.action_menu_done);

        JsonObject sent = sentCommand();
        // 101 is Pump 1 and 103 is Gate, the ids the favorite and map tests saw. They are listed
        // in row order.
        assertEquals("[\"101\",\"103\"]", sent.get("ListSiteSysId").toString());
        assertFalse(sent.get("IsScheduled").getAsBoolean());
        assertEquals("75", parameter(sent, "7012"));
        // Parameter 7014 holds "1" in this run, alongside the typed level in 7012.
        assertEquals("1", parameter(sent, "7014"));
        assertEquals("Set Light Level Action successfully sent.", dialogMessage());
    }

    @Test
    public void aCommandsRowsKeepTheirOwnValuesWhenScrolledAndDrawnAgain() {
        // Group 19 has a single site, East Field Pump, which is why the wait is for one child.
        SingleGroupControlActivity command = open(SingleGroupControlActivity.class, "19", R.id.action_more, "Set Pump Mode");
        RecyclerView sites = command.findViewById(R.id.recyclerView);
        waitFor(() -> sites.getChildCount() == 1);
        row(sites, "East Field Pump").findViewById(R.id.row_checkbox).performClick();
        tap(command, R.id.next_btn);
        tap(command, R.id.manual_radio_btn);
        RecyclerView params = command.findViewById(R.id.recyclerView);
        type(command, params, "Flow (l/min)", "40");
        // Speed "High", at the end, adds "Boost minutes" (the 7th row), which only a schedule shows.
        params.scrollBy(0, 1000);
        settle();
        for (int i = 0; i < params.getChildCount(); i++)
            if (params.getChildAt(i).findViewById(R.id.drop_down_spinner).isShown())
                params.getChildAt(i).<Spinner>findViewById(R.id.drop_down_spinner).setSelection(1);
        settle();
        params.scrollBy(0, 1000);
        settle();
        // Position 6, the seventh row, is bound but not shown, because this run is manual, not
        // scheduled.
        assertFalse(params.findViewHolderForAdapterPosition(6).itemView.isShown());
        // Back at the top, a value typed draws the rows again: each switch keeps its own state.
        params.scrollBy(0, -1000);
        settle();
        // Typing here redraws the rows scrolled past earlier, which is what tests that each switch
        // row keeps its own state.
        type(command, params, "Start delay (s)", "7");

        // The preview scrolled to the end and drawn again: each row keeps its own text.
        tap(command, R.id.next_btn);
        // The preview is ready once its sites_number view exists.
        waitFor(() -> command.findViewById(R.id.sites_number) != null);
        RecyclerView preview = command.findViewById(R.id.recyclerView);
        preview.scrollBy(0, 1000);
        // Forces every preview row to be bound again after the scroll, so a row bound with another
        // row's text would fail below.
        preview.getAdapter().notifyDataSetChanged();
        settle();
        // Preview labels end with a colon, unlike the labels in the entry list.
        assertEquals("7", text(row(preview, R.id.label_text, "Start delay (s):"), R.id.value_text));
        assertEquals("", text(row(preview, R.id.label_text, "High"), R.id.value_text));
        shadowOf(command).clickMenuItem(R.id.action_menu_done);
        JsonObject sent = sentCommand();
        // 7061 and 7063 are read back from the command the server stored. Their values come from
        // the switch rows set above.
        assertEquals("1", parameter(sent, "7061"));
        assertEquals("0", parameter(sent, "7063"));
    }

    @Test
    public void aScheduleListsTheChildOfItsChosenOption() {
        // A schedule of the pump command, with Speed "High", holds its parameters as Schedule ones.
        JsonArray kept = new JsonArray();
        // Each parameter of command 706 is deep-copied, so editing the copies leaves the server's
        // stored definitions unchanged.
        for (JsonElement e : server.data().getAsJsonObject("groupCommandDefs").getAsJsonObject("706").getAsJsonArray("CommandParameters")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("ParameterType", "Schedule");
            // Value "2" selects High for Speed, which brings in its child row "Boost minutes".
            if (p.get("Label").getAsString().equals("Speed")) p.addProperty("Value", "2");
            kept.add(p);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleSites.class)
                .putExtra("ListSites", "[]").putExtra("CommandParameters", kept.toString());
        RecyclerView params = Robolectric.buildActivity(ScheduleSites.class, intent).setup().visible().get()
                .findViewById(R.id.params_container).findViewById(R.id.recyclerView);
        // Scrolled down to Speed, then on to the end, where its child is.
        settle();
        params.scrollBy(0, 1000);
        settle();
        params.scrollBy(0, 1000);
        settle();
        // The 10 comes from the copied definition, since the test changed only Speed and the
        // parameter type.
        assertEquals("10", text(row(params, R.id.label_text, "Boost minutes:"), R.id.value_text));
    }

    @Test
    public void aCommandWhoseDataCannotBeLoadedSaysSo() {
        // The intent is built by hand rather than through the group menu, so a fresh screen can be
        // started on each pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleGroupControlActivity.class)
                .putExtra("GroupId", "11").putExtra("GroupName", "North Field").putExtra("CommandName", "Set Light Level");
        // First the group's sites, then its commands, fail to load: no site list is shown.
        for (String failing : new String[]{"Command/GetGroupCommandSites", "Command/GetGroupCommands"}) {
            // Makes this route answer HTTP 500 with an error message from this point on.
            server.route("GET", failing, r -> ApiServer.Response.error(500, "Server error."));
            SingleGroupControlActivity command = Robolectric.buildActivity(SingleGroupControlActivity.class, intent).setup().visible().get();
            // The progress bar is gone once loading has ended, whether it failed or not.
            waitFor(() -> command.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // No fragment was added to the container, so no site list was shown.
            assertNull(command.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
            assertEquals("There was an error, please try again", text(command.getWindow().getDecorView(), R.id.snackbar_text));
        }
        // Without the command its sites were not asked for.
        assertEquals("701", last("GET", "Command/GetGroupCommandSites").query.get("CommandSysId"));
    }

    @Test
    public void aRequiredParameterLeftEmptyStopsTheCommand() {
        SingleGroupControlActivity command = open(SingleGroupControlActivity.class, "11", R.id.action_more, "Set Light Level");
        RecyclerView sites = command.findViewById(R.id.recyclerView);
        waitFor(() -> sites.getChildCount() == 6);
        row(sites, "North Field Pump 1").findViewById(R.id.row_checkbox).performClick();
        tap(command, R.id.next_btn);
        tap(command, R.id.manual_radio_btn);

        // Next is tapped with Level still empty, so the form is checked before anything is sent.
        tap(command, R.id.next_btn);
        RecyclerView params = command.findViewById(R.id.recyclerView);
        View level = row(params, R.id.single_filed, "Level (%)");
        assertEquals("This field is required.", text(level, R.id.error_message_text_view));
        assertEquals(View.VISIBLE, level.findViewById(R.id.error_message_filed).getVisibility());
        // The radio button is still there, so the screen stayed on the parameter step.
        assertNotNull(command.findViewById(R.id.manual_radio_btn));
        // No POST to SendGroupCommand was recorded, so the command never left the app.
        assertNull(last("POST", "Command/SendGroupCommand"));
    }

    @Test
    public void aSiteOpenedWhileItsStarIsSentAndAnotherRowTapped() {
        GroupActivity group = openGroup("11", "North Field");
        RecyclerView sites = group.findViewById(R.id.recyclerView);
        // The star and at once the row: the site opens and the star still reaches the stand-in.
        View star = row(sites, "North Field Pump 1").findViewById(R.id.star_icon);
        star.performClick();
        row(sites, "North Field Pump 1").findViewById(R.id.content_section).performClick();
        // Waits until the star's request has come back and the star is enabled again.
        waitFor(star::isEnabled);
        assertEquals("Favorite=true&SystemId=101&Type=Site", last("PUT", "Favorite/SetFavorite").body);
        // This read also removes the intent, so the null check below sees only activities started
        // later.
        assertEquals("101", shadowOf(group).getNextStartedActivity().getStringExtra("SITEID"));

        // Any row still shown, tapped before the site screen covers the list, opens nothing more.
        settle();
        // Taps every row that is still clickable. None of them may start a second activity.
        for (int i = 0; i < sites.getChildCount(); i++)
            if (sites.getChildAt(i).findViewById(R.id.content_section).isClickable())
                sites.getChildAt(i).findViewById(R.id.content_section).performClick();
        assertNull(shadowOf(group).getNextStartedActivity());
    }

    @Test
    public void multiGroupCommandScheduledForAWholeGroup() {
        // The multi-group menu item leads to the multi-group command screen.
        MultiGroupControlActivity command = open(MultiGroupControlActivity.class, "11", R.id.action_multi_group, "Set Light Level");
        RecyclerView groups = command.findViewById(R.id.recyclerView);
        waitFor(() -> groups.getChildCount() > 0);
        // The groups are asked for the command tapped, though the company's list starts with another.
        assertEquals("701", last("GET", "Command/GetCommandGroups").query.get("CommandSysId"));
        // All of North Field's sites that can take the command.
        row(groups, R.id.group_name_text, "North Field").findViewById(R.id.check_all_img).performClick();

        // Schedule is chosen with level 40, and minutesOn 12 also picks the timed mode and fills
        // in its child.
        setLevelAndPreview(command, R.id.schedule_radio_btn, "40", "12");
        assertEquals("1", text(command.getWindow().getDecorView(), R.id.groups_number));
        // Five of North Field's six sites: the site whose schedule already runs this command is
        // left out.
        assertEquals("5", text(command.getWindow().getDecorView(), R.id.sites_number));
        shadowOf(command).clickMenuItem(R.id.action_menu_done);

        JsonObject sent = sentCommand();
        assertEquals("[\"101\",\"102\",\"103\",\"104\",\"106\"]", sent.get("ListSiteSysId").toString());
        assertTrue(sent.get("IsScheduled").getAsBoolean());
        assertEquals("40", parameter(sent, "7012"));
        // Parameter 7015 carries the "Minutes on" value typed in setLevelAndPreview.
        assertEquals("12", parameter(sent, "7015"));
        // The start date left at "now" is today, as the date picker writes dates.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), parameter(sent, "7017"));
        assertEquals("Set Light Level Action successfully sent.", dialogMessage());
    }

    // ------------------------------------------------------------------ steps

    /** A group row as GroupListAdapter opens it. */
    private GroupActivity openGroup(String id, String name) {
        // The same extras for every group, with token "t" and user u-1001. Only the id and name
        // change.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupActivity.class)
                .putExtra("GROUPNAME", name).putExtra("GROUPID", id).putExtra("TOKEN", "t")
                .putExtra("FULLNAME", "Dana Miller").putExtra("AVATARURL", "").putExtra("USERID", "u-1001");
        // visible() attaches the window, so views lay out and isShown gives real answers.
        groupScreen = Robolectric.buildActivity(GroupActivity.class, intent).setup().visible();
        GroupActivity group = groupScreen.get();
        // Returns only after the company's commands have been requested and the list view exists.
        waitFor(() -> last("GET", "Command/GetCompanyCommands") != null && group.findViewById(R.id.recyclerView) != null);
        settle();
        return group;
    }

    /** Group screen, its menu item, then the command's row in the slide-up menu: the command screen. */
    private <T extends Activity> T open(Class<T> type, String groupId, int menuItem, String commandName) {
        GroupActivity group = openGroup(groupId, "North Field");
        shadowOf(group).clickMenuItem(menuItem);
        settle();
        ListView menu = group.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getView(i, null, menu).<TextView>findViewById(R.id.command_text).getText().toString().equals(commandName))
                menu.performItemClick(null, i, i);
        // The group screen starts the command screen for a result. Robolectric does not launch it,
        // so the test builds it from that intent.
        Intent intent = shadowOf(group).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // The navigation view shows once the command screen has loaded its data.
        waitFor(() -> activity.findViewById(R.id.navigationView).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Step two: Run Now or Schedule, the level typed in the entry overlay (and, given minutesOn,
     * Mode "Timed" with its child "Minutes on" typed too); then the preview.
     */
    private void setLevelAndPreview(Activity command, int option, String level, String minutesOn) {
        // The first Next moves from the site step to the Run Now or Schedule choice.
        tap(command, R.id.next_btn);
        tap(command, option);
        RecyclerView params = command.findViewById(R.id.recyclerView);
        type(command, params, "Level (%)", level);
        if (minutesOn != null) {
            for (int i = 0; i < params.getChildCount(); i++)
                if (params.getChildAt(i).findViewById(R.id.drop_down_spinner).isShown())
                    params.getChildAt(i).<Spinner>findViewById(R.id.drop_down_spinner).setSelection(1);
            settle();
            type(command, params, "Minutes on", minutesOn);
            // Checks that the overlay wrote the value into the row's own edit text.
            assertEquals(minutesOn, text(row(params, R.id.single_filed, "Minutes on"), R.id.single_edit_text));
        }
        tap(command, R.id.next_btn);
        waitFor(() -> command.findViewById(R.id.sites_number) != null);
    }

    /** A value typed in the entry overlay of the parameter row with the label. */
    private static void type(Activity command, RecyclerView params, String label, String value) {
        // A tap on the field opens the shared entry overlay. Its text_view_area takes the value,
        // and doneBtn writes it back to the row.
        row(params, R.id.single_filed, label).findViewById(R.id.single_edit_text).performClick();
        ((EditText) command.findViewById(R.id.text_view_area)).setText(value);
        tap(command, R.id.doneBtn);
    }

    /** A tap, then the fragment animations run out. */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private static void settle() {
        // Advances the paused main looper by two seconds of its own clock, without sleeping, so
        // queued and delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private JsonObject sentCommand() {
        waitFor(() -> last("POST", "Command/SendGroupCommand") != null);
        JsonArray sent = server.data().getAsJsonArray("groupSentCommands");
        // Exactly one stored command is expected, so a send that went out twice fails the test.
        assertEquals(1, sent.size());
        return sent.get(0).getAsJsonObject();
    }

    private static String parameter(JsonObject command, String id) {
        for (JsonElement p : command.getAsJsonArray("CommandParameters"))
            if (p.getAsJsonObject().get("SystemId").getAsString().equals(id))
                return p.getAsJsonObject().get("Value").getAsString();
        // Returns null when no parameter has that SystemId.
        return null;
    }

    private static String dialogMessage() {
        // Polls until the latest dialog is an androidx AlertDialog, the one that holds the result
        // message.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private GoogleMap map(FragmentActivity group) {
        ((com.google.android.material.tabs.TabLayout) group.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        GroupMapFragment page = null;
        for (Fragment f : group.getSupportFragmentManager().getFragments())
            if (f instanceof GroupMapFragment) page = (GroupMapFragment) f;
        // A one-element array lets the callback's lambda store the map it receives.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.site_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown row of a list whose name (R.id.listText, R.id.textView, ...) reads the text. */
    private static View row(RecyclerView list, String name) {
        // Checks every row for listText first, then for textView. A hidden or absent TextView is
        // skipped, so only the visible name matches.
        for (int id : new int[]{R.id.listText, R.id.textView})
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(id);
                if (t != null && t.getVisibility() == View.VISIBLE && t.getText().toString().equals(name))
                    return list.getChildAt(i);
            }
        // A row that is not among the laid-out children fails the test with its name.
        throw new AssertionError("no row " + name);
    }

    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            // TextInputLayout rows are matched by their hint, and other rows by their TextView's
            // text.
            CharSequence shown = v instanceof com.google.android.material.textfield.TextInputLayout
                    ? ((com.google.android.material.textfield.TextInputLayout) v).getHint() : ((TextView) v).getText();
            if (v.isShown() && text.contentEquals(shown)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
