/*
 * Decides where the app starts. With no saved login it goes straight to LoginActivity; otherwise
 * it sends the saved login, password and account to the server again. A successful login stores
 * the returned User through AppDelegate, then fetches the latest position rows for that user's
 * assets, parses them into GPSInfo objects and hands them to AppDelegate before MainActivity
 * opens. Any failure, or an empty response body at either step, sends the user to LoginActivity.
 * Every exit path calls finish(), so this screen never stays on the back stack, and the second
 * request depends on the asset list and account from the first.
 */
package ua.landefen.quiktrak;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import ua.landefen.quiktrak.Api.Deserializer;
import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.Tools.AppDelegate;
import ua.landefen.quiktrak.Tools.FontsOverride;

public class LaunchActivity extends Activity {

    private static final String TAG = LaunchActivity.class.getSimpleName();
    /**
     * Preference keys for the saved credentials; LoginActivity reads the same login and password
     * keys.
     */
    private static final String LOGIN_FIELD = "login";
    private static final String PASSWORD_FIELD = "password";
    private static final String ACCOUNT_FIELD = "account";
    /**
     * Holds the User parsed from the login response and is assigned only once a non-null body
     * arrives.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);

        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/myriadpro_light.otf");

        final String login = AppDelegate.getSharedPreferences().getString(LOGIN_FIELD, "");

        // An empty saved login, which is also the default when the key is absent, means there is
        // nothing to replay, so no request is made.
        if (login.length() == 0) {
            startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
            finish();
        } else {

            // Password and account default to empty strings and are sent unchanged, even if only
            // the login was saved.
            final String password = AppDelegate.getSharedPreferences().getString(PASSWORD_FIELD, "");
            final String account = AppDelegate.getSharedPreferences().getString(ACCOUNT_FIELD, "");

            // The Deserializer is registered for User so that it, rather than Gson's default
            // reflection, turns the login response into a User.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(User.class, new Deserializer())
                    .create();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(NetworkConsts.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();

            ServiceApi serviceApi = retrofit.create(ServiceApi.class);
            Call<User> call = serviceApi.login(login, password, account);
            call.enqueue(new Callback<User>() {
                @Override
                public void onResponse(Response<User> response) {
                    // A null body, as for an error status, is treated as rejected saved
                    // credentials and leads to the manual login form.
                    if (response.body() != null) {
                        user = response.body();
                        // The credentials that were sent are copied onto the parsed User before it
                        // is stored, so the saved record carries them.
                        user.setLogin(login);
                        user.setPassword(password);
                        user.account = account;

                        AppDelegate.saveCurrentUser(user);
                        AppDelegate.getInstance().setCurrentUser(user);

                        // The position request can only be built now, because it needs the
                        // assetList and account of the logged-in user.
                        getGPSInfo(user);
                    } else {
                        startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                        finish();
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Toast.makeText(LaunchActivity.this, getString(R.string.unable_to_login), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                    finish();
                }
            });
        }
    }

    /**
     * Requests the latest rows for every asset of the given user and turns each row into a
     * GPSInfo. It uses a plain Gson converter because the reply is a list of raw JSON arrays read
     * by position, not a User.
     */
    private void getGPSInfo(User user) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        ArrayList<String> arrayList = new ArrayList<>();
        // Collects the first element of each assetList entry, and ArrayList.toString joins them
        // into one parameter: entries starting with 12 and 34 give the text [12, 34].
        for (int i = 0; i < user.assetList.size(); i++) {
            arrayList.add(user.assetList.get(i).get(0));
        }


        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(arrayList.toString(), user.account);
        call.enqueue(new Callback<ArrayList<JsonArray>>() {

            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                if (response.body() != null) {

                    ArrayList<GPSInfo> gpsInfos = new ArrayList<>();

                    // Each row is read by position and must hold at least 23 elements, indices 0
                    // through 22, so the assignments below follow the column order of the row.
                    for (int i = 0; i < response.body().size(); i++) {

                        GPSInfo gpsInfo = new GPSInfo();

                        // JsonElement.toString returns JSON text, so a string value keeps its
                        // surrounding quotes; removing every double quote turns a JSON string 17
                        // into plain 17, while a number such as 50.4 passes through unchanged.
                        gpsInfo.id = response.body().get(i).get(0).toString().replaceAll("\"", "");
                        gpsInfo.imei = response.body().get(i).get(1).toString().replaceAll("\"", "");
                        gpsInfo.protocolClass = response.body().get(i).get(2).toString().replaceAll("\"", "");
                        gpsInfo.positionType = response.body().get(i).get(3).toString().replaceAll("\"", "");
                        gpsInfo.dataType = response.body().get(i).get(4).toString().replaceAll("\"", "");
                        gpsInfo.positionTime = response.body().get(i).get(5).toString().replaceAll("\"", "");
                        gpsInfo.sysTime = response.body().get(i).get(6).toString().replaceAll("\"", "");
                        gpsInfo.staticTime = response.body().get(i).get(7).toString().replaceAll("\"", "");
                        gpsInfo.isRealTime = response.body().get(i).get(8).toString().replaceAll("\"", "");
                        gpsInfo.isLocated = response.body().get(i).get(9).toString().replaceAll("\"", "");
                        gpsInfo.satelliteSignal = response.body().get(i).get(10).toString().replaceAll("\"", "");
                        gpsInfo.gsmSignal = response.body().get(i).get(11).toString().replaceAll("\"", "");
                        gpsInfo.lat = response.body().get(i).get(12).toString().replaceAll("\"", "");
                        gpsInfo.lng = response.body().get(i).get(13).toString().replaceAll("\"", "");
                        gpsInfo.alt = response.body().get(i).get(14).toString().replaceAll("\"", "");
                        gpsInfo.direct = response.body().get(i).get(15).toString().replaceAll("\"", "");
                        gpsInfo.speed = response.body().get(i).get(16).toString().replaceAll("\"", "");
                        gpsInfo.mileage = response.body().get(i).get(17).toString().replaceAll("\"", "");
                        gpsInfo.launchHours = response.body().get(i).get(18).toString().replaceAll("\"", "");
                        gpsInfo.alerts = response.body().get(i).get(19).toString().replaceAll("\"", "");
                        gpsInfo.status = response.body().get(i).get(20).toString().replaceAll("\"", "");
                        gpsInfo.originalAlerts = response.body().get(i).get(21).toString().replaceAll("\"", "");
                        gpsInfo.originalStatus = response.body().get(i).get(22).toString().replaceAll("\"", "");

                        gpsInfos.add(gpsInfo);
                    }

                    // The parsed list is stored through AppDelegate before MainActivity starts; an
                    // empty reply list still opens MainActivity, with no rows.
                    AppDelegate.getInstance().setGpsInfoArrayList(gpsInfos);
                    startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                    // overridePendingTransition has to follow startActivity directly for the zoom
                    // animations to apply to this switch.
                    overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_exit_anim);
                    finish();
                } else {
                    startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // This failure uses the auto-login message, unlike the login step, but both lead
                // back to LoginActivity.
                Toast.makeText(LaunchActivity.this, R.string.unable_to_autologin, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(LaunchActivity.this, LoginActivity.class));
                finish();
            }
        });

    }


    /**
     * Returns true while a network is connected or connecting. getActiveNetworkInfo returns null
     * when there is no default network, which yields false, and the application context from
     * AppDelegate lets this run without an activity instance.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) AppDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
