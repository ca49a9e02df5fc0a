/*
 * Full-screen routes page. It owns the RoutesViewModel, shows a ViewPager of RoutesSelectFragment
 * pages per vehicle type with tabs, and has a menu row whose children all call onClick. Search
 * switches MainActivity to page 3, set saves a non-empty selection and pops the back stack, and
 * select-all either clears the selection or fills it with the current type's routes. A long press
 * on the first menu child with nothing selected selects every route from findRoutes(null, null).
 * The tutorial is anchored on the menu when the helper asks for it.
 */
package ua.in.citybus.routes;

import androidx.core.math.MathUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.MapUtils;

/*
 * Multiple tab routes fragment
 */

public class RoutesTabsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Scoped to this fragment. Child pages reach it through getParentFragment.
     */
    private RoutesViewModel model;
    /**
     * Kept as a field so showTutorial can anchor on it.
     */
    private LinearLayout menu;


    @Override
    public int getPageIndex() {
        return 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before onCreateView reads vehicleTypes and
        // selectedIndex.
        model = new ViewModelProvider(this).get(RoutesViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.logScreenView(getContext(), "routes");
        View view = inflater.inflate(R.layout.fragment_routes, container, false);

        ViewPager pager = view.findViewById(R.id.pager);
        // The child fragment manager makes each page a child, which their parent-scoped model
        // lookup needs.
        RoutesPagerAdapter pagerAdapter = new RoutesPagerAdapter(getChildFragmentManager(), model.vehicleTypes);
        pager.setAdapter(pagerAdapter);

        // A non-negative "page_id" argument wins over the remembered index, and the result is
        // clamped to the page range. With 3 types, page_id 5 gives 2, and page_id -1 gives the
        // stored index.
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
                // Stored in the model so a recreated view reopens the same page.
                model.selectedIndex = position;
            }

        });

        // The label reads "clear all" when anything is selected and "select all" when nothing is.
        model.selectedRoutes.observe(getViewLifecycleOwner(), list -> {
            TextView label = (TextView) view.findViewById(R.id.routes_select_all_name);
            label.setText(list.size() > 0 ? R.string.routes_clear_all : R.string.routes_select_all);
        });

        // navigation
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

        // menu
        int childCount;
        menu = view.findViewById(R.id.routes_menu);
        // Every menu child shares this click listener, and ids without a case in onClick do
        // nothing.
        for (childCount = 0; childCount < menu.getChildCount(); ++childCount) {
            menu.getChildAt(childCount).setOnClickListener(this);
        }
        menu.getChildAt(0).setOnLongClickListener(this);
        showTutorial();

        return view;
    }

    @Override
    public boolean onLongClick(View v) {
        // Acts only on an empty selection. Otherwise it returns false and does not consume the
        // long press.
        if (model.selectedRoutes.getValue().size() > 0) {
            return false;
        }

        // Selects every id returned by findRoutes(null, null), not only the routes of the current
        // tab.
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
        ArrayList<Long> selectedIds;

        switch (v.getId()) {

            // The cast requires the host activity to be a MainActivity.
            case R.id.routes_search:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showPage(3);
                }
                break;

            case R.id.routes_set:
                // An empty selection only shows a toast. Otherwise the selection is saved and the
                // screen is popped.
                if (model.selectedRoutes.getValue().size() == 0) {
                    MapUtils.showToast(getContext(), getString(R.string.routes_not_selected), Toast.LENGTH_SHORT);
                } else {
                    CityBusApplication.getInstance()
                            .saveSelectedRoutes(model.selectedRoutes.getValue());
                    // Popping after the state is saved would throw IllegalStateException, so the
                    // pop is skipped then. The selection is still saved.
                    if (isAdded() && !getParentFragmentManager()
                            .isStateSaved()) {
                        getParentFragmentManager()
                                .popBackStack();
                    }

                    return;
                }
                break;

            case R.id.routes_select_all:
                // Edits the shared list in place, either clearing it or refilling it with the
                // current type's routes, then re-posts it so the pages and the label update.
                selectedIds = model.selectedRoutes.getValue();

                if (selectedIds.size() > 0) {
                    selectedIds.clear();
                } else {
                    List<Route> routes = model.getRoutes(model.getVehicleType());
                    selectedIds.clear();
                    for (int i = 0; i < routes.size(); i++) {
                        selectedIds.add(Long.valueOf(routes.get(i).getId()));
                    }
                }

                model.selectedRoutes.setValue(selectedIds);
                break;

        }
    }

    /**
     * Does nothing when detached. Whether the tutorial appears is decided by the helper, with the
     * menu as its anchor.
     */
    private void showTutorial() {
        if (getActivity() == null) {
            return;
        }
        TutorialHelper tutorialHelper = ((MainActivity) getActivity()).getTutorialHelper();
        if (tutorialHelper.shouldShowRoutes()) {
            tutorialHelper.showRoutes(this.menu);
        }
    }

}
