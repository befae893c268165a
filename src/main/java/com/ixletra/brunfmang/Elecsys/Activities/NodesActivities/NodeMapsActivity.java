/*
 * Shows the units and nodes of one site or group as colored pins on a Google map, and lets the
 * user edit a node or link and unlink nodes to a unit. onCreate wires the views and slide-up
 * menus, then starts getNodesAndUnits, which fills unitsCollection, nodesCollection and
 * nodesNoGPSCollection from the web API. prepareMarkPointsOnMap draws the pins once both the fetch
 * and the map are ready: it is called from onPostExecute, from onMapReady, or from the permission
 * grant. Tapping a unit's info window saves that marker in mSavedMarker, and enterLinkMode and
 * viewNodes later act on it; tapping a node's info window opens NodeEditActivity, and
 * onActivityResult applies what it returns. In link mode, flipToEditMode narrows the map to the
 * saved unit, each info-window tap collects a node, and the link button posts them through
 * linkNodesAndUnits. ValidateNodesLinkage then polls node status every four seconds and applies
 * each confirmed change.
 */
package com.ixletra.brunfmang.Elecsys.Activities.NodesActivities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.NodeListAdapter;
import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.PopupAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.UnitObject;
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
 * The map, marker, info-window and location callbacks are all routed to this activity, so the map
 * and its markers are read and changed on the main thread, except in the two background tasks and
 * the timer task below.
 */
public class NodeMapsActivity extends AppCompatActivity implements OnMapReadyCallback,GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Colors are handed out to units in fetch order and wrap around after twelve, so the 13th unit
     * kept is "blue" again. Each name is joined into a drawable name by getPinIconString.
     */
    private final String[] COLORS = {"blue", "ltblue", "mint", "green", "tan", "brown", "orange", "pink", "dkpink", "purple", "plum", "dkgrey"};

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * carrying this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Nodes that have at least one coordinate; these are the only nodes prepareMarkPointsOnMap can
     * give a marker.
     */
    private final List<NodeObject> nodesCollection = new ArrayList<>();
    /**
     * Nodes picked by info-window taps while in link mode. flipToEditMode clears it on entry, and
     * linkNodesAndUnits posts its contents.
     */
    private final List<NodeObject> nodesLinkUnlinkCollection = new ArrayList<>();
    /**
     * Nodes whose latitude and longitude are both empty or "null". They have no marker, but
     * viewNodes still lists them and onActivityResult moves one to nodesCollection once it gets
     * coordinates.
     */
    private final List<NodeObject> nodesNoGPSCollection = new ArrayList<>();
    /**
     * Units that have at least one coordinate, in fetch order. Their order fixes both their colors
     * and which unit the camera centers on.
     */
    private final List<UnitObject> unitsCollection = new ArrayList<>();
    /**
     * Commands still waiting for confirmation. linkNodesAndUnits fills it and the timer task
     * removes entries once confirmed or once missing from a status reply.
     */
    private final List<nodeValidation> validationCollection = new ArrayList<>();

    private View viewCancelSave;
    private FloatingActionButton locationsFab, siteLocationFab, directionFab, userLocationFab;
    private TextView siteLocationLabel, userLocationLabel;
    private RelativeLayout dark_screen1, slide_up_layout1, dark_screen_options, slide_up_layout_options, dark_screen_view_nodes, slide_up_layout_view_nodes, noSiteCoordinatesRelativeLayout;
    private Animation fade_out;
    private ProgressBar spinner;
    /**
     * mSavedMarker is the unit whose info window was last tapped; locationMarker is the node
     * marker being edited, null when the node has no marker.
     */
    private Marker mSavedMarker, locationMarker, mCurrLocationMarker;
    private NodeMapSlideUpMenu nodeMapSlideUpMenu;
    /**
     * unitSysId and newColor hold the unit chosen by flipToEditMode. linkNodesAndUnits reads them
     * when it posts and when it records the expected result of each command.
     */
    private String siteId, companyId, groupId, unitSysId, newColor;
    /**
     * isGroup decides whether groupId or siteId is used in the fetch. server is passed on to every
     * ApiData header call and to NodeEditActivity.
     */
    private Boolean isGroup, server;
    private NodeListAdapter mAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ApiData apiData;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap mGoogleMap;
    private Context context;
    /**
     * Shared by the fetch, the link task and the timer task; each one assigns it just before
     * reading a response body.
     */
    private InputStream inputStream;
    /**
     * Node being edited when nodeClicked was given no marker; onActivityResult falls back to it
     * when locationMarker is null.
     */
    private NodeObject nodeEdited;
    /**
     * True between enterLinkMode and a press of cancel or link. It changes what marker taps and
     * info-window taps do.
     */
    private boolean editMode = false;
    /**
     * Set on the main thread once the fetch has finished, so onMapReady draws only complete data.
     */
    private boolean nodesLoaded = false;

    /**
     * onActivityResult handles only results that come back with this code.
     */
    static final int EDIT_NODE_INFO = 1;  // The request code

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.node_map_activity);

        // The application context is used for resources, preferences, permission checks and the
        // Google API client, so these calls do not hold on to the activity.
        context = getApplicationContext();
        apiData = new ApiData();

        // Get the site id from the sites activity
        Intent intent = getIntent();
        // isGroup must be read before setUpToolbar, because the toolbar subtitle depends on it.
        isGroup = intent.getBooleanExtra("ISGROUP", false);

        if (isGroup)
        {
            groupId = intent.getStringExtra("GROUPID");
        }
        else
        {
            siteId = intent.getStringExtra("SITEID");
        }

        setUpToolbar();

        // Get the server setting
        server = intent.getBooleanExtra("Server", true);

        // Shown by each background task in onPreExecute and hidden again in onPostExecute.
        spinner = (ProgressBar)findViewById(R.id.progressBar1);

        // The map is requested first, but onMapReady arrives later as a callback. It calls
        // nodeMapSlideUpMenu.setMap, so it depends on prepareSlideUpMenu having run.
        prepareMapFragmentView();
        prepareAnimations();
        prepareMenuFab();
        prepareCancelButton();
        prepareLinkButton();
        prepareSlideUpMenu();
        prepareSlideUpOptionsMenu();
        prepareViewNodesSlideUpMenu();

        viewCancelSave = findViewById(R.id.view_NodeCancelSave);
        // editMode is still false here, so the cancel/link bar always starts hidden.
        if (!editMode)
        {
            viewCancelSave.setVisibility(View.INVISIBLE);
        }

        // see if we have a network connection
        if (apiData.isNetworkAvailable(context))
        {
            // Get nodes and units from web api
            getNodesAndUnits getNodesAndUnits = new getNodesAndUnits();
            // With no network the fetch is skipped, nodesLoaded stays false, and no pins are ever
            // drawn.
            getNodesAndUnits.execute();
        }
    }

    /**
     * Reads isGroup and context, so it must run after both are set in onCreate.
     */
    private void setUpToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle("Node Management");
        if (isGroup)
        {
            toolbar.setSubtitle("Group Management");
        }
        else
        {
            toolbar.setSubtitle("Site Management");
        }
        setSupportActionBar(toolbar);

        // The close icon is tinted white with SRC_ATOP so that only its visible pixels take the
        // color.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_close_black);
        drawable.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        // Change status bar color
        if (Build.VERSION.SDK_INT >= 21)
        {
            // Window.setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * The layers button opens the map-type sheet: the dark overlay fades in over 500 ms while the
     * sheet slides up. Tapping the overlay closes it again (see prepareSlideUpMenu).
     */
    private void prepareMenuFab()
    {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.node_menu_fab);
        // An image color of 0 is passed as the color filter for the icon.
        setGenericFab(fab, ContextCompat.getColorStateList(context, R.color.fab_white_color), 0, R.drawable.ic_map_layers);

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dark_screen1.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setInterpolator(new AccelerateInterpolator());
                alphaAnimation.setRepeatMode(0);
                dark_screen1.startAnimation(alphaAnimation);

                Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                slide_up_layout1.startAnimation(bottomUp);
                slide_up_layout1.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Cancel leaves link mode without posting anything. The picked nodes stay in
     * nodesLinkUnlinkCollection until flipToEditMode clears them the next time link mode starts.
     */
    private void prepareCancelButton()
    {
        Button cancel = (Button)findViewById(R.id.node_button_cancel);
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                resetMarkers();
                editMode = false;
                viewCancelSave.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Link restores the normal map first, then posts the picked nodes. Without a network the post
     * is skipped and the picks are kept until link mode is entered again.
     */
    private void prepareLinkButton()
    {
        Button linkSave = (Button)findViewById(R.id.node_button_link);
        linkSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // All markers are reset before the task runs; its onPostExecute then redraws every
                // marker from scratch.
                resetMarkers();
                editMode = false;
                viewCancelSave.setVisibility(View.INVISIBLE);

                // see if we have a network connection
                if (apiData.isNetworkAvailable(context))
                {
                    // Link/Unlink nodes to unit
                    linkNodesAndUnits linkNodes = new linkNodesAndUnits();
                    linkNodes.execute();
                }
            }
        });
    }

    /**
     * Undoes flipToEditMode: every existing marker gets its plain, unhighlighted icon back and is
     * made visible again. Markers that were never created (null) are skipped.
     */
    private void resetMarkers()
    {
        Boolean isHighlighted = false;
        for (int i=0; i < unitsCollection.size(); i++)
        {
            UnitObject object = unitsCollection.get(i);
            if (object.marker != null)
            {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(object.color, true, isHighlighted)));
                object.marker.setIcon(icon);
                object.marker.setVisible(true);
            }
        }

        for (int i=0; i < nodesCollection.size(); i++)
        {
            NodeObject object = nodesCollection.get(i);
            if (object.marker != null)
            {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(object.color, false, isHighlighted)));
                object.marker.setIcon(icon);
                object.marker.setVisible(true);
            }
        }

    }

    /**
     * The name is lowercased and looked up as a drawable of this package. getIdentifier returns 0
     * when no drawable has that name.
     */
    private int getIntResourceByName(String aString)
    {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    /**
     * Turns a coordinate string into a signed degree value. It splits on whitespace, parses the
     * first token, and negates the value when a second token is "S" or "W". For example, "45.5 S"
     * gives -45.5, "12.34" gives 12.34, and "null" gives 0 because that token is all letters.
     */
    private double getDoubleFromString(String aString)
    {
        String parsedReading[] = aString.split("\\s+");
        double coord = 0;
        // Tokens made only of letters, and empty tokens (as from leading whitespace), leave coord
        // at 0. A token that mixes digits and letters makes parseDouble throw
        // NumberFormatException.
        boolean isAlpha = Pattern.matches("[a-zA-Z]+", parsedReading[0]);
        if (!isAlpha && !parsedReading[0].isEmpty()) {coord = Double.parseDouble(parsedReading[0]);}

        // The direction is read only when there are exactly two tokens, so "10 W extra" stays
        // positive.
        if (parsedReading.length == 2)
        {
            // We have a direction we have to consider
            if (parsedReading[1].equals("S") || parsedReading[1].equals("W"))
            {
                coord = coord * -1.0;
            }
        }
        // Values within 0.0001 of zero become exactly 0.0. onActivityResult relies on this to
        // treat a returned "0.00005" as no coordinate and clear it.
        if (Math.abs(coord) < .0001)  coord = 0.0;
        return coord;
    }

    /**
     * Rebuilds every pin from the collections, then configures the map and the camera. It is run
     * again after linking and after validation, so every step here has to be safe to repeat.
     */
    private void prepareMarkPointsOnMap(GoogleMap googleMap)
    {
        //Zoom to include all markers
        LatLngBounds.Builder bld = new LatLngBounds.Builder();

        mGoogleMap = googleMap;

        Boolean isHighlighted = false;
        boolean hasPoints = false;

        String lat, lng;
        LatLng latLng;

        MarkerOptions markerOptions;

        for (int i = 0; i < unitsCollection.size(); i++)
        {
            UnitObject unit = unitsCollection.get(i);
            // Any old marker is removed before a new one is added, so repeated calls never leave
            // duplicate pins behind.
            if (unit.marker != null) { unit.marker.remove(); unit.marker = null; }
            lat = unit.lat; lng = unit.lng;

            // A pin needs both coordinates present. A unit kept by the fetch with only one
            // coordinate gets no marker here.
            if (!(lat.isEmpty() || lng.isEmpty()))
            {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(unit.color, true, isHighlighted)));
                latLng = new LatLng(getDoubleFromString(unit.lat), getDoubleFromString(unit.lng));
                markerOptions = new MarkerOptions().position(latLng).title(unit.unitName).snippet("Tap to view/link/unlink nodes").icon(icon);
                unit.marker = mGoogleMap.addMarker(markerOptions);
                // The tag links a marker back to its object; the click handlers branch on whether
                // the tag is a UnitObject or a NodeObject.
                unit.marker.setTag(unit);

                // Each drawn pin widens the bounds, which are built only when at least one pin
                // exists, since an empty builder cannot be built.
                bld.include(markerOptions.getPosition());
                hasPoints = true;
            }
        }

        for (int i = 0; i < nodesCollection.size(); i++)
        {
            NodeObject node = nodesCollection.get(i);
            if (node.marker != null) { node.marker.remove(); node.marker = null; }
            lat = node.lat; lng = node.lng;

            if (!(lat.isEmpty() || lng.isEmpty()))
            {
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(node.color, false, isHighlighted)));

                latLng = new LatLng(getDoubleFromString(node.lat), getDoubleFromString(node.lng));

                markerOptions = new MarkerOptions().position(latLng).title(node.nodeName).snippet("Serial: " + node.serialNumber).icon(markerIcon);
                node.marker = mGoogleMap.addMarker(markerOptions);
                node.marker.setTag(node);

                bld.include(markerOptions.getPosition());
                hasPoints = true;
            }
        }

        // The camera fits all pins with 250 pixels of padding on each side. When units exist, the
        // animation to the first unit at zoom 11 further down then replaces this view.
        int padding = 250;
        if (hasPoints)
        {
            LatLngBounds bounds = bld.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            mGoogleMap.moveCamera(cu);
        }
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);

        PopupAdapter popupAdapter = new PopupAdapter(getLayoutInflater());
        mGoogleMap.setInfoWindowAdapter(popupAdapter);

        // The blue my-location layer is turned on only while fine location permission is held.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) mGoogleMap.setMyLocationEnabled(true);

        SharedPreferences prefs = context.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Check to see if our shared preferences has an entry for map type. If not, set it to normal
        String mapType = prefs.getString("mapType", "");

        // On first use the type is stored as "normal". After that the last stored value is
        // applied; a value outside the three cases leaves the map type unchanged.
        if (mapType.isEmpty())
        {
            onNormalMap();
            editor.putString("mapType", "normal");
            editor.apply();
        }
        else
        {
            // Set map type to last one set.
            switch (mapType)
            {
                case "normal": onNormalMap();
                    break;
                case "satelite": onSatelliteMap();
                    break;
                case "hybrid": onHybridMap();
                    break;
            }
        }

        // Center on the first unit in the list
        if (unitsCollection.size() > 0)
        {
            UnitObject unit = unitsCollection.get(0);
            LatLng latLong = new LatLng(getDoubleFromString(unit.lat), getDoubleFromString(unit.lng));

            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLong).zoom(11f).build();
            mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // The listeners are set again on each redraw; setting them again only replaces the same
        // listener.
        mGoogleMap.setOnInfoWindowClickListener(this);
        mGoogleMap.setOnMarkerClickListener(this);
    }

    /**
     * Outside link mode, a unit's info window opens its options sheet and a node's opens the
     * editor. In link mode the tap picks the node instead, because onMarkerClick stops unit info
     * windows from opening then.
     */
    @Override
    public void onInfoWindowClick(Marker marker)
    {
        if (!editMode)
        {
            if (marker.getTag() instanceof UnitObject)
            {
                // Saved so that enterLinkMode and viewNodes, which run later from the options
                // sheet, know which unit was chosen.
                mSavedMarker = marker;

                dark_screen_options.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setInterpolator(new AccelerateInterpolator());
                alphaAnimation.setRepeatMode(0);
                dark_screen_options.startAnimation(alphaAnimation);

                Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                dark_screen_options.startAnimation(bottomUp);
                slide_up_layout_options.setVisibility(View.VISIBLE);
            }
            else if (marker.getTag() instanceof NodeObject)
            {
                // Pass through node to edit in order to show proper data
                locationMarker = marker;
                NodeObject node = (NodeObject)marker.getTag();

                // nodeEdited is not set on this path; onActivityResult finds the node through the
                // tag on locationMarker.
                Intent i = new Intent(this, NodeEditActivity.class);

                i.putExtra("Id", node.id);
                i.putExtra("SiteSysId", node.siteSysId);
                i.putExtra("Server", server);
                i.putExtra("Name", node.nodeName);
                i.putExtra("RSSI", node.rssi);
                i.putExtra("Lat", node.lat);
                i.putExtra("Lng", node.lng);
                i.putExtra("SerialNumber", node.serialNumber);
                i.putExtra("Intensity", node.intensity);
                i.putExtra("NodeStatus", node.nodeStatus);
                i.putExtra("DateLinked", node.dateLinked);
                i.putExtra("DateLastContact", node.dateLastContact);
                i.putExtra("Color", node.color);

                // The edited values come back through onActivityResult under EDIT_NODE_INFO.
                startActivityForResult(i, EDIT_NODE_INFO);
            }
        }
        else
        {
            // Link or unlink node
            linkUnlinkNode(marker);
        }
    }

    /**
     * Acts only when the saved marker holds a unit, and calls getTag on mSavedMarker, so a unit
     * info window must have been tapped first.
     */
    public void enterLinkMode()
    {
        if (mSavedMarker.getTag() instanceof UnitObject)
        {
            editMode = true;
            viewCancelSave.setVisibility(View.VISIBLE);
            flipToEditMode(mSavedMarker);
        }
    }

    /**
     * Gathers the nodes, with or without GPS, that are linked to the saved unit or list it among
     * the units that saw them, matching ids without regard to case. A node that is linked goes
     * through the else branch no more, so it is added only once.
     */
    public void viewNodes()
    {
        List<NodeObject> nodesConnectedToUnit = new ArrayList<>();
        for (int i=0; i < nodesCollection.size(); i++)
        {
            // See if just this unit's id was picked up
            if (nodesCollection.get(i).linkedToUnitSysId != null && nodesCollection.get(i).linkedToUnitSysId.length() > 0 &&
                    nodesCollection.get(i).linkedToUnitSysId.equalsIgnoreCase(((UnitObject)mSavedMarker.getTag()).unitSysId))
            {
                nodesConnectedToUnit.add(nodesCollection.get(i));
            }
            else
            {
                // The inner loop stops at the first match, so a node that lists the unit several
                // times is still added once.
                if (nodesCollection.get(i).seenByUnitSysId.size() > 0)
                {
                    for (int j = 0; j < nodesCollection.get(i).seenByUnitSysId.size(); j++)
                    {
                        if (nodesCollection.get(i).seenByUnitSysId.get(j).equalsIgnoreCase(((UnitObject)mSavedMarker.getTag()).unitSysId))
                        {
                            nodesConnectedToUnit.add(nodesCollection.get(i));
                            break;
                        }
                    }
                }
            }
        }

        // Nodes without coordinates are checked the same way, so the sheet can list nodes that
        // have no pin on the map.
        for (int i=0; i < nodesNoGPSCollection.size(); i++)
        {
            // See if just this unit's id was picked up
            if (nodesNoGPSCollection.get(i).linkedToUnitSysId != null && nodesNoGPSCollection.get(i).linkedToUnitSysId.length() > 0 &&
                    nodesNoGPSCollection.get(i).linkedToUnitSysId.equalsIgnoreCase(((UnitObject)mSavedMarker.getTag()).unitSysId))
            {
                nodesConnectedToUnit.add(nodesNoGPSCollection.get(i));
            }
            else
            {
                if (nodesNoGPSCollection.get(i).seenByUnitSysId.size() > 0)
                {
                    for (int j = 0; j < nodesNoGPSCollection.get(i).seenByUnitSysId.size(); j++)
                    {
                        if (nodesNoGPSCollection.get(i).seenByUnitSysId.get(j).equalsIgnoreCase(((UnitObject)mSavedMarker.getTag()).unitSysId))
                        {
                            nodesConnectedToUnit.add(nodesNoGPSCollection.get(i));
                            break;
                        }
                    }
                }
            }
        }

        // A new fragment is built on each call and replaces the previous one in
        // fragment_container_view_nodes, so the list always reflects the current collections.
        NodeMapViewNodesSlideUpMenu nodeMapViewNodesSlideUpMenu = new NodeMapViewNodesSlideUpMenu();
        nodeMapViewNodesSlideUpMenu.setData((UnitObject)mSavedMarker.getTag(), nodesConnectedToUnit);
        nodeMapViewNodesSlideUpMenu.setViews(dark_screen_view_nodes, slide_up_layout_view_nodes);
        nodeMapViewNodesSlideUpMenu.setMasterActivity(this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container_view_nodes, nodeMapViewNodesSlideUpMenu);
        ft.commit();

        // Show view nodes slide up menu
        dark_screen_view_nodes.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setRepeatMode(0);
        dark_screen_view_nodes.startAnimation(alphaAnimation);

        Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        dark_screen_view_nodes.startAnimation(bottomUp);
        slide_up_layout_view_nodes.setVisibility(View.VISIBLE);

    }

    /**
     * Applies the edited name, intensity and coordinates to the node object in memory, then moves,
     * creates or leaves its marker as the new coordinates require.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == EDIT_NODE_INFO)
        {
            // Make sure the request was successful
            if (resultCode == RESULT_OK)
            {
                // The user may have edited the location of the node, check for a non-zero lat or lng value
                // indicating new lat/lng value was entered.
                NodeObject node;
                // locationMarker is set by onInfoWindowClick and by nodeClicked; when it is null,
                // the node came from nodeClicked without a marker and is found in nodeEdited.
                if (locationMarker != null)
                {
                    node = (NodeObject)locationMarker.getTag();
                }
                else
                {
                    node = nodeEdited;
                }

                // A coordinate that parses to zero is stored as empty, so "0" and "0.00001" both
                // count as no position.
                node.lat = data.getStringExtra("Latitude");
                if (getDoubleFromString(node.lat) == 0) node.lat = "";
                node.lng = data.getStringExtra("Longitude");
                if (getDoubleFromString(node.lng) == 0) node.lng = "";
                node.nodeName = data.getStringExtra("DisplayName");
                node.intensity = data.getIntExtra("Intensity", 0);

                // if (we have a lat or lng then create a marker for it, otherwise just update its
                //value in the nodesCollection)
                LatLng latLng;
                // Enters this branch when either coordinate is present and is not the text "null".
                if (((node.lat != null && !node.lat.equalsIgnoreCase("null") && !node.lat.isEmpty()) || (node.lng != null && !node.lng.equalsIgnoreCase("null") && !node.lng.isEmpty())))
                {
                    latLng = new LatLng(getDoubleFromString(node.lat), getDoubleFromString(node.lng));

                    // A node that had no marker is moved from the no-GPS list to nodesCollection,
                    // but is given a pin only when both coordinates are present. The match is by
                    // serial number, ignoring case.
                    if (locationMarker == null)
                    {
                        // We need to remove it from the nodesNoGPSCollection
                        for (int i = 0; i < nodesNoGPSCollection.size(); i++)
                        {
                            // The no-GPS entry is matched by serialNumber.
                            if (nodesNoGPSCollection.get(i).serialNumber.equalsIgnoreCase(node.serialNumber))
                            {
                                nodesNoGPSCollection.remove(i);
                                // add to main nodes collection
                                if (!(node.lat.isEmpty() || node.lng.isEmpty()))
                                {
                                    MarkerOptions markerOptions;
                                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(node.color, false, false)));

                                    latLng = new LatLng(getDoubleFromString(node.lat), getDoubleFromString(node.lng));

                                    markerOptions = new MarkerOptions().position(latLng).title(node.nodeName).snippet("Serial: " + node.serialNumber).icon(markerIcon);
                                    node.marker = mGoogleMap.addMarker(markerOptions);
                                    node.marker.setTag(node);

                                    nodesCollection.add(node);

                                    // Setting locationMarker here lets the block below move the
                                    // camera onto the new pin.
                                    locationMarker = node.marker;

                                    LatLngBounds.Builder bld = new LatLngBounds.Builder();
                                    bld.include(markerOptions.getPosition());

                                    break;
                                }
                            }
                        }
                    }

                    // An existing marker is moved to the new position, retitled, its info window
                    // closed, and the camera centered there at zoom 11.
                    if (locationMarker != null)
                    {
                        locationMarker.setPosition(latLng);
                        locationMarker.setTitle(node.nodeName);
                        locationMarker.hideInfoWindow();

                        // Center map on new location
                        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(11f).build();
                        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }
            }
        }
    }

    /**
     * Called with a node and its marker, or with a null marker for a node that has none.
     * nodeEdited is stored so onActivityResult still finds the node in that case.
     */
    public void nodeClicked(NodeObject node, Marker marker)
    {
        // Pass through node to edit in order to show proper data
        locationMarker = marker;
        nodeEdited = node;

        Intent i = new Intent(this, NodeEditActivity.class);

        i.putExtra("Id", node.id);
        i.putExtra("SiteSysId", node.siteSysId);
        i.putExtra("Server", server);
        i.putExtra("Name", node.nodeName);
        i.putExtra("RSSI", node.rssi);
        i.putExtra("Lat", node.lat);
        i.putExtra("Lng", node.lng);
        i.putExtra("SerialNumber", node.serialNumber);
        i.putExtra("Intensity", node.intensity);
        i.putExtra("NodeStatus", node.nodeStatus);
        i.putExtra("DateLinked", node.dateLinked);
        i.putExtra("DateLastContact", node.dateLastContact);
        i.putExtra("Color", node.color);

        startActivityForResult(i, EDIT_NODE_INFO);
    }

    /**
     * Each tap adds the node again, so tapping one node twice puts it in the posted list twice.
     * The cast assumes the tag is a NodeObject.
     */
    private void linkUnlinkNode(Marker marker)
    {
        NodeObject node = (NodeObject)marker.getTag();
        // Only nodes that are not linked are collected
        if (node.nodeStatus != 7)
        {
            nodesLinkUnlinkCollection.add(node);
        }
    }

    /*
    This method will visually change the units and nodes displayed to only show those items that the selected
    unit is associated with.
     */
    private void flipToEditMode(Marker mSavedMarker)
    {
        // Stores the chosen unit's id and color for linkNodesAndUnits. It then highlights that
        // unit and hides every other unit marker.
        if (mSavedMarker.getTag() instanceof UnitObject)
        {
            UnitObject selectedUnit = (UnitObject)mSavedMarker.getTag();
            unitSysId = selectedUnit.unitSysId;
            newColor = selectedUnit.color;

            for (int i = 0; i < unitsCollection.size(); i++)
            {
                UnitObject unit = unitsCollection.get(i);

                // Unit ids are compared ignoring case. The icon is set on the saved marker, which
                // is the selected unit's own marker.
                if (selectedUnit.unitSysId.equalsIgnoreCase(unit.unitSysId))
                {
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(unit.color, true, true)));
                    mSavedMarker.setIcon(icon);
                }
                else
                {
                    if (unit.marker != null) unit.marker.setVisible(false);
                }
            }

            for (int i = 0; i < nodesCollection.size(); i++)
            {
                NodeObject node = nodesCollection.get(i);
                if (node.marker == null) continue;
                // Nodes with status 7 stay visible, highlighted, only when they are linked to the
                // selected unit; those linked elsewhere are hidden.
                if (node.nodeStatus == 7 && selectedUnit.unitSysId.equalsIgnoreCase(node.linkedToUnitSysId))
                {
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(node.color, false, true)));
                    node.marker.setIcon(markerIcon);
                }
                else if (node.nodeStatus == 7)
                {
                    node.marker.setVisible(false);
                }
                else
                {
                    // Every other node stays visible, highlighted, only when the selected unit is
                    // in its seen-by list; all remaining nodes are hidden.
                    if (node.seenByUnitSysId.size() > 0)
                    {
                        Boolean found = false;
                        for (int j = 0; j < node.seenByUnitSysId.size(); j++)
                        {
                            if (selectedUnit.unitSysId.equalsIgnoreCase(node.seenByUnitSysId.get(j)))
                            {
                                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(getIntResourceByName(getPinIconString(node.color, false, true)));
                                node.marker.setIcon(markerIcon);
                                found = true;
                                break;
                            }
                        }

                        if (!found) node.marker.setVisible(false);
                    }
                    else
                    {
                        node.marker.setVisible(false);
                    }
                }
            }

            // Picks from any earlier link session are dropped, so only taps made in this session
            // are posted.
            nodesLinkUnlinkCollection.clear();
        }
    }

    /**
     * In link mode a tap on a unit marker returns true, which consumes the event so no info window
     * opens. Node taps still open theirs, and the info-window tap then picks the node.
     */
    @Override
    public boolean onMarkerClick(final Marker marker)
    {
        boolean retVal;
        if (!editMode)
        {
            return retVal = false;  // allow info window to pop up
        }
        if (marker.getTag() instanceof UnitObject)
        {
            retVal = true;   // block info window from popping up
        }
        else
        {
            retVal = false;  // allow info window to pop up
        }
        return retVal;
    }

    private void onNormalMap()
    {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void onSatelliteMap()
    {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    private void onHybridMap()
    {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Applies the background tint list, an icon color filter, and the icon resource to a floating
     * action button in one call.
     */
    private void setGenericFab(FloatingActionButton myFab, ColorStateList backgroungColor, int imageColor, int action)
    {
        myFab.setBackgroundTintList(backgroungColor);
        myFab.setColorFilter(imageColor);
        myFab.setImageResource(action);
    }

    private void prepareAnimations()
    {
        fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim); // load an animation
    }

    /**
     * The map arrives asynchronously through onMapReady on this activity.
     */
    private void prepareMapFragmentView()
    {
        SupportMapFragment mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.site_map);
        mSupportMapFragment.getMapAsync(this);
    }

    /**
     * The menu is given the live unitsCollection and nodesCollection lists, not copies, so it sees
     * what the fetch adds to them later.
     */
    private void prepareSlideUpMenu()
    {
        dark_screen1 = (RelativeLayout)findViewById(R.id.screen);
        slide_up_layout1 = (RelativeLayout)findViewById(R.id.slide_up_layout);

        nodeMapSlideUpMenu = new NodeMapSlideUpMenu();
        nodeMapSlideUpMenu.setLists(unitsCollection, nodesCollection);
        nodeMapSlideUpMenu.setViews(dark_screen1, slide_up_layout1);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, nodeMapSlideUpMenu);
        ft.commit();

        // Tapping the dark overlay slides the sheet down and hides both views. The same pattern
        // closes the other two sheets.
        dark_screen1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout1.startAnimation(bottomDown);
                slide_up_layout1.setVisibility(View.GONE);

                dark_screen1.setVisibility(View.GONE);
            }
        });
    }

    private void prepareSlideUpOptionsMenu()
    {
        dark_screen_options = (RelativeLayout)findViewById(R.id.screen_options);
        slide_up_layout_options = (RelativeLayout)findViewById(R.id.slide_up_layout_options);

        NodeMapOptionsSlideUpMenu nodeMapOptionsSlideUpMenu = new NodeMapOptionsSlideUpMenu();
        nodeMapOptionsSlideUpMenu.setViews(dark_screen_options, slide_up_layout_options);
        // The options fragment gets this activity as its parent, so it can call back into it.
        nodeMapOptionsSlideUpMenu.setParentActivity(NodeMapsActivity.this);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container_options, nodeMapOptionsSlideUpMenu);
        ft.commit();

        dark_screen_options.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout_options.startAnimation(bottomDown);
                slide_up_layout_options.setVisibility(View.GONE);

                dark_screen_options.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Only the overlay and layout are found here; the fragment itself is created fresh in
     * viewNodes each time the sheet opens.
     */
    private void prepareViewNodesSlideUpMenu()
    {
        dark_screen_view_nodes = (RelativeLayout)findViewById(R.id.screen_view_nodes);
        slide_up_layout_view_nodes = (RelativeLayout)findViewById(R.id.slide_up_layout_view_nodes);

        dark_screen_view_nodes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout_view_nodes.startAnimation(bottomDown);
                slide_up_layout_view_nodes.setVisibility(View.GONE);

                dark_screen_view_nodes.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Acts only when b is true and at least one unit was loaded: it hides the dark overlay and the
     * no-site-coordinates view.
     */
    public void setMenuVisibility(boolean b)
    {
        if (b && unitsCollection.size() > 0)
        {
            dark_screen1.setVisibility(View.GONE);

            // turn off the no site co-ordinates view
            noSiteCoordinatesRelativeLayout.setVisibility(View.GONE);
            noSiteCoordinatesRelativeLayout.startAnimation(fade_out);
        }
    }

    /**
     * Once the client connects, fused location updates are requested every 2000 ms at balanced
     * power. This is done only while fine location permission is held.
     */
    @Override
    public void onConnected(Bundle connectionHint)
    {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    /**
     * Each fix removes mCurrLocationMarker when one exists.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        // Remove the current location marker
        if (mCurrLocationMarker != null)
        {
            mCurrLocationMarker.remove();
        }
    }

    /**
     * Sets hybrid as the starting type; prepareMarkPointsOnMap later applies the saved type. The
     * fetch can finish before or after the map is ready. Markers are drawn here only if the fetch
     * has already finished; otherwise getNodesAndUnits.onPostExecute draws them.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {

        mGoogleMap = googleMap;
        nodeMapSlideUpMenu.setMap(googleMap);
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        //Initialize Google Play Services
        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                buildGoogleApiClient();
                if (nodesLoaded) prepareMarkPointsOnMap(googleMap);
            }
            else
            {
                // Location permission not granted yet
                checkLocationPermission();
            }
        }
        else
        {
            buildGoogleApiClient();
            if (nodesLoaded) prepareMarkPointsOnMap(googleMap);
        }
    }

    /**
     * Each call builds a new client and connects it; onConnected then starts location updates. It
     * is called from onMapReady and after a permission grant.
     */
    protected synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Updates are removed only if the client exists and is connected; the client itself is left
     * connected.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Builds the drawable name for a pin. For example, a highlighted unit in "mint" gives
     * "map_unit_mint_hglt", and an unhighlighted node with a null color gives "map_node". The
     * starting value "marker" is overwritten on every path.
     */
    private String getPinIconString(String color, Boolean isUnit, Boolean isHighLighted)
    {
        String iconString = "marker";

        if (isUnit)
        {
            if (color != null)
            {
                iconString = "map_unit_" + color + ((isHighLighted)?"_hglt":"");
            }
            else
            {
                iconString = "map_unit" + ((isHighLighted)?"_hglt":"");
            }
        }
        else
        {
            if (color != null)
            {
                iconString = "map_node_" + color + ((isHighLighted)?"_hglt":"");
            }
            else
            {
                iconString = "map_node" + ((isHighLighted)?"_hglt":"");
            }
        }

        return iconString;
    }

    /**
     * Both branches request the permission; the rationale dialog does this only after OK is
     * pressed. onRequestPermissionsResult sets the map up once it is granted.
     */
    private void checkLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain why the permission is needed
                new AlertDialog.Builder(NodeMapsActivity.this)
                        .setTitle("Location Permission Needed")
                        .setMessage("Elecsys Connect app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(NodeMapsActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
                }

            else
                {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The map is set up only when the first result grants the permission; on a denial the map
        // stays without pins unless the fetch finishes later.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the client and the markers that onMapReady skipped are set up now.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            buildGoogleApiClient();
            if (nodesLoaded) prepareMarkPointsOnMap(mGoogleMap);
        }
    }

    /**
     * Only a node with status 7 and a link id other than the fixed zero id looks up a unit. It
     * takes that unit's color and adds one to the unit's connected count. Any other node gets
     * null, which getPinIconString turns into the plain node icon. Units must already be loaded,
     * so this runs only after the Units array has been parsed.
     */
    private String findColor(int status, String id)
    {
        int count = 0;
        String color = null;

        if (status == 7 && !id.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
        {
            // Example: with units A ("blue") and B ("ltblue"), a node with status 7 linked to B's
            // id returns "ltblue" and raises B's count from 0 to 1. An id that matches no unit
            // returns null.
            while (count < unitsCollection.size())
            {
                UnitObject unit = unitsCollection.get(count);

                if (id.equalsIgnoreCase(unit.unitSysId))
                {
                    color = unit.color;
                    unit.numOfNodesConnected++;
                    break;
                }
                count++;
            }
        }
        return color;
    }

    /**
     * Fetches units and nodes in a single request on a background thread and fills the three
     * collections; onPostExecute, back on the main thread, marks the data loaded and draws it.
     */
    private class getNodesAndUnits extends AsyncTask<Void, Void, Void>
    {
        /**
         * line and result are fields of this task instance, and each execute creates a new
         * instance, so result starts empty for every fetch.
         */
        String line = "";
        String result = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the spinner can be shown here.
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;

            // Group mode asks for every node and unit in the group; otherwise it asks for the
            // single site.
            if (isGroup)
            {
                httpGet = apiData.genericRequestString("UnitNode/GetNodesAndNodeUnitsByGroupSysId?GroupSysId=" + groupId);
            }
            else
            {
                httpGet = apiData.genericRequestString("UnitNode/GetNodesAndNodeUnitsBySiteSysId?SiteSysId=" + siteId);
            }

            // ApiData adds the request headers, and the server flag decides which ones.
            apiData.setRequestHeaderGet(context, server, httpGet);

            try
            {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferredReader = new BufferedReader(new InputStreamReader(inputStream));
                // Advanced once per unit that is kept, so colors follow the order in which units
                // appear in the reply.
                int colorPicker = 0;  // Used to change color of units for map markers

                // Lines are joined without separators; JSON does not need the newlines.
                while ((line = bufferredReader.readLine()) != null)
                {
                    result += line;
                }
                {
                    // A reply that is not a JSON object, or that lacks "Units" or "Nodes", throws
                    // JSONException and is handled below.
                    JSONObject obj = new JSONObject(result);

                    // Get the units
                    UnitObject unit;
                    JSONArray jsonArray0 = (JSONArray) obj.get("Units");
                    // Units are parsed before nodes because findColor looks up each node's unit in
                    // unitsCollection.
                    if (jsonArray0.length() > 0)
                    {
                        for (int i = 0; i < jsonArray0.length(); i++)
                        {
                            JSONObject j = jsonArray0.getJSONObject(i);
                            String unitSysId = j.getString("UnitSysId").trim();
                            String unitName = j.getString("SiteName").trim();
                            String lat = j.getString("Latitude").trim();
                            String lng = j.getString("Longitude").trim();

                            // A unit is kept when either coordinate is present and is not "null".
                            // Units with no coordinates take no color, so colors are not used up
                            // by them.
                            if (!(lat.equalsIgnoreCase("null") || lat.isEmpty()) || !(lng == null || lng.equalsIgnoreCase("null") || lng.isEmpty()))
                            {
                                // Example: with 12 colors, the 12th kept unit gets "dkgrey" at
                                // index 11, and colorPicker wraps to 0 for the next one.
                                String unitColor = COLORS[colorPicker];
                                colorPicker +=1;
                                colorPicker %= COLORS.length;
                                unit = new UnitObject(unitSysId, unitName, lat, lng, unitColor);
                                unitsCollection.add(unit);
                            }
                        }
                    }

                    // Get the nodes
                    JSONArray jsonArray = (JSONArray) obj.get("Nodes");
                    // Each node keeps every field NodeEditActivity is given, plus its seen-by ids,
                    // link id and a color derived from its link.
                    if (jsonArray.length() > 0)
                    {
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject j = jsonArray.getJSONObject(i);
                            String serialNumber = j.getString("SerialNumber").trim();
                            String siteSysId = j.getString("SiteSysId").trim();
                            int id = j.getInt("Id");
                            int rssi = j.getInt("RSSI");
                            int intensity = j.getInt("Intensity");
                            int nodeStatus = j.getInt("Status");

                            String lat = j.getString("Latitude").trim();
                            String lng = j.getString("Longitude").trim();

                            String dateLinked = j.getString("DateLinked");
                            String dateLastContact = j.getString("DateLastSeen");
                            String nodeName = j.getString("UserAssignedName").trim();
                            // The user-assigned name wins; DisplayName is used when that name is
                            // empty or the text "null".
                            if (nodeName.equalsIgnoreCase("null") || nodeName.isEmpty()) nodeName = j.getString("DisplayName").trim();

                            // getJSONArray throws when "SeenByUnitsSysIds" is missing or not an
                            // array, which aborts the whole fetch.
                            JSONArray seenByArray = j.getJSONArray("SeenByUnitsSysIds");
                            ArrayList<String> seenByList = new ArrayList<>();

                            for (int k = 0; k < seenByArray.length(); k++)
                            {
                                seenByList.add(seenByArray.getString(k).trim());
                            }

                            String linkedUnitSysId = j.getString("LinkedToUnitSysId").trim();
                            // Must follow the units loop, because the color comes from the linked
                            // unit.
                            String nodeColor = findColor(nodeStatus,linkedUnitSysId);

                            NodeObject node = new NodeObject(seenByList, serialNumber, nodeStatus, lat, lng, nodeName, linkedUnitSysId, nodeColor, siteSysId,
                                    id, rssi, dateLinked, dateLastContact, intensity);

                            // Only a node with both coordinates empty or "null" goes to the no-GPS
                            // list. A node with one coordinate goes to nodesCollection, where
                            // prepareMarkPointsOnMap draws it only if both are present.
                            if ((lat.equalsIgnoreCase("null") || lat.isEmpty()) && (lng.equalsIgnoreCase("null") || lng.isEmpty()))
                            {
                                nodesNoGPSCollection.add(node);
                            }
                            else
                            {
                                nodesCollection.add(node);
                            }
                        }
                    }
                }
                // Reached only when parsing succeeds; the connection manager is shut down in
                // finally on every path.
                inputStream.close();
            }
            catch (IOException | JSONException e)
            {
                e.printStackTrace();
                // Incomplete data is discarded so nothing partial is drawn.
                unitsCollection.clear();
                nodesCollection.clear();
                nodesNoGPSCollection.clear();
            }
            finally
            {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * nodesLoaded is set even when the fetch failed, in which case the cleared lists give an
         * empty map. The pins are drawn only if the map already exists; otherwise onMapReady draws
         * them.
         */
        @Override
        protected void onPostExecute(Void nothing)
        {
            super.onPostExecute(nothing);

            nodesLoaded = true;
            if (mGoogleMap != null) prepareMarkPointsOnMap(mGoogleMap);
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the picked nodes' link or unlink commands for the chosen unit and records what each
     * node should look like once done; onPostExecute starts the polling that confirms them.
     */
    private class linkNodesAndUnits extends AsyncTask<Void, Void, Void>
    {
        String line = "";
        String result = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = null;

            httpPost = apiData.genericPostRequest("UnitNode/LinkAndUnlinkNodes");

            apiData.setRequestHeaderPost(context, server, httpPost);

            // Cleared first, so only commands from this post are awaited.
            validationCollection.clear();

            try
            {
                JSONObject postData = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                // Each picked node becomes one {"SerialNumber", "Action"} entry in the body, with
                // a matching nodeValidation added at the same position.
                for (int i = 0; i < nodesLinkUnlinkCollection.size(); i++) {
                    JSONObject postSubData = new JSONObject();
                    postSubData.put("SerialNumber", nodesLinkUnlinkCollection.get(i).serialNumber);
                    // Status 9 is sent as "link"; every other status is sent as "unlink".
                    postSubData.put("Action", (nodesLinkUnlinkCollection.get(i).nodeStatus == 9) ? "link" : "unlink");

                    nodeValidation node = new nodeValidation();
                    node.serialNumberNV = nodesLinkUnlinkCollection.get(i).serialNumber;
                    // A link is expected to end with status 7 under the chosen unit and its color;
                    // an unlink is expected to end with status 9, no link id and a null color (the
                    // plain node icon).
                    if (nodesLinkUnlinkCollection.get(i).nodeStatus == 9)
                    {
                        node.newStatus = 7;
                        node.newLinkedToId = unitSysId;
                        node.newColor = newColor;
                    }
                    else
                    {
                        node.newStatus = 9;
                        node.newLinkedToId = "";
                        node.newColor = null;
                    }

                    validationCollection.add(node);

                    jsonArray.put(postSubData);
                }

                postData.put("NodeSerialNumberActionList", jsonArray);
                // The body sends the chosen unit's id under the key "SiteSysId".
                postData.put("SiteSysId", unitSysId);

                StringEntity postString = new StringEntity(postData.toString());
                postString.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(postString);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                // The reply body is read only on HTTP 200.
                if (httpResponse.getStatusLine().getStatusCode() == 200)
                {
                    // we made a good sync request, now get the node command instance ids
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferredReader = new BufferedReader(new InputStreamReader(inputStream));

                    while ((line = bufferredReader.readLine()) != null)
                    {
                        result += line;
                    }
                    // A reply that is not a JSON array throws JSONException and is caught below;
                    // the entries in validationCollection stay in place.
                    JSONArray jsonArray2 = new JSONArray(result);

                    if (jsonArray2.length() > 0)
                    {
                        for (int i = 0; i < jsonArray2.length(); i++)
                        {
                            JSONObject j = jsonArray2.getJSONObject(i);
                            String cmdInstanceIdNV = j.getString("CmdInstanceId").trim();
                            String deviceNameNV = j.getString("Name").trim();
                            String serialNumberNV = j.getString("SerialNumber").trim();
                            String statusNV = j.getString("Status").trim();
                        }
                    }
                    bufferredReader.close();
                }
            }
            catch (IOException |JSONException e) { e.printStackTrace();}

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            super.onPostExecute(nothing);

            // see if we should launch the validation task
            if (validationCollection.size() > 0)
            {
                // The timer thread is a daemon, so it does not keep the process alive. The task
                // keeps a reference to the timer so it can cancel it once nothing is pending.
                ValidateNodesLinkage timer = new ValidateNodesLinkage();

                // Check the node status until the timer is cancelled
                Timer checkSyncTimer = new Timer(true);
                timer.syncTimer = checkSyncTimer;
                // The first check runs at once and then every 4000 ms at a fixed rate.
                checkSyncTimer.scheduleAtFixedRate(timer, 0, 4000); // Check every four seconds
            }
            // Redraw the markers
            prepareMarkPointsOnMap(mGoogleMap);

            // The redraw just before this runs on the main thread from the collections as they
            // stand; nodes change only once the timer confirms them.
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * One pending command: the node's serial number plus the status, link id and color the node
     * should have once the command has taken effect.
     */
    private class nodeValidation
    {
        public String cmdInstanceIdNV;
        public String serialNumberNV;
        public String statusNV;
        public int newStatus;
        public String newLinkedToId;
        public String newColor;
        /**
         * Reset before each status reply is read, and set when the reply lists this serial;
         * entries left false are dropped after the reply is handled.
         */
        public boolean wasFound = false;
    }

    /**
     * Runs on the timer's thread. Each run asks the server for the status of every pending node,
     * applies confirmed changes on the main thread, and drops entries the reply did not mention.
     */
    private class ValidateNodesLinkage extends TimerTask
    {
        /**
         * Set by linkNodesAndUnits before scheduling, and read here so the whole timer can be
         * cancelled.
         */
        Timer syncTimer;
        String line = "";
        String result = "";

        @Override
        public void run()
        {
            // With nothing pending, a final redraw is posted to the main thread and both the task
            // and its timer are cancelled.
            if (validationCollection.size() == 0)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        prepareMarkPointsOnMap(mGoogleMap);
                    }
                });
                this.cancel();
                syncTimer.cancel();
            }

            // Each run opens a new HttpClient for its single post.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.genericPostRequest("UnitNode/GetNodesStatus");

            apiData.setRequestHeaderPost(context, server, httpPost);

            try
            {
                JSONObject postData = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                // Build post request with node status list that need to be checked.
                for (int i = 0; i < validationCollection.size(); i++)
                {
                    // Only serial numbers are sent; the expected values stay on the device for
                    // comparison.
                    JSONObject postSubData = new JSONObject();
                    postSubData.put("SerialNumber", validationCollection.get(i).serialNumberNV);
                    jsonArray.put(postSubData);
                }

                postData.put("NodeSerialNumberStatusList", jsonArray);

                StringEntity postString = new StringEntity(postData.toString());
                postString.setContentType(new BasicHeader("Content-Type", "application/json"));
                httpPost.setEntity(postString);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Nothing is changed when the reply is not HTTP 200; every entry stays and is
                // asked for again on the next run.
                if (httpResponse.getStatusLine().getStatusCode() == 200)
                {
                    inputStream = httpResponse.getEntity().getContent();
                    BufferedReader bufferredReader = new BufferedReader(new InputStreamReader(inputStream));
                    // Before retrieving new information, set all wasFound = false;
                    for (int i=0; i < validationCollection.size(); i++)
                    {
                        // Cleared first so that wasFound reflects only this reply.
                        validationCollection.get(i).wasFound = false;
                    }
                    // result is a field reused by every run, so it must be emptied; otherwise this
                    // reply would be appended to the last one and the JSON parse would fail.
                    result = "";

                    while ((line = bufferredReader.readLine()) != null)
                    {
                        result += line;
                    }
                    JSONArray jsonArray2 = new JSONArray(result);

                    if (jsonArray2.length() > 0)
                    {
                        for (int i = 0; i < jsonArray2.length(); i++)
                        {
                            JSONObject j = jsonArray2.getJSONObject(i);
                            String serialNumber = j.getString("SerialNumber").trim();
                            int status = j.getInt("Status");
                            int index = 0;

                            // Look through nodes that have been validated and if a node has taken a command and set the status value properly,
                            // then flag node so we don't continue checking
                            while (index < validationCollection.size())
                            {
                                // Serial numbers are matched exactly here, unlike the
                                // case-insensitive matching elsewhere.
                                if (validationCollection.get(index).serialNumberNV.equals(serialNumber)) // check the node status fields to detect changes
                                {
                                    validationCollection.get(index).wasFound = true;
                                    // When the status does not yet match, the entry stays, marked
                                    // found, and is checked again on the next run.
                                    if (validationCollection.get(index).newStatus == status)
                                    {
                                        int indexlv = 0;
                                        while (indexlv < nodesCollection.size())
                                        {
                                             if (nodesCollection.get(indexlv).serialNumber.equals(serialNumber))
                                             {
                                                 final NodeObject node = nodesCollection.get(indexlv);
                                                 final nodeValidation validated = validationCollection.get(index);
                                                 // Node fields and unit counts are changed on the
                                                 // main thread, the same thread that draws from them.
                                                 // node and validated are final copies so the
                                                 // runnable can capture them.
                                                 runOnUiThread(new Runnable()
                                                 {
                                                     @Override
                                                     public void run()
                                                     {
                                                         node.color = validated.newColor;
                                                         node.linkedToUnitSysId = validated.newLinkedToId;
                                                         node.nodeStatus = validated.newStatus;

                                                         // Update units counts (if applicable)
                                                         int indexlvUnit = 0;
                                                         // Example: a confirmed link to unit U sets the
                                                         // node's status to 7, so U's count goes up by 1; a
                                                         // node confirmed with any other status lowers the
                                                         // count of the unit matching its new link id.
                                                         while (indexlvUnit < unitsCollection.size())
                                                         {
                                                             if (unitsCollection.get(indexlvUnit).unitSysId.equals(node.linkedToUnitSysId))
                                                             {
                                                                 if (node.nodeStatus == 7)
                                                                     unitsCollection.get(indexlvUnit).numOfNodesConnected += 1;
                                                                 else
                                                                     unitsCollection.get(indexlvUnit).numOfNodesConnected -= 1;
                                                             }
                                                             indexlvUnit +=1;
                                                         }
                                                     }
                                                 });
                                                 // Removing the entry and breaking out of both loops
                                                 // is needed because the list has shifted; index no
                                                 // longer points at the next entry.
                                                 validationCollection.remove(index);
                                                 break;
                                             }
                                            indexlv +=1;
                                        }
                                        // Leaves the scan once the matching entry has been
                                        // handled, whether or not its node was found in
                                        // nodesCollection.
                                        break;
                                    }
                                }
                                index+=1;
                            }
                        }
                    }
                    // Drops every entry the reply did not list. Each pass removes the first such
                    // entry and starts over, so removal never skips an element.
                    int index2 = 0;
                    boolean removed = true;
                    // Stops when a pass removes nothing or the list is empty. For example, with A
                    // found and B and C missing, pass one removes B, pass two removes C, and pass
                    // three removes nothing and ends the loop.
                    while (removed && index2 < validationCollection.size())
                    {
                        removed = false;
                        for (int i=0; i < validationCollection.size(); i++)
                        {
                            if (!validationCollection.get(i).wasFound)
                            {
                                validationCollection.remove(i);
                                removed = true;
                                break;
                            }
                        }
                    }
                    // The reader is closed only on the HTTP 200 path.
                    bufferredReader.close();
                }
            }
            catch (IOException |JSONException e) { e.printStackTrace();}
        }
    }
}
