/*
 * Declares what a host screen offers its fragments: toolbar, drawer, search field and
 * floating-button control, navigation to tracking, playback and editing, and access to the shared
 * asset list.
 */
package ua.landefen.quiktrak.Interface;

import android.app.Fragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import ua.landefen.quiktrak.Models.GPSInfo;
import ua.landefen.quiktrak.Models.TrekObj;

public interface AppInterface {
    FloatingActionButton getFloatButton();

    void initFloatButton();

    void onTrackClick();

    void onPlayBackClick(Fragment fragment);

    void onPlayBackClickDateSelecter();

    void onEditClick();

    void refreshUser();

    void setToolBarArrow(boolean isArrow);

    void setDrawerSwipe(boolean isUnLocked);

    void setToolBarTitle(String title);

    void setToolBarTitleColor(int color);

    void setCheckFabPlayBack(boolean isUndo);

    ArrayList<TrekObj> getAssetTrekList();

    void onAssetItemClick(GPSInfo gpsInfo);

    Toolbar getToolbar();

    ImageView getToolbarLeftButton();

    /**
     * The signature matches Activity.onBackPressed, so an implementing Activity satisfies this
     * with the method it already has.
     */
    void onBackPressed();

    void setSearchVisibility(int visibility);

    EditText getToolBarSearch();
}
