package ua.in.citybus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.model.VehicleTracker;
import ua.in.citybus.util.AppSettings;

/**
 * The tracking map (MainActivity's page 1) against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TrackingMapTest {
    private static final long V2 = 1700100000L;
    private ApiServer server;
    private MainActivity activity;
    private TrackingMapFragment fragment;
    private GoogleMap map;

    @Before
    public void startServer() throws Exception {
        // Frames come only as the tests advance the clock, so the markers' endless animation
        // leaves the looper idle.
        ShadowChoreographer.setPaused(true);
        File data = TestSupport.copyServerData();
        // Other test runs on this machine may hold the port for a while.
        for (int i = 0; server == null; i++) {
            try {
                server = TestSupport.startServer(data);
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private void open(Long... routes) {
        CityBusApplication app = CityBusApplication.getInstance();
        AtomicLong done = new AtomicLong();
        app.getApiClient().downloadCity(CityBusApplication.getCurrentCity(), 0, (a, b, c) -> {}, (ok, v) -> done.set(ok ? v : -1));
        waitFor(() -> done.get() != 0, 30);
        assertEquals(V2, AppSettings.getDbCurrentVersion(7));
        app.saveSelectedRoutes(new ArrayList<>(Arrays.asList(routes)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
        AtomicReference<GoogleMap> ref = new AtomicReference<>();
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentByTag("tracking_map_fragment")).getMapAsync(ref::set);
        waitFor(() -> ref.get() != null, 10);
        map = ref.get();
    }

    private List<Marker> vehicleMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker marker : map.getMarkers()) if (marker.getTag() instanceof VehicleTracker) list.add(marker);
        return list;
    }

    @Test
    public void selectedRoutesShowTheirVehicles() {
        open(1L, 2L);
        waitFor(() -> vehicleMarkers().size() > 0, 30);
        System.out.println("MARKERS " + vehicleMarkers().size());
    }
}
