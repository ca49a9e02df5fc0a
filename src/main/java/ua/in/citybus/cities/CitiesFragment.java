/*
 * Shows the city list page and can suggest the nearest city once a location is known. It takes the
 * activity-scoped CitiesViewModel and its city list, builds the adapter over that list, and
 * watches dbUpdateResult to show the progress bar or redraw the rows. After the view is created it
 * asks for location permission. When permissionGranted turns true and a suggestion is still
 * pending, it reads the last known location and offers the nearest city in a snackbar. A row tap
 * or an accepted suggestion goes through openCityItem, which either opens the city at once or
 * stores the choice in the view model and pushes CityItemFragment.
 */
package ua.in.citybus.cities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.GridDividerDecoration;

public class CitiesFragment extends BaseFragment {

    private CitiesViewModel viewModel;
    private List<City> cities;
    private Snackbar snackbar;

    @Override
    public int getPageIndex() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so CityItemFragment gets this same instance and sees what is
        // stored here.
        viewModel = new ViewModelProvider(getActivity()).get(CitiesViewModel.class);
        // This is the same list object that the view model clears and refills in onCitiesReloaded,
        // so the adapter only has to be notified.
        cities = viewModel.getCities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppConfig.logScreenView(getContext(), "cities");

        View view = inflater.inflate(R.layout.fragment_cities, container, false);

        ProgressBar progressBar = view.findViewById(R.id.progress);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        CitiesAdapter adapter = new CitiesAdapter(cities, this::onCityClick);
        recyclerView.setAdapter(adapter);

        // Tied to the view's lifecycle, so a destroyed view's adapter and progress bar are never
        // touched. A new observer receives the current value, so a reload that is already running
        // shows the bar at once.
        viewModel.dbUpdateResult.observe(getViewLifecycleOwner(), result -> onDbStateChanged(progressBar, adapter, result));

        Context context = inflater.getContext();
        // At 590 dp or wider the list becomes a two-column grid. GridLayoutManager extends
        // LinearLayoutManager, so one variable can hold either.
        LinearLayoutManager lm = MapUtils.getScreenWidthDp(context) >= 590
                ? new GridLayoutManager(context, 2) : new LinearLayoutManager(getContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);

        int spacing = (int) context.getResources().getDimension(R.dimen.list_items_spacing);
        recyclerView.addItemDecoration(new GridDividerDecoration(context, 0, spacing));

        return view;
    }

    @Override
    public void onDestroyView() {
        // The snackbar is anchored to this view, so it is dismissed along with it.
        if (snackbar != null) {
            snackbar.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request in onViewCreated. permissionRequested is set whatever
        // the answer, but permissionGranted only when either of the two location permissions was
        // granted.
        if (requestCode == 1) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                viewModel.permissionGranted.setValue(true);
            }
            viewModel.permissionRequested.setValue(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel.pageTitle.setValue(R.string.activity_cities_title);
        viewModel.showBackButton.setValue(false);

        // The request is made only when both fine and coarse location are missing. Otherwise both
        // flags are set right away.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        } else {
            viewModel.permissionGranted.setValue(true);
            viewModel.permissionRequested.setValue(true);
        }

        // These observers are attached after the flags are set. The current value still reaches
        // them once they start, so a grant from above triggers maybeRequestLocation.
        viewModel.permissionGranted.observe(getViewLifecycleOwner(), granted -> maybeRequestLocation(view, granted));
        viewModel.permissionRequested.observe(getViewLifecycleOwner(), this::checkActivityFinishing);
    }

    // result: 1 = loading, 200 = cities reloaded, 404 = reload failed
    private void onDbStateChanged(ProgressBar progressBar, CitiesAdapter adapter, Integer result) {
        // Loading returns with the bar visible. On 404 the value is reset to 0 and a toast is
        // shown; 0 matches no case, so when it comes back through the observer it falls through
        // and hides the bar.
        switch (result) {
            case 1:
                progressBar.setVisibility(View.VISIBLE);
                return;

            case 200:
                adapter.notifyDataSetChanged();
                break;

            case 404:
                viewModel.dbUpdateResult.setValue(0);
                MapUtils.showToast(getContext(), getString(R.string.cities_error_update), Toast.LENGTH_LONG);
                return;
        }
        progressBar.setVisibility(View.GONE);
    }

    private void maybeRequestLocation(View view, Boolean granted) {
        // suggestionShown starts true and is cleared when the snackbar is dismissed, so no
        // suggestion is made after the first one has been dismissed.
        if (granted && viewModel.suggestionShown) {
            requestLocation(view);
        }
    }

    private void checkActivityFinishing(Boolean requested) {
        if (requested) {
            CitiesActivity activity = (CitiesActivity) getActivity();
            if (activity != null && activity.isFinishing()) {
                return;
            }
        }
    }

    private void requestLocation(View v) {
        // The last-location task can succeed with a null result when no fix is cached;
        // showNearbyCitySuggestion checks for that.
        final Task task = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(v.getContext()).getLastLocation();
        if (task != null) {
            task.addOnCompleteListener(locationTask -> showNearbyCitySuggestion(v, locationTask));
        }
    }

    private void selectCity(City city, View v) {
        // A city picked from the suggestion is always opened with auto download on.
        openCityItem(city, true);
    }

    private void showNearbyCitySuggestion(View v, Task task) {
        // A failed or empty location lookup shows nothing.
        if (!task.isSuccessful() || task.getResult() == null) {
            return;
        }
        final Location location = (Location) task.getResult();
        final City city = CityBusApplication.getDataManager().findNearestCity(new LatLng(
                location.getLatitude(), location.getLongitude()));
        // No snackbar is built when no city is nearby or the activity is gone or finishing.
        if (city != null && getActivity() != null && !getActivity().isFinishing()) {
            final RecyclerView list = v.findViewById(R.id.list);
            // Shown for 10000 ms. Its action opens the city as if its row had been tapped.
            snackbar = Snackbar.make(v, String.format(getString(R.string.cities_suggest_formatter), city.getName()), 10000)
                    .setAction(R.string.cities_suggest_yes, v1 -> selectCity(city, v1))
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int dismissEvent) {
                            viewModel.suggestionShown = false;
                            // While the snackbar is shown, the bottom padding is 56 dp so the last
                            // row stays visible; on dismissal it goes back to 8 dp. At a density
                            // of 2.0 that is 112 px, then 16 px.
                            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                                    (int) (MapUtils.getDisplayDensity(list.getContext()) * 8f));
                            super.onDismissed(snackbar, dismissEvent);
                        }

                        @Override
                        public void onShown(Snackbar snackbar) {
                            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(),
                                    (int) (MapUtils.getDisplayDensity(list.getContext()) * 56f));
                            super.onShown(snackbar);
                        }
                    });
            snackbar.show();
        }
    }

    private void onCityClick(View v, int position) {
        // A tap on the status frame (id R.id.status) passes autoDownload false, so the detail page
        // opens without starting any work.
        City city = cities.get(position);
        if (city != null) {
            openCityItem(city, v.getId() != R.id.status);
        }
    }

    private void openCityItem(City city, boolean autoDownload) {
        // An up-to-date city tapped with auto download opens directly. Every other case goes to
        // the detail page.
        if (city.isDbUpToDate() && autoDownload) {
            viewModel.openCity(city);
        } else {
            Bundle args = new Bundle();
            // CityItemFragment reads these view model fields in onViewCreated, so they must be set
            // before the fragment is shown.
            viewModel.autoDownload = autoDownload;
            viewModel.selectedCity = city;
            // Seeds storedDbVersion with the stored version before the detail page observes it, so
            // its first updateState already sees the right version.
            viewModel.storedDbVersion.setValue(AppSettings.getDbCurrentVersion(city.getId()));
            Fragment fragment = new CityItemFragment();
            fragment.setArguments(args);
            // Committing after the state has been saved would throw, so the navigation is dropped,
            // even though the fields above are already set.
            if (!isAdded() || getParentFragmentManager().isStateSaved()) {
                return;
            }
            // Added to the back stack, so Back returns to the list.
            getParentFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                    .replace(R.id.fragment_container, fragment, "cities_item_fragment")
                    .addToBackStack("cities_item_fragment")
                    .commit();
        }
    }
}
