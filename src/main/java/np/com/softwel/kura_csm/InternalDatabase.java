/*
 * Keeps the app's local SQLite lookup data (road codes with names, years and district codes,
 * district names and abbreviations, construction types, events and a user record) behind one
 * SQLiteOpenHelper. Bulk lists are loaded with the fastInsert methods inside a single transaction,
 * single rows with the add methods, and whole tables are cleared with the empty methods. Each
 * getter clears one of the list fields, fills it from a cursor and returns that same list object,
 * so getters that share a field overwrite each other's earlier results. Every method opens the
 * database itself, and most close it again before returning.
 */
package np.com.softwel.kura_csm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class InternalDatabase extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Each list field is cleared and refilled on every call of its getter and handed back by
     * reference, so a caller that must keep a result across later calls has to copy it.
     */
    private ArrayList<Construction_type_Model> constructionTypes = new ArrayList<>();
    /**
     * Shared by getDyear and getRoadCode(), so calling either replaces the list the other last
     * returned.
     */
    private ArrayList<Road_code_Model> roadCodesPlain = new ArrayList<>();

    /**
     * Shared by getRoadCodeFromDyear, getRoadNameFromDyear and getDcodeFromRoadCode; any of them
     * empties the list the others returned.
     */
    private ArrayList<Road_code_Model> roadCodesByDyear = new ArrayList<>();
    /**
     * Shared by getDistrictAbbr and getAllDistrict.
     */
    private ArrayList<DistrictAbbrModel> districtAbbrs = new ArrayList<>();
    /**
     * Shared by getRoadName and getRoadCode(String, String).
     */
    private ArrayList<Road_code_Model> roadCodesFiltered = new ArrayList<>();
    private ArrayList<DistrictAbbrModel> districtNames = new ArrayList<>();
    private ArrayList<Road_code_Model> roadCodes = new ArrayList<>();
    private ArrayList<EventsSpinnerModel> events = new ArrayList<>();
    private ArrayList<Road_code_Model> dyears = new ArrayList<>();


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * drops and recreates three of the tables with their rows.
     */
    private static final int KEY_DATABASE_VERSION=1;
    private static final String KEY_DATABASE_NAME = "kura_csm_internal.db";


    private static final String TABLE_CONSTRUCTION_TYPE= "construction_type";
    private static final String TABLE_ROAD_CODE="road_code";
    private static final String TABLE_ABBR_DISTRICT="abbr_district";
    private static final String TABLE_EVENTS="events";
    private static final String TABLE_USER_DETAIL="user_detail";


    public InternalDatabase(Context context) {
        super(context, KEY_DATABASE_NAME, null, KEY_DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // cons_id is a plain INTEGER with no key or default, so rows added through addConsType
            // get NULL in it.
            String CREATE_TABLE_CONSTRUCTION_TYPE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONSTRUCTION_TYPE +  " ("
                    + "cons_id INTEGER, type VARCHAR (128)" + ");";
            db.execSQL(CREATE_TABLE_CONSTRUCTION_TYPE);

            String CREATE_TABLE_EVENTS = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS +  " ("
                    + "event_id INTEGER PRIMARY KEY AUTOINCREMENT, events VARCHAR (128)" + ");";
            db.execSQL(CREATE_TABLE_EVENTS);

            String CREATE_TABLE_USER_DETAIL = "CREATE TABLE IF NOT EXISTS " + TABLE_USER_DETAIL +  " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, username VARCHAR (128), password VARCHAR (256),"
                    + " user_type VARCHAR (128)" + ");";
            db.execSQL(CREATE_TABLE_USER_DETAIL);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ID Exception", e.toString());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONSTRUCTION_TYPE);
        // Only these three tables are dropped; rows in road_code and abbr_district survive an
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_DETAIL);

        // Recreating right after the drops leaves the three tables present but empty.
        onCreate(db);
    }



    public void fastInsertRoadCode(ContentValues[]  inserts) {
        // All records are inserted under one transaction, considerably improving insertion performance
        SQLiteDatabase db = this.getWritableDatabase();
        // InsertHelper prepares one insert statement for road_code and reuses it for every row,
        // which together with the single transaction keeps large batches fast.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_ROAD_CODE/*table*/);
        try {
            db.beginTransaction();
            for (ContentValues insert : inserts) {
                ih.prepareForInsert();
                // A ContentValues lacking one of the four keys yields null here and a
                // NullPointerException, which skips setTransactionSuccessful so the whole batch
                // rolls back. Every value is stored as its toString form, so an Integer 2075
                // becomes the text "2075".
                ih.bind(ih.getColumnIndex("road_code"), insert.get("road_code").toString());
                ih.bind(ih.getColumnIndex("road_name"), insert.get("road_name").toString());
                ih.bind(ih.getColumnIndex("dyear"), insert.get("dyear").toString());
                ih.bind(ih.getColumnIndex("dcode"), insert.get("dcode").toString());
                ih.execute();
            }
            // Reached only after every row has executed; without it endTransaction would roll the
            // batch back.
            db.setTransactionSuccessful();
        } finally {
            // Commits or rolls back; unlike the single-row methods this leaves the database open.
            db.endTransaction();
            ih.close();
        }
    }

    public void fastInsertAbbrDistrict(ContentValues[]  inserts) {
        // All records are inserted under one transaction, considerably improving insertion performance
        SQLiteDatabase db = this.getWritableDatabase();
        // Same single-transaction pattern as fastInsertRoadCode, for district name and
        // abbreviation pairs; a missing key rolls back the whole batch the same way.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, TABLE_ABBR_DISTRICT/*table*/);
        try {
            db.beginTransaction();
            for (ContentValues insert : inserts) {
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex("district_name"), insert.get("district_name").toString());
                ih.bind(ih.getColumnIndex("district_abbr"), insert.get("district_abbr").toString());
                ih.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            ih.close();
        }
    }

    public void addConsType(Construction_type_Model construction_type){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues(); //where values will be stored

        // Only type is written; cons_id stays NULL for rows added this way.
        values.put("type", construction_type.type);
        // Inserting Row
        db.insert(TABLE_CONSTRUCTION_TYPE,//table name
                null, //nullColumnHack
                values);
        db.close(); //close the database connection
    }

    public void addEvents(EventsSpinnerModel events){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues(); //where values will be stored

        // event_id is filled by AUTOINCREMENT, so only the text is supplied.
        values.put("events", events.event);
        // Inserting Row
        db.insert(TABLE_EVENTS,//table name
                null, //nullColumnHack
                values);
        db.close(); //close the database connection
    }

    public void addUserDetail(UserDetailModel userDetailModel){
        ContentValues values = new ContentValues(); //where values will be stored
        SQLiteDatabase db = this.getWritableDatabase();
        values.put("username", userDetailModel.username);
        // user_type is never written here and is left NULL.
        values.put("password", userDetailModel.password);

        db.insert(TABLE_USER_DETAIL,//table name
                null, //nullColumnHack
                values);
        db.close(); //close the database connection
    }

    /**
     * Returns every road_code row with code, name, year and district code; the id column is not
     * read.
     */
    public ArrayList<Road_code_Model> getRoadCodeSync(){
        roadCodes.clear();
        //Method to get road_code from Internal Database
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table skips the loop, and because the list was cleared first the caller gets an
        // empty list rather than stale rows.
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    r.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    r.dyear = cursor.getString(cursor.getColumnIndex("dyear"));
                    r.dcode = cursor.getString(cursor.getColumnIndex("dcode"));
                    roadCodes.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        // Closing here shuts the helper's cached connection, so the next call opens it again.
        db.close();
        return roadCodes;
    }

    public ArrayList<EventsSpinnerModel> geteventList() {
        events.clear();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_EVENTS;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    EventsSpinnerModel e = new EventsSpinnerModel();
                    // getColumnIndex returns -1 for a column the query did not select, and reading
                    // index -1 throws, so each read column must be in the SELECT list.
                    e.id = cursor.getInt(cursor.getColumnIndex("event_id"));
                    e.event = cursor.getString(cursor.getColumnIndex("events"));
                    events.add(e);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return events;
    }

    //To get Construction Type from Database
    public ArrayList<Construction_type_Model> getType(){
        constructionTypes.clear();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_CONSTRUCTION_TYPE + " ORDER BY cons_id ASC";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Construction_type_Model c = new Construction_type_Model();
                    c.id = cursor.getInt(cursor.getColumnIndex("cons_id"));
                    c.type = cursor.getString(cursor.getColumnIndex("type"));
                    constructionTypes.add(c);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return constructionTypes;
    }

    public ArrayList<Road_code_Model> getDyear(){
        roadCodesPlain.clear();
        // Select All Query
        String selectQuery = "SELECT DISTINCT dyear FROM " + TABLE_ROAD_CODE+ " ORDER BY id DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.dyear = cursor.getString(cursor.getColumnIndex("dyear"));
                    roadCodesPlain.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesPlain;
    }

    public ArrayList<Road_code_Model> getRoadCode(){
        roadCodesPlain.clear();
        // Select All Query
        String selectQuery = "SELECT DISTINCT road_code FROM " + TABLE_ROAD_CODE + " ORDER BY road_code ASC";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesPlain.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesPlain;
    }

    public ArrayList<Road_code_Model> getRoadName(String roadCode, String dyear){
        roadCodesFiltered.clear();
        // Select All Query
        String selectQuery = "SELECT road_name FROM " + TABLE_ROAD_CODE + " WHERE road_code=? and dyear=? ORDER BY road_name DESC";


        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null argument into the text "null", so a null matches rows
        // holding that literal text instead of throwing.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(roadCode), String.valueOf(dyear)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    roadCodesFiltered.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesFiltered;
    }

    public ArrayList<Road_code_Model> getRoadCode(String roadname, String dyear){
        roadCodesFiltered.clear();
        // Select All Query
        String selectQuery = "SELECT DISTINCT road_code FROM " + TABLE_ROAD_CODE + " WHERE road_name=? and dyear=? ORDER BY road_code ASC";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(roadname), String.valueOf(dyear)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesFiltered.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesFiltered;
    }

    public ArrayList<DistrictAbbrModel> getDistrictName(String districtAbbr){
        districtNames.clear();
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ABBR_DISTRICT + " WHERE district_abbr=? ORDER BY district_name ASC";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(districtAbbr)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    DistrictAbbrModel a = new DistrictAbbrModel();
                    a.districtName = cursor.getString(cursor.getColumnIndex("district_name"));
                    districtNames.add(a);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return districtNames;
    }

    public ArrayList<Road_code_Model> getRoadCodeFromDyear(String dyear, String dcode){
        roadCodesByDyear.clear();
        //Method to get road_code from Internal Database
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " WHERE dyear=? " +
                "AND dcode=? ORDER BY road_code ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dyear), String.valueOf(dcode)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.id = cursor.getInt(cursor.getColumnIndex("id"));
                    r.roadCode = cursor.getString(cursor.getColumnIndex("road_code"));
                    roadCodesByDyear.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesByDyear;
    }

    public ArrayList<Road_code_Model> getRoadNameFromDyear(String dyear, String dcode){
        roadCodesByDyear.clear();
        //Method to get road_name from Internal Database
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " WHERE dyear=? " +
                "AND dcode=? ORDER BY road_name ASC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dyear), String.valueOf(dcode)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.id = cursor.getInt(cursor.getColumnIndex("id"));
                    r.roadName = cursor.getString(cursor.getColumnIndex("road_name"));
                    roadCodesByDyear.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesByDyear;
    }

    public ArrayList<Road_code_Model> getDcodeFromRoadCode(String road_code){
        roadCodesByDyear.clear();
        //Method to get road_dcode from Internal Database
        // Select All Query
        String selectQuery = "SELECT * FROM " + TABLE_ROAD_CODE + " WHERE road_code=?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(road_code)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.id = cursor.getInt(cursor.getColumnIndex("id"));
                    r.dcode = cursor.getString(cursor.getColumnIndex("dcode"));
                    roadCodesByDyear.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return roadCodesByDyear;
    }

    public ArrayList<DistrictAbbrModel> getDistrictAbbr(String districtName){
        districtAbbrs.clear();
        // Select All Query
        String selectQuery = "SELECT district_abbr FROM " + TABLE_ABBR_DISTRICT + " where "+
                "district_name=?";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(districtName)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    DistrictAbbrModel a = new DistrictAbbrModel();
                    a.districtAbbr = cursor.getString(cursor.getColumnIndex("district_abbr"));

                    districtAbbrs.add(a);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return districtAbbrs;
    }

    public ArrayList<DistrictAbbrModel> getAllDistrict(){
        districtAbbrs.clear();
        // Select All Query
        String selectQuery = "SELECT district_name FROM " + TABLE_ABBR_DISTRICT +
                " ORDER BY district_name ASC";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    DistrictAbbrModel a = new DistrictAbbrModel();
                    a.districtName = cursor.getString(cursor.getColumnIndex("district_name"));
                    districtAbbrs.add(a);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return districtAbbrs;
    }

    public ArrayList<Road_code_Model> getDyearFromDcode(String dcode){
        dyears.clear();
        // Select All Query
        String selectQuery = "SELECT DISTINCT dyear FROM " + TABLE_ROAD_CODE + " WHERE "+
                "dcode=?";


        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(dcode)});
        if (cursor.getCount()!=0) {
            if (cursor.moveToFirst()) {
                do {
                    Road_code_Model r = new Road_code_Model();
                    r.dyear = cursor.getString(cursor.getColumnIndex("dyear"));

                    dyears.add(r);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        db.close();
        return dyears;
    }

    public void emptyEventList(){
        //Method to empty event list in event table
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String deleteQuery = "delete from "+ TABLE_EVENTS;
            db.execSQL(deleteQuery);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void emptyObservationList(){
        //Method to empty construction type list in construction_type table
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            // Empties construction_type, the table read by getType.
            String deleteQuery = "delete from "+ TABLE_CONSTRUCTION_TYPE;
            db.execSQL(deleteQuery);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void emptyRoadCode(){
        //Method to empty road_code table and reset its sequence
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String deleteQuery = "delete from "+ TABLE_ROAD_CODE;
            // Removing the table's sqlite_sequence entry makes an AUTOINCREMENT key start again
            // from 1 on the next insert; if the query fails the exception is only printed.
            String sequence = "delete from sqlite_sequence where name='"+ TABLE_ROAD_CODE+"'";
            db.execSQL(deleteQuery);
            db.execSQL(sequence);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void emptyAbbrDistrict(){
        //Method to empty abbr_district table and reset its sequence
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String deleteQuery = "delete from "+ TABLE_ABBR_DISTRICT;
            // Same reset as emptyRoadCode, applied to abbr_district.
            String sequence = "delete from sqlite_sequence where name='"+ TABLE_ABBR_DISTRICT+"'";
            db.execSQL(deleteQuery);
            db.execSQL(sequence);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void emptyAccountDetail(){
        //Method to empty user_detail table
        try{
            SQLiteDatabase db = this.getWritableDatabase();
            String deleteQuery = "delete from "+ TABLE_USER_DETAIL;
            // Removes every stored user row.
            db.execSQL(deleteQuery);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public long getTableCount(String TableName){
        SQLiteDatabase db = this.getReadableDatabase();
        // The table name is formatted straight into the SQL, so it must be an exact table name:
        // getTableCount("events") runs SELECT COUNT(*) FROM events. An unknown name makes
        // compileStatement throw, and nothing here catches it.
        SQLiteStatement statement = db.compileStatement(String.format("SELECT COUNT(*) FROM %s", TableName));
        // COUNT(*) always returns a single row, so simpleQueryForLong gives 0 for an empty table.
        long statementCount = statement.simpleQueryForLong();
        statement.close();
        db.close();

        return statementCount;
    }

}
