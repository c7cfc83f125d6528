package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 5, 6 and 7: add, edit and delete construction observations from a new form's Observation_List. */
@RunWith(RobolectricTestRunner.class)
public class ObservationTest {
    private Application app;
    private String form;

    @Test
    public void addedObservationsAreStoredWithTheirPhotosAndListed() throws Exception {
        Observation_List list = newForm();
        Phone.click(list, R.id.add_obs);
        New_Construction_Observation atZero = Phone.follow(list, New_Construction_Observation.class);
        Phone.click(atZero, R.id.save);
        assertEquals("Co-ordinates are required- cannot be 0.", Phone.toast());
        assertNull(shadowOf(atZero).getNextStartedActivity());

        list = add(add(list, 0, "Inlet silted", 27.717245, "Inlet", "Outlet"), 1, "Deck cracks", 27.7, "Deck");
        assertEquals(List.of("Bridge Construction", "Road Construction"), titles(list));
        List<String> obs = rows("SELECT form_id||' '||construction_type||' '||observation_notes||' '||point_latitude||' '||uuid"
                + " FROM construction_observation_detail ORDER BY cons_id");
        assertEquals(2, obs.size());
        String first = obs.get(0).split(" ")[0];
        assertEquals(first + " Road Construction Inlet silted 27.717245 " + form, obs.get(0));
        List<String> files = rows("SELECT form_id||' '||file_note||' '||file_name FROM file WHERE file_type='Image' ORDER BY file_id");
        assertEquals(3, files.size());
        assertEquals(first + " Inlet", files.get(0).substring(0, files.get(0).lastIndexOf(' ')));
        assertEquals(first + " Outlet", files.get(1).substring(0, files.get(1).lastIndexOf(' ')));
        for (String file : files) {
            assertTrue(file, new File(folder(), file.substring(file.lastIndexOf(' ') + 1)).length() > 0);
        }
    }

    @Test
    public void editedObservationKeepsItsRowWithNewNotesAndQuality() throws Exception {
        Observation_List list = add(add(newForm(), 0, "Inlet silted", 27.717245, "Inlet"), 1, "Deck cracks", 27.7, "Deck");
        tapRow(list, 1);
        assertEquals("Update / Delete Record", Phone.dialogMessage());
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        New_Construction_Observation_Edit edit = Phone.follow(list, New_Construction_Observation_Edit.class);
        assertEquals("Inlet silted", text(edit, R.id.observation_notes));
        assertEquals("27.717245", text(edit, R.id.point_latitude));
        Phone.type(edit, R.id.observation_notes, "Inlet cleared");
        ((Spinner) edit.findViewById(R.id.quality_rating)).setSelection(2);
        Phone.click(edit, R.id.save);
        list = Phone.follow(edit, Observation_List.class);
        assertEquals(List.of("Bridge Construction", "Road Construction"), titles(list));
        assertEquals(List.of("Road Construction Inlet cleared Poor", "Bridge Construction Deck cracks Good"),
                rows("SELECT construction_type||' '||observation_notes||' '||quality_rating FROM construction_observation_detail ORDER BY cons_id"));
    }

    @Test
    public void deletedObservationGoesWithItsPhotos() throws Exception {
        Observation_List list = add(add(newForm(), 0, "Inlet silted", 27.717245, "Inlet", "Outlet"), 1, "Deck cracks", 27.7, "Deck");
        tapRow(list, 1);
        Phone.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Record Deleted...", Phone.toast());
        assertEquals(List.of("Bridge Construction"), titles(list));
        assertEquals(List.of("Bridge Construction"), rows("SELECT construction_type FROM construction_observation_detail"));
        List<String> files = rows("SELECT file_name FROM file");
        assertEquals(1, files.size());
        assertEquals(files, Arrays.asList(folder().list((dir, name) -> name.endsWith(".jpg"))));
    }

    /** Home → New Form → Initial_details → Save: the new form's empty list. */
    private Observation_List newForm() throws Exception {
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
        Phone.click(obs, R.id.latlong);
        Phone.gpsFix(app, latitude, 85.324);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        for (String caption : captions) {
            Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the app names photos to the second
            Phone.type(obs, R.id.et_img_caption, caption);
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
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }
}
