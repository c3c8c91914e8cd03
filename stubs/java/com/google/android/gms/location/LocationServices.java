/*
 * Stand-in for Google Play services' location client: hands out the fused location client, which
 * here takes its fixes from the device's own GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
