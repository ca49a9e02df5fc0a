/*
 * Shows the routes of one vehicle type as a checkable list inside a parent fragment, sharing that
 * parent's RoutesViewModel so every page edits the same selection. onCreate reads the vehicle type
 * from the arguments and takes the matching routes from the model. onCreateView either shows an
 * empty view that opens the app settings, or binds a RouteSelectAdapter and observes the model's
 * selection and vehicle counts. A row tap flips its checkbox, adds or removes the route id in the
 * shared list and re-posts that list, which makes the observer redraw the rows.
 */
package ua.in.citybus.routes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;

public class RouteSelectPageFragment extends Fragment {

    /**
     * Scoped to the parent fragment, so this page, its sibling pages and the parent all read and
     * write one selectedRoutes instance.
     */
    private RoutesViewModel model;

    /**
     * Starts empty so that, without arguments, onCreateView takes the empty-view branch.
     */
    private List<Route> routes = new ArrayList<>(0);


    /**
     * The type travels in the arguments under "routes_type", which onCreate reads back, so a
     * recreated fragment gets the same type.
     */
    public static RouteSelectPageFragment newInstance(int vehicleType) {
        RouteSelectPageFragment fragment = new RouteSelectPageFragment();
        Bundle args = new Bundle();
        args.putInt("routes_type", vehicleType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs a parent fragment, which the child fragment manager of the hosting pager
        // provides.
        model = new ViewModelProvider(getParentFragment()).get(RoutesViewModel.class);

        Bundle args = getArguments();
        if (args != null) {
            int vehicleType = args.getInt("routes_type");
            routes = model.getRoutes(vehicleType);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_routes_select, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        // With no routes the list is hidden, and the empty view links to the settings. The early
        // return means no observers are registered for this view.
        if (routes == null || routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);

            View empty = view.findViewById(R.id.routes_empty);
            empty.setVisibility(View.VISIBLE);
            empty.setOnClickListener(this::openAppSettings);
            return view;
        }

        // The adapter starts with the current selection list. The observer below swaps in each
        // newly posted list and rebinds every row.
        RouteSelectAdapter adapter = new RouteSelectAdapter(routes, model.selectedRoutes.getValue(), this::onItemClick);
        recyclerView.setAdapter(adapter);
        model.selectedRoutes.observe(getViewLifecycleOwner(), list -> {
            adapter.setSelectedIds(list);
            adapter.notifyDataSetChanged();
        });

        model.routeCounts.observe(getViewLifecycleOwner(), list -> refreshVehicleCounts(adapter, list));

        return view;
    }

    /**
     * The new state is the inverse of the checkbox as currently shown. The model is updated before
     * the checkbox, and the model's observer then rebinds all rows anyway.
     */
    private void onItemClick(View view, int index) {

        CheckBox check = (CheckBox) view.findViewById(R.id.routes_select_checkbox);
        boolean checked = !check.isChecked();

        setRouteSelected(routes.get(index).getId(), checked);
        check.setChecked(checked);
    }


    /**
     * Mutates the shared list in place, then calls setValue so observers fire. Because a long
     * cannot narrow to int, remove(routeId) boxes to Long and removes by value, not by index.
     */
    public void setRouteSelected(long routeId, boolean selected) {
        ArrayList<Long> selectedIds = model.selectedRoutes.getValue();
        if (selected) {
            selectedIds.add(routeId);
        } else {
            selectedIds.remove(routeId);
        }
        model.selectedRoutes.setValue(selectedIds);
    }


    /**
     * Ignores the map's contents beyond the null check. It rebinds each row whose Route already
     * reports a positive count. For example, counts 0, 3, 0 rebind only index 1.
     */
    private void refreshVehicleCounts(RouteSelectAdapter adapter, HashMap<Long, Integer> routeCount) {
        if (routeCount == null) {
            return;
        }

        for (int i = 0; i < routes.size(); ++i) {
            boolean changed = routes.get(i).getCount() > 0;
            if (changed) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Tries the details screen for this package first, then falls back to the general application
     * list if no activity handles the first intent.
     */
    private void openAppSettings(View view) {
        try {
            String packageName = CityBusApplication.getInstance()
                    .getPackageName();
            Intent appSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
            startActivity(appSettings);
        } catch (ActivityNotFoundException e) {
            Intent settings = new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS");
            startActivity(settings);
        }
    }


}
