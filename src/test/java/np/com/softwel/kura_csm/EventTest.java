/*
 * One test follows a surveyor from Home through Initial_details into EventsRecording and back. It
 * checks the folder and database copy made for the event, the refusals for zero coordinates, a
 * missing priority and empty remarks, the GPS fix filling the fields and stopping location
 * updates, the four-photo limit, and the values stored in the folder's database copy. It ends by
 * showing that a screen recreated for the same folder and then discarded leaves the saved files in
 * place.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: a new event report from Home, through Initial_details and EventsRecording, back to Home. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    @Test
    public void surveyorRecordsAnEventWithGpsPhotosAndPriority() throws Exception {
        Application app = Phone.setUp();
        Phone.accountSetAndSynced(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Initial_details details = Phone.saveNewForm(home, R.id.new_event, "P7", "Ring Road");
        EventsRecording event = Phone.follow(details, EventsRecording.class);

        String folder = event.getIntent().getStringExtra("dbname");
        // Folder names are project code, device id, a 13-digit millisecond stamp and "_E", e.g.
        // "P7_<device id>_<13 digits>_E".
        assertTrue(folder, folder.matches("P7_" + Phone.DEVICE_ID + "_\\d{13}_E"));
        File db = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + folder + "/" + folder + ".db");
        // The folder's database copy exists before anything is saved.
        assertTrue(db.exists());

        ((Spinner) event.findViewById(R.id.events)).setSelection(2);
        // Lets the spinner's pending selection callback run before et_other is checked.
        Phone.idle();
        assertTrue(event.findViewById(R.id.et_other).isEnabled());
        Phone.type(event, R.id.et_other, "Road blocked by debris");
        Phone.type(event, R.id.remarks, "Near km 12");
        Phone.type(event, R.id.observations, "One lane open");

        // Coordinates still 0,0 and no priority: refused.
        Phone.click(event, R.id.save);
        assertTrue(ShadowToast.showedToast("Co-ordinates cannot be 0 (zero)."));
        assertTrue(ShadowToast.showedToast("Please choose your Message Priority."));
        // Neither refusal writes a row.
        assertEquals(0, count("event_recording"));
        // With the priority chosen here, later saves are blocked only by coordinates and remarks.
        Phone.click(event, R.id.rb_high);

        Phone.click(event, R.id.latlong);
        Phone.gpsFix(event, 27.7172, 85.324);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the fix removes every location listener.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertEquals("27.7172", ((EditText) event.findViewById(R.id.latitude)).getText().toString());

        // Empty remarks: refused with the field's error.
        Phone.type(event, R.id.remarks, "");
        Phone.click(event, R.id.save);
        assertEquals("Required", ((EditText) event.findViewById(R.id.remarks)).getError().toString());
        assertEquals(0, count("event_recording"));
        // A refused save starts no other screen.
        assertNull(shadowOf(event).getNextStartedActivity());

        // Photos: two show in the grid, a fifth is refused after four.
        for (int i = 0; i < 2; i++) {
            Phone.click(event, R.id.iv_image);
            Phone.answerCamera(event, false);
        }
        GridView photos = event.findViewById(R.id.gv_image);
        assertTrue(Phone.shown(event, R.id.gv_image));
        assertEquals(2, photos.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            Phone.click(event, R.id.iv_image);
            Phone.answerCamera(event, false);
        }
        // The fifth attempt is refused with a toast and the grid stays at four.
        Phone.click(event, R.id.iv_image);
        assertEquals("The maximum limit has reached.", Phone.toast());
        assertEquals(4, photos.getAdapter().getCount());

        // Remarks are restored so this save passes every check.
        Phone.type(event, R.id.remarks, "Near km 12");
        Phone.click(event, R.id.save);
        assertEquals("Saved", Phone.toast());
        Phone.follow(event, Home.class);

        // The row is read from the folder's copy, not from the app database, which shows that
        // saving also exported it.
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = copy.rawQuery("SELECT events, latitude, longitude, remarks, observations, msg_priority, road_code, uuid, form_id, date FROM event_recording", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Road blocked by debris", row.getString(0));
            assertEquals(27.7172, row.getDouble(1), 1e-9);
            assertEquals(85.324, row.getDouble(2), 1e-9);
            assertEquals("Near km 12", row.getString(3));
            assertEquals("One lane open", row.getString(4));
            assertEquals("High", row.getString(5));
            assertEquals("P7", row.getString(6));
            assertEquals(folder, row.getString(7));
            // The row's form id is the screen's formId, and the four image rows carry the same id.
            assertEquals(event.formId, row.getString(8));
            // The date is the one shown on Initial_details.
            assertEquals(((EditText) details.findViewById(R.id.date)).getText().toString(), row.getString(9));
            assertEquals(4, DatabaseUtils.queryNumEntries(copy, "file", "file_type='Image' AND form_id=?", new String[] {event.formId}));
        }

        // The screen made anew for the same folder (as the system recreates it): discarding it keeps the saved event.
        String[] saved = db.getParentFile().list();
        EventsRecording again = Robolectric.buildActivity(EventsRecording.class, event.getIntent()).setup().get();
        shadowOf(again).clickMenuItem(R.id.action_search);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // The folder's file list is the same before and after the recreated screen is discarded.
        assertArrayEquals(saved, db.getParentFile().list());
    }

    /**
     * Counts rows in the app's own database, which the save refusals above are checked against.
     */
    private static long count(String table) {
        try (SQLiteDatabase db = new SqliteController(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }
}
