/*
 * Stand-in for Google Play services' Maps client: a camera move made by CameraUpdateFactory,
 * applied by GoogleMap.moveCamera and animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.UnaryOperator;

public final class CameraUpdate {
    final UnaryOperator<CameraPosition> move;

    CameraUpdate(UnaryOperator<CameraPosition> move) {
        this.move = move;
    }
}
