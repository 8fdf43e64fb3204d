/*
 * Checks playback. The period picker passes the chosen begin and end on as GMT strings, and the
 * period's track is drawn as one polyline. Last-day playback steps one point a second and can be
 * paused, and a period with no points offers a way back. The map is reached through the MapView,
 * and its polylines and markers lists are inspected.
 */
package ua.landefen.quiktrak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import ua.landefen.quiktrak.Fragments.AssetItemDescription;
import ua.landefen.quiktrak.Fragments.PlayBackFragment;
import ua.landefen.quiktrak.Views.DateAndTimePicker;

public class PlayBackTest extends AppTestCase {

    /**
     * Sets a DateAndTimePicker through its children, the date picker at index 0 and the time
     * picker at index 1, from a Calendar in the device's time zone.
     */
    private static void pick(MainActivity main, int id, Calendar time) {
        DateAndTimePicker picker = (DateAndTimePicker) main.findViewById(id);
        ((DatePicker) picker.getChildAt(0)).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.getChildAt(1)).setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) picker.getChildAt(1)).setCurrentMinute(time.get(Calendar.MINUTE));
    }

    private static GoogleMap map(MainActivity main) {
        return ((MapView) main.findViewById(R.id.mapview)).getMap();
    }

    @Test
    public void playbackOpensForExactlyThePickedPeriod() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        click(main, R.id.asset_playback);
        // The period screen shows its hint on a first visit.
        assertEquals(View.VISIBLE, main.findViewById(R.id.background).getVisibility());
        Calendar begin = Calendar.getInstance();
        // The period runs from 100 minutes before clockStart to one minute after it. The van's
        // track in that period has four points, one fewer than the last-day playback shows.
        begin.setTimeInMillis(clockStart - 100 * 60000);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(clockStart + 60000);
        pick(main, R.id.fragment_date_picker_begin_date, begin);
        pick(main, R.id.fragment_date_picker_end_date, end);
        click(main, R.id.home_fab);

        Fragment playBack = main.getFragmentManager().findFragmentById(R.id.container);
        // Seconds are a fixed 00 because the pickers hold only minutes. The arguments are compared
        // as GMT text, so the fragment must convert from the device's time zone.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(gmt.format(begin.getTime()), playBack.getArguments().getString("beginDate"));
        assertEquals(gmt.format(end.getTime()), playBack.getArguments().getString("endDate"));
        waitUntil(() -> map(main).polylines.size() == 1);
        assertEquals(4, map(main).polylines.get(0).points.size());
    }

    @Test
    public void playbackOfTheLastDayStepsAPointASecondAndPauses() throws Exception {
        MainActivity main = home();
        openAsset(main, "Delivery Van");
        // Without picking a period, the round button on the details screen opens playback directly
        // over the last day.
        click(main, R.id.home_fab);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof PlayBackFragment);
        waitUntil(() -> map(main).polylines.size() == 1);
        assertEquals(5, map(main).polylines.get(0).points.size());
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.playback_progressbar);
        // Five points give a seek bar maximum of 4, one step per segment. The marker starts at the
        // first point.
        assertEquals(4, seekBar.getMax());
        assertEquals("42.0 km/h", text(main, R.id.playback_tv_speed_info));
        assertEquals("15210 km", text(main, R.id.playback_tv_distance_info));
        assertEquals(50.4501, map(main).markers.get(0).getPosition().latitude, 1e-9);

        // Pressing play moves one step: the speed, the progress and the marker all belong to the
        // second point.
        click(main, R.id.home_fab);
        waitUntil(() -> text(main, R.id.playback_tv_speed_info).equals("55.0 km/h"));
        assertEquals(1, seekBar.getProgress());
        assertEquals(50.4422, map(main).markers.get(0).getPosition().latitude, 1e-9);
        // Pausing and then waiting 1.5 s of real time, longer than one step, leaves the progress
        // at 1.
        click(main, R.id.home_fab);
        Thread.sleep(1500);
        idle(10);
        assertEquals(1, seekBar.getProgress());
    }

    @Test
    public void periodWithNoPointsLeadsBack() throws Exception {
        MainActivity main = home();
        openAsset(main, "Harbour Boat");
        click(main, R.id.home_fab);
        // The boat has no points, so cant_build_road appears with a set_other_dates action. That
        // action is found among the touchable views by text, ignoring case; if none matches, the
        // click below throws NullPointerException.
        waitShown(main, R.string.cant_build_road);
        View setOtherDates = null;
        for (View view : main.getWindow().getDecorView().getTouchables()) {
            if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString()
                    .equalsIgnoreCase(main.getString(R.string.set_other_dates))) {
                setOtherDates = view;
            }
        }
        setOtherDates.performClick();
        idle(300);
        // Tapping that action returns to the asset's details.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof AssetItemDescription);
    }
}
