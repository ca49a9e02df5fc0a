/*
 * Drives the vehicle info card on the tracking map from the shared TrackingViewModel: refreshing
 * slides the card in or out, selectedVehicle starts or stops a once-per-second timer that redraws
 * the card, and statusCode spins the refresh icon while loading. Hiding the card clears the
 * selected vehicle, which in turn stops the timer and collapses the card. A redraw that finds no
 * vehicle or route sets refreshing to false, which hides the card unless the tutorial is running.
 * A tap toggles the expanded state, and a long press opens a dialog for the vehicle's route.
 */
package ua.in.citybus.tracking;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.BusMarker;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;

class VehicleInfoCard {

    /**
     * The positive pattern adds a plus sign: a delay of 3 is shown as "+3" and -2 as "-2".
     */
    private static final NumberFormat signFormat =  // Leading sign for the positive value
            new DecimalFormat("+#;-#");

    private final Context context;
    private final TrackingViewModel viewModel;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Pixels per density-independent pixel, used to turn the 80dp slide distance into pixels.
     */
    private final float density;
    private final TextView plates, route, speed, lastUpdated, schedule, delay;
    private final ImageView type, lowFloor, heading, refresh;
    private RotateAnimation spinAnimation;

    VehicleInfoCard(TrackingMapFragment fragment, View card) {

        viewModel = new ViewModelProvider(fragment).get(TrackingViewModel.class);

        density = fragment.getResources().getDisplayMetrics().density;
        context = card.getContext();

        card.setOnClickListener(this::onCardClick);
        card.setOnLongClickListener(this::onCardLongClick);

        plates = (TextView) card.findViewById(R.id.plates);
        route = (TextView) card.findViewById(R.id.route);
        type = (ImageView) card.findViewById(R.id.type);
        lowFloor = (ImageView) card.findViewById(R.id.low_floor);
        heading = (ImageView) card.findViewById(R.id.heading);
        speed = (TextView) card.findViewById(R.id.speed);
        lastUpdated = (TextView) card.findViewById(R.id.last_updated);
        schedule = (TextView) card.findViewById(R.id.schedule);
        delay = (TextView) card.findViewById(R.id.delay);
        refresh = (ImageView) card.findViewById(R.id.refresh);
        View additionalInfo = card.findViewById(R.id.additional_info);
        additionalInfo.setVisibility(View.GONE);    // Hide the additional bus info

        viewModel.refreshing.observe(fragment.getViewLifecycleOwner(),
                refreshing -> animateCardVisibility(card, refreshing));
        viewModel.selectedVehicle.observe(fragment.getViewLifecycleOwner(),
                this::onVehicleChanged);
        viewModel.statusCode.observe(fragment.getViewLifecycleOwner(), this::onStatusChanged);
    }

    private void clearSubscriptions() {
        disposables.clear();
    }

    /**
     * Built lazily once and reused: a linear half turn about the icon's centre every 500 ms,
     * repeating without end until stopRefreshAnimation drops the repeat count.
     */
    private RotateAnimation getSpinAnimation() {
        if (spinAnimation == null) {
            spinAnimation = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            spinAnimation.setRepeatMode(Animation.RESTART);
            spinAnimation.setDuration(500);
            spinAnimation.setInterpolator(new LinearInterpolator());
        }
        return spinAnimation;
    }

    //region Event handlers

    private void onCardClick(View card) {
        // The old value decides the action: going from collapsed to expanded also posts the
        // selected vehicle's position to location.
        Boolean expanded = viewModel.expanded.getValue();
        viewModel.expanded.setValue(!expanded);

        VehicleTracker vehicle = viewModel.selectedVehicle.getValue();
        if (!expanded && vehicle != null)
            viewModel.location.setValue(vehicle.getPosition());
    }

    private boolean onCardLongClick(View card) {
        VehicleTracker vehicle = viewModel.selectedVehicle.getValue();
        // Returns true even without a vehicle, so the long press is consumed and no click follows.
        if (vehicle == null)
            return true;
        Bundle bundle = BaseDialogFragment.createArguments(card);
        bundle.putLong("route_id", vehicle.getRoute().getId());
        bundle.putBoolean("show_neutral_button", true);
        DialogManager.getInstance().showDialog(70, bundle);
        return true;
    }

    private void animateCardVisibility(View card, Boolean show) {
        // No animation while the tutorial runs
        if (card != null) {
            // A hidden card moves down by 80dp, for example 160 pixels at density 2, and the move
            // takes 0 ms during the tutorial instead of 200 ms.
            card.animate()
                    .setDuration(viewModel.tutorialRunning ? 0 : 200)
                    .translationY(show ? 0f : density * 80f);
        }

        if (!show) { // Clear the selected vehicle
            // Clearing the vehicle triggers onVehicleChanged(null), which stops the timer and
            // collapses the card.
            viewModel.selectedVehicle.setValue(null);
        }
    }

    private void onVehicleChanged(VehicleTracker vehicle) {
        if (vehicle != null) {
            // The vehicle id goes to the marker registry, and 0 is passed when no vehicle is
            // selected.
            viewModel.registry.selectRoute(vehicle.getVehicleId());
            startTimer();
        }
        else {
            viewModel.registry.selectRoute(0);
            clearSubscriptions();
            viewModel.expanded.setValue(false);
        }
    }

    private void onStatusChanged(Integer code) {
        // A 200 redraws the card before falling through to stop the spin as 204 does; other codes
        // leave the animation as it is.
        switch (code) {
            case 1:     // Loading
                startRefreshAnimation();
                break;
            case 200:
                updateViews();
                // fall-through
            case 204:
                stopRefreshAnimation();
                break;
        }
    }

    private void onTick(Long tick) {
        updateViews();
    }

    //endregion

    private void startTimer() {
        clearSubscriptions();
        updateViews();
        // Ticks are moved to the main thread because onTick touches views; errors are swallowed,
        // so the timer ends silently.
        disposables.add(
                Observable.interval(1000, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onTick, throwable -> {
                    // Ignore errors
                }));
    }

    private void startRefreshAnimation() {
        // The spin starts only while the card is shown, and clearing first replaces any animation
        // already on the icon.
        if (viewModel.refreshing.getValue()) { // Card is displayed
            refresh.clearAnimation();
            // Start the spin animation for an indefinite period
            refresh.startAnimation(getSpinAnimation());
        }
    }

    private void stopRefreshAnimation() {
        Animation animation = refresh.getAnimation();
        // Setting the repeat count to 0 lets the current half turn finish instead of cutting it
        // off mid-rotation.
        if (animation != null)  // Stop in the end
            animation.setRepeatCount(0);
    }

    //region Public methods

    void stop() {
        clearSubscriptions();
        stopRefreshAnimation();
    }

    void updateViews() {
        VehicleTracker vehicle = viewModel.selectedVehicle.getValue();
        if (vehicle != null && vehicle.getRoute() != null) {
            plates.setText(vehicle.getName());
            route.setText(vehicle.getRoute().getName());
            route.setTextColor(vehicle.getRoute().getColor());
            type.setImageResource(vehicle.getRoute().getIconResId());
            type.setColorFilter(vehicle.getRoute().getColor());
            lowFloor.setVisibility(vehicle.isLowFloor() ? View.VISIBLE : View.GONE);
            schedule.setText(vehicle.getSchedule());
            delay.setText(signFormat.format(vehicle.getDelay()));
            delay.setTextColor(androidx.core.content.ContextCompat.getColor(context, vehicle.getDelay() < 0 ?
                    R.color.markerColor0 : R.color.markerColor2));
            // The arrow is rotated relative to the map: a heading of 90 on a map turned to 30
            // gives 60 degrees.
            float angle = vehicle.getHeading() - BusMarker.getMapBearing();
            heading.animate().rotation(angle).setDuration(200);
            speed.setText(vehicle.hasSpeed() ?
                    String.valueOf(vehicle.getSpeed()) :
                    speed.getContext().getString(R.string.tracking_info_no_speed));

            // Age of the last position in milliseconds: above 599999 (over ten minutes) the
            // infinity text is shown, above 179999 whole minutes are shown (250000 gives 4), and
            // otherwise whole seconds (45000 gives 45).
            long diff = MapUtils.currentTimeMillis() - vehicle.getAdjustedTime();
            String diffText;
            if (diff > 599999) {  // > 10 min
                diffText = context.getString(R.string.tracking_info_infinity);
            } else if (diff > 179999) {     // > 3 min
                diffText = String.format(
                        context.getString(R.string.tracking_time_formatter_min), diff / 60000);
            } else {
                diffText = String.valueOf(diff / 1000);
            }
            lastUpdated.setText(diffText);

            int color = R.color.green;
            // The colour steps by age: up to 20000 ms green, up to 40000 orange, and red above
            // that; 30000 gives orange.
            if (diff > 20000) {
                color = R.color.orange;
            }
            if (diff > 40000) {
                color = R.color.red;
            }
            color = androidx.core.content.ContextCompat.getColor(context, color);

            refresh.setColorFilter(color);
            lastUpdated.setTextColor(color);
        } else if (!viewModel.tutorialRunning) {
            // With no vehicle or route, the card hides itself by clearing refreshing, except while
            // the tutorial is running.
            viewModel.refreshing.setValue(false);
        }
    }

    //endregion
}
