/*
 * Shows one site on a Google map inside a hosting SiteActivity, together with the user's own
 * position and a set of floating buttons. onCreateView reads the site's name and coordinate
 * strings from the fragment arguments, wires the buttons and asks for the map; onMapReady then
 * starts a location client and, once fine location is granted, places the site marker and applies
 * the map type saved in shared preferences. Location fixes flow through onConnected and
 * onLocationChanged into mLastLocation; they stop in onPause and start again in onResume. When the
 * fragment becomes visible again, setMenuVisibility pulls updated coordinates from the activity
 * and marks the site again.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Helpers.SiteMapSlideUpMenu;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.regex.Pattern;

public class SiteMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so the
     * result for this fragment's location request can be told apart from others.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private String siteName;
    /**
     * Raw coordinate strings as received, for example "19.256724 S"; they are parsed by
     * getDoubleFromString each time a number is needed, and may be null or empty when the site has
     * no coordinates.
     */
    private String latSite;
    private String longSite;
    private Context context;

    /**
     * Built in buildGoogleApiClient and released in onDestroyView; null means no client exists
     * yet, which onRequestPermissionsResult uses to avoid building a second one.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix from onLocationChanged; stays null until the first update arrives, which the user
     * location button checks before moving the camera.
     */
    private Location mLastLocation;
    private Marker mCurrLocationMarker;
    private Marker siteMarker;
    private LocationRequest mLocationRequest;
    /**
     * Set in onMapReady; stays null until then, so setMenuVisibility checks it before marking
     * anything.
     */
    private GoogleMap mGoogleMap;

    private SharedPreferences mapPreferences;
    private SharedPreferences.Editor mapPrefsEditor;

    // Layer Slide Up Menu
    private SiteMapSlideUpMenu layersSlideUpMenu;
    /**
     * Both views belong to the activity's layout, not to this fragment's view, and are looked up
     * in prepareSlideUpMenu; dark_screen being non-null tells setMenuVisibility that this lookup
     * has run.
     */
    private RelativeLayout dark_screen;
    private RelativeLayout slide_up_layout;

    private FloatingActionButton locationsFab, userLocationFab, siteLocationFab, directionFab, menuFab;
    private TextView siteLocationLabel, userLocationLabel;
    /**
     * Tracks whether the small site and user buttons are currently shown; the click handler of
     * locationsFab reads it and setLocationFabsOpen flips it.
     */
    private Boolean isLocationFabOpen = false;

    private RelativeLayout noSiteCoordinatesRelativeLayout;

    // Animations
    private Animation rotate_forward, rotate_backward, fab_close, fab_open, fab_open_delay, fade_out;

    /**
     * Cleared in onDestroyView so the fragment holds no inflated view after its view is gone.
     */
    private View view = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.site_map_fragment_layout, container, false);

        // context is used by the animation, colour, resource and preference lookups below, so it
        // must be set before any of them run.
        context = getContext();

        // Finds the child map fragment and asks for the map; onMapReady receives it later.
        prepareMapFragmentView();

        // Animations are loaded before the button setup because the user and site buttons start
        // fab_close at once.
        prepareAnimations();

        // Must run before prepareNoSiteCoordCardView, which decides on latSite and longSite.
        getDataFromSiteActivity();

        prepareLocationsFab(view);

        prepareGetDirectionFab(view);

        prepareMenuFab(view);

        prepareSiteLocationFab(view);

        prepareUserLocationFab(view);

        prepareLocationLabels(view);

        // The card appears when coordinates are null, empty or both parse to zero; nothing in
        // onCreateView hides it again.
        prepareNoSiteCoordCardView(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
        // Disconnecting and nulling the client means a later onMapReady or permission result
        // builds a fresh client instead of reusing one tied to the old view.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume looks up the activity's views again and installs a fresh layers menu.
        prepareSlideUpMenu();
        // onPause removed the updates, so they are requested again here; on the first resume the
        // client is usually not connected yet, in which case onConnected makes the request
        // instead.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected() && mLocationRequest != null
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        // Requires a ready map, a completed prepareSlideUpMenu and the activity's flag that
        // coordinates changed; the cast assumes the host is a SiteActivity.
        if (isVisibleToUser && mGoogleMap != null && dark_screen != null && ((SiteActivity) getActivity()).getIsCoordnatesUpdated()) {
            latSite = ((SiteActivity) getActivity()).getSiteLat();
            longSite = ((SiteActivity) getActivity()).getSiteLong();
            // check arguments if empty show no coordinates card and don't mark on the map
            if (!latSite.isEmpty() && !longSite.isEmpty()) {
                // prepareMarkPointsOnMap removes the old site marker first, so repeated updates
                // leave one marker.
                prepareMarkPointsOnMap(mGoogleMap);
                // hide greying the screen
                dark_screen.setVisibility(View.GONE);
                //hide no cord card view
                noSiteCoordinatesRelativeLayout.setVisibility(View.GONE);
                // Clearing the activity's flag afterwards means the same coordinates are not
                // marked again on the next visibility change.
                noSiteCoordinatesRelativeLayout.startAnimation(fade_out);
                ((SiteActivity) getActivity()).setIsCoordnatesUpdated(false);
            }
        }
    }

    @Override
    public void setInitialSavedState(SavedState state) {
        super.setInitialSavedState(state);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Location updates stop here. onConnected and onResume request them.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                // Only a connected client can remove updates; the listener is this fragment,
                // matching the one passed when they were requested.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // Gives the map to the layers menu of the moment; prepareSlideUpMenu does the same for
        // menus it builds later.
        layersSlideUpMenu.setMap(mGoogleMap);
        // Hybrid is the starting type only; prepareMarkPointsOnMap switches to the saved
        // preference when the site is marked.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // From API 23 fine location is a runtime permission, so the client and marker wait for it;
        // on older releases it is granted at install and both go ahead at once.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                if (hasSiteCoordinates()) {
                    prepareMarkPointsOnMap(googleMap);
                }

            } else {
                // Asks the user; onRequestPermissionsResult builds the client and marks the site
                // if the answer is a grant.
                checkLocationPermission();

            }
        } else {
            buildGoogleApiClient();
            // As in the branch above, null latSite or longSite skips the marker.
            if (hasSiteCoordinates()) {
                prepareMarkPointsOnMap(googleMap);
            }
        }
    }

    /**
     * Looks up a drawable resource id by its name
     */
    private int getIntResourceByName(String aString) {
        String packageName = context.getPackageName();
        // The name is lowercased because resource names are lowercase; getIdentifier returns 0
        // when no drawable of that name exists.
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    private void prepareMarkPointsOnMap(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The pin drawable is named by the "PinIconString" argument and resolved at run time.
        String pinIcon = getArguments().getString("PinIconString");
        int pinIconRes = getIntResourceByName(pinIcon);

        BitmapDescriptor pinIconWithDesiredDimenstion = BitmapDescriptorFactory.fromResource(pinIconRes);
        //Place site marker
        LatLng siteMarkerLatLng = new LatLng(getDoubleFromString(latSite), getDoubleFromString(longSite));
        MarkerOptions siteMarkerOptions = new MarkerOptions().position(siteMarkerLatLng)
                .title(siteName)
                .icon(pinIconWithDesiredDimenstion);
        // Removing the previous marker keeps one site marker when this runs again from
        // setMenuVisibility or the permission result.
        if (siteMarker != null) {
            siteMarker.remove();
        }
        siteMarker = mGoogleMap.addMarker(siteMarkerOptions);
        siteMarker.showInfoWindow();
        // Zoom 15 frames the site; the user location button uses the closer zoom 17.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(siteMarkerLatLng, 15));

        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        // The built-in location button is off because userLocationFab moves to the user instead;
        // the blue location dot itself stays on.
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        mGoogleMap.setMyLocationEnabled(true);

        // get Shared preferences to set map type based on it
        mapPreferences = context.getSharedPreferences("mapPrefs", Context.MODE_PRIVATE);
        mapPrefsEditor = mapPreferences.edit();
        // An empty default stands for "never saved", which the branch below turns into "normal".
        String preferredMapType = mapPreferences.getString("mapType", "");

        // if preferredMapType is not saved to shared prefs before
        if (preferredMapType.isEmpty()) {
            // The first time, normal is applied and saved, so later calls take the switch below;
            // commit writes synchronously.
            onNormalMap();
            mapPrefsEditor.putString("mapType", "normal");
            mapPrefsEditor.commit();
        } else {
            // Only these three stored values change the type; any other value leaves the map as it
            // is, hybrid after onMapReady.
            switch (preferredMapType) {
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

    }

    /**
     * The connection is asynchronous: connect returns at once and the result arrives in
     * onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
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
     * Parses a coordinate such as "19.256724 S"; an S or W suffix makes it negative.
     *
     * @param strLatOrLong
     * @return latitude or longitude in double
     */
    /** True when both of the site's coordinates are present and not empty. */
    private boolean hasSiteCoordinates() {
        // Does not parse the strings; values that parse to zero still count as present here.
        return latSite != null && longSite != null && !latSite.isEmpty() && !longSite.isEmpty();
    }

    /**
     * Parses a coordinate such as "19.256724 S"; an S or W suffix makes it negative.
     */
    private double getDoubleFromString(String strLatOrLong) {
        double doubleLatOrLong = 0;
        // Splits on runs of whitespace, so "19.256724   S" gives ["19.256724", "S"].
        String[] latLongSplit = strLatOrLong.split("\\s+");
        // parse the first part only if it is not made of letters
        if (!Pattern.matches("[a-zA-Z]+", latLongSplit[0])) {
            doubleLatOrLong = Double.parseDouble(latLongSplit[0]);
        }

        // check if array not = one element check latLongSplit[1]
        if (latLongSplit.length > 1 && latLongSplit.length <= 2) {
            // south and west are negative
            if (latLongSplit[1].equals("S") || latLongSplit[1].equals("W")) {
                doubleLatOrLong = doubleLatOrLong * -1;
            }
        }
        // N and E, or any other suffix, leave the value positive.
        return doubleLatOrLong;
    }

    private void getDataFromSiteActivity() {
        // The values may be null when the arguments lack these keys; later checks treat null like
        // empty.
        latSite = getArguments().getString("LAT");
        longSite = getArguments().getString("LONG");
        siteName = getArguments().getString("SITENAME");
    }

    private void prepareNoSiteCoordCardView(View view) {
        noSiteCoordinatesRelativeLayout = view.findViewById(R.id.noSiteCoordinatesRelativeLayout);
        // check arguments if empty show no coordinates card
        if (latSite != null && longSite != null) {
            if (latSite.isEmpty() || longSite.isEmpty()) {
                noSiteCoordinatesRelativeLayout.setVisibility(View.VISIBLE);
            } else if (getDoubleFromString(latSite) == 0 && getDoubleFromString(longSite) == 0) {
                noSiteCoordinatesRelativeLayout.setVisibility(View.VISIBLE);
            }

        } else {
            noSiteCoordinatesRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void prepareMapFragmentView() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.site_map);
        // Registers this fragment as the callback, so onMapReady receives the map.
        mapFragment.getMapAsync(this);
    }

    private void prepareSlideUpMenu() {
        dark_screen = getActivity().findViewById(R.id.dark_screen);
        slide_up_layout = getActivity().findViewById(R.id.slide_up_layout);
        // A new menu is built on every call, from onResume and from each tap on menuFab, and
        // replaces the previous one in the activity's fragment_container.
        layersSlideUpMenu = new SiteMapSlideUpMenu();
        // Each new menu needs the map too; onMapReady hands it only to the menu of that moment.
        layersSlideUpMenu.setMap(mGoogleMap);
        // commitAllowingStateLoss lets the replacement go ahead even if the activity has already
        // saved its state.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, layersSlideUpMenu)
                .commitAllowingStateLoss();

        // Tapping the grey overlay slides the menu down and hides both the menu and the overlay.
        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
                slide_up_layout.startAnimation(slideDown);
                slide_up_layout.setVisibility(View.GONE);
                dark_screen.setVisibility(View.GONE);
            }
        });

    }

    private void prepareAnimations() {
        rotate_backward = AnimationUtils.loadAnimation(context, R.anim.rotate_backward);
        rotate_forward = AnimationUtils.loadAnimation(context, R.anim.rotate_forward);
        fab_open = AnimationUtils.loadAnimation(context, R.anim.fab_open);
        fab_close = AnimationUtils.loadAnimation(context, R.anim.fab_close);
        fab_open_delay = AnimationUtils.loadAnimation(context, R.anim.fab_open_delay);
        fade_out = AnimationUtils.loadAnimation(context, R.anim.fade_out_anim);

    }

    private void prepareLocationLabels(View view) {
        siteLocationLabel = view.findViewById(R.id.site_location_label);
        userLocationLabel = view.findViewById(R.id.user_location_label);

        siteLocationLabel.setVisibility(View.GONE);
        userLocationLabel.setVisibility(View.GONE);
    }

    private void prepareUserLocationFab(View view) {
        userLocationFab = view.findViewById(R.id.user_location_fab);

        ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        setGenericFab(userLocationFab, fabStateList, Color.TRANSPARENT, R.drawable.ic_user);
        // The button starts in its closed pose; setLocationFabsOpen plays fab_open to show it.
        userLocationFab.startAnimation(fab_close);

        userLocationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Needs both the permission and at least one fix; before the first
                // onLocationChanged the tap does nothing.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && mLastLocation != null) {
                    // Zoom 17 is closer than the zoom 15 used for the site.
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 17));
                }
            }
        });
    }

    private void prepareSiteLocationFab(View view) {
        siteLocationFab = view.findViewById(R.id.site_location_fab);

        ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        setGenericFab(siteLocationFab, fabStateList, Color.TRANSPARENT, R.drawable.single_pin_icon);
        // Starts hidden like the user button; it opens together with it through locationsFab.
        siteLocationFab.startAnimation(fab_close);

        siteLocationFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Null or empty coordinates leave the camera where it is.
                if (hasSiteCoordinates()) {
                    mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getDoubleFromString(latSite), getDoubleFromString(longSite)), 15));
                }

            }
        });
    }

    private void prepareMenuFab(View view) {
        menuFab = view.findViewById(R.id.menu_fab);

        ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        setGenericFab(menuFab, fabStateList, Color.TRANSPARENT, R.drawable.ic_map_layers);

        menuFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh menu is installed before it is shown, so it carries the current map.
                prepareSlideUpMenu();
                //show the screen as grey
                dark_screen.setVisibility(View.VISIBLE);
                // The overlay fades in from fully transparent to opaque over 500 ms without
                // repeating.
                AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
                alpha.setDuration(500);
                alpha.setRepeatCount(0);
                alpha.setInterpolator(new AccelerateInterpolator());
                alpha.setRepeatMode(0);

                dark_screen.startAnimation(alpha);

                // to animate slide up layout
                Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                slide_up_layout.startAnimation(slideUp);
                // The layout is made visible together with its slide-up animation, the reverse of
                // the dark_screen click handler.
                slide_up_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void prepareGetDirectionFab(View view) {
        directionFab = view.findViewById(R.id.direction_fab);
        ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_directions_ripple_color);
        setGenericFab(directionFab, fabStateList, Color.WHITE, R.drawable.ic_directions_white);
        directionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A site without coordinates has no directions.
                if (!hasSiteCoordinates()) return;
                // Builds a geo query from parsed numbers, for example "19.256724 S" and "47.1 E"
                // give "loc:-19.256724,47.1 (" followed by the site name and ")".
                String url = "http://maps.google.com/maps?q=loc:" + getDoubleFromString(latSite) + "," + getDoubleFromString(longSite) + " (" + siteName + ")";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The intent names the Maps app's activity explicitly rather than letting the
                // system choose a handler.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(intent);

            }
        });
    }

    private void prepareLocationsFab(View view) {
        locationsFab = view.findViewById(R.id.locations_fab);
        ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_white_color);
        // Closed state: white tint list with a coloured plus icon.
        setGenericFab(locationsFab, fabStateList, Color.parseColor("#0277bd"), android.R.drawable.ic_input_add);
        locationsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setLocationFabsOpen takes the current state, so passing true closes the group
                // and false opens it.
                if (isLocationFabOpen) {
                    ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_white_color);
                    setGenericFab(locationsFab, fabStateList, Color.parseColor("#0277bd"), android.R.drawable.ic_input_add);
                    setLocationFabsOpen(true);

                } else {
                    // Open state: a different tint list and a white icon.
                    ColorStateList fabStateList = ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color);
                    setGenericFab(locationsFab, fabStateList, Color.WHITE, android.R.drawable.ic_input_add);

                    setLocationFabsOpen(false);

                }
            }
        });
    }

    /***
     * Use this method to handle all animation behaviors of FABs
     */
    private void setLocationFabsOpen(Boolean isOpen) {
        // isOpen is the state before the tap: true runs the closing branch and ends with the flag
        // false, false runs the opening branch and ends with it true.
        if (isOpen) {
            // close animation
            locationsFab.startAnimation(rotate_backward);
            // The small buttons are hidden by animation only, so setClickable(false) below is what
            // stops taps while they are closed.
            userLocationFab.startAnimation(fab_close);
            siteLocationFab.startAnimation(fab_close);

            //set not clickable
            userLocationFab.setClickable(false);
            siteLocationFab.setClickable(false);

            // hide the labels
            siteLocationLabel.setVisibility(View.GONE);
            userLocationLabel.setVisibility(View.GONE);
            isLocationFabOpen = false;
        } else {
            // open animation
            locationsFab.startAnimation(rotate_forward);
            userLocationFab.startAnimation(fab_open);
            // The site button uses the delayed open animation, so it appears after the user
            // button.
            siteLocationFab.startAnimation(fab_open_delay);

            // set clickable
            siteLocationFab.setClickable(true);
            userLocationFab.setClickable(true);

            // show the labels
            userLocationLabel.setVisibility(View.VISIBLE);
            siteLocationLabel.setVisibility(View.VISIBLE);
            isLocationFabOpen = true;
        }
    }

    /***
     * Sets background tint, icon color and icon of a Floating action button
     */
    private void setGenericFab(FloatingActionButton fab, ColorStateList fabColor, int iconColor, int icon) {
        // The tint list sets the button background, the colour filter tints the icon, and the
        // image sets the icon itself.
        fab.setBackgroundTintList(fabColor);
        fab.setColorFilter(iconColor);
        fab.setImageResource(icon);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Updates are asked for every 2000 ms, never faster than that, with balanced power
        // accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The permission is checked again because the client may connect after the permission
        // state has changed.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the latest fix is kept, for the user location button; the dot on the map comes from
        // setMyLocationEnabled.
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void checkLocationPermission() {
        // Nothing happens when the permission is already granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously*
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location Permission Needed")
                        .setMessage("Elecsys Connect app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, yay! Do the
                    // location-related task you need to do.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The client is built only if onMapReady did not build one, so no second
                        // client is made.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        // Shows the user's location dot now that the permission is held, since
                        // onMapReady skipped this step.
                        mGoogleMap.setMyLocationEnabled(true);
                        // onMapReady skipped the site marker while the permission was missing.
                        if (hasSiteCoordinates()) {
                            prepareMarkPointsOnMap(mGoogleMap);
                        }
                    }

                } else {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(getActivity(), "permission denied", Toast.LENGTH_SHORT).show();
                }
                // Other request codes fall through the switch and are ignored.
                return;
            }


        }
    }
}
