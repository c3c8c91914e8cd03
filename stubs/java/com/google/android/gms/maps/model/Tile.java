/*
 * Stand-in for Google Play services' Maps client: one map tile, its size in pixels and its image
 * bytes (PNG or JPEG).
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
