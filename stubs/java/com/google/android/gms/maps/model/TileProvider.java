/*
 * Stand-in for Google Play services' Maps client: gives the tile at x, y (Web Mercator, 2^zoom
 * tiles across, from the north-west) for a zoom level; null when it cannot now, NO_TILE when there
 * is none.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
