/*
 * Shows the tracked object's latest position on a map, with its speed, mileage, fix time and a
 * looked-up address, and refreshes them from the server on a repeating timer. onCreateView takes
 * the cached GPSInfo from AppDelegate, sets up the map, draws that cached data at once and creates
 * the timer; onResume starts the timer and onPause cancels it. Each tick requests the same object
 * id, copies the returned row into the shared gpsInfo and redraws through initData. Two flags
 * steer the camera: firstStart decides whether the next draw does the initial zoom, and tracking
 * decides whether later draws follow the object. A map tap turns tracking off and startTracking
 * turns it back on.
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.location.Address;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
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
import ua.landefen.quiktrak.Interface.TrackingInterface;
import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AddressLookup;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class TrackingFragment extends Fragment implements TrackingInterface {
    private static final String TAG = "TrackingFragment";
    private TextView dateTv, speed, distance, location;
    private MarkerOptions mark;
    /**
     * Shared with AppDelegate. Each refresh overwrites its fields in place, so the id sent on the
     * next request is the one returned last.
     */
    private GPSInfo gpsInfo;
    private MapView mapView;
    private CountDownTimer countDownTimer;
    private GoogleMap map;
    /**
     * False means the next initData centres the map at zoom 12, and initData then sets it to true.
     * onResume resets it to false.
     */
    private boolean firstStart;
    private View view;
    private AppInterface fragmentHolder;
    /**
     * While true, every draw after the first moves the camera to the new position at the current
     * zoom.
     */
    private boolean tracking = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Attaching to an activity that does not implement AppInterface throws here, with the
            // activity's toString as the message.
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tracking, container, false);
        // Read before initMap, which draws this cached data immediately.
        gpsInfo = AppDelegate.getInstance().getCurrentGPSInfo();
        findViews(view);
        initMap(view, savedInstanceState);
        initHint(view);
        return view;
    }

    private void findViews(View view) {
        dateTv = (TextView) view.findViewById(R.id.traking_tv_date_info);
        speed = (TextView) view.findViewById(R.id.traking_tv_speed_info);
        distance = (TextView) view.findViewById(R.id.traking_tv_distance_info);
        location = (TextView) view.findViewById(R.id.traking_location);
    }

    private void clickListener() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap on the map stops the camera from following until startTracking or the
                // next onResume.
                tracking = false;
                Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.stop_traking, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    public void countdown() {
        // Cancelling the old timer first keeps at most one refresh loop running.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 110000 ms in total with a 30000 ms interval: onTick fires at about 110, 80, 50 and 20
        // seconds remaining, so there are four refreshes per cycle. onFinish then restarts the
        // same timer, so it loops until cancelled.
        countDownTimer = new CountDownTimer(110000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks can arrive after the fragment is detached; no request is made then.
                if (getActivity() != null) {
                    getGPSInfo();
                    Log.d(TAG, "GPSInfo data  refresh");
                }
            }

            @Override
            public void onFinish() {
                countDownTimer.start();
            }
        };
    }

    private void getGPSInfo() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        // The id list is sent in its toString form, so id 42 goes out as the text [42], together
        // with the current user's account.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(gpsInfo.id);
        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(arrayList.toString(), AppDelegate.getInstance().getCurrentUser().account);
        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                // Only the first row is read, and only when the body is non-empty; an empty list
                // leaves gpsInfo and the screen unchanged.
                if (response.body() != null && !response.body().isEmpty()) {
                    // Columns are mapped by position, 0 to 22, into gpsInfo. Gson's toString keeps
                    // the quotes of a JSON string, so each value is stripped of them: a string
                    // value printed as "15" becomes 15.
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
                // Failures are only logged; the timer keeps running and the next tick sends a new
                // request.
                Log.d(TAG, "Throwable: " + t.toString());
            }
        });
    }

    private void initData() {
        // The address lookup needs the activity, so it is skipped when detached; speed, date,
        // distance and the marker are still updated below.
        if (getActivity() != null) {
            gpsInfo.lat = gpsInfo.lat.replace("\"", "");
            gpsInfo.lng = gpsInfo.lng.replace("\"", "");
            // The result arrives in onPostExecute. The text joins country, city, first address
            // line and feature name with commas, and any null part shows as the text null. A null
            // or empty list keeps the previous text.
            new AddressLookup(getActivity()) {
                @Override
                protected void onPostExecute(List<Address> addresses) {
                    if (addresses != null && addresses.size() > 0) {
                        String address = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        String country = addresses.get(0).getCountryName();
                        String knownName = addresses.get(0).getFeatureName();
                        location.setText(country + ", " + city + ", " + address + ", " + knownName);
                    }
                }
            }.execute(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng));
        }
        gpsInfo.speed = gpsInfo.speed.replace("\"", "");
        // Speed is shown as received plus a unit, so 15 becomes 15 km/h.
        speed.setText(gpsInfo.speed + " km/h");

        // Position time is read as GMT and then shown in the device's default time zone as
        // day/month/year hours:minutes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");//"2017-01-01T00:00:00"
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm");
        Date datePos;
        gpsInfo.positionTime = gpsInfo.positionTime.replaceAll("\"", "");
        try {
            datePos = format.parse(gpsInfo.positionTime);
            dateTv.setText(dateFormat.format(datePos));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        gpsInfo.mileage = gpsInfo.mileage.replace("\"", "");
        // Mileage is cut at the first dot, not rounded: 1234.56 becomes 1234 and shows as 1234 km.
        int start = gpsInfo.mileage.indexOf(".");
        if (start != -1) {
            gpsInfo.mileage = gpsInfo.mileage.substring(0, start);
        }
        distance.setText(gpsInfo.mileage + " km");
        LatLng currentLocation;
        // Double.valueOf throws NumberFormatException on lat or lng text that is not a number.
        currentLocation = new LatLng(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng));
        // The first draw after onResume, with firstStart false, always jumps to zoom 12. Later
        // draws move the camera only while tracking is on, and they keep the user's zoom level.
        if (firstStart) {
            if (tracking)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, map.getCameraPosition().zoom));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 12));
            firstStart = true;
        }
        mark = new MarkerOptions().position(currentLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_car));
        // Clearing first leaves only the newest marker on the map.
        map.clear();
        map.addMarker(mark);
    }

    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        Button okButton = (Button) view.findViewById(R.id.help_ok_button);
        // Shown only when the global tips switch and this screen's showTipsTrack key, which
        // defaults to true, are both on.
        if (AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsTrack", true)) {
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_ok_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.asset_checkbox).setVisibility(View.VISIBLE);
        }
        // A background tap hides the overlay without saving anything, so it shows again on the
        // next view creation.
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
                // Checkbox unselected: only this screen's tip is turned off. Selected: all tips
                // are turned off through dontShowTips.
                if (!view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsTrack", false).apply();
                } else {
                    AppDelegate.getInstance().dontShowTips();
                }
            }
        });
        view.findViewById(R.id.asset_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(false);
                } else {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(true);
                }
            }
        });
    }

    private void initMap(View v, Bundle savedInstanceState) {
        try {
            mapView = (MapView) v.findViewById(R.id.mapview);
            // MapView needs the lifecycle passed to it by hand. onCreate and onResume are called
            // here, and onDestroy and onLowMemory further down.
            mapView.onCreate(savedInstanceState);
            mapView.onResume();
            map = mapView.getMap();
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setRotateGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
            MapsInitializer.initialize(this.getActivity());
            // Data drawing, the map-tap listener and the timer are set up only when a map exists;
            // onResume relies on this when it starts countDownTimer.
            if (map != null) {
                initData();
                clickListener();
                countdown();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            // Starts the loop from a full 110 seconds; the first tick refreshes right away.
            countDownTimer.start();
        }
        // The next draw re-centres at zoom 12, and the camera follows the object again.
        firstStart = false;
        tracking = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops refreshes while the screen is paused.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passes destruction on to the MapView set up in initMap.
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void startTracking() {
        tracking = true;
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng)), map.getCameraPosition().zoom));
        }
    }
}
