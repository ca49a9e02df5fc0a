/*
 * Robolectric tests of MainActivity's stops page: clustered stop markers on a map, a bottom sheet
 * for the tapped stop, search, favourites and the arrivals list of a stop. Before each test the
 * API server is started with the city data already downloaded into the app; afterwards it is
 * stopped along with any departures feed a test served. openStopsPage shows page 5 and waits for
 * markers, tapStop zooms in close and clicks the stop's marker, and openArrivals then presses the
 * sheet's arrivals button. Arrivals come either from a departures feed, which serveFeed points at
 * a local HTTP server through remote config, or are computed from vehicle positions.
 */
package ua.in.citybus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.sleepIdle;
import static ua.in.citybus.TestSupport.waitFor;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.networking.StopViewModel;
import ua.in.citybus.networking.StopsSmartUpdaterImpl;

/**
 * The stops page (MainActivity page 5), arrivals at a stop and favourite stops against the API
 * server stand-in with Mariupol's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StopsScreenTest {
    private ApiServer server;
    /**
     * Created only by serveFeed; stays null in the other tests, hence the check in stopServers.
     */
    private HttpServer feed;
    private MainActivity activity;

    @Before
    public void downloadCity() throws Exception {
        server = TestSupport.downloadMariupol(TestSupport.copyServerData());
    }

    @After
    public void stopServers() {
        if (server != null) server.stop();
        if (feed != null) feed.stop(0);
    }

    private StopsMapFragment openStopsPage() {
        // Also stores the activity that every other helper reads, so this must run before them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPage(5);
        waitFor(() -> stopsPage() != null && stopsPage().getView() != null, 10);
        // More than one marker means the stops have been drawn, not just a single marker.
        waitFor(() -> map().getMarkers().size() > 1, 20);
        return stopsPage();
    }

    private StopsMapFragment stopsPage() {
        // Null until page 5 has been shown, which the wait in openStopsPage polls for.
        return (StopsMapFragment) activity.getSupportFragmentManager().findFragmentByTag("stops_fragment");
    }

    private GoogleMap map() {
        return TestSupport.map(stopsPage(), "stops_map_fragment");
    }

    private Marker marker(String title) {
        for (Marker marker : map().getMarkers()) {
            // Only visible markers count, so a hidden marker with the same title is skipped;
            // returns null when no such marker is shown.
            if (title.equals(marker.getTitle()) && marker.isVisible()) return marker;
        }
        return null;
    }

    private Marker clusterMarker() {
        for (Marker marker : map().getMarkers()) {
            // Cluster markers carry no title, which is how they are told apart from stop markers.
            if (marker.getTitle() == null && marker.isVisible()) return marker;
        }
        return null;
    }

    /** Zooms in on the stop and taps its marker. */
    private void tapStop(Stop stop) {
        // At zoom 18 the stop is drawn as its own marker rather than inside a cluster, which the
        // wait for its titled marker relies on.
        map().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(stop.getPosition(), 18));
        waitFor(() -> marker(stop.getName()) != null, 20);
        map().performMarkerClick(marker(stop.getName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int sheetState() {
        return BottomSheetBehavior.from(activity.findViewById(R.id.stops_bottom_sheet)).getState();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Measuring at 1000 pixels wide and up to 3000 high, then laying out, makes the adapter
        // bind child views that getChildAt and findText can reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void openArrivals(long stopId) {
        openStopsPage();
        tapStop(CityBusApplication.getDataManager().getStop(stopId));
        // The stop's sheet must be showing first, since the arrivals button lives in it.
        activity.findViewById(R.id.stops_smart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long routeIdOfDialog(MainActivity activity) {
        // Route dialogs are shown under the tag managed_dialog with the route id in their
        // arguments.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        assertNotNull(dialog);
        return dialog.getArguments().getLong("route_id");
    }

    @Test
    public void stopsAreClusteredOnTheMapAndATapShowsTheStopInTheSheet() {
        openStopsPage();
        Stop stop = CityBusApplication.getDataManager().getStop(101);
        map().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(stop.getPosition(), 10));
        // Zooming out, the clustering library moves the stop's marker into the cluster and removes
        // it when that animation ends; a zoom in before then reuses the marker that is about to go,
        // and it stays gone until the next zoom. A user's next zoom comes later: wait as they do.
        waitFor(() -> clusterMarker() != null && marker(stop.getName()) == null, 20);
        Marker cluster = clusterMarker();
        float zoom = map().getCameraPosition().zoom;
        map().performMarkerClick(cluster);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a cluster zooms the camera in rather than opening a stop.
        assertTrue(map().getCameraPosition().zoom > zoom);

        tapStop(stop);
        assertEquals("Drama Theatre", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        // Routes 1, 2 and 4 stop there, under a header per type.
        RecyclerView routes = laidOut(activity.findViewById(R.id.stops_routes));
        // Three route rows plus two type headers: 3 + 2 = 5 items.
        assertEquals(5, routes.getAdapter().getItemCount());
        View route = TestSupport.findText(routes, "2");
        ((View) route.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, routeIdOfDialog(activity));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog")).dismiss();

        // The first Back only hides the sheet and keeps the stops page; the second leaves for the
        // tracking page.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        assertTrue(current() instanceof StopsMapFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tracking_fragment", current().getTag());
    }

    @Test
    public void aLastGroupWithoutRoutesShowsItsHeaderAlone() {
        openStopsPage();
        RecyclerView routes = activity.findViewById(R.id.stops_routes);
        SparseArray<List<Route>> groups = new SparseArray<>();
        groups.put(1, Arrays.asList(CityBusApplication.getDataManager().getRoute(1)));
        groups.put(3, new ArrayList<>());
        ((RoutesAdapter) routes.getAdapter()).setRoutesByGroup(groups);
        // Group 1 gives a header and one route, and the empty group 3 still gives its header: 2 +
        // 1 = 3 children.
        assertEquals(3, laidOut(routes).getChildCount());
    }

    @Test
    public void typingFourLettersListsStopsAndPickingOneSelectsIt() {
        openStopsPage();
        AutoCompleteTextView search = activity.findViewById(R.id.stops_search);
        search.requestFocus();
        search.setText("Dra");
        // After 1.5 s of idling a three-letter query still has no adapter, while the five-letter
        // query below gets one with a single match.
        sleepIdle(1500);
        assertNull("three letters search nothing", search.getAdapter());

        search.setText("Railw");
        waitFor(() -> search.getAdapter() != null, 10);
        assertEquals(1, search.getAdapter().getCount());
        // Calls the listener directly with throwaway views to pick the first suggestion, as a tap
        // on it would.
        search.getOnItemClickListener().onItemClick(new ListView(activity), new View(activity), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Railway Station", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
    }

    @Test
    public void favouriteStopIsAddedAndRemovedAndShownOnTheMap() {
        openStopsPage();
        Stop stop = CityBusApplication.getDataManager().getStop(103);
        tapStop(stop);
        View star = activity.findViewById(R.id.add_favourite);
        star.performClick();
        assertEquals(activity.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
        assertNotNull(CityBusApplication.getDataManager().getFavStop(103));
        // The star's drawable switches to the favourite icon once the stop is added.
        assertEquals(R.drawable.ic_fav, shadowOf(((android.widget.ImageView) star).getDrawable()).getCreatedFromResId());

        // A new stops page draws the favourite with its own icon.
        activity.onBackPressed();
        // Hides the sheet, then leaves the stops page, so openStopsPage below builds a fresh page
        // that reads favourites anew.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        openStopsPage();
        tapStop(stop);
        Marker favourite = marker(stop.getName()), plain = marker(CityBusApplication.getDataManager().getStop(104).getName());
        // The plain stop's marker may be hidden and so null, in which case any favourite icon
        // differs from it.
        assertFalse(favourite.getIcon().equals(plain == null ? null : plain.getIcon()));

        activity.findViewById(R.id.add_favourite).performClick();
        assertEquals(activity.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast());
        assertNull(CityBusApplication.getDataManager().getFavStop(103));
        // Removing the only favourite leaves the list empty.
        assertTrue(CityBusApplication.getDataManager().getFavStops().isEmpty());
    }

    private List<StopViewModel.StopItem> arrivalsShown(RecyclerView list) {
        return ((StopsSmartAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void arrivalsAtATrackedStopComeFromTheDeparturesFeedSortedByMinutes() throws Exception {
        openArrivals(101);
        assertTrue(current() instanceof StopsSmartFragment);
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 1, 20);
        List<StopViewModel.StopItem> items = arrivalsShown(list);
        for (int i = 1; i < items.size(); i++) {
            // Rows are ordered by minutes ascending; equal minutes are allowed.
            assertTrue(items.get(i - 1).minutes <= items.get(i).minutes);
        }
        for (StopViewModel.StopItem item : items) {
            assertTrue(item.routeId == 1 || item.routeId == 2 || item.routeId == 4);
            assertTrue(item.plates, item.plates.matches("AH\\d{4}AA"));
        }
        laidOut(list);
        View row = list.getChildAt(0);
        assertNotNull(TestSupport.findText(row, items.get(0).plates));
        assertNotNull(TestSupport.findText(row, items.get(0).time));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_list);
        StopsSmartUpdaterImpl viewModel = new androidx.lifecycle.ViewModelProvider(current()).get(StopsSmartUpdaterImpl.class);
        // The refresh listener has no public getter, so the private field is read by reflection
        // and called as a swipe would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(viewModel.isBusy());
        // The view model reports busy at once and the test waits until busyState holds 200.
        waitFor(() -> viewModel.busyState.getValue() == 200, 20);

        // Tapping an arrival opens the route dialog of that arrival's route.
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(items.get(0).routeId, routeIdOfDialog(activity));
    }

    /** Serves the given departures rows in place of the feed. */
    private void serveFeed(String rows) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        feed.createContext("/", exchange -> {
            byte[] body = rows.getBytes(StandardCharsets.UTF_8);
            // With HttpServer a length of -1 means no body, while 0 would mean chunked, so the
            // empty feed is sent as -1.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        CityBusApplication.getInstance().getRemoteConfig().setRemoteValue("departures_url", "http://127.0.0.1:" + feed.getAddress().getPort() + "/");
        CityBusApplication.getInstance().getRemoteConfig().fetchAndActivate();
        // The looper is drained so the fetched departures_url is active before any arrivals screen
        // opens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyDeparturesShowNoData() throws Exception {
        // An empty feed yields no rows, so the empty view shows the no-data text.
        serveFeed("");
        openArrivals(101);
        View empty = activity.findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE, 20);
        assertEquals(activity.getString(R.string.stops_no_data), ((TextView) empty).getText().toString());
    }

    @Test
    public void departureRowsAreMatchedToTheCityRoutesByTypeAndName() throws Exception {
        // Seconds since midnight in Kyiv time plus 600, so these departures are 10 minutes ahead.
        int soon = LocalTime.now(ZoneId.of("Europe/Kiev")).toSecondOfDay() + 600;
        // Of these rows only two survive: bus 4 with its plates and the Z mark, and tram "3 *"
        // five minutes earlier; the trolleybus 1 row, the unknown bus 99 and the three-field row
        // are dropped.
        serveFeed("bus,4,path,"+ soon + ",AH4001AA Z\n"
                + "trol,1,path," + soon + ",TYPE\n"
                + "bus,99,path," + soon + ",NAME\n"
                + "bus,1,path\n"
                + "tram,3 *,path," + (soon - 300) + ",AH3001AA\n");
        openArrivals(101);
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0, 20);
        List<StopViewModel.StopItem> items = arrivalsShown(list);
        int readAt = LocalTime.now(ZoneId.of("Europe/Kiev")).toSecondOfDay();
        assertEquals(2, items.size());
        // Sorted by minutes, the tram five minutes ahead comes before bus 4 at ten, and only the
        // row with Z is marked low floor with its plates cut to AH4001AA.
        assertEquals(3, items.get(0).routeId);
        assertFalse(items.get(0).lowFloor);
        assertEquals(4, items.get(1).routeId);
        assertEquals("AH4001AA", items.get(1).plates);
        assertTrue(items.get(1).lowFloor);
        // Minutes left when the rows were made, between the feed's start and their reading.
        assertTrue(items.get(1).minutes >= (soon - readAt - 1) / 60 && items.get(1).minutes <= 10);
    }

    @Test
    public void arrivalsAtAStopWithoutTrackerIdAreComputedFromTheVehicles() {
        // Stop 117 has no tracker id, so a SmartStopFragment computes arrivals from the vehicles
        // instead of reading the feed; computing may take longer, hence the wait of 30.
        openArrivals(117);
        assertTrue(current() instanceof SmartStopFragment);
        RecyclerView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() > 0, 30);
        List<StopViewModel.StopItem> items = arrivalsShown(list);
        // Only route 4 stops there: its two vehicles, the nearer first.
        assertEquals(2, items.size());
        // Compared as sets because the order is only checked by minutes below.
        assertEquals(java.util.Set.of("AH4001AA", "AH4002AA"), java.util.Set.of(items.get(0).plates, items.get(1).plates));
        assertEquals(4, items.get(0).routeId);
        assertTrue(items.get(0).minutes <= items.get(1).minutes);
    }
}
