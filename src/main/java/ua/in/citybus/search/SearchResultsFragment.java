/*
 * Shows the results of a route search between two points, A and B. On first creation only,
 * onCreate copies the positions and optional addresses from the arguments into SearchViewModel,
 * logs an analytics event and starts the search. onCreateView binds the model's LiveData to the
 * address labels, to the visibility of the progress bar, not-found panel and list, and to the
 * adapter's items. Tapping a result opens a route dialog, toggles its checked state or opens
 * RouteMapFragment. The FAB saves the route ids of checked results and switches MainActivity to
 * page 1.
 */
package ua.in.citybus.search;

import android.animation.Animator;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FoundRoute;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.GridDividerDecoration;

public class SearchResultsFragment extends BaseFragment {

    private SearchViewModel viewModel;
    private FloatingActionButton fab;

    @Override
    public int getPageIndex() {
        return 4;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // shared element transitions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition sharedTransition = TransitionInflater.from(getContext())
                    .inflateTransition(android.R.transition.move);
            setSharedElementEnterTransition(sharedTransition);
            setSharedElementReturnTransition(sharedTransition);
            setExitTransition(new Slide(Gravity.TOP));
            setAllowEnterTransitionOverlap(true);
        }

        // A ViewModel scoped to this fragment survives configuration changes, so results and
        // addresses are kept when the view is recreated.
        viewModel = new ViewModelProvider(this).get(SearchViewModel.class);

        // A non-null saved state means the fragment is being recreated and the model already holds
        // the search, so the search is not repeated.
        if (savedInstanceState == null) {
            // this is the case when the fragment is created for the first time
            // start the search only in this case
            Bundle args = getArguments();
            // The arguments must exist and hold both positions, because logSearchEvent reads their
            // latitude and longitude directly.
            LatLng positionA = args.getParcelable("position_a");
            LatLng positionB = args.getParcelable("position_b");

            viewModel.positionA.setValue(positionA);
            viewModel.positionB.setValue(positionB);

            String addressA = args.getString("address_a");
            String addressB = args.getString("address_b");

            // A null or empty address makes the model look it up from the position; the second
            // argument is 0 for point A and 1 for point B.
            if (TextUtils.isEmpty(addressA)) {
                viewModel.loadAddress(positionA, 0);
            } else {
                viewModel.addressA.setValue(addressA);
            }

            if (TextUtils.isEmpty(addressB)) {
                viewModel.loadAddress(positionB, 1);
            } else {
                viewModel.addressB.setValue(addressB);
            }

            logSearchEvent(positionA, positionB);
            viewModel.startSearch();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppConfig.logScreenView(getContext(), "search_results");
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);
        TextView addressATextView = rootView.findViewById(R.id.search_address_a);
        TextView addressBTextView = rootView.findViewById(R.id.search_address_b);
        View progressBar = rootView.findViewById(R.id.search_progressbar);

        ViewGroup notFoundContainer = rootView.findViewById(R.id.search_not_found);

        fab = rootView.findViewById(R.id.search_fab);
        fab.setOnClickListener(this::onFabClick);

        RecyclerView routesRecycler = rootView.findViewById(R.id.search_recycler);
        setupList(routesRecycler);

        Button backToSearchButton = rootView.findViewById(R.id.search_back);
        backToSearchButton.setOnClickListener(this::onBackClick);

        // observe view model
        viewModel.addressA.observe(getViewLifecycleOwner(), address -> {
            if (address != null) {
                addressATextView.setText(address);
            }
        });

        viewModel.addressB.observe(getViewLifecycleOwner(), address -> {
            if (address != null) {
                addressBTextView.setText(address);
            }
        });

        // Visibility is recomputed only when the loading flag changes, so foundRoutes should be
        // updated before loading turns false.
        viewModel.loading.observe(getViewLifecycleOwner(), isLoading ->
                updateVisibility(progressBar, notFoundContainer, routesRecycler, isLoading));
        viewModel.foundRoutes.observe(getViewLifecycleOwner(), foundRoutes -> {
            // setupList has already installed the adapter; the observer only replaces its items.
            SearchResultsAdapter movesAdapter = (SearchResultsAdapter) routesRecycler.getAdapter();
            if (movesAdapter != null) {
                movesAdapter.setItems(foundRoutes);
            }
        });

        // Runs after fab is assigned, because the tutorial highlights that button.
        updateMapFab();
        return rootView;
    }

    public void saveVisibleRoutes() {
        // A HashSet removes repeated ids, so a route used by several checked results, for example
        // route 5 as the first leg of two results, is saved once.
        Set<Long> ids = new HashSet<>();
        List<FoundRoute> foundRoutes = viewModel.foundRoutes.getValue();
        // With no results there is nothing to save and the page does not change.
        if (foundRoutes == null) {
            return;
        }

        for (FoundRoute foundRoute : foundRoutes) {
            if (!foundRoute.isChecked()) {
                continue;
            }

            // route a
            ids.add(foundRoute.getFirstRoute().getId());

            // Transfer results have a second leg whose route id is saved as well.
            if (foundRoute.hasSecondRoute()) {
                ids.add(foundRoute.getSecondRoute().getId());
            }
        }

        // The ids come from a HashSet, so their order in the saved list is not defined.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(ids));

        if (getActivity() != null) {
            ((MainActivity) getActivity()).showPage(1);
        }
    }

    private void setupList(RecyclerView recycler) {
        // setup columns count
        final LinearLayoutManager layoutManager;
        float swDp = MapUtils.getScreenWidthDp(getContext());
        // Screens at least 590dp wide get two columns: a 600dp-wide screen uses the grid and a
        // 360dp one uses a single list; GridLayoutManager extends LinearLayoutManager, so one
        // orientation call covers both.
        if (swDp >= 590) {
            layoutManager = new GridLayoutManager(getContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(layoutManager);

        // setup decorator
        int indent = (int) recycler.getResources().getDimension(R.dimen.list_items_divider_indent);
        recycler.addItemDecoration(new GridDividerDecoration(recycler.getContext(),
                0, indent));

        // The starting items may be null before the search finishes; the foundRoutes observer
        // later calls setItems with the results.
        recycler.setAdapter(new SearchResultsAdapter(
                viewModel.foundRoutes.getValue(), this::handleItemClick));

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Hide the fab if scrolling down
                if (dy > 0 && fab.isShown()) {
                    fab.hide();
                } else if (dy < 0 && !fab.isShown()) {
                    fab.show();
                }
            }
        });
    }

    private void handleItemClick(View view, int position, FoundRoute foundRoute) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Showing a dialog commits a fragment transaction, and committing after the state has been
        // saved throws IllegalStateException, so clicks are ignored in that state.
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }

        switch (viewId) {
            case R.id.badge_a:
            case R.id.badge_b:
            case R.id.badge:
                Bundle hostBounds = BaseDialogFragment.createArguments(view);
                // Only badge_b refers to the second leg; badge_a and the single badge both use the
                // first route.
                hostBounds.putLong("route_id", (viewId == R.id.badge_b ?
                        foundRoute.getSecondRoute() : foundRoute.getFirstRoute()).getId());
                DialogManager.getInstance().showDialog(70, hostBounds);
                break;
            case R.id.check:
                CheckBox checkBox = (CheckBox) view;
                // Copies the checkbox state into the FoundRoute, which saveVisibleRoutes reads to
                // pick the routes to save.
                foundRoute.setChecked(checkBox.isChecked());
                break;
            default:
                // Any other clicked view opens the map dialog with the chosen route and both
                // search endpoints.
                RouteMapFragment routeMapFragment = new RouteMapFragment();

                hostBounds = BaseDialogFragment.createArguments(view);
                hostBounds.putParcelable("route_found", foundRoute);
                hostBounds.putParcelable("position_a", viewModel.positionA.getValue());
                hostBounds.putParcelable("position_b", viewModel.positionB.getValue());
                routeMapFragment.setArguments(hostBounds);

                routeMapFragment.show(getParentFragmentManager(), "routes_map_dialog");
                break;
        }
    }

    private void onFabClick(View v) {
        saveVisibleRoutes();
    }

    private void onBackClick(View v) {
        // go back to search form
        if (!isAdded() || getParentFragmentManager().isStateSaved()) {
            return;
        }
        getParentFragmentManager().popBackStack();
    }

    private void updateVisibility(View progressBar, ViewGroup notFoundContainer, RecyclerView resultsList, Boolean isLoading) {
        List<FoundRoute> foundRoutes = viewModel.foundRoutes.getValue();
        boolean hasRoutes = foundRoutes != null && foundRoutes.size() > 0;
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        // The not-found panel appears only once loading has ended with no routes; the list is
        // shown whenever routes exist, even while loading.
        notFoundContainer.setVisibility(!hasRoutes && !isLoading ? View.VISIBLE : View.GONE);
        resultsList.setVisibility(hasRoutes ? View.VISIBLE : View.GONE);

        if (hasRoutes) {
            // The circular reveal needs an attached view and API 21, otherwise the FAB's standard
            // show animation is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && fab.isAttachedToWindow()) {
                fab.setVisibility(View.VISIBLE);
                // The reveal radius is half the button's diagonal: for a 56×56 px button, hypot
                // gives 79.19, which is cast to 79 and halved to 39, with the centre at (28, 28).
                int x = (int) Math.hypot(fab.getWidth(), fab.getHeight()) / 2;
                int centerX = fab.getWidth() / 2;
                int centerY = fab.getHeight() / 2;
                Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                        fab, centerX, centerY, 0, x);
                circularReveal.setDuration(600);
                circularReveal.start();
            } else {
                fab.show();
            }
        } else {
            fab.hide();
        }
    }

    private void logSearchEvent(LatLng positionA, LatLng positionB) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, null);
        // %f writes six decimal places using the device locale, for example "47.100000,37.500000".
        bundle.putString(FirebaseAnalytics.Param.ORIGIN,
                String.format(Locale.getDefault(), "%f,%f", positionA.latitude, positionA.longitude));
        bundle.putString(FirebaseAnalytics.Param.DESTINATION,
                String.format(Locale.getDefault(), "%f,%f", positionB.latitude, positionB.longitude));
        FirebaseAnalytics.getInstance(getContext()).logEvent(
                FirebaseAnalytics.Event.SEARCH, bundle);
    }

    private void updateMapFab() {
        if (getActivity() == null) {
            return;
        }

        TutorialHelper helper = ((MainActivity) getActivity()).getTutorialHelper();
        // The tutorial hint appears only when the helper reports that the search list step should
        // be shown.
        if (!helper.shouldShowSearchList()) {
            return;
        }

        helper.showSearchList(fab);
    }
}
