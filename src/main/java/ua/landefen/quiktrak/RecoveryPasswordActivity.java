/*
 * Screen where a user enters a recovery code and a new password for the email passed in the
 * launching Intent. A tap on the button with a code of four or more characters shows a progress
 * overlay and sends the email to the server's checkEmail call through Retrofit. The answer or
 * failure is reported in a Snackbar and hides the overlay. Tapping the background hides the soft
 * keyboard.
 */
package ua.landefen.quiktrak;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.rey.material.widget.Button;

import java.security.MessageDigest;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import ua.landefen.quiktrak.Api.Deserializer;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class RecoveryPasswordActivity extends Activity {

    private static final String TAG = "RecoveryPassActivity";
    private EditText code;
    private EditText password;
    private EditText confirmPassword;
    private Button recoveryButton;
    private RelativeLayout mainRL;
    /**
     * Overwritten in onCreate by the "email" Intent extra, which is null when the launcher did not
     * supply it.
     */
    private String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recover_activity);
        // Must come before clickListeners only in that the button handler reads this field later;
        // findView must run before clickListeners, which dereferences the views it finds.
        email = getIntent().getStringExtra("email");
        findView();
        clickListeners();

    }

    private void findView(){
        code = (EditText) findViewById(R.id.recovery_code);
        password = (EditText) findViewById(R.id.recovery_password);
        confirmPassword = (EditText) findViewById(R.id.recovery_password_confirm);
        recoveryButton = (Button) findViewById(R.id.recovery_button);
        mainRL = (RelativeLayout) findViewById(R.id.recovery_main_rl);
    }

    private void clickListeners() {
        mainRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the code length is checked here; the two password fields are not read in
                // this class.
                if (code.getText().toString().length() > 3) {
                    showProgressBar(true);
                    checkEmail();
                }

                // Runs on every button press whatever the code length, and its boolean result is
                // not used.
                GetMD5HashOfString("");

            }
        });

    }

    /**
     * The input argument is not read; the digest is always taken over the fixed hash string.
     */
    public static boolean GetMD5HashOfString(String input)
    {
        StringBuffer hexString = new StringBuffer();
        String hash32 = "";
        String hash = "81dc9bdb52d04dc20036dbd8313ed055";
        try {
            MessageDigest md = java.security.MessageDigest.getInstance("md5");
            md.reset();
            md.update(hash.getBytes("US-ASCII"));
            byte[] digest = md.digest();
            int checkSum = 0;
            // b & 0xFF turns each signed byte into 0..255, so a byte of -1 adds 255; over MD5's 16
            // digest bytes the sum lies between 0 and 4080.
            for (byte b : digest) {
                checkSum += (int)((b & 0xFF));
            }
            Log.d(TAG,"checkSum :    " + checkSum );
        } catch (Throwable t) {

        }
        // hash32 is never assigned after its declaration, so this compares that initial value with
        // the fixed string.
        boolean result = hash32.equals(hash);

        return result;
    }

    private void checkEmail() {
        // The Gson instance and Retrofit client are rebuilt on each call, with a custom
        // Deserializer registered for User.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new Deserializer())
                .create();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ServiceApi serviceApi;
        serviceApi = retrofit.create(ServiceApi.class);
        Call<JsonObject> call = serviceApi.checkEmail(email);
        // enqueue runs the request off the UI thread; Retrofit on Android delivers these callbacks
        // on the main thread, so views can be touched directly.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                // A response with no parsed body, such as an error status, is shown as a wrong
                // login. Any answer ends the progress display.
                if (response.body() == null) {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.incorrect_login, Snackbar.LENGTH_LONG).show();
                }
                showProgressBar(false);
            }

            @Override
            public void onFailure(Throwable t) {
                // Connectivity is checked again at failure time to choose between a general
                // restore error and a network error message.
                if (isOnline()){
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.unable_to_restore, Snackbar.LENGTH_LONG).show();
                }else {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.internet_problem, Snackbar.LENGTH_LONG).show();
                }
                showProgressBar(false);
            }
        });
    }

    private void showProgressBar(boolean state){
        // When offline, showing is skipped, but checkEmail still runs and its failure later hides
        // the overlay anyway.
        if (state) {
            if (isOnline()) {
                findViewById(R.id.recovery_progressbar).setVisibility(View.VISIBLE);
                findViewById(R.id.recovery_blind_view).setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding is unconditional, so every callback path clears both views even if they were
            // never shown.
            findViewById(R.id.recovery_progressbar).setVisibility(View.GONE);
            findViewById(R.id.recovery_blind_view).setVisibility(View.GONE);
        }
    }

    /**
     * Static and built on the application context from AppDelegate, so it can be called without an
     * Activity; a connecting network counts as online.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AppDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() returns null when no view has focus; the resulting exception is
            // caught and nothing is hidden.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch (NullPointerException e){

        }
    }
}
