/*
 * Stand-in for Google Play services' Maps client: the map's own controls. None are drawn here.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
