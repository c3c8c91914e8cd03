/*
 * Stand-in for Google Play services' Maps client: a framework Fragment (inflated from a layout's
 * <fragment android:name="com.google.android.gms.maps.MapFragment">) holding one GoogleMap, which
 * is made with the fragment's view. That view is a plain ImageView showing the map's tile; it
 * takes the layout's id, and taps on it reach the map's listeners (see GoogleMap).
 *
 * getMapAsync hands the map to the callback at once, on the caller's thread, once the view is
 * made; calls made before that wait and are handed the map in the order of the calls when the view
 * is made.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MapFragment extends Fragment {
    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext());
        }
        ArrayList<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
        return map.getView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            callback.onMapReady(map);
        }
    }
}
