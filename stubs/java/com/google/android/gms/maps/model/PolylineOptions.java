/*
 * Stand-in for Google Play services' Maps client: what a new line gets, its points, its colour and
 * whether a tap on it is reported. The width only concerns drawing, which is not done here.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;

public final class PolylineOptions {
    final ArrayList<LatLng> points = new ArrayList<>();
    boolean clickable;
    int color = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }
}
