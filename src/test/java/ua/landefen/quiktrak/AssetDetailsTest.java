/*
 * Checks the asset details screen against the positions TrackingServer reports relative to
 * clockStart. It covers the first values shown, a refresh after the server's clock moves, and a
 * refresh that finds nothing. Each test opens an asset from the home list and drives refreshes
 * with tick on the fragment in the container.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class AssetDetailsTest extends AppTestCase {

    @Test
    public void detailsShowTheAssetsLatestPosition() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        assertEquals("Delivery Van", text(main, R.id.asset_name));
        // The van's last position is 300000 ms, five minutes, before clockStart. It is shown in
        // the device's time zone to the minute.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(clockStart - 300000)),
                text(main, R.id.asset_tv_date_info));
        assertEquals("0 km/h", text(main, R.id.asset_tv_speed_info));
        assertEquals("15241 km", text(main, R.id.asset_tv_distance_info));
        assertEquals(main.getString(R.string.acc_is_off), text(main, R.id.asset_acc));
        assertEquals(View.VISIBLE, main.findViewById(R.id.asset_battery_ll).getVisibility());
        assertEquals("12.4 V", text(main, R.id.asset_battery));
        assertEquals(View.VISIBLE, main.findViewById(R.id.background).getVisibility());
    }

    @Test
    public void theRefreshShowsTheNewPosition() throws Exception {
        MainActivity main = home();
        openAsset(main, "Courier Bike");
        assertEquals("35 km/h", text(main, R.id.asset_tv_speed_info));
        assertEquals(main.getString(R.string.acc_is_on), text(main, R.id.asset_acc));
        // Restarting as if the server had begun an hour ago moves the bike on to a stop: 0 km/h,
        // 2195 km, with ACC off. Two ticks are given before waiting for the new speed.
        startServer(3600);
        Object details = main.getFragmentManager().findFragmentById(R.id.container);
        tick(details);
        tick(details);
        waitUntil(() -> text(main, R.id.asset_tv_speed_info).equals("0 km/h"));
        assertEquals("2195 km", text(main, R.id.asset_tv_distance_info));
        assertEquals(main.getString(R.string.acc_is_off), text(main, R.id.asset_acc));
    }

    @Test
    public void refreshesThatFindNoPositionKeepTheLastOne() throws Exception {
        MainActivity main = home();
        openAsset(main, "Courier Bike");
        startServer(-100000); // as if it starts in 100000 s: the bike has no position yet
        Object details = main.getFragmentManager().findFragmentById(R.id.container);
        tick(details);
        tick(details);
        // There is no change to wait for, so letAnswersArrive only gives the refreshes time to
        // land before the test checks that the old speed stays.
        letAnswersArrive();
        assertEquals("35 km/h", text(main, R.id.asset_tv_speed_info));
        click(main, R.id.asset_track);
        letAnswersArrive();
        // The tracking screen opened afterwards also starts from the kept position rather than an
        // empty one.
        assertEquals("35 km/h", text(main, R.id.traking_tv_speed_info));
    }
}
