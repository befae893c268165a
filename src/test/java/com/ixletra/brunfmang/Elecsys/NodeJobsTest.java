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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixletra.brunfmang.Elecsys.Activities.MainActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodeEditActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodeMapsActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodesActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.SetNodeLocationActivity;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeMapFragment;
import com.ixletra.brunfmang.watchdogpc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.function.LongSupplier;

import stub.server.ApiServer;

/** Node maps, a node's editor, a site's nodes by node group, a node's location. */
public class NodeJobsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent signInIntent;

    @Before
    public void signedInWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInIntent = signIn("demo", "demo123");
    }

    /** The drawer offers the company's node map; a unit's nodes are linked from it. */
    @Test
    public void companyNodeMapLinksANode() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signInIntent).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_node_map).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_node_map, 0);
        shadowOf(Looper.getMainLooper()).idle();
        NodeMapFragment fragment = (NodeMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        GoogleMap map = map(fragment.getChildFragmentManager());
        // 4 units with coordinates (North Field Office has none) and 5 nodes with coordinates.
        waitFor(() -> titles(map).size() == 9);

        // A unit's info window opens its options; "link" keeps only the nodes it sees or has linked.
        Marker unit = marker(map, "North Field Pump 1");
        map.clickMarker(unit);
        map.clickInfoWindow(unit);
        assertEquals(View.VISIBLE, main.findViewById(R.id.slide_up_layout_options).getVisibility());
        click(main, R.id.link_option_layout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_NodeCancelSave).getVisibility());
        assertFalse(marker(map, "Node 0006").isVisible());
        Marker unlinked = marker(map, "Node 0002");
        assertTrue(unlinked.isVisible());

        map.clickMarker(unlinked);
        map.clickInfoWindow(unlinked);
        click(main, R.id.node_button_link);
        // The status poll confirms the link, then stops on its next round and leaves the map's redraw to the main thread.
        LongSupplier polls = () -> server.requests().stream().filter(r -> r.route.equals("UnitNode/GetNodesStatus")).count();
        waitFor(() -> polls.getAsLong() == 1);
        Marker drawn = marker(map, "Node 0002");
        for (int i = 0; i < 750 && polls.getAsLong() < 2; i++) Thread.sleep(20);
        assertTrue(drawn == marker(map, "Node 0002"));
        // The redraw replaces the pins rather than adding to them.
        waitFor(() -> marker(map, "Node 0002") != drawn);
        assertEquals(9, map.getMarkers().size());
        assertTrue(last("UnitNode/LinkAndUnlinkNodes").body.contains("{\"SerialNumber\":\"N-0002\",\"Action\":\"link\"}"));
        assertEquals(7, node(2).get("Status").getAsInt());
        assertEquals("9f1a0000-0000-0000-0000-000000000101", node(2).get("LinkedToUnitSysId").getAsString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_NodeCancelSave).getVisibility());

        // Out of link mode, a node's info window opens its editor.
        Marker pole = marker(map, "Pole 1");
        map.clickInfoWindow(pole);
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NodeEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("N-0001", edit.getStringExtra("SerialNumber"));
    }

    /** A company without nodes has no node map in the drawer. */
    @Test
    public void aCompanyWithoutNodesHasNoNodeMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("operator", "operator123")).setup().get();
        assertFalse(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_node_map).isVisible());
    }

    /** Node management of a group: a node is renamed in its editor and saved. */
    @Test
    public void groupNodeMapEditsAndSavesANode() {
        NodeMapsActivity maps = openMap("ISGROUP", true, "GROUPID", "11");
        GoogleMap map = map(maps.getSupportFragmentManager());
        waitFor(() -> titles(map).size() == 7);
        Marker pole = marker(map, "Pole 1");
        map.clickMarker(pole);
        map.clickInfoWindow(pole);
        IntentForResult forResult = shadowOf(maps).getNextStartedActivityForResult();

        NodeEditActivity editor = Robolectric.buildActivity(NodeEditActivity.class, forResult.intent).setup().get();
        RecyclerView rows = editor.findViewById(R.id.nodeEditRecyclerView);
        assertEquals("Linked", text(rows, 3, R.id.dataPoint2Text));
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.nodeNameText).performClick();
        ((EditText) editor.findViewById(R.id.text_view_area)).setText("Pole One");
        click(editor, R.id.doneBtn);
        shadowOf(editor).clickMenuItem(R.id.action_node_edit_save);
        waitFor(editor::isFinishing);
        assertEquals("Pole One", node(1).get("UserAssignedName").getAsString());
        assertEquals(80, node(1).get("Intensity").getAsInt());

        // The map takes the editor's result.
        shadowOf(maps).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Pole One", pole.getTitle());

        // Read back: the site's node map shows the saved name.
        GoogleMap site = map(openMap("ISGROUP", false, "SITEID", "101").getSupportFragmentManager());
        waitFor(() -> titles(site).size() == 3);
        assertNotNull(marker(site, "Pole One"));
    }

    /** A site's nodes by node group; a node is put in a group and saved. */
    @Test
    public void nodesOfASiteByNodeGroupAreSaved() {
        NodesActivity nodes = openNodes();
        TabLayout tabs = nodes.findViewById(R.id.tabs);
        assertEquals("Circuit\n1", tabs.getTabAt(0).getText().toString());
        assertEquals("Circuit\n2", tabs.getTabAt(1).getText().toString());
        // Tab "Circuit 1" lists its node (checked) and the node of no group (unchecked).
        View node2 = row(nodes, "Node 0002");
        assertFalse(((CheckBox) node2.findViewById(R.id.row_checkbox)).isChecked());
        assertTrue(((CheckBox) row(nodes, "Pole 1").findViewById(R.id.row_checkbox)).isChecked());

        node2.findViewById(R.id.row_checkbox).performClick();
        click(nodes, R.id.node_save_icon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(nodes::isFinishing);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, node(2).get("NodeGroupId").getAsInt());
        assertEquals(7, node(2).get("Status").getAsInt());

        // Read back: opened again, the node is checked in "Circuit 1".
        assertTrue(((CheckBox) row(openNodes(), "Node 0002").findViewById(R.id.row_checkbox)).isChecked());
    }

    /** A node's location is taken from the phone and saved. */
    @Test
    public void setsANodesLocation() {
        SetNodeLocationActivity activity = openLocation(3);
        click(activity, R.id.buttonGetLocation);
        fix(41.8783, -87.6296);
        assertEquals("41.8783 N", ((TextView) activity.findViewById(R.id.textViewLat)).getText().toString());
        assertEquals("87.6296 W", ((TextView) activity.findViewById(R.id.textViewLong)).getText().toString());

        click(activity, R.id.buttonSetLocation);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(41.8783, node(3).get("Latitude").getAsDouble(), 1e-9);

        // Read back: the node that had no position now has its marker on the site's map.
        GoogleMap site = map(openMap("ISGROUP", false, "SITEID", "101").getSupportFragmentManager());
        waitFor(() -> titles(site).size() == 4);
        assertEquals(41.8783, marker(site, "Pole 3").getPosition().latitude, 1e-9);
    }

    /** A node without a position has no marker but is in its unit's node list, which opens its editor. */
    @Test
    public void aNodeWithoutPositionIsListedUnderItsUnit() {
        // Node 0002 has no position either: it comes first among its site's nodes without one.
        node(2).add("Latitude", JsonNull.INSTANCE);
        node(2).add("Longitude", JsonNull.INSTANCE);
        NodeMapsActivity maps = openMap("ISGROUP", false, "SITEID", "101");
        GoogleMap map = map(maps.getSupportFragmentManager());
        waitFor(() -> titles(map).size() == 2);
        assertNull(marker(map, "Pole 3"));
        map.clickInfoWindow(marker(map, "North Field Pump 1"));
        click(maps, R.id.view_nodes_layout);
        RecyclerView list = maps.findViewById(R.id.viewNodeRecyclerView);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Pole 3".equals(((TextView) list.getChildAt(i).findViewById(R.id.node_name)).getText().toString()))
                list.getChildAt(i).performClick();
        assertEquals(View.GONE, maps.findViewById(R.id.slide_up_layout_view_nodes).getVisibility());
        IntentForResult edit = shadowOf(maps).getNextStartedActivityForResult();
        assertEquals("Pole 3", edit.intent.getStringExtra("Name"));

        // Given a position in its editor, it gets a marker and stays once in the list, beside the other node without one.
        shadowOf(maps).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("Latitude", "41.8783")
                .putExtra("Longitude", "-87.6296").putExtra("DisplayName", "Pole 3"));
        assertNotNull(marker(map, "Pole 3"));
        map.clickInfoWindow(marker(map, "North Field Pump 1"));
        click(maps, R.id.view_nodes_layout);
        RecyclerView again = maps.findViewById(R.id.viewNodeRecyclerView);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < again.getChildCount(); i++)
            names.add(((TextView) again.getChildAt(i).findViewById(R.id.node_name)).getText().toString());
        assertEquals(3, again.getChildCount());
        assertTrue(names.contains("Node 0002") && names.contains("Pole 3"));
    }

    /** A site whose only unit has no position opens its node map with no markers. */
    @Test
    public void aSiteWithoutPositionsOpensAnEmptyNodeMap() {
        NodeMapsActivity maps = openMap("ISGROUP", false, "SITEID", "106");
        GoogleMap map = map(maps.getSupportFragmentManager());
        waitFor(() -> maps.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertTrue(map.getMarkers().isEmpty());
        assertFalse(maps.isFinishing());
    }

    /** The server refuses a node it doesn't know: the editor stays open and says so. */
    @Test
    public void aRefusedSaveKeepsTheEditorOpen() {
        Intent intent = new Intent(context, NodeEditActivity.class).putExtra("Id", 99).putExtra("SiteSysId", "101")
                .putExtra("Name", "Ghost").putExtra("Lat", "").putExtra("Lng", "").putExtra("SerialNumber", "N-0099");
        NodeEditActivity editor = Robolectric.buildActivity(NodeEditActivity.class, intent).setup().get();
        shadowOf(editor).clickMenuItem(R.id.action_node_edit_save);
        waitFor(() -> editor.findViewById(R.id.snackbar_text) != null);
        assertEquals("There was an error, please try again",
                ((TextView) editor.findViewById(R.id.snackbar_text)).getText().toString());
        assertFalse(editor.isFinishing());
    }

    /** Saving with no change sends nothing and leaves. */
    @Test
    public void savingNoChangeSendsNothing() {
        NodesActivity nodes = openNodes();
        click(nodes, R.id.node_save_icon);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No changes have been made", ShadowToast.getTextOfLatestToast());
        assertTrue(nodes.isFinishing());
        assertNull(last("UnitNode/SetNodeInfoWithLinking"));
    }

    /** Turning the phone on a site's nodes by node group re-creates the screen without a crash. */
    @Test
    public void theNodesScreenSurvivesARotation() {
        NodesActivity nodes = openNodes();
        nodes.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ helpers

    private NodeMapsActivity openMap(String isGroup, boolean group, String idKey, String id) {
        Intent intent = new Intent(context, NodeMapsActivity.class).putExtra("Server", true)
                .putExtra(isGroup, group).putExtra(idKey, id);
        return Robolectric.buildActivity(NodeMapsActivity.class, intent).setup().get();
    }

    private NodesActivity openNodes() {
        Intent intent = new Intent(context, NodesActivity.class).putExtra("SITEID", "101").putExtra("NumberOfNodeGroups", "2");
        NodesActivity nodes = Robolectric.buildActivity(NodesActivity.class, intent).setup().get();
        TabLayout tabs = nodes.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 2);
        return nodes;
    }

    private SetNodeLocationActivity openLocation(int id) {
        Intent intent = new Intent(context, SetNodeLocationActivity.class).putExtra("SiteSysId", "101")
                .putExtra("Id", id).putExtra("Server", true);
        return Robolectric.buildActivity(SetNodeLocationActivity.class, intent).setup().get();
    }

    /** The phone's GPS reports a position. */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(FragmentManager fragments) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(R.id.site_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The titles of the markers (the map is drawn when it is ready and when the data is in: a marker may be there twice). */
    private static Set<String> titles(GoogleMap map) {
        Set<String> titles = new HashSet<>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /** The last marker with that title (a redraw adds the markers again). */
    private static Marker marker(GoogleMap map, String title) {
        Marker found = null;
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle())) found = m;
        return found;
    }

    /** The row of a node on the first node-group page (the one shown), by the node's name. */
    private static View row(NodesActivity nodes, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((ListFragment) nodes.getSupportFragmentManager().getFragments().get(0)).getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.row_content).getVisibility() == View.VISIBLE
                    && name.equals(((TextView) row.findViewById(R.id.node_name)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(RecyclerView rows, int position, int id) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private JsonObject node(int id) {
        for (JsonElement e : server.data().getAsJsonArray("nodes"))
            if (e.getAsJsonObject().get("Id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }
}
