/*
 * Part of the Google Maps stand-in (see SupportMapFragment): keeps the style, the camera and the
 * markers, and writes the camera and the markers into the fragment's text view.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final TextView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private MapStyleOptions style;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return style != null;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        show();
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder("Map at " + cameraTarget + ", zoom " + zoom);
        for (MarkerOptions marker : markers) {
            text.append('\n').append(marker.getTitle()).append(": ").append(marker.getPosition());
        }
        view.setText(text);
    }
}
