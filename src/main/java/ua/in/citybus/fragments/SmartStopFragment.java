/*
 * Shows estimated arrivals at one stop. onCreate looks up the stop and gets a fragment-scoped
 * StopsSmartViewModel. onStart hands the stop over and starts loading, onStop cancels, and pull to
 * refresh restarts the load. The view model's state LiveData drives the spinner and, on 200, a
 * rebuild of the list from its vehicle trackers. Tapping a row asks DialogManager for the route
 * dialog, anchored at that row.
 */
package ua.in.citybus.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.RoutePath;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopIndex;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.networking.StopViewModel;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;

/**
 * Arrivals at a stop without a tracker id (the "stop_id" argument). StopsSmartViewModel follows
 * the vehicles on the stop's routes; each one is listed with the time it needs to reach the stop
 * along its route's path at the route's average speed, earliest first.
 */
public class SmartStopFragment extends BaseFragment {

    /**
     * Null when the id is not in the data. The page then stays a no-data view, and the view model
     * is never started.
     */
    private Stop stop;
    private StopsSmartViewModel viewModel;
    private StopsSmartAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;

    @Override
    public int getPageIndex() {
        return 6;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; a missing "stop_id" reads as 0.
        stop = CityBusApplication.getDataManager().getStop(getArguments().getLong("stop_id"));
        viewModel = new ViewModelProvider(this).get(StopsSmartViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stops_smart_native, container, false);
        TextView nameView = view.findViewById(R.id.name);
        emptyView = view.findViewById(R.id.empty);
        view.findViewById(R.id.add_favourite).setVisibility(View.GONE);
        // Returns before refreshLayout and adapter are set and before state is observed, so no
        // other code on this page may use them when stop is null.
        if (stop == null) {
            nameView.setText(R.string.stops_no_data);
            emptyView.setVisibility(View.VISIBLE);
            return view;
        }
        nameView.setText(stop.getName());

        refreshLayout = view.findViewById(R.id.refresh_list);
        refreshLayout.setOnRefreshListener(this::refresh);
        adapter = new StopsSmartAdapter(stop.getId(), new ArrayList<>(), this::onRouteClicked);
        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);

        // Tied to the view's lifecycle, so updates stop when the view is destroyed, even while the
        // fragment itself lives on.
        viewModel.state.observe(getViewLifecycleOwner(), this::onUpdateState);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (stop != null) {
            viewModel.setStop(stop);
            // setStop ignores the stop it already has, so a restart resumes the polling here.
            viewModel.loadEstimates();
        }
    }

    @Override
    public void onStop() {
        viewModel.cancelUpdates();
        super.onStop();
    }

    private void refresh() {
        // Cancelled first, so the new load does not overlap the one in progress.
        viewModel.cancelUpdates();
        viewModel.loadEstimates();
    }

    /**
     * 1 is a request under way, 200 new vehicles, 400 and 500 a failed request; 400 shows the
     * no-data view.
     */
    private void onUpdateState(Integer state) {
        // Example: state 1 shows the spinner, and any other value hides it. 500 leaves the list
        // and the empty view as they are.
        refreshLayout.setRefreshing(state == 1);
        if (state == 200) {
            showArrivals();
        } else if (state == 400) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showArrivals() {
        List<StopViewModel.StopItem> items = new ArrayList<>();
        long now = MapUtils.currentTimeMillis();
        ArrayMap<Long, VehicleTracker> estimates = viewModel.getEstimates();
        for (int i = 0; i < estimates.size(); i++) {
            VehicleTracker tracker = estimates.valueAt(i);
            StopIndex stopIndex = viewModel.getRouteStops().get(tracker.getRoute().getId());
            // A vehicle not matched to its path yet has no place to count from.
            if (stopIndex == null || tracker.getLastStopIndex() < 0)
                continue;
            RoutePath path = tracker.getPath();
            // Metres along the closed path from the vehicle's last matched place to the stop.
            double distance = path.getPoint(stopIndex.getIndex()).getCumulativeDistance()
                    - path.getPoint(tracker.getLastStopIndex()).getCumulativeDistance()
                    - tracker.getLastDistance();
            // A negative distance means the stop lies behind the vehicle, so one full lap is
            // added. Example: stop at 200 m and vehicle at 900 m on a 1000 m path give -700 + 1000
            // = 300 m.
            if (distance < 0)
                distance += path.getLength();
            // At v km/h a metre takes 3600 / v ms.
            long arrival = tracker.getLastTime() + Math.round(distance * 3600 / tracker.getRoute().getAvgSpeed());
            // Whole minutes, rounded down and never negative. Example: 300 m at 20 km/h takes
            // 54000 ms from the last fix; if that fix was 10 s ago, 44000 ms remain and 0 is
            // shown.
            int minutes = (int) Math.max(0, (arrival - now) / 60_000);
            items.add(new StopViewModel.StopItem((int) tracker.getVehicleId(), tracker.getRoute().getId(),
                    tracker.getName(), tracker.isLowFloor(), minutes, MapUtils.formatDate("HH:mm", arrival), 2));
        }
        // The sort is stable, so vehicles due in the same minute keep their tracker order.
        Collections.sort(items, (r1, r2) -> Integer.compare(r1.minutes, r2.minutes));
        // INVISIBLE rather than GONE keeps the empty view's space in the layout.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void onRouteClicked(View view, int position) {
        Bundle bundle = BaseDialogFragment.createArguments(view);
        bundle.putLong("route_id", adapter.getItems().get(position).routeId);
        bundle.putBoolean("show_neutral_button", true);
        // The bundle holds the row's screen centre, the route id and the neutral-button flag;
        // DialogManager decides whether the dialog is shown.
        DialogManager.getInstance().showIfIdle(70, bundle);
    }
}
