/*
 * Saves construction observations and event records through SqliteController, then opens the map
 * from Home's Map button and reads the marker titles back from the map view. Each marker is
 * expected to appear as a TextView child of mapView whose text is its road code. Between them, the
 * tests expect one marker per point, two per line (one at each end), none for a position at zero,
 * and the event's markers after the observations' markers.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: Home's Map button opens the map with a marker for each saved position, titled with its road code. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private Context context;
    /**
     * Created in setUp only after Phone.setUp has linked the app's data path, so it writes to the
     * database the app reads.
     */
    private SqliteController db;

    @Before
    public void setUp() throws Exception {
        context = Phone.setUp();
        db = new SqliteController(context);
    }

    @Test
    public void mapShowsAMarkerForEachSavedPosition() {
        db.addConstructionDetails(observation("Point Location", "R101", 27.7, 85.3, 0, 0, 0, 0));
        db.addConstructionDetails(observation("Point Location", "R102", 27.8, 85.4, 0, 0, 0, 0));
        db.addEventRecords(event("R103", 28.1, 84.2));

        // Order matters: the two observations in the order they were saved, then the event.
        assertEquals(List.of("R101", "R102", "R103"), markers(openMap()));
    }

    @Test
    public void mapWithNothingSavedHasNoMarker() {
        assertEquals(List.of(), markers(openMap()));
    }

    @Test
    public void aLineShowsBothEndsAndAPositionAtZeroIsLeftOut() {
        // Point fields are zero and both line ends are set, so the test expects two markers with
        // the same road code, one per end.
        db.addConstructionDetails(observation("Line Location", "R201", 0, 0, 27.6, 85.1, 27.65, 85.2));
        // An event at 0,0 is expected to add no marker, which leaves only the line's two markers.
        db.addEventRecords(event("R202", 0, 0));

        assertEquals(List.of("R201", "R201"), markers(openMap()));
    }

    private Google_Map openMap() {
        // Built without an intent, unlike the launcher start in HomeStartTest.
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.click(home, R.id.map);
        return Phone.follow(home, Google_Map.class);
    }

    /**
     * Walks mapView's children in index order and casts each to TextView, so marker order is the
     * order the children were added.
     */
    private static List<String> markers(Google_Map map) {
        MapView view = map.mapView;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            titles.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Point coordinates come first, then the line's from and to ends; a caller passes zero for
     * whichever set does not apply.
     */
    private static Construction_Observation_Model observation(String type, String roadCode, double latitude, double longitude,
            double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        Construction_Observation_Model model = new Construction_Observation_Model();
        model.setLocation_type(type);
        model.setRoad_code(roadCode);
        model.setPoint_latitude(latitude);
        model.setPoint_longitude(longitude);
        model.setLine_latitude_from(fromLatitude);
        model.setLine_longitude_from(fromLongitude);
        model.setLine_latitude_to(toLatitude);
        model.setLine_longitude_to(toLongitude);
        return model;
    }

    private static EventsRecordingModel event(String roadCode, double latitude, double longitude) {
        EventsRecordingModel model = new EventsRecordingModel();
        model.roadCode = roadCode;
        model.latitude = latitude;
        model.longitude = longitude;
        return model;
    }
}
