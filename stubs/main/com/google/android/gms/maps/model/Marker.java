/* Stand-in for a marker on the map (see GoogleMap). */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final boolean draggable;
    private LatLng position;

    public Marker(MarkerOptions options) {
        title = options.title;
        position = options.position;
        draggable = options.draggable;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Redraws nothing, unlike Google's Marker; GoogleMap.show does the redrawing.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }
}
