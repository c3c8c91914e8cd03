/*
 * Stand-in for Google Play services' Maps client: camera moves to a zoom level, to a place, to a
 * place and zoom level, or to the centre and largest zoom level at which a box fits in a map of
 * the given size less the padding (Web Mercator, 256-pixel tiles).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(camera.target, zoom));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(latLng, camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(camera -> CameraPosition.fromLatLngZoom(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(camera -> {
            double west = Projection.x(bounds.southwest);
            double east = Projection.x(bounds.northeast);
            if (east < west) {
                // the box crosses the 180th meridian
                east += 1;
            }
            double north = Projection.y(bounds.northeast);
            double south = Projection.y(bounds.southwest);
            double scale = Math.min((width - 2 * padding) / (256 * (east - west)),
                    (height - 2 * padding) / (256 * (south - north)));
            float zoom = (float) (Math.log(scale) / Math.log(2));
            return CameraPosition.fromLatLngZoom(
                    Projection.latLng((west + east) / 2, (north + south) / 2), zoom);
        });
    }
}
