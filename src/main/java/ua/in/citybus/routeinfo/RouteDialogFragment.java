/*
 * Shows one route's details in a dialog with a tabbed pager, and lets the user add the route to
 * the saved route selection or remove it. onCreateView reads three values from the fragment
 * arguments: the route id, whether to show the neutral button, and the starting page. It then
 * loads the route and the current selection, wires the buttons to onClick, and logs an analytics
 * event. onClick changes the selection only for the neutral button, and any handled click closes
 * the dialog.
 */
package ua.in.citybus.routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;

public class RouteDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private long routeId;
    /**
     * Captured once in onCreateView, so onClick toggles against the state the dialog opened with,
     * and the neutral button's label matches that state.
     */
    private boolean isSelected;
    private ArrayList<Long> selectedRouteIds;

    private void logRouteView(long routeId) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(routeId));
        FirebaseAnalytics.getInstance(getContext()).logEvent("route_info", bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button3:
                if (isSelected) {
                    // routeId is a primitive long, so it is boxed to Long and
                    // ArrayList.remove(Object) removes by value rather than treating it as an
                    // index.
                    selectedRouteIds.remove(routeId);
                } else {
                    // Only reached when the id was absent at open time, so this does not add a
                    // duplicate.
                    selectedRouteIds.add(routeId);
                }
                // Persists the whole modified list, not just the changed id.
                CityBusApplication.getInstance().saveSelectedRoutes(
                        selectedRouteIds);
                break;
        }
        // Runs for every click, so the positive button simply closes the dialog.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        routeId = getArguments().getLong("route_id");
        Route route = CityBusApplication.getDataManager().getRoute(routeId);
        selectedRouteIds = CityBusApplication.getInstance().getSelectedRoutes();
        isSelected = selectedRouteIds.contains(routeId);

        View view = inflater.inflate(R.layout.dialog_with_pager, container, false);

        view.findViewById(android.R.id.button1).setOnClickListener(this);

        // The negative button is never used by this dialog.
        view.findViewById(android.R.id.button2).setVisibility(View.GONE);
        Button neutralButton = view.findViewById(android.R.id.button3);
        neutralButton.setVisibility(getArguments().getBoolean("show_neutral_button")
                ? View.VISIBLE : View.GONE);
        neutralButton.setOnClickListener(this);
        neutralButton.setText(isSelected ? R.string.dialog_button_remove_from_selected :
                R.string.dialog_button_add_to_selected);

        ViewPager pager = view.findViewById(R.id.dialog_pager);
        RouteDialogPagerAdapter pagerAdapter = new RouteDialogPagerAdapter(getContext(),
                getChildFragmentManager(), route);
        pager.setAdapter(pagerAdapter);
        // With the adapter's three pages, a limit of two keeps every page alive whichever tab is
        // shown.
        pager.setOffscreenPageLimit(2);

        int position = getArguments().getInt("page_id", -1);
        // Falls back to the first page when page_id is missing (default -1) or past the end, e.g.
        // 5 with a count of 3 becomes 0.
        if (position < 0 || position >= pagerAdapter.getCount()) {
            position = 0;
        }
        pager.setCurrentItem(position);

        ((TabLayout) view.findViewById(R.id.dialog_tabs)).setupWithViewPager(pager);

        // Logged each time the view is created, so a recreated dialog logs again.
        logRouteView(routeId);

        return view;
    }
}
