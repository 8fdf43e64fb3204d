/*
 * Checks the drawer's support and logout items and the back button's two-step exit from
 * MainActivity. Each test starts from home().
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ua.landefen.quiktrak.Fragments.HomeFragment;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class NavigationTest extends AppTestCase {

    @Test
    public void supportOpensTheSupportScreen() throws Exception {
        MainActivity main = home();
        drawerItem(main, R.id.profile);
        drawerItem(main, R.id.support);
        idle(300);
        assertTrue(shows(main.findViewById(R.id.container), main.getString(R.string.support_text)));
        // An alpha of 1 checks that after the 300 ms the fragment's view is fully shown, not left
        // partway through a fade.
        assertEquals(1f, main.getFragmentManager().findFragmentById(R.id.container).getView().getAlpha(), 0f);
        assertEquals(main.getString(R.string.support), text(main, R.id.toolbar_title));
        assertFalse(main.findViewById(R.id.home_fab).isShown());
    }

    @Test
    public void logoutCancelStaysAndOkForgetsTheLogin() throws Exception {
        MainActivity main = home();
        drawerItem(main, R.id.logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog, keeps home checked in the drawer and leaves the activity
        // running.
        dialog.findViewById(R.id.dialogButtonCancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(R.id.home, ((NavigationView) main.findViewById(R.id.navigation_view)).getCheckedItem().getItemId());
        assertFalse(main.isFinishing());

        drawerItem(main, R.id.logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        // Logging out leaves empty strings under both keys; the default "x" would be returned if
        // the keys had been removed.
        assertEquals("", AppDelegate.getSharedPreferences().getString("login", "x"));
        assertEquals("", AppDelegate.getSharedPreferences().getString("password", "x"));
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
    }

    @Test
    public void backReturnsToTheListWhereASecondPressWithinTwoSecondsLeaves() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        click(main, R.id.toolbar_left_button);
        idle(300);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        openAsset(main, "Delivery Van");
        main.onBackPressed();
        main.onBackPressed(); // within the 300 ms of the first: the list stays
        idle(300);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertFalse(main.isFinishing());

        // On the list, one press shows double_click. After 2000 ms a press still does not leave,
        // and a press right after that one finishes the activity.
        main.onBackPressed();
        waitShown(main, R.string.double_click);
        idle(2000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
