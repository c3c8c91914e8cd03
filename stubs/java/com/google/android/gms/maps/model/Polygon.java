/*
 * Stand-in for Google Play services' Maps client: a polygon on a GoogleMap, made by
 * GoogleMap.addPolygon. It is not drawn, so remove() has nothing to take away.
 */
package com.google.android.gms.maps.model;

public final class Polygon {
    public Polygon() {
    }

    public void remove() {
    }
}
