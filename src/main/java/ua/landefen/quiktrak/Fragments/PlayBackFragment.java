/*
 * Loads a tracked object's GPS history for a date range from the server and replays it on a Google
 * map. Each point becomes a vertex of a drawn route, and a marker, the seek bar and the speed,
 * mileage and date labels follow the selected point. The seek bar can be dragged by hand, or
 * stepped once a second by a Timer that runPlayBack starts and stops. The point's address is
 * looked up in a background AsyncTask, and any earlier lookup is cancelled first. A loading
 * overlay blocks input until the route is drawn, and a first-run hint overlay can be dismissed for
 * this screen or for every screen.
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.rey.material.widget.Button;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.Interface.PlayBackInterface;
import ua.landefen.quiktrak.LaunchActivity;
import ua.landefen.quiktrak.Models.HistoryGPSInfo;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AppDelegate;

/**
 * The host activity must implement AppInterface; it is told through setCheckFabPlayBack when the
 * playback control may be used, and its onBackPressed is called from the error snackbars.
 */
public class PlayBackFragment extends Fragment implements PlayBackInterface {
    private static final String TAG = "PlayBackFragment";
    private TextView dateTv, speed, distance, location;
    /**
     * Range sent to the server, either from the fragment arguments or defaulted in onCreateView as
     * "yyyy-MM-dd HH:mm:ss" strings.
     */
    private String beginDate, endDate;
    private MapView mapView;
    private GoogleMap map;
    private Marker marker;
    private Geocoder geocoder;
    private SeekBar seekBar;
    /**
     * Route points in server order; a seek bar progress value is used directly as an index into
     * this list.
     */
    private ArrayList<HistoryGPSInfo> arrayHistoryGPSInfo;
    /**
     * True while auto-play is on; runPlayBack toggles it, and the timer task clears it at the last
     * point.
     */
    private boolean isTimerRun;
    private Timer timer;
    private View view;
    private ProgressBar progressBar;
    private View blindView;
    /**
     * Latest reverse-geocoding task, kept so it can be cancelled before a newer point is looked
     * up.
     */
    private AsyncTask<HistoryGPSInfo, Void, Void> getAddressAsyncTask;
    private AppInterface fragmentHolder;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast at attach time if the host does not implement AppInterface, with the
            // activity's string as the message.
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_playback, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            beginDate = bundle.getString("beginDate");
            endDate = bundle.getString("endDate");
        } else {
            // Without arguments the range is the 24 hours ending two hours ago: at 14:00 the end
            // is 12:00 today and the begin is 12:00 yesterday.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd' 'HH:mm:ss");
            Calendar c = Calendar.getInstance();
            c.add(Calendar.HOUR, -2);
            endDate = sdf.format(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, -1);
            beginDate = sdf.format(c.getTime());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // findViews must run before the request, because getHistoryGPSInfo shows the overlay
        // through progressBar and blindView. The response arrives later, after initMap has
        // normally set map; the map-dependent methods do nothing while map is null.
        findViews(view);
        getHistoryGPSInfo(beginDate, endDate);
        initMap(view, savedInstanceState);
        initHint(view);
    }

    private void findViews(View view) {
        dateTv = (TextView) view.findViewById(R.id.playback_tv_date_info);
        speed = (TextView) view.findViewById(R.id.playback_tv_speed_info);
        distance = (TextView) view.findViewById(R.id.playback_tv_distance_info);
        location = (TextView) view.findViewById(R.id.playback_location);
        seekBar = (SeekBar) view.findViewById(R.id.playback_progressbar);
        progressBar = (ProgressBar) view.findViewById(R.id.playback_loading_progressbar);
        blindView = view.findViewById(R.id.playback_blind_view);
    }

    private void hideBlind(boolean hide) {
        // true hides the spinner and the touch-blocking overlay; false shows both.
        if(hide){
            progressBar.setVisibility(View.GONE);
            blindView.setVisibility(View.GONE);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            blindView.setVisibility(View.VISIBLE);
        }
    }

    private void initMap(View view, Bundle savedInstanceState) {
        try {
            mapView = (MapView) view.findViewById(R.id.mapview);
            // MapView needs the fragment's lifecycle calls forwarded. It gets onCreate with the
            // saved state, then onResume so the map renders at once; onDestroy and onLowMemory
            // reach it from the fragment's own.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            map = mapView.getMap();
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            // Initialises the Maps API so BitmapDescriptorFactory can be used later when the
            // marker icon is created.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public void getHistoryGPSInfo(String beginDate, String endDate) {

        // A new client and Retrofit instance is built on every call, with a 25-second connect
        // timeout.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(25, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        ServiceApi service = retrofit.create(ServiceApi.class);
        hideBlind(false);
        // With no logged-in user, the launch screen is started and this activity finished; user
        // stays null, so the service call below throws a NullPointerException that the empty catch
        // at the end swallows, and no request is sent.
        User user = null;
        if (AppDelegate.getInstance().getCurrentUser() != null) {
            user = AppDelegate.getInstance().getCurrentUser();
        } else {
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            getActivity().finish();
        }
        try {
            Call<ResponseBody> call = service.getHistoryGPSInfo(user.code, AppDelegate.getInstance().getCurrentTrakObj().id, beginDate, endDate, user.account);
            call.enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Response<ResponseBody> response) {
                    try {
                        // The body is a JSON array of rows, each itself an array; columns 0, 1, 2,
                        // 4 and 6 go to the HistoryGPSInfo constructor in that order, and all
                        // other columns are ignored.
                        JSONArray jsonArray = new JSONArray(response.body().string());
                        HistoryGPSInfo historyGPSInfo;
                        JSONArray historyGPSInfoArray;
                        int jsonArrayLength = jsonArray.length();
                        arrayHistoryGPSInfo = new ArrayList<HistoryGPSInfo>();
                        for (int i = 0; i < jsonArrayLength; i++) {
                            historyGPSInfoArray = jsonArray.getJSONArray(i);
                            historyGPSInfo = new HistoryGPSInfo(
                                    historyGPSInfoArray.getLong(0), historyGPSInfoArray.getDouble(1),
                                    historyGPSInfoArray.getDouble(2), historyGPSInfoArray.getLong(4), historyGPSInfoArray.getLong(6));
                            arrayHistoryGPSInfo.add(historyGPSInfo);
                        }

                        // buildingARoute must come first: it creates the marker that initGpsInfo
                        // moves and sets the seek bar maximum. The first point is shown and
                        // geocoded before the overlay is lifted.
                        if (arrayHistoryGPSInfo.size() > 0 && getActivity()!=null) {
                            buildingARoute();
                            initSeekBar();
                            initGpsInfo(arrayHistoryGPSInfo.get(0));
                            getAddressAsyncTask = new GetAddressAsyncTask().execute(arrayHistoryGPSInfo.get(0));
                            hideBlind(true);
                            // Lets the host enable playback only now that points exist; onResume
                            // had set this to false.
                            fragmentHolder.setCheckFabPlayBack(true);
                        } else if (getActivity() != null) {
                            progressBar.setVisibility(View.GONE);
                            Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.cant_build_road, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.set_other_dates, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            fragmentHolder.onBackPressed();
                                        }
                                    })
                                    .setActionTextColor(getActivity().getResources().getColor(R.color.variable_elements_main_color))
                                    .show();
                        }
                    } catch (IOException | NullPointerException | JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "exeption: " + e);
                        if (getActivity() != null) {
                            progressBar.setVisibility(View.GONE);
                            Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.cant_build_road, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.set_other_dates, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            fragmentHolder.onBackPressed();
                                        }
                                    })
                                    .setActionTextColor(getActivity().getResources().getColor(R.color.variable_elements_main_color))
                                    .show();
                        }
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "throwable: " + t);
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.file_to_large, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.reduce_reriod, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        fragmentHolder.onBackPressed();
                                    }
                                })
                                .setActionTextColor(getActivity().getResources().getColor(R.color.variable_elements_main_color))
                                .show();
                    }
                }
            });
        } catch (NullPointerException e) {

        }
    }

    /**
     * Turns every history point into a LatLng, then draws a single geodesic polyline through them
     * all and puts the car marker on the first one.
     */
    private void buildingARoute() {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        PolylineOptions lineOptions = new PolylineOptions();
        for (int j = 0; j < arrayHistoryGPSInfo.size(); j++) {
            HistoryGPSInfo historyGPSInfo = arrayHistoryGPSInfo.get(j);
            points.add(new LatLng(historyGPSInfo.lat, historyGPSInfo.lng));
        }
        if (map != null) {
            try {
                marker = map.addMarker(new MarkerOptions().position(points.get(0))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_car)));
            } catch (OutOfMemoryError e) {
            }
            lineOptions.addAll(points);
            lineOptions.width(getResources().getDimension(R.dimen.margin));
            lineOptions.color(getResources().getColor(R.color.blue));
            lineOptions.geodesic(true);
            map.addPolyline(lineOptions);
            // With 10 points the maximum is 9, so progress values 0 to 9 match list indexes 0 to
            // 9.
            seekBar.setMax(arrayHistoryGPSInfo.size() - 1);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 12.0F));
        }
    }

    private void initSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last point shown by onProgressChanged, reused by onStopTrackingTouch as the point to
            // geocode.
            HistoryGPSInfo historyGPSInfo;

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                if (map != null) {
                    historyGPSInfo = arrayHistoryGPSInfo.get(progress);
                    initGpsInfo(historyGPSInfo);
                    // Pans without changing zoom, over 150 ms, so timer steps one second apart
                    // finish before the next.
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(historyGPSInfo.lat, historyGPSInfo.lng)), 150, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                // Playback is paused while dragging, but isTimerRun stays true so that releasing
                // the bar resumes it.
                if (isTimerRun) {
                    timer.cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                // Geocoding runs once on release, not on every progress change during the drag.
                getAddressAsyncTask.cancel(true);
                getAddressAsyncTask = new GetAddressAsyncTask().execute(historyGPSInfo);
                if (isTimerRun) {
                    // A cancelled java.util.Timer cannot schedule again, so a new Timer is
                    // created; the first step comes after one second.
                    timer = new Timer();
                    timer.schedule(new MyTimerTask(), 1000, 1000);
                }
            }
        });
    }

    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        Button okButton = (Button) view.findViewById(R.id.help_ok_button);
        // The hint is shown only when tips are on globally and the per-screen "showTipsPlayBack"
        // preference is still true, which is its default.
        if (AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsPlayBack", true)) {
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_ok_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.asset_checkbox).setVisibility(View.VISIBLE);
        }
        // Tapping the dimmed background hides the hint for now without saving anything, so it
        // shows again next time.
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
                // With the checkbox ticked all tips are switched off through AppDelegate;
                // otherwise only this screen's hint is switched off.
                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    AppDelegate.getInstance().dontShowTips();
                } else
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsPlayBack", false).apply();
            }
        });
        // The checkbox state is kept as the selected flag of its image, which the OK button reads.
        view.findViewById(R.id.asset_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(false);
                } else
                    view.findViewById(R.id.asset_checkbox_image).setSelected(true);
            }
        });
        // Swallow touches while the loading overlay is shown
        blindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Playback stays disabled on every resume until a route has loaded or the fragment is
        // destroyed.
        fragmentHolder.setCheckFabPlayBack(false);
    }

    /**
     * Moves the marker and fills the labels for one point; nothing happens while map is null.
     */
    private void initGpsInfo(HistoryGPSInfo historyGPSInfo) {
        if (map != null) {
            marker.setPosition(new LatLng(historyGPSInfo.lat, historyGPSInfo.lng));
            speed.setText(String.format("%s km/h", historyGPSInfo.speed));
            // %d needs mileage to be an integer type, or String.format throws.
            distance.setText(String.format("%d km", historyGPSInfo.mileage));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm");
            // The date field is in seconds and SimpleDateFormat expects milliseconds: 60 becomes
            // 60000.
            dateTv.setText(dateFormat.format(historyGPSInfo.date * 1000L));
        }
    }

    /**
     * Each call flips between playing and paused. Playing steps the seek bar once a second after a
     * one-second delay; pausing cancels the timer and geocodes the current point, but only when a
     * lookup task already exists, that is after the route has loaded.
     */
    public void runPlayBack() {
        isTimerRun = !isTimerRun;
        if (isTimerRun) {
            timer = new Timer();
            timer.schedule(new MyTimerTask(), 1000, 1000);
        } else {
            timer.cancel();
            if (getAddressAsyncTask != null) {
                getAddressAsyncTask.cancel(true);
                getAddressAsyncTask = new GetAddressAsyncTask().execute(arrayHistoryGPSInfo.get(seekBar.getProgress()));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the stepping task so that it no longer advances the seek bar once the fragment is
        // gone.
        if (timer != null)
            timer.cancel();
        if (getActivity() != null)
            fragmentHolder.setCheckFabPlayBack(true);
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Runs on the Timer's thread. It reads the progress, then advances it by one; SeekBar clamps
     * at the maximum, so with max 9 the tick that reads 8 shows point 9, and the next tick that
     * reads 9 stops playback.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            int progress = seekBar.getProgress();
            seekBar.setProgress(progress + 1);
            if (progress == seekBar.getMax()) {
                timer.cancel();
                isTimerRun = false;
            }
            // Refresh the address every fifth step
            if (progress % 5 == 0 && getAddressAsyncTask != null) {
                getAddressAsyncTask.cancel(true);
                getAddressAsyncTask = new GetAddressAsyncTask().execute(arrayHistoryGPSInfo.get(seekBar.getProgress()));
            }
        }
    }

    /**
     * Reverse-geocodes one point off the UI thread and writes "country, city, address line" to the
     * location label. A cancelled task skips onPostExecute, so a stale lookup does not overwrite a
     * newer one.
     */
    private class GetAddressAsyncTask extends AsyncTask<HistoryGPSInfo, Void, Void> {
        Address address;
        List<Address> addresses;
        String city;
        String country;
        String addressString = "no address";

        @Override
        protected Void doInBackground(HistoryGPSInfo... params) {
            try {
                // Only the first parameter is used, and at most one address is requested; any
                // exception is printed and leaves addresses null.
                if (params != null && map != null && getActivity() != null)
                    addresses = geocoder.getFromLocation(params[0].lat, params[0].lng, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With no result or a detached fragment the label keeps its previous text.
            if (addresses != null && addresses.size() > 0 && getActivity() != null) {
                address = addresses.get(0);
                addressString = address.getAddressLine(0);
                city = address.getLocality();
                country = address.getCountryName();
                location.setText(String.format("%s, %s, %s", country, city, addressString));
            }
        }
    }
}
