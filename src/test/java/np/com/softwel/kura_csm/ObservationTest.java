/*
 * Builds a fresh form and then adds, edits and deletes construction observations through
 * Observation_List and the new and edit screens. Every check reads the form's own database copy
 * and its folder on external storage. newForm sets the shared fields app and form, which add,
 * folder and rows all depend on, so each test calls it before anything else. add fills an
 * observation with a type, notes, a simulated GPS fix and camera photos, then returns the list
 * that Save opens. The list shows the newest observation first, so row 0 is the most recent and
 * row 1 the older one.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5, 6 and 7: add, edit and delete construction observations from a new form's Observation_List. */
@RunWith(RobolectricTestRunner.class)
public class ObservationTest {
    /**
     * Set by newForm; add uses it to reach the location manager, and the recorder test uses it to
     * open SqliteController.
     */
    private Application app;
    /**
     * The form's dbname extra, which is both its folder name and the file name of its database
     * copy.
     */
    private String form;

    @Test
    public void addedObservationsAreStoredWithTheirPhotosAndListed() throws Exception {
        Observation_List list = newForm();
        Phone.click(list, R.id.add_obs);
        New_Construction_Observation atZero = Phone.follow(list, New_Construction_Observation.class);
        // Saving with no coordinates is refused with a toast, and the list is not reopened.
        Phone.click(atZero, R.id.save);
        assertEquals("Co-ordinates are required- cannot be 0.", Phone.toast());
        assertNull(shadowOf(atZero).getNextStartedActivity());

        // Spinner index 0 gives "Road Construction" and index 1 gives "Bridge Construction", which
        // follows the type order that Phone.accountSetAndSynced stores.
        list = add(add(list, 0, "Inlet silted", 27.717245, "Inlet", "Outlet"), 1, "Deck cracks", 27.7, "Deck");
        // Newest first: the bridge observation, added second, heads the list.
        assertEquals(List.of("Bridge Construction", "Road Construction"), titles(list));
        List<String> obs = rows("SELECT form_id||' '||construction_type||' '||observation_notes||' '||point_latitude||' '||uuid"
                + " FROM construction_observation_detail ORDER BY cons_id");
        assertEquals(2, obs.size());
        // form_id is generated, so it is read from the first row and reused in the expected
        // strings.
        String first = obs.get(0).split(" ")[0];
        // The observation's uuid column holds the form's dbname.
        assertEquals(first + " Road Construction Inlet silted 27.717245 " + form, obs.get(0));
        List<String> files = rows("SELECT form_id||' '||file_note||' '||file_name FROM file WHERE file_type='Image' ORDER BY file_id");
        // Three photos in all: two captions on the first observation and one on the second.
        assertEquals(3, files.size());
        // Each file row keeps its caption and observation; the generated file name after the last
        // space is checked separately.
        assertEquals(first + " Inlet", files.get(0).substring(0, files.get(0).lastIndexOf(' ')));
        assertEquals(first + " Outlet", files.get(1).substring(0, files.get(1).lastIndexOf(' ')));
        for (String file : files) {
            // Every stored file name must exist in the form folder and be non-empty.
            assertTrue(file, new File(folder(), file.substring(file.lastIndexOf(' ') + 1)).length() > 0);
        }
    }

    @Test
    public void editedObservationKeepsItsRowWithNewNotesAndQuality() throws Exception {
        Observation_List list = add(add(newForm(), 0, "Inlet silted", 27.717245, "Inlet"), 1, "Deck cracks", 27.7, "Deck");
        // Row 1 is the older observation, the road one.
        tapRow(list, 1);
        assertEquals("Update / Delete Record", Phone.dialogMessage());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        New_Construction_Observation_Edit edit = Phone.follow(list, New_Construction_Observation_Edit.class);
        assertEquals("Inlet silted", text(edit, R.id.observation_notes));
        assertEquals("27.717245", text(edit, R.id.point_latitude));
        Phone.type(edit, R.id.observation_notes, "Inlet cleared");
        ((Spinner) edit.findViewById(R.id.quality_rating)).setSelection(2);
        // Now a line: its stored ends are zero, shown as "0.0", and are refused as "0" is.
        ((Spinner) edit.findViewById(R.id.location_type)).setSelection(1);
        // Lets the location-type selection listener run, so the line fields are in effect before
        // Save.
        Phone.idle();
        shadowOf(edit).clearNextStartedActivities();
        Phone.click(edit, R.id.save);
        assertEquals("Co-ordinates are required- cannot be 0.", Phone.toast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        Phone.type(edit, R.id.line_latitude_from, "27.71");
        Phone.type(edit, R.id.line_longitude_from, "85.32");
        Phone.type(edit, R.id.line_latitude_to, "27.72");
        Phone.type(edit, R.id.line_longitude_to, "85.33");
        Phone.click(edit, R.id.save);
        list = Phone.follow(edit, Observation_List.class);
        assertEquals(List.of("Bridge Construction", "Road Construction"), titles(list));
        // The bridge row is untouched: still a point, with its unused line field stored as 0.0.
        assertEquals(List.of("Road Construction Inlet cleared Poor Line Location 27.71", "Bridge Construction Deck cracks Good Point Location 0.0"),
                rows("SELECT construction_type||' '||observation_notes||' '||quality_rating||' '||location_type||' '||line_latitude_from"
                        + " FROM construction_observation_detail ORDER BY cons_id"));
    }

    @Test
    public void eachObservationPlaysAndDeletesOnlyItsOwnRecording() throws Exception {
        Observation_List list = newForm();
        for (String notes : new String[] {"Inlet silted", "Deck cracks"}) {
            Phone.click(list, R.id.add_obs);
            New_Construction_Observation obs = Phone.follow(list, New_Construction_Observation.class);
            Phone.type(obs, R.id.observation_notes, notes);
            Phone.type(obs, R.id.point_latitude, "27.7");
            Phone.type(obs, R.id.point_longitude, "85.3");
            // Sleeps to the next whole-second boundary, so the two recordings fall in different
            // seconds; at 12.300 s it sleeps 700 ms.
            Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the app names recordings to the second
            Phone.click(obs, R.id.record);
            Phone.click(obs, R.id.stop);
            Phone.click(obs, R.id.save);
            list = Phone.follow(obs, Observation_List.class);
        }
        List<String> audio = rows("SELECT form_id||' '||file_name FROM file WHERE file_type='Audio' ORDER BY file_id");
        assertEquals(2, audio.size());
        for (String row : audio) {
            // Registers each recording with a 1000 ms duration so the shadow media player can
            // prepare it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder(), row.split(" ")[1]).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        // The newer observation, listed first: its own recording plays.
        tapRow(list, 0);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        New_Construction_Observation_Edit edit = Phone.follow(list, New_Construction_Observation_Edit.class);
        // Rows are ordered by file_id, so index 1 is the newer observation's recording.
        String own = new File(folder(), audio.get(1).split(" ")[1]).getPath();
        assertEquals(audio.get(1).split(" ")[1], text(edit, R.id.tv_audio_name));
        Phone.click(edit, R.id.btn_play);
        // Reads the edit screen's private mediaPlayer field to check which file it was given.
        assertEquals(DataSource.toDataSource(own), shadowOf((MediaPlayer) ReflectionHelpers.getField(edit, "mediaPlayer")).getDataSource());
        // The next prepare of this file throws, and the screen must answer with a toast instead of
        // crashing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(own), new IOException("unreadable"));
        Phone.click(edit, R.id.btn_play);
        assertEquals("Could not play the audio", Phone.toast());

        // Deleting it removes its row only, and the form can record again.
        edit.findViewById(R.id.tv_audio_name).performClick();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // Only the other observation's audio row remains.
        assertEquals(List.of(audio.get(0)), rows("SELECT form_id||' '||file_name FROM file WHERE file_type='Audio'"));
        assertTrue(edit.findViewById(R.id.record).isEnabled());
        assertTrue(!Phone.shown(edit, R.id.tl_audio_list));
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recorderThatCannotStartAddsNoRecording() throws Exception {
        Observation_List list = newForm();
        Phone.click(list, R.id.add_obs);
        New_Construction_Observation obs = Phone.follow(list, New_Construction_Observation.class);
        Phone.click(obs, R.id.record);
        assertEquals("Recording failed", Phone.toast());
        // After the failure the record button stays enabled and stop stays disabled, so recording
        // can be tried again.
        assertTrue(obs.findViewById(R.id.record).isEnabled());
        assertTrue(!obs.findViewById(R.id.stop).isEnabled());
        // No audio file row was written.
        assertTrue(new SqliteController(app).getImage("Audio").isEmpty());
    }

    /** The phone's microphone is in use by another app: the recorder cannot start. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("microphone busy");
        }
    }

    @Test
    public void deletedObservationGoesWithItsPhotos() throws Exception {
        Observation_List list = add(add(newForm(), 0, "Inlet silted", 27.717245, "Inlet", "Outlet"), 1, "Deck cracks", 27.7, "Deck");
        tapRow(list, 1);
        // On this dialog the negative button deletes the record.
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Record Deleted...", Phone.toast());
        assertEquals(List.of("Bridge Construction"), titles(list));
        assertEquals(List.of("Bridge Construction"), rows("SELECT construction_type FROM construction_observation_detail"));
        List<String> files = rows("SELECT file_name FROM file");
        assertEquals(1, files.size());
        // The deleted observation's two photos are also gone from the folder: the one remaining
        // row is the only .jpg left.
        assertEquals(files, Arrays.asList(folder().list((dir, name) -> name.endsWith(".jpg"))));
    }

    /** Home → New Form → Initial_details → Save: the new form's empty list. */
    private Observation_List newForm() throws Exception {
        // Each call starts from a fresh Phone.setUp, so tests do not share stored forms.
        app = Phone.setUp();
        Phone.accountSetAndSynced(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Initial_details details = Phone.saveNewForm(home, R.id.new_form, "KRP01", "Ring Road Section 2");
        Observation_List list = Phone.follow(details, Observation_List.class);
        form = list.getIntent().getStringExtra("dbname");
        return list;
    }

    /** Add → type, notes, a GPS fix set into the point, photos with captions → Save: the list it opens. */
    private Observation_List add(Observation_List list, int type, String notes, double latitude, String... captions) throws Exception {
        Phone.click(list, R.id.add_obs);
        New_Construction_Observation obs = Phone.follow(list, New_Construction_Observation.class);
        ((Spinner) obs.findViewById(R.id.construction_type)).setSelection(type);
        Phone.type(obs, R.id.observation_notes, notes);
        // The latlong button starts listening for location; the fix is then accepted with the
        // dialog's positive button.
        Phone.click(obs, R.id.latlong);
        Phone.gpsFix(app, latitude, 85.324);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        // After the fix is accepted, no location listener may stay registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        for (String caption : captions) {
            Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the app names photos to the second
            Phone.type(obs, R.id.et_img_caption, caption);
            // The image click starts the camera for a result, and answerCamera writes a JPEG to
            // the requested file and returns OK.
            Phone.click(obs, R.id.iv_image);
            Phone.answerCamera(obs, false);
        }
        Phone.click(obs, R.id.save);
        return Phone.follow(obs, Observation_List.class);
    }

    private static void tapRow(Observation_List list, int position) {
        ((ListView) list.findViewById(R.id.listview)).getChildAt(position).findViewById(R.id.txtdisplaypname).performClick();
        Phone.idle();
    }

    private static List<String> titles(Observation_List list) {
        ListView view = list.findViewById(R.id.listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            titles.add(((TextView) view.getChildAt(i).findViewById(R.id.txtdisplaypname)).getText().toString());
        }
        return titles;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + form);
    }

    /** The rows of a query on the form's copy of the database in its folder. */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(folder(), form + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // Only the first column is read, which is why the queries concatenate their fields
                // with ||.
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
