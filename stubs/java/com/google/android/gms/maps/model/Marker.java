/*
 * Stand-in for Google Play services' Maps client: a marker on a GoogleMap, made by
 * GoogleMap.addMarker. Its getters give what was set, moved or dragged; remove() takes it off
 * the map, and again after that (or after GoogleMap.clear()) it does nothing.
 */
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> remover;
    private final String snippet;
    private LatLng position;
    private boolean draggable;
    private Object tag;

    public Marker(MarkerOptions options, Consumer<Marker> remover) {
        this.remover = remover;
        position = options.position;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    // the app gives its markers no title
    public String getTitle() {
        return null;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        remover.accept(this);
    }
}
