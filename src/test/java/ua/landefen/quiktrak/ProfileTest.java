/*
 * Checks the profile screen opened from the drawer. Saved details go to TrackingServer without
 * changing the stored password, and a valid password change is saved for the next start. Each kind
 * of bad password input gives its own toast.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.landefen.quiktrak.Tools.AppDelegate;

public class ProfileTest extends AppTestCase {

    private static MainActivity profile() throws Exception {
        MainActivity main = home();
        drawerItem(main, R.id.profile);
        return main;
    }

    /**
     * Fills the three password fields and taps the round button, which saves.
     */
    private static void fill(MainActivity main, String current, String newPassword, String confirm) {
        ((EditText) main.findViewById(R.id.profile_current_password_field)).setText(current);
        ((EditText) main.findViewById(R.id.profile_new_password_field)).setText(newPassword);
        ((EditText) main.findViewById(R.id.profile_confirm_password_field)).setText(confirm);
        click(main, R.id.home_fab);
    }

    @Test
    public void savedDetailsReachTheServerAndKeepThePassword() throws Exception {
        MainActivity main = profile();
        assertEquals("Olena", text(main, R.id.profile_name_field));
        assertEquals("+380442223344", text(main, R.id.profile_phone_field));
        ((EditText) main.findViewById(R.id.profile_phone_field)).setText("+380445556677");
        click(main, R.id.home_fab);
        waitShown(main, R.string.update_user);
        // Saving details must leave the current user's password untouched.
        assertEquals("demo123", AppDelegate.getInstance().getCurrentUser().password);

        // Clearing the telephone locally first means the awaited value can only come from the
        // server's copy after refreshUser.
        AppDelegate.getInstance().getCurrentUser().telephone = null;
        main.refreshUser();
        waitUntil(() -> "+380445556677".equals(AppDelegate.getInstance().getCurrentUser().telephone));
    }

    @Test
    public void rightPasswordsChangeThePasswordForTheNextStart() throws Exception {
        MainActivity main = profile();
        fill(main, "demo123", "s3cret", "s3cret");
        waitUntil(() -> main.getString(R.string.user_password_change).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("s3cret", AppDelegate.getSharedPreferences().getString("password", ""));
        // A new launch logs in with the new password and reaches MainActivity.
        next(start(LaunchActivity.class), MainActivity.class);
    }

    @Test
    public void missingOrWrongPasswordsToast() throws Exception {
        MainActivity main = profile();
        // These toasts are checked right after the click's looper run, with no wait. The cases are
        // an empty new password, an empty confirmation, then a wrong current password.
        fill(main, "demo123", "", "s3cret");
        assertEquals(main.getString(R.string.new_password_is_incorrect), ShadowToast.getTextOfLatestToast());
        fill(main, "demo123", "s3cret", "");
        assertEquals(main.getString(R.string.comfirm_password_is_incorrect), ShadowToast.getTextOfLatestToast());
        fill(main, "wrong", "s3cret", "s3cret");
        assertEquals(main.getString(R.string.current_password_is_incorrect), ShadowToast.getTextOfLatestToast());
    }
}
