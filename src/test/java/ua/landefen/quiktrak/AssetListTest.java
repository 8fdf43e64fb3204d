/*
 * Drives the home list: the state text and icon each row builds, the refresh after the server's
 * clock moves, and the toolbar search. Rows are built fresh through the adapter's getView with no
 * recycled view. They therefore reflect the adapter's current data even if the ListView has not
 * laid them out again.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class AssetListTest extends AppTestCase {

    private static String state(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.asset_state)).getText().toString();
    }

    private static int icon(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        // The shadow records which drawable resource created the icon, so rows are compared by
        // resource id.
        return shadowOf(((ImageView) view.findViewById(R.id.asset_item_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachAssetShowsItsIconAndStateAndTheRefreshBringsChanges() throws Exception {
        MainActivity main = home();
        ListView list = (ListView) main.findViewById(R.id.home_asset_list);
        // Rows follow the server's order: the van, the boat, then the bike, each with its own
        // icon.
        assertEquals("Online", state(list, 0));
        assertEquals("Offline", state(list, 1));
        assertEquals("Moving, 35 km/h", state(list, 2));
        assertEquals(R.drawable.icon_car, icon(list, 0));
        assertEquals(R.drawable.icon_boat, icon(list, 1));
        assertEquals(R.drawable.icon_bike, icon(list, 2));

        // After three hours of server time, both the van and the bike report Offline once the
        // ticks have refreshed the list.
        startServer(3 * 3600);
        Fragment home = main.getFragmentManager().findFragmentById(R.id.container);
        tick(home);
        tick(home);
        waitUntil(() -> state(list, 0).equals("Offline"));
        assertEquals("Offline", state(list, 2));
    }

    @Test
    public void searchNarrowsTheListInAnyCaseAndClosingRestoresIt() throws Exception {
        MainActivity main = home();
        ListView list = (ListView) main.findViewById(R.id.home_asset_list);
        click(main, R.id.toolbar_right_button);
        EditText search = (EditText) main.findViewById(R.id.toolbar_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("BIKE");
        // Filtering happens after the text change, so the count is polled. "BIKE" matches "Courier
        // Bike" regardless of case.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Courier Bike", ((ua.landefen.quiktrak.Models.TrekObj) list.getAdapter().getItem(0)).name);
        click(main, R.id.toolbar_right_button);
        // The same button that opened search also closes it. Closing restores all three rows and
        // hides the field while keeping its layout space.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.INVISIBLE, search.getVisibility());
    }

    @Test
    public void assetFoundBySearchOpensWithItsOwnPosition() throws Exception {
        MainActivity main = home();
        ListView list = (ListView) main.findViewById(R.id.home_asset_list);
        click(main, R.id.toolbar_right_button);
        ((EditText) main.findViewById(R.id.toolbar_search)).setText("boat");
        waitUntil(() -> list.getAdapter().getCount() == 1);
        openAsset(main, "Harbour Boat");
        assertEquals("Harbour Boat", text(main, R.id.asset_name));
        // The filtered row must lead to the boat's own record, not to whatever stood at that
        // position before filtering. The boat reports no battery, so its battery row is gone.
        assertEquals("346 km", text(main, R.id.asset_tv_distance_info));
        assertEquals(View.GONE, main.findViewById(R.id.asset_battery_ll).getVisibility());
    }
}
