/*
 * Stand-in for Google Play services' Maps client: a tile overlay on a GoogleMap, made by
 * GoogleMap.addTileOverlay. Only the newest overlay is shown, so its z-index is not kept;
 * remove() takes it off the map, and again after that (or after GoogleMap.clear()) it does
 * nothing.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class TileOverlay {
    private final Consumer<TileOverlay> remover;

    public TileOverlay(Consumer<TileOverlay> remover) {
        this.remover = remover;
    }

    public void setZIndex(float zIndex) {
    }

    public void remove() {
        remover.accept(this);
    }
}
