/*
 * Drives RecoveryPasswordActivity through a password-recovery attempt. Each test builds the
 * activity with an "email" intent extra, types a code into recovery_code and presses
 * recovery_button. It then reads what the screen shows: the incorrect_login text, the visibility
 * of recovery_progressbar and recovery_blind_view, or the internet_problem text. Clicking, waiting
 * and the server field all come from AppTestCase.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecoveryTest extends AppTestCase {

    /**
     * The email reaches the activity only through the intent extra. The code is typed after
     * setup() has run the activity's start-up, so the test's value replaces anything the screen
     * put in recovery_code.
     */
    private RecoveryPasswordActivity recovery(String email, String code) {
        Intent intent = new Intent().putExtra("email", email);
        RecoveryPasswordActivity activity = Robolectric.buildActivity(RecoveryPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.recovery_code)).setText(code);
        click(activity, R.id.recovery_button);
        return activity;
    }

    @Test
    public void unknownEmailIsCheckedWithTheServerAndRefused() throws Exception {
        waitShown(recovery("nobody@quiktrak.test", "48213"), R.string.incorrect_login);
    }

    @Test
    public void codeOfThreeCharactersChecksNothing() throws Exception {
        // A three-character code must leave the screen unchanged: after letAnswersArrive, neither
        // the refusal text nor the blind view may show.
        RecoveryPasswordActivity activity = recovery("nobody@quiktrak.test", "482");
        letAnswersArrive();
        assertFalse(shows(activity.getWindow().getDecorView(), activity.getString(R.string.incorrect_login)));
        assertEquals(View.GONE, activity.findViewById(R.id.recovery_blind_view).getVisibility());
    }

    @Test
    public void knownEmailShowsProgressUntilTheServerAnswers() throws Exception {
        Intent intent = new Intent().putExtra("email", "demo@quiktrak.test");
        final RecoveryPasswordActivity activity = Robolectric.buildActivity(RecoveryPasswordActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.recovery_code)).setText("48213");
        // performClick is followed at once by the visibility checks, so both views are seen as the
        // click itself left them.
        activity.findViewById(R.id.recovery_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recovery_progressbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recovery_blind_view).getVisibility());
        // Only the blind view is waited on, yet the progress bar must already be GONE by then, so
        // the two have to hide together.
        waitUntil(() -> activity.findViewById(R.id.recovery_blind_view).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.recovery_progressbar).getVisibility());
    }

    @Test
    public void noNetworkShowsInternetProblem() throws Exception {
        // Both the server and the active network are taken away, so internet_problem is expected
        // whichever of the two the activity notices.
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecoveryPasswordActivity activity = recovery("demo@quiktrak.test", "48213");
        waitShown(activity, R.string.internet_problem);
    }
}
