/*
 * onCreate reads all extras, then asks any app that handles ACTION_VIDEO_CAPTURE to record into a
 * FileProvider URI for videoPath, with read and write grants, or finishes at once when no such app
 * exists. onActivityResult writes to the database only for an OK result on its own request code
 * and finishes in every case, so a cancelled recording leaves the database and the form's folder
 * unchanged. exportDB runs after either write so the folder's database copy includes it.
 */
package np.com.softwel.kura_csm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Has the phone's camera app record one video into the path it is given ("videoName"). When the
 * camera returns OK it adds the form's "Video" file row, or with vid_edit 1 deletes the old video
 * ("prev_vid") and renames its row to the new name, then copies the database to the form's folder.
 */
public class Video_Record extends AppCompatActivity {

    /**
     * Passed to startActivityForResult and checked again in onActivityResult.
     */
    int videoRequestCode = 2;
    /**
     * videoPath is the full path the camera writes to, videoName the name stored in the row, and
     * previousVideo a name inside the form's folder.
     */
    String videoPath, videoName, formId, dbName, uuid, previousVideo;
    /**
     * 1 means replace the old video; any other value, including the default 0 when the extra is
     * missing, adds a new row.
     */
    int videoEditFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        videoPath = i.getStringExtra("videoName");
        videoName = i.getStringExtra("v_name");
        formId = i.getStringExtra("form_id");
        dbName = i.getStringExtra("dbname");
        uuid = i.getStringExtra("uuid");
        previousVideo = i.getStringExtra("prev_vid");
        videoEditFlag = i.getIntExtra("vid_edit", 0);

        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Uri videoUri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider", new File(videoPath));
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        videoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // resolveActivity is null when no app can record video; the screen then closes and nothing
        // is saved.
        if (videoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(videoIntent, videoRequestCode);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == videoRequestCode) {
            SqliteController db = new SqliteController(getApplicationContext());
            File_Model fileModel = new File_Model();
            fileModel.setFile_name(videoName);
            // Replacing: the old file at KURA_CSM/dbName/previousVideo is deleted if present, then
            // updateImage gets the old name together with a model that holds only the new name.
            if (videoEditFlag == 1) {
                File oldVideo = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + dbName + "/" + previousVideo);
                if (oldVideo.exists()) {
                    oldVideo.delete();
                }
                db.updateImage(fileModel, previousVideo);
            } else {
                // Adding: the row gets type "Video" and the form id and uuid from the extras.
                fileModel.setFile_type("Video");
                fileModel.setForm_id(formId);
                fileModel.setUuid(uuid);
                db.addImage(fileModel);
            }
            exportDB();
            Toast.makeText(getApplicationContext(), "Video saved", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    // copies the app database into the form's folder on external storage
    private void exportDB() {
        // The app database is read from the data directory under the package's databases folder
        // and copied to KURA_CSM/dbName/dbName.db, overwriting the previous copy.
        File data = Environment.getDataDirectory();
        File currentDB = new File(data, "/data/np.com.softwel.kura_csm/databases/kura_csm_db.db");
        File backupDB = new File(Environment.getExternalStorageDirectory() + "/KURA_CSM/" + dbName + "/", dbName + ".db");
        try {
            FileChannel source = new FileInputStream(currentDB).getChannel();
            FileChannel destination = new FileOutputStream(backupDB).getChannel();
            // transferFrom copies source.size() bytes starting at position 0 of the destination.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
