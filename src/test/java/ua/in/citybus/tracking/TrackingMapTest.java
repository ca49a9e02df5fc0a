/*
 * Robolectric tests of MainActivity's tracking map page, run against a local HTTP server started
 * on a copy of the server data. Each test calls open() with the route ids to select. open()
 * fetches the city data, saves the selection, builds the activity, waits for the GoogleMap and
 * dismisses the first-start dialog. The main looper's clock moves only through idle(), in 17 ms
 * frames, because the Choreographer is paused before each test. Helpers read the map through
 * visible markers filtered by tag class, and read dialogs through the fragment tagged
 * "managed_dialog". Tests drive the page with marker clicks, view clicks and dispatched touches,
 * then check markers, views, dialogs or the raw HTTP requests.
 */
package ua.in.citybus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.Manifest;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.dialog.BroadcastMessageDialogFragment;
import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.dialog.FavouritesDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.networking.DetailedViewUpdater;
import ua.in.citybus.networking.StopsLoader;
import ua.in.citybus.routeinfo.RouteDialogFragment;
import ua.in.citybus.routes.RoutesDialogFragment;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.AppSettings;

/**
 * The tracking map (MainActivity's page 1) against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TrackingMapTest {
    /**
     * The version that download() requires getDbCurrentVersion(7) to report once the fetch is
     * done.
     */
    private static final long V2 = 1700100000L;
    /**
     * Kept so a test can start a second server on the same data after stopping the first one.
     */
    private File data;
    /**
     * Null after a test stops the server itself, so that stopServer does not stop it twice.
     */
    private ApiServer server;
    /**
     * Stays null in tests that never call open(), and stopServer then skips the activity teardown.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TrackingMapFragment fragment;
    /**
     * Taken from the SupportMapFragment's getMapAsync callback in open(); helpers and asserts read
     * markers, polylines and the camera through it.
     */
    private GoogleMap map;

    @Before
    public void startServer() throws Exception {
        // Frames come only as the tests advance the clock, so the markers' endless animation
        // leaves the looper idle.
        ShadowChoreographer.setPaused(true);
        data = TestSupport.copyServerData();
        server = TestSupport.startServer(data);
    }

    @After
    public void stopServer() {
        // The event bus and the dialog manager outlive the test: the page lets go of them.
        if (controller != null) {
            // dialog() idles 50 ms before looking, so a dialog still being shown is found and
            // dismissed before the activity is torn down.
            DialogFragment shown = dialog();
            if (shown != null) shown.dismiss();
            controller.pause().stop().destroy();
        }
        if (server != null) server.stop();
    }

    /**
     * Fails the calling test unless the fetch leaves the data at version V2.
     */
    static void download() {
        TestSupport.fetchMariupol();
        assertEquals(V2, AppSettings.getDbCurrentVersion(7));
    }

    /**
     * With no ids the saved selection is empty, which the status test needs. The routes are saved
     * before the activity is built, so the page starts with them.
     */
    private void open(Long... routes) {
        download();
        TutorialHelper.setEnabled(true);
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(routes)));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets pending fragment transactions run, so the tracking fragment can be found by its
        // tag.
        idle(100);
        fragment = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        // The callback lambda cannot assign a local variable, so the map comes back through the
        // reference.
        AtomicReference<GoogleMap> ref = new AtomicReference<>();
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("tracking_map_fragment")).getMapAsync(ref::set);
        waitFor(() -> ref.get() != null, 10);
        map = ref.get();
        // The what's new message of the first start.
        DialogFragment shown = dialog();
        if (shown != null) shown.dismiss();
        // Lets the dismissal finish before a test starts reading the page.
        idle(100);
    }

    /** Runs the main looper for the given time, a frame at a time, so animations move. */
    private static void idle(long ms) {
        // The time is rounded up to whole 17 ms frames: idle(100) runs 6 steps (102 ms), idle(50)
        // runs 3 steps (51 ms) and idle(1100) runs 65 steps (1105 ms). Stepping frame by frame
        // means each frame callback that posts the next one also gets run.
        for (long t = 0; t < ms; t += 17) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    private DialogFragment dialog() {
        // A frame lets a pending layout pass lift its barrier off the looper.
        idle(50);
        // Returns null when no dialog is shown, because the cast lets null through.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
    }

    private void closeDialog() {
        // A dialog must be showing; with none, dialog() returns null and this line throws.
        dialog().dismiss();
        idle(50);
    }

    private List<Marker> markers(Class<?> tag) {
        List<Marker> list = new ArrayList<>();
        // Only visible markers whose tag is an instance of the class count. A null tag fails
        // isInstance, so such markers are left out.
        for (Marker marker : map.getMarkers()) if (tag.isInstance(marker.getTag()) && marker.isVisible()) list.add(marker);
        return list;
    }

    private Marker vehicle(String plates) {
        // Waits first, because a vehicle may only appear after a later update; the name compared
        // is the plate string.
        waitFor(() -> markers(VehicleTracker.class).stream().anyMatch(m -> ((VehicleTracker) m.getTag()).getName().equals(plates)), 30);
        for (Marker marker : markers(VehicleTracker.class)) {
            if (((VehicleTracker) marker.getTag()).getName().equals(plates)) return marker;
        }
        // Reached when no visible vehicle marker carries that name after the wait.
        throw new AssertionError(plates);
    }

    private Set<Long> shownRoutes() {
        Set<Long> routes = new HashSet<>();
        // Route ids of the visible vehicles; several vehicles on one route give one entry.
        for (Marker marker : markers(VehicleTracker.class)) routes.add(((VehicleTracker) marker.getTag()).getRoute().getId());
        return routes;
    }

    private int statusIcon() {
        ImageView status = fragment.getView().findViewById(R.id.status);
        // Gives 0 when the icon is not VISIBLE. Otherwise it gives the drawable's resource id, so
        // 0 means no status is shown.
        return status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void selectedRoutesShowTheirVehiclesAndFollowTheSelection() {
        open(1L, 2L);
        waitFor(() -> markers(VehicleTracker.class).size() == 5, 30);
        assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), shownRoutes());
        for (Marker marker : markers(VehicleTracker.class)) assertNotNull(marker.getIcon());

        // The selection changes while the page is open; the page must follow it without being
        // reopened.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(4L)));
        waitFor(() -> shownRoutes().equals(new HashSet<>(Arrays.asList(4L))) && markers(VehicleTracker.class).size() == 2, 30);

        // A vehicle reported on a route the city doesn't have leaves the map and the counts.
        Marker moved = markers(VehicleTracker.class).get(0);
        // The report reuses the vehicle's own id, so the registry takes it as an update to that
        // vehicle, now on route 99.
        String report = "{\"id\": " + ((VehicleTracker) moved.getTag()).getVehicleId() + ", \"rid\": 99, \"lt\": 47.1, \"ln\": 37.55}";
        // Goes straight into the page's registry, without any network request.
        fragment.getBusRegistry().updateVehicles(Arrays.asList(new com.google.gson.Gson().fromJson(report, ua.in.citybus.model.Vehicle.class)), map);
        // Route 4 had 2 vehicles, and the moved one no longer counts.
        assertEquals(1, (int) fragment.getBusRegistry().countVehiclesPerRoute().get(4L));
    }

    @Test
    public void vehicleReportIsSnappedToThePathAndMovesAlongIt() throws Exception {
        open(1L);
        Marker marker = vehicle("AH1003AA");
        List<LatLng> path = ((VehicleTracker) marker.getTag()).getRoute().getPolylineOptions().getPoints();
        // Lets the first frames place the marker before its start position is read.
        idle(100);
        LatLng before = marker.getPosition();
        // The tolerance is 2 m, measured along geodesic segments of the route's path.
        assertTrue(PolyUtil.isLocationOnPath(before, path, true, 2));

        // Real time has to pass here; idle() moves only the looper's clock.
        Thread.sleep(2000);
        idle(100);
        LatLng after = marker.getPosition();
        assertTrue(PolyUtil.isLocationOnPath(after, path, true, 2));
        // 30 km/h for two seconds: about 17 m along the path.
        double moved = SphericalUtil.computeDistanceBetween(before, after);
        // 30 km/h is about 8.3 m/s, or 16.7 m in 2 s. The 5 to 60 m window leaves room for the
        // extra idling and for the sleep running long.
        assertTrue("moved " + moved, moved > 5 && moved < 60);
    }

    @Test
    public void markersFadeWithTheReportAge() {
        open(1L, 3L);
        Marker fresh = vehicle("AH1001AA");
        // Route 3's vehicle reports a minute late.
        Marker late = vehicle("AH3001AA");
        // A fresh report gives exactly 1, not the 1.15 the formula below gives at age 0, so the
        // alpha is capped at 1.
        assertEquals(1f, fresh.getAlpha(), 0.001);
        long age = System.currentTimeMillis() - ((VehicleTracker) late.getTag()).getLastTime();
        assertTrue(age > 60000);
        // For example, an age of 75 s gives 1.15 - 75000/150000 = 0.65, and 60 s gives 0.75; the
        // tolerance is 0.05.
        assertEquals(1.15f - age / 150000f, late.getAlpha(), 0.05);
    }

    /** A finger's tap on the middle of the view, dispatched through the page as a touch is. */
    private void tap(View view) {
        View page = fragment.getView();
        int[] at = new int[2], base = new int[2];
        view.getLocationInWindow(at);
        page.getLocationInWindow(base);
        // Both window positions are subtracted, because dispatchTouchEvent on the page expects
        // coordinates in the page's own frame. For example, a 200×80 view at (300, 1600) in a page
        // at (0, 100) gives x = 400, y = 1540.
        float x = at[0] - base[0] + view.getWidth() / 2f, y = at[1] - base[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and position, with no move between them, so the page sees a
        // tap and not a drag.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingAVehicleOpensItsCard() {
        open(1L);
        Marker marker = vehicle("AH1002AA");
        map.performMarkerClick(marker);
        // About 1.1 s of frames, so the card's entry can complete before its place is measured.
        idle(1100);
        View info = fragment.getView().findViewById(R.id.info);
        // Shown: the whole card stands in its frame, which is in place.
        View card = ((ViewGroup) info).getChildAt(0);
        Rect shown = new Rect();
        assertTrue(card.getGlobalVisibleRect(shown));
        // A visible height equal to the full height means no part of the card is clipped off the
        // screen.
        assertEquals(card.getHeight(), shown.height());
        assertNotNull(TestSupport.findText(info, "AH1002AA"));
        // These values come from the copied server data for vehicle AH1002AA.
        assertEquals("1/2", ((TextView) info.findViewById(R.id.schedule)).getText().toString());
        assertEquals("+2", ((TextView) info.findViewById(R.id.delay)).getText().toString());
        assertNotNull(TestSupport.findText(info, "18"));
        assertEquals(View.GONE, info.findViewById(R.id.low_floor).getVisibility());

        // The tap goes through the page's touch dispatch, not a direct click on the card.
        tap(card);
        idle(100);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.crosshair).getVisibility());

        // A long press on the card's frame opens the route dialog for the tracked vehicle's route.
        info.performLongClick();
        DialogFragment dialog = dialog();
        assertTrue(dialog instanceof RouteDialogFragment);
        assertEquals(1L, dialog.getArguments().getLong("route_id"));

        // A tap on the map ends the tracking: the card slides down out of sight.
        closeDialog();
        map.performMapClick(marker.getPosition());
        idle(400);
        // The card ends 80 dp below its place, converted to pixels: for example 80 px at density
        // 1, or 210 px at 2.625. The tolerance is half a pixel.
        assertEquals(80 * activity.getResources().getDisplayMetrics().density, info.getTranslationY(), 0.5f);
    }

    @Test
    public void routeChipTapHighlightsThePathAndStops() {
        open(1L, 2L);
        RecyclerView chips = fragment.getView().findViewById(R.id.map_routes_recycler);
        assertEquals(2, chips.getAdapter().getItemCount());
        // Chips follow the adapter order, with route 1 at position 0.
        chips.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(100);
        Route route = CityBusApplication.getInstance().getRouteCache().getRoute(1L);
        assertTrue(route.isSelected());
        // Only the tapped route's path is on the map, so it is the one polyline there.
        assertEquals(1, map.getPolylines().size());
        Polyline path = map.getPolylines().get(0);
        assertTrue(path.isVisible());
        assertEquals(route.getColor(), path.getColor());
        // Highlighted stops are the Stop markers at z-index -2. Distinct tags count stops, not
        // markers, so a stop drawn by two markers counts once.
        assertEquals(8, markers(Stop.class).stream().filter(m -> m.getZIndex() == -2f).map(Marker::getTag).distinct().count());

        chips.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(100);
        // A second tap hides the same polyline object rather than removing it.
        assertFalse(path.isVisible());

        chips.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        DialogFragment dialog = dialog();
        assertTrue(dialog instanceof RouteDialogFragment);
        assertEquals(2L, dialog.getArguments().getLong("route_id"));
    }

    @Test
    public void mapButtonsZoomLocateOpenTheMenuAndTheDialogs() {
        // Permission and a last known location are set before open(), so the location button has a
        // fix to move to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.1);
        location.setLongitude(37.55);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        open(1L);
        View root = fragment.getView();

        float zoom = map.getCameraPosition().zoom;
        root.findViewById(R.id.btn_zoom_in).performClick();
        // The check runs without idling, so each zoom button must change the camera at once, by
        // exactly one level.
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.01);
        root.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.01);
        root.findViewById(R.id.btn_location).performClick();
        idle(100);
        assertEquals(47.1, map.getCameraPosition().target.latitude, 1e-6);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        List<Integer> drawerStates = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                drawerStates.add(state);
            }
        });
        root.findViewById(R.id.btn_menu).performClick();
        // The drawer starts sliding open (it settles only as frames are drawn).
        assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), drawerStates);
        drawer.closeDrawers();
        idle(100);

        root.findViewById(R.id.btn_map_config).performClick();
        DialogFragment config = dialog();
        assertTrue(config instanceof MapConfigDialogFragment);
        AlertDialog alert = (AlertDialog) config.getDialog();
        // Two items are picked in turn. The asserts below require traffic on and the hybrid map
        // type together.
        alert.getListView().performItemClick(null, 1, 1);
        alert.getListView().performItemClick(null, 0, 0);
        idle(100);
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(AppSettings.isMapTrafficEnabled());
        // The ViewModel is scoped to the activity, so this is the same instance the page writes
        // the map type to.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (int) new ViewModelProvider(activity).get(MapStateViewModel.class).mapType.getValue());
        closeDialog();

        root.findViewById(R.id.btn_more).performClick();
        assertTrue(dialog() instanceof RoutesDialogFragment);
        closeDialog();
        // A long press on the same button opens favourites instead of the route list.
        root.findViewById(R.id.btn_more).performLongClick();
        assertTrue(dialog() instanceof FavouritesDialogFragment);
    }

    @Test
    public void stopsLayerShowsStopsInViewAndOpensTheirArrivals() {
        open(1L);
        // At the starting zoom no stop is shown.
        assertTrue(markers(Stop.class).isEmpty());
        // Zoom 16 on a point that the data's stop 101 is expected to be in view of.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.09583, 37.54331), 16));
        idle(100);
        waitFor(() -> !markers(Stop.class).isEmpty(), 10);
        Marker drama = markers(Stop.class).stream().filter(m -> ((Stop) m.getTag()).getId() == 101).findFirst().get();
        // The visible bounds are widened to reach 47.2, 37.7. Stops shown a little past the north
        // or east edge still pass, but any past the south or west edge fail.
        assertTrue(markers(Stop.class).stream().allMatch(m -> map.getProjection().getVisibleRegion().latLngBounds
                .including(new LatLng(47.2, 37.7)).contains(m.getPosition())));

        // Clicking a stop marker opens that stop's arrivals fragment, with the stop id in its
        // arguments.
        map.performMarkerClick(drama);
        idle(100);
        Fragment arrivals = activity.getSupportFragmentManager().findFragmentByTag("stops_smart_native_fragment");
        assertNotNull(arrivals);
        assertEquals(101L, arrivals.getArguments().getLong("stop_id"));
    }

    @Test
    public void statusIconShowsTheHighestStatusAndItsMessage() {
        // No routes are selected, so the info status is expected.
        open();
        // The status is compared by drawable resource id, as statusIcon() reads it.
        waitFor(() -> statusIcon() == R.drawable.ic_info, 10);
        fragment.getView().findViewById(R.id.status).performClick();
        DialogFragment message = dialog();
        assertTrue(message instanceof BroadcastMessageDialogFragment);
        assertEquals(R.string.tracking_status_no_routes_selected, message.getArguments().getInt("resource_title"));
        closeDialog();

        // An app update (0) and the data update (1) rank below no routes selected (7).
        CityBusApplication.getInstance().getRemoteConfig().setRemoteValue("app_newest_version_code", "2400");
        CityBusApplication.getInstance().getRemoteConfig().setRemoteValue("app_newest_version", "2.4.0");
        CityBusApplication.getInstance().getRemoteConfig().fetchAndActivate();
        EventBus.getDefault().post(new ConfigChangedEvent());
        // One idle is enough for the event; the icon must still show the higher-ranked no-routes
        // status.
        idle(100);
        assertEquals(R.drawable.ic_info, statusIcon());

        // With a route selected, the no-routes status goes away and the update status becomes the
        // highest.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(1L)));
        waitFor(() -> statusIcon() == R.drawable.ic_new_releases, 30);
        fragment.getView().findViewById(R.id.status).performClick();
        assertEquals(R.string.tracking_status_update, dialog().getArguments().getInt("resource_title"));
        closeDialog();
    }

    @Test
    public void serverErrorShowsTheErrorStatusAndThePageRecovers() throws Exception {
        open(2L);
        vehicle("AH2001AA");
        // Before the failure, no status icon is shown.
        assertEquals(0, statusIcon());
        server.stop();
        // Cleared so stopServer does not stop it again if the test fails before the restart.
        server = null;
        waitFor(() -> statusIcon() == R.drawable.ic_error, 30);
        fragment.getView().findViewById(R.id.status).performClick();
        assertEquals(R.string.tracking_status_error, dialog().getArguments().getInt("resource_title"));
        closeDialog();

        // Restarted on the same data and port. The page must recover without being reopened.
        server = TestSupport.startServer(data);
        waitFor(() -> statusIcon() == 0, 30);
        // Route 2 has two vehicles in the data, and both are shown again.
        assertEquals(2, markers(VehicleTracker.class).size());
    }
    @Test
    public void vehiclesRequestCarriesTheRoutesAndTheShownBounds() throws Exception {
        // Frees TestSupport.PORT for the bare server below.
        server.stop();
        server = null;
        // The handler runs on the server's own thread while the test thread reads the list.
        List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A backlog of 0 lets the system choose its default.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", TestSupport.PORT), 0);
        bare.createContext("/", exchange -> {
            // The raw path and query are recorded, so the encoded form of the brackets is what
            // gets checked.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery());
            byte[] body = "[]".getBytes(StandardCharsets.UTF_8);
            // An empty JSON array as the body, so no vehicles come back.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        // The updater is driven directly, without the activity; its callbacks ignore every result.
        DetailedViewUpdater updater = new DetailedViewUpdater(new StopsLoader.StopsCallback() {
            public void onLoadingFailed() {}
            public void onVehiclesLoaded(List<ua.in.citybus.model.Vehicle> vehicles) {}
            public void onLoadingStarted() {}
            public void onHttpError(int code) {}
        });
        try {
            updater.setRouteIds(new ArrayList<>(Arrays.asList(3L, 12L)));
            updater.loadInBounds(new LatLngBounds(new LatLng(47.0951234, 37.5), new LatLng(47.1234567, 37.6543219)), true, true);
            waitFor(() -> requests.size() == 1, 10);
            // The bounds are written with five decimals: n and e from the northeast corner
            // (47.1234567 becomes 47.12346, 37.6543219 becomes 37.65432), and s and w from the
            // southwest (47.09512, 37.50000). The route ids repeat the r[] key in list order.
            assertEquals("POST /mariupol/update?v=2332&r[]=3&r[]=12&n=47.12346&e=37.65432&s=47.09512&w=37.50000", requests.get(0));

            // Zoomed out: the bounds are dropped and the routes alone are asked for.
            updater.loadInBounds(new LatLngBounds(new LatLng(47, 37), new LatLng(48, 38)), false, false);
            waitFor(() -> requests.size() == 2, 10);
            assertEquals("POST /mariupol/update?v=2332&r[]=3&r[]=12", requests.get(1));
        } finally {
            // Runs even when an assert fails, so the port is released for the next test.
            updater.stop();
            bare.stop(0);
        }
    }
}
