/*
 * Lets the user edit one construction observation, found by the intent's form_id, together with
 * the photos, single video and single audio clip filed under the same form id. onCreate binds the
 * views and loads the spinners and media lists, then fills the form from db.getConstructionObs.
 * After that, each button acts on the same shared fields: formId selects the media rows,
 * list_model and list_model2 back the two grid adapters, and outputFile is the one audio path used
 * for recording and playback. Each change to the database is followed by exportDB, which copies
 * the whole database file into the form's folder on external storage. The uploaded preference
 * decides whether tapping a media item offers delete (0) or edit (1).
 */
package np.com.softwel.kura_csm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implements MediaRecorder.OnInfoListener so that each recorder started here can call back into
 * onInfo when it reaches its 5 minute limit.
 */
public class New_Construction_Observation_Edit extends AppCompatActivity implements MediaRecorder.OnInfoListener {

    /**
     * Activity reference used wherever a Context is needed: dialogs, inflaters and the
     * FileProvider call in open.
     */
    final Context context = this;
    /**
     * Passed to requestLocationUpdates in locationmanager as the minimum distance, in metres,
     * between two GPS fixes.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1; // in Meters
    /**
     * Passed to requestLocationUpdates in locationmanager as the minimum interval, in
     * milliseconds, between two GPS fixes.
     */
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // in Milliseconds
    private static final long MINIMUM_TIME_BETWEEN_UPDATES_FOR_NETWORK = 2000;
    /** A coordinate field's text for zero, such as "0" or "0.0". */
    private static final String ZERO = "0+\\.?0*";
    /**
     * btnRecord and btnStopRecord are enabled and disabled by the recording handlers and by
     * getAudioData, so only the step that makes sense next can be pressed.
     */
    Button btnPointGps, btnLineFromGps, btnLineToGps, btnSave, btnPlay, btnStopPlayback, btnRecord, btnStopRecord;
    /**
     * The point and line coordinate fields hold text that saveInitialDetails parses with
     * Double.parseDouble, so they need to contain numbers when Save is pressed.
     */
    EditText pointLatitude, pointLongitude, pointElevation, lineLatitudeFrom, lineLongitudeFrom, lineLatitudeTo,  lineLongitudeTo, llFromElevation, llToElevation, locationEdit, observationNotesEdit, captionEdit, otherEdit;
    Spinner constructionSpinner, qualitySpinner, locationTypeSpinner;
    /**
     * The gps* views are reassigned by each GPS dialog, and MyLocationListener writes into
     * whichever dialog was created last.
     */
    TextView gpsLatitudeView, gpsLongitudeView, gpsAccuracyView, gpsAltitudeView, audioNameView, imageToggle, videoLabel;
    ImageView imageIcon, videoIcon;
    LinearLayout audioList;
    GridView imageGrid, videoGrid;
    ImageAdapter imageAdapter;
    VideoAdapter videoAdapter;

    protected LocationManager locationManager;
    MyLocationListener locationListener = new MyLocationListener();
    /**
     * formId comes from the intent and selects both the observation and its media rows, while
     * obsFormId and obsUuid are copied from the loaded observation row and used by
     * saveInitialDetails to find and update that row.
     */
    String formId, obsFormId, obsUuid, uuid, status, dbName, date, roadCode, imei, locationType, constType, videoName;
    SqliteController db;
    /**
     * uploadedFlag comes from the "uploaded" preference: 0 makes media taps offer deletion, 1
     * makes them offer re-recording or re-capture.
     */
    int consId, imageSaved, uploadedFlag;
    InternalDatabase internalDb;
    int imageRequestCode = 1;
    SharedPreferences prefs;
    Construction_Observation_Model observationModel;
    File_Model fileModel;
    /**
     * Each of these ints works as a 0/1 flag. imageEditMode marks the next camera result as a
     * replacement for imageToEdit, and audioStarted together with recordingInProgress lets
     * checkValidation block saving while a recording is still running.
     */
    int exitState = 0, audioId = 0, imageEditMode = 0, videoEditFlag = 0, editImageId = 0, typeMatched = 0, audioStarted = 0, recordingInProgress = 0;
    /**
     * Static so that the capture target chosen in open is still available when onActivityResult
     * reads the photo back.
     */
    static Uri imageUri;
    File imageDir;
    /**
     * Number of rows the image grid needs, computed at the end of getImageData and read by the
     * grid's touch listener.
     */
    double gridRows = 0;
    private MediaPlayer mediaPlayer;
    private MediaRecorder myAudioRecorder;
    /**
     * audioFileName, imageFileName and timeStamp are overwritten each time a new recording or
     * capture begins, and the capture result handler rebuilds the photo's file name from
     * timeStamp.
     */
    String audioFileName = "no_audio.mp3", imageFileName = "no_image.jpg", timeStamp, audioName = "", imageToEdit = "", videoToEdit = "";
    File storageDir = Environment.getExternalStorageDirectory();
    String videoPath;
    /**
     * Full path of the current audio file. Set by Record, by the edit-recording dialog and by
     * getAudioData, and read by Play.
     */
    private String outputFile = null;
    ArrayList<String> constructionTypes = new ArrayList<>();
    /**
     * Image rows of this form, filled by getImageData and shown by ImageAdapter; four entries is
     * the limit the image icon enforces.
     */
    public ArrayList<File_Model> list_model = new ArrayList<File_Model>();
    /**
     * Video rows of this form, filled by getVideoData and shown by VideoAdapter; one entry is the
     * limit the video icon enforces.
     */
    public ArrayList<File_Model> list_model2 = new ArrayList<File_Model>();
    /**
     * Assigned at the end of onCreate; they rebuild the grids from the database after captions,
     * deletions or captures change them.
     */
    Runnable refreshImages;
    Runnable refreshVideos;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_construction_observation_edit);
        // Keeps the soft keyboard closed when the form opens, even though it contains many text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run first: it creates db and binds every view used below. It also puts "0" in every
        // coordinate field, and the loaded row overwrites those values further down.
        init();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is read under the key "imie". Its value is the prefix of every audio,
        // image and video file name made here.
        imei = prefs.getString("imie", "");
        uploadedFlag = prefs.getInt("uploaded", 0);

        Intent i = getIntent();
        // The same dbname, date, road_code and uuid extras are passed on to Observation_List when
        // the user saves or goes back.
        dbName = i.getStringExtra("dbname");
        constType = i.getStringExtra("const_type");
        roadCode = i.getStringExtra("road_code");
        date = i.getStringExtra("date");
        formId = i.getStringExtra("form_id");
        status = i.getStringExtra("status");
        uuid = i.getStringExtra("uuid");

        // Has to run before textChangeListeners, which calls equals on the construction spinner's
        // selected item; the type list from InternalDatabase therefore needs at least one entry.
        loadSpinnerData();
        textChangeListeners();

        // The media lists load before the observation row. Each one filters the database's rows of
        // that type by formId.
        getAudioData();
        getImageData();
        getVideoData();

        // Each of the three GPS buttons opens the same dialog layout, but its Set button writes to
        // a different set of fields: the point, the line start or the line end.
        btnPointGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPlGPS();
            }
        });

        btnLineFromGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLlfGPS();
            }
        });

        btnLineToGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLltGPS();
            }
        });

        // Fires when the user or a setSelection call changes the location type. "Point Location"
        // enables only the point fields and the point GPS button; any other value enables only the
        // line end fields and their buttons.
        locationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stored in the field because saveInitialDetails chooses which coordinates to
                // parse from locationType.
                locationType = locationTypeSpinner.getSelectedItem().toString();

                if(locationType.equals("Point Location")){

                    btnLineFromGps.setEnabled(false);
                    btnLineToGps.setEnabled(false);
                    lineLatitudeFrom.setEnabled(false);
                    lineLongitudeFrom.setEnabled(false);
                    lineLatitudeTo.setEnabled(false);
                    lineLongitudeTo.setEnabled(false);

                    btnPointGps.setEnabled(true);
                    pointLatitude.setEnabled(true);
                    pointLongitude.setEnabled(true);
                    pointElevation.setEnabled(true);

                }else{

                    btnPointGps.setEnabled(false);
                    pointLatitude.setEnabled(false);
                    pointLongitude.setEnabled(false);
                    pointElevation.setEnabled(false);

                    btnLineFromGps.setEnabled(true);
                    btnLineToGps.setEnabled(true);
                    lineLatitudeFrom.setEnabled(true);
                    lineLongitudeFrom.setEnabled(true);
                    lineLatitudeTo.setEnabled(true);
                    lineLongitudeTo.setEnabled(true);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any type other than "Other" disables and clears otherEdit. saveInitialDetails reads
        // otherEdit only when "Other" is selected.
        constructionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(constructionSpinner.getSelectedItem().toString().equals("Other")) {
                    otherEdit.setEnabled(true);
                }else{
                    otherEdit.setEnabled(false);
                    otherEdit.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With several rows the loop leaves the last row's values in the form. With none, the form
        // keeps init's zeros, and consId, obsFormId and obsUuid keep their defaults.
        ArrayList<Construction_Observation_Model> construction_Observation_Model = db.getConstructionObs(formId);

        for(int j=0; j < construction_Observation_Model.size(); j++) {
            // These identity values are not shown on screen. They are kept so saveInitialDetails
            // can write back to the same row.
            consId = construction_Observation_Model.get(j).getCons_id();
            obsFormId = construction_Observation_Model.get(j).getForm_id();
            obsUuid = construction_Observation_Model.get(j).getUuid();
            String constructionType = construction_Observation_Model.get(j).getConst_type();
            String location = construction_Observation_Model.get(j).getLocation();
            String observationNotes = construction_Observation_Model.get(j).getObservation_notes();
            String qualityRatingText = construction_Observation_Model.get(j).getQuality_rating();
            // Values appear in Double.toString form; a stored 0 shows as "0.0".
            String pointLatitudeText = Double.toString(construction_Observation_Model.get(j).getPoint_latitude());
            String pointLongitudeText = Double.toString(construction_Observation_Model.get(j).getPoint_longitude());
            String pointElevationText = Double.toString(construction_Observation_Model.get(j).getElevation());
            String lineLatitudeFromText = Double.toString(construction_Observation_Model.get(j).getLine_latitude_from());
            String lineLongitudeFromText = Double.toString(construction_Observation_Model.get(j).getLine_longitude_from());
            String altitudeFromText = Double.toString(construction_Observation_Model.get(j).getAltitude_from());
            String lineLatitudeToText = Double.toString(construction_Observation_Model.get(j).getLine_latitude_to());
            String lineLongitudeToText = Double.toString(construction_Observation_Model.get(j).getLine_longitude_to());
            String altitudeToText = Double.toString(construction_Observation_Model.get(j).getAltitude_to());

            // typeMatched is reset on every pass but set to 1 only just before break, so after the
            // loop it is 1 only if some item equals the stored type.
            for (int a= 0; a < constructionSpinner.getCount(); a++) {
                typeMatched = 0;
                if (constructionSpinner.getItemAtPosition(a).equals(constructionType)) {
                    constructionSpinner.setSelection(a);
                    typeMatched = 1;
                    break;
                }
            }
            // A stored type missing from the list is treated as a custom entry made under "Other".
            // For example, a stored "Culvert repair" that no list item matches selects "Other" and
            // puts "Culvert repair" in otherEdit.
            if(typeMatched == 0) {
                for (int a= 0; a < constructionSpinner.getCount(); a++) {
                    if(constructionSpinner.getItemAtPosition(a).equals("Other")) {
                        constructionSpinner.setSelection(a);
                        otherEdit.setText(constructionType);
                    }
                }
            }
            locationEdit.setText(location);
            observationNotesEdit.setText(observationNotes);
            // The match is by exact text. If nothing matches, the spinner keeps its first item,
            // which is what will be saved.
            for (int b = 0; b < qualitySpinner.getCount(); b++) {
                if (qualitySpinner.getItemAtPosition(b).toString().equals(qualityRatingText)) {
                    qualitySpinner.setSelection(b);
                }
            }
            // The stored doubles replace the "0" that init wrote, so the zero check on Save sees
            // the stored values.
            pointLatitude.setText(pointLatitudeText);
            pointLongitude.setText(pointLongitudeText);
            pointElevation.setText(pointElevationText);
            lineLatitudeFrom.setText(lineLatitudeFromText);
            lineLongitudeFrom.setText(lineLongitudeFromText);
            llFromElevation.setText(altitudeFromText);
            lineLatitudeTo.setText(lineLatitudeToText);
            lineLongitudeTo.setText(lineLongitudeToText);
            llToElevation.setText(altitudeToText);

            // Overwrites the field the spinner listener sets. Both it and the matching spinner
            // selection below come from the stored row.
            locationType = construction_Observation_Model.get(j).getLocation_type();

            for (int d = 0; d < locationTypeSpinner.getCount(); d++) {
                if (locationTypeSpinner.getItemAtPosition(d).equals(locationType)) {
                    locationTypeSpinner.setSelection(d);
                }
            }

            // Applies the same enable rule as the spinner listener right away, without waiting for
            // the selection callback. In this block the two line elevation fields are also
            // switched with the line ends.
            if(locationType.equals("Point Location")){

                btnLineFromGps.setEnabled(false);
                btnLineToGps.setEnabled(false);
                lineLatitudeFrom.setEnabled(false);
                lineLongitudeFrom.setEnabled(false);
                lineLatitudeTo.setEnabled(false);
                lineLongitudeTo.setEnabled(false);
                llFromElevation.setEnabled(false);
                llToElevation.setEnabled(false);

                btnPointGps.setEnabled(true);
                pointLatitude.setEnabled(true);
                pointLongitude.setEnabled(true);
                pointElevation.setEnabled(true);

            } else {

                btnPointGps.setEnabled(false);
                pointLatitude.setEnabled(false);
                pointLongitude.setEnabled(false);
                pointElevation.setEnabled(false);

                btnLineFromGps.setEnabled(true);
                btnLineToGps.setEnabled(true);
                lineLatitudeFrom.setEnabled(true);
                lineLongitudeFrom.setEnabled(true);
                lineLatitudeTo.setEnabled(true);
                lineLongitudeTo.setEnabled(true);
                llFromElevation.setEnabled(true);
                llToElevation.setEnabled(true);
            }
        }

        // At most four photos per form. With four rows already in list_model the camera is not
        // opened.
        imageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(list_model.size() >= 4){
                    Toast.makeText(New_Construction_Observation_Edit.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                }else{
                    open();
                }
            }
        });

        // Only one video per form. The file name has the form imei_yyyyMMdd_HHmmss.mp4, and
        // Video_Record receives both the full path and the bare name.
        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(list_model2.size() >= 1){
                    Toast.makeText(New_Construction_Observation_Edit.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                }else{
                    String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // Makes sure the form's folder exists before the recording screen writes the
                    // video there.
                    File folder = new File(Environment.getExternalStorageDirectory(), "/KURA_CSM/"+dbName);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    videoPath = storageDir + "/KURA_CSM/" + dbName + "/" + imei + "_" + ts + ".mp4";
                    videoName = imei + "_" + ts + ".mp4";

                    Intent intent = new Intent(New_Construction_Observation_Edit.this, Video_Record.class);
                    intent.putExtra("videoName", videoPath);
                    intent.putExtra("v_name", videoName);
                    intent.putExtra("form_id", formId);
                    intent.putExtra("dbname", dbName);
                    intent.putExtra("date", date);
                    intent.putExtra("status", status);
                    intent.putExtra("uuid", uuid);
                    startActivity(intent);
                }
            }
        });

/*-------------- Audio Recording ---------------*/
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every press makes a new timestamped name, so an earlier file of this form is not
                // overwritten by this button.
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                audioFileName = imei + "_" + ts + ".mp3";
                outputFile = Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + audioFileName;

                // MediaRecorder needs its source, output format, encoder and output file set in
                // this order before prepare and start; calling them in another order throws
                // IllegalStateException.
                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                myAudioRecorder.setOutputFile(outputFile);

                try {
                    // Set before prepare. Together with recordingInProgress, it lets
                    // checkValidation refuse to save during a recording.
                    audioStarted = 1;
                    myAudioRecorder.setMaxDuration(300000); //limits recording to 5 minutes
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                    // Registered after start. When the 300000 ms limit set above is reached,
                    // onInfo stops the recorder the same way the Stop button does.
                    myAudioRecorder.setOnInfoListener(New_Construction_Observation_Edit.this);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    recordingFailed();
                    return;
                }

                // Recording has started, so only Stop stays usable; a second Record press cannot
                // create a second recorder.
                btnRecord.setEnabled(false);
                btnStopRecord.setEnabled(true);

                recordingInProgress = 1;

                // The Audio row is inserted as soon as recording starts. The later getAudioData
                // call finds it by formId and from then on keeps Record disabled.
                File_Model file_model = new File_Model();
                file_model.setFile_name(audioFileName);
                file_model.setFile_type("Audio");
                file_model.setForm_id(formId);
                file_model.setUuid(uuid);
                db.addImage(file_model);
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
            }
        });

        btnStopRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop ends and finalises the file, and release frees the recorder. Setting the
                // field to null marks that no recording is active.
                myAudioRecorder.stop();
                myAudioRecorder.release();
                myAudioRecorder  = null;
                recordingInProgress = 0;
                btnStopRecord.setEnabled(false);
                // Reloads the Audio row so its name shows in the list and outputFile points at the
                // new file, ready for Play.
                getAudioData();
                Toast.makeText(getApplicationContext(), "Audio recorded successfully", Toast.LENGTH_LONG).show();
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press stops the player still playing and builds a new one for outputFile;
                // stopAudio releases it.
                stopAudio();
                mediaPlayer = new MediaPlayer();
                try {
                    // Plays whatever outputFile holds: the recording just made, or the file
                    // getAudioData found for this form.
                    mediaPlayer.setDataSource(outputFile);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failed player is released and cleared, so a later stopAudio does not
                    // call stop on a player that never finished preparing.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Toast.makeText(getApplicationContext(), "Could not play the audio", Toast.LENGTH_LONG).show();
                    return;
                }
                mediaPlayer.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_LONG).show();
            }
        });

        btnStopPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
            }
        });

        audioNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends any playback before the file can be deleted or recorded over.
                stopAudio();

                // The trimmed file name shown for this form's Audio row; it names the file that
                // both dialog branches act on.
                audioName = audioNameView.getText().toString().trim();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Edit mode (1) records again straight away. Delete mode (0) removes the row and
                // the file. With any other flag value the dialog offers only Cancel.
                if(uploadedFlag == 1) {

                    // Setting Dialog Title
                    builder.setTitle("Edit Recording!");
                    // Setting Dialog Message
                    builder.setMessage("Are you sure you want to edit the audio recording?\nNote: When you press Edit button the recording starts instantly, press stop button as usual to stop after recording is done.");
                    builder.setCancelable(false);
                    // Setting Positive Button
                    builder.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            // The old file is deleted and the new recording is written under the
                            // same name, so the existing Audio row stays valid without any
                            // database change.
                            File fileToDelete = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + audioName);

                            if (fileToDelete.exists()) {
                                fileToDelete.delete();
                            }

                            // Reuses the stored name instead of a new timestamped one, which is
                            // why no addImage call follows in this branch.
                            audioFileName = audioName;
                            outputFile = Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + audioFileName;

                            myAudioRecorder = new MediaRecorder();
                            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            myAudioRecorder.setOutputFile(outputFile);

                            try {
                                audioStarted = 1;
                                myAudioRecorder.setMaxDuration(300000); //limits recording to 5 minutes
                                myAudioRecorder.prepare();
                                myAudioRecorder.start();
                                // Same callback as the Record button, so the 5 minute limit also
                                // applies to re-recording.
                                myAudioRecorder.setOnInfoListener(New_Construction_Observation_Edit.this);
                            } catch (IllegalStateException | IOException e) {
                                e.printStackTrace();
                                recordingFailed();
                                return;
                            }

                            btnRecord.setEnabled(false);
                            btnStopRecord.setEnabled(true);

                            recordingInProgress = 1;
                            // Hides the old entry while it is being replaced. Stopping calls
                            // getAudioData, which shows it again.
                            audioList.setVisibility(View.GONE);
                            Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();

                        }
                    });

                } else if(uploadedFlag == 0) {
                    // Setting Dialog Title
                    builder.setTitle("Delete Recording!");
                    // Setting Dialog Message
                    builder.setMessage("Are you sure you want to delete the audio recording?");
                    builder.setCancelable(false);
                    // Setting Positive Button
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // audioId is the id of this form's Audio row, as getAudioData found it.
                            String audioRowId = String.valueOf(audioId);

                            // The file is deleted only if removing the row succeeded. getAudioData
                            // then finds no Audio row for this form and enables Record again.
                            if (db.removeImage(audioRowId)) {
                                File fileToDelete = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + audioName);
                                if (fileToDelete.exists()) {
                                    fileToDelete.delete();
                                }
                                // Copies the changed database to external storage before the list
                                // is refreshed.
                                exportDB();
                                getAudioData();
                                Toast.makeText(New_Construction_Observation_Edit.this, "Successfully Deleted", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(New_Construction_Observation_Edit.this, "Could not delete the file.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }

                // Setting Negative "Cancel" Button
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Every branch gets this Cancel button, so the dialog, which cannot be
                    // cancelled otherwise, can always be closed.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // Showing Alert Message
                builder.create().show();
            }
        });

/*-------------- Save Data ---------------*/
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only "Point Location" and "Line Location" lead to a save. If another location
                // type is selected, the press does nothing.
                if (locationTypeSpinner.getSelectedItem().toString().equals("Point Location")){

                    // Blocks saving when both fields hold zero: "0", the text init() puts in them,
                    // or a stored zero as the loader shows it ("0.0").
                    if (pointLatitude.getText().toString().trim().matches(ZERO) && pointLongitude.getText().toString().trim().matches(ZERO)) {
                        Toast.makeText(New_Construction_Observation_Edit.this, "Co-ordinates are required- cannot be 0.", Toast.LENGTH_SHORT).show();
                    } else{
                        // Saving happens only if every required field has text and no recording is
                        // running. The user is then sent to Observation_List with the extras this
                        // screen received.
                        if (checkValidation()) {
                            // db is replaced with a new controller before saveInitialDetails uses
                            // it.
                            db = new SqliteController(getApplicationContext());
                            saveInitialDetails();

                            Intent i = new Intent(New_Construction_Observation_Edit.this, Observation_List.class);
                            i.putExtra("dbname", dbName);
                            i.putExtra("date", date);
                            i.putExtra("road_code", roadCode);
                            i.putExtra("uuid", uuid);
                            startActivity(i);
                        }
                    }

                } else if(locationTypeSpinner.getSelectedItem().toString().equals("Line Location")){

                    // Both line ends are checked for zero in the same way.
                    if (lineLatitudeFrom.getText().toString().trim().matches(ZERO) && lineLongitudeFrom.getText().toString().trim().matches(ZERO)) {
                        // For example, from-end "0" and "85.3" passes this check, while "0" and
                        // "0.0" is blocked. The to-end is checked only if the from-end passes, so
                        // one press shows at most one toast.
                        Toast.makeText(New_Construction_Observation_Edit.this, "Co-ordinates are required- cannot be 0.", Toast.LENGTH_SHORT).show();
                    } else if (lineLatitudeTo.getText().toString().trim().matches(ZERO) && lineLongitudeTo.getText().toString().trim().matches(ZERO)) {
                        Toast.makeText(New_Construction_Observation_Edit.this, "Co-ordinates are required- cannot be 0.", Toast.LENGTH_SHORT).show();
                    } else {
                        // Same validation and save path as the point branch.
                        if (checkValidation()) {

                            db = new SqliteController(getApplicationContext());
                            saveInitialDetails();

                            Intent i = new Intent(New_Construction_Observation_Edit.this, Observation_List.class);
                            i.putExtra("dbname", dbName);
                            i.putExtra("date", date);
                            i.putExtra("road_code", roadCode);
                            i.putExtra("uuid", uuid);
                            startActivity(i);
                        }
                    }
                }
            }
        });

        // With more than one row of photos, the grid asks its parent not to take the touch, so the
        // grid scrolls itself. For example, five photos in four columns gives 2 rows. Returning
        // false leaves the rest of the touch handling unchanged.
        imageGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(gridRows > 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // getImageData already clears the list and sets a new adapter. The notify and invalidate
        // calls then redraw the cells that are already shown.
        refreshImages = new Runnable() {
            @Override
            public void run() {
                list_model.clear();
                getImageData();
                imageAdapter.notifyDataSetChanged();
                imageGrid.invalidateViews();
                imageGrid.refreshDrawableState();
            }
        };

        // Run from onResume, so a video added by the recording screen appears when this screen
        // comes back to the front.
        refreshVideos = new Runnable() {
            @Override
            public void run() {
                list_model2.clear();
                getVideoData();
                videoAdapter.notifyDataSetChanged();
                videoGrid.invalidateViews();
                videoGrid.refreshDrawableState();
            }
        };
    }

    public void init() {
        // Created before anything else because the get*Data calls in onCreate read from it.
        db = new SqliteController(getApplicationContext());

        btnPointGps = (Button) findViewById(R.id.latlong);
        btnLineFromGps = (Button) findViewById(R.id.line_latlong_from);
        btnLineToGps = (Button) findViewById(R.id.line_latlong_to);

        pointLatitude = (EditText) findViewById(R.id.point_latitude);
        // "0" is the starting text that the zero check on Save rejects until real coordinates are
        // entered.
        pointLatitude.setText("0");
        pointLongitude = (EditText) findViewById(R.id.point_longitude);
        pointLongitude.setText("0");
        pointElevation = (EditText) findViewById(R.id.point_elevation);
        pointElevation.setText("0");

        lineLatitudeFrom = (EditText) findViewById(R.id.line_latitude_from);
        lineLatitudeFrom.setText("0");
        lineLongitudeFrom = (EditText) findViewById(R.id.line_longitude_from);
        lineLongitudeFrom.setText("0");
        lineLatitudeTo = (EditText) findViewById(R.id.line_latitude_to);
        lineLatitudeTo.setText("0");
        lineLongitudeTo = (EditText) findViewById(R.id.line_longitude_to);
        lineLongitudeTo.setText("0");
        llFromElevation = (EditText) findViewById(R.id.ll_from_elevation);
        llFromElevation.setText("0");
        llToElevation = (EditText) findViewById(R.id.ll_to_elevation);
        llToElevation.setText("0");

        locationEdit = (EditText) findViewById(R.id.location);
        observationNotesEdit = (EditText) findViewById(R.id.observation_notes);

        locationTypeSpinner = (Spinner) findViewById(R.id.location_type);
        constructionSpinner = (Spinner) findViewById(R.id.construction_type);
        qualitySpinner = (Spinner) findViewById(R.id.quality_rating);
        // The quality ratings come from a fixed resource array, and the stored rating is matched
        // against these strings in onCreate.
        ArrayAdapter adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.quality_rating));
        qualitySpinner.setAdapter(adapter2);

        otherEdit = (EditText) findViewById(R.id.other);

        audioNameView = (TextView) findViewById(R.id.tv_audio_name);

        imageToggle = (TextView)findViewById(R.id.tv_image);
        // Clicking the label shows or hides the photo grid; the arrow points down when the grid is
        // visible and up when it is hidden.
        imageToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageGrid.getVisibility() == View.VISIBLE) {
                    imageGrid.setVisibility(View.GONE);
                    imageToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                } else {
                    imageGrid.setVisibility(View.VISIBLE);
                    imageToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });
        videoLabel = (TextView) findViewById(R.id.tv_video);

        captionEdit = (EditText) findViewById(R.id.et_img_caption);

        imageIcon = (ImageView) findViewById(R.id.iv_image);
        videoIcon = (ImageView) findViewById(R.id.iv_video);

        imageGrid = (GridView) findViewById(R.id.gv_image);
        videoGrid = (GridView) findViewById(R.id.gv_video);

        btnSave = (Button) findViewById(R.id.save);
        btnPlay = (Button) findViewById(R.id.btn_play);
        btnStopPlayback = (Button) findViewById(R.id.btn_stop);
        btnRecord = (Button) findViewById(R.id.record);
        btnStopRecord = (Button) findViewById(R.id.stop);
        // The audio row container that getAudioData shows or hides, depending on whether this form
        // has a recording.
        audioList = (LinearLayout) findViewById(R.id.tl_audio_list);
    }

    private void loadSpinnerData() {
        // Clearing first means a repeated call does not add every type twice.
        constructionTypes.clear();
        internalDb = new InternalDatabase(getApplicationContext());
        String typeLabel = "";
        // The types come from a separate InternalDatabase, in the order getType returns them. That
        // order sets the spinner positions the loader searches in onCreate.
        ArrayList<Construction_type_Model> construction_type_Model = internalDb.getType();
        if (construction_type_Model.size() > 0) {
            for (int type = 0; type < construction_type_Model.size(); type++) {
                typeLabel = construction_type_Model.get(type).getType();
                constructionTypes.add(typeLabel);
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, constructionTypes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter wraps constructionTypes directly, so the spinner shows exactly the loaded
        // list.
        constructionSpinner.setAdapter(dataAdapter);
    }

    /**
     * Every watcher calls Validation.hasText after each edit so the field is rechecked while
     * typing. The returned result is not used here.
     */
    public void textChangeListeners(){
        pointLatitude.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same check that checkValidation runs for this field on Save.
                Validation.hasText(pointLatitude);
            }
        });

        pointLongitude.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.hasText(pointLongitude);
            }
        });

        pointElevation.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.hasText(pointElevation);
            }
        });

        // Runs in onCreate before the loader sets a selection, so the Other watcher is attached
        // only when the first construction type in the list is "Other".
        if(constructionSpinner.getSelectedItem().equals("Other")) {
            otherEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Validation.hasText(otherEdit);
                }
            });
        }
    }

/*----------------- Audio Recording --------------*/
    public void getAudioData(){
        ArrayList<File_Model> file_model = db.getImage("Audio");
        // Without an Audio row of this form, recording is enabled and the list is hidden; the loop
        // below shows this form's row.
        btnRecord.setEnabled(true);
        audioList.setVisibility(View.GONE);
        // Only this form's row sets audioId and outputFile.
        for(int j=0; j < file_model.size(); j++) {
            // A row whose form id is not formId, for example another observation's recording, is
            // skipped below.
            String file_form = file_model.get(j).getForm_id();
            String file_name = file_model.get(j).getFile_name();
            String file_note = file_model.get(j).getFile_note();
            String file_type = file_model.get(j).getFile_type();
            String file_uuid = file_model.get(j).getUuid();
            // If several Audio rows carry this form id, the last one decides the shown name,
            // audioId and outputFile.
            if(file_form.equals(formId)) {
                audioList.setVisibility(View.VISIBLE);

                // A form with a recording cannot start another one; the only way to replace it is
                // the dialog shown when the name is tapped.
                btnRecord.setEnabled(false);
                btnStopRecord.setEnabled(false);

                audioNameView.setText(file_name);
                audioId = file_model.get(j).getId();
                // The path is built from the stored name, so Play works right after the screen
                // opens, before anything is recorded.
                outputFile = Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + file_name.trim();
            }
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only the max-duration notice is handled; any other info code is ignored.
        if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
            // Uses the recorder passed in, then clears the field, leaving the same state the Stop
            // button leaves.
            mr.stop();
            mr.release();
            myAudioRecorder  = null;
            recordingInProgress = 0;
            btnStopRecord.setEnabled(false);
            // Reloads the Audio row so Record stays locked and the recorded name is shown.
            getAudioData();
            Toast.makeText(getApplicationContext(), "Maximum Duration Reached.\nAudio recorded successfully", Toast.LENGTH_LONG).show();
        }
    }
/*----------------- Audio Recording - Ends-----------*/

/*----------------- Image Recording --------------*/
    public void getImageData(){
        // Clearing first means each call rebuilds the list from the database instead of adding to
        // it.
        list_model.clear();
        ArrayList<File_Model> file_model = db.getImage("Image");
        for(int j=0; j < file_model.size(); j++) {
            int file_id = file_model.get(j).getId();
            String file_form = file_model.get(j).getForm_id();
            String file_name = file_model.get(j).getFile_name();
            String file_note = file_model.get(j).getFile_note();
            String file_type = file_model.get(j).getFile_type();
            String file_uuid = file_model.get(j).getUuid();
            // Each matching row is copied field by field into a new File_Model, and the adapter
            // reads only from these copies.
            if(file_form.equals(formId)) {

                File_Model file_models = new File_Model();
                file_models.setId(file_id);
                file_models.setForm_id(file_form);
                file_models.setFile_name(file_name);
                file_models.setFile_note(file_note);
                file_models.setFile_type(file_type);
                file_models.setUuid(file_uuid);
                list_model.add(file_models);
            }
        }
        // The grid is shown if there is at least one photo. With none, it keeps its current
        // visibility.
        if(list_model.size() > 0){
            imageGrid.setVisibility(View.VISIBLE);
            imageToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        // A new adapter is built on each call, which is how refreshes pick up the rebuilt
        // list_model.
        imageAdapter = new ImageAdapter(this);
        imageGrid.setAdapter(imageAdapter);

        // Rows are photos divided by columns, rounded up. For example, 3 photos in 2 columns gives
        // 1.5, which rounds up to 2. An empty list gives 0.
        gridRows = (double) imageGrid.getCount() / (double) imageGrid.getNumColumns();
        gridRows = Math.ceil(gridRows);
    }

    /**
     * Adapter over list_model, one cell per photo. A tap on the caption edits it; a tap on the
     * photo deletes it or retakes it, depending on uploadedFlag.
     */
    private class ImageAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ViewHolder holder;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_model.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row; click handlers read list_model at that
            // position directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates a cell only when there is no view to reuse, and keeps its child views in a
            // holder set as the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
                holder.captionView = (TextView) convertView.findViewById(R.id.tv_caption);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String caption = list_model.get(position).getFile_note().trim();
            final String imageName = list_model.get(position).getFile_name().trim();

            // The placeholder name skips decoding, so no file is read for it.
            if(imageName.equals("no_image.jpg")){
            } else {
                String path = Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + imageName;

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half the width and height, for example a 1024x768
                // file becomes 512x384, which cuts memory per cell to a quarter.
                options.inSampleSize = 2;

                // decodeFile returns null for a missing or unreadable file, and then no new image
                // is set on the cell.
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
                    BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                    holder.photoView.setImageDrawable(background);
                }
            }

            holder.captionView.setText(caption);

            holder.captionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reads the caption at click time, so the dialog starts with the value
                    // currently in the list.
                    String caption = list_model.get(position).getFile_note();
                    final int id = list_model.get(position).getId();

                    AlertDialog.Builder builder = new AlertDialog.Builder(New_Construction_Observation_Edit.this);
                    builder.setCancelable(true);
                    builder.setTitle("Update Caption");

                    final EditText input = new EditText(New_Construction_Observation_Edit.this);
                    input.setText(caption);
                    builder.setView(input);

                    // The confirming action is placed in the negative button slot and Cancel in
                    // the positive slot; only their placement in the dialog is affected.
                    builder.setNegativeButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File_Model caption_edit = new File_Model();
                            caption_edit.setId(id);
                            String uCaption = input.getText().toString().trim();
                            caption_edit.setFile_note(uCaption);
                            // Only the id and the new note are set on the model passed to
                            // updateDescription.
                            boolean updateStatus = db.updateDescription(caption_edit);
                            if (updateStatus == true) {
                                // On success the database copy is exported and the grid is
                                // rebuilt, so the new caption appears in the cell.
                                exportDB();
                                runOnUiThread(refreshImages);
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Caption updated", Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Could not update caption", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();

                }
            });

            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(New_Construction_Observation_Edit.this);
                    builder.setCancelable(true);

                    // A flag of 0 offers deletion and 1 offers retaking. With any other value,
                    // only Cancel is shown.
                    if(uploadedFlag == 0) {
                        //------ Setting Dialog Title---------//
                        builder.setTitle("Delete Record");

                        builder.setMessage("Are you sure you want to Delete Record?");
                        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String imageId = String.valueOf(list_model.get(position).getId());
                                String imageName = list_model.get(position).getFile_name();
                                // The row is removed first, then the photo file in the form's
                                // folder, then the grid is rebuilt and the database exported.
                                db.removeImage(imageId);
                                File img_file = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + imageName);
                                if(img_file.exists()) {
                                    img_file.delete();
                                }
                                runOnUiThread(refreshImages);
                                exportDB();
                                Toast.makeText(getApplicationContext(), "Image Deleted", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if(uploadedFlag == 1) {
                        //------ Setting Dialog Title---------//
                        builder.setTitle("Edit Record");

                        builder.setMessage("Are you sure you want to Edit Record?");
                        builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sets the target before open. The next successful capture in
                                // onActivityResult then replaces that file's contents under its
                                // old name instead of adding a row.
                                imageEditMode = 1;
                                editImageId = list_model.get(position).getId();
                                imageToEdit = list_model.get(position).getFile_name();
                                open();
                            }
                        });
                    }

                    //----- On clicking the cancel button----//
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();

                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView captionView;
            ImageView photoView;
        }
    }
/*----------------- Image Recording - Ends-----------*/

/*----------------- Video Recording --------------*/
public void getVideoData(){
    // Same filtering as getImageData, applied to "Video" rows.
    list_model2.clear();
    ArrayList<File_Model> file_model2 = db.getImage("Video");
    for(int j=0; j < file_model2.size(); j++) {
        int file_id = file_model2.get(j).getId();
        String file_form = file_model2.get(j).getForm_id();
        String file_name = file_model2.get(j).getFile_name();
        String file_note = file_model2.get(j).getFile_note();
        String file_type = file_model2.get(j).getFile_type();
        String file_uuid = file_model2.get(j).getUuid();
        if(file_form.equals(formId)) {

            File_Model file_models = new File_Model();
            file_models.setId(file_id);
            file_models.setForm_id(file_form);
            file_models.setFile_name(file_name);
            file_models.setFile_note(file_note);
            file_models.setFile_type(file_type);
            file_models.setUuid(file_uuid);
            list_model2.add(file_models);
        }
    }
    // The grid is shown once a video exists; with none, it keeps its current visibility.
    if(list_model2.size() > 0){
        videoGrid.setVisibility(View.VISIBLE);
    }
    videoAdapter = new VideoAdapter(this);
    videoGrid.setAdapter(videoAdapter);
}

    /**
     * Adapter over list_model2 that works the same way as ImageAdapter, except that no thumbnail
     * is decoded.
     */
    private class VideoAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ViewHolder holder;

        public VideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_model2.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photoView = (ImageView) convertView.findViewById(R.id.photo);
                holder.captionView = (TextView) convertView.findViewById(R.id.tv_caption);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final String caption = list_model2.get(position).getFile_note().trim();
            final String imageName = list_model2.get(position).getFile_name().trim();

            // Every video cell shows the same fixed icon, centred, rather than a frame from the
            // video.
            Drawable myDrawable = getResources().getDrawable(R.drawable.video2);
            holder.photoView.setImageDrawable(myDrawable);
            holder.photoView.setScaleType(ImageView.ScaleType.CENTER);

            holder.captionView.setText(caption);

            holder.captionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String caption = list_model2.get(position).getFile_note();
                    final int id = list_model2.get(position).getId();

                    AlertDialog.Builder builder = new AlertDialog.Builder(New_Construction_Observation_Edit.this);
                    builder.setCancelable(true);
                    builder.setTitle("Update Caption");

                    final EditText input = new EditText(New_Construction_Observation_Edit.this);
                    input.setText(caption);
                    builder.setView(input);

                    builder.setNegativeButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            File_Model caption_edit = new File_Model();
                            caption_edit.setId(id);
                            String uCaption = input.getText().toString().trim();
                            caption_edit.setFile_note(uCaption);
                            // Same caption update as for photos; on success the video grid is
                            // rebuilt.
                            boolean updateStatus = db.updateDescription(caption_edit);
                            if (updateStatus == true) {
                                exportDB();
                                runOnUiThread(refreshVideos);
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Caption updated", Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), "Could not update caption", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    dialog.show();

                }
            });

            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(New_Construction_Observation_Edit.this);
                    builder.setCancelable(true);

                    // Delete mode removes the video row and file; edit mode opens the recording
                    // screen with the old name.
                    if(uploadedFlag == 0) {
                        //------ Setting Dialog Title---------//
                        builder.setTitle("Delete Record");

                        builder.setMessage("Are you sure you want to Delete Video?");
                        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String imageId = String.valueOf(list_model2.get(position).getId());
                                String imageName = list_model2.get(position).getFile_name();
                                // The row is removed, then the file, then the database is exported
                                // and the grid rebuilt.
                                db.removeImage(imageId);
                                File img_file = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + imageName);
                                if(img_file.exists()) {
                                    img_file.delete();
                                }
                                exportDB();
                                runOnUiThread(refreshVideos);
                                Toast.makeText(getApplicationContext(), "Image Deleted", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else if(uploadedFlag == 1) {
                        //------ Setting Dialog Title---------//
                        builder.setTitle("Edit Record");

                        builder.setMessage("Are you sure you want to Edit Video?");
                        builder.setNegativeButton("Edit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag and the old name travel as the extras vid_edit and
                                // prev_vid. The new recording gets its own timestamped path, built
                                // the same way as a new video.
                                videoEditFlag = 1;
                                videoToEdit = list_model2.get(position).getFile_name().trim();
                                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                File folder = new File(Environment.getExternalStorageDirectory(), "/KURA_CSM/"+dbName);
                                if (!folder.exists()) {
                                    folder.mkdirs();
                                }
                                videoPath = storageDir + "/KURA_CSM/" + dbName + "/" + imei + "_" + ts + ".mp4";
                                videoName = imei + "_" + ts + ".mp4";

                                Intent intent = new Intent(New_Construction_Observation_Edit.this, Video_Record.class);
                                intent.putExtra("videoName", videoPath);
                                intent.putExtra("v_name", videoName);
                                intent.putExtra("form_id", formId);
                                intent.putExtra("dbname", dbName);
                                intent.putExtra("date", date);
                                intent.putExtra("status", status);
                                intent.putExtra("uuid", uuid);
                                intent.putExtra("prev_vid", videoToEdit);
                                intent.putExtra("vid_edit", videoEditFlag);
                                startActivity(intent);
                            }
                        });
                    }

                    //----- On clicking the cancel button----//
                    builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();

                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView captionView;
            ImageView photoView;
        }
    }
/*----------------- Video Recording - Ends-----------*/

    /** Releases a recorder that could not start; no Audio row is added and recording stays enabled. */
    private void recordingFailed() {
        // Called only from the catch blocks right after the recorder was created, so the field is
        // not null here.
        myAudioRecorder.release();
        myAudioRecorder = null;
        Toast.makeText(getApplicationContext(), "Recording failed", Toast.LENGTH_LONG).show();
    }

    public void stopAudio() {
        // Does nothing when there is no player, so the Play button, the name tap and onPause can
        // all call it whatever state playback is in.
        if (mediaPlayer != null) {
            // mediaPlayer is left non-null only after prepare succeeded, so stop is called on a
            // prepared or playing player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void locationmanager(){
        // Getting LocationManager object
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Returns without registering only if both fine and coarse location are denied; the dialog
        // then opens with no fixes arriving.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MINIMUM_TIME_BETWEEN_UPDATES,
                MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
                locationListener
        );
    }

    public void getPlGPS(){
        // Registers for GPS fixes before the dialog is built, while the line-end methods register
        // after showing it. In both cases the listener writes into the gps* views assigned next.
        locationmanager();
        //Click GET GPS button from within the program------
        LayoutInflater inflater = LayoutInflater.from(context);
        final View openMapView = inflater.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(openMapView);

        // These fields are shared with MyLocationListener, so fixes go to this dialog's views
        // until another dialog replaces them.
        gpsLatitudeView = (TextView) openMapView.findViewById(R.id.editText);
        gpsLongitudeView = (TextView) openMapView.findViewById(R.id.editText1);
        gpsAccuracyView = (TextView) openMapView.findViewById(R.id.editText2);
        gpsAltitudeView = (TextView) openMapView.findViewById(R.id.editText3);

        //On Clicking Set Button----//
        builder.setCancelable(false)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Copies whatever the dialog shows when Set is pressed, which may be its
                        // starting text if no fix has arrived yet.
                        String latitude = gpsLatitudeView.getText().toString();
                        pointLatitude.setText(latitude);
                        String longitude = gpsLongitudeView.getText().toString();
                        pointLongitude.setText(longitude);
                        String altitude = gpsAltitudeView.getText().toString();
                        pointElevation.setText(altitude);
                        // Both buttons unregister the listener. The dialog cannot be cancelled any
                        // other way, so it always ends through one of them.
                        locationManager.removeUpdates(locationListener);
                    }
                })
                //----- On clicking the cancel button----//
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        locationManager.removeUpdates(locationListener);
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same as getPlGPS, but Set fills the line start fields.
     */
    public void getLlfGPS(){
        //Click GET GPS button from within the program------
        LayoutInflater inflater = LayoutInflater.from(context);
        final View openMapView = inflater.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(openMapView);

        gpsLatitudeView = (TextView) openMapView.findViewById(R.id.editText);
        gpsLongitudeView = (TextView) openMapView.findViewById(R.id.editText1);
        gpsAccuracyView = (TextView) openMapView.findViewById(R.id.editText2);
        gpsAltitudeView = (TextView) openMapView.findViewById(R.id.editText3);

        //On Clicking Set Button----//
        builder.setCancelable(false)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String latitude = gpsLatitudeView.getText().toString();
                        lineLatitudeFrom.setText(latitude);
                        String longitude = gpsLongitudeView.getText().toString();
                        lineLongitudeFrom.setText(longitude);
                        String altitude = gpsAltitudeView.getText().toString();
                        llFromElevation.setText(altitude);
                        locationManager.removeUpdates(locationListener);
                    }
                })
                //----- On clicking the cancel button----//
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        locationManager.removeUpdates(locationListener);
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Registered after the dialog exists; the listener writes into the views assigned above.
        locationmanager();
    }

    /**
     * Same as getPlGPS, but Set fills the line end fields.
     */
    public void getLltGPS(){
        //Click GET GPS button from within the program------
        LayoutInflater inflater = LayoutInflater.from(context);
        final View openMapView = inflater.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(openMapView);

        gpsLatitudeView = (TextView) openMapView.findViewById(R.id.editText);
        gpsLongitudeView = (TextView) openMapView.findViewById(R.id.editText1);
        gpsAccuracyView = (TextView) openMapView.findViewById(R.id.editText2);
        gpsAltitudeView = (TextView) openMapView.findViewById(R.id.editText3);

        //On Clicking Set Button----//
        builder.setCancelable(false)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String latitude = gpsLatitudeView.getText().toString();
                        lineLatitudeTo.setText(latitude);
                        String longitude = gpsLongitudeView.getText().toString();
                        lineLongitudeTo.setText(longitude);
                        String altitude = gpsAltitudeView.getText().toString();
                        llToElevation.setText(altitude);
                        locationManager.removeUpdates(locationListener);
                    }
                })
                //----- On clicking the cancel button----//
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        locationManager.removeUpdates(locationListener);
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Registered after the dialog exists, the same as for the line start.
        locationmanager();
    }

    /**
     * Formats each GPS fix and writes it into the open GPS dialog's views.
     */
    private class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {

            double gLatitude = location.getLatitude();
            // Rounds to six decimals using DecimalFormat and parses it back. For example,
            // 27.71724539 becomes 27.717245.
            gLatitude = Double.parseDouble(new DecimalFormat("##.######").format(gLatitude));
            String latitude = Double.toString(gLatitude);
            double gLongitude = location.getLongitude();
            gLongitude = Double.parseDouble(new DecimalFormat("##.######").format(gLongitude));
            String longitude = Double.toString(gLongitude);
            // Accuracy is shown with a " m" unit suffix, and the Set buttons do not copy it.
            String accuracy = Double.toString(location.getAccuracy()) + " m";
            double gAltitude = location.getAltitude();
            // Altitude is rounded to two decimals. For example, 1337.456 becomes 1337.46, which
            // Set copies into the elevation field.
            gAltitude = Double.parseDouble(new DecimalFormat("##.##").format(gAltitude));
            String altitude = Double.toString(gAltitude);

            // Disables the latitude, longitude and accuracy views so the user cannot type over
            // these values once a fix arrives.
            gpsLatitudeView.setEnabled(false);
            gpsAccuracyView.setEnabled(false);
            gpsLongitudeView.setEnabled(false);

            gpsLatitudeView.setText(latitude);
            gpsLongitudeView.setText(longitude);
            gpsAccuracyView.setText(accuracy);
            gpsAltitudeView.setText(altitude);
        }

        /**
         * Called when the GPS provider is turned off while updates are registered. The alert's
         * only button just closes it.
         */
        public void onProviderDisabled(String provider) {
            AlertDialog.Builder builder = new AlertDialog.Builder(New_Construction_Observation_Edit.this);
            // set title
            builder.setTitle("Alert!");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setCancelable(false);
            builder.setMessage("Please enable your location--\n> Go to Settings\n> Location Services\n> Enable (Access to my location) and (Use GPS satellites).");
            // Setting Positive Button
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,	int which) {}
            });
            // Showing Alert Message
            builder.show();
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /*-------------------------------Validation-------------------------------*/
    private boolean checkValidation() {
        // Every check runs even after one fails, so Validation.hasText is called on every required
        // field in one pass.
        boolean ret = true;

        // otherEdit is required only when "Other" is the selected construction type.
        if (!constructionSpinner.getSelectedItem().toString().equals("Other")) {
        } else {
            if (!Validation.hasText(otherEdit)) ret = false;
        }
        // Point mode requires latitude, longitude and elevation; line mode requires the four end
        // coordinates but not the line elevations.
        if(locationTypeSpinner.getSelectedItem().toString().equals("Point Location")) {
            if (!Validation.hasText(pointLatitude)) ret = false;
            if (!Validation.hasText(pointLongitude)) ret = false;
            if (!Validation.hasText(pointElevation)) ret = false;
        }else if(locationTypeSpinner.getSelectedItem().toString().equals("Line Location")){
            if (!Validation.hasText(lineLatitudeFrom)) ret = false;
            if (!Validation.hasText(lineLongitudeFrom)) ret = false;
            if (!Validation.hasText(lineLatitudeTo)) ret = false;
            if (!Validation.hasText(lineLongitudeTo)) ret = false;
        }
        // Saving is blocked while a recording runs; Stop, or the 5 minute limit, clears
        // recordingInProgress.
        if(audioStarted == 1 && recordingInProgress == 1) {
            Toast.makeText(getApplicationContext(), "Recording has not been stopped.", Toast.LENGTH_SHORT).show();
            ret = false;
        }
        return ret;
    }

    public void saveInitialDetails() {
        String constructionType, qualityRating, location, observationNotes;
        double pointLatitudes, pointLongitudes, pointElevations, lineLatitudeFroms, lineLongitudeFroms, altitudeFrom, lineLatitudeTos, lineLongitudeTos, altitudeTo;

        // Custom text from otherEdit is saved as the type, which is why the loader maps unknown
        // stored types back to "Other".
        if (!constructionSpinner.getSelectedItem().toString().equals("Other")) {
            constructionType = constructionSpinner.getSelectedItem().toString();
        }else{
            constructionType = otherEdit.getText().toString();
        }
        qualityRating = qualitySpinner.getSelectedItem().toString();
        location = locationEdit.getText().toString();
        observationNotes = observationNotesEdit.getText().toString();

        // The coordinates of the inactive kind are saved as 0. For example, Point Location with
        // "27.7", "85.3" and "1300" stores those three values and zero for all six line values.
        if (locationType.equals("Point Location")) {
            // Double.parseDouble throws NumberFormatException on text that is not a number, so the
            // fields need to hold numbers.
            pointLatitudes = Double.parseDouble(pointLatitude.getText().toString());
            pointLongitudes = Double.parseDouble(pointLongitude.getText().toString());
            pointElevations = Double.parseDouble(pointElevation.getText().toString());
            lineLatitudeFroms = 0;
            lineLongitudeFroms = 0;
            altitudeFrom = 0;
            lineLatitudeTos = 0;
            lineLongitudeTos = 0;
            altitudeTo = 0;
        }else if(locationType.equals("Line Location")){
            lineLatitudeFroms = Double.parseDouble(lineLatitudeFrom.getText().toString());
            lineLongitudeFroms = Double.parseDouble(lineLongitudeFrom.getText().toString());
            altitudeFrom = Double.parseDouble(llFromElevation.getText().toString().trim());
            lineLatitudeTos = Double.parseDouble(lineLatitudeTo.getText().toString());
            lineLongitudeTos = Double.parseDouble(lineLongitudeTo.getText().toString());
            altitudeTo = Double.parseDouble(llToElevation.getText().toString().trim());
            pointLatitudes = 0;
            pointLongitudes = 0;
            pointElevations = 0;
        }else{
            pointLatitudes = 0;
            pointLongitudes = 0;
            pointElevations = 0;
            lineLatitudeFroms = 0;
            lineLongitudeFroms = 0;
            altitudeFrom = 0;
            lineLatitudeTos = 0;
            lineLongitudeTos = 0;
            altitudeTo = 0;
        }

        // The saved location type is the spinner's current text, while the coordinate branch above
        // used the locationType field.
        String selectedLocationType = locationTypeSpinner.getSelectedItem().toString();
        // Looks the row up again by the form id copied from the loaded row. If nothing is found, a
        // new row is inserted; otherwise the existing one is updated.
        ArrayList<Construction_Observation_Model> edit = db.getConstructionObs(obsFormId);

        if(edit.size() <= 0) {
            db = new SqliteController(getApplicationContext());
            observationModel = new Construction_Observation_Model();
            observationModel.setCons_id(consId);
            observationModel.setForm_id(obsFormId);
            observationModel.setConst_type(constructionType);
            observationModel.setLocation(location);
            observationModel.setObservation_notes(observationNotes);
            observationModel.setQuality_rating(qualityRating);
            observationModel.setPoint_latitude(pointLatitudes);
            observationModel.setPoint_longitude(pointLongitudes);
            observationModel.setLine_latitude_from(lineLatitudeFroms);
            observationModel.setLine_longitude_from(lineLongitudeFroms);
            observationModel.setLine_latitude_to(lineLatitudeTos);
            observationModel.setLine_longitude_to(lineLongitudeTos);
            observationModel.setElevation(pointElevations);
            observationModel.setAltitude_from(altitudeFrom);
            observationModel.setAltitude_to(altitudeTo);
            observationModel.setRoad_code(roadCode);
            observationModel.setLocation_type(selectedLocationType);
            // The date is set only when inserting; the update path does not set it.
            observationModel.setDate(date);
            observationModel.setUuid(obsUuid);
            db.addConstructionDetails(observationModel);
            exportDB();
            Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
        } else {
            db = new SqliteController(getApplicationContext());
            observationModel = new Construction_Observation_Model();
            observationModel.setCons_id(consId);
            observationModel.setForm_id(obsFormId);
            observationModel.setConst_type(constructionType);
            observationModel.setLocation(location);
            observationModel.setObservation_notes(observationNotes);
            observationModel.setQuality_rating(qualityRating);
            observationModel.setPoint_latitude(pointLatitudes);
            observationModel.setPoint_longitude(pointLongitudes);
            observationModel.setElevation(pointElevations);
            observationModel.setLine_latitude_from(lineLatitudeFroms);
            observationModel.setLine_longitude_from(lineLongitudeFroms);
            observationModel.setLine_latitude_to(lineLatitudeTos);
            observationModel.setLine_longitude_to(lineLongitudeTos);
            observationModel.setAltitude_from(altitudeFrom);
            observationModel.setAltitude_to(altitudeTo);
            observationModel.setRoad_code(roadCode);
            observationModel.setLocation_type(selectedLocationType);
            observationModel.setUuid(obsUuid);
            // Updates with the same field values as the insert path, but without a date.
            db.updateConstructionObservation(observationModel);
            // Each save ends by copying the database to external storage.
            exportDB();
            Toast.makeText(this, "Updated", Toast.LENGTH_LONG).show();
        }
    }

    /*---------------------------------------------------Starting the camera------------------------------------*/
    public void open() {
        // Builds a timestamped target file in the form's folder and asks a camera app to write the
        // full photo there.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageDir = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/"+dbName);
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        // timeStamp and imageDir stay in fields because onActivityResult rebuilds the same File
        // from them.
        imageFileName = imei + "_" + timeStamp + ".jpg";
        File f = new File(imageDir, imei + "_" + timeStamp + ".jpg");

        // Up to API 21 a file: Uri is passed directly. Later versions use a FileProvider content:
        // Uri with read and write grants, since newer Android versions reject file: Uris passed to
        // another app.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
            imageUri = Uri.fromFile(f);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        } else {
            imageUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider", f);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // If no app can handle the capture intent, nothing happens and no result comes back.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, imageRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Only a successful result for this request code is processed. Anything else falls to the
        // reset branch at the end.
        if(resultCode == RESULT_OK && requestCode == imageRequestCode) {
            try {
                // Reads the full-size photo the camera wrote to imageUri.
                Bitmap bitmap = MediaStore.Images.Media.
                        getBitmap(
                                getApplicationContext().getContentResolver(),
                                imageUri
                        );

                //----Call the Scale function
                bitmap = scalePhoto(bitmap);

                File imageFile = new File(imageDir, imei + "_" + timeStamp + ".jpg");
                // The EXIF orientation is read from the camera's file before that file is
                // overwritten below.
                bitmap = setImageOrientation(imageFile, bitmap);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Re-encodes the scaled, rotated photo as JPEG at quality 78 and writes it over
                // the capture file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 78 , bytes);
                try (FileOutputStream fo = new FileOutputStream(imageFile)) {
                    fo.write(bytes.toByteArray());
                }
                imageSaved = 1;

                String image_label = captionEdit.getText().toString().trim();
                db = new SqliteController(getApplicationContext());
                fileModel = new File_Model();

                // A new capture adds an Image row with the typed caption. A retake keeps the
                // existing row and only swaps the file.
                if(imageEditMode == 0){
                    fileModel.setFile_name(imageFileName);
                    fileModel.setFile_note(image_label);
                    fileModel.setFile_type("Image");
                    fileModel.setForm_id(formId);
                    fileModel.setUuid(uuid);
                    db.addImage(fileModel);
                    captionEdit.setText("");
                    Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
                } else if(imageEditMode == 1){
                    // The old file is deleted and the new capture is renamed to the old name, so
                    // the existing row points at the new photo. If the delete fails, the new file
                    // keeps its own name.
                    File deleteFile = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + imageToEdit);
                    if (deleteFile.exists()) {
                        boolean deleted = deleteFile.delete();
                        if(deleted) {
                            File f = new File(Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + imageFileName);
                            File dest = new File(Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + imageToEdit);
                            f.renameTo(dest);
                        }
                    } else {
                        File f = new File(Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + imageFileName);
                        File dest = new File(Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + imageToEdit);
                        f.renameTo(dest);
                    }
                    // Edit mode lasts for one capture only; the next capture adds a new image
                    // again.
                    imageEditMode = 0;
                    captionEdit.setText("");
                    Toast.makeText(getApplicationContext(), "Image Edited and saved", Toast.LENGTH_SHORT).show();
                }
                // Exports the database and rebuilds the grid after either branch.
                exportDB();
                runOnUiThread(refreshImages);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // For other I/O errors, the new capture file is removed so no file is left without
                // a row, and the error text is shown.
                File img_file = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + imageFileName);
                if(img_file.exists()) {
                    img_file.delete();
                }
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            // A cancelled capture clears edit mode and the caption, so the next capture starts
            // from scratch.
            imageSaved = 0;
            imageEditMode = 0;
            captionEdit.setText("");
        }
    }

    /**
     * Computes both aspect ratios and passes them on with a 1024 pixel limit on each side.
     */
    public Bitmap scalePhoto(Bitmap bitmap) {

        // Get the dimensions of the bitmap
        int photoW = bitmap.getWidth();
        int photoH = bitmap.getHeight();

        // byHeight is width divided by height; byWidth is height divided by width. For 4000x3000,
        // they are about 1.333 and 0.75.
        double byHeight = 1.0 * photoW/photoH;
        double byWidth = 1.0 * photoH/photoW;

        int maxHeight = 1024;
        int maxWidth = 1024;

        return getScaledBitmap(bitmap, photoW, photoH, byHeight, byWidth, maxHeight, maxWidth);
    }

    /**
     * Leaves photos with both sides at 1024 or less unchanged. Otherwise wider photos are scaled
     * by width and the rest, including square ones, by height.
     */
    private static  Bitmap getScaledBitmap(Bitmap bitmap, int bmpWidth, int bmpHeight, double byHeight,
                                           double byWidth, int maxHeight, int maxWidth) {

        if (bmpWidth > maxWidth || bmpHeight > maxHeight) {
            Log.v("Response",  String.format("RESIZING bitmap FROM %sx%s ", bmpWidth, bmpHeight));
            if (bmpWidth > bmpHeight) {
                bitmap = scaleDeminsFromWidth(bitmap, maxWidth, bmpHeight, byWidth);
            } else {
                bitmap = scaleDeminsFromHeight(bitmap, maxHeight, bmpHeight, byHeight);
            }
            Log.v("Response",  String.format("RESIZED bitmap TO %sx%s ",  bitmap.getWidth(), bitmap.getHeight()));
        }
        return bitmap;
    }

    //scaleDeminsFromHeight - used with portrait images
    private static Bitmap scaleDeminsFromHeight(Bitmap bitmap, int maxHeight, int bmpHeight, double byHeight ) {
        // The new height is the smaller of the limit and 55% of the old height, and the width
        // follows the aspect ratio. For example, 3000x4000 becomes height min(1024, 2200) = 1024
        // and width 768.
        int newHeight = (int) Math.min(maxHeight, bmpHeight * .55);
        int newWidth = (int) (newHeight*byHeight);
        return  Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    //scaleDeminsFromWidth - used with landscape images
    private static Bitmap scaleDeminsFromWidth(Bitmap bitmap, int maxWidth, int bmpHeight, double byWidth) {
        // The new width is the smaller of the limit and 75% of the old height, and the height
        // follows the aspect ratio. For example, 4000x3000 becomes 1024x768, while 1200x900
        // becomes min(1024, 675) = 675 wide by 506 high.
        int newWidth = (int) Math.min(maxWidth, bmpHeight * .75);
        int newHeight = (int) (newWidth*byWidth);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

/*------------------ Obtain the orientation for the taken photos-------------------------*/
    public Bitmap setImageOrientation(File file, Bitmap photo) {
        ExifInterface exif;
        Matrix matrix;
        int rotationAngle = 0;
        int width, height;

        try {
            exif = new ExifInterface(file.getAbsolutePath());
            // Derives the rotation angle from the EXIF orientation
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotation values give an angle. Normal, undefined and mirrored
            // orientations leave it at 0, and the photo is returned unrotated.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90;
            }
            if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180;
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270;
            }

            if(rotationAngle != 0) {
                width = photo.getWidth();
                height = photo.getHeight();
                matrix = new Matrix();
                matrix.preRotate(rotationAngle);
                // Rotating by 90 or 270 degrees swaps the sides. For example, 1024x768 becomes
                // 768x1024.
                photo = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, false);
                // Copies the result into a mutable ARGB_8888 bitmap before it is compressed.
                photo = photo.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Writes the orientation value just read back into the same file's EXIF data.
            writeFile(file, orientation);
        } catch (IOException e) {
            // If the EXIF data cannot be read, the photo comes back unrotated.
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Opens the file's EXIF data, sets the orientation tag to the given number as text, saves it,
     * and logs the stored value.
     */
    public static void writeFile(File file, int orientation) {
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation+"");
            exif.saveAttributes();
            Log.v("Orientation:", "" + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the app's database file to dbName.db in the form's folder, replacing the previous
     * copy. It runs after each change made on this screen.
     */
    private void exportDB() {
        File folder =new File(Environment.getExternalStorageDirectory(), "KURA_CSM/"+dbName);
        // Makes sure the folder exists before the output stream is opened there.
        folder.mkdirs();
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        FileChannel source=null;
        FileChannel destination=null;
        String currentDBPath = "/data/np.com.softwel.kura_csm/databases/kura_csm_db.db";
        String backupDBPath = dbName+".db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd+"/KURA_CSM/"+dbName+"/", backupDBPath);
        try {
            source = new FileInputStream(currentDB).getChannel();
            destination = new FileOutputStream(backupDB).getChannel();
            // Transfers source.size() bytes starting at position 0, which is the whole database
            // file.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    /*------------------------ Start The Menu Bar  ------------------------------*/
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_construction__observation, menu);
        // Adds the back and home actions handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returns to Observation_List with the same extras as after a save, but without saving
            // the form.
            case R.id.action_back:
                Intent i = new Intent(this, Observation_List.class);
                i.putExtra("dbname", dbName);
                i.putExtra("date", date);
                i.putExtra("road_code", roadCode);
                i.putExtra("uuid", uuid);
                startActivity(i);
                return true;
            case R.id.action_home:
                // Opens Home with no extras.
                Intent home = new Intent(getApplicationContext(), Home.class);
                startActivity(home);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /*------------------------ End The Menu Bar  ------------------------------*/

    @Override
    public void onBackPressed() {
        // The first press shows a toast and arms exitState; the second press sends the whole task
        // to the background and disarms it. There is no time limit between the two presses.
        if (exitState == 0) {
            Toast.makeText(New_Construction_Observation_Edit.this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            exitState = 1;
        } else if (exitState == 1) {
            // moveTaskToBack keeps the activity alive rather than finishing it.
            moveTaskToBack(true);
            exitState = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the video list each time the screen returns to the front, for example after
        // Video_Record, and clears the edit flag for the next video action.
        runOnUiThread(refreshVideos);
        videoEditFlag = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground; a running recording is not stopped
        // here.
        stopAudio();
    }
}
