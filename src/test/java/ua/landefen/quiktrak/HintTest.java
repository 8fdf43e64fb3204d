package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class HintTest extends AppTestCase {

    private static int hint(MainActivity main) {
        return main.findViewById(R.id.background).getVisibility();
    }

    @Test
    public void okHidesTheHintForThatScreenOrWithTheTickForAll() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        assertEquals(View.VISIBLE, hint(main));
        click(main, R.id.help_ok_button);
        assertEquals(View.GONE, hint(main));
        main.onBackPressed();
        idle(300);
        openAsset(main, "Delivery Van");
        assertEquals(View.GONE, hint(main));

        click(main, R.id.asset_edit);
        assertEquals(View.VISIBLE, hint(main));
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
        assertEquals(View.VISIBLE, hint(main));
        main.onBackPressed();
        idle(300);
        click(main, R.id.home_fab);
        assertEquals(View.VISIBLE, hint(main));
        drawerItem(main, R.id.profile);
        assertEquals(View.VISIBLE, hint(main));
    }
}
