/*
 * Shows the manual sign-in form, prefilled with any saved login and password, and runs the same
 * two-step sequence as the launch screen. First comes a login request whose User reply is saved
 * through AppDelegate, then a position request whose rows become GPSInfo objects before
 * MainActivity opens. While requests run, a progress bar and a click-swallowing overlay cover the
 * form; any failure or empty reply hides them again and reports through a Snackbar, leaving the
 * user on this screen. A registration button slides the login and forgot-password rows aside and
 * sets isRegistration, which makes back slide them in again. The forgot-password row opens a
 * dialog that passes an entered email to RecoveryPasswordActivity.
 */
package ua.landefen.quiktrak;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.rey.material.widget.Button;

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

public class LoginActivity extends Activity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String LOGIN_FIELD = "login";
    private static final String PASSWORD_FIELD = "password";
    /**
     * Starts as an empty User so that login() can read user.account before any reply; a successful
     * login replaces it with the parsed body.
     */
    private User user = new User();
    private Button loginButton;
    private Button regButton;
    private EditText login;
    private EditText password;
    private EditText account;
    private RelativeLayout mainRL;
    private LinearLayout loginLL;
    private LinearLayout forgetLL;
    private Animator animSlideLeft;
    private Animator animSlideLeft2;
    private Animator animSlideLeftBack;
    private Animator animSlideRight;
    private Animator animSlideRight2;
    private Animator animSlideRightBack;
    /**
     * True from the registration slide until the back press that reverses it; it guards both
     * handlers so neither slide runs twice in a row.
     */
    private boolean isRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        findViews();

        // The form is prefilled only when a login was saved, and the saved password is copied in
        // alongside it.
        if (AppDelegate.getSharedPreferences().getString(LOGIN_FIELD, "").length() != 0) {
            login.setText(AppDelegate.getSharedPreferences().getString(LOGIN_FIELD, ""));
            password.setText(AppDelegate.getSharedPreferences().getString(PASSWORD_FIELD, ""));
        }

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // login() only enqueues the request and returns, so the progress overlay is shown
                // right after it while the reply is pending.
                login();
                // When offline, showProgressBar leaves the overlay hidden, so the form stays
                // usable while onFailure reports the connection problem.
                showProgressBar(true);
            }
        });

        // Swallows clicks while the progress overlay is shown
        findViewById(R.id.login_blind_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mainRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while already in registration mode, so repeated taps do not
                // slide the rows any further.
                if (!isRegistration) {
                    // Fresh animators are loaded on each switch because each one is bound to a
                    // single target; the two slide_left copies move loginLL and forgetLL together.
                    animSlideLeft = AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.slide_left);
                    animSlideLeft2 = AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.slide_left);
                    animSlideLeftBack = AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.slide_left_field);
                    animSlideLeft.setTarget(loginLL);
                    animSlideLeft2.setTarget(forgetLL);
                    animSlideLeft.start();
                    animSlideLeft2.start();
                    animSlideLeftBack.start();
                    isRegistration = true;
                }
            }
        });

        forgetLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgetPasswordDialog();
            }
        });
    }

    /**
     * Builds a dialog that asks for an email. OK with a non-empty email opens
     * RecoveryPasswordActivity with it under the email extra and closes the dialog. An empty field
     * keeps the dialog open and shows a Snackbar in the activity layout.
     */
    private void forgetPasswordDialog() {
        final Dialog dialog = new Dialog(LoginActivity.this, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_forget_password);

        android.widget.Button dialogOk = (android.widget.Button) dialog.findViewById(R.id.dialogButtonOK);
        android.widget.Button dialogCancel = (android.widget.Button) dialog.findViewById(R.id.dialogButtonCancel);

        final EditText email = (EditText) dialog.findViewById(R.id.forget_code_email);

        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact empty string is rejected, so input made only of whitespace is
                // passed on.
                if (!email.getText().toString().equals("")){
                    Intent recoveryPass = new Intent(LoginActivity.this, RecoveryPasswordActivity.class);
                    recoveryPass.putExtra("email", email.getText().toString());
                    startActivity(recoveryPass);
                    dialog.dismiss();
                } else {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.enter_email_pls, Snackbar.LENGTH_SHORT).show();
                }
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows or hides the progress bar and the blind view together. Showing is skipped when
     * isOnline() is false, while hiding always runs, so calling it with false is harmless in any
     * state.
     */
    private void showProgressBar(boolean show) {
        if (show) {
            if (isOnline()) {
                findViewById(R.id.login_progressbar).setVisibility(View.VISIBLE);
                findViewById(R.id.login_blind_view).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.login_progressbar).setVisibility(View.GONE);
            findViewById(R.id.login_blind_view).setVisibility(View.GONE);
        }
    }


    /**
     * Must run before anything touches these view fields, which is why onCreate calls it right
     * after setContentView.
     */
    private void findViews() {
        loginButton = (Button) findViewById(R.id.login_button);
        regButton = (Button) findViewById(R.id.registration_button);
        loginLL = (LinearLayout) findViewById(R.id.login_button_ll);
        forgetLL = (LinearLayout) findViewById(R.id.forget_field_ll);
        mainRL = (RelativeLayout) findViewById(R.id.login_main_rl);
        login = (EditText) findViewById(R.id.login_login);
        password = (EditText) findViewById(R.id.login_password);
    }

    /**
     * Sends the typed login and password with user.account taken from the current User field. On a
     * parsed reply it saves the user and continues to getGPSInfo; on a null body or a failure it
     * shows a Snackbar and removes the overlay.
     */
    private void login() {

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new Deserializer())
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        Call<User> call = serviceApi.login(login.getText().toString(), password.getText().toString(), user.account);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                // A null body, such as on an error status, is taken as wrong credentials: the
                // overlay is removed and the form stays.
                if (response.body() != null) {
                    user = response.body();
                    // The typed credentials are copied onto the parsed User before saving, so the
                    // stored record carries them.
                    user.setLogin(login.getText().toString());
                    user.setPassword(password.getText().toString());

                    AppDelegate.saveCurrentUser(user);
                    AppDelegate.getInstance().setCurrentUser(user);

                    getGPSInfo(user);

                } else {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.incorrect_login, Snackbar.LENGTH_SHORT).show();
                    showProgressBar(false);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // isOnline separates a missing connection from a server or parsing failure, so the
                // message names the right cause.
                if (isOnline()){
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.unable_to_login, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.internet_problem, Snackbar.LENGTH_SHORT).show();
                }
                showProgressBar(false);
            }
        });
    }

    /**
     * Runs the same position request and positional parsing as LaunchActivity, but failures keep
     * the user here with the overlay hidden instead of opening another screen.
     */
    private void getGPSInfo(User user) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        ArrayList<String> arrayList = new ArrayList<String>();
        // Takes the first element of each assetList entry; the list is sent as its toString text,
        // e.g. [12, 34].
        for (int i = 0; i < user.assetList.size(); i++) {
            arrayList.add(user.assetList.get(i).get(0));
        }

        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(arrayList.toString(), user.account);
        call.enqueue(new Callback<ArrayList<JsonArray>>() {

            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                if (response.body() != null) {

                    ArrayList<GPSInfo> gpsInfos = new ArrayList<GPSInfo>();

                    // Each row must hold at least 23 elements, read by indices 0 through 22.
                    for (int i = 0; i < response.body().size(); i++) {

                        GPSInfo gpsInfo = new GPSInfo();

                        // Removing the double quotes undoes the JSON quoting that toString adds to
                        // string values, so a JSON string 17 becomes 17.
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

                    // The rows are stored for the next screen and this activity is finished, so
                    // back from MainActivity does not return to the form.
                    AppDelegate.getInstance().setGpsInfoArrayList(gpsInfos);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.zoom_enter_anim, R.anim.zoom_exit_anim);
                    finish();

                } else {
                    // An empty reply shows no message; only the overlay is removed, so the form
                    // can be used again.
                    showProgressBar(false);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Snackbar.make(findViewById(R.id.snackbarPosition), R.string.unable_to_login, Snackbar.LENGTH_SHORT).show();
                showProgressBar(false);
            }
        });

    }

    /**
     * getCurrentFocus returns null when no view holds focus, and the caught NullPointerException
     * makes the call do nothing in that case.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException ex){

        }
    }

    @Override
    public void onBackPressed() {
        // In registration mode, back reverses the slide with mirrored animators and clears the
        // flag; otherwise the default back behaviour closes the activity.
        if (isRegistration){
            animSlideRight = AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.slide_right);
            animSlideRight2 = AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.slide_right);
            animSlideRightBack = AnimatorInflater.loadAnimator(LoginActivity.this, R.animator.slide_right_field);
            animSlideRight.setTarget(loginLL);
            animSlideRight2.setTarget(forgetLL);
            animSlideRight.start();
            animSlideRight2.start();
            animSlideRightBack.start();
            isRegistration = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns true while a network is connected or connecting, and false when getActiveNetworkInfo
     * finds no default network and returns null.
     */
    public static boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) AppDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
