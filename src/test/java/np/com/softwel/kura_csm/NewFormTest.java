/*
 * Drives Home's New Form through both refusals: first no account, then an account that has not
 * been synced. It then follows Initial_details through its phone-state permission request, a
 * blank-code validation error, a failed save, and a save that succeeds. The failed save happens
 * while a plain file sits where the form folder must go. Last, the test opens the form's database
 * copy in that folder read-only and checks it holds exactly one initial_details row with the typed
 * values.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 4: Home's New Form opens Initial_details; Save stores the header, makes the form's folder and opens its list. */
@RunWith(RobolectricTestRunner.class)
public class NewFormTest {

    @Test
    public void newFormIsSavedInItsOwnFolderAndOpensTheObservationList() throws Exception {
        Application app = Phone.setUp();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.click(home, R.id.new_form);
        // With no username preference, New Form stops at a dialog instead of opening
        // Initial_details.
        assertEquals("Account Not Set", Phone.dialogMessage());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "surveyor@example.com").commit();
        Phone.click(home, R.id.new_form);
        // A username alone is not enough; the synced flag is still missing, so a second dialog is
        // shown.
        assertEquals("You have not Synced from server.", Phone.dialogMessage());

        Phone.accountSetAndSynced(app);
        // The first time the phone's id is asked for: the answer comes after the screen has started.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Phone.click(home, R.id.new_form);
        Initial_details details = Phone.follow(home, Initial_details.class);
        assertEquals("cons", details.getIntent().getStringExtra("direction"));
        // Initial_details asked for the permission while it was starting; the test delivers the
        // grant itself through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Cleared so the null check after Save sees only activities that Save itself started.
        shadowOf(details).clearNextStartedActivities();
        Phone.click(details, R.id.save);
        // A blank project code sets an error on the field and opens nothing.
        assertEquals("Required", ((EditText) details.findViewById(R.id.project_code)).getError().toString());
        assertNull(shadowOf(details).getNextStartedActivity());

        Phone.type(details, R.id.project_code, "KRP01");
        Phone.type(details, R.id.project_name, "Ring Road Section 2");
        // The database copy cannot be written (KURA_CSM is a file): not saved; Save again saves the one form.
        File root = new File(Environment.getExternalStorageDirectory(), "KURA_CSM");
        // createNewFile returns false if the path already exists, so this also proves no folder is
        // there yet.
        assertTrue(root.createNewFile());
        Phone.click(details, R.id.save);
        assertEquals("Not saved!!!", Phone.toast());
        assertNull(shadowOf(details).getNextStartedActivity());
        // Removing the blocking file lets the next Save create the folder.
        root.delete();
        Phone.click(details, R.id.save);
        Observation_List list = Phone.follow(details, Observation_List.class);
        String name = list.getIntent().getStringExtra("dbname");
        // The form name is the code, the device id and a 13-digit number, joined by underscores;
        // the name is also shown as the message if the match fails.
        assertTrue(name, name.matches("KRP01_" + Phone.DEVICE_ID + "_\\d{13}"));
        File copy = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + name + "/" + name + ".db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor row = db.rawQuery("SELECT road_code, road_name, form_id, email FROM initial_details", null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("KRP01", row.getString(0));
            assertEquals("Ring Road Section 2", row.getString(1));
            // form_id is the name without its "KRP01_" prefix plus "_1", for example "<device
            // id>_<13 digits>_1".
            assertEquals(name.substring("KRP01_".length()) + "_1", row.getString(2));
            assertEquals("surveyor@example.com", row.getString(3));
        }
        // The new form has no observations yet, so the empty-list message must be visible.
        assertTrue(Phone.shown(list, R.id.tv_no_obs));
    }
}
