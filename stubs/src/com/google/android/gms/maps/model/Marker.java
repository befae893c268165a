// Stand-in for Google Maps' Marker: a pin on a GoogleMap; changes are reported to its map.
package com.google.android.gms.maps.model;

import java.util.function.BiConsumer;

public final class Marker {
    private final BiConsumer<Marker, String> map;
    private LatLng position;
    private String title;
    /**
     * The field is final, so there is no setSnippet, which the Google Maps Marker has.
     */
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;
    private Object tag;

    /** Made by GoogleMap.addMarker; the map hears "show", "hide", "remove" and "change". */
    public Marker(MarkerOptions options, BiConsumer<Marker, String> map) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.accept(this, "change");
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        map.accept(this, "change");
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.accept(this, "change");
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
        map.accept(this, visible ? "change" : "hide");
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        if (visible) {
            infoWindowShown = true;
            map.accept(this, "show");
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        map.accept(this, "hide");
    }

    public void remove() {
        infoWindowShown = false;
        map.accept(this, "remove");
    }
}
