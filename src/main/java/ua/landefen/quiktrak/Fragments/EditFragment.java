/*
 * Shows the current tracked asset's details in editable fields and sends the edited values to the
 * server. onAttach keeps the host activity as AppInterface. onCreateView inflates the layout,
 * binds the fields and sets up the help overlay. onResume reloads trekObj from AppDelegate and
 * fills the fields, so they are refreshed every time the screen returns. doWork, called by the
 * host through EditInterface, posts the field values; on success it copies them into trekObj,
 * stores it back in AppDelegate and navigates back through the host.
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.Button;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.Interface.EditInterface;
import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.Network.NetworkConsts;
import ua.landefen.quiktrak.Network.ServiceApi;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class EditFragment extends Fragment implements EditInterface {

    /**
     * Host activity set in onAttach; used to navigate back after a successful save.
     */
    private AppInterface fragmentHolder;

    /**
     * Root view kept in a field so the asynchronous network callbacks can find the snackbar
     * anchor.
     */
    private View view;

    private TextView imeiTv;
    private TextView installer;

    private MaterialEditText nameField;
    private MaterialEditText unitField;
    private MaterialEditText mileageField;
    private MaterialEditText runtimeField;
    private MaterialEditText makeField;
    private MaterialEditText colorField;
    private MaterialEditText modelField;
    private MaterialEditText yearField;

    /**
     * Set only in onResume, so initData and updateAssetInfo depend on onResume having run first;
     * before that it is null.
     */
    private TrekObj trekObj;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHolder = (AppInterface)activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's description, so a host that does not implement
            // AppInterface fails at attach time rather than later.
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_edit, container, false);
        findViews(view);
        initHint(view);
        return view;
    }

    /**
     * Field mapping is attr1 to make, attr2 to model, attr3 to color and attr4 to year;
     * updateAssetInfo writes them back in the same mapping.
     */
    private void initData(){
        nameField.setText(trekObj.name);
        unitField.setText(trekObj.speedUnit);
        mileageField.setText(trekObj.initMileage);
        runtimeField.setText(trekObj.initAccHours);
        makeField.setText(trekObj.attr1);
        modelField.setText(trekObj.attr2);
        colorField.setText(trekObj.attr3);
        yearField.setText(trekObj.attr4);

        imeiTv.setText(trekObj.imei);
        // The product name is shown in parentheses, e.g. "X" becomes "(X)".
        installer.setText(String.format("(%s)",trekObj.prdtName));
    }

    /**
     * The overlay is made visible only when both the global tips flag and the per-screen
     * "showTipsEdit" preference (default true) allow it; otherwise the views keep the visibility
     * set in the layout.
     */
    private void initHint(final View view){
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        Button okButton = (Button) view.findViewById(R.id.help_ok_button);
        if(AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsEdit", true)){
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_ok_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.asset_checkbox).setVisibility(View.VISIBLE);
        }

        // Tapping the background hides the overlay for now without storing anything, so it appears
        // again the next time the view is created.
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

                // A selected checkbox turns off all tips through AppDelegate; otherwise only this
                // screen's tip is suppressed by storing "showTipsEdit" as false.
                if(view.findViewById(R.id.asset_checkbox_image).isSelected()){
                    AppDelegate.getInstance().dontShowTips();
                }else {
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsEdit", false).apply();
                }
            }
        });

        // Toggles the selected state of the checkbox image, which the OK handler reads as the
        // "don't show tips again" choice.
        view.findViewById(R.id.asset_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(view.findViewById(R.id.asset_checkbox_image).isSelected()){
                    view.findViewById(R.id.asset_checkbox_image).setSelected(false);
                }else {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(true);
                }
            }
        });
    }

    private void findViews(View view){
        imeiTv = (TextView) view.findViewById(R.id.edit_imei_tv);
        installer = (TextView) view.findViewById(R.id.edit_installer);
        nameField = (MaterialEditText) view.findViewById(R.id.edit_name_field);
        unitField = (MaterialEditText) view.findViewById(R.id.edit_unit_field);
        mileageField = (MaterialEditText) view.findViewById(R.id.edit_mileage_field);
        runtimeField = (MaterialEditText) view.findViewById(R.id.edit_runtime_field);
        makeField = (MaterialEditText) view.findViewById(R.id.edit_make_field);
        colorField = (MaterialEditText) view.findViewById(R.id.edit_color_field);
        modelField = (MaterialEditText) view.findViewById(R.id.edit_model_field);
        yearField = (MaterialEditText) view.findViewById(R.id.edit_year_field);
    }

    @Override
    public void doWork(){

        updateAssetInfo();
    }

    /**
     * Builds a new Retrofit client on every save, using Gson to parse the response into a TrekObj.
     */
    private void updateAssetInfo(){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetworkConsts.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        User user = AppDelegate.getInstance().getCurrentUser();
        // Arguments are positional and must follow ServiceApi.updateAssetInfo's parameter order;
        // note make, model, color, year order and the two fixed empty strings.
        Call<TrekObj> call = serviceApi.updateAssetInfo(trekObj.id, user.code, nameField.getText().toString(),
                unitField.getText().toString(), mileageField.getText().toString(), runtimeField.getText().toString(),
                "", makeField.getText().toString(), modelField.getText().toString(), colorField.getText().toString(),
                yearField.getText().toString(), "");
        call.enqueue(new Callback<TrekObj>() {
            @Override
            public void onResponse(Response<TrekObj> response) {
                // Success is judged only by a non-null body; the returned object is not used, and
                // trekObj is updated from the field values instead.
                if(response.body() != null){
                    Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.update_asset, Snackbar.LENGTH_LONG).show();

                    trekObj.name = nameField.getText().toString();
                    trekObj.speedUnit = unitField.getText().toString();
                    trekObj.initMileage = mileageField.getText().toString();
                    trekObj.initAccHours = runtimeField.getText().toString();
                    trekObj.attr1 = makeField.getText().toString();
                    trekObj.attr2 = modelField.getText().toString();
                    trekObj.attr3 = colorField.getText().toString();
                    trekObj.attr4 = yearField.getText().toString();

                    AppDelegate.getInstance().setCurrentTrakObj(trekObj);
                    // Also renames the current GPSInfo so other screens show the new name without
                    // waiting for a refresh.
                    AppDelegate.getInstance().getCurrentGPSInfo().name = trekObj.name;
                    // The callback can arrive after the fragment has been detached, so navigation
                    // happens only while an activity is still attached.
                    if(getActivity() != null){
                        fragmentHolder.onBackPressed();
                    }
                } else {
                    Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.fail_update_asset, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure shows the same message as an empty body, and the typed values
                // stay in the fields for another try.
                Snackbar.make(view.findViewById(R.id.snackbarPosition), R.string.fail_update_asset, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * getCurrentFocus can return null when no view has focus; the resulting NullPointerException
     * is swallowed so onPause completes.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }catch (NullPointerException ignored){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here picks up the asset that the list screen stored with setCurrentTrakObj
        // before opening this one.
        trekObj = AppDelegate.getInstance().getCurrentTrakObj();
        initData();
    }
}
