/*
 * Follows one asset on the map for a whole session. Opening Courier Bike and pressing asset_track
 * puts the camera and a marker on the asset at zoom 12. A map tap stops the camera following, and
 * after that, new positions move only the marker. home_fab brings the camera back to the marker.
 * Every check reads the map held by mapview.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class TrackingTest extends AppTestCase {

    private static void assertAt(double lat, double lng, LatLng position) {
        assertEquals(lat, position.latitude, 1e-9);
        assertEquals(lng, position.longitude, 1e-9);
    }

    @Test
    public void mapFollowsTheAssetUntilTappedAndAgainFromTheButton() throws Exception {
        MainActivity main = home();
        openAsset(main, "Courier Bike");
        click(main, R.id.asset_track);
        Object tracking = main.getFragmentManager().findFragmentById(R.id.container);
        GoogleMap map = ((MapView) main.findViewById(R.id.mapview)).getMap();
        assertAt(49.8480, 24.0350, map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0);
        assertAt(49.8480, 24.0350, map.markers.get(0).getPosition());
        assertEquals("35 km/h", text(main, R.id.traking_tv_speed_info));
        // The marker object is kept so the wait passes only once a tick has put a different Marker
        // at index 0; moving this same marker with setPosition would not satisfy it.
        Marker shown = map.markers.get(0);
        tick(tracking);
        waitUntil(() -> map.markers.get(0) != shown);

        map.onMapClickListener.onMapClick(new LatLng(49.9, 24.1));
        waitShown(main, R.string.stop_traking);
        startServer(3600);
        tick(tracking);
        waitUntil(() -> text(main, R.id.traking_tv_speed_info).equals("0 km/h"));
        // The marker takes the new position while the camera stays where the tap left it.
        assertAt(49.8590, 24.0466, map.markers.get(0).getPosition());
        assertAt(49.8480, 24.0350, map.getCameraPosition().target);

        click(main, R.id.home_fab);
        waitShown(main, R.string.start_traking);
        assertAt(49.8590, 24.0466, map.getCameraPosition().target);
    }
}
