/*
 * Hosts one container into which the home, profile, support, asset description, tracking, edit,
 * date picker and playback screens are swapped, and keeps its own stack of shown fragments instead
 * of the FragmentManager back stack. Navigation comes from the drawer, the toolbar and the
 * AppInterface callbacks that fragments call; each forward step replaces the container and pushes
 * onto fragmentStack, and a back press pops it after a 300 ms delay. The floating button's click
 * is routed by the type of fragment on top of that stack, so the stack top must match what is on
 * screen. The current user in AppDelegate supplies the credentials and the asset rows that become
 * assetTrekList, and refreshUser logs in again, rebuilds that list and then fetches GPS rows that
 * update speeds and the home list.
 */
package ua.landefen.quiktrak;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EmptyStackException;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.TimeZone;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import ua.landefen.quiktrak.Api.Deserializer;
import ua.landefen.quiktrak.Fragments.AssetItemDescription;
import ua.landefen.quiktrak.Fragments.DatePickerFragment;
import ua.landefen.quiktrak.Fragments.EditFragment;
import ua.landefen.quiktrak.Fragments.HomeFragment;
import ua.landefen.quiktrak.Fragments.PlayBackFragment;
import ua.landefen.quiktrak.Fragments.ProfileFragment;
import ua.landefen.quiktrak.Fragments.SupportFragment;
import ua.landefen.quiktrak.Fragments.TrackingFragment;
import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.Interface.DatePickerInterface;
import ua.landefen.quiktrak.Interface.EditInterface;
import ua.landefen.quiktrak.Interface.FragmentInteface;
import ua.landefen.quiktrak.Interface.HomeInterface;
import ua.landefen.quiktrak.Interface.TrackingInterface;
import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class MainActivity extends AppCompatActivity implements AppInterface {
    private static final String TAG = "MainActivity";
    private Toolbar toolbar;
    private ImageView toolbarLeftButton;
    private ImageView toolbarRightButton;
    private TextView toolbarTitle;
    private EditText toolbarSearch;
    private FloatingActionMenu actionMenu;
    private FloatingActionButton actionButton;
    private FragmentManager fragmentManager;
    private Fragment homeFrg;
    private Fragment trackingFrg;
    private Fragment profileFrg;
    private Fragment editFrg;
    private Fragment datePickerFrg;
    private Fragment assetDescriptionFrg;
    private User user;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Mirrors what the container shows: the top element picks the floating button's action and the
     * screen a back press returns to. onCreate and the drawer's home item both leave homeFrg alone
     * at the bottom; logout empties it.
     */
    private Stack<Fragment> fragmentStack = new Stack<>();
    /**
     * One TrekObj per row of user.assetList, in the same order; getGPSInfo writes speed and
     * positionTime into it by the response row's position, not by matching ids.
     */
    private ArrayList<TrekObj> assetTrekList;
    /**
     * Copies of the credentials kept apart from user, because refreshUser replaces user with the
     * login response and then writes these three values back onto it.
     */
    private String log;
    private String pass;
    private String acc;
    /**
     * Set by a back press on the bottom screen and cleared 2000 ms later; a second press inside
     * that window reaches super.onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // When no user is stored, LoginActivity is started but setup below still runs;
        // initTrekObjects then leaves assetTrekList empty.
        user = AppDelegate.getInstance().getCurrentUser();
        if (user != null) {
            log = user.login;
            pass = user.password;
            acc = user.account;
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }

        findViews();
        fragmentManager = getFragmentManager();
        // Each of these six fragments is created once and reused while the activity lives, and the
        // floating button handler casts these same fields to their interfaces; support and
        // playback fragments are instead created fresh on each navigation.
        profileFrg = new ProfileFragment();
        homeFrg = new HomeFragment();
        trackingFrg = new TrackingFragment();
        editFrg = new EditFragment();
        assetDescriptionFrg = new AssetItemDescription();
        datePickerFrg = new DatePickerFragment();
        setSupportActionBar(toolbar);


        // Home goes into the container and becomes the first stack entry; commitAllowingStateLoss
        // lets the commit go through even after state has been saved.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, homeFrg);
        fragmentStack.push(homeFrg);
        fragmentTransaction.commitAllowingStateLoss();
        // These init calls use views that findViews has already looked up, so findViews must stay
        // ahead of them.
        initFloatButton();
        initToolbar();
        initDrawer();
        initTrekObjects();
        // Home needs no floating button; the screens that use it show it themselves.
        actionButton.hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Translucent status bar; the toolbar is padded below it
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The top padding equals the status bar height, so toolbar contents sit below the
            // translucent status bar instead of under it.
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        }
    }

    /**
     * Looks up the platform dimension named status_bar_height; getIdentifier returns 0 when no
     * such resource exists, and the result then stays 0 so no padding is added.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //////////////////////////////AppInterface////////////////////////////////////////////////////////
    @Override
    public FloatingActionButton getFloatButton() {
        return actionButton;
    }

    @Override
    public ImageView getToolbarLeftButton() {
        return toolbarLeftButton;
    }

    @Override
    public void initFloatButton() {
        // One listener serves every screen and branches on the class of the stack's top fragment;
        // lastElement throws NoSuchElementException if the stack is empty, and a top of any other
        // type, such as home or support, does nothing.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentStack.lastElement() instanceof ProfileFragment) {
                    // The profile fragment's doWork runs first, then the profile update and, when
                    // changePassword returns true, the password request; both requests read the
                    // user back from AppDelegate, not from the fragment.
                    FragmentInteface details = (FragmentInteface) profileFrg;
                    details.doWork();
                    saveUserProfile();
                    if (details.changePassword()) {
                        changeUserPassword();
                    }
                } else if (fragmentStack.lastElement() instanceof TrackingFragment) {
                    TrackingInterface tracking = (TrackingInterface) trackingFrg;
                    tracking.startTracking();
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.start_traking, Snackbar.LENGTH_SHORT).show();
                } else if (fragmentStack.lastElement() instanceof DatePickerFragment) {
                    // The picker's begin and end strings go to a new PlayBackFragment as the
                    // beginDate and endDate arguments, and onPlayBackClick pushes it onto the
                    // stack.
                    Fragment playBackFragment = new PlayBackFragment();
                    Bundle date = new Bundle();
                    DatePickerInterface picker = (DatePickerInterface) datePickerFrg;
                    date.putString("beginDate", picker.getBeginDate());
                    date.putString("endDate", picker.getEndDate());
                    playBackFragment.setArguments(date);
                    onPlayBackClick(playBackFragment);
                } else if (fragmentStack.lastElement() instanceof EditFragment) {
                    EditInterface details = (EditFragment) editFrg;
                    details.doWork();
                } else if (fragmentStack.lastElement() instanceof AssetItemDescription) {
                    Fragment playBackFragment = new PlayBackFragment();
                    Bundle date = new Bundle();
                    // The quoted space in the pattern is a literal space, and the GMT zone makes
                    // both bounds GMT times whatever the device zone is.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Calendar calendar = Calendar.getInstance();
                    String dateTo = formatter.format(calendar.getTime());
                    // Calendar.add rolls back across month and year ends, so the window is the
                    // last 24 hours: a clock at 10:30:00 GMT gives endDate at 10:30:00 today and
                    // beginDate at 10:30:00 the previous day, both in yyyy-MM-dd HH:mm:ss form.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    String dateFrom = formatter.format(calendar.getTime());
                    date.putString("beginDate", dateFrom);
                    date.putString("endDate", dateTo);
                    playBackFragment.setArguments(date);
                    onPlayBackClick(playBackFragment);
                } else if (fragmentStack.lastElement() instanceof PlayBackFragment) {
                    ((PlayBackFragment) fragmentStack.lastElement()).runPlayBack();
                    // Each press runs runPlayBack and flips the selected flag, which drives the
                    // look: selected means a white play icon on blue, unselected a blue icon on
                    // white. onBackPressed and setCheckFabPlayBack also clear this flag.
                    if (!actionButton.isSelected()) {
                        actionButton.setSelected(true);
                        actionButton.setImageResource(R.drawable.icon_play_asset_white);
                        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
                    } else {
                        actionButton.setImageResource(R.drawable.icon_play_asset_blue);
                        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                        actionButton.setSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Builds a new Retrofit client for this single request with the default Gson converter; the
     * call is queued and its result arrives in the callback below.
     */
    private void changeUserPassword() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        user = AppDelegate.getInstance().getCurrentUser();
        // The arguments come from the AppDelegate user, with confirmPassword filling the second
        // and third positions, followed by userCode and account.
        Call<User> call = serviceApi.changePassword(user.password, user.confirmPassword, user.confirmPassword,
                user.userCode, user.account);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                // Only a non-null body counts as success, and only then is the stored password
                // replaced by the confirmed one, set in memory and saved, so a later login or
                // refreshUser sends the new password; a null body gives no message at all.
                if (response.body() != null) {
                    Toast.makeText(MainActivity.this, R.string.user_password_change, Toast.LENGTH_SHORT).show();
                    user.password = user.confirmPassword;
                    AppDelegate.getInstance().setCurrentUser(user);
                    AppDelegate.saveCurrentUser(user);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport failure leaves the stored password unchanged.
                Snackbar.make(findViewById(R.id.snackbarPosition), R.string.fail_update_user, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the profile fields of the AppDelegate user; the response body is only checked for null
     * and is not copied back into the local user.
     */
    private void saveUserProfile() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        user = AppDelegate.getInstance().getCurrentUser();
        Call<User> call = serviceApi.updateUser(user.userCode, user.firstName, user.surName, user.mobile,
                user.telephone, user.email, user.account);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.body() != null) {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.update_user, Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Snackbar.make(findViewById(R.id.snackbarPosition), R.string.fail_update_user, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a fresh list from the user's asset rows, replacing the field's reference, so a caller
     * that kept the old list from getAssetTrekList does not see the new one.
     */
    private void initTrekObjects() {
        assetTrekList = new ArrayList<>();
        if (user != null) {
            // Each asset row is a list of strings read by fixed positions 0 to 17, so every row
            // must hold at least 18 entries.
            for (int i = 0; i < user.assetList.size(); i++) {
                TrekObj trekObj = new TrekObj();
                trekObj.id = user.assetList.get(i).get(0);
                trekObj.imei = user.assetList.get(i).get(1);
                trekObj.name = user.assetList.get(i).get(2);
                trekObj.tag = user.assetList.get(i).get(3);
                trekObj.icon = user.assetList.get(i).get(4);
                trekObj.speedUnit = user.assetList.get(i).get(5);
                trekObj.beMonitor = user.assetList.get(i).get(6);
                trekObj.initMileage = user.assetList.get(i).get(7);
                trekObj.initAccHours = user.assetList.get(i).get(8);
                trekObj.state = user.assetList.get(i).get(9);
                trekObj.prdtName = user.assetList.get(i).get(10);
                trekObj.features = user.assetList.get(i).get(11);
                trekObj.alerts = user.assetList.get(i).get(12);
                trekObj.attr1 = user.assetList.get(i).get(13);
                trekObj.attr2 = user.assetList.get(i).get(14);
                trekObj.attr3 = user.assetList.get(i).get(15);
                trekObj.attr4 = user.assetList.get(i).get(16);
                trekObj.attr5 = user.assetList.get(i).get(17);
                // Speed and position time come from the cached GPS list at the same index when it
                // is long enough; with 3 assets and 2 cached GPS rows, the third TrekObj keeps no
                // speed or time.
                if (AppDelegate.getInstance().getGpsInfoArrayList().size() > i) {
                    trekObj.speed = AppDelegate.getInstance().getGpsInfoArrayList().get(i).speed;
                    trekObj.positionTime = AppDelegate.getInstance().getGpsInfoArrayList().get(i).positionTime;
                }
                // Here i always equals the list's current size, so this insert simply appends.
                assetTrekList.add(i, trekObj);
            }
        } else {
            // Without a user there are no assets to build, so the login screen is opened instead.
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Looks up every view the other methods use; it must run before any init method, since those
     * call methods on these fields.
     */
    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarLeftButton = (ImageView) findViewById(R.id.toolbar_left_button);
        toolbarRightButton = (ImageView) findViewById(R.id.toolbar_right_button);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarSearch = (EditText) findViewById(R.id.toolbar_search);
        actionButton = (FloatingActionButton) findViewById(R.id.home_fab);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        toolbarSearch.setLinkTextColor(Color.RED);
    }

    private void initToolbar() {
        // The left button starts as the drawer toggle; setToolBarArrow later swaps this listener
        // for a back action and back again.
        toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });
        toolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search field's visibility is the only record of whether search is open, so
                // the right button toggles on it.
                if (toolbarSearch.getVisibility() == View.VISIBLE) {
                    hideSearch();
                } else {
                    showSearch();
                }
            }
        });
        toolbarSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change hands the whole current text to the home fragment's adapter
                // filter, through the single homeFrg instance; hideSearch's setText("") therefore
                // causes one more filter call with empty text.
                HomeInterface homeInterface = (HomeInterface) homeFrg;
                homeInterface.getAdapter().getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initDrawer() {
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.version_name)).setText("v.1.1");
        navigationView.setCheckedItem(R.id.home);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // The drawer closes before any item is handled, including logout.
                        drawerLayout.closeDrawers();
                        FragmentTransaction ft;
                        switch (menuItem.getItemId()) {
                            case R.id.home:
                                menuItem.setChecked(true);
                                // Nothing happens when the stack is empty or home is already on
                                // top. Going home clears the stack so home is the only entry
                                // again, which sends the next back press to the double-press exit.
                                if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof HomeFragment)) {
                                    ft = MainActivity.this.fragmentManager.beginTransaction();
                                    ft.setCustomAnimations(R.animator.hyperspace_out,
                                            R.animator.hyperspace_in,
                                            R.animator.slide_in_left,
                                            R.animator.slide_in_right);
                                    ft.replace(R.id.container, homeFrg);
                                    fragmentStack.removeAllElements();
                                    fragmentStack.push(homeFrg);
                                    MainActivity.this.toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
                                    ft.commitAllowingStateLoss();
                                    actionButton.hide();
                                }
                                break;
                            case R.id.profile:
                                menuItem.setChecked(true);
                                // Profile is pushed on top of the current stack without clearing
                                // it, so back returns to the screen it was opened from; the white
                                // menu icon and white floating button belong to the profile
                                // screen.
                                if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof ProfileFragment)) {
                                    ft = MainActivity.this.fragmentManager.beginTransaction();
                                    ft.setCustomAnimations(R.animator.hyperspace_out,
                                            R.animator.hyperspace_in,
                                            R.animator.slide_in_left,
                                            R.animator.slide_in_right);
                                    ft.replace(R.id.container, profileFrg);
                                    fragmentStack.push(profileFrg);
                                    hideSearch();
                                    ft.commitAllowingStateLoss();
                                    MainActivity.this.toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_white));
                                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                                    actionButton.setImageResource(R.drawable.icon_user_profile);
                                    actionButton.show();
                                }
                                break;
                            case R.id.support:
                                menuItem.setChecked(true);
                                // The check is by type, so choosing support while it is on top
                                // does nothing even though a new instance would be made each time
                                // otherwise.
                                if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof SupportFragment)) {
                                    ft = MainActivity.this.fragmentManager.beginTransaction();
                                    Fragment support = new SupportFragment();
                                    ft.setCustomAnimations(R.animator.hyperspace_out,
                                            R.animator.hyperspace_in,
                                            R.animator.slide_in_left,
                                            R.animator.slide_in_right);
                                    ft.replace(R.id.container, support);
                                    fragmentStack.push(support);
                                    hideSearch();
                                    ft.commitAllowingStateLoss();
                                }
                                break;
                            // Logout only opens the confirmation dialog; the stack and screen stay
                            // as they are until the user confirms.
                            case R.id.logout:
                                logoutDialog();
                                break;
                            default:
                                // Any item id not handled above only shows an error toast.
                                Toast.makeText(getApplicationContext(), R.string.somethings_wrong, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        // Returning true marks the event handled for every item, including the
                        // default case.
                        return true;
                    }
                });

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The keyboard is hidden as soon as the drawer starts to move, so it never stays
                // open over the drawer.
                hideKeyboard();
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * On OK the stored user keeps its account but its login and password are blanked and saved,
     * the stack is emptied, the login screen opens and this activity finishes; Cancel only closes
     * the dialog and puts the drawer's check back on home.
     */
    private void logoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_logout);

        Button dialogCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        Button dialogOk = (Button) dialog.findViewById(R.id.dialogButtonOK);

        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = AppDelegate.getInstance().getCurrentUser();
                user.setPassword("");
                user.setLogin("");
                AppDelegate.saveCurrentUser(user);
                fragmentStack.removeAllElements();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
                dialog.dismiss();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                navigationView.setCheckedItem(R.id.home);
            }
        });

        dialog.show();
    }

    /**
     * Builds five sub-buttons with one shared background, each with its own icon, and attaches a
     * circular menu to actionButton, swapping the button image between open and closed states.
     */
    private void setFloatingMenu() {

        SubActionButton.Builder petBuilder = new SubActionButton.Builder(this);
        petBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView petIcon = new ImageView(this);
        petIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pet));

        SubActionButton.Builder phoneBuilder = new SubActionButton.Builder(this);
        phoneBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView phoneIcon = new ImageView(this);
        phoneIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_phone));

        SubActionButton.Builder boatBuilder = new SubActionButton.Builder(this);
        boatBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView boatIcon = new ImageView(this);
        boatIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_boat));

        SubActionButton.Builder bikeBuilder = new SubActionButton.Builder(this);
        bikeBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView bikeIcon = new ImageView(this);
        bikeIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_bike));

        SubActionButton.Builder carBuilder = new SubActionButton.Builder(this);
        carBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView carIcon = new ImageView(this);
        carIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_car));

        SubActionButton buttonPet = petBuilder.setContentView(petIcon).build();
        SubActionButton buttonPhone = phoneBuilder.setContentView(phoneIcon).build();
        SubActionButton buttonBoat = boatBuilder.setContentView(boatIcon).build();
        SubActionButton buttonBike = bikeBuilder.setContentView(bikeIcon).build();
        SubActionButton buttonCar = carBuilder.setContentView(carIcon).build();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        actionMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(buttonPet)
                .addSubActionView(buttonPhone)
                .addSubActionView(buttonBoat)
                .addSubActionView(buttonBike)
                .addSubActionView(buttonCar)
                .attachTo(actionButton)
                .setRadius((int) (140 * metrics.density))
                .build();
        actionMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                actionButton.setImageResource(R.drawable.fabx);
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                actionButton.setImageResource(R.drawable.fab);
            }
        });
        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
        actionButton.setImageResource(R.drawable.fab);
    }

    /**
     * Opens the left drawer when it is closed and closes it when open.
     */
    public void toggleMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public ArrayList<TrekObj> getAssetTrekList() {
        return assetTrekList;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The title goes INVISIBLE, so it keeps its layout space, while the left button goes GONE; the
     * drawer is locked closed so a swipe cannot open it while typing, and focus is requested
     * before showSoftInput because the keyboard attaches to the focused view.
     */
    private void showSearch() {
        toolbarLeftButton.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.INVISIBLE);
        toolbarSearch.setVisibility(View.VISIBLE);
        toolbarSearch.requestFocus();
        toolbarRightButton.setImageResource(R.drawable.ic_close_search);
        setDrawerSwipe(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(toolbarSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Undoes showSearch, clears the query and unlocks the drawer; it is also called from drawer
     * navigation and onAssetItemClick to close search before a screen change.
     */
    private void hideSearch() {
        toolbarLeftButton.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarSearch.setVisibility(View.INVISIBLE);
        toolbarSearch.setText("");
        toolbarRightButton.setImageResource(R.drawable.icon_search);
        setDrawerSwipe(true);
        hideKeyboard();
    }

    /**
     * Hides the keyboard from whichever view has focus; getCurrentFocus returns null when nothing
     * does, which is what the catch below absorbs.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (NullPointerException ex) {
            // no focused view, nothing to hide
        }
    }

    @Override
    public void onAssetItemClick(GPSInfo assetItem) {
        // Search is closed first so the description screen does not open under an active search
        // field. The chosen item is stored in AppDelegate rather than passed as fragment
        // arguments, since the same description fragment instance is reused.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (toolbarSearch.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
        AppDelegate.getInstance().setCurrentGPSInfo(assetItem);
        ft.setCustomAnimations(R.animator.hyperspace_out,
                R.animator.hyperspace_in,
                R.animator.slide_in_left,
                R.animator.slide_in_right);
        ft.replace(R.id.container, assetDescriptionFrg);
        fragmentStack.push(assetDescriptionFrg);
        // The description screen uses a white floating button with the status icon and shows it;
        // screens reached from here change only the icon.
        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
        actionButton.setImageResource(R.drawable.icon_status_asset_blue);
        actionButton.show();
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onTrackClick() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.hyperspace_out,
                R.animator.hyperspace_in,
                R.animator.slide_in_left,
                R.animator.slide_in_right);
        ft.replace(R.id.container, trackingFrg);
        fragmentStack.push(trackingFrg);
        actionButton.setImageResource(R.drawable.icon_track_asset_blue);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPlayBackClickDateSelecter() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.hyperspace_out,
                R.animator.hyperspace_in,
                R.animator.slide_in_left,
                R.animator.slide_in_right);
        ft.replace(R.id.container, datePickerFrg);
        fragmentStack.push(datePickerFrg);
        actionButton.setImageResource(R.drawable.icon_play_asset_blue);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPlayBackClick(Fragment playBackFgr) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.hyperspace_out,
                R.animator.hyperspace_in,
                R.animator.slide_in_left,
                R.animator.slide_in_right);
        ft.replace(R.id.container, playBackFgr);
        fragmentStack.push(playBackFgr);
        actionButton.setImageResource(R.drawable.icon_play_asset_blue);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onEditClick() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.hyperspace_out,
                R.animator.hyperspace_in,
                R.animator.slide_in_left,
                R.animator.slide_in_right);
        ft.replace(R.id.container, editFrg);
        fragmentStack.push(editFrg);
        actionButton.setImageResource(R.drawable.icon_edit_asset_blue);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void setDrawerSwipe(boolean swipe) {
        if (swipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void setToolBarArrow(boolean arrow) {
        // Swaps both icon and listener, so the toolbar arrow follows exactly the same path as the
        // system back button.
        if (arrow) {
            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_back));
            toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
            toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenu();
                }
            });
        }
    }

    @Override
    public void setToolBarTitle(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public void setToolBarTitleColor(int color) {
        toolbarTitle.setTextColor(color);
    }

    @Override
    public void setSearchVisibility(int visibility) {
        // Only the right search button's visibility changes; the search field itself is left as it
        // is.
        toolbarRightButton.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed here; every other item goes to the default handling.
        return id == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    /**
     * Four outcomes: an open drawer is closed; with two or more entries the top is popped after
     * 300 ms; with one entry the double-press exit runs; with an empty stack the app restarts at
     * LaunchActivity.
     */
    @Override
    public void onBackPressed() {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (fragmentStack != null && fragmentStack.size() != 0 && ft != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            } else if (fragmentStack.size() > 1) {
                // The animation order is the forward order reversed, so going back plays the
                // opposite motion.
                ft.setCustomAnimations(R.animator.slide_in_left,
                        R.animator.slide_in_right,
                        R.animator.hyperspace_out,
                        R.animator.hyperspace_in);
                // Leaving a playing playback screen resets the button to its unselected white look
                // before the pop.
                if (fragmentStack.lastElement() instanceof PlayBackFragment && actionButton.isSelected()) {
                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
                    actionButton.setSelected(false);
                }
                // The transaction is created now but committed inside the delayed pop. With a
                // stack of home, description and tracking, a press shows description 300 ms later
                // and restores its status icon.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The size check above runs at press time, but the pop runs 300 ms
                            // later, so it is checked again: when quicker presses have already
                            // popped down to the bottom screen, that screen stays.
                            if (fragmentStack.size() < 2) {
                                return;
                            }
                            fragmentStack.pop();
                            ft.replace(R.id.container, fragmentStack.lastElement()).commitAllowingStateLoss();
                            // Keeps the drawer's checked item in step with the screen now on top;
                            // other screen types leave the check unchanged.
                            if (fragmentStack.lastElement() instanceof HomeFragment) {
                                navigationView.setCheckedItem(R.id.home);
                            } else if (fragmentStack.lastElement() instanceof SupportFragment) {
                                navigationView.setCheckedItem(R.id.support);
                            } else if (fragmentStack.lastElement() instanceof ProfileFragment) {
                                navigationView.setCheckedItem(R.id.profile);
                            }
                            // Tracking, edit and playback screens replace the button icon, so
                            // returning to the description screen puts the status icon back.
                            if (fragmentStack.lastElement() instanceof AssetItemDescription) {
                                actionButton.setImageResource(R.drawable.icon_status_asset_blue);
                            }
                        } catch (NoSuchElementException | EmptyStackException e) {
                            // An empty stack inside the delayed run ends in a restart through
                            // LaunchActivity instead of a crash.
                            startActivity(new Intent(MainActivity.this, LaunchActivity.class));
                            finish();
                        }
                    }
                }, 300);
            } else {
                // The first press sets the flag and shows the hint; a press within 2000 ms calls
                // super.onBackPressed, so presses at 0 ms and 1500 ms exit, while a press at 2500
                // ms only shows the hint again.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                }
                doubleBackToExitPressedOnce = true;
                Snackbar.make(findViewById(R.id.snackbarPosition), R.string.double_click, Snackbar.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            // An empty stack, as after logout, has no screen to return to, so the app restarts
            // through LaunchActivity.
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }

    }

    @Override
    public EditText getToolBarSearch() {
        return toolbarSearch;
    }

    @Override
    public void setCheckFabPlayBack(boolean status) {
        // Outside the playback and date picker screens only the white tint and clickability are
        // restored. On them, status false shows a gray, unclickable button, and status true
        // restores the clickable, unselected blue icon on white.
        if (!(fragmentStack.lastElement() instanceof PlayBackFragment) &&
                !(fragmentStack.lastElement() instanceof DatePickerFragment)) {
            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            actionButton.setClickable(true);
        } else if (!status) {
            actionButton.setImageResource(R.drawable.icon_play_asset_white);
            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            actionButton.setClickable(false);
        } else {
            actionButton.setImageResource(R.drawable.icon_play_asset_blue);
            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.white)));
            actionButton.setSelected(false);
            actionButton.setClickable(true);
        }
    }

    @Override
    public void refreshUser() {
        try{
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new Deserializer())
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        // With no current user this line throws, and the catch below sends the app to
        // LaunchActivity.
        log = user.login;
        pass = user.password;
        acc = user.account;
        Call<User> call = serviceApi.login(log, pass, acc);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.body() != null) {
                    // The login response replaces the user, and the saved credentials are written
                    // back onto it before it is stored in AppDelegate.
                    user = response.body();
                    user.login = log;
                    user.password = pass;
                    user.account = acc;
                    AppDelegate.getInstance().setCurrentUser(user);
                    // initTrekObjects must run before getGPSInfo, because the GPS response writes
                    // into assetTrekList by index.
                    initTrekObjects();
                    getGPSInfo(user);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
        }catch (NullPointerException e){
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
    }

    /////////////////////////REFRESH ITEMS FROM HTTP////////////////////////////////////////////////////////////////////////
    private void getGPSInfo(User user) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        // Column 0 of each asset row is its id; toString gives the bracketed, comma-separated
        // form, so ids 12 and 34 are sent as "[12, 34]".
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < user.assetList.size(); i++) {
            arrayList.add(user.assetList.get(i).get(0));
        }
        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(arrayList.toString(), user.account);
        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                if (response.body() != null) {
                    ArrayList<GPSInfo> list = new ArrayList<GPSInfo>();
                    for (int i = 0; i < response.body().size(); i++) {
                        GPSInfo gpsInfo = new GPSInfo();
                        // JsonElement.toString keeps the quotes of a JSON string, so every double
                        // quote is stripped: "5" becomes 5. Numbers keep their JSON text and a
                        // JSON null becomes the text null. Each response row must have at least 23
                        // elements.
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
                        // Row i updates the TrekObj at position i, so the response rows are
                        // matched to assets by order, not by id.
                        assetTrekList.get(i).speed = gpsInfo.speed;
                        assetTrekList.get(i).positionTime = gpsInfo.positionTime;
                        list.add(gpsInfo);
                    }
                    // Replaces the cached GPS list that initTrekObjects reads by index on its next
                    // run.
                    AppDelegate.getInstance().setGpsInfoArrayList(list);
                    // Only a home screen on top is told to refresh its list; other screens do not
                    // get the new data here.
                    if (fragmentStack.size() > 0 && fragmentStack.lastElement() instanceof HomeFragment) {
                        HomeInterface homeInterface = (HomeInterface) homeFrg;
                        homeInterface.refreshList();
                    }
                }
            }

            // A failed GPS request is ignored, so the cached GPS list and current speeds stay as
            // they were.
            @Override
            public void onFailure(Throwable t) {

            }
        });

    }
}
