/*
 * Dialog form of route selection: a ViewPager with one RouteSelectPageFragment per vehicle type,
 * tabs, and three buttons. The dialog owns the RoutesViewModel, and its child pages reach it
 * through getParentFragment, so all pages edit one selectedRoutes list. button1 saves a non-empty
 * selection and closes, and button2 only closes. button3 either clears the selection or selects
 * every route of the current type. A long press on button3 with nothing selected selects the
 * routes from findRoutes(null, null). The open page index is kept in model.selectedIndex.
 */
package ua.in.citybus.routes;

import androidx.core.math.MathUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.MapUtils;

/*
 * Multiple tab routes dialog fragment
 */

public class RoutesDialogFragment extends BaseDialogFragment implements View.OnClickListener, View.OnLongClickListener {

    private RoutesViewModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this dialog, and the pages created below look up the same instance through
        // their parent.
        model = new ViewModelProvider(this).get(RoutesViewModel.class);
        View view = inflater.inflate(R.layout.dialog_with_pager, container, false);
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(android.R.id.button2).setOnClickListener(this);
        Button allButton = view.findViewById(android.R.id.button3);
        allButton.setText(R.string.routes_all);
        allButton.setVisibility(View.VISIBLE);
        allButton.setOnClickListener(this);
        allButton.setOnLongClickListener(this);

        ViewPager pager = view.findViewById(R.id.dialog_pager);
        // The child fragment manager makes the pages children of this dialog, which their
        // getParentFragment lookup relies on.
        RoutesTypePagerAdapter pagerAdapter = new RoutesTypePagerAdapter(getContext(), getChildFragmentManager(), model.vehicleTypes);
        pager.setAdapter(pagerAdapter);



        // A non-negative "page_id" argument wins, otherwise the remembered index is used, and the
        // result is clamped to the page range. With 3 types, page_id 7 becomes 2, and page_id -1
        // falls back to model.selectedIndex.
        int selectedIndex = model.selectedIndex;
        if (getArguments() != null) {
            selectedIndex = getArguments().getInt("page_id", -1);
            if (selectedIndex < 0) {
                selectedIndex = model.selectedIndex;
            }
        }

        model.selectedIndex = MathUtils.clamp(selectedIndex, 0, pagerAdapter.getCount() - 1);
        pager.setCurrentItem(model.selectedIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {
                // Remembers the page in the model so the same page is reopened when this view is
                // recreated.
                model.selectedIndex = position;
            }

        });

        // The third button's label follows the selection: "clear" when anything is selected, "all"
        // when nothing is.
        model.selectedRoutes.observe(getViewLifecycleOwner(),
                list -> allButton.setText(list.size() > 0 ? R.string.routes_clear : R.string.routes_all));

        // navigation
        TabLayout tabLayout = view.findViewById(R.id.dialog_tabs);
        tabLayout.setupWithViewPager(pager);

        return view;
    }

    @Override
    public boolean onLongClick(View v) {
        // When routes are already selected, the handler returns false and does not consume the
        // long press.
        if (model.selectedRoutes.getValue().size() > 0) {
            return false;
        }

        // Selects every id returned by findRoutes(null, null), not only the routes of the current
        // page.
        List<Route> routeList = CityBusApplication.getDataManager().findRoutes(null, null);
        ArrayList<Long> list = new ArrayList<>(routeList.size());
        for (Route route : routeList) {
            list.add(Long.valueOf(route.getId()));
        }

        model.selectedRoutes.setValue(list);
        return true;
    }

    @Override
    public void onClick(View v) {

        ArrayList<Long> list;

        switch (v.getId()) {

            case android.R.id.button1:
                // An empty selection shows a toast and returns, so the dialog stays open.
                // Otherwise the selection is saved and the break leads to dismiss().
                if (model.selectedRoutes.getValue().size() == 0) {
                    MapUtils.showToast(getContext(), getString(R.string.routes_not_selected), Toast.LENGTH_SHORT);
                    return;
                } else {
                    CityBusApplication.getInstance().saveSelectedRoutes(model.selectedRoutes.getValue());
                    break;
                }

            // Edits the shared list in place, either clearing it or refilling it with the current
            // type's routes, then re-posts it. The return keeps the dialog open.
            case android.R.id.button3:
                list = model.selectedRoutes.getValue();

                if (list.size() > 0) {
                    list.clear();
                } else {
                    List<Route> routes = model.getRoutes(model.getVehicleType());
                    list.clear();

                    for (int i = 0; i < routes.size(); i++) {
                        list.add(Long.valueOf(routes.get(i).getId()));
                    }
                }

                model.selectedRoutes.setValue(list);
                return;

        }

        // Reached after a successful save, and for any id without a case, such as button2.
        dismiss();
    }

}
