/*
 * Stand-in for Google Play services' Maps client: what a new marker gets. Icon and anchor only
 * concern drawing, which is not done here.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String snippet;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
