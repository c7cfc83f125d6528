/*
 * One test drives Home through a whole edit cycle: the warning when no report is chosen, three
 * saved forms, the Edit Form list, a form whose database copy is gone, and a form that reopens in
 * Initial_details_edit with its stored fields and then leads on to Observation_List.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10: Home's Edit Form lists the saved forms, copies the picked one's database back and opens it for editing. */
@RunWith(RobolectricTestRunner.class)
public class EditSavedFormTest {

    @Test
    public void pickedFormOpensWithItsStoredDetailsAndThenItsList() throws Exception {
        // With no forms saved yet, pressing the positive button without a pick gives the warning
        // message.
        Phone.accountSetAndSynced(Phone.setUp());
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.click(home, R.id.edit_form);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No report selected. Please select a report.", Phone.dialogMessage());

        Initial_details first = Phone.saveNewForm(home, R.id.new_form, "KRP01", "Ring Road Section 2");
        // The date shown now is kept so it can be compared after the form is reopened.
        String date = text(first.findViewById(R.id.date));
        String form = Phone.follow(first, Observation_List.class).getIntent().getStringExtra("dbname");
        Phone.saveNewForm(home, R.id.new_event, "EVT01", "Landslide at km 12");
        String other = Phone.follow(Phone.saveNewForm(home, R.id.new_form, "KRP02", "Bypass"), Observation_List.class).getIntent().getStringExtra("dbname");

        // The event form also makes a folder, so there are three folders while the list below
        // shows only the two construction forms, the later one first.
        assertEquals(3, new File(Environment.getExternalStorageDirectory(), "KURA_CSM").list().length);
        Phone.click(home, R.id.edit_form);
        ListView reports = Phone.dialog().findViewById(R.id.tab_report_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < reports.getChildCount(); i++) {
            names.add(text(reports.getChildAt(i).findViewById(R.id.backup_report_name)));
        }
        assertEquals(List.of(other, form), names);

        // A form whose database copy is gone does not open on the one loaded before.
        new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + other + "/" + other + ".db").delete();
        reports.performItemClick(reports.getChildAt(0), 0, 0);
        // Clearing the queue means the assertNull below sees only what the press itself started.
        shadowOf(home).clearNextStartedActivities();
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not load the report", Phone.toast());
        assertNull(shadowOf(home).getNextStartedActivity());

        Phone.click(home, R.id.edit_form);
        reports = Phone.dialog().findViewById(R.id.tab_report_listview);
        // Row 1 is the first form saved, because the list runs other, then form.
        reports.performItemClick(reports.getChildAt(1), 1, 1);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Initial_details_edit edit = Phone.follow(home, Initial_details_edit.class);
        assertEquals(List.of("KRP01", "Ring Road Section 2", date), List.of(text(edit.findViewById(R.id.edit_project_code)),
                text(edit.findViewById(R.id.edit_project_name)), text(edit.findViewById(R.id.date))));

        Phone.click(edit, R.id.save);
        Observation_List list = Phone.follow(edit, Observation_List.class);
        // dbname and uuid both equal the folder name, and the road code is the project code typed
        // when the form was made.
        assertEquals(List.of(form, form, "KRP01"), List.of(list.getIntent().getStringExtra("dbname"),
                list.getIntent().getStringExtra("uuid"), list.getIntent().getStringExtra("road_code")));
    }

    /**
     * The view must be a TextView or the cast fails.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
