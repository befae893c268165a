/*
 * Robolectric tests drive the site screen and its channel, graph, chart and note-editing screens
 * against the stub API server, then check both the views and what the server recorded or stored.
 * Each test opens a screen from an intent built with the extras the app passes between screens,
 * picks a tab, and polls with waitFor until the views have filled from the server's answers.
 * Holding the server's monitor pauses its answers, which lets a test act while a request is still
 * pending. Setup signs in, grants location, and resets the site screen's static flags; private
 * helpers find fragments, the map, popup menu items and views by type, and count recorded
 * requests.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixletra.brunfmang.Elecsys.Activities.ChannelActivities.ChannelActivity;
import com.ixletra.brunfmang.Elecsys.Activities.MainActivity;
import com.ixletra.brunfmang.Elecsys.Activities.ChannelActivities.GraphActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.EditNoteActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Features.Charts.ChartActivity;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.DataFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.NotesFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.OverviewFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteMapFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.ApiServer;

/** A site's overview, its data (channel history, graph, chart), its notes and its map. */
@Config(qualifiers = "w411dp-h2400dp")
public class SiteJobsTest extends AppTest {
    private static final String POLL = "17017118-11b1-4f92-adc0-84c3b7727d84";

    /**
     * Static flags of SiteActivity outlive a single activity instance, so each test sets them back
     * to the same start values before it opens a site.
     */
    @Before
    public void signedIn() {
        // The main screen comes first, as after a sign-in (it sets up the avatar image loader the notes use).
        Robolectric.buildActivity(MainActivity.class, signIn("demo", "demo123")).setup();
        // Location is granted by default so the map can pin the site without a prompt; the
        // permission test denies it again before it opens the map.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SiteActivity.isFirstTime = true;
        SiteActivity.fromRefresh = false;
    }

    /** The lighting site's overview: status, alarmed channels, night and day gauges, and the poll button. */
    @Test
    public void overviewShowsStatusAlertsGaugesAndSendsThePrimaryCommand() {
        // Tab indexes used by these tests: 0 overview, 1 map, 2 notes, 3 data; open waits for all
        // five tabs.
        SiteActivity site = open("202", "South Field Lights", 0);
        TabLayout tabs = site.findViewById(R.id.tabs);
        // The tab bar's background must be a MaterialShapeDrawable for this cast to succeed; its
        // default fill colour is compared with the primary colour.
        assertEquals(site.getColor(R.color.colorPrimary), ((MaterialShapeDrawable) tabs.getBackground()).getFillColor().getDefaultColor());
        View overview = fragment(site, OverviewFragment.class).getView();
        // The overview's progress bar going GONE is the signal that its data has been applied.
        waitFor(() -> overview.findViewById(R.id.progressBar1).getVisibility() == View.GONE);

        assertEquals("South Field Lights", text(overview, R.id.unit_model_name));
        assertEquals("12/01/2026 08:15", site.getSupportActionBar().getSubtitle().toString());
        // texts walks the whole alert layout, so these checks hold however the labels are nested;
        // the list is printed as the failure message.
        List<String> alerts = texts(overview.findViewById(R.id.alert_rl));
        assertTrue(alerts.toString(), alerts.contains("Lamp Current") && alerts.contains("87.5 %") && alerts.contains("Circuit 2"));
        assertEquals(View.GONE, overview.findViewById(R.id.noAlertsToDisplay).getVisibility());
        assertEquals("Lights on", text(overview, R.id.light_status_label));

        RecyclerView night = overview.findViewById(R.id.nighttime_recycler_view);
        // Child count reaches 3 only once the adapter has bound its rows, which also makes the row
        // reads below safe.
        waitFor(() -> night.getChildCount() == 3);
        assertEquals("Lamp Current", text(night.getChildAt(0), R.id.gauge_label));
        // The gauge value label carries two readings on separate lines, joined by a newline.
        assertEquals("87.5%\n230.4V", text(night.getChildAt(0), R.id.gauge_value_label));
        RecyclerView day = overview.findViewById(R.id.daytime_recycler_view);
        // The daytime list is checked through its adapter's item count rather than the laid-out
        // rows.
        assertEquals(2, day.getAdapter().getItemCount());

        click(site, R.id.poll_btn);
        // The status request follows the sent command, so by the time it is recorded the
        // SendCommand POST can be read.
        waitFor(() -> last("GET", "Command/GetCommandStatus") != null);
        // last returns the latest recorded request; its body is parsed as JSON to check the
        // command id and the one-element list of site ids.
        JsonObject sent = JsonParser.parseString(last("POST", "Command/SendCommand").body).getAsJsonObject();
        assertEquals(POLL, sent.get("CommandSysId").getAsString());
        assertEquals("[\"202\"]", sent.get("ListSiteSysId").toString());
        // A completed poll reloads the site screen.
        waitFor(() -> shadowOf(site).peekNextStartedActivity() != null);
        // peekNextStartedActivity leaves the intent in place for this call, which consumes it.
        assertEquals(SiteActivity.class.getName(), shadowOf(site).getNextStartedActivity().getComponent().getClassName());
    }

    /** A unit model whose image path is the text null: the overview shows the site with the layout's own image. */
    @Test
    public void overviewOfAUnitWithoutAModelImage() {
        // Site 107's unit model in the stub data has the text null as its image path.
        SiteActivity site = open("107", "North Field Well", 0);
        View overview = fragment(site, OverviewFragment.class).getView();
        waitFor(() -> overview.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals("North Field Well", text(overview, R.id.unit_model_name));
    }

    /** Back once the site data has come but while the layout still loads: the screen closes without building its tabs. */
    @Test
    public void backWhileTheLayoutLoads() throws Exception {
        // The controller is built here rather than through start, because the test needs two
        // separate locked phases.
        ActivityController<SiteActivity> controller = Robolectric.buildActivity(SiteActivity.class, siteIntent("101", "North Field Pump 1"));
        synchronized (server) { // the toolbar menu is drawn before the site data comes
            controller.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        while (last("GET", "Site/GetSiteData") == null) Thread.sleep(20);
        synchronized (server) { // the layout request waits here
            // Inside the second lock the progress bar is already gone from the site data, while
            // the layout answer is still held back.
            waitFor(() -> controller.get().findViewById(R.id.progressBar1).getVisibility() == View.GONE);
            controller.get().onBackPressed();
            // The screen is torn down completely before the lock is released, so the layout answer
            // arrives at a destroyed activity.
            controller.pause().stop().destroy();
        }
        // Half a second of wall-clock time lets the released layout answer reach the app; a tab
        // count of 0 afterwards shows no tabs were built from it.
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(0, ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabCount());
    }

    /** A poll from the DATA tab shows the new readings and marks only the row that changed, also on the next poll. */
    @Test
    public void dataPollShowsNewReadingsAndMarksChangedRows() {
        SiteActivity site = open("101", "North Field Pump 1", 3);
        RecyclerView channels = fragment(site, DataFragment.class).getView().findViewById(R.id.recyclerView);
        // Six channel rows are bound, including the spare input that is laid out but hidden.
        waitFor(() -> channels.getChildCount() == 6);
        synchronized (server) {
            // The first channel's stored reading is changed from 42.5 to 43.0 under the lock, so
            // no answer is built mid-change.
            server.data().getAsJsonObject("siteSummaries").getAsJsonObject("101").getAsJsonArray("Channels")
                    .get(0).getAsJsonObject().addProperty("FloatValue", 43.0);
        }
        // The loop variable is the value shown before each poll: the first pass sees 42.5 become
        // 43.0 and expects an animation on row 0, the second sees 43.0 stay 43.0 and expects none.
        for (String changed : new String[]{"42.5 psi", "43.0 psi"}) {
            // A finished poll installs a new adapter, so comparing adapter identity tells the
            // refreshed list from the old one.
            RecyclerView.Adapter<?> before = channels.getAdapter();
            // The fab is waited on before each click because the second pass must not start until
            // the poll is available again.
            waitFor(() -> site.findViewById(R.id.primary_action_fab).isEnabled());
            click(site, R.id.primary_action_fab);
            waitFor(() -> channels.getAdapter() != before && channels.getChildCount() == 6);
            assertEquals("43.0 psi", text(channels.getChildAt(0), R.id.channel_value));
            assertEquals(changed.equals("42.5 psi"), !shadowOf(channels.getChildAt(0).<View>findViewById(R.id.channel_name)).getAnimations().isEmpty());
            // Row 1's value never changes, so it never animates on either pass.
            assertTrue(shadowOf(channels.getChildAt(1).<View>findViewById(R.id.channel_name)).getAnimations().isEmpty());
        }
    }

    /** A channel of the DATA tab opens its history, whose next pages load at the end of the list. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void dataChannelHistoryLoadsMore() {
        // A smaller screen than the class default, so the first page of history rows does not fill
        // in at once and scrolling reaches the end.
        SiteActivity site = open("101", "North Field Pump 1", 3);
        RecyclerView channels = fragment(site, DataFragment.class).getView().findViewById(R.id.recyclerView);
        waitFor(() -> channels.getChildCount() == 6);
        View pressure = channels.getChildAt(0);
        assertEquals("Pump", text(pressure, R.id.site_group_title));
        assertEquals("42.5 psi", text(pressure, R.id.channel_value));
        // Index 5 holds the spare input, whose row exists but is GONE.
        assertEquals("the spare input is hidden", View.GONE, channels.getChildAt(5).getVisibility());

        pressure.findViewById(R.id.channel_row).performClick();
        // Robolectric records the started intent without launching it, so the channel screen is
        // built from that intent by hand.
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, shadowOf(site).getNextStartedActivity()).setup().get();
        RecyclerView history = channel.findViewById(R.id.recyclerView);
        // The first history page holds 20 rows.
        waitFor(() -> history.getAdapter().getItemCount() == 20 && history.getChildCount() > 0);
        assertEquals("42.5 psi", text(history.getChildAt(0), R.id.value_text));
        // The query parameter is read back as a string, so channel 1 arrives as "1".
        assertEquals("1", last("GET", "Channel/GetChannelHistory").query.get("ChannelNumber"));

        // Scrolling to the last row asks for the next page: 20 rows become 40, and the request
        // carries PageNumber "1".
        history.scrollToPosition(19);
        waitFor(() -> history.getAdapter().getItemCount() == 40);
        assertEquals("1", last("GET", "Channel/GetChannelHistory").query.get("PageNumber"));
        history.scrollToPosition(39);
        // The third page adds only 5 rows, giving 45.
        waitFor(() -> history.getAdapter().getItemCount() == 45);
    }

    /** The channel's graph over 6 then 12 months, and its chart as lines then bars. */
    @Test
    public void dataChannelGraphAndChart() {
        // The channel screen is opened straight from channelIntent, without a site screen before
        // it.
        ChannelActivity channel = Robolectric.buildActivity(ChannelActivity.class, channelIntent()).setup().get();
        shadowOf(channel).clickMenuItem(R.id.action_graph);
        Intent graphIntent = shadowOf(channel).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graphIntent.getComponent().getClassName());
        GraphActivity graph = start(GraphActivity.class, graphIntent);
        GraphView view = graph.findViewById(R.id.graph);
        waitFor(() -> view.getVisibility() == View.VISIBLE);
        // points counts the values of the graph's first series; the six-month count must land
        // between 26 and 28.
        int sixMonths = points(view);
        assertTrue("" + sixMonths, sixMonths >= 26 && sixMonths <= 28);
        shadowOf(graph).clickMenuItem(R.id.action_twelve_months);
        waitFor(() -> view.getVisibility() == View.VISIBLE && !view.getSeries().isEmpty());
        // Twelve months must give at least 52 points, roughly twice the six-month count.
        assertTrue(points(view) >= 52);

        shadowOf(channel).clickMenuItem(R.id.action_chart);
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(channel).getNextStartedActivity()).setup().get();
        LineChart line = chart.findViewById(R.id.lineChart);
        waitFor(() -> line.getVisibility() == View.VISIBLE && line.getData() != null);
        // The line chart starts on the same six-month span, so it holds exactly as many entries as
        // the graph did.
        assertEquals(sixMonths, line.getData().getDataSet().getEntries().size());
        Button months = chart.findViewById(R.id.buttonMonths);
        assertEquals(chart.getColor(R.color.colorPrimary), ((ColorDrawable) months.getBackground()).getColor());
        // The months button has a plain primary-colour background and no left padding; the cast
        // fails if the background is another drawable type.
        assertEquals(0, months.getPaddingLeft());
        click(chart, R.id.buttonMonths);
        // Idling 600 ms lets the opened panel finish appearing before its radio buttons are read
        // or clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(((RadioButton) chart.findViewById(R.id.radioButton6months)).isChecked());
        click(chart, R.id.radioButton3months);
        // Three months must give fewer entries than the six-month count taken from the graph.
        waitFor(() -> line.getVisibility() == View.VISIBLE && line.getData().getDataSet().getEntries().size() < sixMonths);
        click(chart, R.id.buttonCharts);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // buttonCharts opens the chart-type choices and bar_chart_layout picks bars, which hides
        // the line chart.
        click(chart, R.id.bar_chart_layout);
        BarChart bar = chart.findViewById(R.id.barChart);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, line.getVisibility());
    }

    /** Picking the bar chart while the first readings are still loading does not crash; the bars come once they arrive. */
    @Test
    public void barChartPickedWhileReadingsLoad() {
        ChartActivity chart;
        // Everything up to the bar pick runs while the server is held, so no readings have arrived
        // when bars are chosen.
        synchronized (server) {
            chart = Robolectric.buildActivity(ChartActivity.class, channelIntent().setClass(RuntimeEnvironment.getApplication(), ChartActivity.class)).setup().get();
            click(chart, R.id.buttonCharts);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            click(chart, R.id.bar_chart_layout);
        }
        BarChart bar = chart.findViewById(R.id.barChart);
        // Once the lock is released the readings come in and the bar chart must fill with at least
        // one entry.
        waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.getData().getDataSet().getEntries().size() > 0);
    }

    /** Notes by two users are listed; one is added, one edited and one deleted, each kept by the server. */
    @Test
    public void notesAddEditDelete() {
        SiteActivity site = open("101", "North Field Pump 1", 2);
        RecyclerView notes = fragment(site, NotesFragment.class).getView().findViewById(R.id.recyclerNotesView);
        // The site starts with three notes.
        waitFor(() -> notes.getChildCount() == 3);
        assertEquals("Sam Lee", text(notes.getChildAt(0), R.id.userName));
        assertEquals("Dana Miller", text(notes.getChildAt(1), R.id.userName));

        // The accented letter checks that non-ASCII text survives the round trip to the server.
        addNote(site, "Pump 1 greased, válve checked.");
        waitFor(() -> serverNotes().contains("Pump 1 greased, válve checked."));
        assertEquals("Pump 1 greased, válve checked.", text(notes.getChildAt(0), R.id.noteContent));
        // The new note is stored first in the site's notes and carries the user id passed in the
        // site intent.
        JsonObject added = notesOf("101").get(0).getAsJsonObject();
        assertEquals("u-1001", added.get("UserId").getAsString());

        // Edit "Seal replaced on pump 1." (now third): the editor posts the new text and deletes the old note.
        pickFromNoteMenu(notes.getChildAt(2), 0);
        Intent editIntent = shadowOf(site).getNextStartedActivity();
        // NOTEID is the id of the note being edited, 5002; 0 would mean the extra was missing.
        assertEquals(5002, editIntent.getIntExtra("NOTEID", 0));
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.editNoteEditText)).setText("Seal and bearing replaced on pump 1.");
        // The site-data request count is taken before submitting, as the baseline for the check
        // below.
        int siteDataGets = count("GET", "Site/GetSiteData");
        edit.findViewById(R.id.submitEditNote).performClick();
        waitFor(() -> serverNotes().contains("Seal and bearing replaced on pump 1.") && !serverNotes().contains("Seal replaced on pump 1.")
                && shadowOf(edit).getResultIntent() != null);
        // The editor hands back 100 in its result intent's "result" extra.
        assertEquals(100, shadowOf(edit).getResultIntent().getIntExtra("result", 0));
        // The editor's two recounts end there: no request loop.
        waitFor(() -> count("GET", "Site/GetSiteData") >= siteDataGets + 2);
        long later = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > later);
        // After 300 ms with no further requests, exactly two more site-data requests must have
        // been made.
        assertEquals(siteDataGets + 2, count("GET", "Site/GetSiteData"));
        // Feeding the editor's result back makes the site screen finish so it can be started
        // again.
        shadowOf(site).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(site.isFinishing());
        // The restarted site screen opens on NOTES.
        SiteActivity reopened = start(SiteActivity.class, shadowOf(site).getNextStartedActivity());
        TabLayout tabs = reopened.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 5);
        // Index 2 is the NOTES tab.
        assertEquals(2, tabs.getSelectedTabPosition());

        // Delete "Gate code changed to 4471." (fourth) after confirming.
        pickFromNoteMenu(notes.getChildAt(3), 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !serverNotes().contains("Gate code changed to 4471."));
        // The delete body is form-encoded; the regex keeps only the digits after NotesId=, which
        // must be 5001.
        assertEquals("5001", last("POST", "Notes/DeleteNote").body.replaceAll(".*NotesId=(\\d+).*", "$1"));
    }

    /** A note added and deleted before the list reloads has no id yet: it is found by its text and deleted. */
    @Test
    public void noteDeletedRightAfterAddingIsDeletedOnTheServer() {
        SiteActivity site = open("101", "North Field Pump 1", 2);
        RecyclerView notes = fragment(site, NotesFragment.class).getView().findViewById(R.id.recyclerNotesView);
        waitFor(() -> notes.getChildCount() == 3);
        addNote(site, "Wrong site, sorry.");
        // Both the server and the list must show the new note, four rows in all, before it is
        // deleted.
        waitFor(() -> serverNotes().contains("Wrong site, sorry.") && notes.getChildCount() == 4);

        // The new note is at the top of the list, index 0, and has no id yet.
        pickFromNoteMenu(notes.getChildAt(0), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !serverNotes().contains("Wrong site, sorry."));
        // Deleting it brings the site back to its three original notes.
        assertEquals(3, notesOf("101").size());
    }

    /** An empty note is not sent. */
    @Test
    public void emptyNoteIsNotSent() {
        SiteActivity site = open("101", "North Field Pump 1", 2);
        waitFor(() -> ((RecyclerView) site.findViewById(R.id.recyclerNotesView)).getChildCount() == 3);
        // Text made only of spaces counts as empty.
        addNote(site, "   ");
        // last returns null when no such request was recorded, so null proves nothing was posted.
        assertNull(last("POST", "Notes/SaveNote"));
        assertEquals(3, notesOf("101").size());
    }

    /** A note that the server does not save is taken off the list again, and the user is told; a refused edit keeps the old note. */
    @Test
    public void noteTheServerRejectsIsNotKept() {
        SiteActivity site = open("101", "North Field Pump 1", 2);
        RecyclerView notes = site.findViewById(R.id.recyclerNotesView);
        waitFor(() -> notes.getChildCount() == 3);
        // For this test only, SaveNote answers with a 500 error.
        server.route("POST", "Notes/SaveNote", r -> ApiServer.Response.error(500, "Server error."));
        addNote(site, "Pump 1 greased.");
        // The add-note fab showing again marks the failed attempt as finished.
        waitFor(() -> site.findViewById(R.id.fabAddNewNote).getVisibility() == View.VISIBLE);
        // The list drops back to three rows.
        assertEquals(3, notes.getAdapter().getItemCount());
        assertEquals("Could not add the note", ShadowToast.getTextOfLatestToast());

        // An edit that the server refuses keeps the old note.
        pickFromNoteMenu(notes.getChildAt(1), 0);
        Intent editIntent = shadowOf(site).getNextStartedActivity();
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.editNoteEditText)).setText("Seal and bearing replaced on pump 1.");
        edit.findViewById(R.id.submitEditNote).performClick();
        // The editor finishes even when the server refuses the edit.
        waitFor(edit::isFinishing);
        // The old note text is still stored.
        assertTrue(serverNotes().contains("Seal replaced on pump 1."));
    }

    /** The MAP tab pins the site, and the layers menu switches the map to hybrid. */
    @Test
    public void mapPinsTheSiteAndSwitchesMapType() {
        SiteActivity site = open("101", "North Field Pump 1", 1);
        GoogleMap map = map(site);
        // Exactly one marker is expected, the site's own pin.
        waitFor(() -> map.getMarkers().size() == 1);
        Marker pin = map.getMarkers().get(0);
        assertEquals("North Field Pump 1", pin.getTitle());
        // Coordinates are compared within 1e-6 degrees.
        assertEquals(41.8781, pin.getPosition().latitude, 1e-6);
        assertEquals(-87.6298, pin.getPosition().longitude, 1e-6);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // The menu fab opens the slide-up layers panel.
        click(site, R.id.menu_fab);
        assertEquals(View.VISIBLE, site.findViewById(R.id.slide_up_layout).getVisibility());
        click(site, R.id.hybrid_image_view);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // The chosen map type is kept in the mapPrefs preferences under mapType.
        assertEquals("hybrid", site.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE).getString("mapType", ""));
    }

    /** Location permission asked when the map first opens: the site screen stays, and once granted the site is pinned. */
    @Test
    public void mapAsksForLocationAndPinsTheSiteOnceGranted() {
        // The @Before grant is withdrawn, so opening the map asks for permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SiteActivity site = open("101", "North Field Pump 1", 1);
        GoogleMap map = map(site);
        waitFor(() -> shadowOf(site).getLastRequestedPermission() != null);
        assertFalse("the site screen stays open", site.isFinishing());
        ShadowActivity.PermissionsRequest asked = shadowOf(site).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records the request without answering it, so the permission callback is
        // called directly with a granted result.
        site.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("North Field Pump 1", map.getMarkers().get(0).getTitle());
    }

    /** A site without coordinates or channels: no pin, and both tabs say so. */
    @Test
    public void siteWithoutCoordinatesOrChannels() {
        // Site 106 has neither coordinates nor channels in the stub data.
        SiteActivity site = open("106", "North Field Office", 1);
        GoogleMap map = map(site);
        View mapView = fragment(site, SiteMapFragment.class).getView();
        assertEquals(View.VISIBLE, mapView.findViewById(R.id.noSiteCoordinatesRelativeLayout).getVisibility());
        assertTrue(map.getMarkers().isEmpty());
        click(site, R.id.direction_fab); // no directions, no crash
        // null means the directions fab started no activity.
        assertNull(shadowOf(site).getNextStartedActivity());
        View data = fragment(site, DataFragment.class).getView();
        waitFor(() -> data.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        // The data tab shows its empty-list text once loading ends.
        assertEquals(View.VISIBLE, data.findViewById(R.id.noSitesDisplayedTextView).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the site as a row of a group's sites does, and selects the tab once the tabs are there. */
    private SiteActivity open(String siteId, String siteName, int tab) {
        // start holds the server while the screen is set up; the tabs are waited for after the
        // lock is released, once the site data has come.
        SiteActivity site = start(SiteActivity.class, siteIntent(siteId, siteName));
        TabLayout tabs = site.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 5);
        // getTabAt returns null for an index outside 0 to 4, and select would then throw.
        tabs.getTabAt(tab).select();
        // Idling the main looper lets the tab change show its fragment before the caller looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return site;
    }

    /**
     * Extras a site row passes to the site screen: user, site name and id, an access token from
     * ApiData, and a placeholder update time.
     */
    private static Intent siteIntent(String siteId, String siteName) {
        return new Intent(RuntimeEnvironment.getApplication(), SiteActivity.class)
                .putExtra("USERID", "u-1001").putExtra("SITENAME", siteName).putExtra("SITEID", siteId)
                .putExtra("TOKEN", new ApiData().getAccessToken()).putExtra("LASTUPDATED", "Loading...")
                .putExtra("FULLNAME", "Dana Miller").putExtra("AVATARURL", "Avatars/u-1001.png");
    }

    /**
     * Starts the screen as a device does: its toolbar menu is drawn before the server answers (the
     * server waits until the first frames have run; the screens fill their menu items on the answer).
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The lock is held across setup and 100 ms of idling, then released on return, which lets
        // the server answer.
        synchronized (server) {
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity;
        }
    }

    /**
     * Extras for channel 1 of site 101, as the channel screen receives them, with units and graph
     * flag.
     */
    private Intent channelIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class).putExtra("ISPROD", true)
                .putExtra("CHANNELNAME", "Discharge Pressure").putExtra("UPDATED", "2026-12-01T08:15:00")
                .putExtra("ISALARMED", "Ok").putExtra("CHANNELNUM", 1).putExtra("SITEID", "101")
                .putExtra("SITENAME", "North Field Pump 1").putExtra("TOKEN", new ApiData().getAccessToken())
                .putExtra("UNITS", "psi").putExtra("HASGRAPH", true);
    }

    /**
     * Returns the first attached fragment of the given type, or fails the test if that tab's
     * fragment is not attached.
     */
    private static <T extends Fragment> T fragment(SiteActivity site, Class<T> type) {
        for (Fragment f : site.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static GoogleMap map(SiteActivity site) {
        SupportMapFragment mapFragment = (SupportMapFragment) fragment(site, SiteMapFragment.class)
                .getChildFragmentManager().findFragmentById(R.id.site_map);
        // A one-element array lets the async callback store the map, since a lambda cannot assign
        // a local variable.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        // getMapAsync answers through a callback, so the map is polled for until the callback has
        // run.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Opens the input, types the text and sends it; it does not wait for the server, so callers
     * wait themselves.
     */
    private static void addNote(SiteActivity site, String text) {
        click(site, R.id.fabAddNewNote);
        EditText field = site.findViewById(R.id.newNoteEditText);
        field.setText(text);
        click(site, R.id.sendBtn);
    }

    /** Long-presses a note and picks an item of its popup menu (0 Edit, 1 Delete). */
    private static void pickFromNoteMenu(View row, int item) {
        // A long press opens the note's popup menu; idling lets the popup be shown before it is
        // read.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's item list is found by type inside its content view.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // The item is clicked with the adapter's own view for it, using the index as both position
        // and id.
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match
     * among its descendants, or null if none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private com.google.gson.JsonArray notesOf(String siteId) {
        // The site's notes array in the stub data; callers that race the server read it through
        // serverNotes, which locks.
        return server.data().getAsJsonObject("siteSummaries").getAsJsonObject(siteId).getAsJsonArray("SiteNotes");
    }

    private String serverNotes() {
        // Reading under the lock keeps the snapshot from overlapping a server change; it always
        // reads site 101.
        synchronized (server) {
            return notesOf("101").toString();
        }
    }

    private static int points(GraphView graph) {
        // Counts the values of the first series between its lowest and highest x; a graph with no
        // series throws here.
        Series<?> series = graph.getSeries().get(0);
        int n = 0;
        for (java.util.Iterator<?> it = series.getValues(series.getLowestValueX(), series.getHighestValueX()); it.hasNext(); it.next()) n++;
        return n;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view fails as an assertion rather than a NullPointerException.
        assertNotNull(view);
        return view.getText().toString();
    }

    /**
     * Collects the text of every TextView under the view in layout order, depth-first, including
     * the view itself.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    private int count(String method, String route) {
        int n = 0;
        // The request list is appended on the server thread, so it is read under its own lock; the
        // method must match exactly, the route ignoring case.
        synchronized (server.requests()) {
            for (ApiServer.Recorded r : server.requests())
                if (r.method.equals(method) && r.route.equalsIgnoreCase(route)) n++;
        }
        return n;
    }
}
