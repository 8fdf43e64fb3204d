/*
 * Shows the signed-in user's profile in editable fields and hands edits back to the host through
 * the FragmentInteface callbacks. onCreateView reads the current user from AppDelegate, sets up
 * the tips overlay, looks up the text fields and fills them, in that order, because filling needs
 * the looked-up fields. doWork and changePassword are called from outside: the first writes the
 * field text into the shared User object, and the second checks the password fields and stages a
 * new password on it. The host activity must implement AppInterface, which onResume uses to set up
 * the toolbar.
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.Button;

import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.Interface.FragmentInteface;
import ua.landefen.quiktrak.LaunchActivity;
import ua.landefen.quiktrak.Models.User;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class ProfileFragment extends Fragment implements FragmentInteface {
    private static final String TAG = "ProfileFragment";
    private MaterialEditText firstName, surName, email, mobile, phone, current, newPassword, confirmPassword;
    /**
     * The user read in onCreateView; doWork and changePassword write into this object, and doWork
     * passes it to setCurrentUser.
     */
    private User user;
    private View view;
    /**
     * Host activity cast in onAttach; onResume uses it to configure the toolbar and floating
     * button.
     */
    private AppInterface fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails if the host does not implement AppInterface. The rethrown exception
            // carries only the activity's toString as its message, so attaching to any other
            // activity ends here.
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Read before the fields are filled; a null user makes initFields send the app back to
        // LaunchActivity.
        user = AppDelegate.getInstance().getCurrentUser();
        initHint(view);
        // Must run before initFields, which uses the field references assigned here.
        findViews(view);
        initFields();
        return view;
    }

    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        Button okButton = (Button) view.findViewById(R.id.help_ok_button);
        // Tips show only when both the global switch and this screen's own key are on; the key
        // defaults to true. Once either is off, the overlay stays hidden.
        if (AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsProfile", true)) {
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_card_view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.profile_checkbox).setVisibility(View.VISIBLE);
        }
        // Tapping the dim background only hides the overlay and saves nothing, so the tip comes
        // back the next time the view is created.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_card_view).setVisibility(View.GONE);
                view.findViewById(R.id.profile_checkbox).setVisibility(View.GONE);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_card_view).setVisibility(View.GONE);
                view.findViewById(R.id.profile_checkbox).setVisibility(View.GONE);
                // Checkbox unselected: only this screen's tip is turned off. Selected:
                // dontShowTips is called, which the isShowTips check above reads.
                if (!view.findViewById(R.id.profile_checkbox_image).isSelected()) {
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsProfile", false).apply();
                } else {
                    AppDelegate.getInstance().dontShowTips();
                }
            }
        });
        // The checkbox state lives in the selected flag of profile_checkbox_image, which the OK
        // handler reads.
        view.findViewById(R.id.profile_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.findViewById(R.id.profile_checkbox_image).isSelected()) {
                    view.findViewById(R.id.profile_checkbox_image).setSelected(false);
                } else {
                    view.findViewById(R.id.profile_checkbox_image).setSelected(true);
                }
            }
        });
    }

    private void findViews(View view) {
        firstName = (MaterialEditText) view.findViewById(R.id.profile_name_field);
        surName = (MaterialEditText) view.findViewById(R.id.profile_surname_field);
        mobile = (MaterialEditText) view.findViewById(R.id.profile_mobile_field);
        phone = (MaterialEditText) view.findViewById(R.id.profile_phone_field);
        email = (MaterialEditText) view.findViewById(R.id.profile_email_field);
        current = (MaterialEditText) view.findViewById(R.id.profile_current_password_field);
        newPassword = (MaterialEditText) view.findViewById(R.id.profile_new_password_field);
        confirmPassword = (MaterialEditText) view.findViewById(R.id.profile_confirm_password_field);
    }

    private void initFields() {
        // Any null here, such as a missing current user, lands in the catch: the app restarts at
        // LaunchActivity and this activity finishes.
        try {
            firstName.setText(user.firstName);
            surName.setText(user.surName);
            mobile.setText(user.mobile);
            phone.setText(user.telephone);
            email.setText(user.email);
        } catch (NullPointerException e) {
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host toolbar gets this screen's title, colors and hidden
        // search back after another screen changed them.
        fragmentHolder.initFloatButton();
        fragmentHolder.setToolBarTitle(getString(R.string._profile));
        fragmentHolder.getToolbar().setBackgroundColor(getActivity().getResources().getColor(R.color.variable_elements_main_color));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.white));
        fragmentHolder.setSearchVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a soft keyboard left open by a profile field when the screen goes away.
        hideKeyboard();
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                // getCurrentFocus returns null when nothing has focus; the resulting
                // NullPointerException is swallowed, since there is nothing to hide.
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Copies all five contact fields from the views into user, empty text included, and hands the
     * object to AppDelegate. The password fields are not touched here.
     */
    @Override
    public void doWork() {
        user.firstName = firstName.getText().toString();
        user.surName = surName.getText().toString();
        user.mobile = mobile.getText().toString();
        user.telephone = phone.getText().toString();
        user.email = email.getText().toString();
        AppDelegate.getInstance().setCurrentUser(user);
    }

    @Override
    public boolean changePassword() {
        try {
            // An empty current password returns false with no toast, before the other fields are
            // checked.
            if (current.getText().toString().length() == 0) {
                return false;
            }
            if (newPassword.getText().toString().length() == 0) {
                Toast.makeText(getActivity(), R.string.new_password_is_incorrect, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (confirmPassword.getText().toString().length() == 0) {
                Toast.makeText(getActivity(), R.string.comfirm_password_is_incorrect, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!user.password.equals(current.getText().toString())) {
                Toast.makeText(getActivity(), R.string.current_password_is_incorrect, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                Toast.makeText(getActivity(), R.string.comfirm_password_is_incorrect, Toast.LENGTH_SHORT).show();
                return false;
            }
            // Stages the new password in confirmPassword; user.password stays as it was.
            user.confirmPassword = newPassword.getText().toString();
            return true;
        } catch (NullPointerException ignored) {
        }
        // Also reached when a NullPointerException, such as from a null user.password, ends the
        // checks.
        return false;
    }
}
