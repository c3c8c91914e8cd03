/*
 * Stand-in for Google Play services' Maps client: called by MapFragment.getMapAsync with the
 * fragment's map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
