/*
 * Shows the routes of one vehicle type with RoutesAdapter, sharing the parent fragment's
 * RoutesViewModel so its selection matches the other tabs. Checkbox taps add or remove the route
 * in the shared list. A tap anywhere else on a row opens a route-details dialog through
 * DialogManager. Screens at least 590dp wide get a two-column grid, and an empty type shows a view
 * that opens the app settings.
 */
package ua.in.citybus.routes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.GridDividerDecoration;

/*
 * Routes select page fragment
 */

public class RoutesSelectFragment extends Fragment {

    private RoutesViewModel model;

    private List<Route> routes = new ArrayList<>(0);


    public static RoutesSelectFragment newInstance(int vehicleType) {
        RoutesSelectFragment fragment = new RoutesSelectFragment();
        Bundle args = new Bundle();
        args.putInt("routes_type", vehicleType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved from the parent fragment, so RoutesTabsFragment and all its pages share one
        // model.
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

        // The early return skips the layout manager and the divider, which only the non-empty list
        // needs.
        if (routes == null || routes.size() == 0) {
            recyclerView.setVisibility(View.GONE);

            View empty = view.findViewById(R.id.routes_empty);
            empty.setVisibility(View.VISIBLE);
            empty.setOnClickListener(this::openAppSettings);
            return view;
        }

        // The adapter starts with the current selection list. The observer swaps in each posted
        // list and rebinds all rows.
        RoutesAdapter adapter = new RoutesAdapter(routes, model.selectedRoutes.getValue(), this::onItemClick);
        recyclerView.setAdapter(adapter);
        model.selectedRoutes.observe(getViewLifecycleOwner(), list -> {
            adapter.setSelectedIds(list);
            adapter.notifyDataSetChanged();
        });

        model.routeCounts.observe(getViewLifecycleOwner(), list -> refreshVehicleCounts(adapter, list));


        // GridLayoutManager extends LinearLayoutManager, so the cast below works for both choices.
        RecyclerView.LayoutManager layoutManager;
        Context context = inflater.getContext();


        // two columns on wide screens
        final float screenWidth = MapUtils.getScreenWidthDp(context);
        // The width threshold is 590dp. For example, a 600dp screen gets 2 columns and a 411dp
        // screen gets one.
        if (screenWidth >= 590.0F) {
            layoutManager = new GridLayoutManager(context, 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        // add a divider after each item
        int indentStart = (int) context.getResources().getDimension(R.dimen.list_items_divider_indent);
        // The indent comes from the list_items_divider_indent dimension and is passed as the last
        // argument.
        recyclerView.addItemDecoration(new GridDividerDecoration(context, 0, indentStart));

        return view;
    }

    /**
     * A CheckBox has already toggled itself when its click listener runs, so its state is read
     * directly rather than inverted.
     */
    private void onItemClick(View view, int index) {
        int id = view.getId();
        if (id == R.id.check) {
            CheckBox check = (CheckBox) view;
            setRouteSelected(routes.get(index).getId(), check.isChecked());
        } else {
            openRouteDetails(view, index);
        }
    }

    private void openRouteDetails(View view, int position) {
        // The route id and the neutral-button flag are added to arguments built from the clicked
        // view, then passed to showIfIdle.
        Bundle args = BaseDialogFragment.createArguments(view);
        args.putLong("route_id", routes.get(position).getId());
        args.putBoolean("show_neutral_button", true);

        DialogManager.getInstance().showIfIdle(70, args);
    }


    /**
     * Mutates the shared list in place, then calls setValue so observers fire. remove(routeId)
     * removes by value, because a long boxes to Long instead of narrowing to an int index.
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
     * Uses the map only as a trigger. It rebinds each row whose Route already reports a positive
     * count. For example, counts 0, 3, 0 rebind only index 1.
     */
    private void refreshVehicleCounts(RoutesAdapter adapter, HashMap<Long, Integer> routeCount) {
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
     * Opens this package's details screen, falling back to the general application list if no
     * activity handles that intent.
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
