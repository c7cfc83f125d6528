/*
 * Lists construction observations from the SQLite store and lets the user add, edit or delete
 * them. onCreate reads the dbname, uuid, road_code and date extras, which are forwarded to the add
 * and edit screens. getAllObservations appends rows to _list_model, which the inner adapter reads
 * by position. Tapping a row's title opens a dialog whose options depend on the stored "uploaded"
 * preference: Edit is always offered, Delete only while it is 0. A delete removes the record and
 * its files, copies the database to external storage with exportDB, and runs refreshRunnable to
 * rebuild the list.
 */
package np.com.softwel.kura_csm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class Observation_List extends AppCompatActivity {
    SqliteController dbController;
    TextView emptyView;
    Button addButton;
    String formId,consId;
    /**
     * Filled by getAllObservations and read by the adapter; only refreshRunnable clears it.
     */
    public ArrayList<Construction_Observation_Model> _list_model = new ArrayList<>();
    ListAdapter adapter;
    ListView listView;
    String dbName,uuid,date,roadCode;
    SharedPreferences prefs;
    /**
     * Read from preferences on each row tap: 0 allows deletion, 1 offers only Cancel, and any
     * other value shows no message and no second button.
     */
    int uploaded;
    int backPressCount=0;
    Runnable refreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observation__list);
        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");
        uuid= intent.getStringExtra("uuid");
        roadCode= intent.getStringExtra("road_code");
        date = intent.getStringExtra("date");
        emptyView = (TextView) findViewById(R.id.tv_no_obs);
        addButton = (Button) findViewById(R.id.add_obs);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Observation_List.this,New_Construction_Observation.class);
                intent.putExtra("dbname",dbName);
                intent.putExtra("uuid",uuid);
                intent.putExtra("road_code",roadCode);
                intent.putExtra("date",date);
                intent.putExtra("status","add");
                startActivity(intent);
            }
        });
        dbController = new SqliteController(getApplicationContext());
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops a scrolling parent from taking the touch so the list itself scrolls;
                // returning false keeps normal list handling.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        adapter = new ListAdapter(this);
        // Runs once while the list is still empty, so this first fill adds no duplicates.
        getAllObservations();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Clearing first is required because getAllObservations only appends; without it
                // each refresh would double the rows.
                _list_model.clear();
                getAllObservations();
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
                listView.refreshDrawableState();
            }
        };
    }

    /**
     * Copies each row into a new model object and toggles the empty-state text: with zero rows the
     * "no observations" view shows and the list stays empty.
     */
    public void getAllObservations(){
        ArrayList<Construction_Observation_Model> list = dbController.getObservationList();
        if(list.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        for(int i=0; i<list.size(); i++){
            int constId = list.get(i).getCons_id();
            String formId = list.get(i).getForm_id();
            String constructionType = list.get(i).getConst_type();
            String rdCode = list.get(i).getRoad_code();
            String obsDate = list.get(i).getDate();
            String obsUUid = list.get(i).getUuid();
            Construction_Observation_Model model = new Construction_Observation_Model();
            model.setCons_id(constId);
            model.setForm_id(formId);
            model.setConst_type(constructionType);
            model.setRoad_code(rdCode);
            model.setDate(obsDate);
            model.setUuid(obsUUid);

            _list_model.add(model);
        }
        // Setting the adapter after each fill makes the ListView rebuild its rows from
        // _list_model.
        listView.setAdapter(adapter);
    }

    private class ListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        public ListAdapter(Context ctx){
            inflater = LayoutInflater.from(ctx);
        }
        @Override
        public int getCount() {
            return _list_model.size();
        }
        @Override
        public Object getItem(int position) {
            // Returns the position rather than the model; the click handlers read _list_model
            // directly.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the holder stored as the view tag, so the child views are looked
            // up only once per row view.
            ViewHolder holder = null;

            if(convertView == null){
                convertView = inflater.inflate(R.layout.listview_row_obslist, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.txtdisplaypname);
                holder.number = (TextView) convertView.findViewById(R.id.tv_num);
                convertView.setTag(holder);
            } else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Numbering is 1-based, e.g. position 0 shows "1)".
            holder.number.setText(String.valueOf(position+1)+")");
            holder.title.setText(_list_model.get(position).getConst_type().trim());


            // The listener is replaced on every bind so a recycled view acts on its current
            // position, not the one it was first built for.
            convertView.findViewById(R.id.txtdisplaypname).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The flag is read at tap time, so a change made while this screen is open
                    // applies on the next tap.
                    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    uploaded=prefs.getInt("uploaded",0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Observation_List.this);
                    builder.setCancelable(true);
                    if(uploaded==0){
                        builder.setMessage("Update / Delete Record");
                    }
                    else if(uploaded==1){
                        builder.setMessage("Update Record");
                    }
                    builder.setPositiveButton("Edit",  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Values are read by position when Edit is pressed; String.valueOf
                            // turns a null field into "null" instead of throwing.
                            String const_type = String.valueOf(_list_model.get(position).getConst_type());
                            formId = String.valueOf(_list_model.get(position).getForm_id());
                            uuid = String.valueOf(_list_model.get(position).getUuid());
                            consId = String.valueOf(_list_model.get(position).getCons_id());
                            String roadCODE = String.valueOf(_list_model.get(position).getRoad_code());
                            String date = String.valueOf(_list_model.get(position).getDate());
                            Intent intent=new Intent(Observation_List.this,New_Construction_Observation_Edit.class);
                            intent.putExtra("dbname",dbName);
                            intent.putExtra("const_type",const_type);
                            intent.putExtra("form_id",formId);
                            // The int cons_id travels as text under the "id" key.
                            intent.putExtra("id",consId);
                            intent.putExtra("road_code",roadCODE);
                            intent.putExtra("date",date);
                            intent.putExtra("uuid",uuid);
                            startActivity(intent);
                        }
                    });
                    // deleting is only offered while the data has not been uploaded
                    if(uploaded==0){
                        builder.setNegativeButton("Delete",  new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                formId= String.valueOf(_list_model.get(position).getForm_id());
                                // Files are looked up and removed only after the observation row
                                // is removed; if that fails, nothing else changes.
                                boolean flag = dbController.removeObservation(formId);
                                if(flag) {
                                    ArrayList<File_Model> files = dbController.getFileList(formId);
                                    for(int j=0; j<files.size(); j++){
                                        String formId = files.get(j).getForm_id();
                                        String fileName = files.get(j).getFile_name();
                                        // A file is deleted from disk only when its database row
                                        // is removed, under KURA_CSM/<dbName>/ on external
                                        // storage, e.g. "a.jpg" in project "p1" becomes
                                        // KURA_CSM/p1/a.jpg.
                                        boolean flag1 = dbController.removeImage(String.valueOf(files.get(j).getId()));
                                        if(flag1){
                                            String p1= "KURA_CSM/"+dbName+"/"+fileName;
                                            File f = new File(Environment.getExternalStorageDirectory(),p1);
                                            if(f.exists()) {
                                                f.delete();
                                            }
                                        }
                                    }
                                    // Exporting after the deletes makes the copy reflect them.
                                    exportDB();
                                    // The dialog click already runs on the UI thread, so the list
                                    // is rebuilt at once.
                                    runOnUiThread(refreshRunnable);
                                    Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Toast.makeText(getApplicationContext(), "Could not delete the observation.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else if(uploaded==1){
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                }
            });

            return convertView;
        }

        private class ViewHolder{
            TextView title,number;
        }

    }

    // copies the app database into the project folder on external storage
    private void exportDB(){
        // Creates KURA_CSM/<dbName> first so the copy has a target folder; mkdirs does nothing
        // when it already exists.
        File folder = new File(Environment.getExternalStorageDirectory(),
                "KURA_CSM/"+dbName);
        folder.mkdirs();
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        // The source is the app's private database file under the data directory; the target,
        // <dbName>.db in the project folder, is overwritten on each export.
        String currentDBPath = "/data/np.com.softwel.kura_csm/databases/kura_csm_db.db";
        String backupDBPath = sd+"/KURA_CSM/"+dbName+"/"+dbName+".db";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);

        // Try-with-resources closes both channels; a failed copy is only logged, so the delete
        // still reports success.
        try (FileChannel src = new FileInputStream(currentDB).getChannel();
             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
            // Copies src.size() bytes to the target, starting at offset 0.
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {

            e.printStackTrace();

        }
    }


    @Override
    @SuppressLint({"NewApi"})
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // The action_search item opens Home.
            Intent i = new Intent(getApplicationContext(), Home.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Press back twice to move the app to the background
    @Override
    public void onBackPressed(){
        // The counter never times out: after one press, the next press at any later time sends the
        // task to the background and resets it to 0, without finishing the activity.
        if(backPressCount==0){
            Toast.makeText(this,"Press Again to Exit",Toast.LENGTH_LONG).show();
            backPressCount=1;
        }else{
            if(backPressCount==1){
                moveTaskToBack(true);
                backPressCount=0;
            }
        }
    }

}
