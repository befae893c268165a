// Stand-in for Google Maps' BitmapDescriptor: a marker icon (a drawable resource or a default pin hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String source;

    BitmapDescriptor(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return source;
    }
}
