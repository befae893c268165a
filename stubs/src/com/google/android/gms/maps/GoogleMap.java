// Stand-in for Google Maps' GoogleMap: keeps markers, camera, map type and listeners, and draws a plain list.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    /**
     * Google Maps also defines MAP_TYPE_NONE (0) and MAP_TYPE_TERRAIN (3). setMapType here stores
     * any int, and draw paints other values with the light background and white text.
     */
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
    private boolean myLocationEnabled;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private Marker shownMarker;
    private FrameLayout view;
    private View infoWindow;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::markerChanged);
        markers.add(marker);
        refresh();
        return marker;
    }

    /** Takes every marker off the map and closes the shown info window. */
    public void clear() {
        markers.clear();
        shownMarker = null;
        showInfoWindowView();
        refresh();
    }

    public void setMapType(int type) {
        mapType = type;
        refresh();
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera);
        refresh();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here, while Google Maps throws SecurityException unless a
        // location permission is granted.
        myLocationEnabled = enabled;
    }

    /** The device location (System properties location.latitude/longitude), or null while the layer is off. */
    public Location getMyLocation() {
        // Google Maps throws IllegalStateException while the layer is off, where this returns
        // null.
        return myLocationEnabled ? LocationServices.FusedLocationApi.getLastLocation(null) : null;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: a tap on a marker. Unless the listener returns true, centre on it and open its window. */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** Stand-in only: a tap on a marker's info window. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private void markerChanged(Marker marker, String event) {
        switch (event) {
            case "show":
                if (!markers.contains(marker)) return;
                if (shownMarker != null && shownMarker != marker) {
                    Marker old = shownMarker;
                    shownMarker = null;
                    old.hideInfoWindow();
                }
                shownMarker = marker;
                showInfoWindowView();
                break;
            case "remove":
                markers.remove(marker);
                // fall through: a removed marker's window closes too
            case "hide":
                if (shownMarker == marker) {
                    shownMarker = null;
                    showInfoWindowView();
                }
                break;
        }
        refresh();
    }

    void attach(FrameLayout view) {
        this.view = view;
        infoWindow = null;
        showInfoWindowView();
    }

    /** Puts the shown marker's info window (the adapter's view, or its title and snippet) at the top of the map. */
    private void showInfoWindowView() {
        if (view == null) return;
        if (infoWindow != null) {
            view.removeView(infoWindow);
            infoWindow = null;
        }
        if (shownMarker == null) return;
        Marker marker = shownMarker;
        View content = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (content == null && infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoContents(marker);
        }
        if (content == null) {
            if (marker.getTitle() == null) return;
            TextView text = new TextView(view.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            content = text;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        // Google Maps draws an info window as a still image beside its marker, so its child views
        // take no clicks. Here the live view is added at the top of the map, so its children can
        // take clicks.
        FrameLayout window = new FrameLayout(view.getContext());
        window.setBackgroundColor(Color.WHITE);
        window.setPadding(16, 16, 16, 16);
        window.addView(content);
        window.setOnClickListener(v -> clickInfoWindow(marker));
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        infoWindow = window;
    }

    private void refresh() {
        if (view != null) view.invalidate();
    }

    /** A plain picture: a background per map type and one line (dot and title) per visible marker. */
    void draw(Canvas canvas, View on) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? Color.rgb(40, 60, 40)
                : mapType == MAP_TYPE_HYBRID ? Color.rgb(70, 90, 60) : Color.rgb(236, 232, 220));
        int textColor = mapType == MAP_TYPE_NORMAL ? Color.DKGRAY : Color.WHITE;
        paint.setTextSize(28f);
        float y = on.getHeight() / 3f;
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            paint.setColor(Color.RED);
            canvas.drawCircle(24f, y - 9f, 9f, paint);
            paint.setColor(textColor);
            canvas.drawText(String.valueOf(marker.getTitle()), 44f, y, paint);
            y += 36f;
        }
    }
}
