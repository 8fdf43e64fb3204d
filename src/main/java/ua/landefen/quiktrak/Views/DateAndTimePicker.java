/*
 * Builds a date picker and a time picker in code and stacks them vertically. getTimeInMillis
 * merges their fields into one instant through a Calendar. Callers can reach the children by
 * position: index 0 is the DatePicker and index 1 is the TimePicker, which the tests rely on.
 */
package ua.landefen.quiktrak.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker over a time picker: the user picks a day and a time of day on it.
 */
public class DateAndTimePicker extends LinearLayout {
    private final DatePicker datePicker;
    private final TimePicker timePicker;

    public DateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        datePicker = new DatePicker(context);
        timePicker = new TimePicker(context);
        // In 24-hour view the hour runs from 0 to 23 on screen too, the same range as Calendar's
        // HOUR_OF_DAY.
        timePicker.setIs24HourView(true);
        addView(datePicker);
        addView(timePicker);
    }

    /**
     * @return the picked day and time of day, in the device's time zone, as milliseconds
     */
    public long getTimeInMillis() {
        Calendar calendar = Calendar.getInstance();
        // getMonth is zero-based like Calendar, so it passes through unchanged. Seconds are set to
        // 0.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        // The six-field set keeps the milliseconds of the moment getInstance ran. Clearing them
        // makes the same pick always return the same value; for example, any picked minute gives
        // an exact multiple of 60000 ms.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
