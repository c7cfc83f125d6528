/*
 * execute(url) runs doInBackground off the main thread: it streams the HTTP response body to the
 * file in 1024-byte chunks, then builds an ACTION_VIEW intent on a FileProvider content URI for
 * the file and starts it from the stored context. Every exception, including the one thrown when
 * setContext was never called and context is null, ends in the single log line.
 */
package np.com.softwel.kura_csm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at the given URL to Download/KURA_CSM.apk on external storage, replacing any
 * earlier copy, then opens the package installer on it. setContext must be called before
 * execute. Failures are only logged.
 */
public class UpdateApp extends AsyncTask<String, Void, Void> {

    /**
     * Used only after the download, for the FileProvider URI and to start the installer.
     */
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {
            // Only the first URL is used; any further arguments are ignored.
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            File folder = new File(Environment.getExternalStorageDirectory(), "Download");
            // mkdirs does nothing when the folder already exists.
            folder.mkdirs();
            File apkFile = new File(folder, "KURA_CSM.apk");

            InputStream input = connection.getInputStream();
            // Opening the stream truncates an existing file, which is how an earlier copy is
            // replaced.
            FileOutputStream output = new FileOutputStream(apkFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the body; a read can fill less than the buffer, so
            // only length bytes are written.
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            output.close();
            input.close();
            connection.disconnect();

            // The file is shared through the app's FileProvider, so the installer gets read
            // access to a content URI instead of a file path.
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is required when an activity is started from a context that is not an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without the read grant the installer could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("UpdateApp", "Update error: " + e.getMessage(), e);
        }
        return null;
    }
}
