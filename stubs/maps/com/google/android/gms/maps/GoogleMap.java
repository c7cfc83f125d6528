// Stand-in for this project (the Google Maps SDK is not served here): keeps the markers it is
// given and shows each one's title as a line of text in its MapView. No tiles are drawn.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        TextView label = new TextView(view.getContext());
        label.setText(options.getTitle());
        view.addView(label);
    }
}
