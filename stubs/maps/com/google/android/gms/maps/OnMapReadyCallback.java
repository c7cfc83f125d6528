// Stand-in for this project (the Google Maps SDK is not served here): just the members
// Google_Map calls. No tiles are drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
