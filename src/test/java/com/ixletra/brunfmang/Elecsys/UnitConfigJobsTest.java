package com.ixletra.brunfmang.Elecsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixletra.brunfmang.Elecsys.Features.Unit_Config.ChannelObjectSetting;
import com.ixletra.brunfmang.Elecsys.Features.Unit_Config.UnitConfigChangeList;
import com.ixletra.brunfmang.Elecsys.Features.Unit_Config.UnitConfigChannelList;
import com.ixletra.brunfmang.Elecsys.Features.Unit_Config.UnitConfigSettingsList;
import com.ixletra.brunfmang.watchdogpc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stub.server.ApiServer;

/** A unit's configuration, from the site's slide-up menu entry "Unit Configuration". */
public class UnitConfigJobsTest extends AppTest {

    @Before
    public void signedIn() {
        signIn("demo", "demo123");
    }

    @Test
    public void editSaveAndSendAChannelSetting() {
        UnitConfigChannelList config = openConfig();
        assertEquals("Door input", rowText(config, R.id.unit_config_recyclerView, 2, R.id.unit_config_channel_name_textView));
        // The nodes' row has a grouping icon but no alarm icon: its name still has room.
        assertTrue(rowOf(config, R.id.unit_config_recyclerView, 0).findViewById(R.id.unit_config_channel_name_textView).getWidth() > 0);

        // The channel's settings: rename it through the shared editor, then go back: it is saved.
        UnitConfigSettingsList settings = openChannel(config, 2);
        rename(settings, "Back door");
        returnFrom(settings, config);
        waitFor(() -> last("UnitConfig/Save") != null);
        assertTrue(setting("cfg-101-1-1").get("Pending").getAsBoolean());

        // Read back: the screen opened again shows the saved value, pending, and sends it.
        UnitConfigChannelList again = openConfig();
        UnitConfigSettingsList reread = openChannel(again, 2);
        assertEquals("Back door", ((TextView) row(reread, 0).findViewById(R.id.settingText)).getText().toString());
        assertTrue(again.findViewById(R.id.accept_imageButton).isEnabled());
        click(again, R.id.accept_imageButton);
        confirm();
        waitFor(again::isFinishing);
        assertEquals("New configuration settings sent for North Field Pump 1",
                shadowOf(again).getResultIntent().getStringExtra("message"));
        assertEquals("Back door", setting("cfg-101-1-1").get("OldValue").getAsString());
        assertFalse(setting("cfg-101-1-1").get("Pending").getAsBoolean());
    }

    @Test
    public void aRangeSettingStopsAtItsMaximum() {
        UnitConfigChannelList config = openConfig();
        UnitConfigSettingsList settings = openChannel(config, 3);
        // Without the admin icon the value sits at the row's end, not over its label.
        assertTrue(row(settings, 0).findViewById(R.id.unit_config_seekBar_units).getLeft()
                >= row(settings, 0).findViewById(R.id.unit_config_range_label).getRight());
        ((SeekBar) row(settings, 0).findViewById(R.id.unit_config_seekBar)).setProgress(250);
        assertEquals("100 V", ((TextView) row(settings, 0).findViewById(R.id.unit_config_seekBar_units)).getText().toString());
        returnFrom(settings, config);

        waitFor(() -> last("UnitConfig/Save") != null);
        assertEquals("100", setting("cfg-101-2-1").get("Value").getAsString());
    }

    @Test
    public void thePreviewDropsAChangeAndSendsTheRest() {
        UnitConfigChannelList config = openConfig();
        UnitConfigSettingsList settings = openChannel(config, 2);
        rename(settings, "Back door");
        row(settings, 2).findViewById(R.id.unit_config_checkbox).performClick();
        returnFrom(settings, config);
        waitFor(() -> "1".equals(setting("cfg-101-1-3").get("Value").getAsString()));

        // The change list: the channel, then its two changes; the checkbox change goes to the trash.
        UnitConfigChangeList changes = openPreview(config);
        assertEquals("Door input", rowText(changes, R.id.unit_config_change_recyclerView, 0, R.id.unit_config_changes_heading));
        assertEquals("Back door", rowText(changes, R.id.unit_config_change_recyclerView, 1, R.id.unit_config_changes_setting_new));
        rowOf(changes, R.id.unit_config_change_recyclerView, 2).findViewById(R.id.unit_config_trashcan).performClick();
        sendFromPreview(changes, config);

        waitFor(config::isFinishing);
        assertEquals("0", setting("cfg-101-1-3").get("Value").getAsString());
        assertEquals("Back door", setting("cfg-101-1-1").get("OldValue").getAsString());
    }

    @Test
    public void thePreviewSendsWhenNothingIsDropped() {
        UnitConfigChannelList config = openConfig();
        UnitConfigSettingsList settings = openChannel(config, 2);
        rename(settings, "Back door");
        returnFrom(settings, config);
        waitFor(() -> last("UnitConfig/Save") != null);

        // Backing out of the preview first leaves the saved change as it is.
        UnitConfigChangeList first = openPreview(config);
        first.onBackPressed();
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivityForResult().intent, shadowOf(first).getResultCode(), null);

        sendFromPreview(openPreview(config), config);
        waitFor(config::isFinishing);
        assertEquals("Back door", setting("cfg-101-1-1").get("OldValue").getAsString());
        assertFalse(setting("cfg-101-1-1").get("Pending").getAsBoolean());
    }

    @Test
    public void switchTheApplicationThenRestoreTheDefaults() {
        setting("cfg-101-2-3").addProperty("Value", "15");
        setting("cfg-101-2-3").addProperty("Pending", true);
        UnitConfigChannelList config = openConfig();
        click(config, R.id.advanced_settings);
        ListView apps = config.findViewById(android.R.id.list);
        apps.performItemClick(apps.getChildAt(1), 1, 1);
        confirm();
        waitFor(() -> last("UnitConfig/UpdateApp") != null);
        assertEquals("1", server.data().getAsJsonArray("unitConfigs").get(0).getAsJsonObject().get("ApplicationId").getAsString());

        waitFor(() -> config.findViewById(R.id.restore_default_config_button).isEnabled());
        assertTrue(config.findViewById(R.id.accept_imageButton).isEnabled());
        click(config, R.id.restore_default_config_button);
        confirm();
        confirm();
        waitFor(() -> last("UnitConfig/resetConfig") != null);
        assertEquals("{\"\":\"9f1a0000-0000-0000-0000-000000000101\"}", last("UnitConfig/resetConfig").body);
        assertEquals("60", setting("cfg-101-2-3").get("Value").getAsString());
        // Reloaded after the reset, nothing is left to undo, preview or send.
        waitFor(() -> !config.findViewById(R.id.accept_imageButton).isEnabled());
    }

    /** Turning the phone while the application menu is open re-creates the screen without a crash. */
    @Test
    public void theAppMenuSurvivesARotation() {
        UnitConfigChannelList config = openConfig();
        click(config, R.id.advanced_settings);
        config.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- helpers

    /** As the site's slide-up menu opens the screen for site 101. */
    private UnitConfigChannelList openConfig() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitConfigChannelList.class)
                .putExtra("ISPROD", true).putExtra("SITENAME", "North Field Pump 1").putExtra("SITEID", "101");
        UnitConfigChannelList config = Robolectric.buildActivity(UnitConfigChannelList.class, intent).setup().get();
        RecyclerView list = config.findViewById(R.id.unit_config_recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return config;
    }

    /** Taps a channel row and opens the settings screen it asks for. */
    private UnitConfigSettingsList openChannel(UnitConfigChannelList config, int position) {
        rowOf(config, R.id.unit_config_recyclerView, position).performClick();
        Intent started = shadowOf(config).peekNextStartedActivityForResult().intent;
        UnitConfigSettingsList settings = Robolectric.buildActivity(UnitConfigSettingsList.class, viaParcel(started)).setup().get();
        waitFor(() -> true);
        return settings;
    }

    /** Back from the settings screen: its result reaches the channel list as Android hands it on. */
    private void returnFrom(UnitConfigSettingsList settings, UnitConfigChannelList config) {
        settings.onBackPressed();
        IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        shadowOf(config).receiveResult(started.intent, shadowOf(settings).getResultCode(), viaParcel(shadowOf(settings).getResultIntent()));
    }

    /** Types a new value for the first (text) setting through the screen's shared editor. */
    private static void rename(UnitConfigSettingsList settings, String value) {
        row(settings, 0).findViewById(R.id.settingText).performClick();
        ((EditText) settings.findViewById(R.id.unit_config_text_view_area)).setText(value);
        click(settings, R.id.unit_config_doneBtn);
    }

    private UnitConfigChangeList openPreview(UnitConfigChannelList config) {
        click(config, R.id.preview_imageButton);
        Intent started = shadowOf(config).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UnitConfigChangeList.class, viaParcel(started)).setup().get();
    }

    /** Send in the change list, confirmed; its result goes back to the channel list. */
    private void sendFromPreview(UnitConfigChangeList changes, UnitConfigChannelList config) {
        click(changes, R.id.accept_imageButton);
        confirm();
        IntentForResult started = shadowOf(config).getNextStartedActivityForResult();
        shadowOf(config).receiveResult(started.intent, shadowOf(changes).getResultCode(), viaParcel(shadowOf(changes).getResultIntent()));
    }

    private static android.view.View rowOf(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static android.view.View row(UnitConfigSettingsList settings, int position) {
        return rowOf(settings, R.id.unit_config_settings_recyclerView, position);
    }

    private static String rowText(Activity activity, int list, int position, int id) {
        return ((TextView) rowOf(activity, list, position).findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the dialog on top. */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An intent as it travels between activities: written to a parcel and read back. */
    private static Intent viaParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(ChannelObjectSetting.class.getClassLoader());
        return copy;
    }

    /** A setting of site 101's unit in the stand-in's live data, by ItemSysId. */
    private JsonObject setting(String itemSysId) {
        JsonObject unit = server.data().getAsJsonArray("unitConfigs").get(0).getAsJsonObject();
        for (JsonElement group : unit.getAsJsonArray("GroupConfigs"))
            for (JsonElement s : group.getAsJsonObject().getAsJsonArray("ListSettings"))
                if (s.getAsJsonObject().get("ItemSysId").getAsString().equals(itemSysId)) return s.getAsJsonObject();
        throw new AssertionError(itemSysId);
    }
}
