/*
 * Stand-in for Google Play services' location client: receives the fixes a
 * FusedLocationProviderClient request brings.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
