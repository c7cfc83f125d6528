/*
 * Collects the header details of a new survey form (project code, project name, date and a
 * test-data flag) and starts the recording screen for it. onCreate clears the working tables in
 * the local SQLite store and reads the login from shared preferences. It then builds a session
 * name from the device id and the current time; loadIMEI must run before createDbName, and a late
 * permission answer patches the id into that name. On Save the fields are validated, one header
 * row is written, and the app's database file is copied to a folder named after the project code
 * and session name. The activity then opens Observation_List or EventsRecording, depending on the
 * "direction" extra. The spinner loaders fill district, year and road lists from InternalDatabase,
 * and the year spinner's selection follows today's date converted by DateConversion.
 */
package np.com.softwel.kura_csm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Initial_details extends AppCompatActivity {


    Spinner districtSpinner;
    Spinner dyearSpinner;
    EditText projectNameField;
    EditText projectCodeField;
    Spinner roadCodeSpinner;
    Spinner roadNameSpinner;
    String direction = "";
    ArrayList<String> districtList = new ArrayList<String>();
    ArrayList<String> districtNameList = new ArrayList<String>();
    ArrayList<String> roadCodeList = new ArrayList<String>();
    ArrayList<String> roadNameList = new ArrayList<String>();
    ArrayList<String> dyearList = new ArrayList<String>();
    Button saveButton;
    CheckBox testDataCheckBox;
    EditText dateField;
    /**
     * The current database name; it is changed, in order, by onCreate, createDbName, a granted
     * permission result and each Save.
     */
    String dbName;
    /** The name createDbName() makes from the device id and time; Save puts the project code first. */
    String deviceDbName;
    double longitude = 0;
    double latitude = 0;
    double accuracy;
    long time;
    ProgressDialog progressDialog;
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;
    MyLocationListener locationListener = new MyLocationListener();
    String projectCode = "";
    String projectName = "";
    Boolean isTestData = false;
    private static int hour;
    private static int minute;
    private static String _day;
    private static String _month;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String username;
    String password;
    int backPressCount = 0;
    final Context context = this;
    /**
     * Set to 1 in onCreate and not reassigned in the code shown; Save appends it to form_id.
     */
    int suffix = 0;
    Long timestamp;
    InternalDatabase database;
    String districtCode;
    Initial_details_Model model;
    SqliteController sqliteController;
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
    /**
     * Stays null until doPermissionGrantedStuffs runs with the permission granted; createDbName
     * concatenates it as it is, so a null id becomes the text "null".
     */
    String imei;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The launching intent must carry a "direction" extra, because it is compared with equals
        // below.
        suffix = 1;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();
        username = prefs.getString("username", "");
        password = prefs.getString("password","");

        direction = getIntent().getStringExtra("direction");
        // For "cons" dbName starts empty, otherwise as "_E". createDbName() later prepends the
        // timestamp and imei, so this suffix must be set first.
        if (direction.equals("cons")){

            dbName = "";
        }else {
            dbName = "_E";
        }

        // Each time this screen is created, the working tables for observations, files, the header
        // row and events are emptied, so a new form starts with none of the previous form's rows.
        sqliteController = new SqliteController(getApplicationContext(),2);
        database = new InternalDatabase(getApplicationContext());
        sqliteController.emptyConsObrDe();
        sqliteController.emptyFile();
        sqliteController.emptyInitialDetail();
        sqliteController.emptyEvent();


        // The road code and road name spinners are hidden further down, so project code and name
        // come only from the two text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        progressDialog = new ProgressDialog(this);
        testDataCheckBox = (CheckBox) findViewById(R.id.chk_testdata);

        dateField = (EditText) findViewById(R.id.date);
        // A tab character separates the date from the time; Save stores this text unchanged as the
        // form date.
        String dateString = new SimpleDateFormat("yyyy-MM-dd\tHH:mm").format(new Date());
        dateField.setText(dateString);

        districtSpinner = (Spinner) findViewById(R.id.district);
        dyearSpinner = (Spinner) findViewById(R.id.d_year);
        projectCodeField = (EditText) findViewById(R.id.project_code);
        projectNameField = (EditText) findViewById(R.id.project_name);

        roadCodeSpinner = (Spinner) findViewById(R.id.road_code);
        roadCodeSpinner.setVisibility(View.GONE);
        roadNameSpinner = (Spinner) findViewById(R.id.road_name);
        roadNameSpinner.setVisibility(View.GONE);

        saveButton = (Button) findViewById(R.id.save);


        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sqliteconn runs only when all three required text fields have text.
                if (checkValidation())
                    Sqliteconn();

            }
        });


        dateField.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {

                // Rechecks the field on every edit, so its validation state follows the text as it
                // changes.
                Validation.hasText(dateField);
            }


            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {



            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }
        });

        // This must run before createDbName(), which reads imei. When permission still has to be
        // requested, the answer comes back asynchronously, so imei is still null when
        // createDbName() runs; onRequestPermissionsResult then puts the device id in the name.
        loadIMEI();

        createDbName();

    }


    /**
     * If the permission is already granted, imei is set synchronously before createDbName runs;
     * otherwise only a request is sent here.
     */
    public void loadIMEI() {
        // Check if the READ_PHONE_STATE permission is already available.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // READ_PHONE_STATE permission has not been granted.
            requestReadPhoneStatePermission();
        } else {
            doPermissionGrantedStuffs();
        }
    }

    private void requestReadPhoneStatePermission() {


        // Both branches send the same request; the answer arrives in onRequestPermissionsResult
        // with request code 0.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_PHONE_STATE)) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);

        } else {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // createDbName() ran before this answer, without a device id: the name takes it now.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doPermissionGrantedStuffs();
            // Replaces everything before the first underscore with the id. With deviceDbName
            // "null_123_E" and imei "X", substring gives "_123_E" and the result is "X_123_E". If
            // the permission is denied, the name keeps the "null" prefix.
            deviceDbName = imei + deviceDbName.substring(deviceDbName.indexOf('_'));
            dbName = deviceDbName;
        }
    }

    public void doPermissionGrantedStuffs() {
        TelephonyManager tm =(TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        // Get the IMEI number of the phone, falling back to the serial number
        if (ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, imei keeps its previous value.
            return;
        }
        imei = tm.getDeviceId();

        // getDeviceId can return null, for example on devices without telephony, so the build
        // serial is used instead.
        if (imei==null){
            imei = Build.SERIAL;
        }
    }

    private void loadDistrict() {

        database = new InternalDatabase(getApplicationContext());
        ArrayList<DistrictAbbrModel> districtModel = database.getAllDistrict();
        if (districtModel.size() > 0) {
            // Names are appended without clearing districtNameList first, unlike the other
            // loaders, so each call adds them again.
            for (int j = 0; j <districtModel.size() ; j++) {
                String district = districtModel.get(j).getDistrict_name();
                districtNameList.add(district);

            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, districtNameList);
        adapter.setDropDownViewResource(R.layout.spinner_bg);
        districtSpinner.setAdapter(adapter);

    }

    private void loadRoadCode() {

        // Clearing first keeps repeated calls from stacking entries in the shared list that backs
        // the adapter.
        roadCodeList.clear();
        database = new InternalDatabase(getApplicationContext());
        ArrayList<Road_code_Model> roadCodeModel = database.getRoadCode();
        if (roadCodeModel.size() > 0) {
            for (int j = 0; j <roadCodeModel.size() ; j++) {
                String roadCode = roadCodeModel.get(j).getRoad_code();
                roadCodeList.add(roadCode);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, roadCodeList);
        adapter.setDropDownViewResource(R.layout.spinner_bg);
        roadCodeSpinner.setAdapter(adapter);

    }



    private void loadDyear() {

        dyearList.clear();
        database = new InternalDatabase(getApplicationContext());
        ArrayList<Road_code_Model> dYearModel = database.getDyear();
        if (dYearModel.size() > 0) {
            for (int h = 0; h <dYearModel.size() ; h++) {
                String dyear = dYearModel.get(h).getDyear();
                dyearList.add(dyear);
            }

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dyearList);
        adapter.setDropDownViewResource(R.layout.spinner_bg);
        dyearSpinner.setAdapter(adapter);

        // After a new adapter is set, the selection is reset to the first item, so the year
        // matching today is chosen again.
        convertDateToBsAndCompare();
    }

    //converts A.D. date to B.S. and selects the matching year in the spinner

    public void convertDateToBsAndCompare(){

        // Only the Gregorian year, month and day are taken from this string: characters 0–3, 5–6
        // and 8–9.
        String dateADStr = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        int year = Integer.parseInt(dateADStr.substring(0,4));
        int month = Integer.parseInt(dateADStr.substring(5,7));
        int day = Integer.parseInt(dateADStr.substring(8,10));

        DateConversion conversion = new DateConversion();
        String latest=conversion.toBS(year,month,day);
        // Assumes toBS returns the year in characters 0–3 and the month in characters 5–6. For a
        // result starting "2081" with "03" at positions 5–6, year2 is "2081" and month2 is "03".
        String year2 = latest.substring(0,4);
        String month2 = latest.substring(5,7);

        // There is no break, so if several items match, the last one stays selected. If none
        // match, the selection is left as it was.
        for (int i = 0; i<dyearSpinner.getCount(); i++){

            // For months 1 to 4, the item is matched on its text from index 5 onward against the
            // year without its first digit: "2081" gives "081". Items shorter than five characters
            // cannot be compared in this branch.
            if (Integer.parseInt(month2)<=4){

                if (dyearSpinner.getItemAtPosition(i).toString().substring(5).equals(year2.substring(1))){

                    dyearSpinner.setSelection(i);

                }
            } else if (Integer.parseInt(month2)>4){

                // For months after 4, the first four characters of the item must equal the full
                // year, for example "2081".
                if (dyearSpinner.getItemAtPosition(i).toString().substring(0,4).equals(year2)){

                    dyearSpinner.setSelection(i);
                }
            }
        }

    }

    public void loadDYearFromDistrict(final String districtName) {

        dyearList.clear();
        database = new InternalDatabase(getApplicationContext());
        ArrayList<DistrictAbbrModel> abbrList = database.getDistrictAbbr(districtName);
        // Get the Dyear values of the district from local database..
         districtCode = abbrList.get(0).districtAbbr;
        // The district must have at least one abbreviation row, because the first one is read
        // without a size check; its abbreviation, not the name, is used to look up the years.
        ArrayList<Road_code_Model> dYearModel = database.getDyearFromDcode(districtCode);

        if (dYearModel.size() > 0) {
            for (int c = 0; c <dYearModel.size() ; c++) {
                String year1 = dYearModel.get(c).getDyear();
                dyearList.add(year1);
            }

        }

        // With no years for the district, the road code spinner is emptied as well, so it never
        // shows roads from another district.
        if (dyearList.size()==0){
            roadCodeList.clear();
            roadCodeSpinner.setAdapter(null);

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dyearList);
        adapter.setDropDownViewResource(R.layout.spinner_bg);
        dyearSpinner.setAdapter(adapter);



        // Selects the year that matches today within the district's own list.
        convertDateToBsAndCompare();


    }

    private void loadRoadCodeFromDyear(final String dYear, final String districtName) {

        roadCodeList.clear();
        database = new InternalDatabase(getApplicationContext());
        // The years come from the first argument and the district name from the second, passed to
        // the database unchanged.
        ArrayList<Road_code_Model> roadCodeModel = database.getRoadCodeFromDyear(dYear,districtName);
        if (roadCodeModel.size() > 0) {
            for (int j = 0; j <roadCodeModel.size() ; j++) {
                String roadCode = roadCodeModel.get(j).getRoad_code();
                roadCodeList.add(roadCode);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, roadCodeList);
        adapter.setDropDownViewResource(R.layout.spinner_bg);
        roadCodeSpinner.setAdapter(adapter);

    }

    private void loadRoadNameFromDyear(final String dYear, final String district) {

        roadNameList.clear();
        database = new InternalDatabase(getApplicationContext());
        // Works like loadRoadCodeFromDyear, but fills the road name list and spinner.
        ArrayList<Road_code_Model> roadNameModel = database.getRoadNameFromDyear(dYear,district);
        if (roadNameModel.size() > 0) {
            for (int j = 0; j <roadNameModel.size() ; j++) {
                String roadName = roadNameModel.get(j).getRoad_name();
                roadNameList.add(roadName);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, roadNameList);
        adapter.setDropDownViewResource(R.layout.spinner_bg);
        roadNameSpinner.setAdapter(adapter);

    }

    /**
     * Checks stop at the first empty field, so hasText is not called on the fields after it.
     */
    private boolean checkValidation() {
        if (!Validation.hasText(projectCodeField)) return false;
        if (!Validation.hasText(projectNameField)) return false;
        if (!Validation.hasText(dateField)) return false;

        return true;

    }

    //  create a new db name from the device id and current time

    public void createDbName()

    {
        // The millisecond timestamp makes the name differ between forms made on the same device.
        // With imei "X", time 123 and dbName "_E", the steps give "123_E" and then "X_123_E"; for
        // "cons", dbName starts empty and the result is "X_123".
        timestamp = (Calendar.getInstance().getTimeInMillis());
        dbName = Long.toString(timestamp) + dbName;
        dbName = imei + "_" + dbName;
        deviceDbName = dbName;

    }

    public void Sqliteconn() {

        if(testDataCheckBox.isChecked()){
            isTestData=true;
        }
        else{
            isTestData=false;
        }

        projectCode = projectCodeField.getText().toString().trim();
        projectName = projectNameField.getText().toString().trim();

        String date = dateField.getText().toString();
        // Uses the one-argument constructor, unlike the two-argument one in onCreate.
        sqliteController = new SqliteController(getApplicationContext());
        model = new Initial_details_Model();
        model.setRoad_code(projectCode);
        model.setDate(date);
        // form_id is built without the project code, so with code "P" it is "X_123_E_1" while
        // the folder, file and extras use "P_X_123_E". A second Save makes the same names again.
        model.setForm_id(deviceDbName + "_" + suffix);
        model.setRoad_name(projectName);
        model.setUsername(username);
        model.setIstestdata(isTestData);

        // The form keeps one header row, however often Save is pressed.
        sqliteController.emptyInitialDetail();
        // If the insert fails, the short-circuit test below skips exportDB. Before that test,
        // dbName is rebuilt from deviceDbName rather than from itself, so each Save yields the
        // same name: project code "P" and "X_123_E" give "P_X_123_E", not a longer chain of
        // prefixes.
        boolean isInserted = sqliteController.addInitialDetails(model);

        //For create new DB
        dbName = projectCode + "_" + deviceDbName;

        //export Existing database for new created DB...
        if (!isInserted || !exportDB()) {

            // The user stays on this screen, and the header row may already be stored if only the
            // copy failed.
            Toast.makeText(this, "Not saved!!!", Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(this, "Data Saved Successfully!!!", Toast.LENGTH_SHORT).show();
            // "cons" opens Observation_List; any other direction opens EventsRecording. Both
            // receive the same extras.
            if (direction.equals("cons")) {

                Intent obs = new Intent(Initial_details.this, Observation_List.class);
                obs.putExtra("road_code", projectCode);
                obs.putExtra("dbname", dbName);
                obs.putExtra("date", date);
                obs.putExtra("status", "new");
                // The uuid extra carries the same value as dbname.
                obs.putExtra("uuid", dbName);

                startActivity(obs);


            } else {
                Intent intent = new Intent(Initial_details.this, EventsRecording.class);
                intent.putExtra("road_code", projectCode);
                intent.putExtra("dbname", dbName);
                intent.putExtra("date", date);
                intent.putExtra("status", "new");
                intent.putExtra("uuid", dbName);
                startActivity(intent);
            }
        }

    }



    /**
     * Copies the app's database file to KURA_CSM/<dbName>/<dbName>.db on external storage. The
     * folder is created first because FileOutputStream does not create parent directories.
     * Returns false when the copy failed.
     */
    private boolean exportDB(){
        File dbFile = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/"+dbName);

        // The return value is not checked; if the folder is missing, the FileOutputStream below
        // throws and exportDB returns false.
        dbFile.mkdirs();

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String currentDBPath = "/data/np.com.softwel.kura_csm/databases/kura_csm_db.db";
        String backUpDBPath = dbName+".db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd+"/KURA_CSM/"+dbName+"/", backUpDBPath);
        // try-with-resources closes both channels whether or not the copy succeeds.
        try (FileChannel source = new FileInputStream(currentDB).getChannel();
             FileChannel destination = new FileOutputStream(backupDB).getChannel()) {
            destination.transferFrom(source, 0, source.size());

        } catch(IOException e) {
            e.printStackTrace();
            // Any I/O failure, including a missing source file, makes Save report "Not saved!!!".
            return false;
        }
        return true;
    }


        @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        getActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Opens Home and finishes this activity, so Back from Home does not return to this form.
        if (id == R.id.action_search) {
            startActivity(new Intent(getApplicationContext(), Home.class));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {

            // Latitude, longitude, accuracy and fix time are kept in the activity's fields; the
            // strings built alongside them are used only within this method.
            latitude = location.getLatitude();
            Double d1 = Double.valueOf(latitude);
            String s1 = d1.toString();

            longitude = location.getLongitude();
            Double d2 = Double.valueOf(longitude);
            String s2 = d2.toString();

            accuracy = location.getAccuracy();
            time = location.getTime();
            Date date = new Date(time);
            String dateString = parseDate(date);

            double acc = location.getAccuracy();
            Double d3 = Double.valueOf(acc);
            String s3 = d3.toString() + " m";

            double alt = location.getAltitude();
            // Rounds the altitude to at most two decimals by formatting and parsing again:
            // 1234.567 becomes "1234.57" and then 1234.57.
            DecimalFormat df = new DecimalFormat("##.##");
            String dx = df.format(alt);
            double dxd = Double.parseDouble(dx);
            d3 = Double.valueOf(dxd);
            String sAlt = d3.toString();

            // A fix with latitude or longitude exactly 0 leaves the progress dialog open.
            if (latitude != 0 && longitude != 0) {

                progressDialog.dismiss();
            }


        }

        public void onProviderEnabled(String s) {
        }

        public void onProviderDisabled(String s) {
            // Disabling a location provider sends the user to the system location settings screen.
            Intent i = new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(i);
        }

        public void onStatusChanged(String s, int i, Bundle b) {
        }
    }

    public String parseDate(Date date) {
        // Locale.US keeps ASCII digits whatever the device locale; unlike the date field, a space
        // separates the date from the time.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        return dateFormat.format(date);
    }

    @Override
    public void onBackPressed() {
        // The first press only shows a hint. The count is not reset after a delay, so the next
        // press, however late, sends the task to the background.
        if (backPressCount == 0){
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount++;}
        else if (backPressCount==1){
            // moveTaskToBack keeps the activity alive rather than finishing it; resetting the
            // count means the next return needs two presses again.
            moveTaskToBack(true);
            backPressCount=0;
        }

    }



}
