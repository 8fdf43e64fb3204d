/*
 * Covers the edit screen reached from the van's details. Saving with the round button sends the
 * fields to TrackingServer and returns to details. With the server stopped, saving shows the
 * failure message instead.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import ua.landefen.quiktrak.Fragments.AssetItemDescription;
import ua.landefen.quiktrak.Models.TrekObj;

public class EditTest extends AppTestCase {

    private static MainActivity editVan() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        click(main, R.id.asset_edit);
        return main;
    }

    @Test
    public void savedFieldsReachTheServerAndTheDetails() throws Exception {
        MainActivity main = editVan();
        assertEquals("Delivery Van", text(main, R.id.edit_name_field));
        assertEquals("Transit", text(main, R.id.edit_model_field));
        assertEquals("356307042441013", text(main, R.id.edit_imei_tv));
        ((EditText) main.findViewById(R.id.edit_name_field)).setText("Van 7");
        ((EditText) main.findViewById(R.id.edit_year_field)).setText("2016");
        // The round button acts as save here. Success shows when the container switches back to
        // AssetItemDescription.
        click(main, R.id.home_fab);
        waitUntil(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof AssetItemDescription);
        assertEquals("Van 7", text(main, R.id.asset_name));

        main.onBackPressed();
        // Back returns to the list, with 300 ms given for it. refreshUser then reloads from the
        // server, and 2016 arriving in attr4 shows the server kept the edit.
        idle(300);
        main.refreshUser();
        waitUntil(() -> main.getAssetTrekList().get(0).attr4.equals("2016"));
        ListView list = (ListView) main.findViewById(R.id.home_asset_list);
        assertEquals("Van 7", ((TrekObj) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void unreachableServerShowsFailure() throws Exception {
        MainActivity main = editVan();
        // The server is stopped only after the form has loaded, so it is the save request that
        // fails, not the loading.
        server.stop();
        click(main, R.id.home_fab);
        waitShown(main, R.string.fail_update_asset);
    }
}
