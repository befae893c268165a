/*
 * Shows a group's sites as coloured pins on a Google Map inside a fragment and lets the user open
 * a site by tapping its title. onCreateView reads the "groupJsonData" argument into
 * groupMapDataList and keeps only entries whose coordinates parse to non-zero values. It also
 * starts the asynchronous map load and wires the buttons. onMapReady, a permission grant, or the
 * page becoming visible then calls prepareMarkPointsOnMap, which draws the pins, fits the camera,
 * applies the map type saved in shared preferences and records each pin's site id by position. A
 * fused-location client is built only once fine-location permission is held; it polls while
 * resumed and disconnects when the view is destroyed.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.GroupFragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.GroupMap.GroupMapData;
import com.ixletra.brunfmang.Elecsys.Helpers.SiteMapSlideUpMenu;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own map, connection and location callback, so it passes this to getMapAsync,
 * the client builder and requestLocationUpdates.
 */
public class GroupMapFragment extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * The view is reset to null in onDestroyView, which is why onResume checks it before making it
     * visible again.
     */
    private View view = null;
    private ApiData apiData;
    /**
     * This is the application context, not the activity, so every startActivity call below must
     * add FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private SupportMapFragment mapFragment;
    private GoogleMap mGoogleMap;
    private RelativeLayout dark_screen1;
    private RelativeLayout slide_up_layout1;
    private FloatingActionButton siteLocationFab;
    private FloatingActionButton userLocationFab;
    private FloatingActionButton locationsFab;
    private FloatingActionButton directionFab;
    private FloatingActionButton menuFab;
    private SiteMapSlideUpMenu layersSlideUpMenu;
    private TextView siteLocationLabel;
    private TextView userLocationLabel;
    private Animation fade_out;
    private RelativeLayout noSiteCoordinatesRelativeLayout;
    /**
     * Maps each pin's LatLng to its trimmed site id, or to "" when the id is blank. Two sites at
     * identical coordinates share one key, so the later site's id wins for both pins.
     */
    private Dictionary markerSiteId;

    // Site Coordinates...
    private List<GroupMapData> groupMapDataList = new ArrayList<GroupMapData>();

    /**
     * This preferences file holds the chosen map type under the "mapType" key; the editor is
     * reused to write the default "normal" on first use.
     */
    private SharedPreferences mapPreferences;
    private SharedPreferences.Editor mapPrefsEditor;

    // Location Variables
    private GoogleApiClient mGoogleApiClient;
    /**
     * Only onLocationChanged writes this field, with the latest fused fix.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * This is the green pin added by the user-location button, and any new fix removes it.
     */
    private Marker mCurrLocationMarker;

    // Constant Variable...
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so the
     * setup work happens in the lifecycle methods instead.
     */
    public GroupMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework attaches the returned view to the
        // parent itself.
        view = layoutInflater.inflate(R.layout.group_map_fragment_layout, parent, false);
        context = getActivity().getApplicationContext();

        apiData = new ApiData();

        // getMapAsync only schedules onMapReady, so the site list filled just below is normally
        // ready by the time pins are drawn.
        prepareMapFragmentView();
        prepareAnimations();

        // Site Map Data...
        getDataFromGroupActivity();

        // FABs...
        prepareMenuFab(view);
        // The dark overlay and slide-up panel used by the menu button are looked up later, in
        // onResume, before any click can reach them.
        prepareUserLocationFab(view);
        prepareLocationLabels(view);

        // No Coord. Row View...
        prepareNoSiteCoordCardView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onInfoWindowClick hides the view before it opens SiteActivity; making it visible here
        // restores it when the user comes back.
        if(view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // Runs on every resume, so the host activity's fragment_container1 gets a fresh
        // SiteMapSlideUpMenu each time.
        prepareSlideUpMenu();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Releasing the client here pairs with buildGoogleApiClient; onPause has already stopped
        // location updates.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // Dropping the reference lets onResume tell that no view exists yet.
        view = null;
    }

    private void getDataFromGroupActivity() {
        // Clearing first keeps a re-created view from doubling the pins when the arguments are
        // parsed again.
        groupMapDataList.clear();
        try {
            // The argument is a JSON array of site objects, and each one needs Lat, Lng, Name,
            // IsInterrupt, IsLostComm, IsRecentAlarm, Status and SystemId.
            JSONArray jsonGroupArray = new JSONArray(getArguments().getString("groupJsonData"));
            JSONObject jsonObject;
            for(int i = 0; i < jsonGroupArray.length(); i++) {
                jsonObject = jsonGroupArray.getJSONObject(i);

                GroupMapData groupMapData = new GroupMapData(
                        jsonObject.getString("Lat"),
                        jsonObject.getString("Lng"),
                        jsonObject.getString("Name"),
                        jsonObject.getBoolean("IsInterrupt"),
                        jsonObject.getBoolean("IsLostComm"),
                        jsonObject.getBoolean("IsRecentAlarm"),
                        jsonObject.getString("Status"),
                        jsonObject.getString("SystemId")
                );

                // A site is kept only if both coordinate strings are non-empty and both parse to a
                // non-zero value. A value that fails to parse yields 0, so for example a Lat of
                // "N" drops the site, as does a site exactly on the equator.
                if(!jsonObject.getString("Lat").isEmpty() && !jsonObject.getString("Lng").isEmpty() &&
                        getDoubleFromString(jsonObject.getString("Lat")) != 0 && getDoubleFromString(jsonObject.getString("Lng")) != 0) {
                    groupMapDataList.add(groupMapData);
                }
            }
        } catch (JSONException e) {
            // A missing key or bad element ends the loop at that element; sites already added stay
            // in the list.
            e.printStackTrace();
        }

    }

    private void prepareAnimations() {
        fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);
    }

    private void prepareNoSiteCoordCardView(View view) {
        noSiteCoordinatesRelativeLayout = view.findViewById(R.id.noSiteCoordinatesRelativeLayout);
        // An empty list means no pins can be drawn, so the card explaining the missing coordinates
        // is shown in place of the map.
        if(groupMapDataList.size() == 0) {
            noSiteCoordinatesRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            noSiteCoordinatesRelativeLayout.setVisibility(View.GONE);
        }
    }

    private void prepareUserLocationFab(View view) {
        userLocationFab = view.findViewById(R.id.user_location_fab);
        final ColorStateList fab_white_color = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        setGenericFab(userLocationFab, fab_white_color, 0, R.drawable.ic_map_current_location);
        userLocationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // With device location off, the button falls back to its plain icon and a
                    // toast asks the user to turn location on.
                    if(checkLocationEnabled()) {
                        // Only one user pin exists at a time, so the previous one is removed
                        // before a new one is added.
                        if(mCurrLocationMarker != null) {
                            mCurrLocationMarker.remove();
                        }

                        // getMyLocation returns null until the my-location layer has a fix. Any
                        // exception, including a null map, is swallowed by the catch below and
                        // leaves the button as it was.
                        Location location = mGoogleMap.getMyLocation();
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.title("Current User Location");
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

                        // The title must stay equal to the string checked in the info-window click
                        // listener, or tapping this pin would be handled as a site.
                        mCurrLocationMarker = mGoogleMap.addMarker(markerOptions);
                        // The camera is centred first with no animation, and then animates the
                        // zoom to street level (15).
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

                        // The selected icon marks that the camera now shows the user's position.
                        setGenericFab(userLocationFab, fab_white_color, 0, R.drawable.ic_map_current_location_selected);
                    } else {
                        setGenericFab(userLocationFab, fab_white_color, 0, R.drawable.ic_map_current_location);

                        Toast.makeText(context, "Enable Location Service To Get Current Location", Toast.LENGTH_LONG).show();
                    }
                } catch(Exception ex) {}
            }
        });
    }

    public boolean checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // From API 28 the manager answers directly. Older versions read the secure LOCATION_MODE
        // setting and default to OFF when it cannot be read.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }

    }

    private void prepareSiteLocationFab(View view) {
        siteLocationFab = view.findViewById(R.id.site_location_fab);
        // Hides this button for the group map.
        siteLocationFab.setVisibility(View.GONE);
    }

    private void prepareMenuFab(View view) {
        menuFab = view.findViewById(R.id.menu_fab);
        final ColorStateList fab_white_color = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        setGenericFab(menuFab, fab_white_color, 0, R.drawable.ic_map_layers);
        menuFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the overlay hides it again, through the listener set in
                // prepareSlideUpMenu.
                dark_screen1.setVisibility(View.VISIBLE);

                // Fades the overlay in from fully transparent to opaque over 500 ms, once,
                // speeding up as it goes.
                AlphaAnimation alpha = new AlphaAnimation(0.0F , 1.0F);
                alpha.setDuration(500);
                alpha.setRepeatCount(0);
                alpha.setInterpolator(new AccelerateInterpolator());
                alpha.setRepeatMode(0);
                dark_screen1.startAnimation(alpha);

                // The panel is made visible after its slide-up animation is started, so it appears
                // already moving.
                Animation animBottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                slide_up_layout1.startAnimation(animBottomUp);
                slide_up_layout1.setVisibility(View.VISIBLE);
            }
        });
    }

    private void prepareGetDirectionFab(View view) {
        directionFab = view.findViewById(R.id.direction_fab);
        directionFab.setVisibility(View.GONE);
    }

    private void prepareLocationLabels(View view) {
        userLocationLabel = view.findViewById(R.id.user_location_label);
        // Only the user label is hidden; siteLocationLabel is never looked up.
        userLocationLabel.setVisibility(View.GONE);
    }

    private int getIntResourceByName(String aString) {
        String packageName = context.getPackageName();
        // The name is lowercased because Android resource names are lowercase. getIdentifier
        // returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    private double getDoubleFromString(String str) {
        // A coordinate may carry a hemisphere letter after whitespace. For example, "33.5 S"
        // splits into ["33.5", "S"].
        String[] parts = str.split("\\s+");
        double latOrLong = 0.0;

        // A first token made only of letters is left at 0. Any other token that Double.parseDouble
        // rejects, such as "1a", also stays 0 through the empty catch.
        if(!Pattern.matches("[a-zA-Z]+", parts[0])) {
            try {
                latOrLong = Double.parseDouble(parts[0]);
            } catch (Exception ex) {}
        }

        // The sign flips only when there are exactly two tokens and the second is "S" or "W". So
        // "33.5 S" gives -33.5, "33.5 N" gives 33.5, and "33.5 1 S" keeps 33.5.
        if(parts.length > 1 && parts.length <= 2) {
            if(parts[1].equals("S") || parts[1].equals("W")) {
                latOrLong *= -1;
            }
        }

        // A return of 0.0 stands for an unusable value, which getDataFromGroupActivity uses to
        // drop the site.
        return latOrLong;
    }

    private void prepareMarkPointsOnMap(GoogleMap googleMap) {
        String currPinIcon;
        int iconResource;
        Double lat, lng;
        LatLng latLng;
        BitmapDescriptor icon;
        MarkerOptions options;

        // Every drawn pin is added to this builder so the camera can frame all of them.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        mGoogleMap = googleMap;
        // Clearing removes earlier pins and the user pin, because this method runs again each time
        // the page becomes visible.
        mGoogleMap.clear();

        // A fresh table each call keeps the lookup in step with the pins just drawn.
        markerSiteId = new Hashtable();

        for(int i = 0; i < groupMapDataList.size(); i++) {
            GroupMapData groupMapData = groupMapDataList.get(i);

            // Every list entry already passed this check in getDataFromGroupActivity, so each
            // entry is drawn and the bounds builder always gets at least one point.
            if(!groupMapData.lat.isEmpty() && !groupMapData.lng.isEmpty()) {
                // Picks the drawable name from the site's flags, for example
                // pin_lost_comm_interrupt for an interrupted site that lost communication.
                currPinIcon = getPinIconString(groupMapData.status, groupMapData.isInterrupt, groupMapData.isRecentAlarm, groupMapData.isLostComm);

                // The icon name comes from getPinIconString and must name an existing drawable.
                iconResource = getIntResourceByName(currPinIcon);
                icon = BitmapDescriptorFactory.fromResource(iconResource);

                // Parsed again from the stored strings, so hemisphere letters are applied the same
                // way as in the filter.
                lat = getDoubleFromString(groupMapData.lat);
                lng = getDoubleFromString(groupMapData.lng);

                latLng = new LatLng(lat, lng);

                options = new MarkerOptions()
                        .position(latLng)
                        .title(groupMapData.name)
                        .icon(icon);

                // The id is trimmed before storing, so "  " becomes "" and that pin later leads to
                // the no-connection screen instead of a site.
                if (!TextUtils.isEmpty(groupMapData.siteId.trim())) {
                    markerSiteId.put(options.getPosition(), groupMapData.siteId.trim());
                } else {
                    markerSiteId.put(options.getPosition(), "");
                }

                // Showing the info window labels the pin with its site name. That label is the
                // target of the click listener set below.
                mGoogleMap.addMarker(options).showInfoWindow();

                // The padding of 250 px used with these bounds keeps the outer pins away from the
                // edges.
                builder.include(options.getPosition());
            }
        }

        // builder.build() needs at least one point, and that holds because callers only come here
        // with a non-empty list.
        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 250);
        mGoogleMap.moveCamera(update);

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The blue my-location dot needs fine-location permission. The default button is turned
        // off above because userLocationFab takes its place.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        // Shared Preferences for Map Type (Normal, Hybrid, Satellite)...
        mapPreferences = context.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE);
        // The stored type overrides the hybrid type set in onMapReady. With no sites, this method
        // does not run and the map stays hybrid.
        mapPrefsEditor = mapPreferences.edit();

        // An empty string means no type has been saved. The default "normal" is applied and
        // written with commit, which saves at once.
        String prefsMapType = mapPreferences.getString("mapType", "");
        if(prefsMapType.isEmpty()) {
            // if no map type is selected, start with normal type as map type
            onNormalMap();
            mapPrefsEditor.putString("mapType", "normal");
            mapPrefsEditor.commit();
        } else {
            // Only "normal", "hybrid" and "satelite" are recognised; any other stored value leaves
            // the current map type unchanged.
            switch(prefsMapType) {
                case "normal":
                    onNormalMap();
                    break;
                case "hybrid":
                    onHybridMap();
                    break;
                case "satelite":
                    onSatelliteMap();
                    break;
            }
        }

        // This method capture the marker views (site names),
        // which on click brings user to site activity page...
        mGoogleMap.setOnInfoWindowClickListener(marker -> {
            //When user wants to check a site, the site name will have to be clicked
            // (site = user's location marker is an exception)...
            if(!marker.getTitle().equals("Current User Location")) {
                // So when a site is checked, load the site activity
                // with all the specified sites details...
                String siteId = (String) markerSiteId.get(marker.getPosition());
                // A missing network or an empty site id both lead to the no-connection screen
                // instead of SiteActivity.
                if(apiData.isNetworkAvailable(context) && !TextUtils.isEmpty(siteId.trim())) {
                    Intent i = new Intent(context, SiteActivity.class);
                    i.putExtra("USERID", apiData.getUserId());
                    i.putExtra("SITENAME", marker.getTitle());
                    i.putExtra("SITEID", siteId);
                    i.putExtra("TOKEN", apiData.getAccessToken());
                    i.putExtra("LASTUPDATED", "Loading...");
                    i.putExtra("FULLNAME", apiData.getUserFullName());
                    i.putExtra("AVATARURL", apiData.getUserAvatar());
                    // NEW_TASK is needed because the intent is started from the application
                    // context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Hide the Site Map From View When...
                    getView().setVisibility(View.GONE);
                    // The site's name, id and the user's session details travel as extras;
                    // "Loading..." stands in for LASTUPDATED until the site activity loads.
                    context.startActivity(i);
                } else {
                    Intent networkIntent = new Intent(context, NoInternetConnection.class);
                    // CLEAR_TASK, together with NEW_TASK, clears the existing task, so the
                    // no-connection screen replaces the app's current screens.
                    networkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(networkIntent);
                }
            }
        });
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
     * Callers pass 0 as filterColor and a white tint; only the icon changes between states.
     */
    private void setGenericFab(FloatingActionButton floatingActionButton, ColorStateList backgroundColor, int filterColor, int icon) {
        floatingActionButton.setBackgroundTintList(backgroundColor);
        floatingActionButton.setColorFilter(filterColor);
        floatingActionButton.setImageResource(icon);
    }

    private void prepareLocationsFab(View view) {
        locationsFab = view.findViewById(R.id.locations_fab);
        locationsFab.setVisibility(View.GONE);
    }

    private void prepareMapFragmentView() {
        //Create Obj for Map Fragment...
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.site_map);
        // onMapReady is called later on the main thread, once the child SupportMapFragment with id
        // site_map has loaded its map.
        mapFragment.getMapAsync(this);
    }

    private void prepareSlideUpMenu() {
        // These views belong to the host activity's layout, not this fragment's, so getActivity()
        // must be attached when this runs.
        dark_screen1 = (RelativeLayout) getActivity().findViewById(R.id.dark_screen1);
        slide_up_layout1 = (RelativeLayout) getActivity().findViewById(R.id.slide_up_layout1);
        layersSlideUpMenu = new SiteMapSlideUpMenu();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Replacing instead of adding keeps a single menu fragment in the container across
        // repeated resumes.
        fragmentManager.beginTransaction().replace(R.id.fragment_container1, layersSlideUpMenu).commit();
        // Tapping the dark overlay slides the panel down and hides both views, reversing the menu
        // button's animation.
        dark_screen1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animBottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout1.startAnimation(animBottomDown);
                slide_up_layout1.setVisibility(View.GONE);
                dark_screen1.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Runs when the tab becomes the visible page. It waits for the map, and assumes
        // dark_screen1 and the no-coordinates card were already set by onResume and onCreateView.
        if(menuVisible && groupMapDataList.size() > 0 && mGoogleMap != null) {
            // Redraws all pins and refits the camera each time the page is shown, using the
            // current saved map type.
            prepareMarkPointsOnMap(mGoogleMap);

            // Closes any overlay left open while this page was off screen.
            dark_screen1.setVisibility(View.GONE);

            noSiteCoordinatesRelativeLayout.setVisibility(View.GONE);
            noSiteCoordinatesRelativeLayout.startAnimation(fade_out);
        }
    }

    /////////////////////////////////////////////////////
    /// GOOGLE MAP LISTENERS for Location Services ///
    /////////////////////////////////////////////////////

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for a fix every 2 seconds, and no faster, at balanced power accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates come back to onLocationChanged; without the permission no updates are
            // requested at all.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Each new fix removes the green user pin, so that pin lasts only until the next update,
        // about 2 seconds.
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}


    /////////////////////////////////////////////////////
    // GOOGLE MAP LISTENERS for Location Services (END)//
    /////////////////////////////////////////////////////


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // layersSlideUpMenu is created in prepareSlideUpMenu during onResume, so this callback
        // relies on onResume having run first.
        mGoogleMap = googleMap;
        layersSlideUpMenu.setMap(mGoogleMap);
        // Hybrid is only the starting type; prepareMarkPointsOnMap replaces it with the saved type
        // whenever there are sites.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        //Initialize Google Play Services...
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the permission is checked at run time. Without it, no client is
            // built and no pins are drawn until onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                if(groupMapDataList.size() > 0) {
                    prepareMarkPointsOnMap(googleMap);
                }
            } else {
                // Shows a rationale dialog or the system prompt. The answer comes back to
                // onRequestPermissionsResult.
                checkLocationPermission();
            }
        } else {
            // Below API 23 permissions are granted at install time, so setup goes ahead without a
            // check.
            buildGoogleApiClient();
            if(groupMapDataList.size() > 0) {
                prepareMarkPointsOnMap(googleMap);
            }
        }
    }

    // Create Google Api Client Instance for Location Services...
    protected synchronized void buildGoogleApiClient() {
        // The client uses this fragment's callbacks and only the location API.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // connect is asynchronous; location updates start in onConnected.
        mGoogleApiClient.connect();
    }

    @Override
    public void setInitialSavedState(SavedState savedState) {
        super.setInitialSavedState(savedState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing updates needs a connected client, so it is skipped when the client was never
        // built or has not connected yet.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * The checks run in a fixed order: lost communication beats a recent alarm, which beats a
     * status of exactly "Alarm", which beats normal. An interrupt adds "_interrupt". For example,
     * isInterrupt false, isLostComm false, isRecentAlarm true gives "pin_recent_alarm".
     */
    private String getPinIconString(String status, Boolean isInterrupt, Boolean isRecentAlarm, Boolean isLostComm) {
        if(isInterrupt) {
            if(isLostComm) {
                return "pin_lost_comm_interrupt";
            } else {
                if(isRecentAlarm) {
                    return "pin_recent_alarm_interrupt";
                } else {
                    if(status.equals("Alarm")) {
                        return "pin_alarm_interrupt";
                    } else {
                        return "pin_normal_interrupt";
                    }
                }
            }
        }

        // Reached only when isInterrupt is false; the same order then picks a name without the
        // suffix.
        if(isLostComm) {
            return "pin_lost_comm";
        } else {
            if(isRecentAlarm) {
                return "pin_recent_alarm";
            } else {
                if(status.equals("Alarm")) {
                    return "pin_alarm";
                } else {
                    return "pin_normal";
                }
            }
        }
    }

    /**
     * Without the permission, onMapReady builds no client and places no pins. The fragment asks
     * for it, and onRequestPermissionsResult sets the map up once it is granted.
     */
    private void checkLocationPermission() {
        // Checked again here so that no prompt appears once the permission is already held.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location Permission Needed")
                        .setMessage("Northgate Monitor app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, because this fragment asks for the single fine-location
        // permission under MY_PERMISSIONS_REQUEST_LOCATION.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the client and the pins that onMapReady skipped are set up now.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The null check prevents a second client when the user is prompted more than once.
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            // mGoogleMap is already set here, because the request is only made from onMapReady
            // after it assigns the map.
            if (groupMapDataList.size() > 0) {
                prepareMarkPointsOnMap(mGoogleMap);
            }
        }
    }

}
