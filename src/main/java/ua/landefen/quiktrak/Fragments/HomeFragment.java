/*
 * Lists the user's assets with their GPS info and periodically asks the host to refresh user data.
 * onCreateView builds an AssetAdapter from the host's asset list and AppDelegate's GPSInfo list,
 * wires item clicks and creates the timer. onResume configures the host's toolbar and starts the
 * timer, and onPause cancels it. refreshList, called through HomeInterface, reloads the adapter
 * and reapplies the current search text.
 */
package ua.landefen.quiktrak.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ua.landefen.quiktrak.Adapters.AssetAdapter;
import ua.landefen.quiktrak.Interface.AppInterface;
import ua.landefen.quiktrak.Interface.HomeInterface;
import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Models.TrekObj;
import ua.landefen.quiktrak.R;
import ua.landefen.quiktrak.Tools.AppDelegate;

public class HomeFragment extends Fragment implements HomeInterface {

    private static final String TAG = "HomeFragment";

    private AppInterface fragmentHolder;

    private AssetAdapter adapter;
    private ListView assetList;

    private ArrayList<GPSInfo> gpsInfos;

    /**
     * Lets the timer skip its first tick, which arrives as soon as it starts, so refreshUser first
     * runs one interval (25 s) later.
     */
    private boolean firstStart;

    private CountDownTimer countDownTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHolder = (AppInterface)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        findViews(view);
        gpsInfos = AppDelegate.getInstance().getGpsInfoArrayList();
        adapter = new AssetAdapter(getActivity(), fragmentHolder.getAssetTrekList() , gpsInfos);
        assetList.setAdapter(adapter);
        assetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gpsInfos = AppDelegate.getInstance().getGpsInfoArrayList();
                AppDelegate.getInstance().setCurrentTrakObj((TrekObj) adapter.getItem(position));
                // The index comes from the clicked asset's position in the host's full list, not
                // the adapter position, because the adapter may be filtered; gpsInfos is read as a
                // list parallel to that full list.
                GPSInfo gpsInfo = gpsInfos.get(fragmentHolder.getAssetTrekList().indexOf(adapter.getItem(position)));
                // Name and icon are copied from the asset into its GPSInfo before it is handed to
                // the host.
                gpsInfo.name = ((TrekObj) adapter.getItem(position)).name;
                gpsInfo.icon = ((TrekObj) adapter.getItem(position)).icon;
                fragmentHolder.onAssetItemClick(gpsInfo);
            }
        });
        // Reset so the tick fired when the timer starts does not trigger a refresh.
        firstStart = false;
        countdown();
        return view;
    }

    private void findViews(View view){
        assetList = (ListView) view.findViewById(R.id.home_asset_list);
        assetList.setDividerHeight(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentHolder.getFloatButton().hide();
        fragmentHolder.getToolbarLeftButton().setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
        fragmentHolder.getToolbar().setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        fragmentHolder.setToolBarArrow(false);
        fragmentHolder.setDrawerSwipe(true);
        fragmentHolder.setSearchVisibility(View.VISIBLE);
        fragmentHolder.setToolBarTitle(getResources().getString(R.string.my_asset));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.blue));
        firstStart = false;
        // The timer was created by countdown() in onCreateView, which has to run before this call.
        countDownTimer.start();
    }

    public void countdown() {
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        // 1,100,000 ms total at 25,000 ms per tick gives 44 ticks; onFinish restarts it, so
        // refreshes repeat every 25 s while the fragment is resumed.
        countDownTimer = new CountDownTimer(1100000, 25000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks can still arrive after detach, so the host is used only while an activity
                // is attached.
                if(getActivity() != null){
                    if(firstStart) {
                        fragmentHolder.refreshUser();
                    }else {
                        firstStart = true;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Restarting here leaves firstStart true, so refreshes continue without a skipped
                // tick.
                countDownTimer.start();
            }
        };
    }

    @Override
    public void refreshList(){
        adapter.setAllAssetTrekList(fragmentHolder.getAssetTrekList());
        // Reapplying the filter with the toolbar's search text keeps the user's current search
        // after the data changes.
        adapter.getFilter().filter(fragmentHolder.getToolBarSearch().getText().toString());
        adapter.notifyDataSetChanged();
        Log.d(TAG, "refresh list");
    }

    @Override
    public AssetAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops background refreshes while the list is not visible; onResume starts the timer
        // again.
        countDownTimer.cancel();
    }
}
