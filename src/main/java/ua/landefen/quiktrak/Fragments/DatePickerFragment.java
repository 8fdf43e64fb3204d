/*
 * Lets the user pick the begin and end of a playback period with two DateAndTimePicker views.
 * Through DatePickerInterface it hands those times out as GMT strings to whoever runs the
 * playback. The status, track and edit buttons pass their clicks to the host activity. A one-time
 * tip overlay works the same way as on the asset screen, keyed by "showTipsDate".
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rey.material.widget.Button;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.Interface.DatePickerInterface;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AppDelegate;
import ua.landefen.quiktrak.Views.DateAndTimePicker;

/**
 * compatible with: {@link DatePickerInterface}
 * The date selection fragment is used in the PlayBack.
 * This fragment contains Time Picker
 */
public class DatePickerFragment extends Fragment implements DatePickerInterface {
    private LinearLayout statusButton;
    private LinearLayout trackButton;
    private LinearLayout editButton;
    private DateAndTimePicker beginDatePicker;
    private DateAndTimePicker endDatePicker;
    private AppInterface fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement AppInterface. Otherwise attaching fails with a
            // ClassCastException that carries the activity's description.
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * method findViews(), clickListeners() and initHint() -initializes and calls all methods for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_picker, container, false);
        findViews(view);

        clickListeners();

        initHint(view);

        return view;
    }

    /**
     *  This method initializes the control of the hint and disables hint
     * @param view - view, depending on what, defined object tip
     */
    private void initHint(final View view) {
        // The overlay appears only when tips are on globally and "showTipsDate" has not been set
        // to false. OK with the checkbox selected turns off all tips. Without it, only this
        // screen's key is turned off, while a background tap just hides the overlay.
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        final Button okButton = (Button) view.findViewById(R.id.help_ok_button);

        if(AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsDate", true)){
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_ok_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.asset_checkbox).setVisibility(View.VISIBLE);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_ok_button).setVisibility(View.GONE);
                view.findViewById(R.id.asset_checkbox).setVisibility(View.GONE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_ok_button).setVisibility(View.GONE);
                view.findViewById(R.id.asset_checkbox).setVisibility(View.GONE);
                if(view.findViewById(R.id.asset_checkbox_image).isSelected()){
                    AppDelegate.getInstance().dontShowTips();
                } else {
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsDate", false).apply();
                }
            }
        });

        view.findViewById(R.id.asset_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(view.findViewById(R.id.asset_checkbox_image).isSelected()){
                    view.findViewById(R.id.asset_checkbox_image).setSelected(false);
                } else {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(true);
                }
            }
        });
    }

    /**
     * the method clickListeners() - listener for three buttons, each one passes the click to the fragment holder
     */
    private void clickListeners() {
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status button does not open a screen of its own. It calls the host's back
                // handling, which returns to the previous screen.
                fragmentHolder.onBackPressed();
            }
        });
        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onTrackClick();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onEditClick();
            }
        });
    }

    /**
     * Method initializes 5 elements
     */
    private void findViews(View view) {
        statusButton = (LinearLayout) view.findViewById(R.id.datepiker_status);
        editButton = (LinearLayout) view.findViewById(R.id.datepiker_edit);
        trackButton = (LinearLayout) view.findViewById(R.id.datepiker_track);
        beginDatePicker = (DateAndTimePicker) view.findViewById(R.id.fragment_date_picker_begin_date);
        endDatePicker = (DateAndTimePicker) view.findViewById(R.id.fragment_date_picker_end_date);
    }

    @Override
    public String getBeginDate() {
        // The picker's instant is formatted in GMT, not in local time. For example, 10:30 picked
        // on a device at UTC+2 comes out as 08:30:00 after the date part.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(beginDatePicker.getTimeInMillis());
    }
    @Override
    public String getEndDate() {
        // Uses the same GMT format as getBeginDate. Nothing here checks that the end comes after
        // the begin.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(endDatePicker.getTimeInMillis());
    }

    /**
     * Pads date to two digits.
     * @param date
     * @return date in the desired format
     */
    private String twoDigits(int date) {
        String result;
        // Values below 10 get a leading zero, so 7 gives "07", while 12 stays "12".
        if (date < 10) {
            result = "0" + date;
        } else {
            result = "" + date;
        }
        return result;
    }

    /**
     * onResume() - sets the icon of the float button
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the float button icon is set here. The toolbar keeps whatever the previous screen
        // set.
        fragmentHolder.getFloatButton().setImageResource(R.drawable.icon_play_asset_blue);
    }
}
