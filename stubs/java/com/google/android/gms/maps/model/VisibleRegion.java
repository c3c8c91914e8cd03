/*
 * Stand-in for Google Play services' Maps client: the part of the world the map view shows, as
 * the box between its lower-left and upper-right corners.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
