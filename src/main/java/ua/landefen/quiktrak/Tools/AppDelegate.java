/*
 * Process-wide singleton holding the app Context, the selected user, the selected asset, the GPS
 * snapshot and the cached position list, plus helpers over one private SharedPreferences file.
 * create must run once, before any getInstance or preference call, because it sets both the
 * instance and the static context those methods rely on. A second create, or a getInstance before
 * create, throws RejectedExecutionException. The in-memory fields last only as long as the
 * process.
 */
package ua.landefen.quiktrak.Tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.Models.User;

public class AppDelegate {

    private static final String TAG = "Tools.AppDelegate";
    private static AppDelegate instance;
    private static Context context;

    private static final String PREFERENCES_FILENAME = "Quiktrak";

    private static final String LOGIN_FIELD = "login";
    private static final String PASSWORD_FIELD = "password";
    private static final String ACCOUNT_FIELD = "account";

    private User currentUser;
    private TrekObj currentTrakObj;
    private GPSInfo currentGPSInfo;

    private ArrayList<GPSInfo> gpsInfoArrayList;


    private AppDelegate()

    {
    }

    /**
     * QuikTrakApp passes itself here, so the stored Context is the Application instance.
     */
    public static void create(Context context) {
        if (instance != null) {
            throw new RejectedExecutionException(AppDelegate.class.getName() + " cannot be created again.");
        }
        instance = new AppDelegate();
        AppDelegate.context = context;
    }

    public static AppDelegate getInstance() {
        if (instance == null) {
            throw new RejectedExecutionException(AppDelegate.class.getName() + " not init.");
        }
        return instance;
    }




    /**
     * It is static, so it works without getInstance, but it still needs create to have set the
     * context. apply writes to disk asynchronously, yet a read right afterwards already sees the
     * new values in memory.
     */
    public static void saveCurrentUser(User user) {

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(LOGIN_FIELD, user.getLogin());
        editor.putString(PASSWORD_FIELD, user.getPassword());
        editor.putString(ACCOUNT_FIELD, user.account);

        editor.apply();
    }

    public static SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

    }

    public static Context getContext() {
        return context;
    }





    public void dontShowTips() {

        // isShowTips treats a missing key as true, so tips show until this is called once.
        getSharedPreferences().edit().putBoolean("showTips", false).apply();

    }

    public boolean isShowTips() {
        return getSharedPreferences().getBoolean("showTips", true);
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public TrekObj getCurrentTrakObj() {
        return currentTrakObj;
    }

    public void setCurrentTrakObj(TrekObj currentTrakObj) {
        this.currentTrakObj = currentTrakObj;
    }

    public void setCurrentGPSInfo(GPSInfo gpsInfo) {
        this.currentGPSInfo = gpsInfo;
    }

    public GPSInfo getCurrentGPSInfo() {
        return currentGPSInfo;
    }

    public ArrayList<GPSInfo> getGpsInfoArrayList() {
        return gpsInfoArrayList;
    }

    public void setGpsInfoArrayList(ArrayList<GPSInfo> gpsInfoArrayList) {
        this.gpsInfoArrayList = gpsInfoArrayList;
    }
}
