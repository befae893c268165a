/*
 * Runs a site's info tab, its secondary-command screens and its two history lists under
 * Robolectric against the stub API server, then checks both the views and what the server recorded
 * or stored. Each test starts from the intent that sign-in returns in the set-up method. The site
 * screen is opened only after the main screen has been built, and screens reached from the
 * slide-up menu are then built from the intent the menu started. The command screens are built
 * inside a block synchronized on the server, with 100 ms of main-looper time run in that block.
 * Assertions read the server's data object, its last recorded request for a route, and
 * Robolectric's latest dialog and toast.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixletra.brunfmang.Elecsys.Activities.MainActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.CommunicationHistoryActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.NotificationHistoryActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SecondaryCommandsActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.EditSiteInfo.EditSiteInfoActivity;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.SiteInfoFragment;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.watchdogpc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.ApiServer;

/** A site's info tab, and its secondary commands and histories from the slide-up menu. */
public class SiteInfoCommandsHistoryJobsTest extends AppTest {

    /**
     * The signed-in intent from the set-up method; only openSite uses it, to build the main screen
     * before the site screen.
     */
    private Intent signedIn;

    /**
     * Runs before each test, so each one starts from a fresh sign-in.
     */
    @Before
    public void signIn() {
        signedIn = signIn("demo", "demo123");
    }

    /** The INFO tab of site 101 shows its info; a family link opens the linked site; edit and save. */
    @Test
    @Config(qualifiers = "w411dp-h2400dp")
    public void siteInfoShowFollowAFamilyLinkEditAndSave() {
        // Opening the site also builds the main screen and resets the site screen's static flags.
        SiteActivity site = openSite();
        // Selects the tab whose text is exactly "INFO"; if no tab matches, nothing is selected and
        // infoList fails later with "no INFO tab".
        TabLayout tabs = site.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if ("INFO".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        // The wait below counts laid-out children, not adapter items, so it relies on the tall
        // screen set by the qualifiers to lay out more than ten rows at once.
        RecyclerView info = infoList(site);
        waitFor(() -> info.getAdapter() != null && info.getChildCount() > 10);

        // The assertion message is the whole list of shown texts, so a failure prints what was on
        // screen.
        List<String> shown = texts(info);
        assertTrue(shown.toString(), shown.contains("North Field Pump 1"));
        assertTrue(shown.contains("41.8781 N") && shown.contains("87.6298 W"));
        assertTrue(shown.contains("03/03/2024"));

        // The family: this site as plain text, the linked ones as links to their site screens.
        ListView family = visible(info, R.id.site_family_links);
        assertEquals(3, family.getCount());
        TextView pump2 = family.getChildAt(1).findViewById(R.id.link_text_view);
        assertEquals("North Field Pump 2", pump2.getText().toString());
        pump2.performClick();
        // The link starts a new site screen, and its extras carry the linked site's id and name.
        Intent linked = shadowOf(site).getNextStartedActivity();
        assertEquals(SiteActivity.class.getName(), linked.getComponent().getClassName());
        assertEquals("102", linked.getStringExtra("SITEID"));
        assertEquals("North Field Pump 2", linked.getStringExtra("SITENAME"));

        // Edit: the pen opens the form filled from the info; done saves it and closes the form.
        info.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_edit).performClick();
        Intent editIntent = shadowOf(site).getNextStartedActivity();
        // The edit form is built from the very intent the pen started, so it is filled from the
        // extras the info tab put in.
        Activity edit = Robolectric.buildActivity(EditSiteInfoActivity.class, editIntent).setup().get();
        waitFor(() -> edit.findViewById(R.id.siteName) != null);
        EditText name = edit.findViewById(R.id.siteName);
        assertEquals("North Field Pump 1", name.getText().toString());
        assertEquals("41.8781", ((EditText) edit.findViewById(R.id.lat)).getText().toString());
        // Carrier and Time Zone open their pickers (empty: nothing fetches their lists); the dim layer closes them.
        for (int field : new int[]{R.id.carrier, R.id.timeZone}) {
            click(edit, field);
            assertEquals(1, ((android.view.ViewGroup) edit.findViewById(R.id.fragment_container)).getChildCount());
            assertEquals(View.VISIBLE, edit.findViewById(R.id.slide_up_layout).getVisibility());
            click(edit, R.id.dark_screen);
        }
        // A save the server refuses (the site name left empty) keeps the form open and saves nothing.
        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.done_button);
        waitFor(() -> edit.isFinishing() || ShadowToast.getLatestToast() != null);
        assertFalse("the form stays open", edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // The stored site record still has the old name, so the refused save stored nothing.
        assertEquals("North Field Pump 1", server.data().getAsJsonObject("siteInfo").getAsJsonObject("101").get("Site Name").getAsString());
        name.setText("North Field Pump One");
        ((EditText) edit.findViewById(R.id.description)).setText("Main pump, rebuilt in 2026.");
        // A second save with a new name and description.
        shadowOf(edit).clickMenuItem(R.id.done_button);
        waitFor(edit::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The save is form-encoded: spaces become '+', so "North Field Pump One" appears in the
        // body as "North+Field+Pump+One".
        ApiServer.Recorded saved = last("POST", "Site/SaveSiteInfo");
        assertTrue(saved.body, saved.body.contains("SiteSysId=101") && saved.body.contains("Name=North+Field+Pump+One"));
        JsonObject stored = server.data().getAsJsonObject("siteInfo").getAsJsonObject("101");
        assertEquals("North Field Pump One", stored.get("Site Name").getAsString());
        assertEquals("Main pump, rebuilt in 2026.", stored.get("Description").getAsString());
        // The rename reaches the site's summary record as well as its info record.
        assertEquals("North Field Pump One", server.data().getAsJsonObject("siteSummaries").getAsJsonObject("101").get("Name").getAsString());
    }

    /** A secondary command run now, with its speed filled in and its note opened and left empty. */
    @Test
    public void secondaryCommandFillParametersAndSend() {
        // Picks the command by its row text in site 101's slide-up menu.
        Intent picked = fromSiteMenu("Set Pump Speed");
        assertEquals(SecondaryCommandsActivity.class.getName(), picked.getComponent().getClassName());
        SecondaryCommandsActivity command = openCommand(picked);
        // Run Now shows the run-now parameters; the wait below wants five adapter items and five
        // laid-out rows.
        click(command, R.id.run_now_radio_btn);
        RecyclerView rows = command.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 5 && rows.getChildCount() == 5);

        // The speed goes in through the shared entry panel; the note stays empty.
        parameter(rows, "Speed (%)").performClick();
        ((EditText) command.findViewById(R.id.text_view_area)).setText("75");
        // The done button writes the panel's text back into the row that opened it, so "75" must
        // land in the speed field.
        click(command, R.id.doneBtn);
        assertEquals("75", parameter(rows, "Speed (%)").getText().toString());
        // The note (a text parameter, the last row) goes in through the same panel, left empty.
        parameter(rows, "Note").performClick();
        click(command, R.id.doneBtn);

        // Sending first shows a preview dialog listing each parameter as its label, tab characters
        // and value.
        shadowOf(command).clickMenuItem(R.id.send_form);
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(preview), message(preview).contains("Speed (%):\t\t\t75"));
        press(preview, DialogInterface.BUTTON_POSITIVE);
        // The wait ends when a different AlertDialog, the success dialog, has replaced the
        // preview.
        waitFor(() -> ShadowDialog.getLatestDialog() != preview && ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // SPEED_ACTION_URL is the route for every command sent in this class, not only the speed
        // one.
        JsonObject sent = JsonParser.parseString(last("POST", SPEED_ACTION_URL).body).getAsJsonObject();
        assertEquals("1012", sent.get("CommandSysId").getAsString());
        // The site list is a JSON array with the one site id.
        assertEquals("[\"101\"]", sent.get("ListSiteSysId").toString());
        assertFalse(sent.get("IsScheduled").getAsBoolean());
        // Parameters are matched by SystemId; 10122 is the speed field's id.
        assertEquals("75", value(sent.getAsJsonArray("CommandParameters"), "10122"));
        // value returns null when no parameter has that SystemId, so an empty note must be left
        // out of the array, not sent blank.
        assertNull("the empty note is not sent", value(sent.getAsJsonArray("CommandParameters"), "10125"));
        // Exactly one sent command is stored on the server.
        assertEquals(1, server.data().getAsJsonArray("siteSentCommands").size());

        // The latest dialog is the success one the wait above found.
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set Pump Speed Action successfully sent.", message(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(command.isFinishing());
    }

    /** A required parameter left empty stops the send, with the message on its row. */
    @Test
    public void secondaryCommandRequiredParameterMissing() {
        // Built from hand-made extras rather than the menu, with the same command id as the speed
        // test.
        SecondaryCommandsActivity command = openCommand(extras(SecondaryCommandsActivity.class, "101", "North Field Pump 1")
                .putExtra("ITEMSYSID", "1012").putExtra("COMMANDNAME", "Set Pump Speed"));
        click(command, R.id.run_now_radio_btn);
        RecyclerView rows = command.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 5);

        // Sent with the speed field still empty.
        shadowOf(command).clickMenuItem(R.id.send_form);
        shadowOf(Looper.getMainLooper()).idle();
        // The error shows on the speed row itself, and the route was never called.
        View speedRow = row(rows, "Speed (%)");
        assertEquals(View.VISIBLE, speedRow.findViewById(R.id.error_message_filed).getVisibility());
        assertEquals("This field is required.", ((TextView) speedRow.findViewById(R.id.error_message_text_view)).getText().toString());
        assertNull(last("POST", SPEED_ACTION_URL));
    }

    /** A command that is not schedulable shows no Schedule / Run Now choice and is sent as it is. */
    @Test
    public void secondaryCommandNotSchedulableSend() {
        // Uses start, not openCommand, since openCommand waits for the Schedule / Run Now choice
        // to be shown and here it stays gone.
        SecondaryCommandsActivity command = start(SecondaryCommandsActivity.class, extras(SecondaryCommandsActivity.class, "101", "North Field Pump 1")
                .putExtra("ITEMSYSID", "1013").putExtra("COMMANDNAME", "Reset Unit"));
        // The send item is enabled only once the command's answer has filled the toolbar menu.
        waitFor(() -> ((androidx.appcompat.widget.Toolbar) command.findViewById(R.id.toolbar)).getMenu().findItem(R.id.send_form).isEnabled());
        assertEquals(View.GONE, command.findViewById(R.id.radio_group_section).getVisibility());
        assertEquals(View.VISIBLE, command.findViewById(R.id.recyclerView).getVisibility());

        // Sending opens a confirmation dialog naming the command.
        shadowOf(command).clickMenuItem(R.id.send_form);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to send the Reset Unit command to the unit?", message(preview));
        press(preview, DialogInterface.BUTTON_POSITIVE);
        // The request goes out after the dialog's positive button, so the wait is on the recorded
        // request.
        waitFor(() -> last("POST", SPEED_ACTION_URL) != null);
        JsonObject sent = JsonParser.parseString(last("POST", SPEED_ACTION_URL).body).getAsJsonObject();
        assertEquals("1013", sent.get("CommandSysId").getAsString());
        assertEquals("[\"101\"]", sent.get("ListSiteSysId").toString());
        assertFalse("a command that can't be scheduled runs now", sent.get("IsScheduled").getAsBoolean());
    }

    /** A command that is not schedulable but has parameters shows its run-now ones straight away and sends them. */
    @Test
    public void secondaryCommandNotSchedulableWithParametersSend() {
        // Command 1014 has parameters but cannot be scheduled.
        SecondaryCommandsActivity command = start(SecondaryCommandsActivity.class, extras(SecondaryCommandsActivity.class, "101", "North Field Pump 1")
                .putExtra("ITEMSYSID", "1014").putExtra("COMMANDNAME", "Flush Line"));
        RecyclerView rows = command.findViewById(R.id.recyclerView);
        waitFor(() -> ((androidx.appcompat.widget.Toolbar) command.findViewById(R.id.toolbar)).getMenu().findItem(R.id.send_form).isEnabled());
        // One row is laid out and the adapter holds one item: the run-now duration, already filled
        // with 5.
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("the schedule-only date is left out", 1, rows.getAdapter().getItemCount());
        assertEquals("5", parameter(rows, "Duration (min)").getText().toString());

        shadowOf(command).clickMenuItem(R.id.send_form);
        shadowOf(Looper.getMainLooper()).idle();
        // Its confirmation is pressed without reading it.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> last("POST", SPEED_ACTION_URL) != null);
        JsonObject sent = JsonParser.parseString(last("POST", SPEED_ACTION_URL).body).getAsJsonObject();
        assertEquals("1014", sent.get("CommandSysId").getAsString());
        // 10141 is the duration parameter's SystemId.
        assertEquals("5", value(sent.getAsJsonArray("CommandParameters"), "10141"));
    }

    /** An info answer of fewer than ten fields (only the unit's first six) is shown. */
    @Test
    public void siteInfoShortAnswer() {
        // The layout is changed before the site opens, so the info tab is built from the shortened
        // one.
        JsonArray layout = server.data().getAsJsonArray("siteInfoLayout");
        while (layout.size() > 6) layout.remove(6);
        SiteActivity site = openSite();
        TabLayout tabs = site.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if ("INFO".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        RecyclerView info = infoList(site);
        waitFor(() -> info.getAdapter() != null && info.getChildCount() > 0);
        // Both texts come from the first six layout fields.
        assertTrue(texts(info).toString(), texts(info).contains("WD4-101") && texts(info).contains("A100001014F2C00"));
    }

    /** The first page, the next one on reaching its end, and an entry's decoded summary. */
    @Test
    public void communicationHistoryListLoadMoreAndDecodedSummary() {
        // Built straight from the extras the slide-up menu would put, without opening the site.
        CommunicationHistoryActivity history = Robolectric.buildActivity(CommunicationHistoryActivity.class,
                extras(CommunicationHistoryActivity.class, "101", "North Field Pump 1")).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The first page holds 20 entries.
        waitFor(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        assertEquals("STS B12.0 S-65 D0", rowText(list, 0, R.id.summary_text));
        assertEquals("01 Dec 2026", rowText(list, 0, R.id.date_text));

        // Scrolling to the last entry of the page loads the next one; 40 means one more page of
        // 20.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 40);
        // The last request for the history asked for page "1".
        assertEquals("1", last("GET", "Site/GetCommunicationHistory").query.get("PageNumber"));

        // Scrolls back and waits for row 0 to be bound again before clicking it.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content_area).performClick();
        // Clicking the content area expands the row and shows its decoded summary.
        waitFor(() -> rowText(list, 0, R.id.decoded_summary_text_view).contains("Battery: 12.0 V"));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llExpandArea).getVisibility());
    }

    /** A site that never talked to the server shows the empty card. */
    @Test
    public void communicationHistoryEmpty() {
        // Site 203 has no communication entries on the server.
        Activity history = Robolectric.buildActivity(CommunicationHistoryActivity.class,
                extras(CommunicationHistoryActivity.class, "203", "South Field Gate")).setup().get();
        waitFor(() -> history.findViewById(R.id.noDataDisplayedCardView).getVisibility() == View.VISIBLE);
        assertEquals("No Communication History", ((TextView) history.findViewById(R.id.noDataDisplayedTextView)).getText().toString());
    }

    /** The first page, the rest on reaching its end, and who a notification went to. */
    @Test
    public void notificationHistoryListLoadMoreAndRecipients() {
        // Reached through the slide-up menu, so it gets the menu's intent.
        Intent picked = fromSiteMenu("Notification History");
        assertEquals(NotificationHistoryActivity.class.getName(), picked.getComponent().getClassName());
        NotificationHistoryActivity history = Robolectric.buildActivity(NotificationHistoryActivity.class, picked).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // Again 20 entries on the first page.
        waitFor(() -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        assertEquals("North Field Pump 1: Pump Fault alarm", rowText(list, 0, R.id.summary_text));
        assertEquals("8:15 AM", rowText(list, 0, R.id.time_text));

        list.scrollToPosition(19);
        // 27 entries in all: 20 on the first page and 7 on the second.
        waitFor(() -> list.getAdapter().getItemCount() == 27);

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The arrow expands the row and fills its summary with the recipients and the message.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.arrow_img).performClick();
        waitFor(() -> rowText(list, 0, R.id.decoded_summary_text_view).startsWith("Sent To: Dana Ortiz (SMS)"));
        assertTrue(rowText(list, 0, R.id.decoded_summary_text_view).contains("Message: Pump Fault alarm at North Field Pump 1."));

        // Another row is opened, then the first again while that answer is still on its way: each asks for its own.
        synchronized (server) {
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.arrow_img).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.arrow_img).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // isShown needs the summary view and all its ancestors visible.
        waitFor(() -> list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.decoded_summary_text_view).isShown());
        assertTrue(rowText(list, 0, R.id.decoded_summary_text_view).contains("Message: Pump Fault alarm at North Field Pump 1."));
    }

    // ---------------------------------------------------------------- helpers

    private static final String SPEED_ACTION_URL = "Command/SendCommand";

    /** The extras the site screen's slide-up menu puts for every screen it opens. */
    private static Intent extras(Class<?> screen, String siteId, String siteName) {
        // The token is read from ApiData after sign-in; ISPROD is always true here.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ISPROD", true)
                .putExtra("SITENAME", siteName).putExtra("SITEID", siteId).putExtra("TOKEN", new ApiData().getAccessToken());
    }

    /** Opens the secondary command's screen, waiting for its Schedule / Run Now choice. */
    private SecondaryCommandsActivity openCommand(Intent intent) {
        // The wait below only ends if the Schedule / Run Now choice is shown, so commands that
        // hide it must use start instead.
        SecondaryCommandsActivity command = start(SecondaryCommandsActivity.class, intent);
        waitFor(() -> command.findViewById(R.id.radio_group_section).getVisibility() == View.VISIBLE);
        return command;
    }

    /** Opens site 101 as a row of its group does (after the main screen, which sets up the image loader the notes tab uses). */
    private SiteActivity openSite() {
        // The main screen is built first and then dropped; only its set-up is needed.
        Robolectric.buildActivity(MainActivity.class, signedIn).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both flags are static, so they are set here rather than left as an earlier site screen
        // in the run set them.
        SiteActivity.isFirstTime = true;
        SiteActivity.fromRefresh = false;
        // Adds the extras a group row passes on top of the slide-up menu's ones.
        Intent open = extras(SiteActivity.class, "101", "North Field Pump 1").putExtra("LASTUPDATED", "Loading...")
                .putExtra("USERID", "u-1001").putExtra("FULLNAME", "Dana Miller").putExtra("AVATARURL", "Avatars/u-1001.png");
        SiteActivity site = start(SiteActivity.class, open);
        TabLayout tabs = site.findViewById(R.id.tabs);
        // Waits for the tabs, then runs the main looper so pending tab work is done.
        waitFor(() -> tabs.getTabCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        return site;
    }

    /** Picks a row of site 101's slide-up menu; returns the screen it starts. */
    private Intent fromSiteMenu(String row) {
        // Each call opens a fresh site 101 screen.
        SiteActivity site = openSite();
        // The more item opens the slide-up menu; its list uses the platform list id.
        shadowOf(site).clickMenuItem(R.id.action_more);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = site.findViewById(android.R.id.list);
        // Every row whose command text matches is clicked, with a freshly made view for the click;
        // if none matches, nothing is started and the result is null.
        for (int i = 0; i < menu.getCount(); i++)
            if (((SlideUpRowData) menu.getItemAtPosition(i)).commandText.equals(row))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        return shadowOf(site).getNextStartedActivity();
    }

    /**
     * Starts the screen as a device does: its toolbar menu is drawn before the server answers (the
     * server waits until the first frames have run; the screens fill their menu items on the answer).
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // The activity is built and 100 ms of main-looper time run inside the synchronized block,
        // so all of that happens before the monitor on the server is released.
        synchronized (server) {
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity;
        }
    }

    /**
     * Searches all attached fragments; the info fragment must have created its view, or getView
     * returns null.
     */
    private static RecyclerView infoList(SiteActivity site) {
        for (Fragment f : site.getSupportFragmentManager().getFragments())
            if (f instanceof SiteInfoFragment) return f.getView().findViewById(R.id.recyclerView);
        throw new AssertionError("no INFO tab");
    }

    /** The texts of the visible text views and fields of a list's rows. */
    private static List<String> texts(View view) {
        // Walks the view tree depth first; a hidden view adds nothing and its children are not
        // visited, while a visible EditText counts as a TextView.
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The first shown view of the id among a list's rows. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T visible(RecyclerView list, int id) {
        // Only laid-out rows are searched, and the first one whose view is shown wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) return (T) v;
        }
        throw new AssertionError("nothing shown with id " + id);
    }

    /** The parameter row whose field has the hint. */
    private static View row(RecyclerView rows, String hint) {
        // Looks only at laid-out rows; rows with no hint are skipped, and a hint not found fails
        // the test with its name.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            CharSequence h = ((com.google.android.material.textfield.TextInputLayout) row.findViewById(R.id.single_filed)).getHint();
            if (h != null && hint.equals(h.toString())) return row;
        }
        throw new AssertionError("no parameter " + hint);
    }

    /**
     * Runs the main looper first so pending binds are done before the rows are searched.
     */
    private static EditText parameter(RecyclerView rows, String hint) {
        shadowOf(Looper.getMainLooper()).idle();
        return row(rows, hint).findViewById(R.id.single_edit_text);
    }

    /**
     * Fails with the row's position when that row is not bound, such as after it has scrolled off.
     */
    private static String rowText(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Reads the dialog's message from the standard message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper after the click so work posted by the button's listener is done before
     * the caller goes on.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Entries with no SystemId are skipped; the first match's Value is returned as a string, and
     * null means no such parameter was sent.
     */
    private static String value(JsonArray parameters, String systemId) {
        for (JsonElement e : parameters) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("SystemId") && p.get("SystemId").getAsString().equals(systemId)) return p.get("Value").getAsString();
        }
        return null;
    }
}
