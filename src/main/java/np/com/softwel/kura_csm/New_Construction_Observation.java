/*
 * onCreate sets the "form_id" extra before super.onCreate runs, so the parent screen starts on the
 * new id; after it, obsFormId and obsUuid take the parent's formId and uuid.
 */
package np.com.softwel.kura_csm;

import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;

/**
 * Screen for adding one construction observation to a form. It runs the edit screen on a new form
 * id of its own (device id + "_" + millis, as EventsRecording.createFormId makes one), so the
 * observation's media rows hang on that id and Save inserts a new row.
 */
public class New_Construction_Observation extends New_Construction_Observation_Edit {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When "imie" is missing the id starts with "_" followed by the milliseconds.
        String deviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("imie", "");
        // The millisecond stamp keeps ids from one device apart unless two are made in the same
        // millisecond.
        getIntent().putExtra("form_id", deviceId + "_" + Calendar.getInstance().getTimeInMillis());
        super.onCreate(savedInstanceState);
        obsFormId = formId;
        obsUuid = uuid;
    }
}
