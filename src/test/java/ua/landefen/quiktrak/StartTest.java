/*
 * Checks where LaunchActivity leads for each kind of start: no saved login, a saved login the
 * server accepts or refuses, a server that stops between two calls, and one that is down from the
 * outset. Each case saves the login or leaves it out, then starts LaunchActivity and passes it to
 * next() with the activity expected. The two failure cases also compare the latest toast, whose
 * text tells the two failure points apart.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ua.landefen.quiktrak.Models.TrekObj;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartOpensLogin() throws Exception {
        next(start(LaunchActivity.class), LoginActivity.class);
    }

    @Test
    public void savedLoginReachesHomeListWithTheServersAssets() throws Exception {
        ListView list = (ListView) home().findViewById(R.id.home_asset_list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Delivery Van", ((TrekObj) list.getAdapter().getItem(0)).name);
        assertEquals("Courier Bike", ((TrekObj) list.getAdapter().getItem(2)).name);
    }

    @Test
    public void savedLoginThatTheServerRefusesOpensLogin() throws Exception {
        saveLogin("demo", "old-password");
        next(start(LaunchActivity.class), LoginActivity.class);
    }

    @Test
    public void positionsThatFailAfterTheLoginToastAndOpenLogin() throws Exception {
        saveLogin("demo", "demo123");
        // Only create() runs, so the launch is not started or resumed before the loop below
        // watches the main looper.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).create().get();
        // The login's answer waits on the main looper; its callback then asks a stopped server.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The server stops after the login's answer is queued but before its callback runs, so
        // only the request made from that callback meets a closed port. This yields
        // unable_to_autologin rather than unable_to_login.
        server.stop();
        next(launch, LoginActivity.class);
        assertEquals(launch.getString(R.string.unable_to_autologin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerToastsAndOpensLogin() throws Exception {
        // The server stops before the launch, so the login request itself fails.
        server.stop();
        saveLogin("demo", "demo123");
        LaunchActivity launch = start(LaunchActivity.class);
        next(launch, LoginActivity.class);
        assertEquals(launch.getString(R.string.unable_to_login), ShadowToast.getTextOfLatestToast());
    }
}
