/*
 * Resolves the app's launcher intent through the package manager, builds Home from it and checks
 * the title and the six button labels in screen order. One StubServer is started before any test
 * in the class and stopped after all of them, held in a static field that both class-level hooks
 * share.
 */
package np.com.softwel.kura_csm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import np.com.softwel.kura_csm.stub.StubServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1, and the README's start command: Home starts from the manifest's launcher entry and shows its buttons, with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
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
    public void homeStartsFromTheLauncherWithItsSixButtons() throws Exception {
        // Runs before Home is built so permissions, the device id and the database path link
        // already exist when Home starts.
        Phone.setUp();
        // Returns null if the manifest has no launcher entry for the package, and the later
        // getComponent call would then fail.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("np.com.softwel.kura_csm");
        Activity home = Robolectric.buildActivity(Home.class, launcher).setup().get();

        List<String> words = new ArrayList<>();
        // The id order must match the expected label list below; the cast fails if any of these
        // views is not a Button.
        for (int id : new int[] {R.id.new_form, R.id.new_event, R.id.edit_form, R.id.sync_to, R.id.sync_from, R.id.map}) {
            words.add(((Button) home.findViewById(id)).getText().toString());
        }
        System.out.println("Home screen: " + home.getTitle());
        for (String word : words) {
            System.out.println("  button: " + word);
        }
        assertEquals(Home.class.getName(), launcher.getComponent().getClassName());
        assertEquals("KURA CSM", home.getTitle().toString());
        assertEquals(List.of("New Form", "New Event", "Edit Form", "Sync To Server", "Sync From Server", "Map"), words);
    }
}
