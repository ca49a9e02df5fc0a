/*
 * Drives the status icon on the tracking map from a set of numeric statuses kept in the shared
 * TrackingViewModel, where the highest active number decides the icon and the dialog shown on tap.
 * Statuses are switched on and off from three sources: the view model's visible flag (status 6),
 * the loading status code (warning 4 and error 5), and configuration change events from the event
 * bus (app update 0 and city data update 1). After each change iconState is reposted so that
 * updateIcon redraws from the current set, and the icon pulses while any status is active. The
 * constructor needs the fragment's view to exist, and stopListening must be called to unregister
 * from the event bus.
 */
package ua.in.citybus.tracking;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;

/**
 * Status icon of the TrackingMapFragment. <p/>
 * This controller manages the icon's visibility and the status dialogs.
 */
public class StatusController {

    private final TrackingMapFragment fragment;
    private final TrackingViewModel viewModel;
    private final ImageView statusIcon;
    private AnimatorSet pulseAnimator;

    StatusController(TrackingMapFragment fragment, View statusBar) {

        this.fragment = fragment;
        // Scoped to the fragment, so this is the same instance that VehicleInfoCard obtains for
        // this fragment.
        this.viewModel = new ViewModelProvider(fragment).get(TrackingViewModel.class);

        View progress = statusBar.findViewById(R.id.progress);
        statusIcon = (ImageView) statusBar.findViewById(R.id.status);

        statusIcon.setOnClickListener(this::onStatusClick);
        pulseAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                fragment.getContext(), R.animator.pulse);
        pulseAnimator.setTarget(statusIcon);

        // Observers are tied to the view lifecycle, so they stop when the fragment's view is
        // destroyed, and calling getViewLifecycleOwner before the view exists throws.
        viewModel.visible.observe(fragment.getViewLifecycleOwner(), this::onUpdateFlagChanged);
        viewModel.iconState.observe(fragment.getViewLifecycleOwner(), this::updateIcon);
        viewModel.statusCode.observe(fragment.getViewLifecycleOwner(),
                code -> onStateChanged(progress, code));

        EventBus.getDefault().register(this);
    }

    /**
     * Warning 4 gets a warning icon, 5 and 6 share the error icon, 0 and 1 get their own icons,
     * and every other value, including -1 for no status, falls back to the info icon.
     */
    private int iconForStatus(int status) {
        switch (status) {
            case 0:
                return R.drawable.ic_new_releases;
            case 4:
                return R.drawable.ic_warning;
            case 5: // Fallthrough
            case 6:
                return R.drawable.ic_error;
            case 1:
                return R.drawable.ic_update;
            case 2:
            case 3:
            case 7:
            default:
                return R.drawable.ic_info;
        }
    }

    private int currentStatus() {
        // TreeSet keeps statuses sorted, so last returns the highest active number: with {1, 4}
        // active, 4 wins and the warning icon and dialog are shown.
        return viewModel.activeStatuses.isEmpty() ? -1 : viewModel.activeStatuses.last();
    }

    //region User events

    private void onStatusClick(View view) {

        int resTitle, resMessage;
        int status = currentStatus();

        switch (status) {
            case 0:     // App update available
                resTitle = R.string.tracking_status_update;
                resMessage = R.string.tracking_status_update_text;
                break;
            case 1:     // City DB update available
                resTitle = R.string.tracking_status_db_update_available;
                resMessage = R.string.tracking_status_db_update_available_text;
                break;
            case 2:
                resTitle = R.string.tracking_status_no_ads;
                resMessage = R.string.tracking_status_no_ads_text;
                break;
            case 3:
                resTitle = R.string.tracking_status_too_much_routes_selected;
                resMessage = R.string.tracking_status_too_much_routes_selected_text;
                break;
            case 4:
                resTitle = R.string.tracking_status_warning;
                resMessage = R.string.tracking_status_warning_text;
                break;
            case 5:
                // Fallthrough
            case 6:
                resTitle = R.string.tracking_status_error;
                resMessage = R.string.tracking_status_error_text;
                break;
            case 7:
                resTitle = R.string.tracking_status_no_routes_selected;
                resMessage = R.string.tracking_status_no_routes_selected_text;
                break;
            // Reached with -1 when no status is active; the app update texts are reused.
            default:
                resTitle = R.string.tracking_status_update;
                resMessage = R.string.tracking_status_update_text;
        }

        Bundle bundle = BaseDialogFragment.createArguments(view);
        bundle.putInt("resource_icon", iconForStatus(status));
        bundle.putInt("resource_title", resTitle);
        bundle.putInt("resource_message", resMessage);

        // Only the app update status adds a store button, with its address built from this app's
        // package name.
        if (status == 0) {
            bundle.putBoolean("play_button", true);
            bundle.putString("button_name",
                    view.getContext().getResources().getString(R.string.dialog_button_update));
            bundle.putString("button_url", "https://play.google.com/store/apps/details?id=" +
                    fragment.getContext().getPackageName());
        }

        if (status == 1) {
            bundle.putString("button_name",
                    view.getContext().getResources().getString(R.string.dialog_button_update));
            bundle.putString("button_url", null);
        }

        if (status == 4) {
            bundle.putString("button_name",
                    view.getContext().getResources().getString(R.string.dialog_button_details));
            bundle.putString("button_url", "http://transit-info.example/ua/faq/#tracking");
        }
        DialogManager.getInstance().showDialog(40, bundle);
    }

    //endregion

    //region Private helpers

    private void onUpdateFlagChanged(Boolean updateAvailable) {
        // Status 6 follows the visible flag; because it sits near the top of the order, once set
        // it outranks every status except 7.
        viewModel.setStatus(6, updateAvailable);
        viewModel.iconState.repost();
    }

    /**
     * The passed value is ignored; the icon is derived from the status set and is hidden when the
     * set is empty.
     */
    private void updateIcon(Integer status) {
        statusIcon.setVisibility(hasStatuses() ? View.VISIBLE : View.GONE);
        statusIcon.setImageResource(iconForStatus(currentStatus()));
    }

    private void onStateChanged(View progress, Integer code) {
        // Code 1 leaves warning and error as they were, 200 clears both, 204 swaps the error for
        // the warning, and any other code swaps the warning for the error.
        switch (code) {
            case 1:     // Loading
                break;
            case 200:
                viewModel.setStatus(5, false);
                viewModel.setStatus(4, false);
                break;
            case 204:   // No vehicles: warning
                viewModel.setStatus(5, false);
                viewModel.setStatus(4, true);
                break;
            default:    // Request failed: error
                viewModel.setStatus(4, false);
                viewModel.setStatus(5, true);
        }

        viewModel.iconState.repost();
        boolean hasUpdates = hasStatuses();
        if (hasUpdates) {
            // The check keeps a pulse that is already running from restarting on every status
            // update; end() jumps the animation to its final values.
            if (!pulseAnimator.isRunning())
                pulseAnimator.start();
        } else {
            pulseAnimator.end();
        }

        if (progress != null) {
            // The spinner shows only while loading (code 1) and no status is active; any other
            // code hides it.
            progress.setVisibility(
                    code != 1 || hasUpdates ? View.GONE : View.VISIBLE);
        }
    }

    private boolean hasStatuses() {
        return !viewModel.activeStatuses.isEmpty();
    }

    //endregion

    //region Public helpers

    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    //endregion

    //region Event bus subscribers

    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent configChangedEvent) {

        long newestVersion = AppConfig.getNewestVersionCode();
        String newestVersionName = AppConfig.getNewestVersionName();
        // Both conditions must hold: the newest version code must exceed the fixed code here, and
        // its name must differ from the fixed name.
        boolean updateAvailable =
                newestVersion > 2332L &&
                        !newestVersionName.equals("2.3.3");
        viewModel.setStatus(0, updateAvailable);

        long dbVersion = AppSettings.getCityDbVersion();
        long serverVersion = CityBusApplication.getCurrentCity().getDbVersion();
        // A stored database version of 5 against a server version of 6 turns the city data update
        // status on; equal versions turn it off.
        viewModel.setStatus(1, dbVersion < serverVersion);

        viewModel.iconState.repost();
    }

    //endregion
}
