/*
 * Shows one stop with the routes arriving there, sorted by minutes, and lets the user refresh the
 * list, mark the stop as a favourite and open a route's details. onCreate loads the stop and its
 * favourite record from the data manager. onCreateView wires the list and observes the view
 * model's busyState, and onStart and onStop select the stop and clear the view model's state. Each
 * state value drives the spinning status icon, and a success value pulls the view model's
 * stopItems into the adapter through a DiffUtil pass. Tapping the stop name returns to the stops
 * screen or opens the map at the stop.
 */
package ua.in.citybus.fragments;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Stop;
import ua.in.citybus.networking.StopsSmartUpdaterImpl;
import ua.in.citybus.networking.StopViewModel;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.views.GridDividerDecoration;

public class StopsSmartFragment extends BaseFragment {

    private Stop stop;
    /**
     * Non-null exactly when the stop is marked favourite; toggleFavourite needs its id to delete
     * the stored record.
     */
    private FavStop favStop;
    private ImageView statusIcon;
    private SwipeRefreshLayout refreshLayout;
    private StopsSmartAdapter adapter;
    private View emptyView;
    private StopViewModel viewModel;

    /**
     * refreshLayout stays null when onCreateView returned early for a missing stop, hence the null
     * check.
     */
    private void stopRefreshAnimation() {
        // let the current rotation finish without repeating
        Animation anim = statusIcon.getAnimation();
        if (null != anim)
            anim.setRepeatCount(0);

        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

    /**
     * When opened from the stops screen this simply pops back to it. From anywhere else it pushes
     * a StopsMapFragment at the stop's position onto the back stack, so Back returns here.
     */
    private void navigateBack(View view) {
        String parentTag = getArguments().getString("parent_tag");

        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        if (parentTag != null && parentTag.equals("stops_fragment")) {
            activity.onBackPressed();
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Committing a transaction after the state is saved throws IllegalStateException, so the
        // navigation is skipped instead.
        if (fragmentManager == null || fragmentManager.isStateSaved())
            return;

        Fragment fragment = new StopsMapFragment();
        Bundle args = new Bundle();
        args.putLong("stop_id", stop.getId());
        args.putParcelable("position", stop.getPosition());
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, "stops_fragment")
                .addToBackStack("stops_fragment");

        fragmentTransaction.commit();
    }

    /**
     * Swipes during a running load are ignored; otherwise the view model is cleared before the
     * stop is selected again.
     */
    private void refreshRoutes() {
        if (!viewModel.isBusy()) {
            viewModel.clearState();
            viewModel.selectStop(stop);
        }
    }

    /**
     * Updates storage, analytics, the Stop flag and the button icon together. Removal must read
     * favStop's id before the field is set to null.
     */
    private void toggleFavourite(View view) {
        int messageResId;

        if (stop.isFavourite()) {
            CityBusApplication.getDataManager().removeFavStopById(favStop.getId());
            logFavouriteEvent("stops_delete", stop.getName());
            favStop = null;
            stop.setFavourite(false);
            ((ImageView) view).setImageResource(R.drawable.ic_fav_add);
            messageResId = R.string.fav_removed;
        } else {
            favStop = new FavStop(stop.getName(), stop.getId());
            CityBusApplication.getDataManager().addFavStop(favStop);
            logFavouriteEvent("stops_save", stop.getName());
            stop.setFavourite(true);
            ((ImageView) view).setImageResource(R.drawable.ic_fav);
            messageResId = R.string.fav_added;
        }

        Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getPageIndex() {
        return 6;
    }

    /**
     * Looks the item up in the adapter's current list at the position reported by the click.
     */
    private void onRouteClicked(View view, int position) {
        StopViewModel.StopItem item = adapter.getItems().get(position);
        if (item != null)
            openRouteDetails(view, item.routeId);
    }

    /**
     * The switch unboxes the Integer, so the state must not be null; values not listed leave the
     * UI unchanged. On 400 the current rows are kept and the empty view is made visible.
     */
    private void onUpdateState(Integer state) {
        switch (state) {
            case 0:
            case 500:
                stopRefreshAnimation();
                break;

            case 200:
                updateRoutes();
                stopRefreshAnimation();
                break;

            case 400:
                stopRefreshAnimation();
                emptyView.setVisibility(View.VISIBLE);
                break;

            case 1:
                startRefreshAnimation();
                break;
        }
    }

    private void openRouteDetails(View view, long routeId) {
        // Dialog arguments start from the clicked view; the route id and the neutral-button flag
        // are added on top.
        Bundle bundle = BaseDialogFragment.createArguments(view);

        bundle.putLong("route_id", routeId);
        bundle.putBoolean("show_neutral_button", true);

        DialogManager.getInstance().showIfIdle(70, bundle);
    }

    /**
     * Anchors the tutorial on the status icon's parent, and does nothing once the fragment has no
     * activity.
     */
    private void showTutorial() {
        if (getActivity() == null)
            return;

        MainActivity mainActivity = (MainActivity) getActivity();
        TutorialHelper tutorialHelper = mainActivity.getTutorialHelper();
        if (tutorialHelper.shouldShowStopsSmart()) {
            tutorialHelper.showStopsSmart((ViewGroup) statusIcon.getParent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared element transitions exist only from API 21, so older devices get none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TransitionInflater inflater = TransitionInflater.from(getContext());
            Transition transition = inflater.inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(transition);
            setSharedElementReturnTransition(transition);
        }
        long stopId = getArguments().getLong("stop_id");
        // stop stays null when the id is unknown; onCreateView then shows the no-data text.
        stop = CityBusApplication.getDataManager().getStop(stopId);
        favStop = CityBusApplication.getDataManager().getFavStop(stopId);
        if (stop != null)
            stop.setFavourite(favStop != null);
        // Scoped to this fragment, so it survives view recreation and configuration changes.
        viewModel = new ViewModelProvider(this).get(StopsSmartUpdaterImpl.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.logScreenView(this.getContext(), "stops_smart");

        View view = inflater.inflate(R.layout.fragment_stops_smart_native, container, false);

        statusIcon = view.findViewById(R.id.status);
        emptyView = view.findViewById(R.id.empty);
        TextView nameView = view.findViewById(R.id.name);

        // Without a stop, the refresh layout, adapter and state observer are never set up.
        if (stop == null) {
            nameView.setText(getString(R.string.stops_no_data));
            emptyView.setVisibility(View.VISIBLE);
            return view;
        }

        nameView.setText(stop.getName());
        nameView.setOnClickListener(this::navigateBack);

        refreshLayout = view.findViewById(R.id.refresh_list);
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorMain);
        refreshLayout.setOnRefreshListener(this::refreshRoutes);

        ImageView favButton = view.findViewById(R.id.add_favourite);
        favButton.setImageResource(stop.isFavourite() ? R.drawable.ic_fav : R.drawable.ic_fav_add);
        favButton.setOnClickListener(this::toggleFavourite);

        // Starts empty; rows arrive only through updateRoutes on a 200 state.
        adapter = new StopsSmartAdapter(stop.getId(), Collections.emptyList(), this::onRouteClicked);
        LinearLayoutManager manager = new LinearLayoutManager(this.getContext());

        manager.setOrientation(RecyclerView.VERTICAL);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);

        Resources resources = recyclerView.getResources();
        int indent = (int) resources.getDimension(R.dimen.list_items_divider_indent);
        recyclerView.addItemDecoration(new GridDividerDecoration(recyclerView.getContext(), 0, indent));

        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so returning from the back stack does not register a second one.
        viewModel.busyState.observe(getViewLifecycleOwner(), this::onUpdateState);

        showTutorial();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop: the stop is selected each time the fragment starts, and the view
        // model's state is cleared when it stops.
        viewModel.selectStop(stop);
    }

    @Override
    public void onStop() {
        viewModel.clearState();
        super.onStop();
    }

    public void logFavouriteEvent(String favType, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        FirebaseAnalytics.getInstance(getContext()).logEvent(favType, bundle);
    }

    /**
     * Sorts the view model's list in place by ascending minutes; Collections.sort is stable, so
     * arrivals with equal minutes keep their order. The diff must be computed against the
     * adapter's old list before setItems replaces it, and only then dispatched.
     */
    public void updateRoutes() {
        List<StopViewModel.StopItem> newItems = viewModel.stopItems;

        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        emptyView.setVisibility(newItems.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        Collections.sort(newItems, (r1, r2) -> {
            if (r1.minutes < r2.minutes)
                return -1;

            if (r1.minutes == r2.minutes)
                return 0;

            return 1;
        });

        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                new StopsSmartAdapter.RouteDiffCallback(adapter.getItems(), newItems));

        adapter.setItems(newItems);
        diffResult.dispatchUpdatesTo(adapter);
    }

    /**
     * Rotates the icon half a turn every 500 ms around its centre, repeating until
     * stopRefreshAnimation sets the repeat count to 0. Clearing first restarts the rotation from 0
     * degrees.
     */
    public void startRefreshAnimation() {
        Animation anim = new RotateAnimation(0.0f, 180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        statusIcon.clearAnimation();
        statusIcon.startAnimation(anim);
    }
}
