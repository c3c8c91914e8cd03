/*
 * Stand-in for Google Play services' Maps client: a line on a GoogleMap, made by
 * GoogleMap.addPolyline, with the points and colour it was given. A tap near a clickable line
 * reaches the map's polyline-click listener; remove() takes it off the map, and again after that
 * (or after GoogleMap.clear()) it does nothing.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> remover;
    private final List<LatLng> points;
    private final boolean clickable;
    private final int color;
    private Object tag;

    public Polyline(PolylineOptions options, Consumer<Polyline> remover) {
        this.remover = remover;
        points = new ArrayList<>(options.points);
        clickable = options.clickable;
        color = options.color;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void remove() {
        remover.accept(this);
    }
}
