/*
 * Shows the detail page for the city chosen on the list and lets the user download, upgrade, open
 * or clear its data. It reads selectedCity and autoDownload from the activity-scoped
 * CitiesViewModel, fills in the city's header, and observes storedDbVersion through a
 * DbStateObserver that calls updateState. updateState sets every button, panel and badge from the
 * stored version and the view model's download and upgrade states. Clicks call the view model,
 * whose callbacks change those states and storedDbVersion, which redraws the page. With
 * autoDownload set, onViewCreated starts the next step itself, and destroying the fragment cancels
 * any running download or upgrade.
 */
package ua.in.citybus.cities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.dialog.ClearCityDialog;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;

public class CityItemFragment extends BaseFragment {

    private CitiesViewModel viewModel;

    @Override
    public int getPageIndex() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so selectedCity, autoDownload and storedDbVersion set by
        // CitiesFragment.openCityItem are visible here.
        viewModel = new ViewModelProvider(getActivity()).get(CitiesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cities_item, container, false);
    }

    /**
     * Both cancel methods act only while their work is running, so calling both is harmless. Each
     * also clears autoDownload.
     */
    @Override
    public void onDestroy() {
        viewModel.cancelDownload();
        viewModel.cancelUpgrade();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel.pageTitle.setValue(R.string.cities_item_title);
        viewModel.showBackButton.setValue(true);
        final City city = viewModel.selectedCity;
        // With no selected city there is nothing to show, so the activity goes back to page 1, the
        // list.
        if (city == null) {
            ((CitiesActivity) getActivity()).showPage(1);
            return;
        }

        AppConfig.logScreenView(getContext(), "cities_item");

        ImageView logo = view.findViewById(R.id.logo);
        TextView name = view.findViewById(R.id.name);
        TextView region = view.findViewById(R.id.region);
        LinearLayout vehicleTypes = view.findViewById(R.id.vehicle_types);
        LinearLayout dbInfo = view.findViewById(R.id.db_info);
        LinearLayout dbLoading = view.findViewById(R.id.db_loading);
        TextView dbVersionCurrent = view.findViewById(R.id.db_version_current);
        TextView dbNotLoaded = view.findViewById(R.id.db_not_loaded);
        ImageView statusOk = view.findViewById(R.id.status_ok);
        ImageView statusUpgrade = view.findViewById(R.id.status_upgrade);

        ImageView delete = view.findViewById(R.id.delete);
        Button buttonUpgrade = view.findViewById(R.id.button_upgrade);
        Button buttonOpen = view.findViewById(R.id.button_open);
        Button buttonStart = view.findViewById(R.id.button_start);
        Button buttonCancel = view.findViewById(R.id.button_cancel);
        ProgressBar progressBar = view.findViewById(R.id.progress);

        buttonCancel.setOnClickListener(this::onCancelClick);
        buttonStart.setOnClickListener(this::onStartClick);
        buttonUpgrade.setOnClickListener(this::onUpgradeClick);
        // Open uses the city captured here, not whatever selectedCity is later.
        buttonOpen.setOnClickListener(v -> onOpenClick(city, v));
        delete.setOnClickListener(this::onDeleteClick);

        Glide.with(getContext())
                .load(city.getLogoUrl())
                .placeholder(R.drawable.city_placeholder)
                .into(logo);
        name.setText(city.getName());
        region.setText(city.getRegion());

        if (vehicleTypes != null) {
            ArrayList<Integer> vt = city.getAvailabilities();
            for (int i = 0; i < vehicleTypes.getChildCount(); i++) {
                ImageView iv = (ImageView) vehicleTypes.getChildAt(i);
                // Entry 0 of getAvailabilities is skipped: child i shows entry i + 1, so a list of
                // size n fills at most n - 1 icons. For example, [x, 3, 0] gives child 0 green and
                // hides every other child. Type 0 hides the icon.
                if (i < vt.size() - 1) {
                    int type = vt.get(i + 1);
                    iv.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
                    iv.setBackgroundResource(type == 3 ? R.drawable.bg_rounded_green
                            : (type == 2 ? R.drawable.bg_rounded_orange : R.drawable.bg_rounded_gray));
                } else {
                    iv.setVisibility(View.GONE);
                }
            }
        }

        // The -1 reset value, or any negative value, makes the bar indeterminate.
        viewModel.downloadProgress.observe(getViewLifecycleOwner(), percent -> {
            progressBar.setIndeterminate(percent < 0);
            progressBar.setProgress(percent);
        });

        // storedDbVersion holds the stored database version. Every new value or refresh re-runs
        // updateState with it as dbVersion.
        viewModel.storedDbVersion.observe(getViewLifecycleOwner(),
                new DbStateObserver(this, city, buttonOpen, buttonUpgrade, buttonStart, buttonCancel,
                        dbLoading, dbNotLoaded, dbInfo, dbVersionCurrent, statusOk, statusUpgrade));

        // Auto flow: with nothing stored, a download starts after 2500 ms; an up-to-date city
        // opens at once; otherwise an update check runs only if AppSettings allows updates.
        // storedDbVersion was set by openCityItem before this page opened.
        if (viewModel.autoDownload) {
            if (viewModel.storedDbVersion.getValue() == 0L) {
                viewModel.startDownload(2500);
            } else if (city.isDbUpToDate()) {
                viewModel.openCity(city);
            } else if (AppSettings.isUpdateAllowed(CityBusApplication.getInstance())) {
                viewModel.checkForUpdates();
            }
        }
    }

    /**
     * Each 404 is shown once as a toast, then reset to 0, and autoDownload is cleared so the
     * manual buttons come back for a retry.
     */
    public void updateState(City city, Button buttonOpen, Button buttonUpgrade, Button buttonStart, Button buttonCancel,
                           LinearLayout dbLoading, TextView dbNotLoaded, LinearLayout dbInfo, TextView dbVersionCurrent,
                           ImageView statusOk, ImageView statusUpgrade, Long dbVersion) {

        if (viewModel.downloadState == 404) {
            MapUtils.showToast(getContext(), getString(R.string.cities_error_download), Toast.LENGTH_LONG);
            viewModel.downloadState = 0;
            viewModel.autoDownload = false;
        }
        if (viewModel.upgradeState == 404) {
            MapUtils.showToast(getContext(), getString(R.string.cities_error_upgrade), Toast.LENGTH_LONG);
            viewModel.upgradeState = 0;
            viewModel.autoDownload = false;
        }

        final boolean isDbLoading = viewModel.downloadState == 1 || viewModel.upgradeState == 1;
        final boolean autoUpdateAllowed = AppSettings.isUpdateAllowed(getContext());
        final boolean isDbUpToDate = city.isDbUpToDate();
        // Example: stored version 5, nothing running and autoDownload false shows Open. In an auto
        // flow with updates allowed it stays hidden, because the page is about to open or update
        // on its own.
        final boolean hideOpen = !(dbVersion > 0
                && (!viewModel.autoDownload || !autoUpdateAllowed)
                && !isDbLoading);
        // Upgrade is shown when data is stored but out of date, hidden in an allowed auto flow,
        // and disabled while an upgrade runs.
        final boolean hideUpgrade = !(dbVersion != 0
                && !isDbUpToDate
                && (!viewModel.autoDownload || !autoUpdateAllowed));
        // Start is shown only when nothing is stored, the flow is manual, and no download is
        // running.
        final boolean hideStart = !(dbVersion == 0
                && !viewModel.autoDownload
                && viewModel.downloadState != 1);

        buttonOpen.setVisibility(hideOpen ? View.GONE : View.VISIBLE);
        buttonUpgrade.setVisibility(hideUpgrade ? View.GONE : View.VISIBLE);
        buttonUpgrade.setEnabled(viewModel.upgradeState != 1);
        buttonStart.setVisibility(hideStart ? View.GONE : View.VISIBLE);
        buttonCancel.setVisibility(viewModel.downloadState == 1 ? View.VISIBLE : View.GONE);

        dbLoading.setVisibility(isDbLoading ? View.VISIBLE : View.GONE);
        dbNotLoaded.setVisibility(!isDbLoading && dbVersion == 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the space the info panel takes up.
        dbInfo.setVisibility(!isDbLoading && dbVersion > 0 ? View.VISIBLE : View.INVISIBLE);

        // The version is read again from AppSettings rather than taken from dbVersion, and is
        // multiplied by 1000 to turn it from seconds into the milliseconds formatDate takes.
        String version = MapUtils.formatDate("dd.MM.yyyy", AppSettings.getDbCurrentVersion(city.getId()) * 1000L);
        dbVersionCurrent.setText(String.format(getString(R.string.cities_db_version_from), version));

        // The badges follow isDbUpToDate, so exactly one of the two is visible.
        statusOk.setVisibility(isDbUpToDate ? View.VISIBLE : View.GONE);
        statusUpgrade.setVisibility(isDbUpToDate ? View.GONE : View.VISIBLE);
    }

    private void onCancelClick(View v) {
        viewModel.cancelDownload();
    }

    private void onStartClick(View v) {
        viewModel.startDownload(0);
    }

    private void onUpgradeClick(View v) {
        viewModel.checkForUpdates();
    }

    private void onOpenClick(City city, View view) {
        viewModel.openCity(city);
    }

    private void onDeleteClick(View view) {
        if (!isAdded()) {
            return;
        }
        final ClearCityDialog clearDialog = new ClearCityDialog();
        // The dialog's arguments are built from the tapped view.
        final Bundle args = BaseDialogFragment.createArguments(view);
        clearDialog.setArguments(args);
        clearDialog.show(getParentFragmentManager(), "city_clear_confirm_dialog");
    }
}
