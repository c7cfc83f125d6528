/*
 * Keeps the app's local SQLite data: onCreate makes four form tables (initial details,
 * construction observations, event recordings and attached files), and other methods read and fill
 * lookup tables such as road_code, abbr_district, abbr_highway, construction_type, events and
 * user_detail, which no CREATE statement here makes. Those lookup tables must already be in the
 * file, for example after importDBFromAsset copies the bundled asset over it; a lookup query on a
 * file holding only the onCreate tables throws a missing-table error. Most methods get a
 * connection from getWritableDatabase or getReadableDatabase, run one statement and close it.
 * Query methods turn cursor rows into model objects and return list fields that several methods
 * share and clear, so a caller that needs a stable list must copy it.
 */
package np.com.softwel.kura_csm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * SQLiteOpenHelper opens the file lazily. The first getWritableDatabase or getReadableDatabase
 * call compares the file's stored version with the version passed to super. It calls onCreate for
 * a new file, whose stored version is 0, and onUpgrade when the stored version is lower.
 */
public class SqliteController extends SQLiteOpenHelper {
    /**
     * Passed to super by the one-argument constructor. A file saved at version 1 triggers
     * onUpgrade(db, 1, 2) the next time it is opened. Raising this number only has an effect for
     * stored versions that onUpgrade has a case for, which are 1 and 2.
     */
    private static final int KEY_DATABASE_VERSION = 2;
    /**
     * Kept for importDBFromAsset, the only method that reads it, to open the bundled asset.
     */
    private final Context myContext;
    //name of database
    private static final String KEY_DATABASE_NAME = "kura_csm_db.db";


    //table names
    private static final String TABLE_CONSTRUCTION_OBSERVATION_DETAIL = "construction_observation_detail";
    private static final String TABLE_EVENT_RECORDING = "event_recording";
    private static final String TABLE_FILE = "file";
    private static final String TABLE_INITIAL_DETAILS = "initial_details";
    /**
     * construction_type, events, road_code and user_detail are read and filled here but never
     * created. onCreate makes only the first four tables above, and onUpgrade case 1 and
     * dropTableIfExists drop these four together with abbr_district and abbr_highway.
     */
    private static final String TABLE_CONSTRUCTION_TYPE = "construction_type";
    private static final String TABLE_EVENTS = "events";
    private static final String TABLE_ROAD_CODE = "road_code";
    private static final String TABLE_USER_DETAIL = "user_detail";


    /**
     * Built once when the class loads, with Environment.getDataDirectory() supplying the leading
     * system data directory. Only checkDataBase reads this path, and it adds its own prefix before
     * opening it.
     */
    private static String CURRENT_DB_PATH = Environment.getDataDirectory() + "/np.com.softwel.kura_csm/databases/" + KEY_DATABASE_NAME;
    /**
     * These list fields are handed back to callers as they are. The next call to any method
     * sharing the same field clears or refills them, so a caller that keeps a returned list sees
     * it change. For example, getDyear and getRoadCode both use roadCodesPlain.
     */
    private ArrayList<File_Model> files = new ArrayList<File_Model>();
    /**
     * Filled by getImage, which clears it, and by getFileList, which replaces it with a new list.
     * A list that getImage returned before a getFileList call therefore stays as it was, while the
     * next getImage call clears the list that getFileList returned.
     */
    private ArrayList<Construction_type_Model> constructionTypes = new ArrayList<Construction_type_Model>();
    /**
     * Shared by getInitialDetail and getInitialDetail_id. The second fills it with objects that
     * carry only an id, so it replaces the full rows a caller got from the first.
     */
    private ArrayList<Initial_details_Model> initialDetailList = new ArrayList<Initial_details_Model>();
    /**
     * Used only by getConstructionObs, so a call for a new form_id empties the list returned for
     * the previous form.
     */
    private ArrayList<Construction_Observation_Model> formObservations = new ArrayList<Construction_Observation_Model>();
    private ArrayList<Road_code_Model> roadCodesPlain = new ArrayList<Road_code_Model>();
    /**
     * roadCodesByDyear is shared by getRoadCodehighway, getRoadCodeHighDist, getRoadCodeFromDyear,
     * getRoadNameFromDyear and getDcodeFromRoadCode.
     */
    private ArrayList<Road_code_Model> roadCodesByDyear = new ArrayList<Road_code_Model>();
    /**
     * Shared by getHighwayAbbr, which sets only highwayAbbr, and getAllHighway, which sets only
     * highwayName. After either call the list holds only that call's objects.
     */
    private ArrayList<HighwayAbbrModel> highwayAbbrs = new ArrayList<HighwayAbbrModel>();
    /**
     * Shared by getDistrictAbbr, which sets districtAbbr, and getAllDistrict, which sets
     * districtName.
     */
    private ArrayList<DistrictAbbrModel> districtAbbrs = new ArrayList<DistrictAbbrModel>();
    /**
     * Used only by getRoadCodeSync.
     */
    private ArrayList<Road_code_Model> roadCodes = new ArrayList<Road_code_Model>();
    /**
     * roadCodesFiltered is shared by both getRoadName overloads and by getRoadCode(String, String).
     */
    private ArrayList<Road_code_Model> roadCodesFiltered = new ArrayList<Road_code_Model>();
    /**
     * Used only by getObservationList; getConstructionObs fills formObservations instead.
     */
    private ArrayList<Construction_Observation_Model> observations = new ArrayList<Construction_Observation_Model>();
    private ArrayList<DistrictAbbrModel> districtNames = new ArrayList<DistrictAbbrModel>();
    private ArrayList<EventsSpinnerModel> events = new ArrayList<EventsSpinnerModel>();
    private ArrayList<UserDetailModel> userDetails = new ArrayList<UserDetailModel>();
    /**
     * Used only by getDyearFromDcode.
     */
    private ArrayList<Road_code_Model> dyears = new ArrayList<>();
    private ArrayList<EventsRecordingModel> eventRecords = new ArrayList<EventsRecordingModel>();


    /**
     * Only stores the context. No database file is opened or created until the first get*Database
     * call.
     */
    public SqliteController(Context applicationcontext) {
        super(applicationcontext, KEY_DATABASE_NAME, null, KEY_DATABASE_VERSION);
        this.myContext = applicationcontext;
        Log.d("created", "created");
    }

    /**
     * Because the file is deleted here, the next getWritableDatabase finds no file. It builds a
     * new one through onCreate and stamps it with the version argument, so lookup tables and all
     * saved form rows are gone. SQLiteOpenHelper rejects a version below 1.
     */
    public SqliteController(Context context, int version) {
        super(context, KEY_DATABASE_NAME, null, version);
        // The existing database file is deleted during construction, before any connection is
        // opened. The version argument is passed on as the schema version.
        context.deleteDatabase(KEY_DATABASE_NAME);
        this.myContext = context;

        Log.d("created", "created");
    }

    //Creates Table
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each observation row has columns for a single point (point_latitude, point_longitude,
        // altitude) and for a line's from and to ends, and getMapPoints reads all three positions.
        // altitude_from and altitude_to default to 0.0. Rows inserted without them read back 0.0,
        // the same default the version-1 upgrade gives rows that existed before those columns.
        String constructionobservationDetail = "CREATE TABLE IF NOT EXISTS " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL + " (cons_id INTEGER PRIMARY KEY AUTOINCREMENT, form_id VARCHAR (128), construction_type VARCHAR (128), location VARCHAR (128), observation_notes VARCHAR (128), quality_rating VARCHAR (128), point_latitude REAL (50), point_longitude REAL (50), altitude REAL (50), road_code VARCHAR (128), date VARCHAR (128), line_latitude_from REAL (50), line_longitude_from REAL (50), altitude_from REAL(50) DEFAULT 0.0, line_latitude_to REAL (50), line_longitude_to REAL (50), altitude_to REAL(50) DEFAULT 0.0, location_type VARCHAR (20), uuid VARCHAR (128));";
        database.execSQL(constructionobservationDetail);
        // event_id is AUTOINCREMENT, so ids are not reused after emptyEvent or removeEvent. Rows
        // belong to a form through form_id, and removeEvent deletes them per form.
        String eventRecording = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENT_RECORDING + " (event_id INTEGER PRIMARY KEY AUTOINCREMENT, district VARCHAR (128), road_link VARCHAR (128), road_code VARCHAR (128), river_name VARCHAR (128), latitude REAL (50), longitude REAL (50), division VARCHAR (128), events VARCHAR (128), remarks VARCHAR (256), observations VARCHAR (256), msg_priority VARCHAR (128), form_id VARCHAR (128), date VARCHAR (128), uuid VARCHAR (128));";
        database.execSQL(eventRecording);
        // Rows belong to a form through form_id. No method here writes unique_file, so rows added
        // by addImage read it back as null in getImage and getFileList.
        String file = "CREATE TABLE IF NOT EXISTS " + TABLE_FILE + " (file_id INTEGER PRIMARY KEY AUTOINCREMENT, form_id VARCHAR (128), file_name VARCHAR (256), file_note VARCHAR (128), unique_file VARCHAR (128), file_type VARCHAR (128), uuid VARCHAR (128));";
        database.execSQL(file);
        // istestdata holds the 1 or 0 that addInitialDetails stores from a Boolean, and any value
        // above 0 reads back as true. SQLite does not enforce the declared VARCHAR lengths, so
        // email's 1024 is not a limit.
        String initialDetails = "CREATE TABLE IF NOT EXISTS " + TABLE_INITIAL_DETAILS + " (ini_id INTEGER PRIMARY KEY AUTOINCREMENT, road_code VARCHAR (128), date VARCHAR (128), form_id VARCHAR (128), road_name VARCHAR (128), email VARCHAR (1024), istestdata BOOLEAN);";
        database.execSQL(initialDetails);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // During onUpgrade the connection still reports the stored version, so this switch sees
        // the same value as oldVersion, and newVersion is not consulted. Stored versions other
        // than 1 and 2 pass through the switch with no change.
        switch (db.getVersion()) {
            // Version-1 files gain the two altitude columns and lose the lookup tables, while
            // their form rows stay. ALTER TABLE ADD COLUMN fails with a duplicate-column error if
            // a column already exists, so this case relies on a version-1 schema without them. The
            // break keeps case 2 from also running.
            case 1:
                String altitude_from = "ALTER TABLE " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL
                        + " ADD COLUMN altitude_from REAL(50) DEFAULT 0.0;";
                db.execSQL(altitude_from);
                String altitude_to = "ALTER TABLE " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL
                        + " ADD COLUMN altitude_to REAL(50) DEFAULT 0.0;";
                db.execSQL(altitude_to);
                // After these drops the lookup queries throw until the tables are put back, for
                // example by importDBFromAsset.
                String abbDist = "DROP TABLE IF EXISTS " + "abbr_district";
                db.execSQL(abbDist);
                String observationList = "DROP TABLE IF EXISTS " + TABLE_CONSTRUCTION_TYPE;
                db.execSQL(observationList);
                String eventsList = "DROP TABLE IF EXISTS " + TABLE_EVENTS;
                db.execSQL(eventsList);
                String roadCode = "DROP TABLE IF EXISTS " + TABLE_ROAD_CODE;
                db.execSQL(roadCode);
                String user = "DROP TABLE IF EXISTS " + TABLE_USER_DETAIL;
                db.execSQL(user);
                String ab_highway = "DROP TABLE IF EXISTS abbr_highway";
                db.execSQL(ab_highway);
                String map_data = "DROP TABLE IF EXISTS map_data";
                db.execSQL(map_data);
                break;
            // Drops the four form tables and rebuilds them empty. Every saved initial detail,
            // observation, event and file row is lost, while the lookup tables are left as they
            // are.
            case 2:

                String observationdetail = "DROP TABLE IF EXISTS " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL;
                db.execSQL(observationdetail);
                String eventRecording = "DROP TABLE IF EXISTS " + TABLE_EVENT_RECORDING;
                db.execSQL(eventRecording);
                String fileList = "DROP TABLE IF EXISTS " + TABLE_FILE;
                db.execSQL(fileList);
                String initialDetails = "DROP TABLE IF EXISTS " + TABLE_INITIAL_DETAILS;
                db.execSQL(initialDetails);
                // Runs after the drops so the tables come back with the current column set,
                // including the two altitude columns.
                onCreate(db);
                break;
        }

    }


    /**
     * insert returns the new row id, or -1 when the row could not be written. AUTOINCREMENT ids
     * start at 1, so any successful insert gives true. Example: the first row in an empty table
     * gets ini_id 1 and the method returns true.
     */
    public boolean addInitialDetails(Initial_details_Model st) {
        //create db object
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalues object
        ContentValues values = new ContentValues();
        values.put("road_code", st.roadCode);
        values.put("date", st.date);
        values.put("form_id", st.formId);
        values.put("road_name", st.roadName);
        values.put("email", st.email);
        // A Boolean is stored in the column as 1 or 0.
        values.put("istestdata", st.isTestData);
        //inserting row
        long id = database.insert(TABLE_INITIAL_DETAILS, null, values);
        // Like the other single-row writes, it closes its connection, so the helper opens a fresh
        // one on the next call.
        database.close();
        return id > 0;
    }


    /**
     * The insert result is ignored, so a failed insert leaves no row and the caller is not told.
     * date is written only here, because updateConstructionObservation leaves it out.
     */
    public void addConstructionDetails(Construction_Observation_Model st) {
        //create contentvalues object
        ContentValues values = new ContentValues();
        //create db object
        SQLiteDatabase database = this.getWritableDatabase();
        values.put("form_id", st.formId);
        values.put("construction_type", st.constType);
        values.put("location", st.location);
        values.put("observation_notes", st.observationNotes);
        values.put("quality_rating", st.qualityRating);
        values.put("point_latitude", st.pointLatitude);
        values.put("point_longitude", st.pointLongitude);
        values.put("altitude", st.elevation);
        values.put("line_latitude_from", st.lineLatitudeFrom);
        values.put("line_longitude_from", st.lineLongitudeFrom);
        values.put("line_latitude_to", st.lineLatitudeTo);
        values.put("line_longitude_to", st.lineLongitudeTo);
        // Both the point and the line columns are written whatever location_type holds.
        // getMapPoints later skips any position left at 0,0.
        values.put("location_type", st.locationType);
        values.put("altitude_from", st.altitudeFrom);
        values.put("altitude_to", st.altitudeTo);
        values.put("road_code", st.roadCode);
        values.put("date", st.date);
        values.put("uuid", st.uuid);


        //inserting row
        database.insert(TABLE_CONSTRUCTION_OBSERVATION_DETAIL, null, values);
        database.close();
    }

    /**
     * Sets neither file_id, which AUTOINCREMENT assigns, nor unique_file. The insert result is
     * ignored.
     */
    public void addImage(File_Model p) {
        //create db object
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalues object
        ContentValues values = new ContentValues();
        values.put("form_id", p.formId);
        values.put("file_name", p.fileName);
        values.put("file_note", p.fileNote);
        values.put("file_type", p.fileType);
        values.put("uuid", p.uuid);
        //inserting row
        database.insert(TABLE_FILE, null, values);
        database.close();
    }

    /**
     * road_code must already exist with road_code, road_name, dyear and dcode columns. The id
     * column that the lookup queries read is not set here.
     */
    public void addRoadCode(Road_code_Model road) {
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalues object
        ContentValues values = new ContentValues();
        values.put("road_code", road.roadCode);
        values.put("road_name", road.roadName);
        values.put("dyear", road.dyear);
        values.put("dcode", road.dcode);
        //inserting row
        database.insert(TABLE_ROAD_CODE, null, values);
        database.close();
    }

    /**
     * Inserts all rows in one transaction through a single compiled InsertHelper statement,
     * instead of opening and committing per row as addRoadCode does. If any row throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every row of this call;
     * the exception then reaches the caller. Example: with 500 values where the 300th lacks dyear,
     * val.get returns null, toString throws NullPointerException, and the first 299 rows are
     * undone as well.
     */
    public void fastInsertRoadCode(ContentValues[] values) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "road_code");

        try {
            db.beginTransaction();
            for (ContentValues val : values) {
                // Get the InsertHelper ready to insert a single row
                ih.prepareForInsert();
                // Add the data for each column to the InsertHelper

                ih.bind(ih.getColumnIndex("road_code"), val.get("road_code").toString());
                // Each value passes through toString, so it is bound as text whatever type the
                // caller put. A missing key makes get return null, and toString then throws.
                ih.bind(ih.getColumnIndex("road_name"), val.get("road_name").toString());
                ih.bind(ih.getColumnIndex("dyear"), val.get("dyear").toString());
                ih.bind(ih.getColumnIndex("dcode"), val.get("dcode").toString());
                // Insert the row into the database.

                ih.execute();
            }
            // Reached only when every row executed without throwing. Without this call,
            // endTransaction discards the whole batch.
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and on failure. It commits when setTransactionSuccessful was called
            // and rolls back otherwise, and ih.close then releases the compiled statement.
            db.endTransaction();
            ih.close();
        }

    }

    /**
     * Same batching as fastInsertRoadCode, for abbr_district, binding district_name and
     * district_abbr as text; one bad row rolls back the whole call. The table must already exist.
     * emptyAbbrDistrict clears it and restarts its id counter.
     */
    public void fastInsertAbbrDistrict(ContentValues[] values) {
        SQLiteDatabase db = getWritableDatabase();
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "abbr_district");

        try {
            db.beginTransaction();
            for (ContentValues val : values) {
                // Get the InsertHelper ready to insert a single row
                ih.prepareForInsert();
                // Add the data for each column to the InsertHelper

                ih.bind(ih.getColumnIndex("district_name"), val.get("district_name").toString());
                ih.bind(ih.getColumnIndex("district_abbr"), val.get("district_abbr").toString());
                // Insert the row into the database.

                ih.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ih.close();
        }

    }

    /**
     * Single-row insert into construction_type. cons_id is not set here, and getType reads it back
     * as its sort key.
     */
    public void addConsType(Construction_type_Model cnt) {
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalues object
        ContentValues values = new ContentValues();
        values.put("type", cnt.type);
        //inserting row
        database.insert(TABLE_CONSTRUCTION_TYPE, null, values);
        database.close();
    }

    /**
     * Single-row insert of one event name into events. geteventList reads the name back together
     * with its event_id.
     */
    public void addEvents(EventsSpinnerModel evs) {
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalues object
        ContentValues values = new ContentValues();
        values.put("events", evs.event);
        //inserting row
        database.insert(TABLE_EVENTS, null, values);
        database.close();
    }

    /**
     * Writes fourteen columns, while event_id comes from AUTOINCREMENT. Insert failures are not
     * reported.
     */
    public void addEventRecords(EventsRecordingModel er) {
        //create contentvalues object
        ContentValues values = new ContentValues();
        //create db object
        SQLiteDatabase database = this.getWritableDatabase();
        values.put("district", er.district);
        values.put("road_link", er.roadLink);
        values.put("road_code", er.roadCode);
        values.put("river_name", er.riverName);
        values.put("latitude", er.latitude);
        values.put("longitude", er.longitude);
        values.put("division", er.division);
        values.put("events", er.event);
        values.put("remarks", er.remarks);
        values.put("observations", er.observations);
        values.put("msg_priority", er.msgPriority);
        values.put("form_id", er.formId);
        values.put("date", er.date);
        values.put("uuid", er.uuid);

        //inserting row
        database.insert(TABLE_EVENT_RECORDING, null, values);
        database.close();
    }

    /**
     * Writes username and password exactly as given into user_detail, and getUserDetail returns
     * them the same way. Repeated calls add more rows rather than replacing one;
     * emptyAccountDetail removes them all.
     */
    public void addUserDetail(UserDetailModel user) {
        //create contentvalues object
        ContentValues values = new ContentValues();
        //create db object
        SQLiteDatabase database = this.getWritableDatabase();
        values.put("username", user.username);
        values.put("password", user.password);

        //inserting row
        database.insert(TABLE_USER_DETAIL, null, values);
        database.close();
    }

    /**
     * Reads every road_code row with all four text columns. With no ORDER BY, the order is
     * whatever SQLite returns. An empty table gives the cleared, empty list.
     */
    public ArrayList<Road_code_Model> getRoadCodeSync() {

        roadCodes.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM road_code";
        Cursor cursor = database.rawQuery(selectQuery, null);
        // A count of 0 skips the loop. moveToFirst would also return false on an empty cursor, so
        // both checks guard the same case.
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    // getColumnIndex returns -1 for a missing column, and getString then throws,
                    // so the table must have all four columns.
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    st.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    st.dyear = cursor.getString(cursor.getColumnIndex("dyear"));
                    st.dcode = cursor.getString(cursor.getColumnIndex("dcode"));
                    roadCodes.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodes;
    }

    /**
     * Lists every row of events with its event_id, in the order SQLite returns.
     */
    public ArrayList<EventsSpinnerModel> geteventList() {

        events.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_EVENTS;
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    EventsSpinnerModel st = new EventsSpinnerModel();
                    st.id = cursor.getInt(cursor.getColumnIndex("event_id"));
                    st.event = cursor.getString(cursor.getColumnIndex("events"));
                    events.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return events;
    }

    /**
     * Returns the files of one file_type across every form, newest first by file_id.
     * String.valueOf turns a null fileType into the text "null", so the call matches only rows
     * holding that literal text instead of throwing.
     */
    public ArrayList<File_Model> getImage(String fileType) {

        files.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_FILE + " where file_type=? ORDER BY file_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(fileType)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    File_Model st = new File_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("file_id"));
                    st.formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    st.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                    st.fileNote = cursor.getString(cursor.getColumnIndex("file_note"));
                    st.fileType = cursor.getString(cursor.getColumnIndex("file_type"));
                    st.unique = cursor.getString(cursor.getColumnIndex("unique_file"));
                    st.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    files.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return files;
    }

    /**
     * Newest first by file_id. A form with no files gives an empty list.
     */
    public ArrayList<String> getFile(String formId) {
        // Each call returns a new list that holds only file names.
        ArrayList<String> fileNames = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_FILE + " where form_id=? ORDER BY file_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(formId)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                    fileNames.add(fileName);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return fileNames;
    }

    /**
     * Same query as getFile, but it returns full File_Model objects. Assigning a fresh list to
     * files, instead of clearing it, leaves any list returned earlier by getImage or getFileList
     * unchanged.
     */
    public ArrayList<File_Model> getFileList(String formId) {
        files = new ArrayList<File_Model>();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_FILE + " where form_id=? ORDER BY file_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(formId)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    File_Model st = new File_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("file_id"));
                    st.formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    st.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                    st.fileNote = cursor.getString(cursor.getColumnIndex("file_note"));
                    st.fileType = cursor.getString(cursor.getColumnIndex("file_type"));
                    st.unique = cursor.getString(cursor.getColumnIndex("unique_file"));
                    st.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    files.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return files;
    }

    /**
     * Lists every observation newest first, filling only id, form, type, road code, date and uuid.
     * Location, notes, rating and coordinates keep the model's defaults; getConstructionObs
     * returns the full rows for one form.
     */
    public ArrayList<Construction_Observation_Model> getObservationList() {
        observations.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL + " ORDER BY cons_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Construction_Observation_Model st = new Construction_Observation_Model();
                    st.consId = cursor.getInt(cursor.getColumnIndex("cons_id"));
                    st.formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    st.constType = cursor.getString(cursor.getColumnIndex("construction_type"));
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    st.date = cursor.getString(cursor.getColumnIndex("date"));
                    st.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    observations.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return observations;
    }

    /**
     * Lists every event record newest first, with only id, road code, event, form, date and uuid
     * filled in.
     */
    public ArrayList<EventsRecordingModel> getEventObsList() {
        eventRecords.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_EVENT_RECORDING + " ORDER BY event_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    EventsRecordingModel st = new EventsRecordingModel();
                    st.id = cursor.getInt(cursor.getColumnIndex("event_id"));
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    st.event = cursor.getString(cursor.getColumnIndex("events"));
                    st.formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    st.date = cursor.getString(cursor.getColumnIndex("date"));
                    st.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    eventRecords.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return eventRecords;
    }

    /**
     * Every saved position of the form: each observation's point and line ends and each event's
     * position, leaving out 0,0 (the coordinates of the location type not in use).
     */
    public ArrayList<Map_Model> getMapPoints() {
        // Unions four position sources, then drops any position whose latitude and longitude are
        // both 0. Example: an observation with point 27.7,85.3 and line ends left at 0,0 gives one
        // row, while one with the point at 0,0 and two set line ends gives two rows with the same
        // id. Rows are not filtered by form_id, and a cons_id can equal an event_id, so id alone
        // does not tell the source apart.
        ArrayList<Map_Model> points = new ArrayList<>();
        SQLiteDatabase database = this.getWritableDatabase();

        // The result columns take their names from the first SELECT's aliases, so the later
        // branches need none. A position with both values NULL is also dropped, because NOT
        // applied to NULL is not true.
        String selectQuery = "SELECT * FROM ("
                + "SELECT cons_id AS id, point_latitude AS latitude, point_longitude AS longitude, road_code FROM " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL
                + " UNION ALL SELECT cons_id, line_latitude_from, line_longitude_from, road_code FROM " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL
                + " UNION ALL SELECT cons_id, line_latitude_to, line_longitude_to, road_code FROM " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL
                + " UNION ALL SELECT event_id, latitude, longitude, road_code FROM " + TABLE_EVENT_RECORDING
                + ") WHERE NOT (latitude = 0 AND longitude = 0)";
        Cursor cursor = database.rawQuery(selectQuery, null);
        // No getCount check is needed, because moveToFirst returns false on an empty result and
        // the list stays empty. bridgeCode receives the road_code value.
        if (cursor.moveToFirst()) {
            do {
                Map_Model st = new Map_Model();
                st.id = cursor.getInt(cursor.getColumnIndex("id"));
                st.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                st.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                st.bridgeCode = cursor.getString(cursor.getColumnIndex("road_code"));
                points.add(st);
            } while (cursor.moveToNext());
        }

        cursor.close();
        database.close();

        return points;
    }

    /**
     * Construction types sorted by cons_id ascending, with both id and type filled.
     */
    public ArrayList<Construction_type_Model> getType() {
        constructionTypes.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_CONSTRUCTION_TYPE + " ORDER BY cons_id ASC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Construction_type_Model st = new Construction_type_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("cons_id"));
                    st.type = cursor.getString(cursor.getColumnIndex("type"));
                    constructionTypes.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return constructionTypes;
    }

    /**
     * Every initial-details row newest first, with all columns except email.
     */
    public ArrayList<Initial_details_Model> getInitialDetail() {
        initialDetailList.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_INITIAL_DETAILS + " ORDER BY ini_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Initial_details_Model st = new Initial_details_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("ini_id"));
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    st.date = cursor.getString(cursor.getColumnIndex("date"));
                    st.formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    st.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    // Any stored value above 0 reads as true, and 0 reads as false.
                    st.isTestData = cursor.getInt(cursor.getColumnIndex("istestdata")) > 0;
                    initialDetailList.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return initialDetailList;
    }

    /**
     * Uses the caller's connection and closes it at the end, so the caller must not use that
     * SQLiteDatabase afterwards. Each row overwrites the same keys, so the result holds the last
     * row visited, which with ini_id descending is the oldest. Example: rows with ini_id 1, 2 and
     * 3 are visited as 3, 2, 1, and the result carries ini_id 1. An empty table gives an empty
     * ContentValues, and email is never included.
     */
    public ContentValues getInitialDetailContent(SQLiteDatabase database) {

        ContentValues content = new ContentValues();

        String selectQuery = "SELECT * FROM " + TABLE_INITIAL_DETAILS + " ORDER BY ini_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {

                    content.put("ini_id", cursor.getInt(cursor.getColumnIndex("ini_id")));
                    content.put("road_code", cursor.getString(cursor.getColumnIndex("road_code")));
                    content.put("date", cursor.getString(cursor.getColumnIndex("date")));
                    content.put("form_id", cursor.getString(cursor.getColumnIndex("form_id")));
                    content.put("road_name", cursor.getString(cursor.getColumnIndex("road_name")));
                    content.put("istestdata", cursor.getInt(cursor.getColumnIndex("istestdata")) > 0);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return content;
    }

    /**
     * Newest-first ids of all initial-details rows; the other model fields keep their defaults.
     */
    public ArrayList<Initial_details_Model> getInitialDetail_id() {
        initialDetailList.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_INITIAL_DETAILS + " ORDER BY ini_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Initial_details_Model st = new Initial_details_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("ini_id"));
                    initialDetailList.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return initialDetailList;
    }

    /**
     * Full observation rows for one form, newest first, including both coordinate sets and all
     * altitudes; road_code and date are not read. A null id becomes the text "null" through
     * String.valueOf.
     */
    public ArrayList<Construction_Observation_Model> getConstructionObs(String id) {
        formObservations.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL + " WHERE form_id=? ORDER BY cons_id DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Construction_Observation_Model st = new Construction_Observation_Model();
                    st.consId = cursor.getInt(cursor.getColumnIndex("cons_id"));
                    st.constType = cursor.getString(cursor.getColumnIndex("construction_type"));
                    st.location = cursor.getString(cursor.getColumnIndex("location"));
                    st.observationNotes = cursor.getString(cursor.getColumnIndex("observation_notes"));
                    st.qualityRating = cursor.getString(cursor.getColumnIndex("quality_rating"));
                    st.pointLatitude = cursor.getDouble(cursor.getColumnIndex("point_latitude"));
                    st.pointLongitude = cursor.getDouble(cursor.getColumnIndex("point_longitude"));
                    st.lineLatitudeFrom = cursor.getDouble(cursor.getColumnIndex("line_latitude_from"));
                    st.lineLongitudeFrom = cursor.getDouble(cursor.getColumnIndex("line_longitude_from"));
                    st.lineLatitudeTo = cursor.getDouble(cursor.getColumnIndex("line_latitude_to"));
                    st.lineLongitudeTo = cursor.getDouble(cursor.getColumnIndex("line_longitude_to"));
                    st.locationType = cursor.getString(cursor.getColumnIndex("location_type"));
                    st.elevation = cursor.getDouble(cursor.getColumnIndex("altitude"));
                    st.altitudeFrom = cursor.getDouble(cursor.getColumnIndex("altitude_from"));
                    st.altitudeTo = cursor.getDouble(cursor.getColumnIndex("altitude_to"));
                    st.formId = cursor.getString(cursor.getColumnIndex("form_id"));
                    st.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    formObservations.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return formObservations;
    }


    /**
     * tableName is concatenated into the SQL because table names cannot be bound as arguments. It
     * must therefore name a table that has a form_id column, or the query throws. Returns true
     * when at least one row of that table has formId.
     */
    public boolean getRowCount(String tableName, String formId) {
        SQLiteDatabase database = this.getReadableDatabase();
        String countQuery = "SELECT COUNT (*) FROM " + tableName + " WHERE form_id=?";
        long count = android.database.DatabaseUtils.longForQuery(database, countQuery, new String[]{formId});
        database.close();

        // return count
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when event_recording holds any row at all, whatever its form_id.
     */
    public boolean getEventRecordingCount() {
        SQLiteDatabase database = this.getReadableDatabase();
        String countQuery = "SELECT COUNT (*) FROM " + TABLE_EVENT_RECORDING;
        long count = android.database.DatabaseUtils.longForQuery(database, countQuery, null);
        database.close();

        // return count
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One object per distinct dyear in road_code, with only dyear set.
     */
    public ArrayList<Road_code_Model> getDyear() {
        roadCodesPlain.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT DISTINCT dyear FROM " + TABLE_ROAD_CODE + " ORDER BY id DESC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.dyear = cursor.getString(cursor.getColumnIndex("dyear"));
                    roadCodesPlain.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesPlain;
    }

    /**
     * Distinct road codes in ascending order, with only roadCode set.
     */
    public ArrayList<Road_code_Model> getRoadCode() {
        roadCodesPlain.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT DISTINCT road_code FROM " + TABLE_ROAD_CODE + " ORDER BY road_code ASC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesPlain.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesPlain;
    }

    /**
     * Every road_name stored under the exact road code, ordered by id descending. There is no
     * DISTINCT, so a code stored in two rows, for example under two dyear values, yields two
     * entries.
     */
    public ArrayList<Road_code_Model> getRoadName(String roadCode) {
        roadCodesFiltered.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT road_name FROM " + TABLE_ROAD_CODE + " WHERE road_code=? ORDER BY id DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(roadCode)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    roadCodesFiltered.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesFiltered;
    }

    /**
     * The same lookup narrowed to one dyear, ordered by road_name descending.
     */
    public ArrayList<Road_code_Model> getRoadName(String roadCode, String dyear) {
        roadCodesFiltered.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT road_name FROM " + TABLE_ROAD_CODE + " WHERE road_code=? and dyear=? ORDER BY road_name DESC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(roadCode), String.valueOf(dyear)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    roadCodesFiltered.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesFiltered;
    }

    /**
     * Reverse lookup from a road name and dyear to distinct road codes, ascending. An unknown pair
     * gives an empty list.
     */
    public ArrayList<Road_code_Model> getRoadCode(String roadName, String dyear) {
        roadCodesFiltered.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT DISTINCT road_code FROM " + TABLE_ROAD_CODE + " WHERE road_name=? and dyear=? ORDER BY road_code ASC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(roadName), String.valueOf(dyear)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesFiltered.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesFiltered;
    }

    /**
     * All district names for one abbreviation, ascending. abbr_district must exist.
     */
    public ArrayList<DistrictAbbrModel> getDistrictName(String districtAbbr) {
        districtNames.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM abbr_district WHERE district_abbr=? ORDER BY district_name ASC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(districtAbbr)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    DistrictAbbrModel st = new DistrictAbbrModel();
                    st.districtName = cursor.getString(cursor.getColumnIndex("district_name"));
                    districtNames.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return districtNames;
    }

    /**
     * Substring search: the keyword is wrapped in %, so it may appear anywhere in road_code.
     * Example: "H01" matches "H01" and "XH012". By default SQLite LIKE ignores case for ASCII
     * letters, and % and _ inside the keyword act as wildcards. An empty keyword gives "%%", which
     * matches every non-null code.
     */
    public ArrayList<Road_code_Model> getRoadCodehighway(String keyword) {
        roadCodesByDyear.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " where road_code LIKE ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"%" + keyword + "%"});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("id"));
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesByDyear.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesByDyear;
    }

    /**
     * Prefix search: only a trailing % is added, so "H01" matches "H0102" but not "XH01". An empty
     * keyword matches every non-null code.
     */
    public ArrayList<Road_code_Model> getRoadCodeHighDist(String keyword) {
        roadCodesByDyear.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " where road_code LIKE ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{keyword + "%"});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("id"));
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesByDyear.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesByDyear;
    }

    /**
     * Road codes for one dyear and dcode pair, ascending, each with its id. Both values must match
     * exactly.
     */
    public ArrayList<Road_code_Model> getRoadCodeFromDyear(String dyear, String dcode) {
        roadCodesByDyear.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " WHERE dyear=? AND dcode=? ORDER BY road_code ASC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(dyear), String.valueOf(dcode)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("id"));
                    st.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesByDyear.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesByDyear;
    }

    /**
     * Same filter as getRoadCodeFromDyear, but it returns road names in ascending name order and
     * leaves roadCode unset.
     */
    public ArrayList<Road_code_Model> getRoadNameFromDyear(String dyear, String dcode) {
        roadCodesByDyear.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " WHERE dyear=? AND dcode=? ORDER BY road_name ASC";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(dyear), String.valueOf(dcode)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("id"));
                    st.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    roadCodesByDyear.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesByDyear;
    }

    /**
     * The dcode of every row with the exact road code. There is no DISTINCT, so a code stored in
     * several rows gives one entry per row, possibly repeating the same dcode.
     */
    public ArrayList<Road_code_Model> getDcodeFromRoadCode(String roadCode) {
        roadCodesByDyear.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " WHERE road_code=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(roadCode)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.id = cursor.getInt(cursor.getColumnIndex("id"));
                    st.dcode = cursor.getString(cursor.getColumnIndex("dcode"));
                    roadCodesByDyear.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return roadCodesByDyear;
    }

    /**
     * Abbreviations for an exact highway name from abbr_highway; only highwayAbbr is set.
     */
    public ArrayList<HighwayAbbrModel> getHighwayAbbr(String highwayName) {
        highwayAbbrs.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT highway_abbr FROM abbr_highway where highway_name=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(highwayName)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    HighwayAbbrModel st = new HighwayAbbrModel();
                    st.highwayAbbr = cursor.getString(cursor.getColumnIndex("highway_abbr"));
                    highwayAbbrs.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return highwayAbbrs;
    }

    /**
     * Abbreviations for an exact district name, with only districtAbbr set; getDistrictName is the
     * reverse lookup.
     */
    public ArrayList<DistrictAbbrModel> getDistrictAbbr(String districtName) {
        districtAbbrs.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT district_abbr FROM abbr_district where district_name=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(districtName)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    DistrictAbbrModel st = new DistrictAbbrModel();
                    st.districtAbbr = cursor.getString(cursor.getColumnIndex("district_abbr"));
                    districtAbbrs.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return districtAbbrs;
    }

    /**
     * Every district name in ascending order. The objects carry only districtName, and the list is
     * the same object that getDistrictAbbr returns.
     */
    public ArrayList<DistrictAbbrModel> getAllDistrict() {
        districtAbbrs.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT district_name FROM abbr_district ORDER BY district_name ASC";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    DistrictAbbrModel st = new DistrictAbbrModel();
                    st.districtName = cursor.getString(cursor.getColumnIndex("district_name"));
                    districtAbbrs.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return districtAbbrs;
    }

    /**
     * Distinct dyear values for one dcode, in the order SQLite returns, with only dyear set.
     */
    public ArrayList<Road_code_Model> getDyearFromDcode(String dcode) {
        dyears.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT DISTINCT dyear FROM " + TABLE_ROAD_CODE + " WHERE dcode=?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(dcode)});
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model st = new Road_code_Model();
                    st.dyear = cursor.getString(cursor.getColumnIndex("dyear"));
                    dyears.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return dyears;
    }

    /**
     * Every highway name in abbr_highway, with no ordering and no DISTINCT.
     */
    public ArrayList<HighwayAbbrModel> getAllHighway() {
        highwayAbbrs.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT highway_name FROM abbr_highway ";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    HighwayAbbrModel st = new HighwayAbbrModel();
                    st.highwayName = cursor.getString(cursor.getColumnIndex("highway_name"));
                    highwayAbbrs.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return highwayAbbrs;
    }

    /**
     * Every user_detail row with its username and password. An empty table gives an empty list.
     */
    public ArrayList<UserDetailModel> getUserDetail() {
        userDetails.clear();
        SQLiteDatabase database = this.getWritableDatabase();

        String selectQuery = "SELECT * FROM " + TABLE_USER_DETAIL + " ";
        Cursor cursor = database.rawQuery(selectQuery, null);
        if(cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    UserDetailModel st = new UserDetailModel();
                    st.username = cursor.getString(cursor.getColumnIndex("username"));
                    st.password = cursor.getString(cursor.getColumnIndex("password"));
                    userDetails.add(st);

                } while (cursor.moveToNext());
            }
        }

        cursor.close();
        database.close();

        return userDetails;
    }


    /**
     * Matches the row by ini.id, which is written into the where clause as a number; for example,
     * id 5 gives "ini_id =5". email and istestdata are left unchanged. An id with no matching row
     * updates nothing and gives no signal.
     */
    public void updateInitialDetail(Initial_details_Model ini) {
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalue
        ContentValues initialValues = new ContentValues();
        initialValues.put("road_code", ini.roadCode);
        initialValues.put("date", ini.date);
        initialValues.put("form_id", ini.formId);
        initialValues.put("road_name", ini.roadName);

        database.update(TABLE_INITIAL_DETAILS, initialValues, "ini_id =" + ini.id, null);

        database.close();
    }

    /**
     * Changes only the email of the row with ini.id, a column that updateInitialDetail never
     * touches.
     */
    public void updateEmail(Initial_details_Model ini) {
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalue
        ContentValues initialValues = new ContentValues();
        initialValues.put("email", ini.email);

        database.update(TABLE_INITIAL_DETAILS, initialValues, "ini_id =" + ini.id, null);

        database.close();
    }

    /**
     * Rewrites every observation column except cons_id and date for the row with cnt.consId.
     * form_id is rewritten too, so a model carrying another formId moves the observation to that
     * form.
     */
    public void updateConstructionObservation(Construction_Observation_Model cnt) {
        //create db object
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalues object
        ContentValues values = new ContentValues();
        values.put("construction_type", cnt.constType);
        values.put("location", cnt.location);
        values.put("observation_notes", cnt.observationNotes);
        values.put("quality_rating", cnt.qualityRating);
        values.put("point_latitude", cnt.pointLatitude);
        values.put("point_longitude", cnt.pointLongitude);
        values.put("altitude", cnt.elevation);
        values.put("line_latitude_from", cnt.lineLatitudeFrom);
        values.put("line_longitude_from", cnt.lineLongitudeFrom);
        values.put("line_latitude_to", cnt.lineLatitudeTo);
        values.put("line_longitude_to", cnt.lineLongitudeTo);
        values.put("altitude_from", cnt.altitudeFrom);
        values.put("altitude_to", cnt.altitudeTo);
        values.put("form_id", cnt.formId);
        values.put("road_code", cnt.roadCode);
        values.put("uuid", cnt.uuid);
        values.put("location_type", cnt.locationType);

        // date is not written here, so it keeps the value from the insert.
        database.update(TABLE_CONSTRUCTION_OBSERVATION_DETAIL, values, "cons_id =" + cnt.consId, null);

        database.close();
    }


    /**
     * Renames the file with file.id, and changes its note only when fileNote is non-empty, so an
     * empty note keeps the stored one. A null fileNote throws NullPointerException at equals
     * before anything is written. Returns true when a row was changed.
     */
    public boolean updateImage(File_Model file) {
        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalue
        ContentValues initialValues = new ContentValues();
        initialValues.put("file_name", file.fileName);
        if (!file.fileNote.equals("")) {
            initialValues.put("file_note", file.fileNote);
        }

        int x = database.update(TABLE_FILE, initialValues, "file_id =" + file.id, null);

        database.close();
        if (x > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Writes file_note unconditionally, so an empty string clears the stored note, unlike
     * updateImage.
     */
    public boolean updateDescription(File_Model file) {

        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalue
        ContentValues initialValues = new ContentValues();
        initialValues.put("file_note", file.fileNote);

        int x = database.update(TABLE_FILE, initialValues, "file_id =" + file.id, null);

        database.close();
        if (x > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Renames by old name instead of by id: every row whose file_name equals str gets
     * file.fileName, so two forms sharing a name are both renamed. Example: two rows named "a.jpg"
     * and str "a.jpg" give rowsUpdated 2 and a result of true.
     */
    public boolean updateImage(File_Model file, String str) {

        SQLiteDatabase database = this.getWritableDatabase();
        //create contentvalue
        ContentValues initialValues = new ContentValues();
        initialValues.put("file_name", file.fileName);
        String whereclause = "file_name=?";
        long rowsUpdated = database.update(TABLE_FILE, initialValues, whereclause, new String[]{String.valueOf(str)});

        database.close();
        return (rowsUpdated > 0);
    }

    /**
     * Deletes every observation row. Exceptions are printed and swallowed, so the caller cannot
     * tell whether the rows are gone. cons_id is AUTOINCREMENT and its counter is kept, so after
     * rows 1 to 7 are deleted the next insert gets cons_id 8.
     */
    public void emptyConsObrDe() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_CONSTRUCTION_OBSERVATION_DETAIL;
            database.execSQL(deleteQuery);

            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes every file row of all forms; removeFile deletes them for one form.
     */
    public void emptyFile() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_FILE;
            database.execSQL(deleteQuery);
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes all initial-details rows. Exceptions are printed, not passed on.
     */
    public void emptyInitialDetail() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_INITIAL_DETAILS;
            database.execSQL(deleteQuery);
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes every event record of every form.
     */
    public void emptyEvent() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_EVENT_RECORDING;
            database.execSQL(deleteQuery);
            database.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the events lookup table that geteventList reads.
     */
    public void emptyEventList() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_EVENTS;
            database.execSQL(deleteQuery);
            database.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties construction_type, the table getType reads.
     */
    public void emptyObservationList() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_CONSTRUCTION_TYPE;
            database.execSQL(deleteQuery);
            database.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Besides the rows, removes road_code's entry from sqlite_sequence. If its id column is
     * AUTOINCREMENT, the next inserted row then gets id 1 instead of continuing from the old
     * highest id, so a fresh fastInsertRoadCode batch starts at 1.
     */
    public void emptyRoadCode() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_ROAD_CODE;
            String seqQuery = "delete from sqlite_sequence where name='" + TABLE_ROAD_CODE + "'";
            database.execSQL(deleteQuery);
            database.execSQL(seqQuery);
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same two steps for abbr_district: all rows and its sqlite_sequence entry are deleted.
     */
    public void emptyAbbrDistrict() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from abbr_district";
            String seqQuery = "delete from sqlite_sequence where name='abbr_district'";
            database.execSQL(deleteQuery);
            database.execSQL(seqQuery);
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every stored username and password row.
     */
    public void emptyAccountDetail() {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            String deleteQuery = "delete from " + TABLE_USER_DETAIL;
            database.execSQL(deleteQuery);
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the file row whose file_id equals st, which is passed as text. SQLite converts it
     * for the comparison with the integer column, so "12" matches id 12. Returns true when a row
     * was removed, and false when none matched or an exception was caught.
     */
    public boolean removeImage(String st) {
        int x = 0;
        try {
            String[] args = new String[]{st};
            SQLiteDatabase database = this.getWritableDatabase();
            x = database.delete(TABLE_FILE, "file_id=?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (x > 0);
    }

    /**
     * Deletes every file row of the form st. Returns true when at least one row was removed.
     */
    public boolean removeFile(String st) {
        int x = 0;
        try {
            String[] args = new String[]{st};
            SQLiteDatabase database = this.getWritableDatabase();
            x = database.delete(TABLE_FILE, "form_id=?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (x > 0);
    }

    /**
     * Removes all observations of one form; the id argument is a form_id, not a cons_id.
     */
    public boolean removeObservation(String id) {
        long x = 0;
        try {
            String[] args = new String[]{id};
            SQLiteDatabase database = this.getWritableDatabase();
            x = database.delete(TABLE_CONSTRUCTION_OBSERVATION_DETAIL, "form_id=?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (x > 0);
    }

    /**
     * Removes all event records of one form by form_id.
     */
    public boolean removeEvent(String id) {
        long x = 0;
        try {
            String[] args = new String[]{id};
            SQLiteDatabase database = this.getWritableDatabase();
            x = database.delete(TABLE_EVENT_RECORDING, "form_id=?", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (x > 0);
    }


    /**
     * Probes the file by opening it read-only and closing it at once. An SQLiteException leaves
     * checkDB null, and the method returns false.
     */
    public boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {

            checkDB = SQLiteDatabase.openDatabase("/data/" + CURRENT_DB_PATH, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            // database does't exist yet.

        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB == null ? false : true;

    }

    /**
     * Drops the lookup tables and map_data, leaving the four form tables and their rows. The
     * lookup queries then throw until the tables are restored, for example by importDBFromAsset.
     */
    public void dropTableIfExists() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS abbr_district");
        db.execSQL("DROP TABLE IF EXISTS construction_type");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS road_code");
        db.execSQL("DROP TABLE IF EXISTS user_detail");
        db.execSQL("DROP TABLE IF EXISTS abbr_highway");
        db.execSQL("DROP TABLE IF EXISTS map_data");
    }

    /**
     * When the probe fails, getReadableDatabase makes the helper create the file and run onCreate,
     * so the result has only the four form tables. When the probe succeeds, nothing is opened
     * here.
     */
    public void createDataBase() {
        boolean isDBExists = checkDataBase();
        if (!isDBExists) {
            getReadableDatabase();
        }
    }

    /**
     * Overwrites the database file with the bundled asset of the same name, replacing every table
     * and row in it. Returns false on any exception; in that case the streams are closed and the
     * file may be only partly written.
     */
    public boolean importDBFromAsset() {
        // Writes straight to the database directory under the same name the helper uses, so the
        // copy replaces the file the helper opens.
        String outFileName = "/data/data/np.com.softwel.kura_csm/databases/" + KEY_DATABASE_NAME;
        // try-with-resources closes both streams whether the copy finishes or throws.
        try (InputStream inputStream = myContext.getAssets().open(KEY_DATABASE_NAME);
             OutputStream outputStream = new FileOutputStream(outFileName)) {

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns the number of bytes it filled, up to 1024, and -1 at the end of the
            // stream, which ends the loop. Example: a 2,500-byte asset may be copied as 1024, 1024
            // and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();

        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
