/*
 * Stand-in for Google Play services' Maps client: a marker's image. Markers are not drawn here,
 * so it holds nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
