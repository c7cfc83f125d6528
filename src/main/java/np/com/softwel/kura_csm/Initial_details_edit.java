/*
 * Shows one saved initial-detail record read-only and, on save, opens the observation list for it.
 * onCreate reads the rows from SqliteController.getInitialDetail() into the disabled fields and
 * into roadCode, formId and date. The save button runs checkValidation() and then Sqliteconn(),
 * which derives a uuid from those values and passes them, with the incoming database name, to
 * Observation_List. The static nested date picker writes straight into the static dateEdit field.
 * A second back press sends the task to the background.
 */
package np.com.softwel.kura_csm;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class Initial_details_edit extends AppCompatActivity {

    EditText projectCodeInput,projectNameInput;
    /**
     * Static so that the static DatePickerFragment, which has no reference to this activity, can
     * set its text.
     */
    static EditText dateEdit;
    Spinner districtSpinner, yearSpinner;
    Button saveButton;
    CheckBox testDataCheckBox;

    /**
     * Counts back presses toward the two-press exit; only onBackPressed changes it.
     */
    int backPressCount = 0;
    ArrayList<String> districtNames = new ArrayList<>();

    SqliteController sqliteController;
    InternalDatabase internalDatabase;
    int recordId;

    /**
     * roadCode, date and formId are filled in onCreate and read later by Sqliteconn().
     */
    String roadCode = "";
    String date = "";
    String dbName,uuid = "";
    String formId;

    //Date Picker Code
    private static String _day, _month;
    private static int hour, minute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_edit);
        // Keeps the soft keyboard hidden on open; every text input here is disabled anyway.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Passed unchanged to Observation_List as the "dbname" extra.
        dbName = getIntent().getStringExtra("dbname");

        //Initial Details
        testDataCheckBox = (CheckBox)findViewById(R.id.chk_testdata);
        dateEdit = (EditText) findViewById(R.id.date);
        dateEdit.setEnabled(false);
        districtSpinner = (Spinner)findViewById(R.id.district);
        districtSpinner.setEnabled(false);
        yearSpinner = (Spinner)findViewById(R.id.edit_dyear);
        yearSpinner.setEnabled(false);
        projectCodeInput = (EditText)findViewById(R.id.edit_project_code);
        projectCodeInput.setEnabled(false);
        projectNameInput = (EditText)findViewById(R.id.edit_project_name);
        projectNameInput.setEnabled(false);

        sqliteController = new SqliteController(getApplicationContext());
        internalDatabase = new InternalDatabase(getApplicationContext());

        // Each row overwrites the fields and views in turn, so when several rows come back, the
        // last one is what the screen shows and what save sends on.
        ArrayList<Initial_details_Model> initialDetailList = sqliteController.getInitialDetail();
        for (int i = 0; i < initialDetailList.size(); i++){
            recordId = initialDetailList.get(i).getId();
            formId = initialDetailList.get(i).getForm_id();
            roadCode = initialDetailList.get(i).getRoad_code();
            String roadName = initialDetailList.get(i).getRoad_name();
            date = initialDetailList.get(i).getDate();
            Boolean istestData =  initialDetailList.get(i).getIstestdata();

            projectCodeInput.setText(roadCode);
            projectNameInput.setText(roadName);
            // Both branches disable the box, so the test-data flag can only be viewed here.
            if(istestData){
                testDataCheckBox.setChecked(true);
                testDataCheckBox.setEnabled(false);
            } else{
                testDataCheckBox.setChecked(false);
                testDataCheckBox.setEnabled(false);
            }
            dateEdit.setText(date);
        }

        //Submit
        saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean isValid = checkValidation();
                if(isValid){

                    Sqliteconn();
                }
            }
        });

    }

    /**
     * Fills the district spinner from InternalDatabase.getAllDistrict(). Names are appended to the
     * districtNames field without clearing it first, so each call adds the full list again.
     */
    private void loadDistrict() {
        internalDatabase = new InternalDatabase(getApplicationContext());
        ArrayList<DistrictAbbrModel> districtAbbrModelsList = internalDatabase.getAllDistrict();
        if (districtAbbrModelsList.size() > 0) {
            for (int i = 0; i < districtAbbrModelsList.size(); i++) {
                String locationName = districtAbbrModelsList.get(i).getDistrict_name();

                districtNames.add(locationName);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Initial_details_edit.this, android.R.layout.simple_spinner_item, districtNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        districtSpinner.setAdapter(adapter);
    }

    /**
     * Passes only when Validation.hasText accepts the date field. No other input is checked.
     */
    private boolean checkValidation() {

        boolean checkValid = false;

        boolean date = Validation.hasText(dateEdit);

        if (date) {
            checkValid = true;
        }

        return checkValid;

    }

    /**
     * Builds the uuid, shows a toast and opens Observation_List with the dbname, form_id, uuid,
     * road_code and date extras. It relies on onCreate having set roadCode and formId.
     */
    public void Sqliteconn(){
        // uuid is the road code followed by all but the last "_"-separated part of the form id
        uuid = roadCode;
        // Example: roadCode "R1" and formId "a_b_c" split into [a, b, c], and the loop skips the
        // last part, giving "R1_a_b". A formId with no "_" gives one part, the loop runs zero
        // times, and uuid stays equal to roadCode.
        String[] tempUuid = formId.split("_");
        for(int i = 0; i < tempUuid.length - 1; i++){
            uuid = uuid.concat("_"+ tempUuid[i]);
        }

        Toast.makeText(Initial_details_edit.this, "Data Saved Successfully!!!", Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Initial_details_edit.this, Observation_List.class);
        intent.putExtra("dbname", dbName);
        intent.putExtra("form_id", formId);
        intent.putExtra("uuid", uuid);
        intent.putExtra("road_code", roadCode);
        intent.putExtra("date", date);
        startActivity(intent);
    }



    // Date Picker Classes
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens the picker on the device's current date.
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            if (month+1 <= 9 && day > 9) {
                // The static _month and _day fields are shared by all picker instances and are
                // overwritten on each pick.
                _month = "0" + (month + 1);
                dateEdit.setText(_month + "-" + day + "-" + year + " "
                        + pad(hour) + ":" + pad(minute));
            } else if (day <= 9 && month+1 > 9) {
                _day = "0" + day;
                dateEdit.setText(month + 1 + "-" + _day + "-" + year + " "
                        + pad(hour) + ":" + pad(minute));
            } else if (month+1 <= 9 && day <= 9) {
                _month = "0" + (month + 1);
                _day = "0" + day;
                dateEdit.setText(_month + "-" + _day + "-" + year + " "
                        + pad(hour) + ":" + pad(minute));
            } else {
                dateEdit.setText(month + 1 + "-" + day + "-" + year + " "
                        + pad(hour) + ":" + pad(minute));
            }

        }
    }

    /**
     * Left-pads to two digits: 7 becomes "07" and 12 stays "12".
     */
    private static String pad(int c) {
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    //Menu Code
    @Override
    @SuppressLint({"NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        getActionBar();
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Goes to Home and finishes this activity, so back navigation does not return here.
            case R.id.action_search:
                startActivity(new Intent(getApplicationContext(), Home.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Back Press Code
    @Override
    public void onBackPressed() {
        // The first press only warns. The second moves the task to the background without
        // finishing the activity, then resets the count so the next press warns again.
        if(backPressCount == 0){
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount = 1;
        }else if(backPressCount == 1){
            moveTaskToBack(true);
            backPressCount = 0;
        }
    }

}
