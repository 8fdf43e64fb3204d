/*
 * Base class for the app's Robolectric tests. A static block picks a free loopback port once per
 * JVM, and each test starts a fresh TrackingServer on that port. Tests usually call home() first,
 * then act through openAsset, click, drawerItem or tick, and wait for server answers with
 * waitUntil, waitShown or letAnswersArrive, which pump the main looper. clockStart is set on every
 * server start and is the base for the times the tests compare. stopServerAndApp clears
 * AppDelegate's singleton so the next test's application can create it again.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackingserver.TrackingServer;
import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.Tools.AppDelegate;

/**
 * Runs the app as Android does from its manifest (QuikTrakApp, then the activities it starts),
 * against the tracking-server stand-in on a loopback port that NetworkConsts.BASE_URL points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static {
        // The port is chosen before any test runs and is kept if the property was already given.
        // The socket closes at once, so the port is only found free, not held, until the server
        // binds it.
        if (System.getProperty("quiktrak.server") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("quiktrak.server", "http://127.0.0.1:" + socket.getLocalPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected TrackingServer server;
    protected long clockStart;

    @Before
    public void startServer() throws Exception {
        startServer(0);
    }

    /** (Re)starts the stand-in as if it had started secondsAgo seconds ago, with fresh state. */
    protected void startServer(long secondsAgo) throws Exception {
        // Stopping the old server first frees the port before the new one binds the same port.
        if (server != null) {
            server.stop();
        }
        int port = Integer.parseInt(System.getProperty("quiktrak.server").replaceAll(".*:", ""));
        // Moving the start back by secondsAgo ages everything the server reports.
        // startServer(3600) puts clockStart one hour before now, and a negative value puts it in
        // the future.
        clockStart = System.currentTimeMillis() - secondsAgo * 1000;
        server = TrackingServer.start(port, clockStart);
    }

    @After
    public void stopServerAndApp() throws Exception {
        server.stop();
        // AppDelegate refuses a second create(), and Robolectric creates the app anew for each test.
        Field instance = AppDelegate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field name must match AppDelegate's own, or getDeclaredField throws and every test
        // fails in teardown.
        instance.set(null, null);
    }

    /**
     * Only login and password are stored through AppDelegate, which is what the launch flow reads
     * as a saved user.
     */
    protected static void saveLogin(String login, String password) {
        User user = new User();
        user.login = login;
        user.password = password;
        AppDelegate.saveCurrentUser(user);
    }

    /** Starts the app with demo's saved login, up to its home list. */
    protected static MainActivity home() throws Exception {
        saveLogin("demo", "demo123");
        // next waits for LaunchActivity to start MainActivity, which depends on the login answer
        // arriving from the server.
        return next(start(LaunchActivity.class), MainActivity.class);
    }

    /** Taps the asset of that name in the home list. */
    protected static void openAsset(MainActivity main, String name) {
        ListView list = (ListView) main.findViewById(R.id.home_asset_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are assumed to be TrekObj. A name not found in the list fails with an
            // AssertionError that carries the name.
            if (((TrekObj) list.getAdapter().getItem(i)).name.equals(name)) {
                // A null view still reaches the list's item-click listener. Idling the looper then
                // runs the work that listener queued on the main thread.
                list.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /** Picks that item of the drawer's menu. */
    protected static void drawerItem(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets a fragment's refresh timer tick as its interval would. */
    protected static void tick(Object fragment) throws Exception {
        // The fragment's private field must be named exactly countDownTimer. One shadow tick runs
        // the refresh without waiting for the timer's real interval.
        Field timer = fragment.getClass().getDeclaredField("countDownTimer");
        timer.setAccessible(true);
        shadowOf((CountDownTimer) timer.get(fragment)).invokeTick(0);
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        // setup runs create, start, postCreate, resume and visible, so the returned activity has
        // its layout shown.
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** Waits for the activity that from starts, and starts it as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(final Activity from, Class<T> expected) throws Exception {
        // A one-element array lets the anonymous Callable hand the Intent back out, because it can
        // only capture effectively final locals.
        final Intent[] intent = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity consumes the intent it returns, so each started activity
                // is seen only once.
                intent[0] = shadowOf(from).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        // The failure message is the class that was actually started, so a wrong screen shows up
        // in the report.
        assertTrue(intent[0].getComponent().getClassName(), intent[0].getComponent().getClassName().equals(expected.getName()));
        // The activity is built from the recorded Intent, so it receives that Intent's extras as
        // Android would deliver them.
        return (T) Robolectric.buildActivity(expected, intent[0]).setup().get();
    }

    /** Runs the main looper, where the server's answers arrive, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds in all, giving the server's
        // threads real time to answer between looper runs.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // An AssertionError here means the condition never held within about 5 seconds.
        throw new AssertionError("timed out");
    }

    protected static void waitShown(final Activity activity, final int stringId) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looks through the activity's whole view tree for a shown text view whose text
                // equals that string exactly.
                return shows(activity.getWindow().getDecorView(), activity.getString(stringId));
            }
        });
    }

    protected static void idle(long millis) {
        // idleFor also advances the looper's clock, so callbacks posted with a delay up to millis
        // run as well; idle alone runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper for about 300 ms, so that answers which show nothing to wait for arrive and run. */
    protected static void letAnswersArrive() throws InterruptedException {
        // 30 rounds of 10 ms looper time plus 10 ms real sleep, so both background answers and
        // their delayed callbacks get through.
        for (int i = 0; i < 30; i++) {
            idle(10);
            Thread.sleep(10);
        }
    }

    /** Whether a text view showing text is in the tree under view. */
    protected static boolean shows(View view, String text) {
        // isShown requires the view and all its ancestors to be visible and attached, so hidden
        // copies of the text don't count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Depth-first over all children; the first match ends the search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
