package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 9: the video icon on EventsRecording has the camera app record one video through Video_Record. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {

    @Test
    public void videoRecordedOnTheEventScreenShowsThereAndASecondIsRefused() throws Exception {
        ActivityController<EventsRecording> controller = eventScreen();
        EventsRecording event = controller.get();
        String folder = event.dbName;

        Phone.click(event, R.id.iv_video);
        Video_Record record = Phone.follow(event, Video_Record.class);
        File video = Phone.answerCamera(record, true);
        assertTrue(record.isFinishing());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + folder).getPath(), video.getParent());
        controller.pause().resume();
        Phone.idle();

        GridView videos = event.findViewById(R.id.gv_video);
        assertTrue(Phone.shown(event, R.id.gv_video));
        assertEquals(1, videos.getAdapter().getCount());
        assertEquals(List.of("Video " + video.getName() + " " + event.formId + " " + folder), videoRows(folder));

        Phone.click(event, R.id.iv_video);
        assertEquals("The maximum limit has reached.", Phone.toast());
    }

    @Test
    public void cancelStoresNothingAndVidEditReplacesTheOldVideo() throws Exception {
        ActivityController<EventsRecording> controller = eventScreen();
        EventsRecording event = controller.get();
        String folder = event.dbName;

        Phone.click(event, R.id.iv_video);
        Video_Record cancelled = Phone.follow(event, Video_Record.class);
        Intent request = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        shadowOf(cancelled).receiveResult(request, Activity.RESULT_CANCELED, null);
        Phone.idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(List.of(), videoRows(folder));

        // The observation edit screen's replace: old name in "prev_vid", vid_edit 1.
        Phone.click(event, R.id.iv_video);
        File old = Phone.answerCamera(Phone.follow(event, Video_Record.class), true);
        Intent edit = new Intent(event, Video_Record.class)
                .putExtra("videoName", old.getParent() + "/new.mp4").putExtra("v_name", "new.mp4")
                .putExtra("form_id", event.formId).putExtra("dbname", folder).putExtra("uuid", folder)
                .putExtra("prev_vid", old.getName()).putExtra("vid_edit", 1);
        Video_Record replace = Robolectric.buildActivity(Video_Record.class, edit).setup().get();
        Phone.answerCamera(replace, true);
        assertFalse(old.exists());
        assertEquals(List.of("Video new.mp4 " + event.formId + " " + folder), videoRows(folder));
    }

    /** Home, New Event, Initial_details saved: the EventsRecording screen, kept by its controller. */
    private static ActivityController<EventsRecording> eventScreen() throws Exception {
        Application app = Phone.setUp();
        Phone.accountSetAndSynced(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Initial_details details = Phone.saveNewForm(home, R.id.new_event, "P7", "Ring Road");
        ActivityController<EventsRecording> controller =
                Robolectric.buildActivity(EventsRecording.class, shadowOf(details).getNextStartedActivity()).setup();
        Phone.idle();
        return controller;
    }

    /** The video rows of the folder's database copy, as "type name form_id uuid". */
    private static List<String> videoRows(String folder) {
        File db = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + folder + "/" + folder + ".db");
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = copy.rawQuery("SELECT file_type, file_name, form_id, uuid FROM file WHERE file_type='Video'", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
            }
        }
        return rows;
    }
}
