/*
 * Stand-in for Google Play services' map (play-services-maps), which hands its work to the Google
 * Play services app and Google's map servers that these machines lack. It draws no map: it keeps
 * what it is told (type, markers, camera) and shows that as plain text in SupportMapFragment's
 * placeholder view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerDragListener dragListener;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    TextView view;

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    public void setMapType(int type) {
        mapType = type;
        show();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        show();
        return marker;
    }

    /**
     * Sets the camera at once; Google's map animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    // Layers that the placeholder does not draw.
    public void setIndoorEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; Google's map draws the my-location layer and throws SecurityException
     * without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * What a user's drag does: the newest marker, if draggable, moves to the given place and the
     * drag listener is told.
     */
    public void dragMarker(LatLng to) {
        // Google's map has no such method, only touch drags; this one throws when there are no
        // markers or no drag listener.
        Marker marker = markers.get(markers.size() - 1);
        if (!marker.isDraggable()) {
            return;
        }
        dragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        dragListener.onMarkerDrag(marker);
        dragListener.onMarkerDragEnd(marker);
        show();
    }

    void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder(mapType == MAP_TYPE_HYBRID ? "HYBRID map" : "NORMAL map");
        if (camera != null) {
            text.append(String.format(Locale.US, ", camera on %.6f, %.6f at zoom %.1f",
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        }
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\nmarker \"%s\" at %.6f, %.6f%s", marker.getTitle(),
                    marker.getPosition().latitude, marker.getPosition().longitude,
                    marker.isDraggable() ? ", draggable" : ""));
        }
        view.setText(text);
    }
}
