/*
 * Plays the phone's side for the app under Robolectric: it grants permissions, sets a device id,
 * registers a camera, simulates GPS fixes and sets up network state. It also links the app's fixed
 * database path to Robolectric's data directory. setUp must run before any activity or
 * SqliteController is created, because it builds that link and clears FileProvider's cached roots.
 * The other helpers click, type or answer a dialog, then run the main looper, so posted work and
 * started activities can be checked straight afterwards. follow consumes the next started intent
 * from an activity and builds the matching activity from it, chaining screens the way the system
 * would.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The host's part, done for the app as the phone would: permissions, device id, camera, GPS, network. */
final class Phone {
    /**
     * Used both as the telephony device id and in the expected form names.
     */
    static final String DEVICE_ID = "356938035643809";

    private Phone() {}

    /** A phone with every permission granted, a device id, a camera app and the app's fixed database path. */
    static Application setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so permission checks pass unless a test denies one again, as
        // NewFormTest does with phone state.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
        // Without a resolver for these actions, no activity would be found to handle the camera
        // intents.
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = "com.android.camera.Camera";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
        // A fresh app process: FileProvider keeps an earlier test's external storage root in a static cache.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The app reads and writes its database at /data/data/<package>/databases: link that to Robolectric's data dir.
        app.getDatabasePath("x").getParentFile().mkdirs();
        Path appData = Path.of(Environment.getDataDirectory().getPath(), "data", app.getPackageName());
        Files.createDirectories(appData.getParent());
        // createSymbolicLink fails if the path already exists, so an earlier test's link is
        // removed first.
        Files.deleteIfExists(appData);
        Files.createSymbolicLink(appData, app.getDataDir().toPath());
        return app;
    }

    /** A connected WIFI network; each network the phone reports carries its type name. */
    static void connect(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The network is marked connected, available and of type WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Sets the type name by reflection so getTypeName reports "WIFI" or "MOBILE" for each
            // network.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** The state the Set account and Sync from server jobs leave. */
    static void accountSetAndSynced(Context context) {
        // commit writes synchronously, so the values are in place before the next screen reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("username", "surveyor@example.com").putString("password", "survey123")
                .putInt("flag_synced", 1).putString("imie", DEVICE_ID).commit();
        InternalDatabase internal = new InternalDatabase(context);
        // Stored in this order; spinner index 0 is Road, 1 is Bridge and 2 is Other.
        for (String type : new String[] {"Road Construction", "Bridge Construction", "Other"}) {
            Construction_type_Model model = new Construction_type_Model();
            model.type = type;
            internal.addConsType(model);
        }
        for (String event : new String[] {"Landslide", "Flood", "Other"}) {
            EventsSpinnerModel model = new EventsSpinnerModel();
            model.event = event;
            internal.addEvents(model);
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds; the 10 ms sleep between looper runs lets background threads
        // make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Running the looper lets a click's posted work and dialogs finish before the caller
        // checks them.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Starts the activity that `from` asked for, with its intent, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Consumes the intent; if nothing was started it is null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /** Home's button → Initial_details with a code and name → Save. */
    static Initial_details saveNewForm(Activity home, int button, String code, String name) {
        click(home, button);
        Initial_details details = follow(home, Initial_details.class);
        type(details, R.id.project_code, code);
        type(details, R.id.project_name, name);
        click(details, R.id.save);
        return details;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The camera app: writes what it took to the file the app asked for, then returns OK to the app. */
    static File answerCamera(Activity activity, boolean video) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Drops the URI path's first segment and resolves the rest against external storage, for
        // example "/root/KURA_CSM/f/a.jpg" becomes "KURA_CSM/f/a.jpg".
        File file = new File(Environment.getExternalStorageDirectory(), uri.getPath().replaceFirst("^/[^/]+/", ""));
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (video) {
                // A video gets only this short fixed byte sequence.
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
            } else {
                // A photo gets a 64×48 JPEG at quality 90.
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Lets the app open the URI through its content resolver and read back the file just
        // written.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The result carries no data intent, so the app must find the media through the file it
        // requested.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        return file;
    }

    /** A GPS fix. */
    static void gpsFix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(1320.5);
        location.setAccuracy(4);
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to the registered listeners; the looper then runs their callbacks.
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both return false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
