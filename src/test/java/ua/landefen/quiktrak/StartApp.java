/*
 * Follows the app's screens from LaunchActivity for a fixed number of rounds. Each round idles,
 * takes the next activity the current screen started, builds and sets that one up, and sleeps. The
 * run ends by printing the last screen reached with the server's URL.
 */
package ua.landefen.quiktrak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): runs the app in Robolectric, its host here, against the
 * tracking-server stand-in, from QuikTrakApp and LaunchActivity as the manifest joins them, and
 * prints the screen reached.
 */
public class StartApp extends AppTestCase {

    @Test
    public void run() throws Exception {
        Activity screen = start(LaunchActivity.class);
        // The 300 rounds of 10 ms sleeps last at least three seconds; an activity started after
        // the last round is not followed.
        for (int i = 0; i < 300; i++) {
            idle(10);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(10);
        }
        System.out.println("QuikTrak reached: " + screen.getClass().getSimpleName()
                + " (tracking server stand-in at " + server.url() + ")");
    }
}
