/*
 * Shows the latest GPS data for the asset held by AppDelegate: position time, speed, mileage,
 * status, the alt value in volts and a reverse-geocoded location. The data is refreshed from the
 * server while the screen is visible. onCreateView reads the shared GPSInfo, binds the views,
 * fills them through initData and builds a repeating timer. onResume starts the timer and onPause
 * cancels it. After the first tick, each tick calls getGPSInfo, which overwrites the GPSInfo
 * fields from the server response and calls initData again. Button clicks and toolbar changes go
 * to the host activity through AppInterface.
 */
package ua.landefen.quiktrak.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.rey.material.widget.Button;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.LaunchActivity;
import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AddressLookup;
import ua.landefen.quiktrak.Tools.AppDelegate;

/**
 * {@link Fragment} This fragment represents a detailed description of the asset
 */
public class AssetItemDescription extends Fragment {
    private final static String TAG = "AssetItemDescription";
    private TextView dateTv;
    private TextView speed;
    private TextView distance;
    private TextView acc;
    private TextView battery;
    private LinearLayout playBack;
    private LinearLayout track;
    private LinearLayout edit;
    private TextView location;
    private TextView name;
    private LinearLayout batteryLL;
    /**
     * False until the timer's first tick. That tick only sets it to true and does not fetch, so
     * the first refresh waits one interval. Only onCreateView resets it to false, so a timer
     * restarted by onResume fetches on its first tick.
     */
    private boolean firstStart;
    /**
     * Address line from the previous geocoding result. The shadow animation plays only when this
     * changes. It starts empty, so the first completed lookup always animates.
     */
    private String oldAddress = "";
    private AppInterface fragmentHolder;
    private CountDownTimer countDownTimer;
    /**
     * initData and getGPSInfo both rewrite its fields in place.
     */
    private GPSInfo gpsInfo;
    private ImageView assetLocation;
    private ImageView icon;
    private Animator scaleShadow;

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
     * method findViews(), initData(), clickListener(), initHint() and countdown() - initializes and calls all methods for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_asset_description, container, false);
        // The order matters. gpsInfo and scaleShadow must exist before initData uses them, and
        // findViews must run before initData and clickListener touch the view fields.
        gpsInfo = AppDelegate.getInstance().getCurrentGPSInfo();
        scaleShadow = AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_shadow);
        findViews(view);
        initData();
        clickListener();
        firstStart = false;
        // countdown only builds the timer. It first runs when onResume calls start.
        countdown();
        initHint(view);
        return view;
    }

    /**
     * the method clickListener() - listener for three buttons, each one passes the click to the fragment holder
     */
    private void clickListener() {
        playBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onPlayBackClickDateSelecter();
            }
        });
        track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onTrackClick();
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onEditClick();
            }
        });
    }

    /**
     * method initData() - fills the views with the asset's data and looks up the address of its position;
     * returns to the launch screen if the data is missing
     */
    private void initData() {
        // Any null among the fields used below (lat, speed, positionTime, mileage, icon, status,
        // alt) lands in the catch. That catch sends the user back to LaunchActivity, just like a
        // missing gpsInfo.
        try {
        if (gpsInfo != null) {
            // Values can still carry JSON quotes, for example "\"50.45\"". Stripping them gives
            // "50.45", which Double.valueOf below needs.
            gpsInfo.lat = gpsInfo.lat.replace("\"", "");
            gpsInfo.lng = gpsInfo.lng.replace("\"", "");
            // onPostExecute receives the addresses found for the coordinates passed to execute.
            // The location text is updated only when that list is not empty.
            new AddressLookup(getActivity()) {
                @Override
                protected void onPostExecute(List<Address> addresses) {
                    String address = "no address";
                    if (addresses != null && addresses.size() > 0) {
                        address = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        String country = addresses.get(0).getCountryName();
                        String knownName = addresses.get(0).getFeatureName();
                        // The parts are joined in the order country, city, address line, feature
                        // name, and null parts are skipped. For example, a country C, a city K, no
                        // address line and a feature F give "C, K, F".
                        String locationAddress = country;
                        if (city != null) locationAddress += ", " + city;
                        if (address != null) locationAddress += ", " + address;
                        if (knownName != null) locationAddress += ", " + knownName;
                        location.setText(locationAddress);
                    }
                    // With an empty result, address stays "no address". The location text keeps
                    // its old value, but the animation still plays if the previous result was
                    // different.
                    if (!oldAddress.equals(address)) {
                        scaleShadow.setTarget(assetLocation);
                        scaleShadow.start();
                        oldAddress = address;
                    }
                }
            }.execute(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng));

            gpsInfo.speed = gpsInfo.speed.replace("\"", "");
            speed.setText(gpsInfo.speed + " km/h");

            // The server time is read as GMT in the form yyyy-MM-ddTHH:mm:ss. It is shown in the
            // device's default time zone, so T08:30:00 on a device at UTC+2 displays as 10:30.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm");
            gpsInfo.positionTime = gpsInfo.positionTime.replaceAll("\"", "");
            // A time that fails to parse is only logged, and dateTv keeps its previous text.
            try {
                Date date = format.parse(gpsInfo.positionTime);
                dateTv.setText(dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            gpsInfo.mileage = gpsInfo.mileage.replace("\"", "");
            // Everything from the first dot is cut off, without rounding. For example, "1234.96"
            // becomes "1234 km".
            int start = gpsInfo.mileage.indexOf(".");
            if (start != -1)
                gpsInfo.mileage = gpsInfo.mileage.substring(0, start);
            distance.setText(String.format("%s km", gpsInfo.mileage));
            name.setText(gpsInfo.name);
            // Matching is by substring, and the first branch that matches wins. If no keyword
            // matches, the icon set by the layout or by an earlier call stays.
            if (gpsInfo.icon.contains("motorcycle")) {
                icon.setImageResource(R.drawable.icon_bike);
            } else if (gpsInfo.icon.contains("car") || gpsInfo.icon.contains("bus")) {
                icon.setImageResource(R.drawable.icon_car);
            } else if (gpsInfo.icon.contains("boat") || gpsInfo.icon.contains("liner") || gpsInfo.icon.contains("steamer") || gpsInfo.icon.contains("yatch")) {
                icon.setImageResource(R.drawable.icon_boat);
            }

            // Only the exact value "1" counts as on. Anything else shows the off text.
            if (gpsInfo.status.equals("1")) {
                acc.setText(getText(R.string.acc_is_on));
            } else {
                acc.setText(getText(R.string.acc_is_off));
            }
            // An alt of exactly "0" hides the battery row. Any other value is shown with a volt
            // suffix, for example "12.4" becomes "12.4 V".
            if (!gpsInfo.alt.equals("0")) {
                batteryLL.setVisibility(View.VISIBLE);
                battery.setText(String.format("%s V", gpsInfo.alt));
            } else {
                batteryLL.setVisibility(View.GONE);
            }
        } else {
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            getActivity().finish();
        }
    } catch (NullPointerException e) {
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            getActivity().finish();
        }
    }

    /**
     *  This method initializes the control of the hint and disables hint
     * @param view - view, depending on what, defined object tip
     */
    private void initHint(final View view) {
        // The tip overlay appears only when tips are on globally and the "showTipsAsset"
        // preference has not been set to false. Tapping the background hides the overlay without
        // saving anything. OK hides it and then turns off all tips if the checkbox image is
        // selected, or only this screen's tip otherwise. The checkbox toggles its image's selected
        // state.
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        final Button okButton = (Button) view.findViewById(R.id.help_ok_button);

        if(AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsAsset", true)){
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
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsAsset", false).apply();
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
        method findViews() - the initialization method that connects the design element
        id. Method initializes 13 elements
     */
    private void findViews(View view) {
        dateTv = (TextView) view.findViewById(R.id.asset_tv_date_info);
        speed = (TextView) view.findViewById(R.id.asset_tv_speed_info);
        distance = (TextView) view.findViewById(R.id.asset_tv_distance_info);
        location = (TextView) view.findViewById(R.id.asset_location);
        name = (TextView) view.findViewById(R.id.asset_name);
        acc = (TextView) view.findViewById(R.id.asset_acc);
        battery = (TextView) view.findViewById(R.id.asset_battery);
        playBack = (LinearLayout) view.findViewById(R.id.asset_playback);
        track = (LinearLayout) view.findViewById(R.id.asset_track);
        edit = (LinearLayout) view.findViewById(R.id.asset_edit);
        batteryLL = (LinearLayout) view.findViewById(R.id.asset_battery_ll);
        icon = (ImageView) view.findViewById(R.id.asset_icon_type);
        assetLocation = (ImageView) view.findViewById(R.id.asset_icon_location_shadow);
    }

    /**
     * method onResume() - sets up the toolbar and the float button, and starts the refresh timer
     */
    @Override
    public void onResume() {
        super.onResume();
        // gpsInfo must be non-null here. It is dereferenced without a check, and the toolbar title
        // takes the asset name.
        fragmentHolder.setToolBarTitle(gpsInfo.name);
        fragmentHolder.getToolbar().setBackgroundColor(getActivity().getResources().getColor(R.color.variable_elements_main_color));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.white));
        fragmentHolder.setDrawerSwipe(false);
        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setSearchVisibility(View.INVISIBLE);
        fragmentHolder.getFloatButton().setImageResource(R.drawable.icon_status_asset_blue);
        // countDownTimer comes from countdown() in onCreateView. start() begins a fresh 110-second
        // cycle each time the fragment resumes.
        countDownTimer.start();
    }

    /**
     * method countdown() - make countdown method, and invokes the method get GPS Info to refresh on the GPS data refresh
     */
    public void countdown() {
        // Cancelling the earlier timer stops two timers from fetching in parallel if countdown is
        // called again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The timer runs for 110 seconds with 30-second ticks. onFinish restarts it, so refreshes
        // go on until onPause cancels it.
        countDownTimer = new CountDownTimer(110000, 30000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks that arrive after the fragment has left its activity are skipped, so no
                // request is made without a context.
                if (getActivity() != null)
                    if (firstStart)
                        getGPSInfo();
                    else
                        firstStart = true;
            }

            @Override
            public void onFinish() {
                countDownTimer.start();
            }
        };
    }

    /**
     * method onPause() - held when the fragment is stopped, and its work should be stopped
     */
    @Override
    public void onPause() {
        super.onPause();
        countDownTimer.cancel();
    }

    /**
     *  the method to obtain an array of data from the GPS tracking server.
     *  Method fills 23 fields of the asset's data and refreshes the views
     */
    private void getGPSInfo() {
        // A new Retrofit client is built on every refresh. Responses are parsed with Gson into
        // rows of JSON arrays.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(NetworkConsts.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(gpsInfo.id);
        // The id is sent as the string form of a one-element list, so id 42 is sent as "[42]". It
        // goes together with the current user's account.
        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(arrayList.toString(), AppDelegate.getInstance().getCurrentUser().account);
        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                // Only the first row is read, by position, so it must have at least 23 cells.
                // JsonElement.toString keeps the JSON quotes, so each value is stripped before it
                // is stored. initData then redraws the views and starts a new address lookup. The
                // getActivity check skips responses that arrive after the fragment has detached.
                if (response.body() != null && !response.body().isEmpty() && getActivity() != null) {
                    gpsInfo.id = response.body().get(0).get(0).toString().replaceAll("\"", "");
                    gpsInfo.imei = response.body().get(0).get(1).toString().replaceAll("\"", "");
                    gpsInfo.protocolClass = response.body().get(0).get(2).toString().replaceAll("\"", "");
                    gpsInfo.positionType = response.body().get(0).get(3).toString().replaceAll("\"", "");
                    gpsInfo.dataType = response.body().get(0).get(4).toString().replaceAll("\"", "");
                    gpsInfo.positionTime = response.body().get(0).get(5).toString().replaceAll("\"", "");
                    gpsInfo.sysTime = response.body().get(0).get(6).toString().replaceAll("\"", "");
                    gpsInfo.staticTime = response.body().get(0).get(7).toString().replaceAll("\"", "");
                    gpsInfo.isRealTime = response.body().get(0).get(8).toString().replaceAll("\"", "");
                    gpsInfo.isLocated = response.body().get(0).get(9).toString().replaceAll("\"", "");
                    gpsInfo.satelliteSignal = response.body().get(0).get(10).toString().replaceAll("\"", "");
                    gpsInfo.gsmSignal = response.body().get(0).get(11).toString().replaceAll("\"", "");
                    gpsInfo.lat = response.body().get(0).get(12).toString().replaceAll("\"", "");
                    gpsInfo.lng = response.body().get(0).get(13).toString().replaceAll("\"", "");
                    gpsInfo.alt = response.body().get(0).get(14).toString().replaceAll("\"", "");
                    gpsInfo.direct = response.body().get(0).get(15).toString().replaceAll("\"", "");
                    gpsInfo.speed = response.body().get(0).get(16).toString().replaceAll("\"", "");
                    gpsInfo.mileage = response.body().get(0).get(17).toString().replaceAll("\"", "");
                    gpsInfo.launchHours = response.body().get(0).get(18).toString().replaceAll("\"", "");
                    gpsInfo.alerts = response.body().get(0).get(19).toString().replaceAll("\"", "");
                    gpsInfo.status = response.body().get(0).get(20).toString().replaceAll("\"", "");
                    gpsInfo.originalAlerts = response.body().get(0).get(21).toString().replaceAll("\"", "");
                    gpsInfo.originalStatus = response.body().get(0).get(22).toString().replaceAll("\"", "");
                    initData();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request is only logged. The next timer tick tries again.
                Log.d(TAG, "Throwable: " + t.toString());
            }
        });

    }
}
