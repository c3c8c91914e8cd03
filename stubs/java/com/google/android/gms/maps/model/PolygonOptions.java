/*
 * Stand-in for Google Play services' Maps client: what a new polygon gets. Polygons are only
 * drawn by the real map, so nothing is kept.
 */
package com.google.android.gms.maps.model;

public final class PolygonOptions {
    public PolygonOptions() {
    }

    public PolygonOptions add(LatLng point) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }
}
