/*
 * Lets the user pick two trip endpoints on a Google map, origin A and destination B, and then
 * opens a route search for them. A point can be set by tapping the map, tapping a stop marker,
 * dragging a marker, choosing an autocomplete suggestion, or using the device location. Points,
 * their texts, the camera position and the search radius all live in SearchMapViewModel LiveData:
 * handlers write there, mostly through setPoint, and observers registered in onCreateView and
 * onMapReady redraw the markers and text fields. Two RxJava pipelines work off the main thread:
 * typed text turns into stop and Places suggestions, and camera idle events load the stop markers
 * inside the visible bounds. Map work starts only in onMapReady, and onDestroyView removes the
 * markers and disposes every subscription.
 */
package ua.in.citybus.search;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Slide;
import android.transition.Transition;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.jakewharton.rxbinding2.widget.RxAutoCompleteTextView;
import com.jakewharton.rxbinding2.widget.RxTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.CityRepository;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.MapScaleView;

/**
 * Map with marker-based search. Search based on 2 markers - start and finish points.
 * Markers can be moved, markers can be searched by address, markers can be set by clicking on map.
 */
public class SearchMapFragment extends BaseFragment
        implements OnMapReadyCallback, View.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * Handle marker state and display in map.
     */
    private static class MarkerHolder {
        /**
         * Radius circle around the marker; it stays null until show runs and goes back to null in
         * clear.
         */
        Circle circle;
        /**
         * Draggable point marker, null while the point is unset; the drag and click handlers
         * compare against it with equals to tell A from B.
         */
        Marker marker;
        /**
         * Assigned in onMapReady before the position observers are registered; it is read only
         * when the marker is first created.
         */
        BitmapDescriptor icon;
        /**
         * Color for the circle stroke, and for its fill at alpha 64 of 255 (about a quarter
         * opaque).
         */
        @ColorRes
        int colorRes;
        /**
         * Starts from the search radius setting; onRadiusChanged later replaces it from
         * viewModel.searchRadius.
         */
        int radius = AppSettings.getSearchRadius();

        MarkerHolder(int colorRes) {
            this.colorRes = colorRes;
        }

        /**
         * Nulls both references after removing them from the map, so the next show creates fresh
         * objects instead of moving removed ones.
         */
        public void clear() {
            if (marker != null) {
                marker.remove();
                marker = null;
            }
            if (circle != null) {
                circle.remove();
                circle = null;
            }
        }

        /**
         * Does nothing until a circle exists. Otherwise it reapplies the radius and recomputes
         * visibility for the current zoom, so it must run after every zoom or radius change.
         */
        void refresh(GoogleMap map) {
            if (circle != null) {
                circle.setRadius(radius);
                // Worked values of the threshold below: radius 100 gives 14.2, radius 400 gives
                // 14.2 - 2 = 12.2, radius 50 gives 15.2. The circle is visible only at a zoom
                // strictly above that value.
                float currentZoom = map.getCameraPosition().zoom;
                // the circle is shown only from the zoom at which it is large enough on screen
                double dotZoom = 14.2 - Math.log(radius / 100.0F) / Math.log(2);
                circle.setVisible(currentZoom > dotZoom);
            }
        }

        /**
         * Creates the marker and circle on the first call and only moves them afterwards, so
         * repeated observer updates never stack duplicates on the map.
         */
        void show(LatLng position, GoogleMap map, Context context) {
            // With any null argument, nothing happens and no marker appears.
            if (position == null || map == null || context == null) return;
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions()
                    .position(position)
                    .draggable(true)
                    .anchor(0.5f, 0.5f)
                    .icon(icon)
                    .zIndex(1));
            } else {
                marker.setPosition(position);
            }
            if (circle == null) {
                @ColorInt int colorAccent = ContextCompat.getColor(context, colorRes);
                @ColorInt int fillColor = ColorUtils.setAlphaComponent(colorAccent, 64);
                circle = map.addCircle(new CircleOptions()
                    .center(position)
                    .radius(radius)
                    .strokeWidth(0)
                    .strokeColor(colorAccent)
                    .fillColor(fillColor));
            } else {
                circle.setCenter(position);
            }
            refresh(map);
        }

        /**
         * Stores the radius even when no circle exists yet, so the next show builds the circle
         * with the new value.
         */
        void setRadius(int radius, GoogleMap map) {
            this.radius = radius;
            refresh(map);
        }
    }

    /**
     * Autocomplete row of one of three kinds: type 1 is a local stop with id and coordinates, type
     * 2 is a Places prediction that has a place id but no coordinates until fetched, type 3 is the
     * search-by-address entry carrying the typed text in secondaryText.
     */
    static class Suggestion {
        final int type;
        final String primaryText;
        final String secondaryText;
        /**
         * Set only for type 2 rows; fetchPlaceDetails passes it to the Places fetch.
         */
        String fullPlaceId;
        Long placeId;
        /**
         * Given at construction for type 1, filled in by fetchPlaceDetails for type 2, and left
         * null for type 3.
         */
        LatLng latLng;

        Suggestion(Long placeId, String primaryText, String secondaryText, LatLng latLng) {
            this.type = 1;
            this.placeId = placeId;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.latLng = latLng;
        }

        Suggestion(String fullPlaceId, String primaryText, String secondaryText) {
            this.type = 2;
            this.fullPlaceId = fullPlaceId;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        Suggestion(String primaryText, String secondaryText) {
            this.type = 3;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
        }

        /**
         * ArrayAdapter and AutoCompleteTextView turn a chosen item into field text through
         * toString. Returning the typed text for type 3 leaves the field showing what the user
         * entered.
         */
        @Override
        public String toString() {
            return type == 3 ? secondaryText : primaryText;
        }
    }

    /**
     * Keeps its own reference to the suggestion list so getView can read rows by position.
     */
    private static class SuggestionAdapter extends ArrayAdapter<Suggestion> {
        private Context context;
        private int layoutRes;
        private List<Suggestion> suggestions;

        SuggestionAdapter(@NonNull Context context, int resource, @NonNull List<Suggestion> suggestions) {
            super(context, resource, suggestions);
            this.context = context;
            this.layoutRes = resource;
            this.suggestions = suggestions;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is passed in and inflates a new one only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            }

            TextView nameView = convertView.findViewById(R.id.name);
            TextView locationView = convertView.findViewById(R.id.location);

            Suggestion suggestion = suggestions.get(position);
            nameView.setText(suggestion.primaryText);
            // Type 3 rows get the disabled text state. They stay clickable, and
            // onSuggestionSelected handles them.
            nameView.setEnabled(suggestion.type != 3);

            // The second line is hidden when empty and always hidden for type 3, whose
            // secondaryText is the raw query.
            boolean hasSecondary = !TextUtils.isEmpty(suggestion.secondaryText) && suggestion.type != 3;
            locationView.setText(hasSecondary ? suggestion.secondaryText : "");
            locationView.setVisibility(hasSecondary ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Origin point; onMapReady gives it the icon built with color index 1.
     */
    private final MarkerHolder markerA = new MarkerHolder(R.color.markerColor1);
    private final MarkerHolder markerB = new MarkerHolder(R.color.markerColor2);
    /**
     * Holds every Rx subscription this fragment makes; onDestroyView clears it so no pipeline
     * touches views after they are gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    // map is not available until onMapReady
    private GoogleMap map;
    /**
     * Stays hidden until a location permission is found granted, either in onMapReady or in
     * onRequestPermissionsResult.
     */
    private View locationContainer;
    /**
     * Used as shared-element transition views when openRoutesSearch replaces this fragment.
     */
    private View headerView, footerView;
    private MapScaleView scaleView;
    /**
     * Built in onMapReady before the stop-marker pipeline is subscribed; updateStopMarkers uses it
     * for every new stop marker.
     */
    private BitmapDescriptor stopMarkerIcon;
    private SearchMapViewModel viewModel;
    /**
     * Stop markers currently on the map, keyed by stop id; updateStopMarkers replaces the whole
     * array on each refresh.
     */
    private LongSparseArray<Marker> stopMarkers = new LongSparseArray<>();
    private PlacesClient placesClient;
    /**
     * Current city bounds, read once in onCreate; Places predictions are restricted to this
     * rectangle.
     */
    private RectangularBounds searchBounds;

    @Override
    public int getPageIndex() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the points and camera survive view recreation and
        // configuration changes.
        viewModel = new ViewModelProvider(this).get(SearchMapViewModel.class);
        // android.transition.Slide exists only from API 21, so older devices get no transition.
        if (Build.VERSION.SDK_INT >= 21) {
            // slide out on exit and back in on return
            Transition slide = new Slide(Gravity.BOTTOM);
            setExitTransition(slide);
            setReenterTransition(slide);
        }
        searchBounds = CityBusApplication.getCurrentCity().getBounds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view, starts the async map load and binds the search fields and buttons.
        // Anything that needs the map waits for onMapReady.
        View root = inflater.inflate(R.layout.fragment_search_map, container, false);

        AppConfig.logScreenView(getContext(), "search");

        // map is a fragment inside this fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment fragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction()
            .replace(R.id.map_container, fragment, "search_map_fragment")
            .commit();
        // onMapReady is called later; until then the map field is null, which is why several
        // handlers check it.
        fragment.getMapAsync(this);

        AutoCompleteTextView searchA = root.findViewById(R.id.search_address_a);
        AutoCompleteTextView searchB = root.findViewById(R.id.search_address_b);

        headerView = root.findViewById(R.id.search_header);
        footerView = root.findViewById(R.id.search_footer);

        // Places.initialize must run before createClient; binding the search inputs depends on
        // placesClient already being set.
        Places.initialize(CityBusApplication.getInstance(), getString(R.string.google_maps_key));
        placesClient = Places.createClient(getContext());

        bindSearchInput(searchA);
        bindSearchInput(searchB);

        bindSuggestionClicks(searchA);
        bindSuggestionClicks(searchB);

        root.findViewById(R.id.search_clear_a).setOnClickListener(this);
        root.findViewById(R.id.search_clear_b).setOnClickListener(this);
        root.findViewById(R.id.search_a).setOnClickListener(this);
        root.findViewById(R.id.search_b).setOnClickListener(this);

        // Every child of the menu goes to onClick, which dispatches by view id.
        ViewGroup searchMenu = root.findViewById(R.id.search_menu);
        for (int i = 0; i < searchMenu.getChildCount(); i++) {
            searchMenu.getChildAt(i).setOnClickListener(this);
        }

        locationContainer = root.findViewById(R.id.btn_location_container);
        root.findViewById(R.id.btn_zoom_in).setOnClickListener(this);
        root.findViewById(R.id.btn_zoom_out).setOnClickListener(this);
        root.findViewById(R.id.btn_location).setOnClickListener(this);
        scaleView = root.findViewById(R.id.map_scale);

        viewModel.originText.observe(getViewLifecycleOwner(), text -> {
            // Comparing first avoids resetting the field while it already shows the text. When
            // setText does run, shouldSearch sees the field equal to the LiveData value and skips
            // the search.
            if (!searchA.getText().toString().equals(text)) searchA.setText(text);
        });

        viewModel.destinationText.observe(getViewLifecycleOwner(), text -> {
            if (!searchB.getText().toString().equals(text)) searchB.setText(text);
        });

        return root;
    }

    /**
     * True only when the field differs from its LiveData text and the debounced text has at least
     * 4 characters. For example, typing "Mir" does not search but "Mira" does. Text written by
     * setPoint after a selection matches the LiveData value and never searches again.
     */
    private boolean shouldSearch(AutoCompleteTextView searchView, String text) {
        LiveData<String> textData;
        if (searchView.getId() == R.id.search_address_a) {
            textData = viewModel.originText;
        } else {
            textData = viewModel.destinationText;
        }
        String linkedText = textData.getValue();
        return !searchView.getText().toString().equals(linkedText) && text.length() >= 4;
    }
    /**
     * One type 1 row per matching stop, in the order given. The search-by-address row is appended
     * last, only when no Places session exists and canSaveSearch allows it. With no stops, the
     * list is that single row or empty.
     */
    private List buildSuggestions(String text, List stops) {
        List suggestions = new ArrayList();
        Stop stop;
        for (Object obj: stops) {
            stop = (Stop) obj;
            suggestions.add(new SearchMapFragment.Suggestion(stop.getId(), stop.getName(), getString(R.string.search_stop), stop.getPosition()));
        }
        SearchMapViewModel viewModel = this.viewModel;
        if (viewModel.sessionToken == null && viewModel.canSaveSearch()) {
            suggestions.add(new SearchMapFragment.Suggestion(getString(R.string.search_by_address), text));
        }
        return suggestions;
    }
    /**
     * Runs on the io scheduler inside bindSearchInput's flatMap. Observable.just evaluates
     * searchStops and Tasks.await eagerly, so the stop query and the blocking Places call both
     * happen right here, before anything subscribes.
     */
    private Observable fetchPredictions(String text) throws InterruptedException, ExecutionException {
        // matching stops come first
        Observable<List> rawData = Observable.just(CityBusApplication
                .getDataManager().searchStops(text)).map(stopsList ->
                    buildSuggestions(text, stopsList) );

        // A non-null sessionToken means the user has chosen search by address, so Places address
        // predictions are added.
        if (viewModel.sessionToken != null) {
            FindAutocompletePredictionsRequest req = buildPredictionsRequest(text);

            // Tasks.await blocks this io thread until Places answers. A failure is thrown as
            // ExecutionException and reaches showSearchError through the stream's error path.
            Observable<List> googleGeocodeApiObs = Observable
                .just(Tasks.await(placesClient.findAutocompletePredictions(req)))
                .map(predictionsResponse -> {
                    List<Suggestion> suggestions = new ArrayList<>();
                    for (AutocompletePrediction p : predictionsResponse.getAutocompletePredictions()) {
                        // Passing null as the style gives the texts without match highlighting
                        // spans.
                        suggestions.add(new Suggestion(p.getPlaceId(), p.getPrimaryText(null).toString(), p.getSecondaryText(null).toString()));
                    }
                    return suggestions;
                });

            // stops followed by address predictions
            rawData = Observable.zip(rawData, googleGeocodeApiObs, (stops, places) -> {
                stops.addAll(places);
                return stops;
            });
        }

        return rawData;
    }

    /**
     * Builds a new adapter on each result. The dropdown is hidden only when there is exactly one
     * suggestion whose primaryText equals the field text, for example the field reads "Central
     * Square" and the only match is that stop.
     */
    private void showPredictions(AutoCompleteTextView searchView, List suggestions) {
        SuggestionAdapter adapter = new SuggestionAdapter(getContext(),
            R.layout.fragment_search_predictions_list_item, suggestions);
        searchView.setAdapter(adapter);
        String text = searchView.getText().toString();
        // do not show dropdown if there is no other options to select
        if (suggestions.size() != 1
                || !text.equals(((Suggestion)suggestions.get(0)).primaryText )) {
            searchView.showDropDown();
        } else {
            searchView.dismissDropDown();
        }
    }

    /**
     * Closes any stale dropdown and shows a generic service error toast.
     */
    private void showSearchError(AutoCompleteTextView searchView, Throwable e) {
        searchView.dismissDropDown();
        MapUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
    }

    /**
     * getLastLocation can succeed with a null result when no fix is cached. That case is handled
     * like a failure: a toast, then a check of the location settings.
     */
    private void onLocationResult(@NonNull Task task) {
        if (task.isSuccessful() && task.getResult() != null) {
            Location currentLocation = (Location) task.getResult();
            onLocationSelected(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else {
            MapUtils.showToast(getContext(), getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
            MapUtils.checkLocationSettings(getActivity());
        }
    }

    /** Applies the new radius to both markers */
    private void onRadiusChanged(GoogleMap map, Integer radius) {
        markerA.setRadius(radius, map);
        markerB.setRadius(radius, map);
    }

    /**
     * Refreshes both circles for the new zoom, then animates only when the stored position differs
     * from the camera. moveToPosition stores the current camera on idle, so that echo returns
     * early instead of looping.
     */
    private void onCameraChanged(GoogleMap map, CameraPosition pos) {
        markerA.refresh(map);
        markerB.refresh(map);
        if (pos == null || map.getCameraPosition().equals(pos)) return;
        map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Called by the originPosition observer; a null value, as set by the clear buttons, removes
     * the marker and circle.
     */
    private void updateMarkerA(GoogleMap map, LatLng position) {
        if (position == null) {
            markerA.clear();
        } else {
            markerA.show(position, map, getContext());
        }
    }

    private void updateMarkerB(GoogleMap map, LatLng position) {
        if (position == null) {
            markerB.clear();
        } else {
            markerB.show(position, map, getContext());
        }
    }

    // stores the camera position and emits the visible bounds
    private void moveToPosition(GoogleMap map, ObservableEmitter e) {
        // Runs from the camera idle listener on the main thread, which LiveData.setValue requires.
        viewModel.cameraPosition.setValue(map.getCameraPosition());
        e.onNext(map.getProjection().getVisibleRegion().latLngBounds);
    }
    /**
     * Installs the single camera idle listener, so each idle event emits the visible bounds into
     * the Rx emitter; calling it again replaces the earlier listener.
     */
    private void scheduleCameraMove(GoogleMap map, ObservableEmitter e) {
        map.setOnCameraIdleListener(() -> { moveToPosition(map, e); });
    }
    private void onBoundsChanged(GoogleMap map, LatLngBounds latLngBounds) { scaleView.update(map.getCameraPosition()); }
    /**
     * Runs on every camera move frame, so the scale follows gestures before idle.
     */
    private void updateScale(GoogleMap map) {
        scaleView.update(map.getCameraPosition());
    }

    // Lots of stops spam the UI thread, so there must be a zoom limit for showing stops markers
    // and refresh only visible area, not the whole city on each camera move
    private boolean clearMarkersIfZoomedOut(GoogleMap map, LatLngBounds latLngBounds) {
        // Strict comparison: at zoom 15.0 exactly, markers are cleared and the stop lookup is
        // filtered out, while at 15.5 the lookup proceeds.
        boolean showMarkers = map.getCameraPosition().zoom > 15;
        if (!showMarkers) {
            for (int i = 0; i < stopMarkers.size(); i++) stopMarkers.valueAt(i).remove();
            stopMarkers.clear();
        }
        return showMarkers;
    }
    /**
     * Reconciles with the existing markers instead of redrawing. With old ids {1,2,3} and visible
     * stops {2,3,4}, markers 2 and 3 move to the new array, 4 is created, and 1 is left behind,
     * removed from the map and dropped.
     */
    private void updateStopMarkers(GoogleMap map, List stops) {
        LongSparseArray<Marker> newMarkers = new LongSparseArray<>(stops.size());
        for (Object obj: stops) {
            Stop stop = (Stop) obj;
            long id = stop.getId();
            if (stopMarkers.indexOfKey(id) < 0) {
                Marker newMarker = map.addMarker(new MarkerOptions()
                        .position(stop.getPosition())
                        .icon(stopMarkerIcon)
                        .zIndex(0)
                        .anchor(0.5f, 0.5f));
                newMarkers.put(id, newMarker);
            } else {
                newMarkers.put(id, stopMarkers.get(id));
                stopMarkers.remove(id);
            }
        }
        // Remove stop markers that are not visible anymore
        for (int i = 0; i < stopMarkers.size(); i++) stopMarkers.valueAt(i).remove();
        stopMarkers = newMarkers;
    }

    /** When individual marker is clicked */
    private boolean onMarkerClick(GoogleMap map, Marker marker) {
        // The A and B markers just recenter the camera. A stop marker fills the first unset point
        // with the stop position, or does nothing if both points are set.
        if (marker.equals(markerA.marker) || marker.equals(markerB.marker) ) {
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        } else {
            onLocationSelected(marker.getPosition());
        }
        return true; // if true, no default behaviour (center on selected marker)
    }

    /**
     * Maps a clicked row to its Suggestion, fetches coordinates on io when needed and applies the
     * result on the main thread. doOnError shows the toast before retry resubscribes, so later
     * clicks keep working after a failed fetch.
     */
    private void bindSuggestionClicks(AutoCompleteTextView searchView) {
        Observable<Suggestion> source = RxAutoCompleteTextView.itemClickEvents(searchView)
                .map(itemClickEvent -> (Suggestion) searchView.getAdapter().getItem(itemClickEvent.position()))
                .observeOn(Schedulers.io())
                .flatMap(this::fetchPlaceDetails)
                .observeOn(AndroidSchedulers.mainThread());

        disposables.add(source.doOnError(this::onSearchError).retry().subscribe(
            suggestion -> onSuggestionSelected(searchView, suggestion),
            this::onSearchError));
    }

    /**
     * debounce(1000 ms) passes text only after it has stayed unchanged for a second, so quick
     * typing of "Mira" issues one query instead of four. Filtering runs on the main thread before
     * the switch to io for fetchPredictions.
     */
    private void bindSearchInput(AutoCompleteTextView searchView) {
        Observable<List> textData = RxTextView.textChanges(searchView)
                .debounce(1000, TimeUnit.MILLISECONDS)
                .map(CharSequence::toString)
                .filter(text -> {
                    return shouldSearch(searchView, text);
                })
                .observeOn(Schedulers.io())
                .flatMap(text -> {
                    return fetchPredictions(text);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .share();
        disposables.add(textData.subscribe(
            suggestions -> showPredictions(searchView, suggestions),
            e -> showSearchError(searchView, e)
        ));
    }

    /**
     * 0 selects the origin and any other value the destination; nothing happens before the map is
     * ready or while the point is unset.
     */
    private void centerOnPoint(int pos) {
        LatLng position = (pos == 0 ? viewModel.originPosition : viewModel.destinationPosition).getValue();
        if (map != null && position != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    /**
     * Sets the position first, so the marker observer runs at once. A null text asks the view
     * model to look up a name for the position; otherwise the given text is stored.
     */
    private void setPoint(int pos, LatLng position, String text) {
        MutableLiveData<LatLng> posData = (pos == 0 ? viewModel.originPosition : viewModel.destinationPosition);
        posData.setValue(position);
        if (text == null) {
            viewModel.loadPlaceName(position, pos); // overwrite entered text
        } else {
            (pos == 0 ? viewModel.originText : viewModel.destinationText).setValue(text);
        }

        if (map != null) {
            // bring the new point into view, leaving room for the search panels
            LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds
                .including(position);
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels - (int)(160 * getResources().getDisplayMetrics().density);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, 0));
        }
    }

    /**
     * Runs only while the view and activity exist, and assumes the host activity is MainActivity.
     */
    private void restoreDefaultPoints() {
        if (getActivity() == null || getView() == null) {
            return;
        }

        TutorialHelper tutorialHelper = ((MainActivity)getActivity()).getTutorialHelper();
        // Places A and B on the stops at one third and two thirds of the stop id list the first
        // default route returns for argument 1. With 30 stops, those are indices 10 and 20.
        if (tutorialHelper.shouldShowSearchStart()) {
            CityRepository dataManager = CityBusApplication.getDataManager();
            ArrayList<Long> routeStops = dataManager.findFirstRoute(CityBusApplication.getCurrentCity().getDefaultRoutes()).getStopIds((byte) 1);
            Stop p1 = dataManager.getStop(routeStops.get(routeStops.size() / 3));
            setPoint(0, p1.getPosition(), null);
            Stop p2 = dataManager.getStop(routeStops.get(routeStops.size() * 2/3));
            setPoint(1, p2.getPosition(), null);
            tutorialHelper.showSearchStart(getView().findViewById(R.id.search_panel), this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (getView() == null) return; // the view may be gone by the time the map is ready
        this.map = map;

        // The style resource depends on whether points of interest are enabled in settings.
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(),
                AppSettings.isMapPoiEnabled()? R.raw.map_style_no_stops : R.raw.map_style_no_stops_no_poi));
        map.setMapType(AppSettings.getMapType());
        map.setTrafficEnabled(AppSettings.isMapTrafficEnabled());
        map.getUiSettings().setCompassEnabled(AppSettings.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(AppSettings.isMapRotationEnabled());
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Request code 1 must match the check in onRequestPermissionsResult. The location button
        // is shown once a permission is granted, here or after the prompt.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asks only when neither fine nor coarse location is granted; the result comes back in
            // onRequestPermissionsResult.
            requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        } else {
            map.setMyLocationEnabled(true);
            locationContainer.setVisibility(View.VISIBLE);
        }
        viewModel.searchRadius.observe(getViewLifecycleOwner(), radius -> {
            onRadiusChanged(map, radius);
        });
        // restore position or set default
        CameraPosition pos = viewModel.cameraPosition.getValue();
        // moveCamera jumps without animation, using the view model position after recreation or
        // the saved setting otherwise.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos != null ? pos : AppSettings.getMapCameraPosition()));
        // The first delivered value equals the camera just set, so onCameraChanged only refreshes
        // the circles.
        viewModel.cameraPosition.observe(getViewLifecycleOwner(), cameraPos -> {
            onCameraChanged(map, cameraPos);
        });

        // Built before the stop-marker pipeline below is subscribed, since updateStopMarkers uses
        // it.
        stopMarkerIcon = MapUtils.toBitmapDescriptor(AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops), 12, 12);

        IconFactory markerColors = new IconFactory(getContext());
        // The color index is set before each createIcon call, so A and B get different icons.
        markerColors.setColorIndex(1);
        markerA.icon = BitmapDescriptorFactory.fromBitmap(markerColors.createIcon(getString(R.string.search_marker_name_a)));
        markerColors.setColorIndex(2);
        markerB.icon = BitmapDescriptorFactory.fromBitmap(markerColors.createIcon(getString(R.string.search_marker_name_b)));
        viewModel.originPosition.observe(getViewLifecycleOwner(), latLng ->
            { updateMarkerA(map, latLng); });
        viewModel.destinationPosition.observe(getViewLifecycleOwner(), latLng ->
            { updateMarkerB(map, latLng); });

        // hide the radius circle while its marker is dragged
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker m) {
                // Only the A and B markers are created draggable, so any marker that is not A is
                // B.
                MarkerHolder holder = m.equals(markerA.marker) ? markerA : markerB;

                if (holder.circle != null) {
                    holder.circle.setVisible(false);
                }
            }

            @Override
            public void onMarkerDrag(Marker m) {}

            @Override
            public void onMarkerDragEnd(Marker m) {
                // Stores the dropped position and requests its place name. The position observer
                // then calls show, whose refresh makes the circle visible again when the zoom
                // allows.
                setPoint(m.equals(markerA.marker) ? 0 : 1, m.getPosition(), null);
            }
        });

        // The camera idle listener is installed when the stream is subscribed.
        // subscribeOn(mainThread) keeps that registration on the main thread, which the map API
        // requires.
        Observable<LatLngBounds> boundsEvents = Observable.<LatLngBounds>create(e -> {
            scheduleCameraMove(map, e);
        }).subscribeOn(AndroidSchedulers.mainThread() );
        // With the scale enabled, it updates on every move frame and again on each idle event.
        if (AppSettings.isMapScaleEnabled()) {
            boundsEvents = boundsEvents.doOnNext(latLngBounds -> {
                    onBoundsChanged(map, latLngBounds);
                });
            map.setOnCameraMoveListener(() -> { updateScale(map); });
            scaleView.update(map.getCameraPosition());
        }

        // show markers on stops when zoom is greater than 15
        disposables.add(boundsEvents
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter(latLngBounds -> clearMarkersIfZoomedOut(map, latLngBounds))
                .observeOn(Schedulers.computation())
                .map(latLngBounds -> CityBusApplication.getDataManager().findStopsInBounds(latLngBounds))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> updateStopMarkers(map, s), e -> { }));

        // A tap fills the first unset point and is ignored once both are set.
        map.setOnMapClickListener(this::onLocationSelected);
        map.setOnMarkerClickListener((m) -> {
            return onMarkerClick(map, m);
        });

        restoreDefaultPoints();

        if (getArguments() != null) {
            LatLng position1 = getArguments().getParcelable("position_a");
            LatLng position2 = getArguments().getParcelable("position_b");
            if (position1 != null) setPoint(0, position1, null);
            if (position2 != null) setPoint(1, position2, null);
            if (position1 != null && position2 != null) {
                // Frames both argument points with 100 px padding, replacing the camera that
                // setPoint may have animated to.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().include(position1).include(position2).build(), 100));
            }
        }
    }

    /** Puts the location into the first point that is not set yet */
    public void onLocationSelected(LatLng location) {
        // Origin is filled first, then destination. When both are set, the location is dropped;
        // for example, a second map tap after a swap changes nothing.
        int point;
        if (viewModel.originPosition.getValue() == null) {
            point = 0;
        } else if (viewModel.destinationPosition.getValue() == null) {
            point = 1;
        } else {
            return;
        }

        setPoint(point, location, null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.search_a) {
            centerOnPoint(0);

        } else if (id == R.id.search_b) {
            centerOnPoint(1);

        } else if (id == R.id.search_clear_a) {
            // Clearing the text and position lets the observers empty the field and remove marker
            // A.
            viewModel.originText.setValue("");
            viewModel.originPosition.setValue(null);

        } else if (id == R.id.search_clear_b) {
            viewModel.destinationText.setValue("");
            viewModel.destinationPosition.setValue(null);

        } else if (id == R.id.search_config) {
            Bundle args = BaseDialogFragment.createArguments(v);
            SearchConfigDialog configDialog = new SearchConfigDialog();
            // Showing a dialog after the state is saved would throw, so the show is skipped then.
            configDialog.setTargetFragment(this, 1);
            configDialog.setArguments(args);
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                configDialog.show(getParentFragmentManager(), "search_config_dialog");
            }

        } else if (id == R.id.search_clear) {
            viewModel.originText.setValue("");
            viewModel.destinationText.setValue("");
            viewModel.originPosition.setValue(null);
            viewModel.destinationPosition.setValue(null);

        } else if (id == R.id.search_current) {
            // Without either permission, this asks and does nothing else. The user has to tap
            // again after granting.
            if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
            } else {
                // last known device location
                Task task = LocationServices.getFusedLocationProviderClient(getContext()).getLastLocation();
                // The result is delivered through onLocationResult, bound to the activity
                // lifecycle.
                if (task != null) {
                    task.addOnCompleteListener(getActivity(), this::onLocationResult);
                }
            }

        } else if (id == R.id.search_swap) {
            swapPoints();

        } else if (id == R.id.search_find) {
            openRoutesSearch();

        } else if (id == R.id.btn_location) {
            FragmentActivity activity = getActivity();
            // Moves to the device location only when the activity exists and one of the location
            // permissions is granted.
            if (activity != null
                && (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
                MapUtils.moveToMyLocation(activity, map);
            }
        } else if (id == R.id.btn_zoom_in && map != null) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.btn_zoom_out && map != null) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        }
    }

    private void swapPoints() {
        // Swaps only when both markers are on the map. Origin text and position are saved in
        // locals first, because the origin setters overwrite them.
        if (markerA.marker != null && markerB.marker != null) {
            String textA = viewModel.originText.getValue();
            LatLng latLngA = viewModel.originPosition.getValue();
            viewModel.originText.setValue(viewModel.destinationText.getValue());
            viewModel.originPosition.setValue(viewModel.destinationPosition.getValue());
            viewModel.destinationText.setValue(textA);
            viewModel.destinationPosition.setValue(latLngA);
        }
    }

    private FindAutocompletePredictionsRequest buildPredictionsRequest(String query) {
        // Restricted to the city bounds and to addresses in Ukraine. The same session token goes
        // to fetchPlaceDetails, so the autocomplete queries and the place fetch form one Places
        // session.
        return FindAutocompletePredictionsRequest.builder()
            .setLocationRestriction(searchBounds)
            .setCountry("UA")
            .setTypeFilter(TypeFilter.ADDRESS)
            .setSessionToken(viewModel.getSessionToken())
            .setQuery(query)
            .build();
    }

    /**
     * Runs on the io scheduler. For type 2 it blocks on the Places fetch of name and coordinates
     * and writes them into the same Suggestion object; every other type passes through unchanged.
     */
    private Observable fetchPlaceDetails(Suggestion suggestion) throws InterruptedException, ExecutionException {

        // address predictions carry no coordinates, so they are fetched from Places
        if (suggestion.type == 2) {
            List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
            FetchPlaceRequest request = FetchPlaceRequest.builder(suggestion.fullPlaceId, fields)
                .setSessionToken(viewModel.getSessionToken())
                .build();
            return Observable.just(Tasks.await(placesClient.fetchPlace(request))).map(response -> {
                suggestion.latLng = response.getPlace().getLatLng();
                return suggestion;
            });
        } else {
            return Observable.just(suggestion);
        }
    }

    private void onSuggestionSelected(AutoCompleteTextView searchView, Suggestion suggestion) {
        // Choosing the address row only starts a Places session, so later fetchPredictions calls
        // add address predictions.
        if (suggestion.type == 3) {
            // requests a session token for address search
            viewModel.getSessionToken();
        } else {
            // The chosen text goes into LiveData, so the field matches it and shouldSearch does
            // not search again.
            setPoint(searchView.getId() == R.id.search_address_a ? 0 : 1, suggestion.latLng, suggestion.primaryText);
            MapUtils.hideKeyboard(searchView);
            // A completed address selection ends the Places session, so later searches fall back
            // to stops plus the address row.
            if (suggestion.type == 2) {
                viewModel.resetSession();
            }
        }
    }
    /**
     * Shared error display for the suggestion-click pipeline.
     */
    private void onSearchError(Throwable e) {
        MapUtils.showToast(getContext(), getString(R.string.search_service_unavailable), Toast.LENGTH_LONG);
    }

    @Override
    public void onDestroyView() {
        // Markers are removed before the map is cleared, and subscriptions are disposed so no
        // pipeline runs against destroyed views.
        markerA.clear();
        markerB.clear();
        stopMarkers.clear();
        disposables.clear();
        if (map != null) {
            map.clear();
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Recomputes circle visibility and radius when the dialog closes; the null checks mean
        // circles exist, which implies the map is set.
        if (markerA.circle != null) markerA.refresh(map);
        if (markerB.circle != null) markerB.refresh(map);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 matches both permission requests. A grant of either permission enables
        // the location layer and the button once the map is ready.
        if (requestCode == 1 && grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            if (map != null) {
                map.setMyLocationEnabled(true);
                locationContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void openRoutesSearch() {
        // Needs both points; otherwise it only shows a toast.
        LatLng position1 = viewModel.originPosition.getValue();
        LatLng position2 = viewModel.destinationPosition.getValue();
        if (position1 != null && position2 != null) {
            Bundle args = new Bundle();
            // Same argument keys that onMapReady reads, so a fragment built with these arguments
            // starts with both points set.
            args.putParcelable("position_a", position1);
            args.putParcelable("position_b", position2);
            args.putString("address_a", viewModel.originText.getValue());
            args.putString("address_b", viewModel.destinationText.getValue());

            Fragment fragment = new SearchResultsFragment();
            fragment.setArguments(args);
            String headerTransitionName = getString(R.string.transition_search_header);
            String footerTransitionName = getString(R.string.transition_search_footer);
            // Transition names are set at runtime right before being registered as shared
            // elements.
            ViewCompat.setTransitionName(headerView, headerTransitionName);
            ViewCompat.setTransitionName(footerView, footerTransitionName);

            // The transaction is skipped after the state is saved, since committing then would
            // throw; the back stack entry lets back return to this map.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.addSharedElement(headerView, headerTransitionName);
                transaction.addSharedElement(footerView, footerTransitionName);
                transaction.replace(R.id.fragment_container, fragment, "routes_search_list_fragment")
                        .addToBackStack("routes_search_list_fragment")
                        .commit();
            }
        } else {
            MapUtils.showToast(getContext(), getString(R.string.search_two_points_required), Toast.LENGTH_SHORT);
        }
    }
}
