/*
 * Tests MainActivity's search page. It covers setting points A and B by map taps, stop markers,
 * drags, swap, clear and current location; typed suggestions from stops and address predictions;
 * the search settings dialog; and the trip list with its route details and trip map. Each test
 * downloads Mariupol's data through a fresh ApiServer and opens page 3. Helpers then reach the
 * page fragment by its "search_fragment" tag, its GoogleMap through TestSupport.map, and the
 * chosen points through SearchMapViewModel. The NamingGeocoder shadow names every place by its
 * coordinates, so expected text comes from name(). The last test calls SearchViewModel.search
 * directly, with no screen.
 */
package ua.in.citybus.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.sleepIdle;
import static ua.in.citybus.TestSupport.waitFor;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FoundRoute;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppSettings;

/**
 * The search page (MainActivity page 3): points A and B, address search, search settings and the
 * trips found, on Mariupol's data from the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = SearchScreenTest.NamingGeocoder.class)
public class SearchScreenTest {
    private ApiServer server;
    /**
     * Set by openSearchPage. Every helper below reads it, so that method must run first.
     */
    private MainActivity activity;

    @Before
    public void downloadCity() throws Exception {
        server = TestSupport.downloadMariupol(TestSupport.copyServerData());
    }

    @After
    public void stopServer() {
        // server stays null if the download in setup threw, so the check keeps a second error out
        // of the report.
        if (server != null) server.stop();
    }

    /**
     * Builds MainActivity with no extras, switches to page 3, and waits for the fragment, its view
     * and its map. A test may call it twice, and each call builds a new activity.
     */
    private SearchMapFragment openSearchPage() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPage(3);
        waitFor(() -> page() != null && page().getView() != null && map() != null, 10);
        return page();
    }

    private SearchMapFragment page() {
        // Looked up on every call rather than kept, so helpers follow whichever fragment holds the
        // tag now, for example after onBackPressed.
        return (SearchMapFragment) activity.getSupportFragmentManager().findFragmentByTag("search_fragment");
    }

    private GoogleMap map() {
        return TestSupport.map(page(), "search_map_fragment");
    }

    private SearchMapViewModel points() {
        // Scoped to the page fragment, so this is the same SearchMapViewModel the page writes its
        // points to.
        return new androidx.lifecycle.ViewModelProvider(page()).get(SearchMapViewModel.class);
    }

    private static LatLng near(long stopId) {
        LatLng stop = CityBusApplication.getDataManager().getStop(stopId).getPosition();
        // A fixed 0.0004 degrees of latitude north of the stop, about 44 m. That is inside the 250
        // m search radius and outside a 20 m one, as the last test relies on.
        return new LatLng(stop.latitude + 0.0004, stop.longitude);
    }

    /** A geocoder that names each place by its coordinates. */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores maxResults and always returns one address whose first line is name() of the
            // coordinates.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, name(new LatLng(latitude, longitude)));
            return List.of(address);
        }
    }

    private static String name(LatLng position) {
        // Five decimals with Locale.US, so the decimal point is a dot on any default locale; 47.1,
        // 37.55 gives "47.10000 37.55000".
        return String.format(Locale.US, "%.5f %.5f", position.latitude, position.longitude);
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
        // Drains the looper fully after the click, so its effects can be asserted at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Circle> visibleCircles() {
        List<Circle> circles = new ArrayList<>();
        for (Circle circle : map().getCircles()) if (circle.isVisible()) circles.add(circle);
        return circles;
    }

    @Test
    public void mapTapsDragsStopMarkersAndButtonsSetThePoints() {
        openSearchPage();
        // The camera is moved first so that stop markers exist for the marker tap below.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(near(101), 16));
        // With no point set, a map tap fills A. Its geocoded name arrives later, hence the wait on
        // originText.
        map().performMapClick(near(107));
        waitFor(() -> name(near(107)).equals(points().originText.getValue()), 10);
        assertEquals(near(107), points().originPosition.getValue());
        assertEquals(name(near(107)), text(R.id.search_address_a));

        // a stop marker (shown above zoom 15) fills B with the stop's place
        sleepIdle(1000);
        Stop drama = CityBusApplication.getDataManager().getStop(101);
        Marker stopMarker = null;
        // Matches stop 101's marker by its exact position.
        for (Marker marker : map().getMarkers()) if (marker.getPosition().equals(drama.getPosition())) stopMarker = marker;
        assertNotNull(stopMarker);
        map().performMarkerClick(stopMarker);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(drama.getPosition(), points().destinationPosition.getValue());
        // One circle is drawn around each point, so two after B is set.
        assertEquals(2, map().getCircles().size());

        // dragging A moves it and names the new place
        Marker markerA = null;
        // Point A's marker is matched by position and by being draggable, which sets it apart from
        // other markers.
        for (Marker marker : map().getMarkers()) if (marker.getPosition().equals(near(107)) && marker.isDraggable()) markerA = marker;
        map().performMarkerDrag(markerA, near(108));
        waitFor(() -> name(near(108)).equals(points().originText.getValue()), 10);
        assertEquals(near(108), points().originPosition.getValue());
        // Circle 0 belongs to A and follows the drag.
        assertEquals(near(108), map().getCircles().get(0).getCenter());

        // Swap exchanges both positions: the stop becomes A and the dragged place becomes B.
        click(R.id.search_swap);
        assertEquals(drama.getPosition(), points().originPosition.getValue());
        assertEquals(near(108), points().destinationPosition.getValue());

        // Clear empties the points and removes every circle.
        click(R.id.search_clear);
        assertNull(points().originPosition.getValue());
        assertTrue(map().getCircles().isEmpty());

        // Grants location permission and gives GPS a last known fix, so the current-location
        // button has a place to set as A. The wait below covers the delay in setting it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.1);
        here.setLongitude(37.55);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click(R.id.search_current);
        waitFor(() -> points().originPosition.getValue() != null, 10);
        assertEquals(new LatLng(47.1, 37.55), points().originPosition.getValue());
    }

    private boolean stopMarkerShown(Stop stop) {
        // A marker counts only when it is also visible, because it can sit on the map hidden.
        for (Marker marker : map().getMarkers()) if (marker.getPosition().equals(stop.getPosition()) && marker.isVisible()) return true;
        return false;
    }

    @Test
    public void stopMarkersAreShownAgainWhenThePageComesBack() {
        openSearchPage();
        map().performMapClick(near(116));
        map().performMapClick(near(106));
        Stop drama = CityBusApplication.getDataManager().getStop(101);
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(drama.getPosition(), 16));
        waitFor(() -> stopMarkerShown(drama), 10);
        click(R.id.search_find);
        // After finding trips, back returns to the search page. At zoom 17 the new map must show
        // stop 101's marker again.
        activity.onBackPressed();
        waitFor(() -> page().getView() != null && map() != null, 10);
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(drama.getPosition(), 17));
        waitFor(() -> stopMarkerShown(drama), 10);
    }

    private void type(AutoCompleteTextView field, String text) {
        field.requestFocus();
        field.setText(text);
    }

    private List<String> suggestions(AutoCompleteTextView field) {
        List<String> names = new ArrayList<>();
        // Lists each suggestion's primaryText in adapter order.
        for (int i = 0; i < field.getAdapter().getCount(); i++) names.add(((SearchMapFragment.Suggestion) field.getAdapter().getItem(i)).primaryText);
        return names;
    }

    private void pick(AutoCompleteTextView field, String name) {
        int position = suggestions(field).indexOf(name);
        assertTrue(name + " in " + suggestions(field), position >= 0);
        // Calls the field's item listener directly with throwaway views, so no dropdown has to be
        // shown. The position is found by name, and the assertion fails with the full list when
        // the name is missing.
        field.getOnItemClickListener().onItemClick(new ListView(activity), new View(activity), position, 0);
    }

    @Test
    public void typedTextListsStopsAndAddressesOfTheCity() {
        openSearchPage();
        AutoCompleteTextView fieldA = activity.findViewById(R.id.search_address_a);
        type(fieldA, "Rai");
        sleepIdle(1500);
        // Three letters start no search, so no adapter is set even after waiting.
        assertNull("three letters search nothing", fieldA.getAdapter());

        type(fieldA, "Railw");
        waitFor(() -> fieldA.getAdapter() != null, 10);
        String byAddress = activity.getString(R.string.search_by_address);
        // Matching stops come first, and the search-by-address entry comes last.
        assertEquals(Arrays.asList("Railway Station", byAddress), suggestions(fieldA));
        pick(fieldA, "Railway Station");
        waitFor(() -> points().originPosition.getValue() != null, 10);
        // Picking a stop puts stop 107's position and name into A.
        assertEquals(CityBusApplication.getDataManager().getStop(107).getPosition(), points().originPosition.getValue());
        assertEquals("Railway Station", points().originText.getValue());

        // "search by address" opens a session; then Places predictions of this city come too
        AutoCompleteTextView fieldB = activity.findViewById(R.id.search_address_b);
        type(fieldB, "Prospekt");
        waitFor(() -> fieldB.getAdapter() != null, 10);
        pick(fieldB, byAddress);
        // Picking search by address opens a Places session, seen as a non-null sessionToken.
        waitFor(() -> points().sessionToken != null, 10);
        type(fieldB, "Prospekt Myru");
        waitFor(() -> fieldB.getAdapter() != null && fieldB.getAdapter().getCount() > 1, 10);
        // Zaporizhzhia's Prospekt Myru 10 lies outside Mariupol's bounds
        assertEquals(Arrays.asList("Prospekt Myru 10", "Prospekt Myru 58"), suggestions(fieldB));
        pick(fieldB, "Prospekt Myru 58");
        waitFor(() -> points().destinationPosition.getValue() != null, 10);
        sleepIdle(1000);
        // B gets the fetched place's coordinates once the pick's fetch completes.
        assertEquals(new LatLng(47.1021, 37.5605), points().destinationPosition.getValue());
        assertEquals("Prospekt Myru 58", points().destinationText.getValue());
        // Completing a pick ends the session, so the token is null again.
        assertNull(points().sessionToken);
    }

    @Test
    public void aFailedPlaceFetchLeavesTheNextPickWorking() {
        openSearchPage();
        AutoCompleteTextView fieldB = activity.findViewById(R.id.search_address_b);
        type(fieldB, "Prospekt");
        waitFor(() -> fieldB.getAdapter() != null, 10);
        pick(fieldB, activity.getString(R.string.search_by_address));
        waitFor(() -> points().sessionToken != null, 10);
        type(fieldB, "Prospekt Myru");
        waitFor(() -> fieldB.getAdapter() != null && fieldB.getAdapter().getCount() > 1, 10);
        // the Places service no longer finds the first place that it listed
        ((SearchMapFragment.Suggestion) fieldB.getAdapter().getItem(suggestions(fieldB).indexOf("Prospekt Myru 10"))).fullPlaceId = "gone";
        // The failing fetch shows the service-unavailable toast, and the next pick must still set
        // B.
        pick(fieldB, "Prospekt Myru 10");
        waitFor(() -> activity.getString(R.string.search_service_unavailable).equals(ShadowToast.getTextOfLatestToast()), 10);
        pick(fieldB, "Prospekt Myru 58");
        waitFor(() -> points().destinationPosition.getValue() != null, 10);
        assertEquals(new LatLng(47.1021, 37.5605), points().destinationPosition.getValue());
    }

    @Test
    public void searchSettingsAreSavedAndTheCirclesFollow() {
        openSearchPage();
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(near(101), 16));
        map().performMapClick(near(101));
        shadowOf(Looper.getMainLooper()).idle();
        // A new point's circle uses the default radius of 250 m.
        assertEquals(250, map().getCircles().get(0).getRadius(), 0.1);

        click(R.id.search_config);
        SearchConfigDialog dialog = (SearchConfigDialog) activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog");
        View root = dialog.getView();
        ((ua.in.citybus.views.CustomSeekBar) root.findViewById(R.id.radius)).setValue(500);
        // The ListView is measured and laid out by hand so it has child rows to click. Clicking
        // item 0 takes type "1" out of the saved set, as the assertions show.
        ListView types = root.findViewById(R.id.search_vehicle_types);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 1000);
        types.performItemClick(types.getChildAt(0), 0, 0);
        // OK saves radius and types, redraws the circles at 500 m and dismisses the dialog.
        root.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(500, AppSettings.getSearchRadius());
        assertFalse(AppSettings.getSearchVehicleTypes().contains("1"));
        assertEquals(500, map().getCircles().get(0).getRadius(), 0.1);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search_config_dialog"));
    }

    /**
     * Opens the page, taps A then B, and presses find. It then waits up to 20 for the results
     * fragment's view and for its SearchViewModel to stop loading.
     */
    private SearchResultsFragment findRoutes(LatLng a, LatLng b) {
        openSearchPage();
        map().performMapClick(a);
        map().performMapClick(b);
        click(R.id.search_find);
        SearchResultsFragment results = (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_search_list_fragment");
        waitFor(() -> results.getView() != null && !new androidx.lifecycle.ViewModelProvider(results).get(SearchViewModel.class).loading.getValue(), 20);
        return results;
    }

    @Test
    public void findRoutesListsTripsThatCanBeSavedAndShownOnAMap() {
        SearchResultsFragment results = findRoutes(near(116), near(106));
        RecyclerView list = results.getView().findViewById(R.id.search_recycler);
        // Measured 1000 wide and at most 4000 tall, then laid out, so the RecyclerView creates
        // rows that can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, results.getView().findViewById(R.id.search_progressbar).getVisibility());
        assertEquals(View.GONE, results.getView().findViewById(R.id.search_not_found).getVisibility());
        View row = list.getChildAt(0);
        // route 4 then route 1: walking metres, kilometres ridden and the prices
        assertEquals("4", ((TextView) row.findViewById(R.id.route_name_a)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.route_name_b)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.walk_distance_a)).getText().toString().matches("\\d+.*"));
        assertTrue(((TextView) row.findViewById(R.id.route_price_a)).getText().toString().contains("12"));

        // Tapping the second route's badge opens the route details dialog under "managed_dialog",
        // with route 1 in its arguments.
        row.findViewById(R.id.badge_b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment details = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        assertEquals(1, details.getArguments().getLong("route_id"));
        details.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Tapping the row opens the trip map under "routes_map_dialog".
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RouteMapFragment tripMap = (RouteMapFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_map_dialog");
        GoogleMap[] map = new GoogleMap[1];
        waitFor(() -> {
            // The map fragment is a child of the trip map fragment. getMapAsync is asked again on
            // each poll until a map with lines has come back.
            SupportMapFragment mapFragment = (SupportMapFragment) tripMap.getChildFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof SupportMapFragment).findFirst().orElse(null);
            if (mapFragment != null) mapFragment.getMapAsync(m -> map[0] = m);
            return map[0] != null && !map[0].getPolylines().isEmpty();
        }, 10);
        // This two-route trip is drawn with at least two lines and four markers.
        assertTrue(map[0].getPolylines().size() >= 2);
        assertTrue(map[0].getMarkers().size() >= 4);
        tripMap.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // Ticking the row and pressing the floating button selects the trip's routes 4 and 1 and
        // moves to "tracking_fragment".
        row.findViewById(R.id.check).performClick();
        results.getView().findViewById(R.id.search_fab).performClick();
        // the map page with vehicles keeps the looper busy: only the transaction is run
        activity.getSupportFragmentManager().executePendingTransactions();
        // Compared as sets, since only which routes are selected is checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList(1L, 4L)), new HashSet<>(AppSettings.getSelectedRouteIds()));
        Fragment current = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("tracking_fragment", current.getTag());
    }

    @Test
    public void noRouteAndAMissingPointShowTheirMessages() {
        // Two points far from every stop give no trip, so the not-found text shows and the
        // progress bar is gone.
        SearchResultsFragment results = findRoutes(new LatLng(47.0, 37.3), new LatLng(47.01, 37.31));
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.search_not_found).getVisibility());
        assertEquals(View.GONE, results.getView().findViewById(R.id.search_progressbar).getVisibility());

        // A second, new activity: after clear only A is set, so find shows the two-points message.
        openSearchPage();
        click(R.id.search_clear);
        map().performMapClick(near(101));
        click(R.id.search_find);
        assertEquals(activity.getString(R.string.search_two_points_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsDirectOrTransferTripsWithinTheRadiusAndTypes() {
        Set<String> all = new HashSet<>(Arrays.asList("1", "2", "3"));
        // From near stop 107 to near stop 106, route 1 alone serves both, riding more than 1000 m.
        List<FoundRoute> direct = SearchViewModel.search(near(107), near(106), 250, all);
        assertEquals(1, direct.size());
        assertFalse(direct.get(0).hasSecondRoute());
        assertEquals(1, direct.get(0).getFirstRoute().getId());
        assertTrue(direct.get(0).getRideDistanceA() > 1000);

        // From near stop 116, the trip needs route 4 and then a change to route 1.
        List<FoundRoute> transfer = SearchViewModel.search(near(116), near(106), 250, all);
        assertTrue(transfer.get(0).hasSecondRoute());
        assertEquals(4, transfer.get(0).getFirstRoute().getId());
        assertEquals(1, transfer.get(0).getSecondRoute().getId());

        // With a 20 m radius the points, about 44 m from their stops, reach no stop, so nothing is
        // found.
        assertTrue("out of radius", SearchViewModel.search(near(107), near(106), 20, all).isEmpty());
        // Leaving type "1" out of the allowed types removes the only trip.
        assertTrue("buses left out", SearchViewModel.search(near(107), near(106), 250, new HashSet<>(Arrays.asList("2", "3"))).isEmpty());
    }
}
