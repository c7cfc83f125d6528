/*
 * Home screen of a field-reporting app. New forms and events are allowed only when an account is
 * stored and lookup data has been downloaded; the screen also lets the user pick a saved report
 * folder to edit or upload, and manages the account through the options menu. Reports are folders
 * under appDir. The list dialogs split each folder name on underscores to show a title and a
 * timestamp, and a "U_" prefix marks an uploaded report. An upload copies the report database in
 * and back out, zips the folder, checks connectivity, verifies the account, sends the zip over FTP
 * and calls a sync endpoint, which renames the folder with "U_". The AsyncTask classes share the
 * activity's fields, such as currentReportName, errorMessage, transferComplete and the progress
 * dialogs, so each task must run after the step that sets what it reads.
 */
package np.com.softwel.kura_csm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the home buttons, the report dialogs and every server task. The inner AsyncTask
 * and listener classes read and write its fields directly rather than passing values to each
 * other.
 */
public class Home extends AppCompatActivity {

    /**
     * Service endpoints, all called as GET requests through jsonParser.makeHttpRequest: url_cons
     * by GetObservationList, url_getRegistrationInfo by GetRegistrationDetail and GetUserDetail,
     * url_getRoadCode by GetRoadCode, url_getDistrict by GetAbbrDistrict, and url_call_api by
     * CallApi after the FTP upload.
     */
    private static final String url_cons="http://sync.example/csm/service/check_type_sync";
    private static final String url_getRegistrationInfo="http://sync.example/csm/service/check_user";
    /**
     * Request code for the phone-state request. onRequestPermissionsResult reacts only to this
     * code; every other permission request in the class uses code 1, and its result is not
     * handled.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
    private static final String url_getRoadCode = "http://sync.example/csm/service/get_roadcode";
    private static final String url_getDistrict = "http://sync.example/csm/service/get_snrtp_districts";
    private static final String url_call_api = "http://sync.example/csm/service/sync_api";


    /**
     * The activity itself, captured when the object is built, so inner classes and dialog builders
     * can use it. It is the same object as Home.this.
     */
    final Context context=this;
    String userName,password,imei;
    EditText usernameInput,passwordInput;
    Button newFormButton,editButton,syncToButton,syncFromButton,mapButton,newEventButton;
    View uploadProgressView,editProgressView;
    Spinner reportSpinner;
    SqliteController sqliteController;
    InternalDatabase internalDatabase;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    /**
     * filesList is filled by getListOfFiles and getListOfFiles2 and is never cleared by them.
     * folderList is refilled by listOfFolders, newest directory first. spinnerItems holds the
     * names that loadSpinnerData offers.
     */
    List<String> filesList = new ArrayList<>();
    List<String> folderList = new ArrayList<>();
    ArrayList<String> spinnerItems = new ArrayList<>();
    ListviewAdapter1 notUploadedAdapter;
    ListviewAdapter2 uploadedAdapter;
    /**
     * Folder name of the report being edited or uploaded, set by a list click or a spinner choice.
     * importDBFromSdCard, exportDB, the zip and FTP steps, CallApi and the rename logic all build
     * paths from it, so it must be set before any of them run.
     */
    String currentReportName;


    public static final int  progress_bar_type =0;
    /**
     * Kept as fields so that one task can open a dialog and a later task in the chain can relabel
     * or dismiss it. pDialog is opened by CheckConnectivity and CheckConnectivity5, dialogue_check
     * by CheckConnectivity2, pDialog_Ftp by UploadFile and dialog_call_api by CallApi.
     */
    private ProgressDialog dialog_call_api;
    private ProgressDialog dialogue_check;
    private ProgressDialog dialogue_check_2;
    private ProgressDialog pDialog;
    private ProgressDialog pDialog2;
    private ProgressDialog pDialog_Ftp;
    private ProgressDialog pDialog_update;

    /**
     * Shared by the server tasks: a failing doInBackground writes its reason here, and the
     * matching onPostExecute shows it in a toast.
     */
    String errorMessage="";
    int responseCode=0;
    ProgressDialog uploadDialog=null;
    ProgressDialog syncDialog=null;
    ProgressDialog fileDialog=null;
    /**
     * Paths used by move and move2. externalDir and backupDir start at the external storage root,
     * and those methods overwrite them on every call.
     */
    File sourceFile;
    File externalDir=Environment.getExternalStorageDirectory();
    File backupDir= Environment.getExternalStorageDirectory();
    File destinationFile;
    /**
     * Each connectivity task sets this to 1 on success and tests it immediately afterwards.
     * Nothing here sets it back to 0.
     */
    int connectedState=0;
    int uploadSucceeded=0;
    /**
     * Set by sendfile and sendfile2 just before their upload threads start. uploadFile(String)
     * posts to serviceUrl.
     */
    String serviceUrl=null;
    String imageUploadUrl=null;
    JSONParser jsonParser = new JSONParser();
    String lineText="";
    String versionText;
    int serverVersion;
    /**
     * versionCode is compared with the number read from the server's version file in
     * CheckConnectivity4. appVersion, assigned in onCreate, is compared with the app_version field
     * returned by the user-check service.
     */
    int versionCode=6;
    UpdateApp updateApp;
    int latestAppVersion;
    int appVersion;
    StringBuilder versionBuilder;
    /**
     * Root of all report folders, ending in a slash. appDir+name is a report folder, and
     * appDir+name+".zip" is the archive beside it that UploadFile sends.
     */
    String appDir=Environment.getExternalStorageDirectory()+"/KURA_CSM/";
    List<File> fileList = new ArrayList<>();
    /**
     * Result of NewZipManager.isValid for the latest archive. It is read only when zipResult is 1.
     */
    boolean zipValid;
    /**
     * Set to 1 by an FTP listener's completed() callback and reset to 0 before each transfer.
     * UploadFile and UploadImage read it in onPostExecute to choose between the next step and the
     * failure dialog.
     */
    int transferComplete=0;
    /**
     * Return value of NewZipManager.zipFile from the latest attempt. Because it is a field, it
     * keeps its old value when a later attempt skips zipping.
     */
    int zipResult=0;
    /**
     * Local copy of the flag_synced preference read by the new-form and new-event buttons; 1 means
     * GetObservationList last finished successfully.
     */
    int syncedFlag=0;



    /**
     * 0 before the first back press and 1 after it; onBackPressed alternates between the two.
     */
    int backPressCount = 0;

    /**
     * Sets the layout, relaxes the thread policy, asks for permissions, reads the device id and
     * wires the six home buttons to their flows.
     */
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // permitAll allows network and disk work on the UI thread. CheckConnectivity4 reads the
        // version file in onPostExecute, and UploadImage runs its FTP transfer through
        // runOnUiThread; both depend on this policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // GetRegistrationDetail and GetUserDetail show an update warning whenever the server's
        // app_version is greater than this number.
        appVersion=1;//Kindly Put App Version in Integer
        // Each call checks one permission and, if it is missing, issues its own request with code
        // 1. The boolean results are ignored, so the screen is built whether or not the
        // permissions are granted.
        permissions();
        permissionsAudio();
        permissionsCamera();
        permissionsExternal();
        permissionsLocation();
        permissionsLocation2();
        permissionsNetwork();
        permissionsReadext();
        permissionsWifi();
        // Both database helpers are created before any button can start a task that writes through
        // internalDatabase.
        internalDatabase = new InternalDatabase(context);
        sqliteController = new SqliteController(getApplicationContext());
        // If the phone-state permission is missing it is requested here, and the id is stored
        // later from onRequestPermissionsResult. Otherwise the id is read and stored at once.
        loadIMEI();
        newFormButton = (Button) findViewById(R.id.new_form);
        newFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Two conditions must hold: a non-empty stored username and flag_synced equal to
                // 1. Without a username the "Account Not Set" dialog appears; without a completed
                // sync a warning appears instead of the form.
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                if (!preferences.getString("username", "").equals("")) {

                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    syncedFlag = preferences.getInt("flag_synced", 0);
                    if(syncedFlag==1){
                        Intent Ii;
                        Ii=new Intent(Home.this,Initial_details.class);
                        // The direction extra tells Initial_details which flow to open: "cons"
                        // here, and "event" from the new-event button.
                        Ii.putExtra("direction","cons");
                        startActivity(Ii);
                    }else {
                        AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
                        alertDialogue.setTitle("Warning!!!");
                        alertDialogue.setMessage("You have not Synced from server.");
                        alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        });alertDialogue.show();
                    }

                } else {
                    notset();
                }
            }
        });

        newEventButton = (Button) findViewById(R.id.new_event);
        newEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent Ii;
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Same gate as the new-form button: a stored username and flag_synced of 1. Only
                // the direction extra passed to Initial_details differs.
                if (!preferences.getString("username", "").equals("")) {

                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    syncedFlag = preferences.getInt("flag_synced", 0);
                    if(syncedFlag==1) {
                        Ii = new Intent(Home.this, Initial_details.class);
                        Ii.putExtra("direction", "event");
                        startActivity(Ii);
                    }else {
                        AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
                        alertDialogue.setTitle("Warning!!!");
                        alertDialogue.setMessage("You have not Synced from server.");
                        alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });alertDialogue.show();
                    }

                } else {
                    notset();
                }

            }
        });


        editProgressView= findViewById(R.id.pb_edit);
        editButton = (Button) findViewById(R.id.edit_form);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress view takes the edit button's place until a row is clicked or the
                // dialog is closed. tabForEdit's listeners call showEditProgress(false) to bring
                // the button back.
                showEditProgress(true);
                // runOnUiThread, called from a click handler that is already on the UI thread,
                // runs tabForEdit immediately rather than queueing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabForEdit();

                    }
                });
            }
        });

        uploadProgressView = findViewById(R.id.pb_upload);
        syncToButton = (Button) findViewById(R.id.sync_to);
        syncToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                userName=preferences.getString("username","");
                // An upload needs a stored username. CheckConnectivity reloads both userName and
                // password from preferences before the server check, so this copy is only used for
                // the test.
                if (!userName.equals("")) {
                    showUploadProgress(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        tabForSync();
                        }
                    });

                } else {
                    notset();
                }
            }

        });

        syncFromButton = (Button) findViewById(R.id.sync_from);
        syncFromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The user confirms first. The account is checked only after OK, and only with
                    // a stored username does the download chain start: CheckConnectivity2, then
                    // GetObservationList.
                    AlertDialog.Builder alertDialogue = new AlertDialog.Builder(Home.this);
                    alertDialogue.setTitle("Alert!!!");
                    alertDialogue.setMessage("Are you sure you want to Sync?? It may take some time.");
                    alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            if (!preferences.getString("username", "").equals("")) {
                            //Checking Internet Connection
                            new CheckConnectivity2().execute();

                            } else {
                                notset();
                            }

                        }
                    });
                    alertDialogue.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogue.show();

            }
        });

        mapButton = (Button) findViewById(R.id.map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent Ii;
                Ii=new Intent(Home.this,Google_Map.class);
                startActivity(Ii);
            }
        });

    }

    /**
     * Swaps the edit button and its progress view. true shows the progress view and makes the
     * button invisible while keeping its space; false does the reverse.
     */
    private void showEditProgress(final boolean show) {
        editProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        editButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }
    /**
     * Same swap for the sync-to button and its progress view.
     */
    private void showUploadProgress(final boolean show) {
        uploadProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        syncToButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }



    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is held or the platform is older than API 23, which
     * has no runtime permissions. Otherwise it starts a request with code 1 and returns false
     * without waiting for the answer. Each permissions* method below follows this pattern for one
     * permission.
     */
    public boolean permissions(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsCamera(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsExternal(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsLocation(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsLocation2(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsNetwork(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_NETWORK_STATE},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsReadext(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsInternet(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.INTERNET)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.INTERNET},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsWifi(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_WIFI_STATE},1);
                return false;
            }
        }else{
            return true;
        }
    }
    public boolean permissionsAudio(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED){
                return true;
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},1);
                return false;
            }
        }else{
            return true;
        }
    }

    /**
     * Ensures the device id is stored. With READ_PHONE_STATE already granted it is read now;
     * otherwise a request goes out, and the id is read when the grant arrives.
     */
    public void loadIMEI() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestReadPhoneStatePermission();
        } else {
            doPermissionGrantedStuffs();
        }
    }

    /**
     * Both branches send the same request with MY_PERMISSIONS_REQUEST_READ_PHONE_STATE, so the
     * answer always reaches onRequestPermissionsResult with that code.
     */
    private void requestReadPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }
    }

    /**
     * Handles only the phone-state request: a single granted result calls
     * doPermissionGrantedStuffs. Any other code, including code 1 from the permissions* methods,
     * is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == MY_PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doPermissionGrantedStuffs();
            } else {
                Log.i("LOG", "Permission not granted.");
            }
        }
    }

    /**
     * Uses Build.SERIAL when getDeviceId returns null and stores the chosen id under the
     * preference key "imie" with apply. Code that reads it must use that exact key.
     */
    public void doPermissionGrantedStuffs() {
        TelephonyManager tManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Checked again because getDeviceId needs READ_PHONE_STATE. Without the permission the
        // method returns before it touches preferences.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String uid = tManager.getDeviceId();
        if(uid==null){
            imei= Build.SERIAL;
        }else{
            imei=uid;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor=preferences.edit();
        preferencesEditor.putString("imie",imei);
        preferencesEditor.apply();
    }

    /**
     * Spinner-based version of the edit flow. loadSpinnerData fills reportSpinner from the report
     * folders; Edit/Update then copies the chosen report's database over the working database and
     * opens Initial_details_edit with the folder name.
     */
    public void forEdit(){
        LayoutInflater layoutInflater=LayoutInflater.from(context);
        View forEdit=layoutInflater.inflate(R.layout.for_edit,null);
        AlertDialog.Builder alertDialogueBuilder=new AlertDialog.Builder(context);
        alertDialogueBuilder.setView(forEdit);
        reportSpinner=(Spinner)forEdit.findViewById(R.id.report);
        loadSpinnerData();
        alertDialogueBuilder.setCancelable(false).setPositiveButton("Edit/Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getSelectedItem returns null when the spinner is empty, so this step needs at
                // least one report folder whose name has 30 or more characters.
                currentReportName=reportSpinner.getSelectedItem().toString();
                // The report database must be loaded into the working database before the editor
                // opens. If the copy fails, a toast is shown and the editor is not started.
                if(!importDBFromSdCard()){
                    Toast.makeText(Home.this,"Could not load the report",Toast.LENGTH_LONG).show();
                    return;
                }
                Intent Ii;
                Ii=new Intent(Home.this,Initial_details_edit.class);
                Ii.putExtra("dbname",currentReportName);
                startActivity(Ii);
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog=alertDialogueBuilder.create();
        alertDialog.show();
    }
    /**
     * Shows both report lists as tabs inside one dialog. "Not Uploaded" and "Uploaded" come from
     * tabLoadListViewData; clicking a row records which report to edit, and Edit loads it the same
     * way as forEdit.
     */
    public void tabForEdit(){
        LayoutInflater layoutInflater=LayoutInflater.from(context);
        // TabHost.setup needs a LocalActivityManager before tabs can be added. A new manager is
        // created each time the dialog opens.
        LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);
        View tabForEdit=layoutInflater.inflate(R.layout.tab_layout_for_sync,null);
        AlertDialog.Builder alertDialogueBuilder=new AlertDialog.Builder(context);
        alertDialogueBuilder.setView(tabForEdit);
        reportListView = (ListView) tabForEdit.findViewById(R.id.tab_report_listview);
        uploadedListView=(ListView) tabForEdit.findViewById(R.id.u_tab_report_listview);
        LinearLayout note=(LinearLayout)tabForEdit.findViewById(R.id.ll_note);
        // The note panel is hidden in the edit dialog. tabForSync inflates the same layout and
        // leaves the panel visible.
        note.setVisibility(View.GONE);
        // Reset every time the dialog opens, so Edit shows a warning until a row has been clicked
        // in this dialog.
        selectionState=0;
        tabLoadListViewData();
        // The adapters are stored in the notUploadedAdapter and uploadedAdapter fields. They wrap
        // the lists that tabLoadListViewData has just built.
        notUploadedAdapter = new ListviewAdapter1(this, notUploadedReports);
        reportListView.setAdapter(notUploadedAdapter);
        uploadedAdapter = new ListviewAdapter2(this, uploadedReports);
        uploadedListView.setAdapter(uploadedAdapter);
        reportTabHost = (TabHost) tabForEdit.findViewById(R.id.report_tabhost);
        reportTabHost.setup(mLocalActivityManager);

        TabHost.TabSpec tabSpec1 = reportTabHost.newTabSpec("Not Uploaded");
        tabSpec1.setContent(R.id.tab_report_listview);
        tabSpec1.setIndicator("Not Uploaded");
        reportTabHost.addTab(tabSpec1);

        TabHost.TabSpec tabSpec2 = reportTabHost.newTabSpec("Uploaded");
        tabSpec2.setContent(R.id.u_tab_report_listview);
        tabSpec2.setIndicator("Uploaded");
        reportTabHost.addTab(tabSpec2);

        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEditProgress(false);
                TextView reportNameTv = (TextView) view.findViewById(R.id.report_name);
                TextView backupReportNameTv=(TextView)view.findViewById(R.id.backup_report_name);
                // The visible text is only the first underscore-separated part of the name. The
                // hidden backup_report_name view holds the full folder name, which path building
                // needs, so currentReportName is taken from it.
                selectedReportName = reportNameTv.getText().toString();
                currentReportName=backupReportNameTv.getText().toString();
                selectionState=1;
            }
        });
        uploadedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEditProgress(false);
                TextView reportNameTv = (TextView) view.findViewById(R.id.report_name);
                TextView backupReportNameTv=(TextView)view.findViewById(R.id.backup_report_name);
                selectedReportName = reportNameTv.getText().toString();
                currentReportName=backupReportNameTv.getText().toString();
                selectionState=1;
            }
        });
        alertDialogueBuilder.setCancelable(false).setPositiveButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEditProgress(false);
                // 0 means no row has been clicked since this dialog opened; only then is the
                // warning shown. With 1, the clicked report is loaded.
                if (selectionState==0){
                    AlertDialog.Builder alertDialogueBuilder2=new AlertDialog.Builder(Home.this);
                    alertDialogueBuilder2.setTitle("Warning!!!!");
                    alertDialogueBuilder2.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialogueBuilder2.setMessage("No report selected. Please select a report.");
                    alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogueBuilder2.show();
                }else if(selectionState==1){
                    // Copies the chosen report's database over the working database.
                    // Initial_details_edit receives the full folder name as dbname.
                    if(!importDBFromSdCard()){
                        Toast.makeText(Home.this,"Could not load the report",Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent Ii;
                    Ii=new Intent(Home.this,Initial_details_edit.class);
                    Ii.putExtra("dbname",currentReportName);
                    startActivity(Ii);

                }

            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showEditProgress(false);
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog=alertDialogueBuilder.create();
        alertDialog.show();
    }
    /**
     * Spinner-based version of the upload flow. After a report is chosen, the steps match
     * tabForSync's confirmation handler.
     */
    public void forSync(){
        LayoutInflater layoutInflater=LayoutInflater.from(context);
        View forSync=layoutInflater.inflate(R.layout.for_sync,null);
        AlertDialog.Builder alertDialogueBuilder=new AlertDialog.Builder(context);
        alertDialogueBuilder.setView(forSync);
        reportSpinner=(Spinner)forSync.findViewById(R.id.report);
        loadSpinnerData();
        alertDialogueBuilder.setCancelable(false).setPositiveButton("Sync", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            currentReportName=reportSpinner.getSelectedItem().toString();
                // Zipping runs only when the report folder exists. Otherwise zipResult and
                // zipValid keep the values from an earlier attempt, and those values decide the
                // branch below.
                File mfile = new File(appDir+currentReportName);
                if(mfile.exists()){
                    if(!importDBFromSdCard()){
                        imageUploadFail();
                        return;
                    }
                    // Writes the working database back into the folder as <currentReportName>.db,
                    // so the archive built next contains that file.
                    exportDB();
                    NewZipManager zipManager=new NewZipManager();
                    try {
                        zipResult = zipManager.zipFile(appDir+currentReportName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Validity is checked only when zipFile returned 1, and a corrupt archive
                    // stops the upload with an error dialog. A result of 0 still goes on to the
                    // connectivity check.
                    if(zipResult==1){
                        String zip_name=appDir+currentReportName+".zip";
                        zipValid=zipManager.isValid(zip_name);
                    }
                }
                if(zipResult==1){
                    if(!zipValid){
                        AlertDialog.Builder errorDialogue=new AlertDialog.Builder(Home.this);
                        errorDialogue.setTitle("Error!!!");
                        errorDialogue.setMessage("Zip file is corrupted, Please try to sync again");
                        errorDialogue.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        errorDialogue.show();
                    }else {
                        Log.d("Home","Zipped Successfully");
                       //Checking Internet Connection
                        new CheckConnectivity().execute();
                    }
                }else if(zipResult==0){
                    //Checking Internet Connection
                    new CheckConnectivity().execute();
                }
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog=alertDialogueBuilder.create();
        alertDialog.show();
    }
    /**
     * Upload dialog with the same two tabs as tabForEdit. A row click selects a report; Sync asks
     * for confirmation, refreshes the report's database file, zips and checks the folder, then
     * starts CheckConnectivity, which leads to the account check, the FTP transfer and CallApi.
     */
    public void tabForSync(){
        LayoutInflater layoutInflater=LayoutInflater.from(context);
        LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);
        View tabForSync=layoutInflater.inflate(R.layout.tab_layout_for_sync,null);
        AlertDialog.Builder alertDialogueBuilder=new AlertDialog.Builder(context);
        alertDialogueBuilder.setView(tabForSync);
        reportListView = (ListView) tabForSync.findViewById(R.id.tab_report_listview);
        uploadedListView=(ListView) tabForSync.findViewById(R.id.u_tab_report_listview);
        // Unlike the edit lists, names ending in "E" are kept, so every long report folder can be
        // uploaded.
        tabLoadListViewDataForUpload();
        // These adapters are local variables that shadow the notUploadedAdapter and
        // uploadedAdapter fields. The fields keep whatever tabForEdit last assigned.
        ListviewAdapter1 notUploadedAdapter = new ListviewAdapter1(this, notUploadedReports);
        reportListView.setAdapter(notUploadedAdapter);
        ListviewAdapter2 uploadedAdapter = new ListviewAdapter2(this, uploadedReports);
        uploadedListView.setAdapter(uploadedAdapter);
        selectionState=0;
        reportTabHost = (TabHost) tabForSync.findViewById(R.id.report_tabhost);
        reportTabHost.setup(mLocalActivityManager);
        reportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showUploadProgress(false);
                TextView reportNameTv = (TextView) view.findViewById(R.id.report_name);
                TextView backupReportNameTv=(TextView)view.findViewById(R.id.backup_report_name);
                selectedReportName = reportNameTv.getText().toString();
                currentReportName=backupReportNameTv.getText().toString();
                selectionState=1;
            }
        });
        uploadedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showUploadProgress(false);
                TextView reportNameTv = (TextView) view.findViewById(R.id.report_name);
                TextView backupReportNameTv=(TextView)view.findViewById(R.id.backup_report_name);
                selectedReportName = reportNameTv.getText().toString();
                currentReportName=backupReportNameTv.getText().toString();
                selectionState=1;
            }
        });

        TabHost.TabSpec tabSpec1 = reportTabHost.newTabSpec("Not Uploaded");
        tabSpec1.setContent(R.id.tab_report_listview);
        tabSpec1.setIndicator("Not Uploaded");
        reportTabHost.addTab(tabSpec1);

        TabHost.TabSpec tabSpec2 = reportTabHost.newTabSpec("Uploaded");
        tabSpec2.setContent(R.id.u_tab_report_listview);
        tabSpec2.setIndicator("Uploaded");
        reportTabHost.addTab(tabSpec2);

        alertDialogueBuilder.setCancelable(false).setPositiveButton("Sync", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The outer Sync button only opens a second confirmation. The selection check and
                // all file work run when that confirmation's OK is pressed.
                showUploadProgress(false);
                AlertDialog.Builder alertDialogue = new AlertDialog.Builder(Home.this);
                alertDialogue.setTitle("Alert!!!");
                alertDialogue.setMessage("Are you sure you want to Upload?");
                alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectionState==0){
                            AlertDialog.Builder alertDialogueBuilder2=new AlertDialog.Builder(Home.this);
                            alertDialogueBuilder2.setTitle("Warning!!!!");
                            alertDialogueBuilder2.setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialogueBuilder2.setMessage("No report selected. Please select a report.");
                            alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialogueBuilder2.show();
                        }else if(selectionState==1){
                            // The report's database is copied into the working database and then
                            // written back to the folder as <currentReportName>.db. Example: for
                            // "U_A_B_123" whose file is still A_B_123.db, the import reads
                            // A_B_123.db and the export writes U_A_B_123.db beside it before
                            // zipping.
                            if(!importDBFromSdCard()){
                                imageUploadFail();
                                return;
                            }
                            exportDB();
                            File mFile = new File(appDir+currentReportName);
                            if(mFile.exists()){
                                NewZipManager zipManager=new NewZipManager();
                                try {
                                    // zipFile is given the folder path. The archive is then
                                    // checked at the same path plus ".zip", which is the file
                                    // UploadFile sends.
                                    zipResult = zipManager.zipFile(appDir+currentReportName);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if(zipResult==1){
                                    String zip_name=appDir+currentReportName+".zip";
                                    zipValid=zipManager.isValid(zip_name);
                                }
                            }
                            if(zipResult==1){
                                if(!zipValid){
                                    AlertDialog.Builder errorDialogue=new AlertDialog.Builder(Home.this);
                                    errorDialogue.setTitle("Error!!!");
                                    errorDialogue.setMessage("Zip file is corrupted, Please try to sync again");
                                    errorDialogue.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                                    errorDialogue.show();
                                }else {
                                    Log.d("Home","Zipped Successfully");
                                    // A valid archive leads to CheckConnectivity. Its success
                                    // starts GetRegistrationDetail, and from there the FTP upload.
                                    new CheckConnectivity().execute();
                                }
                            }else if(zipResult==0){
                                //Checking Internet Connection
                                new CheckConnectivity().execute();
                            }
                        }
                    }
                });
                alertDialogue.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialogue.show();

            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showUploadProgress(false);
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog=alertDialogueBuilder.create();
        alertDialog.show();
    }

    /**
     * State shared by the tab dialogs: the list views and tab host of the dialog opened last, the
     * display name of the clicked row, the two report lists built by the tabLoad methods, and
     * selectionState (0 = no row clicked, 1 = a row clicked).
     */
    ListView reportListView;
    TabHost reportTabHost;
    String selectedReportName;
    ArrayList<ReportListviewModel> notUploadedReports;
    ArrayList<ReportListviewModel> uploadedReports;
    int selectionState;
    ListView uploadedListView;
    /**
     * Rebuilds both report lists from listOfFolders, newest folder first. Only names longer than
     * 30 characters that do not end in "E" are kept. A "U_" prefix sends a name to uploadedReports
     * and anything else to notUploadedReports. Example: a 35-character name starting "U_" goes to
     * the uploaded list; the same name ending in "E" is skipped.
     */
    public void tabLoadListViewData() {
        notUploadedReports = new ArrayList<>();
        uploadedReports = new ArrayList<>();
        notUploadedReports.clear();
        uploadedReports.clear();

        listOfFolders();
        // listOfFolders fills folderList itself and never returns null. If the KURA_CSM directory
        // is absent, both lists stay empty.
        if(folderList!=null) {
            for (int i = 0; i < folderList.size(); i++) {
                String report_name = folderList.get(i);
                int len = report_name.length();
                // Short folder names are left out here. Only names of 31 or more characters reach
                // substring(0, 2) below, so the substring is always in range.
                if(len>30){
                    if(!report_name.substring(len-1).equals("E")){
                        ReportListviewModel reportListviewModel = new ReportListviewModel();
                        reportListviewModel.setReport_name(report_name);
                        String a = report_name.substring(0, 2);
                        if (a.equals("U_")) {
                            uploadedReports.add(reportListviewModel);
                        } else if (!a.equals("U_")) {
                            notUploadedReports.add(reportListviewModel);
                        }
                    }
                }
            }
        }
    }


    /**
     * Same as tabLoadListViewData but without the "E" filter, so the upload dialog lists every
     * folder name longer than 30 characters.
     */
    public void tabLoadListViewDataForUpload() {
        notUploadedReports = new ArrayList<>();
        uploadedReports = new ArrayList<>();
        notUploadedReports.clear();
        uploadedReports.clear();

        listOfFolders();
        if(folderList!=null) {
            for (int i = 0; i < folderList.size(); i++) {
                String report_name = folderList.get(i);
                int len = report_name.length();
                if(len>30){
                        ReportListviewModel reportListviewModel = new ReportListviewModel();
                        reportListviewModel.setReport_name(report_name);
                        String a = report_name.substring(0, 2);
                        if (a.equals("U_")) {
                            uploadedReports.add(reportListviewModel);
                        } else if (!a.equals("U_")) {
                            notUploadedReports.add(reportListviewModel);
                        }
                }
            }
        }
    }




    /**
     * First step after zipping. It runs a connectivity probe in the background while pDialog is
     * shown. On success the stored credentials are loaded and GetRegistrationDetail starts; on
     * failure a "No Internet Connection" alert appears.
     */
    class CheckConnectivity extends AsyncTask<String,String,Boolean> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pDialog=new ProgressDialog(Home.this);
            pDialog.setMessage("Checking Internet Connection.....");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        /**
         * Walks every network the ConnectivityManager reports. For a connected WIFI or MOBILE
         * network it requests a fixed public web page and returns true on HTTP 200. If that throws
         * or gets another code, it tries isOnline's ping. It returns false only after every
         * network has failed both probes.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean connected = false;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            for (NetworkInfo net : netInfo) {

                if(net.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (net != null && net.isConnected()) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            // A connect timeout of 0 means no timeout. The background thread waits
                            // for as long as the connection attempt takes.
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Runs only when the web request did not return 200; a successful ping
                        // also counts as connected.
                        if(isOnline()){
                            return new Boolean(true);
                        }

                    }
                }
                if(net.getTypeName().equalsIgnoreCase("MOBILE")) {

                    if ((net.getTypeName().equalsIgnoreCase("MOBILE"))
                            && (net != null && net.isConnected())) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return new Boolean(true);
                        }

                    }
                }
            }

            return connected;
        }
        /**
         * On true the dialog closes and the chain continues. userName and password are reloaded
         * from preferences because GetRegistrationDetail sends these fields.
         */
        protected void onPostExecute(Boolean b){
            super.onPostExecute(b);
            if(b){
                pDialog.dismiss();
                connectedState=1;
                if(connectedState==1){
                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    userName=preferences.getString("username","");
                    password=preferences.getString("password","");
                    new GetRegistrationDetail().execute();
                }
            }else{
                pDialog.dismiss();
                connectivityMessage2();
            }

        }
        private void connectivityMessage2(){
            AlertDialog.Builder alertDialogueBuilder2=new AlertDialog.Builder(Home.this);
            alertDialogueBuilder2.setTitle("Error!!!");
            alertDialogueBuilder2.setMessage("No Internet Connection!!");
            alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogueBuilder2.show();

        }
    }


    /**
     * Connectivity probe for the account dialog, with the same checks as CheckConnectivity.
     * pDialog stays open on success, and GetUserDetail dismisses it in every branch, so the two
     * tasks must run in this order.
     */
    class CheckConnectivity5 extends AsyncTask<String,String,Boolean> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            pDialog=new ProgressDialog(Home.this);
            pDialog.setMessage("Checking User.....");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean connected = false;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            for (NetworkInfo net : netInfo) {

                if(net.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (net != null && net.isConnected()) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(isOnline()){
                            return new Boolean(true);
                        }

                    }
                }
                if(net.getTypeName().equalsIgnoreCase("MOBILE")) {

                    if ((net.getTypeName().equalsIgnoreCase("MOBILE"))
                            && (net != null && net.isConnected())) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return new Boolean(true);
                        }

                    }
                }
            }

            return connected;
        }

        protected void onPostExecute(Boolean b){
            super.onPostExecute(b);
            if(b){

                connectedState=1;
                if(connectedState==1){
                    new GetUserDetail().execute();
                }
            }else{
                pDialog.dismiss();
                connectivityMessage2();
            }

        }
        private void connectivityMessage2(){
            AlertDialog.Builder alertDialogueBuilder2=new AlertDialog.Builder(Home.this);
            alertDialogueBuilder2.setTitle("Error!!!");
            alertDialogueBuilder2.setMessage("No Internet Connection!!");
            alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogueBuilder2.show();

        }
    }

    /**
     * Probe for the download flow. dialogue_check is created here and stays open on success.
     * GetObservationList, GetRoadCode and GetAbbrDistrict relabel and dismiss it, so they must
     * start only after this task has created it.
     */
    class CheckConnectivity2 extends AsyncTask<String,String,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogue_check = new ProgressDialog(Home.this);
            dialogue_check.setMessage("Checking Internet.....");
            dialogue_check.setIndeterminate(false);
            dialogue_check.setCancelable(false);
            dialogue_check.show();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean connected = false;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            for (NetworkInfo net : netInfo) {

                if(net.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (net != null && net.isConnected()) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(isOnline()){
                            return new Boolean(true);
                        }

                    }
                }
                if(net.getTypeName().equalsIgnoreCase("MOBILE")) {

                    if ((net.getTypeName().equalsIgnoreCase("MOBILE"))
                            && (net != null && net.isConnected())) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return new Boolean(true);
                        }

                    }
                }
            }

            return connected;
        }

        /**
         * On success the dialog is left showing for GetObservationList, which changes its message
         * and dismisses it once the download ends. On failure it is dismissed here.
         */
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {

                connectedState = 1;
                if (connectedState == 1)  {
                    new GetObservationList().execute();
                }

            }else {
                dialogue_check.dismiss();
                connectivityMessage2();

            }
        }
        private void connectivityMessage2(){
            AlertDialog.Builder alertDialogueBuilder2=new AlertDialog.Builder(Home.this);
            alertDialogueBuilder2.setTitle("Error!!!");
            alertDialogueBuilder2.setMessage("No Internet Connection!!");
            alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogueBuilder2.show();

        }
    }

    /**
     * Connectivity probe followed by an update check while pDialog_update is shown. The version
     * file is read in onPostExecute.
     */
    class CheckConnectivity4 extends AsyncTask<String,String,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog_update = new ProgressDialog(Home.this);
            pDialog_update.setMessage("Updating Application.....");
            pDialog_update.setIndeterminate(false);
            pDialog_update.setCancelable(false);
            pDialog_update.show();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean connected = false;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            for (NetworkInfo net : netInfo) {

                if(net.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (net != null && net.isConnected()) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(isOnline()){
                            return new Boolean(true);
                        }

                    }
                }
                if(net.getTypeName().equalsIgnoreCase("MOBILE")) {

                    if ((net.getTypeName().equalsIgnoreCase("MOBILE"))
                            && (net != null && net.isConnected())) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return new Boolean(true);
                        }

                    }
                }
            }

            return connected;
        }

        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (b) {

                connectedState = 1;
                if (connectedState == 1)  {
                    // This read runs in onPostExecute on the UI thread, which the permitAll policy
                    // from onCreate allows. Each line is appended and the whole text so far is
                    // parsed as an integer. A one-line file "7" gives serverVersion 7; a second
                    // line "2" would make it parse "72".
                    try{
                        URL url = new URL("http://media.example/csm/app_update/version.txt");
                        versionBuilder = new StringBuilder();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                        while((lineText=reader.readLine())!=null){
                            versionBuilder.append(lineText);
                            versionText=versionBuilder.toString();
                            serverVersion=Integer.parseInt(versionText);
                        }
                        reader.close();
                    }catch (MalformedURLException e){
                    }catch (IOException e){
                    }
                    // An IOException leaves serverVersion at its earlier value, 0 at first. Any
                    // difference from versionCode, lower or higher, starts UpdateApp with the
                    // package address; equal values only show a toast.
                    if(serverVersion!=versionCode){
                        updateApp=new UpdateApp();
                        updateApp.setContext(getApplicationContext());
                        updateApp.execute("http://media.example/csm/app_update/KURA_CSM.apk");
                    }else {
                        Toast.makeText(Home.this,"No Update Available",Toast.LENGTH_LONG).show();
                    }

                }

            }else {
                pDialog_update.dismiss();
                connectivityMessage2();
            }
        }
        private void connectivityMessage2() {
            AlertDialog.Builder alertDialogueBuilder2 = new AlertDialog.Builder(Home.this);
            alertDialogueBuilder2.setTitle("Error!!!");
            alertDialogueBuilder2.setMessage("No Internet Connection!!");
            alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogueBuilder2.show();

        }
    }

    /**
     * Connectivity probe that only shows and dismisses dialogue_check_2. Nothing further starts on
     * success.
     */
    class CheckConnectivity3 extends AsyncTask<String,String,Boolean> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            dialogue_check_2=new ProgressDialog(Home.this);
            dialogue_check_2.setMessage("Synchronizing Data.....");
            dialogue_check_2.setIndeterminate(false);
            dialogue_check_2.setCancelable(false);
            dialogue_check_2.show();


        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean connected = false;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
            for (NetworkInfo net : netInfo) {

                if(net.getTypeName().equalsIgnoreCase("WIFI")) {
                    if (net != null && net.isConnected()) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if(isOnline()){
                            return new Boolean(true);
                        }

                    }
                }
                if(net.getTypeName().equalsIgnoreCase("MOBILE")) {

                    if ((net.getTypeName().equalsIgnoreCase("MOBILE"))
                            && (net != null && net.isConnected())) {
                        try {
                            HttpURLConnection urlc = (HttpURLConnection) (new URL("http://www.google.com.np").openConnection());
                            urlc.setConnectTimeout(0);
                            urlc.connect();
                            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                return new Boolean(true);
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return new Boolean(true);
                        }

                    }
                }
            }

            return connected;
        }
        protected void onPostExecute(Boolean b){
            super.onPostExecute(b);
            if(b){

                dialogue_check_2.dismiss();
                connectedState=1;
                if(connectedState==1){

                }
            }else{
                dialogue_check_2.dismiss();
                connectivityMessage2();
            }

        }
        private void connectivityMessage2(){
            AlertDialog.Builder alertDialogueBuilder2=new AlertDialog.Builder(Home.this);
            alertDialogueBuilder2.setTitle("Error!!!");
            alertDialogueBuilder2.setMessage("No Internet Connection!!");
            alertDialogueBuilder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialogueBuilder2.show();

        }
    }



    /**
     * Account check before the FTP upload. The request runs in the background, but the JSON is
     * handled in a runnable posted to the UI thread, because the branches show dialogs and start
     * UploadFile. onPostExecute therefore has nothing to do.
     */
    class GetRegistrationDetail extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            List<NameValuePair> params=new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email",userName));
            params.add(new BasicNameValuePair("password",password));
            // Sends the email and password values that CheckConnectivity.onPostExecute loaded from
            // preferences.
            final JSONObject json= jsonParser.makeHttpRequest(url_getRegistrationInfo,"GET",params);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try{
                        if(json!=null){
                            Log.d("Single Record Details",json.toString());
                            int success=json.getInt("success");
                            // user_type is read before success is checked. A response without it
                            // throws JSONException, and then none of the branches below run.
                            String userType=json.getString("user_type");
                            // Success codes: 1 accepted, 2 inactive account, 3 wrong credentials,
                            // and any other value an unregistered device.
                            if(success==1){

                                int latestVersion=json.getInt("app_version");
                                // When appVersion is older, the user must acknowledge a
                                // non-cancelable warning, and the upload still goes ahead after
                                // OK. Example: appVersion 1 and app_version 2 show the warning;
                                // app_version 1 starts the upload at once.
                                if(appVersion<latestVersion){
                                    AlertDialog.Builder alertDialogue = new AlertDialog.Builder(Home.this);
                                    alertDialogue.setTitle("Alert!!!");
                                    alertDialogue.setCancelable(false);
                                    alertDialogue.setMessage("Your app version is less than the latest version of the app. Please update the app.");
                                    alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(!importDBFromSdCard()){
                                                imageUploadFail();
                                                return;
                                            }
                                            exportDB();
                                            new UploadFile().execute();
                                            dialog.dismiss();

                                        }
                                    });
                                    alertDialogue.show();
                                }else{
                                    // Same database round trip as before zipping. If the import
                                    // fails, "Upload Failed!!" is shown and nothing is sent.
                                    if(!importDBFromSdCard()){
                                        imageUploadFail();
                                        return;
                                    }
                                    exportDB();
                                    new UploadFile().execute();
                                }
                            }else if(success==2){
                                Toast.makeText(getApplicationContext(),"Inactive Account",Toast.LENGTH_LONG).show();
                            }else if(success==3){
                                incorrect();
                            }else{
                                unregistered();
                            }
                        }else{
                            // A missing response only sets errorMessage. Nothing is shown, because
                            // this task's onPostExecute is empty.
                            errorMessage="No response from the server";
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
           return null;
        }
        protected void onPostExecute(String file_url) {

        }
    }


    /**
     * Checks the credentials typed in the account dialog. Only success 1 saves them to
     * preferences; every other outcome removes any stored pair, so the account becomes unset.
     * Every branch dismisses pDialog, which CheckConnectivity5 opened.
     */
    class GetUserDetail extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            List<NameValuePair> params=new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email",userName));
            params.add(new BasicNameValuePair("password",password));
            final JSONObject json= jsonParser.makeHttpRequest(url_getRegistrationInfo,"GET",params);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try{
                        if(json!=null){
                            Log.d("Single Record Details",json.toString());
                            int success=json.getInt("success");
                            // Read before success is checked. A response without app_version skips
                            // all branches through the JSONException handler, which still
                            // dismisses the dialog.
                            latestAppVersion=json.getInt("app_version");
                            if(success==1){
                                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                preferencesEditor =preferences.edit();
                                preferencesEditor.putString("username",userName);
                                preferencesEditor.putString("password",password);
                                preferencesEditor.apply();
                                pDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"User Details set successfully",Toast.LENGTH_LONG).show();

                            }else if(success==2){
                                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                preferencesEditor =preferences.edit();
                                preferencesEditor.remove("username");
                                preferencesEditor.remove("password");
                                preferencesEditor.commit();
                                pDialog.dismiss();
                                Toast.makeText(getApplicationContext(),"Inactive Account",Toast.LENGTH_LONG).show();
                            }else if(success==3){
                                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                preferencesEditor =preferences.edit();
                                preferencesEditor.remove("username");
                                preferencesEditor.remove("password");
                                preferencesEditor.commit();
                                pDialog.dismiss();
                                incorrect();
                            }else{
                                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                preferencesEditor =preferences.edit();
                                preferencesEditor.remove("username");
                                preferencesEditor.remove("password");
                                preferencesEditor.commit();
                                pDialog.dismiss();
                                unregistered();
                            }
                        }else{
                            errorMessage="No response from the server";
                            pDialog.dismiss();
                        }

                    } catch (JSONException e) {
                        pDialog.dismiss();
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }
        /**
         * The UI runnable was queued on the main thread before doInBackground returned, so it has
         * already set latestAppVersion when this runs. If the value was never read, it stays at
         * its earlier value (0 at first) and no warning appears.
         */
        protected void onPostExecute(String file_url) {
            if (appVersion<latestAppVersion){
                AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
                alertDialogue.setTitle("Alert!!!");
                alertDialogue.setMessage("Your app version is less than the latest version of the app. Please update the app.");
                alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });alertDialogue.show();

            }

        }
    }

    /**
     * Downloads the lookup lists the forms use and records the outcome in flag_synced. It needs
     * dialogue_check, created by CheckConnectivity2, to exist already.
     */
    class GetObservationList extends AsyncTask<String,String,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogue_check.setMessage("Fetching Type and Events......");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try{
                List<NameValuePair> params=new ArrayList<NameValuePair>();
                // The service is called with a single sql=Request parameter. The reply must carry
                // success, observation_type and events.
                params.add(new BasicNameValuePair("sql","Request"));
                JSONObject json= jsonParser.makeHttpRequest(url_cons,"GET",params);
                if(json!=null){
                    Log.d("Single Record Details",json.toString());
                    int success=json.getInt("success");
                    if(success==1){
                        JSONArray jsonArray=json.getJSONArray("observation_type");
                        JSONArray jsonArray1=json.getJSONArray("events");
                        // Both tables are emptied only after both arrays have been read, then
                        // refilled row by row. A JSONException inside the loops leaves them partly
                        // filled, and the task reports failure.
                        internalDatabase.emptyObservationList();
                        internalDatabase.emptyEventList();
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject obj=jsonArray.getJSONObject(i);
                            String observationType=obj.getString("type");
                            Construction_type_Model constructionTypeModel=new Construction_type_Model();
                            constructionTypeModel.type=observationType;
                            internalDatabase.addConsType(constructionTypeModel);
                        }
                        for(int i=0;i<jsonArray1.length();i++){
                            JSONObject obj=jsonArray1.getJSONObject(i);
                            String event=obj.getString("events");
                            EventsSpinnerModel eventsSpinnerModel=new EventsSpinnerModel();
                            eventsSpinnerModel.event=event;
                            internalDatabase.addEvents(eventsSpinnerModel);
                        }
                        return new Boolean(true);
                    }
                    else{
                        errorMessage=json.getString("message");
                    }
                }
                else{
                    errorMessage="No response from the server";
                }
            }
            catch (JSONException e){
                errorMessage="Error: "+e;
                e.printStackTrace();
            }
            return false;
        }
        /**
         * flag_synced becomes 1 on success and 0 on any failure, so a failed download also blocks
         * new forms and events until a later success. The remove and commit only clear the key;
         * the put that follows stores the new value.
         */
        protected void onPostExecute(Boolean b){
            if(b){
                dialogue_check.dismiss();
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferencesEditor =preferences.edit();
                preferencesEditor.remove("flag_synced");
                preferencesEditor.commit();
                preferencesEditor.putInt("flag_synced",1);
                preferencesEditor.apply();
                Toast.makeText(getApplicationContext(),"Sync Complete....",Toast.LENGTH_SHORT).show();

            }
            else{
                dialogue_check.dismiss();
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferencesEditor =preferences.edit();
                preferencesEditor.remove("flag_synced");
                preferencesEditor.commit();
                preferencesEditor.putInt("flag_synced",0);
                preferencesEditor.apply();
                Toast.makeText(Home.this,errorMessage,Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Downloads the road codes for the stored username, normalises them and replaces the road code
     * table in one batch, then starts GetObservationList. It uses dialogue_check, so it must run
     * after CheckConnectivity2.
     */
    class GetRoadCode extends AsyncTask<String,String,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogue_check.setMessage("Fetching Road codes.....");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try{
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String username=preferences.getString("username","");
                List<NameValuePair> params=new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username",username));
                JSONObject json= jsonParser.makeHttpRequest(url_getRoadCode,"GET",params);
                if(json!=null){
                    Log.d("Single Record Details",json.toString());
                    int success=json.getInt("success");
                    if(success==1){
                        JSONArray jsonArray=json.getJSONArray("result");
                        // A new InternalDatabase is created here and assigned to the shared field.
                        internalDatabase=new InternalDatabase(getApplicationContext());
                        ContentValues[] valuesArray=new ContentValues[jsonArray.length()];
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject obj=jsonArray.getJSONObject(i);
                            String roadCode=obj.getString("road_code");
                            // left-pad road codes with zeros to seven characters
                            if(!roadCode.contains(" ") && roadCode.length()<7){
                                while(roadCode.length()<7){
                                    roadCode="0"+roadCode;
                                }
                            }
                            // Spaces are removed from a code and the result is padded with zeros.
                            // Examples: "123" becomes "0000123"; "12 34" becomes "1234" and then
                            // "0001234"; a code of seven or more characters is left as it is.
                            if(roadCode.contains(" ")){
                                roadCode=roadCode.replaceAll(" ","");
                                if(roadCode.length()<7){
                                    while(roadCode.length()<7){
                                        roadCode="0"+roadCode;
                                    }
                                }
                            }
                            String roadName=obj.getString("road_name");
                            String dyear=obj.getString("dyear");
                            String dcode=obj.getString("dcode");
                            // Single-digit district codes get one leading zero: "5" becomes "05",
                            // and "12" is unchanged.
                            if(Integer.parseInt(dcode)<10){
                                dcode="0"+dcode;
                            }
                            Road_code_Model roadCodeModel=new Road_code_Model();
                            roadCodeModel.roadCode=roadCode;
                            roadCodeModel.roadName=roadName;
                            roadCodeModel.dyear=dyear;
                            roadCodeModel.dcode=dcode;
                            ContentValues values=new ContentValues();
                            values.put("road_code",roadCodeModel.roadCode);
                            values.put("road_name",roadCodeModel.roadName);
                            values.put("dyear",roadCodeModel.dyear);
                            values.put("dcode",roadCodeModel.dcode);
                            valuesArray[i]=values;
                        }
                        // The table is emptied only after every row has been parsed, so a
                        // JSONException in the loop keeps the old codes.
                        internalDatabase.emptyRoadCode();
                        internalDatabase.fastInsertRoadCode(valuesArray);
                        return Boolean.TRUE;
                    }
                    else{
                        errorMessage=json.getString("message");
                    }
                }
                else{
                    errorMessage="No response from the server";
                }
            }
            catch (JSONException e){
                errorMessage="Error: "+e;
            }
            return false;
        }
        /**
         * Success moves on to GetObservationList while the dialog stays open. Failure closes the
         * dialog, sets flag_synced to 0 and shows errorMessage.
         */
        protected void onPostExecute(Boolean b){
            if(b){
                Toast.makeText(Home.this,"Road codes fetched",Toast.LENGTH_SHORT).show();
                new GetObservationList().execute();
            }
            else{
                dialogue_check.dismiss();
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferencesEditor =preferences.edit();
                preferencesEditor.remove("flag_synced");
                preferencesEditor.commit();
                preferencesEditor.putInt("flag_synced",0);
                preferencesEditor.apply();
                Toast.makeText(Home.this,errorMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads district names and codes for the stored username, bulk-inserts them and then
     * starts GetObservationList. It also uses dialogue_check from CheckConnectivity2.
     */
    class GetAbbrDistrict extends AsyncTask<String,String,Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogue_check.setMessage("Fetching Districts...");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try{
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String username=preferences.getString("username","");
                List<NameValuePair> params=new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username",username));
                JSONObject json= jsonParser.makeHttpRequest(url_getDistrict,"GET",params);
                if(json!=null){
                    Log.d("Single Record Details",json.toString());
                    int success=json.getInt("success");
                    if(success==1){
                        JSONArray jsonArray=json.getJSONArray("districts");
                        internalDatabase=new InternalDatabase(context);
                        // The district table is emptied before the rows are built. GetRoadCode, by
                        // contrast, empties its table only after parsing every row.
                        internalDatabase.emptyAbbrDistrict();
                        ContentValues[] valuesArray=new ContentValues[jsonArray.length()];
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject obj=jsonArray.getJSONObject(i);
                            String districtName=obj.getString("district_name");
                            String dcode=obj.getString("dcode");
                            DistrictAbbrModel districtAbbrModel=new DistrictAbbrModel();
                            districtAbbrModel.districtName=districtName;
                            districtAbbrModel.districtAbbr=dcode;
                            ContentValues values=new ContentValues();
                            values.put("district_name",districtAbbrModel.districtName);
                            values.put("district_abbr",districtAbbrModel.districtAbbr);
                            valuesArray[i]=values;
                        }
                        internalDatabase.fastInsertAbbrDistrict(valuesArray);
                        return Boolean.TRUE;
                    }
                    // Only success 2 sets a server message. Any other value except 1 leaves
                    // errorMessage as it was.
                    if(success==2){
                        errorMessage=json.getString("message");
                    }
                }
                else{
                    errorMessage="No response from the server";
                }
            }
            catch (JSONException e){
                errorMessage="Error:"+e;
            }
            return false;
        }
        protected void onPostExecute(Boolean b){
            if(b){
                Toast.makeText(Home.this,"Districts fetched",Toast.LENGTH_SHORT).show();
                new GetObservationList().execute();
            }
            else{
                dialogue_check.dismiss();
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferencesEditor =preferences.edit();
                preferencesEditor.remove("flag_synced");
                preferencesEditor.commit();
                preferencesEditor.putInt("flag_synced",0);
                preferencesEditor.apply();
                Toast.makeText(Home.this,errorMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }





    /**
     * Formats a millisecond epoch string as day/month/year in the device's default time zone. A
     * non-numeric string throws NumberFormatException from Long.parseLong.
     */
    public String getDateTimeFromTimestamp(String timeStamp){
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
        String returned_date_time=sdf.format(new Date(Long.parseLong(timeStamp)));
        return returned_date_time;
    }


    /**
     * Same conversion as getDateTimeFromTimestamp, but returns only the 24-hour time with seconds.
     */
    public String getTimeFromTimestamp(String timeStamp){
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
        String returned_time=sdf.format(new Date(Long.parseLong(timeStamp)));
        return returned_time;
    }

    /**
     * Runs one ping to a fixed public address and treats exit status 0 as online. waitFor blocks
     * the calling thread until ping ends. A failure to start ping, or an interrupt, counts as
     * offline.
     */
    public boolean isOnline(){
        Runtime runtime=Runtime.getRuntime();

        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int exitValue = ipProcess.waitFor();
            return (exitValue==0);
        }
        catch (IOException e){
            e.printStackTrace();
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the image upload address and runs uploadFile2 for one file of the current report on a
     * new thread. The toast appears before the transfer starts.
     */
    public void sendfile2(final String filename){
        imageUploadUrl="http://media.example/csm/service/img_upload";
        final String folderPath=Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName+"/";
        Toast.makeText(Home.this,"Photo is Uploading Please Wait",Toast.LENGTH_LONG).show();
        new Thread (new Runnable(){
            public void run(){
                Home.this.runOnUiThread(new Runnable(){
                    public void run(){

                    }
                });
                uploadFile2(folderPath+filename,imageUploadUrl);
            }
        }).start();
    }
    /**
     * Posts one file as multipart/form-data with chunked streaming and returns a status string:
     * null if the file is missing, "true" after HTTP 200, and "outofmemoryerror" or "error" on
     * failure. On 200 it also passes the file to move2 and renames the report folder with a "U_"
     * prefix.
     */
    public String uploadFile2(String sourceFileUri,String serviceUrl){
        String uploadedFileIdentifier="";
        String path=Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName+"/";
        uploadedFileIdentifier="error";
        Log.e("Image filename",sourceFileUri);
        Log.e("url",serviceUrl);
        HttpURLConnection conn=null;
        DataOutputStream dos=null;
        String lineEnd="\r\n";
        String twoHyphens="--";
        String boundary="*****";
        int bytesRead,bytesAvailable,bufferSize;
        byte[] buffer;
        // Chunk size for both the read buffer and the chunked streaming mode; each pass of the
        // loop copies at most this many bytes.
        int maxBufferSize=212144;
        File sourceFile=new File(sourceFileUri);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss");
        if(!sourceFile.isFile()){
            Log.e("uploadFile","Source File not exist :"+sourceFileUri);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return null;
        }
        else {
            try{
                FileInputStream fileInputStream=new FileInputStream(new File(sourceFileUri));
                URL url=new URL(serviceUrl);
                conn=(HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setChunkedStreamingMode(maxBufferSize);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection","Keep-Alive");
                conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
                dos=new DataOutputStream(conn.getOutputStream());
                // Multipart framing: "--" plus the boundary opens the part, the disposition line
                // names the field uploaded_file and the file, a blank line separates headers from
                // data, and "--" boundary "--" after the data closes the body.
                dos.writeBytes(twoHyphens+boundary+lineEnd);
                String connstr=null;
                connstr="Content-Disposition: form-data; name=\"uploaded_file\"; filename=\""+sourceFileUri+"\""+lineEnd;
                Log.i("Connstr",connstr);
                dos.writeBytes(connstr);
                dos.writeBytes(lineEnd);
                // available() on a local file gives the remaining bytes, so bufferSize is
                // min(remaining, 212144). Example: a 500000-byte file is read in chunks of 212144,
                // 212144 and 75712.
                bytesAvailable=fileInputStream.available();
                bufferSize=Math.min(bytesAvailable,maxBufferSize);
                buffer=new byte[bufferSize];
                bytesRead=fileInputStream.read(buffer,0,bufferSize);
                Log.e("Image length",bytesAvailable+"");
                while (bytesRead>0){
                    try{
                        try{
                            dos.write(buffer,0,bufferSize);
                        }catch (OutOfMemoryError e){
                            e.printStackTrace();
                            return "outofmemoryerror";
                        }
                        bytesAvailable=fileInputStream.available();
                        bufferSize=Math.min(bytesAvailable,maxBufferSize);
                        bytesRead=fileInputStream.read(buffer,0,bufferSize);
                    }catch (Exception e){
                        e.printStackTrace();
                        return "error";
                    }
                }
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens+boundary+twoHyphens+lineEnd);
                int responseCode=conn.getResponseCode();
                String serverResponseMessage=conn.getResponseMessage();
                Log.i("Server Response Code ",""+responseCode);
                Log.i("Server Response Message",serverResponseMessage);
                if(responseCode==HttpURLConnection.HTTP_OK){
                    uploadSucceeded=1;
                    if(uploadSucceeded==1){
                        move2(sourceFileUri);
                        // move2 has used these fields, and they are now cleared. move and move2
                        // build later paths from them.
                        backupDir=null;
                        externalDir=null;
                        // Only names whose first character is not "U" are renamed. The new folder
                        // has the same name with a "U_" prefix under KURA_CSM.
                        String a=currentReportName.substring(0,1);
                        if(!a.equals("U")){
                            File rootDirectory=new File(Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName);
                            File uploadedDirectory=new File (Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName);
                            if(rootDirectory.exists()){
                                rootDirectory.renameTo(uploadedDirectory);
                            }
                        }
                    }
                    uploadedFileIdentifier="true";
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg="File Upload Complete.";
                            Toast.makeText(Home.this,msg,Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                Date serverDate=new Date(conn.getDate());
                String serverResponseTime=null;
                try{
                    serverResponseTime=sdf.format(serverDate);
                }catch (Exception e){
                    e.printStackTrace();
                    Log.e("Date Exception",e.getMessage()+" Parse Exception");
                }
                Log.i("Server Response Time",""+serverResponseTime);
                Log.i("File Name in Server : ",sourceFileUri);
                fileInputStream.close();
                dos.flush();
                dos.close();
            }
            catch (Exception e){
                uploadedFileIdentifier="error";
                Log.e("Send file Exception",e.getMessage()+"");
                e.printStackTrace();
            }
            return uploadedFileIdentifier;
        }
    }


    /**
     * Shows a blocking "Synchronizing Data..." dialog and uploads the report's own database file,
     * <folder>/<name>.db, on a new thread. uploadFile dismisses the dialog on every path.
     */
    public void sendfile(){
        serviceUrl="http://media.example/csm/service";
        final String folderPath=Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName+"/";
        uploadDialog=ProgressDialog.show(Home.this,"","Synchronizing Data...",true);
        new Thread(new Runnable(){
            public void run(){
                Home.this.runOnUiThread(new Runnable(){
                    public void run(){

                    }
                });
                uploadFile(folderPath+currentReportName+".db");
            }
        }).start();
    }

    /**
     * Multipart upload of the report database to serviceUrl. Returns the HTTP response code, or 0
     * if the file is missing. On 200 it renames the folder and its database with a "U_" prefix and
     * shows the completion dialog; on 203 it shows "Unregistered Device".
     */
    public int uploadFile(String sourceFileUri){
        String directory=Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName+"/";
        HttpURLConnection conn=null;
        DataOutputStream dos=null;
        String lineEnd="\r\n";
        String twoHyphens="--";
        String boundary="*****";
        int bytesRead,bytesAvailable,bufferSize;
        byte[] buffer;
        // 1*1024*1024 = 1048576 bytes. Example: a 2621440-byte file is sent as two full chunks and
        // one chunk of 524288 bytes.
        int maxBufferSize=1*1024*1024;
        File sourceFile=new File(sourceFileUri);
        // A missing file closes the dialog and returns 0 before any connection is opened.
        if(!sourceFile.isFile()){
            uploadDialog.dismiss();
            Log.e("uploadFile","Source File not exist :"+ directory + currentReportName+".db");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return 0;
        }
        else {
            try{
                FileInputStream fileInputStream=new FileInputStream(sourceFile);
                URL url=new URL(serviceUrl);
                conn=(HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection","Keep-Alive");
                conn.setRequestProperty("ENCTYPE","multipart/form-data");
                conn.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);
                conn.setRequestProperty("uploaded_file",sourceFileUri);
                dos=new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(twoHyphens+boundary+lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name= \"uploaded_file\";filename=\""+sourceFileUri+"\""+lineEnd);
                dos.writeBytes(lineEnd);
                bytesAvailable=fileInputStream.available();
                bufferSize=Math.min(bytesAvailable,maxBufferSize);
                buffer=new byte[bufferSize];
                bytesRead=fileInputStream.read(buffer,0,bufferSize);
                while (bytesRead>0){
                    dos.write(buffer,0,bufferSize);
                    bytesAvailable=fileInputStream.available();
                    bufferSize=Math.min(bytesAvailable,maxBufferSize);
                    bytesRead=fileInputStream.read(buffer,0,bufferSize);
                }
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens+boundary+twoHyphens+lineEnd);
                // Stored in the responseCode field, which the method returns. After an exception,
                // the field keeps the value from an earlier call.
                responseCode=conn.getResponseCode();
                String serverResponseMessage=conn.getResponseMessage();
                Log.i("uploadFile","HTTP Response is : "+serverResponseMessage+": "+responseCode);

                if(responseCode==HttpURLConnection.HTTP_OK){
                    uploadSucceeded=1;
                    uploadDialog.dismiss();
                    if(uploadSucceeded==1){
                        // Example: for "A_B_123", the folder KURA_CSM/A_B_123 becomes
                        // KURA_CSM/U_A_B_123, and inside it A_B_123.db becomes U_A_B_123.db. The
                        // database is renamed only if the folder rename returned true.
                        String a=currentReportName.substring(0,1);
                        if(!a.equals("U")){

                            File rootDirectory=new File(Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName);
                            File uploadedDirectory=new File (Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName);
                            boolean b =false;
                            if(rootDirectory.exists()){
                               b = rootDirectory.renameTo(uploadedDirectory);
                            }
                            if(b){
                                File originalDb = new File(Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName+"/",currentReportName+".db");
                                // java.io.File appends a child beginning with "/" to the parent,
                                // so this names U_<name>.db inside the renamed folder.
                                File renamedDb = new File (Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName,"/U_"+currentReportName+".db");
                                if (uploadedDirectory.exists()) {
                                    originalDb.renameTo(renamedDb);
                                }
                            }
                        }
                    }

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UploadComplete();
                        }
                    });
                }
                else if(responseCode==203){
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Home.this,"Unregistered Device",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                fileInputStream.close();
                dos.flush();
                dos.close();
            }catch (MalformedURLException e){
                uploadDialog.dismiss();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Home.this,"MalformedURLException",Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("Upload file to server","error: "+e.getMessage(),e);
            }
            catch (Exception e){
                uploadDialog.dismiss();
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Home.this,"Got Exception : see logcat ",Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e("Upload file to server", "Exception : "+e.getMessage(),e);
            }
            uploadDialog.dismiss();
            return responseCode;
        }
    }


    /**
     * Moves one uploaded file into a folder named after its report with "_Uploaded" appended. The
     * folder and file names are cut from fixed character ranges of the path string. A slice out of
     * range throws, the exception is caught here, and nothing is moved.
     */
    public void move2(String imageName){
        try{
            externalDir=new File(imageName);
            String file_Abs1=externalDir.toString();
            String folderABS=file_Abs1.substring(24,53);
            String fileName=file_Abs1.substring(54,89);
            sourceFile=new File(file_Abs1);
            // The target is built by extending backupDir's current value, so the destination
            // depends on what earlier calls left in that field.
            backupDir=new File(backupDir+"/KURA_CSM/"+folderABS+"_Uploaded/"+fileName);
            String file_Abs2=backupDir.toString();
            destinationFile=new File(file_Abs2);
            sourceFile.renameTo(destinationFile);

        }catch (NullPointerException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Moves <dir>/<dir>.db into a <dir>_Uploaded subfolder of the report. Both paths are appended
     * to the current externalDir and backupDir values and stored back, so each call builds on what
     * the previous call left.
     */
    public void move(String directory){
        try{
            externalDir=new File(externalDir+"/KURA_CSM/"+directory+"/"+directory+".db");
            String file_Abs1=externalDir.toString();
            sourceFile=new File(file_Abs1);
            backupDir=new File(backupDir+"/KURA_CSM/"+directory+"/"+directory+"_Uploaded/"+directory+".db");
            String file_Abs2=backupDir.toString();
            destinationFile=new File(file_Abs2);
            sourceFile.renameTo(destinationFile);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Copies a report's database file from its folder over the app's working database. Returns
     * false if opening or copying throws, for example when the file is missing or
     * currentReportName is shorter than two characters. If external storage is not writable,
     * nothing is copied and the method still returns true.
     */
    public boolean importDBFromSdCard() {
        boolean b=false;
        try{
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String dbName;
                String a=currentReportName.substring(0,2);
                // An uploaded report may keep its database under either name, depending on whether
                // the upload rename reached the file. Example: for "U_A_B_123" it reads
                // U_A_B_123/U_A_B_123.db if that exists, otherwise U_A_B_123/A_B_123.db.
                if(a.equals("U_")){
                    File uploadedDb = new File(appDir + currentReportName+"/"+currentReportName+".db");
                    if (uploadedDb.exists()) {
                        dbName = currentReportName + ".db";
                    } else {
                        dbName = currentReportName.substring(2) + ".db";
                    }
                    File currentDB = new File(data, CURRENT_DB_PATH);
                    File backupDB = new File(sd + "/KURA_CSM/" + currentReportName + "/", dbName);
                    try (FileChannel src = new FileInputStream(backupDB).getChannel();
                         FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                        // FileOutputStream opens the target truncated, and transferFrom fills it
                        // from position 0 with up to src.size() bytes. Try-with-resources closes
                        // both channels.
                        dst.transferFrom(src, 0, src.size());
                    }
                }else {
                    dbName = currentReportName + ".db";
                    File currentDB = new File(data, CURRENT_DB_PATH);
                    File backupDB = new File(sd + "/KURA_CSM/" + currentReportName + "/", dbName);
                    try (FileChannel src = new FileInputStream(backupDB).getChannel();
                         FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                        dst.transferFrom(src, 0, src.size());
                    }
                }
            }
            b=true;
        }catch (Exception e){
            b=false;
        }
        return b;
    }

    /**
     * Data directory plus the package path. importDBFromSdCard joins it under the data directory
     * again; with the usual data directory of /data, that gives the same file that exportDB reads.
     */
    private static String CURRENT_DB_PATH = Environment.getDataDirectory()+ "/np.com.softwel.kura_csm/databases/kura_csm_db.db";
    /**
     * Fills reportSpinner with the report folder names of 30 or more characters, newest first; the
     * tab lists require more than 30. reportSpinner must already point at the spinner of the
     * dialog being built.
     */
    private void loadSpinnerData(){
        spinnerItems.clear();
        folderList.clear();
        sqliteController=new SqliteController(getApplicationContext());
        listOfFolders();
        if(folderList!=null){

            for(int i=0;i<folderList.size();i++){
                String report_name=folderList.get(i);
                int len=report_name.length();
                if(len>=30){
                    spinnerItems.add(report_name);

                }else{
                    if (report_name.substring(1, 25).equals("U")){

                    }

                }
            }
        }
        ArrayAdapter<String> spinnerAdapter= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * Refills folderList with the names of the directories directly under KURA_CSM, newest first.
     * A missing directory makes listFiles return null, which leaves the list empty.
     */
    private List<String> listOfFolders(){
        folderList.clear();
        final File[] files=new File(Environment.getExternalStorageDirectory()+"/KURA_CSM").listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if(files!=null && files.length>0){
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Long.compare exists only from API 19, hence the version branch. Both
                    // branches sort in ascending order of lastModified.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                        return Long.compare(o1.lastModified(),o2.lastModified());

                    }else
                        return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());

                }
            });
            // Inserting each name at index 0 reverses the ascending order. Modification times 10,
            // 20 and 30 produce folderList [30, 20, 10], newest first.
            for(File file:files){
                String item=file.getName();
                folderList.add(0,item);
            }
        }
        return folderList;
    }

    /**
     * Adds the names of the report folder's files whose extension, taken after the last dot, is in
     * the list; the comparison is case-sensitive. filesList is not cleared, so names from earlier
     * calls remain. Example: "a.jpg" and "A_B_123.db" are added, "b.JPG" is not.
     */
    private List<String> getListOfFiles(){
        final String path=Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName;
        final File[] files=new File(path).listFiles(new FileFilter() {
            private final List<String> exts= Arrays.asList("jpeg","jpg","png","bmp","gif","db","mp4","3gp","mp3");
            @Override
            public boolean accept(File pathname) {
                String path=pathname.getPath();
                String extension=path.substring(path.lastIndexOf(".")+1);
                return exts.contains(extension);

            }
        });
        if(files!=null&&files.length>0){
            for(File file:files){
                String item=file.getName();
                filesList.add(item);
            }
        }
        return filesList;
    }
    /**
     * Same filter as getListOfFiles without "db", so only image, video and audio files are added.
     */
    private List<String> getListOfFiles2(){
        final String path=Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName;
        final File[] files=new File(path).listFiles(new FileFilter() {
            private final List<String> exts= Arrays.asList("jpeg","jpg","png","bmp","gif","mp4","3gp","mp3");
            @Override
            public boolean accept(File pathname) {
                String path=pathname.getPath();
                String extension=path.substring(path.lastIndexOf(".")+1);
                return exts.contains(extension);

            }
        });
        if(files!=null&&files.length>0){
            for(File file:files){
                String item=file.getName();
                filesList.add(item);
            }
        }
        return filesList;
    }
    /**
     * Blocking FTP upload of one file, with MyTransferListener receiving the callbacks. It runs on
     * the calling thread, which is the UI thread when UploadImage calls it. On any exception it
     * tries to disconnect.
     */
    public void uploadFile(final File file) {
        final FTPClient[] ftpClient = {new FTPClient()};
        try {
            ftpClient[0].connect("sync.example", 21);
            ftpClient[0].login("FTP_USER", "FTP_PASSWORD");
            ftpClient[0].setType(FTPClient.TYPE_BINARY);
            ftpClient[0].upload(file, new MyTransferListener());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ftpClient[0].disconnect(true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Callbacks for uploadFile(File). started hides the sync button, and completed, aborted and
     * failed show it again. completed also sets transferComplete to 1, which UploadImage reads,
     * and dismisses pDialog. The view calls need the upload to run on the UI thread, as
     * UploadImage arranges.
     */
    public class MyTransferListener implements FTPDataTransferListener {


        public void started() {
            syncToButton.setVisibility(View.GONE);
            // Transfer started
        }

        public void transferred(int length) {

            // Yet other length bytes has been transferred since the last time this
            // method was called


        }

        public void completed() {
            syncToButton.setVisibility(View.VISIBLE);
            // Transfer completed
            transferComplete=1;
            pDialog.dismiss();

        }

        public void aborted() {
            syncToButton.setVisibility(View.VISIBLE);
            // Transfer aborted
            Toast.makeText(getBaseContext()," transfer aborted please try again...", Toast.LENGTH_SHORT).show();

        }

        public void failed() {
            syncToButton.setVisibility(View.VISIBLE);
            // Transfer failed
            System.out.println(" failed ...");
        }

    }


    /**
     * Final success dialog for both the HTTP path (uploadFile) and the FTP-plus-CallApi path.
     */
    private void UploadComplete(){
        AlertDialog.Builder builder2= new AlertDialog.Builder(Home.this);
        builder2.setTitle("Success!!!");
        builder2.setMessage("File Upload Completed");
        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });
        builder2.show();
    }
    /**
     * Shown when the database import fails or the FTP transfer did not report completion.
     */
    private void imageUploadFail(){
        AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
        alertDialogue.setTitle("Error!!!");
        alertDialogue.setMessage("Upload Failed!!");
        alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogue.show();
    }
    private void incorrect(){
        AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
        alertDialogue.setTitle("Error!!!");
        alertDialogue.setMessage("Incorrect Username/Password");
        alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogue.show();
    }
    /**
     * Shown when an action needs a stored username but the preference is empty.
     */
    private void notset(){
        AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
        alertDialogue.setTitle("Error!!!");
        alertDialogue.setMessage("Account Not Set");
        alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogue.show();

    }
    private void unregistered(){
        AlertDialog.Builder alertDialogue=new AlertDialog.Builder(Home.this);
        alertDialogue.setTitle("Error!!!");
        alertDialogue.setMessage("Unregistered Device");
        alertDialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogue.show();

    }

    /**
     * Copies the working database into the report folder as <currentReportName>.db, replacing any
     * file with that name. An IOException, for example from a missing folder, is only logged, so
     * callers cannot detect it.
     */
    private void exportDB(){
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String dbName=currentReportName+".db";
        File currentDB = new File(data,"/data/np.com.softwel.kura_csm/databases/kura_csm_db.db");
        File backupDB = new File(sd+"/KURA_CSM/" +currentReportName+"/" , dbName);
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground only posts the FTP upload to the UI thread and returns. That runnable is
     * queued before onPostExecute, so the transfer has finished and set transferComplete by the
     * time onPostExecute checks it. Success continues with sendfile, the HTTP upload of the
     * database.
     */
    class UploadImage extends AsyncTask<String,String,String>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            transferComplete=0;
        }
        @Override
        protected String doInBackground(String... strings) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File file =new File(appDir+currentReportName+".zip");
                    uploadFile(file);
                }
            });

            return null;
        }
        protected void onPostExecute(String file_url) {
            if(transferComplete==1){
                sendfile();
            }else{
                imageUploadFail();
            }

        }
    }
    /**
     * FTP upload of <appDir><name>.zip into the server's csm/file_zip directory, with a horizontal
     * progress dialog. Success is judged only by transferComplete and starts CallApi.
     */
    class UploadFile extends AsyncTask<String,Integer,Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog_Ftp=new ProgressDialog(context);
            pDialog_Ftp.setMessage("Uploading");
            pDialog_Ftp.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog_Ftp.setCancelable(false);
            pDialog_Ftp.show();
            transferComplete=0;

        }

        @Override
        protected Boolean doInBackground(String... strings) {

            final File file =new File(appDir+currentReportName+".zip");
            FTPClient ftpClient = null;
            try {
                // FTPUtility.connect returns null on failure. changeDirectory on null then throws,
                // the outer catch logs it, transferComplete stays 0, and onPostExecute shows the
                // failure dialog.
                ftpClient = FTPUtility.connect("sync.example", "FTP_USER", "FTP_PASSWORD");
                try{
                    // If changing into the directory fails, it is created and then entered. A
                    // second failure falls through to the outer catch.
                    ftpClient.changeDirectory("csm/file_zip");
                }catch (Exception e){
                    ftpClient.createDirectory("csm/file_zip");
                    ftpClient.changeDirectory("csm/file_zip");
                }

                if (ftpClient != null) {
                    try{
                        File file1 = new File(file.getAbsolutePath());
                        final long fileSize = file1.length();
                        Log.d("FTPSync","File Size: "+fileSize);
                        ftpClient.upload(file1, new FTPDataTransferListener() {
                            private int bytesSent = 0;
                            @Override
                            public void started() {       // Transfer started
                                Log.d("FTP", "TRANSFER-STATUS: File transfer started...");
                            }
                            @Override
                            public void transferred(int arg0) { // Yet other length bytes has been transferred since the last time this method was called
                                // bytesSent adds up the per-callback counts, and the percentage is
                                // 100 * sent / size. Example: 500000 of 2000000 bytes gives 25.
                                bytesSent += arg0;
                                int progressInPercentage = (int) (100.0f * bytesSent / fileSize);
                                publishProgress(progressInPercentage);
                                Log.d("FTP", "Progress: " + bytesSent);
                            }
                            @Override
                            public void failed() {               // Transfer failed
                                Log.d("FTP", "TRANSFER-STATUS: File transfer failed...");
                            }
                            @Override
                            public void completed() {
                                // This is the only success signal for the task: doInBackground
                                // always returns null.
                                Log.d("FTP", "TRANSFER-STATUS: File transfer completed...");
                                transferComplete=1;
                            }
                            @Override
                            public void aborted() {               // Transfer aborted
                                Log.d("FTP", "TRANSFER-STATUS: File transfer aborted...");
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ftpClient != null) {
                    try {
                        ftpClient.disconnect(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The Boolean result is always null; onPostExecute decides from transferComplete
            // instead.
            return null;
        }
        /**
         * Values of 100 and above are not applied; the dialog is dismissed in onPostExecute
         * instead.
         */
        protected void onProgressUpdate(Integer... progress) {
            int progressFTP = progress[0];
            if(progressFTP<100){
                pDialog_Ftp.setProgress(progressFTP);
            }
        }
        protected void onPostExecute(Boolean b){
            pDialog_Ftp.dismiss();
            if(transferComplete==1) {
                pDialog_Ftp.dismiss();
                new CallApi().execute();

            }else{
                pDialog_Ftp.dismiss();
                imageUploadFail();
            }
        }
    }
    /**
     * Opens an FTP session: sets binary type, connects on the default port and logs in. It returns
     * the client, or null if any of these steps throws.
     */
    private static class FTPUtility {

        public static FTPClient connect(String server, String username, String password) {
            FTPClient ftpClient = new FTPClient();
            Log.d("FTP", "Connecting to " + server);
            try {
                ftpClient.setType(FTPClient.TYPE_BINARY);
                ftpClient.connect(server);
                ftpClient.login(username, password);
                return ftpClient;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Tells the server which uploaded zip belongs to which user, after the FTP transfer. Returns 1
     * on success, after renaming the report folder and database with "U_"; 2 when the server
     * reports failure; 0 when there is no response or the JSON is malformed. Only 1 shows the
     * success dialog; other results toast errorMessage.
     */
    class CallApi extends AsyncTask<String,String,Integer>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog_call_api=new ProgressDialog(context);
            dialog_call_api.setMessage("Synchronizing.......");
            dialog_call_api.setIndeterminate(true);
            dialog_call_api.setCancelable(false);
            dialog_call_api.show();
        }
        @Override
        protected Integer doInBackground(String... strings) {
            int i=0;
            errorMessage="";
            // file_name is the archive name UploadFile sent, <currentReportName>.zip. username
            // comes from the userName field that CheckConnectivity loaded.
            String report_name = currentReportName+".zip";
            try{
                List<NameValuePair> params=new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username",userName));
                params.add(new BasicNameValuePair("file_name",report_name));
                JSONObject json= jsonParser.makeHttpRequest(url_call_api,"GET",params);
                if(json!=null){
                    Log.d("Single Record Details",json.toString());
                    int success=json.getInt("success");
                    if(success==1){
                        // Same rename as uploadFile(String): only names not starting with "U" get
                        // the prefix, and the database inside is renamed only if the folder rename
                        // returned true.
                        String a=currentReportName.substring(0,1);
                        if(!a.equals("U")){
                            File rootDirectory=new File(Environment.getExternalStorageDirectory()+"/KURA_CSM/"+currentReportName);
                            File uploadedDirectory=new File (Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName);
                            boolean b =false;
                            if(rootDirectory.exists()){
                                b = rootDirectory.renameTo(uploadedDirectory);
                            }
                            if(b){
                                File originalDb = new File(Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName+"/",currentReportName+".db");
                                File renamedDb = new File (Environment.getExternalStorageDirectory()+"/KURA_CSM/U_"+currentReportName,"/U_"+currentReportName+".db");
                                if (uploadedDirectory.exists()) {
                                    originalDb.renameTo(renamedDb);
                                }
                            }
                        }

                        i=1;
                    }else{
                        errorMessage=json.getString("message");
                        // An empty server message is replaced, so the failure toast is never
                        // blank.
                        if (errorMessage.equals("")){
                            errorMessage="Uploaded but failed to sync.";
                        }
                        i=2;
                    }
                }else{
                    errorMessage="No response from the server";

                }
            } catch (JSONException e) {
                errorMessage="Error: "+e.toString();
                e.printStackTrace();
            }

            return i;
        }
        protected void onPostExecute(Integer i){
            super.onPostExecute(i);
            if(i==1){
                dialog_call_api.dismiss();
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the dialog
                // code immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UploadComplete();
                    }
                });

            }else{
                dialog_call_api.dismiss();
                Toast.makeText(context,errorMessage,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * action_set opens the account dialog, pre-filled from preferences. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_set) {

                LayoutInflater layoutInflater=LayoutInflater.from(context);
                View centerPage=layoutInflater.inflate(R.layout.user_detail,null);
                AlertDialog.Builder alertDialogueBuilder=new AlertDialog.Builder(context);
                alertDialogueBuilder.setView(centerPage);
                usernameInput=(EditText)centerPage.findViewById(R.id.username);
                passwordInput=(EditText)centerPage.findViewById(R.id.password);
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String username=preferences.getString("username","");
                String savedPassword=preferences.getString("password","");
                usernameInput.setText(username);
                passwordInput.setText(savedPassword);

                alertDialogueBuilder.setCancelable(false).setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        preferencesEditor =preferences.edit();
                        // Stored credentials are removed before the input is checked, so pressing
                        // Set with an empty field leaves no account. A non-empty pair is saved
                        // again only by GetUserDetail, when the server returns success 1.
                        preferencesEditor.remove("username");
                        preferencesEditor.remove("password");
                        preferencesEditor.commit();
                        String username1=usernameInput.getText().toString().trim();
                        String password1=passwordInput.getText().toString().trim();
                        if(username1.equals("")||password1.equals("")){
                            Toast.makeText(Home.this,"Username or Password is Empty",Toast.LENGTH_SHORT).show();
                        }else{
                            // The pair reaches GetUserDetail through the userName and password
                            // fields. CheckConnectivity5 runs first and keeps pDialog open for it.
                            userName =username1;
                            password=password1;
                            new CheckConnectivity5().execute();
                        }


                    }
                })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog=alertDialogueBuilder.create();
                alertDialog.show();


            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Two presses are needed. The first shows a toast; the second moves the task to the background
     * without finishing the activity and resets the count. There is no time window, so any later
     * press counts as the second.
     */
    @Override
    public void onBackPressed() {
        if(backPressCount==0){
            Toast.makeText(Home.this,"Press Again to Exit",Toast.LENGTH_LONG).show();
            backPressCount=1;
        }else if (backPressCount==1){
            moveTaskToBack(true);
            backPressCount=0;
        }
    }


    /**
     * Row adapter for the Uploaded tab. The "U_" prefix is stripped before splitting on "_". Part
     * 0 is shown as the name, part 2 is read as a millisecond timestamp for the date and time
     * columns, and exactly four parts colour the row sea green. Example: "U_A_B_123_E" splits into
     * [A, B, 123, E], shows "A", reads 123 as the timestamp and is green.
     */
    public class ListviewAdapter2 extends BaseAdapter {
        private ArrayList<ReportListviewModel> UtabListdata = new ArrayList<>();
        private LayoutInflater layoutInflater;
        String reportName;
        public ListviewAdapter2(Context context, ArrayList<ReportListviewModel> UtabListdata) {
            this.UtabListdata = UtabListdata;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return UtabListdata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the model; the click listeners read report names from the
            // row's views instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row is inflated once and its views are cached in a ViewHolder stored as the
            // tag. Recycled rows reuse that holder.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.layout_upload_report_listview_row,
                        null);
                holder = new ViewHolder();
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_list_row);
                holder.eventText = (TextView) convertView.findViewById(R.id.tv_event);
                holder.reportName = (TextView) convertView.findViewById(R.id.report_name);
                holder.updateStatus = (TextView) convertView.findViewById(R.id.update_status);
                holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
                holder.backupReportName = (TextView) convertView.findViewById(R.id.backup_report_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            reportName = UtabListdata.get(position).getReport_name();
            // After the prefix is removed, the name needs at least three underscore-separated
            // parts so that a[2] exists.
            String[] a = reportName.substring(2).split("_");
            holder.backupReportName.setText(reportName);
            holder.reportName.setText(a[0]);
            String date = getDateTimeFromTimestamp(a[2]);
            String time = getTimeFromTimestamp(a[2]);
            holder.updateStatus.setText(date);
            holder.updateTime.setText(time);
            if (a.length == 4) {
                holder.rowLayout
                        .setBackgroundColor(getResources().getColor(R.color.sea_green));
            } else {
                holder.rowLayout.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
            }
            // Every row drawn writes "uploaded" = 1, while ListviewAdapter1 writes 0. The stored
            // value therefore reflects whichever adapter drew a row last.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferencesEditor =preferences.edit();
            preferencesEditor.remove("uploaded");
            preferencesEditor.commit();
            preferencesEditor.putInt("uploaded",1);
            preferencesEditor.apply();

            return convertView;
        }

        class ViewHolder {
            LinearLayout rowLayout;
            TextView eventText;
            TextView reportName;
            TextView updateStatus;
            TextView updateTime;
            TextView backupReportName;
        }
    }

    /**
     * Row adapter for the Not Uploaded tab. It uses the same row layout and columns as
     * ListviewAdapter2 but splits the full name, since there is no prefix to strip. Example:
     * "A_B_123_E" gives [A, B, 123, E] and is shown as "A", with 123 as the timestamp, on a green
     * row.
     */
    public class ListviewAdapter1 extends BaseAdapter {
        private ArrayList<ReportListviewModel> tabListdata = new ArrayList<>();
        private LayoutInflater layoutInflater;
        String reportName;
        public ListviewAdapter1(Context context, ArrayList<ReportListviewModel> tabListdata) {
            this.tabListdata = tabListdata;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tabListdata.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.layout_upload_report_listview_row,
                        null);
                holder = new ViewHolder();
                holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.ll_list_row);
                holder.eventText = (TextView) convertView.findViewById(R.id.tv_event);
                holder.reportName = (TextView) convertView.findViewById(R.id.report_name);
                holder.updateStatus = (TextView) convertView.findViewById(R.id.update_status);
                holder.updateTime = (TextView) convertView.findViewById(R.id.update_time);
                holder.backupReportName = (TextView) convertView.findViewById(R.id.backup_report_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            reportName = tabListdata.get(position).getReport_name();
            // Splitting the unprefixed name keeps the same positions as ListviewAdapter2: the name
            // in part 0 and the timestamp in part 2.
            String[] a = reportName.split("_");
            holder.backupReportName.setText(reportName);
            holder.reportName.setText(a[0]);
            String date = getDateTimeFromTimestamp(a[2]);
            String time = getTimeFromTimestamp(a[2]);
            holder.updateStatus.setText(date);
            holder.updateTime.setText(time);
            if (a.length == 4) {

                holder.rowLayout.setBackgroundColor(getResources().getColor(R.color.sea_green));

            } else {
                holder.rowLayout.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
            }
            // Writes "uploaded" = 0 on every row drawn, the counterpart of ListviewAdapter2's 1.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferencesEditor =preferences.edit();
            preferencesEditor.remove("uploaded");
            preferencesEditor.commit();
            preferencesEditor.putInt("uploaded",0);
            preferencesEditor.apply();

            return convertView;

        }

        class ViewHolder {
            LinearLayout rowLayout;
            TextView eventText;
            TextView reportName;
            TextView backupReportName;
            TextView updateStatus;
            TextView updateTime;
        }
    }


}
