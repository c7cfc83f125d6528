/*
 * onCreate builds the MapView in code, makes it the content view and requests the map
 * asynchronously; onMapReady then reads every point from SqliteController and adds one marker per
 * point. The MapView must see the activity's lifecycle, so each override forwards its call: after
 * super on the way up, before super on the way down.
 */
package np.com.softwel.kura_csm;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Map of the form now in the app database: one marker for each saved position, titled with its
 * road code.
 */
public class Google_Map extends AppCompatActivity implements OnMapReadyCallback {

    MapView mapView;
    SqliteController sqliteController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        setContentView(mapView);
        // The MapView gets its onCreate, with the saved state, before the map is requested.
        mapView.onCreate(savedInstanceState);
        sqliteController = new SqliteController(getApplicationContext());
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Points are read once, when the map is ready; an empty list leaves the map without
        // markers, and points saved later appear only when the screen is created again.
        ArrayList<Map_Model> points = sqliteController.getMapPoints();
        for (int i = 0; i < points.size(); i++) {
            LatLng position = new LatLng(points.get(i).getLatitude(), points.get(i).getLongitude());
            // The marker title comes from getBridge_code.
            googleMap.addMarker(new MarkerOptions().position(position).title(points.get(i).getBridge_code()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
