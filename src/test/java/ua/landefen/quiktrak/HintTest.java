/*
 * Checks the first-visit hint overlay, the view with id background. It covers when the hint shows,
 * that OK hides it for that screen only, and that OK with the box ticked hides it on every screen.
 * Hint state carries over between screens within a test, so the order of visits matters.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;

public class HintTest extends AppTestCase {

    private static int hint(MainActivity main) {
        return main.findViewById(R.id.background).getVisibility();
    }

    /** The hint shows once the screen is drawn, and its OK button is clear of the round button. */
    private static void assertHintShown(MainActivity main) {
        // 300 ms of looper time lets the overlay appear after layout. Both buttons must be shown,
        // and their on-screen boxes must not overlap.
        idle(300);
        assertEquals(View.VISIBLE, hint(main));
        View ok = main.findViewById(R.id.help_ok_button);
        View fab = main.findViewById(R.id.home_fab);
        assertTrue(ok.isShown() && fab.isShown());
        assertFalse(Rect.intersects(onScreen(ok), onScreen(fab)));
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The box is built from the top-left corner plus the view's size. Rect.intersects is
        // strict, so boxes that only share an edge count as clear.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void okHidesTheHintForThatScreenOrWithTheTickForAll() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        assertHintShown(main);
        click(main, R.id.help_ok_button);
        assertEquals(View.GONE, hint(main));
        main.onBackPressed();
        // Reopening the same asset must not bring its hint back once OK was pressed there.
        idle(300);
        openAsset(main, "Delivery Van");
        assertEquals(View.GONE, hint(main));

        click(main, R.id.asset_edit);
        assertHintShown(main);
        // Ticking the box selects its image. OK with the tick then keeps the profile's hint
        // hidden, even though the profile was never visited.
        click(main, R.id.asset_checkbox);
        assertEquals(true, main.findViewById(R.id.asset_checkbox_image).isSelected());
        click(main, R.id.help_ok_button);
        drawerItem(main, R.id.profile);
        assertEquals(View.GONE, hint(main));
    }

    @Test
    public void firstVisitsOfTrackingPlaybackAndProfileShowHints() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        click(main, R.id.asset_track);
        assertHintShown(main);
        main.onBackPressed();
        idle(300);
        click(main, R.id.home_fab);
        assertHintShown(main);
        drawerItem(main, R.id.profile);
        assertHintShown(main);
    }
}
