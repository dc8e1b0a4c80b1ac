/*
 * Stand-in for the map fragment (see GoogleMap): its view is a plain text placeholder that shows
 * what the map was told, and getMapAsync hands over the map on the main thread, as the real one
 * does once its map is ready.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new TextView(inflater.getContext());
        map.show();
        return map.view;
    }

    /**
     * Never checks the calling thread; Google's getMapAsync must be called on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
