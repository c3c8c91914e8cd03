/*
 * Stand-in for Google Play services' Maps client: turns pixels of the map view into places and
 * back, by Web Mercator with 256-pixel tiles (the world is 256 * 2^zoom pixels wide) around the
 * camera target in the middle of the view. Screen points are pixels from the view's top-left
 * corner.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        worldSize = 256 * Math.pow(2, camera.zoom);
        centreX = x(camera.target) * worldSize;
        centreY = y(camera.target) * worldSize;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return latLng((centreX + point.x - width / 2.0) / worldSize,
                (centreY + point.y - height / 2.0) / worldSize);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location) * worldSize - centreX;
        // the nearest copy of the place, as the world repeats sideways
        dx -= Math.rint(dx / worldSize) * worldSize;
        double dy = y(location) * worldSize - centreY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }

    // west to east 0..1
    static double x(LatLng location) {
        return (location.longitude + 180) / 360;
    }

    // north to south 0..1
    static double y(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return Math.max(0, Math.min(1, y));
    }

    static LatLng latLng(double x, double y) {
        double n = Math.PI * (1 - 2 * Math.max(0, Math.min(1, y)));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x * 360 - 180);
    }
}
