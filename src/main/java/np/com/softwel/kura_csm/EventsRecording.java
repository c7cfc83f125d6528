/*
 * Runs a form that records one event: the user picks an event type, fills in coordinates (typed or
 * taken from a GPS dialog), remarks, observations and a priority, attaches up to four photos and
 * one video, and saves. A formId built once in onCreate from the user name and the current time
 * links the event row, the media rows and the files under KURA_CSM/<dbName> on external storage.
 * Photos return from the camera app through onActivityResult, where they are downscaled, rotated
 * by their EXIF tag, rewritten and stored as rows. After each save or delete, exportDB copies the
 * app database next to the media. The two grids read the shared list_model and list_model2 lists,
 * which the refresh runnables rebuild from the database.
 */
package np.com.softwel.kura_csm;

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
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Calendar;
import java.util.Date;

/**
 * Every view, the current formId and both media lists are kept as fields, so the listeners,
 * adapters, location callback and camera result all work on one shared state for the form being
 * filled.
 */
public class EventsRecording extends AppCompatActivity {

    SqliteController sqliteController;
    Button saveButton;
    EventsRecordingModel eventModel;
    Spinner eventSpinner;
    EditText latitudeEdit;
    EditText longitudeEdit;
    EditText remarksEdit;
    EditText observationsEdit;
    RadioGroup priorityGroup;
    RadioButton selectedRadio;
    String direction;
    String roadCode;
    String eventDate;
    String formId;
    Button latLongButton;
    TextView dialogLatitude;
    TextView dialogLongitude;
    TextView accuracyText;
    TextView altitudeText;
    protected LocationManager locationManager;
    /**
     * A single listener instance is shared, so the dialog buttons unregister exactly the listener
     * that locationmanager registered.
     */
    MyLocationListener locationListener = new MyLocationListener();
    /**
     * GPS updates arrive at most once per 1000 ms and only after the device moves at least 1 m, as
     * passed to requestLocationUpdates.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000;
    ImageView addImageView;
    ImageView addVideoView;
    EditText imageCaption;
    GridView imageGrid, videoGrid;
    File eventDir;
    /**
     * open sets this and onActivityResult reads it to load the captured photo. Because it is
     * static, all instances of this screen share one value.
     */
    static Uri outputUri;
    /**
     * open passes this code to startActivityForResult, and onActivityResult accepts only results
     * that carry it.
     */
    int requestCode = 1;
    final Context context = this;
    int imageSaved;
    /**
     * captureTime is set in open and reused in onActivityResult to rebuild the same file name. The
     * default imageFileName matches the placeholder name that the image adapter never decodes.
     */
    String captureTime, imageFileName = "no_image.jpg", uuid;
    InternalDatabase internalDb;
    TextView imageHeader;
    TextView videoHeader;
    String dbName;
    int backPressCount = 0;
    String videoName;
    String videoPath;
    /**
     * Kept as a double so the division in getImageData keeps its fraction for Math.ceil.
     */
    double rowCount = 0;
    String district = "";
    String status;
    String userName;
    SharedPreferences preferences;
    EditText otherEdit;
    Long formIdTime;
    VideoAdapter videoAdapter;
    ImageAdapter imageAdapter;
    /**
     * Read once, when the activity object is built, and used only for the video path.
     */
    File externalDir = Environment.getExternalStorageDirectory();
    ArrayList<String> eventNames = new ArrayList<>();
    Runnable refreshImages;
    Runnable refreshVideos;
    File_Model pendingImage;
    /**
     * list_model holds this form's photos and list_model2 its videos. The adapters read these
     * lists directly, and the add buttons cap media by their sizes.
     */
    public ArrayList<File_Model> list_model = new ArrayList<>();
    public ArrayList<File_Model> list_model2 = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events_recording);

        sqliteController = new SqliteController(getApplicationContext());
        internalDb = new InternalDatabase(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The "imie" preference is the prefix of formId and of every media file name. It is empty
        // when unset.
        userName = preferences.getString("imie", "");

        // Each extra below is null when the launching screen did not supply it.
        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");
        eventDate = intent.getStringExtra("date");
        direction = intent.getStringExtra("direction");
        roadCode = intent.getStringExtra("road_code");
        status = intent.getStringExtra("status");
        uuid = intent.getStringExtra("uuid");
        district = intent.getStringExtra("district");

        eventSpinner = findViewById(R.id.events);
        saveButton = findViewById(R.id.save);
        latLongButton = findViewById(R.id.latlong);
        otherEdit = findViewById(R.id.et_other);
        latitudeEdit = findViewById(R.id.latitude);
        // Both coordinates start as "0", so checkValidation rejects a form whose location was
        // never set.
        latitudeEdit.setText("0");
        longitudeEdit = findViewById(R.id.longitude);
        longitudeEdit.setText("0");
        remarksEdit = findViewById(R.id.remarks);
        observationsEdit = findViewById(R.id.observations);
        priorityGroup = findViewById(R.id.radioGroup);
        imageHeader = findViewById(R.id.tv_image);
        // Tapping the header hides or shows the photo grid. The arrow points up while the grid is
        // hidden and down while it is shown.
        imageHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageGrid.getVisibility() == View.VISIBLE) {
                    imageGrid.setVisibility(View.GONE);
                    imageHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                } else {
                    imageGrid.setVisibility(View.VISIBLE);
                    imageHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });
        videoHeader = findViewById(R.id.tv_video);

        imageCaption = findViewById(R.id.et_img_caption);
        addImageView = findViewById(R.id.iv_image);
        addVideoView = findViewById(R.id.iv_video);
        imageGrid = findViewById(R.id.gv_image);
        videoGrid = findViewById(R.id.gv_video);

        // Both adapters exist before any refresh runs. getImageData later replaces the image
        // adapter with a fresh one each time.
        imageAdapter = new ImageAdapter(context);
        videoAdapter = new VideoAdapter(context);

        // Fills the spinner before its selected item is read by the listener and by the check
        // further down.
        loadEvents();

        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing "Other" enables the free-text field. Any other choice disables it and
                // empties it.
                if (eventSpinner.getSelectedItem().toString().equals("Other")) {
                    otherEdit.setEnabled(true);
                } else {
                    otherEdit.setEnabled(false);
                    otherEdit.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is written only when every check in checkValidation passes.
                if (checkValidation()) {
                    saveEventRecording();
                }
            }
        });
        // formId must exist before media is added, because both media lists are filtered by it and
        // it is passed to the video screen.
        createFormId();
        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forGPS();
            }
        });
        addImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows at most four photos. The count comes from list_model, which is reloaded
                // only after a capture or a delete.
                if (list_model.size() == 4) {
                    Toast.makeText(EventsRecording.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                } else {
                    open();
                }
            }
        });
        addVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows one video. list_model2 is reloaded in onResume, so a video recorded on
                // the other screen counts once this screen returns.
                if (list_model2.size() == 1) {
                    Toast.makeText(EventsRecording.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                } else {
                    // The timestamp has one-second resolution and becomes the file name
                    // userName_yyyyMMdd_HHmmss.mp4.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    File eventRecordingDirectory = new File(Environment.getExternalStorageDirectory(), "/KURA_CSM/" + dbName);
                    if (!eventRecordingDirectory.exists()) {
                        eventRecordingDirectory.mkdirs();
                    }

                    // The full path goes out as "videoName" and the bare file name as "v_name",
                    // together with formId and the other context values.
                    videoPath = externalDir + "/KURA_CSM/" + dbName + "/" + userName + "_" + timeStamp + ".mp4";
                    videoName = userName + "_" + timeStamp + ".mp4";
                    Intent intent = new Intent(EventsRecording.this, Video_Record.class);
                    intent.putExtra("videoName", videoPath);
                    intent.putExtra("v_name", videoName);
                    intent.putExtra("form_id", formId);
                    intent.putExtra("dbname", dbName);
                    intent.putExtra("date", eventDate);
                    intent.putExtra("status", status);
                    intent.putExtra("uuid", uuid);
                    startActivity(intent);
                }
            }
        });
        // The coordinate, remarks and observations watchers re-run Validation.hasText after every
        // edit, the same check checkValidation applies on save.
        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.hasText(latitudeEdit);
            }
        });
        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.hasText(longitudeEdit);
            }
        });
        remarksEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.hasText(remarksEdit);
            }
        });
        observationsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Validation.hasText(observationsEdit);
            }
        });
        // This watcher is added only when the spinner's selection at creation is "Other".
        // Otherwise otherEdit is checked only when saving.
        if (eventSpinner.getSelectedItem().toString().trim().equals("Other")) {
            otherEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Validation.hasText(otherEdit);
                }
            });
        }
        // When the photos fill more than one row, the grid asks its parent not to intercept
        // touches so the grid keeps the gesture. With one row or fewer, the parent may take it.
        imageGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (rowCount > 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false lets the grid still handle the touch itself.
                return false;
            }
        });

        // The list is cleared first because getImageData only appends, and the grid is then
        // redrawn from the rebuilt list.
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

        // Same rebuild as refreshImages, for the video list and grid.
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

    /**
     * Uses the user name plus epoch milliseconds; user "abc" at 12345 ms gives "abc_12345". It is
     * called once per screen, so every row and file from this visit shares it.
     */
    public void createFormId() {
        formIdTime = Calendar.getInstance().getTimeInMillis();
        String t = Long.toString(formIdTime);
        formId = userName + "_" + t;
    }

    /**
     * Rebuilds the spinner from InternalDatabase's event list in stored order. An empty table
     * leaves the spinner with no items.
     */
    private void loadEvents() {
        eventNames.clear();
        internalDb = new InternalDatabase(getApplicationContext());
        ArrayList<EventsSpinnerModel> eventList = internalDb.geteventList();
        if (eventList.size() > 0) {
            for (int i = 0; i < eventList.size(); i++) {
                String eventInString = eventList.get(i).getEvent();
                eventNames.add(eventInString);
            }
        }
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, eventNames);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        eventSpinner.setAdapter(ad);
    }

    /**
     * Reads every "Image" row and keeps only those whose form id equals formId, appending them to
     * list_model. The caller must clear the list first.
     */
    public void getImageData() {
        ArrayList<File_Model> f_list = sqliteController.getImage("Image");
        for (int i = 0; i < f_list.size(); i++) {
            int id = f_list.get(i).getId();
            String form_id = f_list.get(i).getForm_id();
            String file_name = f_list.get(i).getFile_name();
            String note = f_list.get(i).getFile_note();
            String f_type = f_list.get(i).getFile_type();
            String uuid = f_list.get(i).getUuid();

            if (form_id.equals(formId)) {
                File_Model fileModel = new File_Model();
                fileModel.setId(id);
                fileModel.setForm_id(form_id);
                fileModel.setFile_name(file_name);
                fileModel.setFile_note(note);
                fileModel.setFile_type(f_type);
                fileModel.setUuid(uuid);
                list_model.add(fileModel);
            }
        }
        // The grid is only ever shown here, never hidden, so a collapsed grid opens again once a
        // photo exists.
        if (list_model.size() > 0) {
            imageGrid.setVisibility(View.VISIBLE);
            imageHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        // A fresh adapter is attached so the grid re-reads list_model from the start.
        imageAdapter = new ImageAdapter(this);
        imageGrid.setAdapter(imageAdapter);

        // Rows are the item count over the column count, rounded up. For example, 4 photos in 3
        // columns gives 1.33, which rounds up to 2, enabling the grid's own touch handling.
        rowCount = imageGrid.getCount();
        rowCount = rowCount / imageGrid.getNumColumns();
        rowCount = Math.ceil(rowCount);
    }

    /**
     * Same filtering as getImageData for "Video" rows into list_model2, reusing the existing video
     * adapter.
     */
    public void getVideoData() {
        ArrayList<File_Model> f_list = sqliteController.getImage("Video");
        for (int i = 0; i < f_list.size(); i++) {
            int id = f_list.get(i).getId();
            String form_id = f_list.get(i).getForm_id();
            String file_name = f_list.get(i).getFile_name();
            String note = f_list.get(i).getFile_note();
            String f_type = f_list.get(i).getFile_type();
            String uuid = f_list.get(i).getUuid();
            if (form_id.equals(formId)) {
                File_Model fileModel = new File_Model();
                fileModel.setId(id);
                fileModel.setForm_id(form_id);
                fileModel.setFile_name(file_name);
                fileModel.setFile_note(note);
                fileModel.setFile_type(f_type);
                fileModel.setUuid(uuid);
                list_model2.add(fileModel);
            }
        }
        if (list_model2.size() > 0) {
            videoGrid.setVisibility(View.VISIBLE);
        }
        videoGrid.setAdapter(videoAdapter);
    }

    /**
     * Launches the camera app to write a full-size photo straight into KURA_CSM/<dbName>, creating
     * the folder if needed.
     */
    public void open() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // captureTime and eventDir are stored in fields so onActivityResult can find the same file
        // after the camera returns.
        captureTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        eventDir = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName);
        if (!eventDir.exists()) {
            eventDir.mkdirs();
        }
        imageFileName = userName + "_" + captureTime + ".jpg";
        File file = new File(eventDir, userName + "_" + captureTime + ".jpg");

        // Up to Lollipop a plain file Uri is passed. Newer versions get a content Uri from the
        // FileProvider authority "<package>.provider" plus read and write grants for the camera
        // app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            outputUri = Uri.fromFile(file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        } else {
            outputUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext()
                            .getPackageName() + ".provider", file);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // If no app can handle the capture intent, nothing starts and no row is made.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful camera result with this screen's request code is kept. Any other
        // result clears the caption and sets imageSaved to 0.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            try {
                // Loads the full-size photo the camera wrote through outputUri.
                Bitmap photo = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), outputUri);
                photo = scalePhoto(photo);
                File file1 = new File(eventDir, userName + "_" + captureTime + ".jpg");
                // Rotation runs after scaling, so at most a 1024 px bitmap is turned.
                photo = setImageOrientation(file1, photo);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Quality 78 is applied, and the bytes then replace the camera's original file, so
                // only the smaller copy stays on disk.
                photo.compress(Bitmap.CompressFormat.JPEG, 78, bytes);
                try {
                    try (FileOutputStream fo = new FileOutputStream(file1)) {
                        fo.write(bytes.toByteArray());
                    }
                    imageSaved = 1;
                    // The caption is read when the photo returns, not when the camera opened, and
                    // it becomes the row's file note.
                    String caption = imageCaption.getText().toString().trim();
                    sqliteController = new SqliteController(getApplicationContext());
                    pendingImage = new File_Model();
                    pendingImage.fileName = imageFileName;
                    pendingImage.fileNote = caption;
                    pendingImage.fileType = "Image";
                    pendingImage.formId = formId;
                    pendingImage.uuid = uuid;
                    // The row is inserted before exportDB, so the copied database already includes
                    // it.
                    sqliteController.addImage(pendingImage);
                    exportDB();
                    runOnUiThread(refreshImages);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
            // The caption is cleared whether saving succeeded or threw.
            imageCaption.setText("");
        } else {
            imageSaved = 0;
            imageCaption.setText("");
        }

    }

    /**
     * The factors are the two aspect ratios. For 4000x3000, widthFactor is 1.333 and heightFactor
     * is 0.75. Both limits passed on are 1024.
     */
    public Bitmap scalePhoto(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        double widthFactor = (double) w / h;
        double heightFactor = (double) h / w;

        return getScaledBitmap(bitmap, w, h, widthFactor, heightFactor, 1024, 1024);
    }

    /**
     * Returns the bitmap unchanged when neither side exceeds the limits; 1024x768 passes through
     * as is. Images wider than tall are sized by width, and tall or square ones by height, so
     * 2000x2000 becomes 1024x1024.
     */
    private static Bitmap getScaledBitmap(Bitmap b, int bmpWidth, int bmpHeight, double widthFactor, double heightFactor, int maxHeight, int maxWidth) {
        if (bmpWidth > maxWidth || bmpHeight > maxHeight) {
            Log.v("Response", String.format("RESIZING bitmap FROM %sx%s ", bmpWidth, bmpHeight));
            if (bmpWidth > bmpHeight) {
                b = scaleDeminsFromWidth(b, maxWidth, bmpHeight, heightFactor);
            } else {
                b = scaleDeminsFromHeight(b, maxHeight, bmpHeight, widthFactor);
            }
            Log.v("Response", String.format("RESIZED bitmap TO %sx%s ", b.getWidth(), b.getHeight()));
        }
        return b;
    }

    /**
     * New height is the smaller of maxHeight and 0.55 times the original height, and width follows
     * the aspect ratio. For example, 3000x4000 gives min(1024, 2200) = 1024 high and
     * 1024 * 0.75 = 768 wide.
     */
    private static Bitmap scaleDeminsFromHeight(Bitmap b, int maxHeight, int bmpHeight, double widthFactor) {
        int PlaceHolderHeight = (int) Math.min(maxHeight, bmpHeight * 0.55);
        // The int cast truncates the computed side toward zero.
        int newWidth = (int) (PlaceHolderHeight * widthFactor);
        return Bitmap.createScaledBitmap(b, newWidth, PlaceHolderHeight, true);
    }

    /**
     * New width is the smaller of maxWidth and 0.75 times the original height, and height follows
     * the aspect ratio. For example, 4000x3000 gives min(1024, 2250) = 1024 wide and
     * 1024 * 0.75 = 768 high. For 1200x1000 it gives 750x625.
     */
    private static Bitmap scaleDeminsFromWidth(Bitmap b, int maxWidth, int bmpHeight, double heightFactor) {
        int PlaceHolderWidth = (int) Math.min(maxWidth, bmpHeight * 0.75);
        int newHeight = (int) (PlaceHolderWidth * heightFactor);
        return Bitmap.createScaledBitmap(b, PlaceHolderWidth, newHeight, true);
    }

    /**
     * Reads the file's EXIF orientation and turns the bitmap by 90, 180 or 270 degrees to match.
     * Any other value, such as normal or a mirror flag, leaves it unturned.
     */
    public Bitmap setImageOrientation(File file, Bitmap photo) {
        int rotationAngle = 0;

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
            }

            // For 90 or 270 degrees the sides swap, so 1024x768 becomes 768x1024.
            if (rotationAngle != 0) {
                int w = photo.getWidth();
                int h = photo.getHeight();
                Matrix mtx = new Matrix();
                mtx.preRotate(rotationAngle);
                photo = Bitmap.createBitmap(photo, 0, 0, w, h, mtx, false);
                // The copy yields a mutable ARGB_8888 bitmap.
                photo = photo.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Writes back the same orientation value that was read. An IOException while reading
            // returns the photo unrotated.
            writeFile(file, orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return photo;
    }

    /**
     * Stores orientation as the file's orientation tag. Failures are only logged.
     */
    public static void writeFile(File file, int orientation) {
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // The tag is stored as the integer's decimal text.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
            exif.saveAttributes();
            Log.v("Orientation:", "" + exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //CHECKING VALIDATION FUNCTION
    private boolean checkValidation() {
        // Runs every check instead of stopping at the first, so each field can show its own error.
        // ret ends false if any check failed.
        boolean ret = true;

        if (!Validation.getSelectedItemPosition(eventSpinner)) {
            Toast.makeText(context, "Please select an event.", Toast.LENGTH_SHORT).show();
            ret = false;
        }
        // When "Other" is chosen, its free-text field must also have text.
        if (eventSpinner.getSelectedItem().toString().equals("Other")) {
            if (!Validation.hasText(otherEdit)) {
                ret = false;
            }
        }
        // Only a "0" in both fields is rejected. "0" with "85.3" passes, and so does "0.0" with
        // "0", since the text is compared and not the number.
        if (latitudeEdit.getText().toString().trim().equals("0") && longitudeEdit.getText().toString().trim().equals("0")) {
            Toast.makeText(context, "Co-ordinates cannot be 0 (zero).", Toast.LENGTH_SHORT).show();
            ret = false;
        }
        if (!Validation.hasText(latitudeEdit)) {
            ret = false;
        }
        if (!Validation.hasText(longitudeEdit)) {
            ret = false;
        }
        if (!Validation.hasText(remarksEdit)) {
            ret = false;
        }
        if (!Validation.hasText(observationsEdit)) {
            ret = false;
        }
        if (!Validation.getCheckedRadioButtonId(priorityGroup)) {
            Toast.makeText(context, "Please choose your Message Priority.", Toast.LENGTH_SHORT).show();
            ret = false;
        }
        return ret;
    }

    /**
     * Builds one event row from the form, stores it under formId, copies the database out and
     * opens Home.
     */
    public void saveEventRecording() {
        double latitude = Double.parseDouble(latitudeEdit.getText().toString());
        double longitude = Double.parseDouble(longitudeEdit.getText().toString());
        String event = eventSpinner.getSelectedItem().toString();
        // For "Other", the typed text is stored as the event name instead of the word "Other".
        if (event.equals("Other")) {
            event = otherEdit.getText().toString().trim();

        }
        String remarks = remarksEdit.getText().toString();

        String observation = observationsEdit.getText().toString();
        int selectedId = priorityGroup.getCheckedRadioButtonId();
        // With no checked priority (-1), nothing is saved and the screen stays.
        if (selectedId != -1) {
            selectedRadio = findViewById(selectedId);
            // The priority stored is the checked radio button's label text.
            String msgPriority = selectedRadio.getText().toString();
            sqliteController = new SqliteController(getApplicationContext());
            eventModel = new EventsRecordingModel();
            eventModel.district = district;
            eventModel.roadCode = roadCode;
            eventModel.latitude = latitude;
            eventModel.longitude = longitude;
            eventModel.event = event;
            eventModel.remarks = remarks;
            eventModel.observations = observation;
            eventModel.msgPriority = msgPriority;
            eventModel.formId = formId;
            eventModel.date = eventDate;
            eventModel.uuid = uuid;
            sqliteController.addEventRecords(eventModel);

            //EXPORT DATABASE
            exportDB();
            Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), Home.class);
            intent.putExtra("form_id", formId);
            intent.putExtra("road_code", roadCode);
            intent.putExtra("dbname", dbName);
            // Home receives the fixed direction "event" rather than the direction this screen was
            // given.
            intent.putExtra("direction", "event");
            intent.putExtra("date", eventDate);
            intent.putExtra("uuid", uuid);
            startActivity(intent);
        }
    }

    /**
     * Shows a dialog that the listener fills with live GPS readings. Set copies the shown latitude
     * and longitude into the form.
     */
    public void forGPS() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        dialogLatitude = promptsView.findViewById(R.id.editText);
        dialogLongitude = promptsView.findViewById(R.id.editText1);
        accuracyText = promptsView.findViewById(R.id.editText2);
        altitudeText = promptsView.findViewById(R.id.editText3);

        // The dialog cannot be dismissed by tapping outside, so it closes only through its two
        // buttons, each of which stops location updates.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Copies whatever text the dialog fields hold at that moment, even
                                // if no fix has arrived.
                                String lat = dialogLatitude.getText().toString();
                                latitudeEdit.setText(lat);
                                String lon = dialogLongitude.getText().toString();
                                longitudeEdit.setText(lon);
                                locationManager.removeUpdates(locationListener);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                locationManager.removeUpdates(locationListener);
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Registration happens after show so that incoming fixes land in fields already on screen.
        locationmanager();
    }

    /**
     * Registers the screen's one GPS listener; the dialog's buttons remove it. If neither fine nor
     * coarse location permission is granted, it returns silently and the dialog stays empty.
     */
    public void locationmanager() {
        // The manager is assigned before the permission check, so the dialog buttons can always
        // call removeUpdates on it.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // Only the GPS provider is used.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
    }

    /**
     * Each fix overwrites the dialog fields. Callbacks run on the thread that registered, here the
     * UI thread, so views can be touched directly.
     */
    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            String latitude = Double.toString(loc.getLatitude());
            String longitude = Double.toString(loc.getLongitude());
            // Accuracy is shown in metres with an " m" suffix.
            String accuracy = Double.toString(loc.getAccuracy()) + " m";
            double altitude = loc.getAltitude();
            // Rounds altitude to two decimals, so 1342.5678 is shown as 1342.57.
            double _altitude = Double.parseDouble(new DecimalFormat("##.##").format(altitude));
            String altitude2 = Double.toString(_altitude);
            // Reading fields are disabled so the user cannot edit them.
            dialogLatitude.setEnabled(false);
            accuracyText.setEnabled(false);
            dialogLongitude.setEnabled(false);
            dialogLatitude.setText(latitude);
            dialogLongitude.setText(longitude);
            accuracyText.setText(accuracy);
            altitudeText.setText(altitude2);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // When GPS is switched off, this shows an alert whose OK button only closes it.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(EventsRecording.this);
            alertDialog.setTitle("Alert!");
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please enable your location--"
                    + "\n> Go to Settings"
                    + "\n> Location Services"
                    + "\n> Enable (Access to my location) and (Use GPS satellites).");
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alertDialog.show();
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Binds list_model to grid cells. The activity must call notifyDataSetChanged, as
     * refreshImages does, after changing the list, and the holder field is reassigned on every
     * getView.
     */
    private class ImageAdapter extends BaseAdapter { //Class to handle displayed images in the image gallery
        LayoutInflater inflater;
        ViewHolder holder;

        private class ViewHolder {

            ImageView photo;
            TextView caption;
        }

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_model.size();
        }

        /**
         * Returns the position itself; callers read list_model for the data.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // A new cell is inflated and its views are stored in a tag. A recycled cell reuses the
            // tagged holder.
            if (view == null) {
                view = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photo = view.findViewById(R.id.photo);
                holder.caption = view.findViewById(R.id.tv_caption);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String caption = list_model.get(position).getFile_note().trim();
            String filename = list_model.get(position).getFile_name().trim();
            Bitmap bitmap;
            // A recycled cell shows no earlier photo when this one has none or cannot be decoded.
            holder.photo.setImageDrawable(null);
            // The placeholder name is never decoded.
            if (!filename.equals("no_image.jpg")) {
                String path = Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/" + filename;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 halves each side, so a 1024x768 photo decodes as 512x384.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, bytes);
                    BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
                    holder.photo.setImageDrawable(d);
                }
            }
            // An empty caption clears a recycled cell's earlier one.
            holder.caption.setText(caption);
            // Tapping a photo asks for confirmation before deleting it.
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle("Delete Record");
                    alertDialog.setMessage("Are you sure you want to Delete Record?");
                    // The positive button, labelled Cancel, only closes the dialog. The negative
                    // button, labelled Delete, removes the photo.
                    alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterfaces, int ii) {
                            // position was fixed when the cell was bound, and list_model is read
                            // again when Delete is pressed.
                            String ids = String.valueOf(list_model.get(position).getId());
                            String filename = list_model.get(position).getFile_name();
                            // Removes the row by id, then the file if present, exports the
                            // database and reloads the grid.
                            sqliteController.removeImage(ids);
                            File file = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + filename);
                            if (file.exists()) {
                                file.delete();
                            }
                            //EXPORT DATABASE
                            exportDB();
                            runOnUiThread(refreshImages);
                            Toast.makeText(getApplicationContext(), "Image Deleted", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            });
            return view;
        }
    }

    /**
     * Works like ImageAdapter over list_model2, but every cell shows a fixed video icon instead of
     * decoding the file.
     */
    private class VideoAdapter extends BaseAdapter { //Class to handle displayed videos in the video gallery
        LayoutInflater inflater;
        ViewHolder holder;

        private class ViewHolder {

            ImageView photo;
            TextView caption;
        }

        public VideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_model2.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photo = view.findViewById(R.id.photo);
                holder.caption = view.findViewById(R.id.tv_caption);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String caption = list_model2.get(position).getFile_note().trim();
            String filename = list_model2.get(position).getFile_name().trim();
            holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.video2));
            holder.photo.setScaleType(ImageView.ScaleType.CENTER);
            holder.caption.setText(caption);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle("Delete Record");
                    alertDialog.setMessage("Are you sure you want to Delete Record?");
                    alertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterfaces, int ii) {
                            String ids = String.valueOf(list_model2.get(position).getId());
                            String filename = list_model2.get(position).getFile_name();
                            // Video rows are removed through the same removeImage call by row id.
                            sqliteController.removeImage(ids);
                            File file = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + filename);
                            if (file.exists()) {
                                file.delete();
                            }
                            //EXPORT DATABASE
                            exportDB();
                            runOnUiThread(refreshVideos);
                            Toast.makeText(getApplicationContext(), "Image Deleted", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alertDialog.show();
                }
            });
            return view;
        }
    }

    //EXPORT DATABASE FUNCTION
    private void exportDB() {
        // Overwrites KURA_CSM/<dbName>/<dbName>.db on external storage with a byte copy of the
        // app's kura_csm_db.db.
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String currentDBPath = "kura_csm_db.db";
        String backupDBPath = dbName + ".db";
        File currentDB = new File(data, "data/np.com.softwel.kura_csm/databases/" + currentDBPath);
        File backupDB = new File(sd + "/KURA_CSM/" + dbName + "/", backupDBPath);
        // Both channels are closed by try-with-resources, and transferFrom copies from position 0
        // for the source's full size.
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the home menu, whose action_search item is handled in onOptionsItemSelected.
     */
    @Override
    @SuppressLint({"NewApi", "NewApi", "NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // When sqliteController.getRowCount reports an event_recording row for formId, the
                // user simply goes to Home with this screen's context. Otherwise leaving asks to
                // discard.
                if (sqliteController.getRowCount("event_recording", formId)) {
                    Intent intent1 = new Intent(getApplicationContext(), Home.class);
                    intent1.putExtra("road_code", roadCode);
                    intent1.putExtra("dbname", dbName);
                    intent1.putExtra("direction", "event");
                    intent1.putExtra("date", eventDate);
                    intent1.putExtra("status", status);
                    intent1.putExtra("uuid", uuid);
                    startActivity(intent1);
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Alert!!!!");
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setMessage("Are you sure you want to leave this page?\n\n" +
                            "Note: Any changes done will be discarded. The initial detail saved for this will also be deleted. " +
                            "Press CANCEL and SAVE to save changes otherwise press OK to continue.");
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes every file directly inside KURA_CSM/<dbName>, including
                            // photos, videos and the exported database copy. Subfolders are not
                            // emptied, and the folder delete then fails, which shows the "Could
                            // not delete" message. A folder that holds a saved event keeps it:
                            // only this unsaved event's own files and rows go.
                            File init_dir = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName);
                            if (init_dir.isDirectory()) {
                                String[] children = init_dir.list();
                                // When getEventRecordingCount is true, the delete list is narrowed
                                // to this formId's file names from the database, and their rows
                                // are removed and exported first. Otherwise every name that
                                // init_dir.list returns is deleted.
                                if (sqliteController.getEventRecordingCount()) {
                                    children = sqliteController.getFile(formId).toArray(new String[0]);
                                    sqliteController.removeFile(formId);
                                    exportDB();
                                }
                                for (String aChildren : children) {
                                    new File(init_dir, aChildren).delete();
                                }
                            }

                            // The directory is now empty so delete it
                            if (init_dir.delete()) {
                                Toast.makeText(EventsRecording.this, "Discarded Event deleted", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(EventsRecording.this, "Could not delete discarded Event", Toast.LENGTH_SHORT).show();
                            }

                            // Home is opened with no extras after discarding.
                            Intent intent = new Intent(getApplicationContext(), Home.class);
                            startActivity(intent);
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only warns. The second sends the whole task to the background without
        // finishing this screen, and the counter returns to 0.
        if (backPressCount == 0) {
            Toast.makeText(this, "Press Again to Exit", Toast.LENGTH_LONG).show();
            backPressCount = 1;
        } else if (backPressCount == 1) {
            moveTaskToBack(true);
            backPressCount = 0;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads videos each time the screen returns, picking up rows added while another screen
        // was in front. Photos reload only through refreshImages after a capture or delete.
        runOnUiThread(refreshVideos);
    }
}
