/* Stand-in for the map's marker description (see GoogleMap). */
package com.google.android.gms.maps.model;

/**
 * Chainable setters store a marker's title, position and drag flag, each returning this same
 * object.
 */
public final class MarkerOptions {
    String title;
    LatLng position;
    boolean draggable;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
