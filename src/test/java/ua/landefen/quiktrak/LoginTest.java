/*
 * Exercises LoginActivity against TrackingServer. A right login saves the credentials and opens
 * MainActivity, a wrong one shows incorrect_login, and server or network failures show their own
 * messages. The forgotten-password dialog is followed up to the recovery screen it starts.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ua.landefen.quiktrak.Tools.AppDelegate;

public class LoginTest extends AppTestCase {

    private LoginActivity logIn(String login, String password) {
        // Each call builds a new LoginActivity, fills both fields and taps login. The answer
        // arrives later, so callers must wait for it.
        LoginActivity activity = start(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_login)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        click(activity, R.id.login_button);
        return activity;
    }

    @Test
    public void rightLoginIsSavedAndReachesHomeList() throws Exception {
        next(logIn("demo", "demo123"), MainActivity.class);
        // The credentials are kept in AppDelegate's shared preferences under "login" and
        // "password".
        assertEquals("demo", AppDelegate.getSharedPreferences().getString("login", ""));
        assertEquals("demo123", AppDelegate.getSharedPreferences().getString("password", ""));
    }

    @Test
    public void wrongPasswordShowsIncorrectLoginAndStays() throws Exception {
        LoginActivity activity = logIn("demo", "wrong");
        waitShown(activity, R.string.incorrect_login);
        // Once the message is up, nothing has been started, so the user stays on the login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerShowsUnableToLoginOrInternetProblem() throws Exception {
        // With the server stopped but a network still reported, unable_to_login appears. Clearing
        // the active network then gives internet_problem on the next tap.
        server.stop();
        LoginActivity activity = logIn("demo", "demo123");
        waitShown(activity, R.string.unable_to_login);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, R.id.login_button);
        waitShown(activity, R.string.internet_problem);
    }

    @Test
    public void forgottenPasswordAsksForEmailThenOpensRecovery() throws Exception {
        LoginActivity activity = start(LoginActivity.class);
        click(activity, R.id.forget_field_ll);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK with an empty email shows enter_email_pls and leaves the dialog open. That lets the
        // same dialog's field be filled and OK tapped again.
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        waitShown(activity, R.string.enter_email_pls);
        ((EditText) dialog.findViewById(R.id.forget_code_email)).setText("demo@quiktrak.test");
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        RecoveryPasswordActivity recovery = next(activity, RecoveryPasswordActivity.class);
        // The email typed in the dialog reaches RecoveryPasswordActivity as the "email" extra.
        assertEquals("demo@quiktrak.test", recovery.getIntent().getStringExtra("email"));
    }
}
