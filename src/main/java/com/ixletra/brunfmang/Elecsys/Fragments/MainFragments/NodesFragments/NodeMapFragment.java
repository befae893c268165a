/*
 * Shows a company's units and nodes as coloured pins on a Google map and lets the user link nodes
 * to a selected unit or unlink them. On creation a background task downloads units and nodes, and
 * splits the nodes into those with at least one coordinate and those with none. Whichever finishes
 * last, the download or the map, calls prepareMarkPointsOnMap to draw the pins. Tapping a unit's
 * info window opens an options menu, from which enterLinkMode starts edit mode. In edit mode,
 * tapped nodes are queued and the link button posts the queue; a timer then polls node status
 * every 4 seconds, applying confirmed changes until none are pending. Tapping a node opens
 * NodeEditActivity, and its result updates that node's pin.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodeEditActivity;
import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.NodeListAdapter;
import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.PopupAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Helpers.NodeMapOptionsSlideUpMenu;
import com.ixletra.brunfmang.Elecsys.Helpers.NodeMapSlideUpMenu;
import com.ixletra.brunfmang.Elecsys.Helpers.NodeMapViewNodesSlideUpMenu;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, info-window and marker listener, and Play services location
 * client, so map, marker and location events all arrive in the methods below and share this
 * fragment's fields.
 */
public class NodeMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Root view returned by onCreateView; cleared in onDestroyView.
     */
    private View view = null;
    /**
     * Null until onMapReady runs; methods that touch the map, such as setMapLocation and the
     * map-type helpers, need it set first.
     */
    private GoogleMap mGoogleMap;

    /**
     * Nodes with at least one non-empty coordinate that is not the text "null";
     * prepareMarkPointsOnMap gives each node that has both coordinates a marker whose tag points
     * back to the node.
     */
    private List<NodeObject> nodesCollection = new ArrayList<NodeObject>();
    /**
     * Nodes tapped during edit mode, waiting to be sent by linkNodesAndUnits; flipToEditMode
     * empties it when a new edit session starts.
     */
    private List<NodeObject> nodesLinkUnlinkCollection = new ArrayList<NodeObject>();
    /**
     * Nodes with neither coordinate; they get no marker but are still listed by viewNodes, and
     * onActivityResult moves one into nodesCollection once it gains coordinates.
     */
    private List<NodeObject> nodesNoGPSCollection = new ArrayList<NodeObject>();
    /**
     * Units with at least one coordinate, in server order; each is given a colour from COLORS as
     * it is parsed.
     */
    private List<UnitObject> unitsCollection = new ArrayList<UnitObject>();

    /**
     * Holds the "mapPrefs" file, whose "mapType" key selects the map type when markers are drawn.
     */
    private SharedPreferences mapPreferences;
    private SharedPreferences.Editor mapPrefsEditor;

    private NodeMapViewNodesSlideUpMenu nodeMapViewNodesSlideUpMenu;

    /**
     * Node last opened through nodeClicked; onActivityResult falls back to it when no marker was
     * passed.
     */
    private NodeObject nodeEdited;

    /**
     * Application context, so it outlives the activity and is used for resources, preferences and
     * permission checks.
     */
    private Context context;
    private ApiData apiData;
    /**
     * Marker of the node sent to NodeEditActivity; null when that node had no marker, which tells
     * onActivityResult to look in nodesNoGPSCollection.
     */
    private Marker locationMarker;

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private Marker mCurrLocationMarker;
    private LocationRequest mLocationRequest;

    private Animation fade_out;

    /**
     * Unit whose pins are shown during the current edit session; set by flipToEditMode.
     */
    private UnitObject unitSelected;
    /**
     * Unit marker whose info window was last tapped; enterLinkMode and viewNodes read its tag, so
     * they only work after such a tap.
     */
    private Marker mSavedMarker;

    /**
     * Expected outcomes of the last link request, each keyed by serial number; filled by
     * linkNodesAndUnits and drained by ValidateNodesLinkage as the server confirms or drops them.
     */
    private List<nodeValidation> validationCollection = new ArrayList<nodeValidation>();

    /**
     * Twelve colour names handed to units in turn; each becomes part of a drawable name in
     * getPinIconString, so every entry needs matching map_unit_ and map_node_ drawables, plain and
     * "_hglt".
     */
    private final String[] COLORS = {"blue", "ltblue", "mint", "green", "tan",
            "brown","orange", "pink", "dkpink", "purple", "plum", "dkgrey"};

    private FloatingActionButton directionFab;
    private FloatingActionButton locationsFab;
    private FloatingActionButton menuFab;
    private FloatingActionButton siteLocationFab;
    private FloatingActionButton userLocationFab;

    private TextView siteLocationLabel;
    private TextView userLocationLabel;

    private RelativeLayout noSiteCoordinatesRelativeLayout;

    private RelativeLayout dark_screen1;
    private RelativeLayout slide_up_layout1;

    private RelativeLayout dark_screen_options;
    private RelativeLayout slide_up_layout_options;

    private RelativeLayout dark_screen_view_nodes;
    private RelativeLayout slide_up_layout_view_nodes;

    /**
     * Cancel/link bar, visible only while editMode is true.
     */
    private View viewCancelSave;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private NodeListAdapter mAdapter;

    /**
     * Response stream shared by the download, link and validation tasks; each task reassigns it
     * before reading.
     */
    private InputStream inputStream;
    /**
     * Timer running ValidateNodesLinkage; replaced on each successful link post and cancelled in
     * onDestroyView.
     */
    private Timer validationTimer;

    /**
     * Switches info-window taps from opening menus or the editor to queueing nodes, and makes
     * onMarkerClick consume taps on unit markers.
     */
    private boolean editMode = false;
    /**
     * Read from the arguments with a default of true; passed to ApiData when setting request
     * headers and forwarded to NodeEditActivity.
     */
    private Boolean server;

    private String companyId;
    private NodeMapSlideUpMenu nodeMapSlideUpMenu;

    /**
     * Id of the unit selected for editing; sent as "SiteSysId" in the link request and stored as
     * the new link target of nodes being linked.
     */
    private String unitSysId;
    /**
     * Colour of the selected unit, given to nodes once their link is confirmed.
     */
    private String newColor;

    /**
     * Request code that onActivityResult matches to handle NodeEditActivity results.
     */
    static final int EDIT_NODE_INFO = 1;
    /**
     * Request code passed with the fine-location permission request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    private ProgressBar spinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments bundle must be present and carry "CompanyID"; "Server" defaults to true
        // when absent.
        view = inflater.inflate(R.layout.fragment_node_map, container, false);
        context = getActivity().getApplicationContext();
        apiData = new ApiData();
        companyId = getArguments().getString("CompanyID");
        server = getArguments().getBoolean("Server", true);

        spinner = view.findViewById(R.id.progressBar1);

        // getMapAsync is asynchronous, so the map may become ready before or after
        // getNodesAndUnits finishes; onMapReady and onPostExecute each draw markers only when the
        // other half is already available.
        prepareMapFragmentView();
        prepareAnimations();
        prepareMenuFab(view);
        prepareCancelButton(view);
        prepareLinkButton(view);
        prepareSlideUpOptionsMenu(view);
        prepareViewNodesSlideUpMenu(view);

        viewCancelSave = view.findViewById(R.id.view_NodeCancelSave);

        // editMode keeps its value if the view is recreated, so the bar stays visible when an edit
        // session was in progress.
        if (!editMode) {
            viewCancelSave.setVisibility(View.INVISIBLE);
        }

        // Without a network nothing is fetched, the lists stay empty and no markers are drawn.
        if (apiData.isNetworkAvailable(context)) {
            new getNodesAndUnits().execute();
        }

        return view;
    }

    /**
     * Cancelling the timer stops status polling once the view is gone; a later link request
     * creates a new timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (validationTimer != null) {
            validationTimer.cancel();
        }
        view = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The layers menu is rebuilt on every resume, so it receives the current lists and, when
        // the map is ready, the current map.
        prepareSlideUpMenu();
    }

    private void prepareAnimations() {
        fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
    }

    /**
     * White tint, colour filter 0 and a layers icon; a tap fades in the dim overlay over 500 ms
     * and slides up the layers menu.
     */
    private void prepareMenuFab(View view) {
        menuFab = (FloatingActionButton) view.findViewById(R.id.node_menu_fab);
        ColorStateList colorState = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        setGenericFab(menuFab, colorState, 0, R.drawable.ic_map_layers);
        menuFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dark_screen1.setVisibility(View.VISIBLE);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                // Repeat count 0 with repeat mode 0 plays the fade exactly once.
                anim.setRepeatCount(0);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setRepeatMode(0);
                dark_screen1.startAnimation(anim);
                Animation anim2 =
                        AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                slide_up_layout1.startAnimation(anim2);
                slide_up_layout1.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Leaves edit mode and restores every pin; the queued nodes stay in nodesLinkUnlinkCollection
     * until flipToEditMode clears them at the next session.
     */
    private void prepareCancelButton(View view) {
        Button cancelMapNodeBtn = (Button) view.findViewById(R.id.node_button_cancel);
        cancelMapNodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMarkers();
                editMode = false;
                viewCancelSave.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Restores the pins like cancel, then sends the queued link/unlink changes when a network is
     * available.
     */
    private void prepareLinkButton(View view) {

        Button cancelMapNodeBtn = (Button) view.findViewById(R.id.node_button_link);
        cancelMapNodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMarkers();
                editMode = false;
                viewCancelSave.setVisibility(View.INVISIBLE);

                if (apiData.isNetworkAvailable(context)) {
                    new linkNodesAndUnits().execute();
                }
            }
        });
    }

    /**
     * Makes every unit and node marker visible again with its normal icon; entries that never got
     * a marker are skipped.
     */
    private void resetMarkers() {
        for (int i = 0; i < unitsCollection.size(); i++) {
            UnitObject unit = unitsCollection.get(i);
            if (unit.marker != null) {
                int resId = getIntResourceByName(getPinIconString(unit.color, true, false));
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resId);
                unit.marker.setIcon(icon);
                unit.marker.setVisible(true);
            }
        }

        for (int i = 0; i < nodesCollection.size(); i++) {
            NodeObject node = nodesCollection.get(i);
            if (node.marker != null) {
                int resId = getIntResourceByName(getPinIconString(node.color, false, false));

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resId);
                node.marker.setIcon(icon);
                node.marker.setVisible(true);
            }
        }

    }

    /**
     * Looks up a drawable by lower-cased name, for example "map_unit_ltblue_hglt"; getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int getIntResourceByName(String resourceName) {

        String packageName = context.getPackageName();
        String fixedResourceName = resourceName.toLowerCase();

        return context.getResources().getIdentifier(fixedResourceName, "drawable", packageName);

    }

    // parses coordinates like "12.34 N"; S and W negate the value, near-zero values become 0.0
    private double getDoubleFromString(String strIncoming) {

        // Example: "12.34 S" splits into "12.34" and "S", parses to 12.34 and is negated to
        // -12.34. "N 12.34", "null" and an empty string all give 0.0, because the first token is
        // letters only or empty. A first token mixing digits and letters reaches parseDouble,
        // which throws NumberFormatException.
        double dVal;

        String[] coords = strIncoming.split("\\s+");
        boolean justTextOnFront = Pattern.matches("[a-zA-Z]+", coords[0]);

        if (justTextOnFront == false && !coords[0].isEmpty()) {
            dVal = Double.parseDouble(coords[0]);
        } else {
            dVal = 0.0;
        }

        // The hemisphere letter is honoured only with exactly two tokens; with three or more the
        // sign is left as parsed.
        if (coords.length > 1 && coords.length <= 2) {
            if (coords[1].equals("S") || coords[1].equals("W")) {
                dVal *= -1.0;
            }
        }

        // Values below 0.0001 in magnitude become exactly 0.0, so onActivityResult can treat, for
        // example, "0.00005 N" as no coordinate.
        if (Math.abs(dVal) < 0.0001 ) {
            dVal = 0.0;
        }

        return dVal;
    }

    /**
     * Adds a marker for every unit and node with non-empty coordinates and fits the camera to all
     * of them with 250 px padding. The camera is fitted only when at least one point is included,
     * since LatLngBounds.Builder.build() throws IllegalStateException otherwise. Each marker's tag holds its
     * UnitObject or NodeObject, and the click handlers rely on that tag.
     */
    private void prepareMarkPointsOnMap(GoogleMap mGoogleMap) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoints = false;
        this.mGoogleMap = mGoogleMap;
        // Clearing removes every marker first, so each redraw replaces the markers instead of
        // stacking duplicates; each drawn object gets a fresh marker reference below.
        mGoogleMap.clear();

        for (int i = 0; i < unitsCollection.size(); i++) {

            UnitObject unit = unitsCollection.get(i);

            // A marker needs both coordinates, while the parser keeps units with either one; a
            // text coordinate such as "null" parses as 0.0 here.
            if (!unit.lat.isEmpty() && !unit.lng.isEmpty()) {

                int resId = getIntResourceByName(getPinIconString(unit.color, true, false));
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resId);

                LatLng latLng = new LatLng(getDoubleFromString(unit.lat), getDoubleFromString(unit.lng));

                MarkerOptions markerOptions = new MarkerOptions().position(latLng).
                        title(unit.unitName).snippet("Tap to view/link/unlink nodes").icon(icon);

                // The tag links the marker back to its unit, which onInfoWindowClick,
                // onMarkerClick and flipToEditMode read.
                unit.marker = mGoogleMap.addMarker(markerOptions);
                unit.marker.setTag(unit);

                builder.include(markerOptions.getPosition());
                hasPoints = true;
            }
        }

        for (int i = 0; i < nodesCollection.size(); i++) {
            NodeObject node = nodesCollection.get(i);

            if (!node.lat.isEmpty() && !node.lng.isEmpty()) {

                int resId = getIntResourceByName(getPinIconString(node.color, false, false));

                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resId);

                LatLng latLng = new LatLng(getDoubleFromString(node.lat), getDoubleFromString(node.lng));

                MarkerOptions markerOptions = new MarkerOptions().position(latLng).
                        title(node.nodeName).snippet("Serial: "+node.serialNumber)
                        .icon(icon);

                node.marker = mGoogleMap.addMarker(markerOptions);
                node.marker.setTag(node);

                builder.include(markerOptions.getPosition());
                hasPoints = true;


            }

        }

        int padding = 250; // offset from edges of the map in pixels
        if (hasPoints) {
            // Fits every drawn pin into view, keeping 250 px clear at each edge.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            mGoogleMap.moveCamera(cu);
        }

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // Info windows are drawn by PopupAdapter instead of the default layout.
        mGoogleMap.setInfoWindowAdapter(new PopupAdapter(getActivity().getLayoutInflater()));
        // The my-location layer is turned on only when fine location has been granted.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        mapPreferences = context.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE);
        mapPrefsEditor = mapPreferences.edit();
        String mapType = mapPreferences.getString("mapType", "");

        // On first use "normal" is stored; the stored values "normal", "satelite" and "hybrid"
        // must match these spellings, and any other value leaves the current map type unchanged.
        if (mapType.isEmpty()) {
            onNormalMap();
            mapPrefsEditor.putString("mapType", "normal");
            mapPrefsEditor.commit();
        }
        else {
            switch (mapType) {
                case "normal":
                    onNormalMap();
                    break;
                case "satelite":
                    onSatelliteMap();
                    break;
                case "hybrid":
                    onHybridMap();
                    break;
            }
        }

        // After the fitted move, the camera animates to the first unit at zoom 11, so the final
        // view centres on that unit and not on the fitted bounds.
        if (unitsCollection.size() > 0) {

            UnitObject unit = unitsCollection.get(0);

            LatLng focus = new LatLng(getDoubleFromString(unit.lat), getDoubleFromString(unit.lng));

            CameraPosition cp = new CameraPosition.Builder().target(focus)
                    .zoom(11)
                    .build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
        }

        // The listeners are registered after the markers exist, since both handlers read marker
        // tags.
        mGoogleMap.setOnInfoWindowClickListener(this);
        mGoogleMap.setOnMarkerClickListener(this);

    }

    /**
     * Uses Double.parseDouble directly, so it needs plain decimal strings; a hemisphere suffix
     * such as "12.3 N" throws NumberFormatException, and mGoogleMap must already be set.
     */
    public void setMapLocation(String lat, String lng) {

        LatLng focus = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        CameraPosition cp = new CameraPosition.Builder().target(focus)
                .zoom(11)
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
    }

    @Override
    public void onInfoWindowClick(Marker locationMarker) {

        // Outside edit mode a unit opens the options menu and a node opens the editor; in edit
        // mode the tapped marker is handed to linkUnlinkNode.
        if (!editMode) {

            if (locationMarker.getTag() instanceof UnitObject) {

                // Saved so enterLinkMode and viewNodes, triggered from the options menu, know
                // which unit was chosen.
                mSavedMarker = locationMarker;

                dark_screen_options.setVisibility(View.VISIBLE);
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(500);
                anim.setRepeatCount(0);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setRepeatMode(0);
                dark_screen_options.startAnimation(anim);
                Animation anim2 =
                        AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                slide_up_layout_options.startAnimation(anim2);
                slide_up_layout_options.setVisibility(View.VISIBLE);

            } else if (locationMarker.getTag() instanceof NodeObject) {

                // Stored so onActivityResult can move and retitle this marker with the edited
                // values.
                this.locationMarker = locationMarker;

                NodeObject node = (NodeObject) locationMarker.getTag();

                Intent intent = new Intent(getActivity(), NodeEditActivity.class);

                // Coordinates go out raw under "Lat"/"Lng", while onActivityResult reads the
                // edited ones back under "Latitude"/"Longitude".
                intent.putExtra("Id", node.id);
                intent.putExtra("SiteSysId", node.siteSysId);
                intent.putExtra("Server", server);
                intent.putExtra("Name", node.nodeName);
                intent.putExtra("RSSI", node.rssi);
                intent.putExtra("Lat", node.lat);
                intent.putExtra("Lng", node.lng);
                intent.putExtra("SerialNumber", node.serialNumber);
                intent.putExtra("Intensity", node.intensity);
                intent.putExtra("NodeStatus", node.nodeStatus);
                intent.putExtra("DateLinked", node.dateLinked);
                intent.putExtra("DateLastContact", node.dateLastContact);
                intent.putExtra("Color",node.color);

                startActivityForResult(intent, EDIT_NODE_INFO);

            }

        } else {

            linkUnlinkNode(locationMarker);

        }

    }

    /**
     * Does nothing unless the saved marker holds a unit; mSavedMarker must have been set by a unit
     * info-window tap, or this throws NullPointerException.
     */
    public void enterLinkMode() {
        if (mSavedMarker.getTag() instanceof UnitObject) {
            editMode = true;
            viewCancelSave.setVisibility(View.VISIBLE);
            flipToEditMode(mSavedMarker);
        }
    }

    /**
     * Collects the nodes linked to or seen by the saved unit, from both node lists, comparing ids
     * while ignoring case. Example: a node linked to unit B but seen by A is listed when A is
     * selected, through the seen-by check. The linked check comes first and the inner loop breaks
     * on the first match, so each node appears at most once. The list then goes to a new
     * view-nodes menu fragment, shown with the same fade and slide as the other menus.
     */
    public void viewNodes() {

        List<NodeObject> nodeList = new ArrayList<>();

        for (int i = 0; i < nodesCollection.size(); i++){

            if (nodesCollection.get(i).linkedToUnitSysId != null && !nodesCollection.get(i).linkedToUnitSysId.isEmpty() &&
                nodesCollection.get(i).linkedToUnitSysId.equalsIgnoreCase(((UnitObject) mSavedMarker.getTag()).unitSysId)) {
                nodeList.add(nodesCollection.get(i));
            }
            else if (nodesCollection.get(i).seenByUnitSysId.size() > 0) {
                for (int j = 0; j < nodesCollection.get(i).seenByUnitSysId.size(); j++) {
                    if (nodesCollection.get(i).seenByUnitSysId.get(j).equalsIgnoreCase(((UnitObject) mSavedMarker.getTag()).unitSysId)) {
                        nodeList.add(nodesCollection.get(i));
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < nodesNoGPSCollection.size(); i++){

            if (nodesNoGPSCollection.get(i).linkedToUnitSysId != null && !nodesNoGPSCollection.get(i).linkedToUnitSysId.isEmpty() &&
                    nodesNoGPSCollection.get(i).linkedToUnitSysId.equalsIgnoreCase(((UnitObject) mSavedMarker.getTag()).unitSysId)) {
                nodeList.add(nodesNoGPSCollection.get(i));
            }
            else if (nodesNoGPSCollection.get(i).seenByUnitSysId.size() > 0) {
                for (int j = 0; j < nodesNoGPSCollection.get(i).seenByUnitSysId.size(); j++) {
                    if (nodesNoGPSCollection.get(i).seenByUnitSysId.get(j).equalsIgnoreCase(((UnitObject) mSavedMarker.getTag()).unitSysId)) {
                        nodeList.add(nodesNoGPSCollection.get(i));
                        break;
                    }
                }
            }
        }

        nodeMapViewNodesSlideUpMenu = new NodeMapViewNodesSlideUpMenu();
        nodeMapViewNodesSlideUpMenu.setData((UnitObject) mSavedMarker.getTag(), nodeList);
        nodeMapViewNodesSlideUpMenu.setViews(dark_screen_view_nodes, slide_up_layout_view_nodes);
        nodeMapViewNodesSlideUpMenu.setMasterFragment(this);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.
                id.fragment_container_view_nodes, nodeMapViewNodesSlideUpMenu).commit();

        dark_screen_view_nodes.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        anim.setRepeatCount(0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setRepeatMode(0);
        dark_screen_view_nodes.startAnimation(anim);
        Animation anim2 =
                AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout_view_nodes.startAnimation(anim2);
        slide_up_layout_view_nodes.setVisibility(View.VISIBLE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes and cancelled edits are ignored; data must be non-null for an OK
        // result.
        if (requestCode == EDIT_NODE_INFO && resultCode == Activity.RESULT_OK) {

            NodeObject node;

            // A marker passed in wins over nodeEdited; one of the two must be set, or node is
            // null.
            if (locationMarker != null) {
                node = (NodeObject) locationMarker.getTag();
            } else {
                node = nodeEdited;
            }

            node.lat = data.getStringExtra("Latitude");
            // Coordinates that read as 0.0 (empty, text or near zero) are blanked, so the node
            // counts as having no position on that axis.
            if (getDoubleFromString(node.lat) == 0.0) {
                node.lat = "";
            }

            node.lng = data.getStringExtra("Longitude");
            if (getDoubleFromString(node.lng) == 0.0) {
                node.lng = "";
            }

            node.nodeName = data.getStringExtra("DisplayName");
            node.intensity = data.getIntExtra("Intensity", 0);

            // With neither coordinate left, the node's fields are updated but its pin, if any, is
            // not moved.
            if ((node.lat != null && !node.lat.equalsIgnoreCase("null") && !node.lat.isEmpty()) ||
                    (node.lng != null && !node.lng.equalsIgnoreCase("null") && !node.lng.isEmpty())) {

                LatLng latLng = new LatLng(getDoubleFromString(node.lat), getDoubleFromString(node.lng));

                if (locationMarker == null) {


                    // A node that had no marker and now has coordinates moves from
                    // nodesNoGPSCollection to nodesCollection. It gets a new marker, and that
                    // marker becomes locationMarker so the block below centres the camera on it.
                    // Nodes are matched by serialNumber, ignoring case.
                    for (int i = 0; i < nodesNoGPSCollection.size(); i++){

                        NodeObject nodeNoGPS = nodesNoGPSCollection.get(i);

                        if (nodeNoGPS.serialNumber.equalsIgnoreCase(node.serialNumber)) {

                            // The node leaves the no-GPS list as soon as its serial matches; with
                            // both coordinates it is also added to nodesCollection with a new
                            // marker.
                            nodesNoGPSCollection.remove(i);

                            if (!node.lat.isEmpty() && !node.lng.isEmpty()) {

                                int resId = getIntResourceByName(getPinIconString(node.color, false, false));
                                LatLng latLngNoGPS;
                                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(resId);
                                latLngNoGPS = new LatLng(getDoubleFromString(node.lat), getDoubleFromString(node.lng));

                                MarkerOptions markerOptions = new MarkerOptions().position(latLngNoGPS).
                                        title(node.nodeName).snippet("Serial: "+node.serialNumber)
                                        .icon(icon);

                                node.marker = mGoogleMap.addMarker(markerOptions);
                                node.marker.setTag(node);
                                nodesCollection.add(node);
                                locationMarker = node.marker;

                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                builder.include(markerOptions.getPosition());

                                break;
                            }
                        }


                    }

                }

                // hideInfoWindow keeps a stale title from staying on screen; the camera then
                // animates to the new position at zoom 11.
                if (locationMarker != null) {
                    locationMarker.setPosition(latLng);
                    locationMarker.setTitle(node.nodeName);
                    locationMarker.hideInfoWindow();

                    CameraPosition cp = new CameraPosition.Builder().target(latLng)
                            .zoom(11)
                            .build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
                }
            }


        }

    }

    /**
     * Entry for opening the editor without tapping a pin; locationMarker may be null for a node
     * without coordinates, in which case onActivityResult uses nodeEdited.
     */
    public void nodeClicked(NodeObject node, Marker locationMarker) {
        this.locationMarker = locationMarker;
        this.nodeEdited = node;

        Intent intent = new Intent(getActivity(), NodeEditActivity.class);

        intent.putExtra("Id", node.id);
        intent.putExtra("SiteSysId", node.siteSysId);
        intent.putExtra("Server", server);
        intent.putExtra("Name", node.nodeName);
        intent.putExtra("RSSI", node.rssi);
        intent.putExtra("Lat", node.lat);
        intent.putExtra("Lng", node.lng);
        intent.putExtra("SerialNumber", node.serialNumber);
        intent.putExtra("Intensity", node.intensity);
        intent.putExtra("NodeStatus", node.nodeStatus);
        intent.putExtra("DateLinked", node.dateLinked);
        intent.putExtra("DateLastContact", node.dateLastContact);
        intent.putExtra("Color",node.color);

        startActivityForResult(intent, EDIT_NODE_INFO);

    }

    /**
     * Only a node marker may reach here, since the tag is cast to NodeObject. Nodes with status 7
     * are never queued, and the same node tapped twice is queued twice.
     */
    private void linkUnlinkNode(Marker locationMarker) {

        NodeObject node = (NodeObject) locationMarker.getTag();

        if (node.nodeStatus != 7) {
            nodesLinkUnlinkCollection.add(node);
        }

    }

    /**
     * Does nothing unless the marker holds a unit; every unit and node in the lists must have a
     * marker, since their markers are hidden or re-iconed here.
     */
    private void flipToEditMode(Marker locationMarker) {

        if (locationMarker.getTag() instanceof UnitObject) {

            unitSelected = (UnitObject) locationMarker.getTag();

            unitSysId = unitSelected.unitSysId;

            // highlight the selected unit, hide the other units,
            // and show only nodes linked to or seen by the selected unit (highlighted)

            newColor = unitSelected.color;

            for (int i = 0; i < unitsCollection.size(); i++){

                UnitObject unit = unitsCollection.get(i);

                // The selected unit gets its highlighted icon on the passed marker; every other
                // unit marker is hidden.
                if (unitSelected.unitSysId.equalsIgnoreCase(unit.unitSysId)){
                    int resId = getIntResourceByName(getPinIconString(unit.color, true, true));
                    locationMarker.setIcon(BitmapDescriptorFactory.fromResource(resId));
                }
                else {
                    unit.marker.setVisible(false);
                }
            }

            for (int i = 0; i < nodesCollection.size(); i++){
                NodeObject node = nodesCollection.get(i);

                // Status 7 nodes linked to the selected unit are highlighted, and status 7 nodes
                // linked elsewhere are hidden. Example: with unit A selected, a status 7 node
                // linked to B is hidden, while a status 9 node seen by A stays visible and
                // highlighted.
                if (node.nodeStatus == 7 && unitSelected.unitSysId.equalsIgnoreCase(node.linkedToUnitSysId)){
                    int resId = getIntResourceByName(getPinIconString(node.color, false, true));
                    node.marker.setIcon(BitmapDescriptorFactory.fromResource(resId));
                }
                else if (node.nodeStatus == 7) {
                    node.marker.setVisible(false);
                }
                else {
                    // other nodes stay visible only if the selected unit has seen them

                    if (node.seenByUnitSysId.size() > 0) {

                        boolean nodeHasBeenSeenBySelectedUnit = false;

                        for (int j = 0; j < node.seenByUnitSysId.size(); j++){

                            if (unitSelected.unitSysId.equalsIgnoreCase(node.seenByUnitSysId.get(j))){
                                // A node with no link colour keeps a null colour, so its
                                // highlighted icon is "map_node_hglt".
                                int resId = getIntResourceByName(getPinIconString(node.color, false, true));
                                node.marker.setIcon(BitmapDescriptorFactory.fromResource(resId));
                                nodeHasBeenSeenBySelectedUnit = true;
                                break;
                            }
                        }
                        if (!nodeHasBeenSeenBySelectedUnit) {
                            node.marker.setVisible(false);
                        }
                    }
                    else {
                        // node is not linked and has not been seen by any unit
                        node.marker.setVisible(false);
                    }
                }

            }

            // Each edit session starts with an empty queue.
            nodesLinkUnlinkCollection.clear();

        }
    }

    /**
     * Returning false lets the map centre on the marker and open its info window; in edit mode,
     * taps on unit markers are consumed, so only node info windows open.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (!editMode){
            return false;
        }
        else {
            if (marker.getTag() instanceof UnitObject) {
                return true;
            } else {
                return false;
            }
        }

    }

    private void onNormalMap() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void onSatelliteMap() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    private void onHybridMap() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Applies the background tint, a colour filter (0 from the only caller here) and the icon in
     * one call.
     */
    private void setGenericFab(FloatingActionButton fab, ColorStateList color, int colorFiltered, int imageRes) {
        fab.setBackgroundTintList(color);
        fab.setColorFilter(colorFiltered);
        fab.setImageResource(imageRes);
    }

    /**
     * The map is a child fragment of this one; getMapAsync later calls onMapReady with the ready
     * map.
     */
    private void prepareMapFragmentView() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.site_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * The overlay and menu views are looked up in the activity, not in this fragment's view.
     * onMapReady calls setMap on nodeMapSlideUpMenu, so it relies on this method having run first.
     * Tapping the overlay slides the menu down and hides both views.
     */
    private void prepareSlideUpMenu() {

        dark_screen1 = getActivity().findViewById(androidx.appcompat.R.id.screen);
        slide_up_layout1 = getActivity().findViewById(R.id.slide_up_layout);
        nodeMapSlideUpMenu = new NodeMapSlideUpMenu();
        nodeMapSlideUpMenu.setLists(unitsCollection, nodesCollection);
        nodeMapSlideUpMenu.setViews(dark_screen1, slide_up_layout1);
        if (mGoogleMap != null) {
            nodeMapSlideUpMenu.setMap(mGoogleMap);
        }
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.
                id.fragment_container, nodeMapSlideUpMenu).commit();
        dark_screen1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim =
                        AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout1.startAnimation(anim);
                slide_up_layout1.setVisibility(View.GONE);
                dark_screen1.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Installs the unit options menu with this fragment as parent, and wires the overlay so
     * tapping it slides the menu down and hides both views.
     */
    private void prepareSlideUpOptionsMenu(View view) {

        dark_screen_options = view.findViewById(R.id.screen_options);
        slide_up_layout_options = view.findViewById(R.id.slide_up_layout_options);
        NodeMapOptionsSlideUpMenu nodeMapOptionsSlideUpMenu = new NodeMapOptionsSlideUpMenu();
        nodeMapOptionsSlideUpMenu.setViews(dark_screen_options, slide_up_layout_options);
        nodeMapOptionsSlideUpMenu.setParentFragment(this);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.
                id.fragment_container_options, nodeMapOptionsSlideUpMenu).commit();
        dark_screen_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim =
                        AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout_options.startAnimation(anim);
                slide_up_layout_options.setVisibility(View.GONE);
                dark_screen_options.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Only the dismiss tap is wired here; viewNodes installs the menu contents each time it opens.
     */
    private void prepareViewNodesSlideUpMenu(View view) {

        dark_screen_view_nodes = view.findViewById(R.id.screen_view_nodes);
        slide_up_layout_view_nodes = view.findViewById(R.id.slide_up_layout_view_nodes);
        dark_screen_view_nodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim =
                        AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout_view_nodes.startAnimation(anim);
                slide_up_layout_view_nodes.setVisibility(View.GONE);
                dark_screen_view_nodes.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        // When the fragment becomes visible with units loaded, the layers overlay is hidden, and
        // the no-coordinates notice is faded out if that layout has been assigned.
        if (visible) {
            if (unitsCollection.size() > 0) {
                dark_screen1.setVisibility(View.GONE);
                if (noSiteCoordinatesRelativeLayout != null) {
                    noSiteCoordinatesRelativeLayout.setVisibility(View.GONE);
                    noSiteCoordinatesRelativeLayout.startAnimation(fade_out);
                }

            }
        }
    }

    /**
     * Once the client connects, updates are requested every 2 s at balanced power, and only when
     * fine location is granted; onPause removes them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000); //2seconds
        mLocationRequest.setFastestInterval(2000);    //2 seconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // Stores the latest fix and removes mCurrLocationMarker if one is set.
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Starts from the hybrid type; prepareMarkPointsOnMap then applies the saved preference.
     * Markers are drawn here only when the download has already filled unitsCollection; otherwise
     * onPostExecute draws them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mGoogleMap = googleMap;
        nodeMapSlideUpMenu.setMap(mGoogleMap);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Before Android 6.0 permissions are granted at install, so no runtime check is made.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                buildGoogleApiClient();

                if (unitsCollection.size() > 0) {
                    prepareMarkPointsOnMap(mGoogleMap);
                }

            } else {
                checkLocationPermission();
            }
        } else {
            buildGoogleApiClient();

            if (unitsCollection.size() > 0) {
                prepareMarkPointsOnMap(mGoogleMap);
            }

        }

    }

    /**
     * connect() is asynchronous; the location request is made in onConnected.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this.getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates are removed only when the client exists and is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

    }

    // marker color should follow unit color no matter if it is associated with Node or Unit
    private String getPinIconString(String color, Boolean isUnit, Boolean highlighted) {

        // Example: ("mint", false, true) gives "map_node_mint_hglt", and a null colour for a unit
        // that is not highlighted gives "map_unit".
        if (isUnit) {
            if (color != null) {
                return "map_unit_" + color + (highlighted ? "_hglt" : "");
            } else {
                return "map_unit" + (highlighted ? "_hglt" : "");
            }
        }
        else {
            if (color != null) {
                return "map_node_" + color + (highlighted ? "_hglt" : "");
            }
            else {
                return "map_node" + (highlighted ? "_hglt" : "");
            }
        }

    }

    /**
     * Asks for fine location, first showing an explanation dialog when the system says one is
     * warranted. In both branches the activity goes back right after the request is issued, so no
     * markers are drawn on this pass.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                new AlertDialog.Builder(getActivity())
                        .setTitle("Location Permission Needed")
                        .setMessage("Nodewatch app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                                getActivity().onBackPressed();
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
                getActivity().onBackPressed();
            }
        }
    }


    /**
     * Downloads the company's units and nodes on a background thread, between showing and hiding
     * the spinner on the UI thread.
     */
    private class getNodesAndUnits extends AsyncTask<Void, Void, Void> {

        String line = "";
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... inputs) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = apiData.genericRequestString("UnitNode/GetNodesAndNodeUnitsByCompanySysId?CompanySysId=" +
                    companyId);
            apiData.setRequestHeaderGet(context, server, httpget);

            try {

                HttpResponse response = httpclient.execute(httpget);

                inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                // colorIndex advances only for units that are kept, so colours follow the order of
                // units with coordinates.
                int colorIndex = 0;

                while ((line = bufferedReader.readLine()) != null) {

                    result += line;
                }

                // The body must be a JSON object with "Units" and "Nodes" arrays; a missing key or
                // bad value throws JSONException, which ends parsing but keeps the items already
                // added.
                JSONObject allObjects = new JSONObject(result);

                JSONArray resultArrayUnits = (JSONArray) allObjects.get("Units");

                if (resultArrayUnits.length() > 0) {

                    for (int i = 0; i < resultArrayUnits.length(); i++) {

                        JSONObject value = resultArrayUnits.getJSONObject(i);

                        String unitSysId = value.getString("UnitSysId").trim();
                        String siteName = value.getString("SiteName").trim();
                        String lat = value.getString("Latitude").trim();
                        String lng = value.getString("Longitude").trim();

                        // A unit is kept when either coordinate is non-empty and is not the text
                        // "null".
                        if ((lat != null && !lat.equalsIgnoreCase("null") && !lat.isEmpty()) ||
                                (lng != null && !lng.equalsIgnoreCase("null") && !lng.isEmpty())) {

                            // Example: the 12th kept unit takes index 11, "dkgrey", and colorIndex
                            // wraps to 0, so the 13th gets "blue" again.
                            String color = COLORS[colorIndex++];
                            if (colorIndex >= COLORS.length) {
                                colorIndex = 0;
                            }

                            UnitObject unit = new UnitObject(unitSysId,siteName, lat, lng, color);
                            unitsCollection.add(unit);

                        }
                    }
                }

                JSONArray resultArrayNodes = (JSONArray) allObjects.get("Nodes");

                if (resultArrayNodes.length() > 0) {

                    for (int i = 0; i < resultArrayNodes.length(); i++) {

                        JSONObject value = resultArrayNodes.getJSONObject(i);

                        String serialNumber = value.getString("SerialNumber").trim();
                        int nodeStatus = value.getInt("Status");

                        String siteSysId = value.getString("SiteSysId").trim();

                        int id = value.getInt("Id");
                        int rssi = value.getInt("RSSI");
                        int intensity = value.getInt("Intensity");

                        String lat = value.getString("Latitude").trim();
                        String lng = value.getString("Longitude").trim();

                        String dateLinked = value.getString("DateLinked");
                        String dateLastContact = value.getString("DateLastSeen");

                        String displayName = value.getString("UserAssignedName").trim();

                        // When "UserAssignedName" is empty or the text "null", the server's
                        // "DisplayName" is used.
                        if (displayName == null || displayName.equalsIgnoreCase("null") || displayName.isEmpty()) {
                            displayName = value.getString("DisplayName").trim();
                        }

                        JSONArray jsonArray = value.getJSONArray("SeenByUnitsSysIds");
                        ArrayList<String> seenByUnitSysIds = new ArrayList<String>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            seenByUnitSysIds.add(jsonArray.getString(j).trim());
                        }

                        String linkedToUnitSysId = value.getString("LinkedToUnitSysId").trim();

                        // Units are parsed above, so findColor can already match a linked unit and
                        // count the link.
                        String color = findColor(nodeStatus, linkedToUnitSysId);

                        NodeObject node = new NodeObject(seenByUnitSysIds, serialNumber, nodeStatus, lat, lng, displayName, linkedToUnitSysId, color, siteSysId, id, rssi, dateLinked, dateLastContact, intensity);

                        // Same either-coordinate rule as units; nodes failing it go to the no-GPS
                        // list.
                        if ((lat != null && !lat.equalsIgnoreCase("null") && !lat.isEmpty()) ||
                            (lng != null && !lng.equalsIgnoreCase("null") && !lng.isEmpty())) {
                            nodesCollection.add(node);
                        }
                        else{
                            nodesNoGPSCollection.add(node);
                        }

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
                // Runs on success and on failure, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Markers are drawn here when the map is already ready; otherwise onMapReady draws
            // them.
            if (mGoogleMap != null) {
                prepareMarkPointsOnMap(mGoogleMap);
            }

            spinner.setVisibility(View.GONE);

        }
    }

    /**
     * Polls node status on the timer thread every 4 s, applying each change the server confirms
     * and dropping changes the server no longer reports.
     */
    private class ValidateNodesLinkage extends TimerTask {

        String line = "";
        String result = "";

        @Override
        public void run() {

            // An empty validation list means every queued change was confirmed or dropped. The map
            // is redrawn on the UI thread and the timer task cancels itself.
            if (validationCollection.size() == 0) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        prepareMarkPointsOnMap(mGoogleMap);
                    }
                });
                cancel();
            }

            // Sends the serial numbers of every pending change and expects back an array of
            // SerialNumber/Status objects.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = apiData.genericPostRequest("UnitNode/GetNodesStatus");
            apiData.setRequestHeaderPost(context, server, httppost);

            try {

                HttpResponse response;
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonNodes;

                for (int i = 0; i < validationCollection.size(); i++) {

                    jsonNodes = new JSONObject();
                    jsonNodes.put("SerialNumber", validationCollection.get(i).serialNumberNV);
                    jsonArray.put(jsonNodes);

                }

                jsonObject.put("NodeSerialNumberStatusList", jsonArray);

                StringEntity se = new StringEntity(jsonObject.toString());

                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httppost.setEntity(se);
                response = httpclient.execute(httppost);

                // Non-200 responses change nothing, and the next tick retries.
                if (response.getStatusLine().getStatusCode() == 200) {

                    inputStream = response.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    // wasFound is reset before parsing, so only serials in this response count as
                    // found.
                    for (int i = 0; i < validationCollection.size(); i++) {
                        validationCollection.get(i).wasFound = false;
                    }
                    result = "";

                    while ((line = bufferedReader.readLine()) != null) {

                        result += line;
                    }

                    JSONArray allObjects = new JSONArray(result);

                    if (allObjects.length() > 0) {

                        for (int i = 0; i < allObjects.length(); i++) {

                            JSONObject value = allObjects.getJSONObject(i);

                            String serialNumber = value.getString("SerialNumber").trim();
                            int status = value.getInt("Status");

                            for (int j = 0; j < validationCollection.size(); j++) {
                                // Serial numbers are compared exactly, case-sensitive. A reported
                                // status different from newStatus leaves the entry pending for the
                                // next tick.
                                if (validationCollection.get(j).serialNumberNV.equals(serialNumber)) {

                                    validationCollection.get(j).wasFound = true;

                                    if (validationCollection.get(j).newStatus == status) {
                                        // Example: linking node N to unit U expects status 7. When
                                        // the server reports 7, N takes U's colour and link id,
                                        // and U's count goes up; unlinking expects 9 and lowers
                                        // the count of the unit N was linked to.
                                        for (int k = 0; k < nodesCollection.size(); k++) {
                                            if (nodesCollection.get(k).serialNumber.equals(serialNumber)) {

                                                NodeObject node = nodesCollection.get(k);
                                                String oldLinkedToId = node.linkedToUnitSysId;
                                                node.color = validationCollection.get(j).newColor;
                                                node.linkedToUnitSysId = validationCollection.get(j).newLinkedToId;
                                                node.nodeStatus = validationCollection.get(j).newStatus;

                                                // numOfNodesConnected goes up when the node reaches
                                                // status 7, for the unit it is now linked to, and
                                                // down otherwise, for the unit it was linked to.
                                                for (int l = 0; l < unitsCollection.size(); l++) {
                                                    if (unitsCollection.get(l).unitSysId.equalsIgnoreCase(
                                                            node.nodeStatus == 7 ? node.linkedToUnitSysId : oldLinkedToId)) {
                                                        if (node.nodeStatus == 7) {
                                                            unitsCollection.get(l).numOfNodesConnected++;
                                                        } else {
                                                            unitsCollection.get(l).numOfNodesConnected--;
                                                        }
                                                    }
                                                }
                                                // Removing entry j shifts later indices, so both
                                                // loops break at once and the next response object
                                                // restarts the search.
                                                validationCollection.remove(j);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Removes every entry the server did not return, rescanning from the start
                    // after each removal. Example: A found, B and C missing gives A,C after pass
                    // one, A after pass two, and a third pass finds nothing and stops.
                    boolean processAgain = true;

                    while (processAgain) {
                        processAgain = false;
                        for (int i = 0; i < validationCollection.size(); i++) {
                            if (!validationCollection.get(i).wasFound) {
                                validationCollection.remove(i);
                                processAgain = true;
                                break;
                            }
                        }
                    }
                    bufferedReader.close();
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Posts the queued link/unlink actions for the selected unit and records the outcome each one
     * should produce, then starts polling for confirmation.
     */
    private class linkNodesAndUnits extends AsyncTask<Void, Void, Void> {

        String line = "";
        String result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... unused) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = apiData.genericPostRequest("UnitNode/LinkAndUnlinkNodes");
            apiData.setRequestHeaderPost(context, server, httppost);
            // Pending changes from an earlier request are dropped; new entries are added while the
            // body is built, before sending, so even a failed post leaves them for the poller.
            validationCollection.clear();

            try {

                HttpResponse response;
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonNodes;

                for (int i = 0; i < nodesLinkUnlinkCollection.size(); i++) {

                    jsonNodes = new JSONObject();
                    jsonNodes.put("SerialNumber", nodesLinkUnlinkCollection.get(i).serialNumber);
                    // Status 9 nodes get "link" and become status 7, linked to the selected unit,
                    // with its colour; others get "unlink" and become status 9 with an empty link
                    // id and a null colour.
                    jsonNodes.put("Action", (nodesLinkUnlinkCollection.get(i).nodeStatus == 9) ? "link" : "unlink");

                    nodeValidation nv = new nodeValidation();
                    nv.serialNumberNV = nodesLinkUnlinkCollection.get(i).serialNumber;
                    nv.newStatus = (nodesLinkUnlinkCollection.get(i).nodeStatus == 9) ? 7 : 9;
                    nv.newLinkedToId = (nodesLinkUnlinkCollection.get(i).nodeStatus == 9) ? unitSysId : "";
                    nv.newColor = (nodesLinkUnlinkCollection.get(i).nodeStatus == 9) ? newColor : null;

                    validationCollection.add(nv);

                    jsonArray.put(jsonNodes);

                }

                jsonObject.put("NodeSerialNumberActionList", jsonArray);
                // The selected unit's id is sent under the "SiteSysId" key.
                jsonObject.put("SiteSysId", unitSysId);

                StringEntity se = new StringEntity(jsonObject.toString());

                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                httppost.setEntity(se);
                response = httpclient.execute(httppost);

                if (response.getStatusLine().getStatusCode() == 200) {

                    inputStream = response.getEntity().getContent();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                    while ((line = bufferedReader.readLine()) != null) {

                        result += line;
                    }

                    JSONArray allObjects = new JSONArray(result);

                    if (allObjects.length() > 0) {

                        for (int i = 0; i < allObjects.length(); i++) {
                            JSONObject value = allObjects.getJSONObject(i);

                            String cmdInstanceId = value.getString("CmdInstanceId").trim();
                            String displayName = value.getString("Name").trim();
                            String serialNumber = value.getString("SerialNumber").trim();
                            String status = value.getString("Status").trim();

                        }
                    }
                    bufferedReader.close();
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            // Any earlier timer is cancelled so only one poller runs. Timer(true) uses a daemon
            // thread, and the task first runs at once, then every 4000 ms.
            if (validationCollection.size() > 0){

                if (validationTimer != null) {
                    validationTimer.cancel();
                }
                validationTimer = new Timer(true);
                TimerTask validateNodesLinkage = new ValidateNodesLinkage();
                validationTimer.scheduleAtFixedRate(validateNodesLinkage, 0, 4000);

            }

            // Redrawn at once, before the poller has applied any change, so pins keep their old
            // colours until confirmation.
            prepareMarkPointsOnMap(mGoogleMap);

            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * One expected outcome of a link request: the serial number, and the status, link id and
     * colour the node should have once the server confirms.
     */
    private class nodeValidation {

        public String cmdInstanceIdNV;
        public String serialNumberNV;
        public String statusNV;
        public int newStatus;
        public String newColor;
        public String newLinkedToId;
        /**
         * Set per poll when the server's response includes this serial; entries left false are
         * dropped.
         */
        public boolean wasFound;

        public nodeValidation(){
            wasFound = false;
        }
    }

    /**
     * Returns the colour of the unit a status-7 node is linked to, or null if the node has another
     * status or no known unit matches. A null colour makes getPinIconString fall back to
     * "map_node". Units must already be in unitsCollection, which holds because the response
     * parser reads "Units" before "Nodes".
     */
    private String findColor(int nodeStatus, String linkedToUnitSysId) {

        String linkedUnitKey = null;

        if (nodeStatus == 7 && !linkedToUnitSysId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
            // The first unit with a matching id wins; counting here sets numOfNodesConnected from
            // the initial data, and ValidateNodesLinkage adjusts it as changes are confirmed.
            for (int i = 0; i < unitsCollection.size(); i++){
                UnitObject unit = unitsCollection.get(i);

                if (linkedToUnitSysId.equalsIgnoreCase(unit.unitSysId)){
                    linkedUnitKey = unit.color;

                    // keeps track of how many nodes are linked to the unit, for when linking/unlinking is performed
                    unit.numOfNodesConnected++;

                    break;
                }
            }
        }
        return linkedUnitKey;
    }

}
