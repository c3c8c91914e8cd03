/*
 * Stand-in for Google Play services' location client: what an update request asks. Fixes here
 * always come from the GPS provider as they arrive, so only the fastest interval is used.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long fastestInterval;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setMaxWaitTime(long millis) {
        return this;
    }
}
