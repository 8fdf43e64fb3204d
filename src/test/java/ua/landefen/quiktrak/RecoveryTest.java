package ua.landefen.quiktrak;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RecoveryTest extends AppTestCase {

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
        RecoveryPasswordActivity activity = recovery("nobody@quiktrak.test", "482");
        for (int i = 0; i < 30; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertFalse(shows(activity.getWindow().getDecorView(), activity.getString(R.string.incorrect_login)));
    }

    @Test
    public void noNetworkShowsInternetProblem() throws Exception {
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecoveryPasswordActivity activity = recovery("demo@quiktrak.test", "48213");
        waitShown(activity, R.string.internet_problem);
    }
}
