/*
 * LiveData observer for one city's stored data version. It holds that page's buttons, panels,
 * labels and status icons. On every emitted value it passes all of them, with the new version, to
 * CityItemFragment.updateState, which does all the drawing. It has no logic of its own, so what
 * the page shows for each version can be changed only in updateState.
 */
package ua.in.citybus.cities;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import ua.in.citybus.model.City;

/**
 * Redraws the city page whenever the stored data version is set or refreshed.
 */
class DbStateObserver implements Observer<Long> {
    /**
     * Only updateState is called on this fragment. The views below are the ones captured at
     * construction, so the observer has to be created against the view that is currently shown.
     */
    private final CityItemFragment fragment;
    private final City city;
    private final Button buttonOpen, buttonUpgrade, buttonStart, buttonCancel;
    private final LinearLayout dbLoading, dbInfo;
    private final TextView dbNotLoaded, dbVersionCurrent;
    private final ImageView statusOk, statusUpgrade;

    DbStateObserver(CityItemFragment fragment, City city, Button buttonOpen, Button buttonUpgrade,
                    Button buttonStart, Button buttonCancel, LinearLayout dbLoading, TextView dbNotLoaded,
                    LinearLayout dbInfo, TextView dbVersionCurrent, ImageView statusOk, ImageView statusUpgrade) {
        this.fragment = fragment;
        this.city = city;
        this.buttonOpen = buttonOpen;
        this.buttonUpgrade = buttonUpgrade;
        this.buttonStart = buttonStart;
        this.buttonCancel = buttonCancel;
        this.dbLoading = dbLoading;
        this.dbNotLoaded = dbNotLoaded;
        this.dbInfo = dbInfo;
        this.dbVersionCurrent = dbVersionCurrent;
        this.statusOk = statusOk;
        this.statusUpgrade = statusUpgrade;
    }

    @Override
    public void onChanged(Long dbVersion) {
        // The version is passed on as received, null included; updateState decides what each value
        // means for the buttons and panels.
        fragment.updateState(city, buttonOpen, buttonUpgrade, buttonStart, buttonCancel, dbLoading,
                dbNotLoaded, dbInfo, dbVersionCurrent, statusOk, statusUpgrade, dbVersion);
    }
}
