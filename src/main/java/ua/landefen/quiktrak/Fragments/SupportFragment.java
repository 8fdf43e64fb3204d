/*
 * Shows the fixed support layout. Each time the screen comes to the front, it resets the host
 * activity's shared chrome: it hides the round button, sets the toolbar's title and colours, and
 * hides search. The host must implement AppInterface, because onAttach casts the activity to it
 * and onResume uses that reference.
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.R;

/**
 * {@link Fragment} The support screen: how to reach support.
 */
public class SupportFragment extends Fragment {
    private AppInterface fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException if the activity does not implement AppInterface.
        fragmentHolder = (AppInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_support, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The chrome is set in onResume rather than onCreateView, so it is applied again when the
        // user returns from another screen that changed it.
        fragmentHolder.getFloatButton().hide();
        fragmentHolder.setToolBarTitle(getString(R.string.support));
        fragmentHolder.getToolbar().setBackgroundColor(getActivity().getResources().getColor(R.color.variable_elements_main_color));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.white));
        fragmentHolder.setSearchVisibility(View.INVISIBLE);
    }
}
