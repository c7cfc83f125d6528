package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import np.com.softwel.kura_csm.stub.StubServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3 and 11: Set account, Sync from server and Sync to server, from Home, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void setAccountKeepsAKnownUserAndRefusesAWrongPasswordOrAnEmptyField() throws Exception {
        Application app = Phone.setUp();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.connect(home);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        setAccount(home, "surveyor@example.com", "survey123");
        Phone.waitFor(() -> "User Details set successfully".equals(Phone.toast()));
        assertEquals("surveyor@example.com", prefs.getString("username", ""));
        assertEquals("survey123", prefs.getString("password", ""));

        setAccount(home, "surveyor@example.com", "wrong");
        Phone.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog));
        assertEquals("Incorrect Username/Password", Phone.dialogMessage());
        assertFalse(prefs.contains("username") || prefs.contains("password"));

        setAccount(home, "surveyor@example.com", "");
        assertEquals("Username or Password is Empty", Phone.toast());
        assertFalse(prefs.contains("username"));
    }

    @Test
    public void setAccountWithNoAnswerFromTheServerStoresNoAccountAndClosesTheDialog() throws Exception {
        Application app = Phone.setUp();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.connect(home);
        setAccount(home, "surveyor@example.com", "survey123");
        Phone.waitFor(() -> "User Details set successfully".equals(Phone.toast()));

        // The connectivity check still gets its page, the account check gets no answer at all.
        server.stop();
        HttpServer mute = HttpServer.create(new InetSocketAddress(StubServer.HOST, StubServer.HTTP_PORT), 0);
        mute.createContext("/", exchange -> {
            if ("/".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        mute.start();
        try {
            setAccount(home, "surveyor@example.com", "wrong");
            Phone.waitFor(() -> !Phone.dialog().isShowing());
        } finally {
            mute.stop(0);
            server = StubServer.start();
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("password"));
    }

    @Test
    public void syncFromServerStoresTheServersTypesAndEventsOnceAnAccountIsSet() throws Exception {
        Application app = Phone.setUp();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.connect(home);

        Phone.click(home, R.id.sync_from);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Account Not Set", Phone.dialogMessage());

        setAccount(home, "surveyor@example.com", "survey123");
        Phone.waitFor(() -> "User Details set successfully".equals(Phone.toast()));
        Phone.click(home, R.id.sync_from);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.waitFor(() -> "Sync Complete....".equals(Phone.toast()));

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("flag_synced", 0));
        InternalDatabase internal = new InternalDatabase(app);
        List<String> types = new ArrayList<>();
        internal.getType().forEach(t -> types.add(t.type));
        List<String> events = new ArrayList<>();
        internal.geteventList().forEach(e -> events.add(e.event));
        assertEquals(List.of("Road Construction", "Bridge Construction", "Drainage"), types);
        assertEquals(List.of("Landslide", "Flood", "Road Blocked", "Other"), events);
        assertEquals(3, internal.getTableCount("construction_type"));
    }

    @Test
    public void syncToServerUploadsTheZippedFormUnlessTheAccountIsInactive() throws Exception {
        Application app = Phone.setUp();
        Phone.accountSetAndSynced(app);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Phone.connect(home);
        Initial_details details = Phone.saveNewForm(home, R.id.new_form, "P7", "Ring road");
        String form = shadowOf(details).getNextStartedActivity().getStringExtra("dbname");
        File folder = new File(Environment.getExternalStorageDirectory(), "KURA_CSM/" + form);
        Files.write(new File(folder, form + "_1.jpg").toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});

        server.setActive("surveyor@example.com", false);
        try {
            upload(home);
            Phone.waitFor(() -> "Inactive Account".equals(Phone.toast()));
        } finally {
            server.setActive("surveyor@example.com", true);
        }
        assertNull(server.received(form + ".zip"));
        assertTrue(folder.isDirectory());

        upload(home);
        Phone.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog) && "File Upload Completed".equals(Phone.dialogMessage()));
        Path zip = server.received(form + ".zip");
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip.toFile())) {
            file.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        assertEquals(List.of(form + ".db", form + "_1.jpg"), names);
        assertFalse(folder.exists());
        assertTrue(new File(folder.getParentFile(), "U_" + form).isDirectory());

        Phone.click(home, R.id.sync_to);
        assertEquals(0, Phone.dialog().<ListView>findViewById(R.id.tab_report_listview).getCount());
        ListView uploaded = Phone.dialog().findViewById(R.id.u_tab_report_listview);
        TextView row = uploaded.getAdapter().getView(0, null, uploaded).findViewById(R.id.backup_report_name);
        assertEquals("U_" + form, row.getText().toString());
        Phone.press(AlertDialog.BUTTON_NEGATIVE);

        // A later upload that the FTP server refuses is a failure, not the earlier success.
        Phone.saveNewForm(home, R.id.new_form, "P8", "Bypass");
        Files.delete(zip);
        Files.delete(server.uploadDir());
        Files.createFile(server.uploadDir());
        upload(home);
        Phone.waitFor(() -> !(Phone.dialog() instanceof ProgressDialog) && "Upload Failed!!".equals(Phone.dialogMessage()));
    }

    /** Home's menu Set Account, the two fields, Set. */
    private static void setAccount(Home home, String username, String password) {
        shadowOf(home).clickMenuItem(R.id.action_set);
        Phone.idle();
        Phone.dialog().<EditText>findViewById(R.id.username).setText(username);
        Phone.dialog().<EditText>findViewById(R.id.password).setText(password);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Home's Sync To Server, the first form under "Not Uploaded", Sync, OK. */
    private static void upload(Home home) {
        Phone.click(home, R.id.sync_to);
        ListView forms = Phone.dialog().findViewById(R.id.tab_report_listview);
        forms.performItemClick(forms.getAdapter().getView(0, null, forms), 0, 0);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
        Phone.press(AlertDialog.BUTTON_POSITIVE);
    }
}
