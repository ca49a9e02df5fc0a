/*
 * Robolectric tests of the route details dialog, opened by clicking a row of the routes page
 * through RoutesPageTest's helpers. Each test starts the server with downloaded city data and
 * stops it afterwards. openDetails clicks a row, finds the RouteDialogFragment under the
 * managed_dialog tag and waits until its ViewPager has a page. page() then picks a child fragment
 * by class, so tests can read the info, stops and map pages and drive the neutral button that adds
 * or removes the route from the selection.
 */
package ua.in.citybus.routeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.TestSupport.waitFor;
import static ua.in.citybus.routes.RoutesPageTest.idle;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.routes.RoutesPageTest;

/**
 * Route details (dialog 70) opened from a row of the routes page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RouteDetailsTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.downloadMariupol(TestSupport.copyServerData());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static RouteDialogFragment openDetails(MainActivity activity, int row) {
        RoutesPageTest.list(activity).getChildAt(row).performClick();
        idle();
        RouteDialogFragment dialog = (RouteDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        // A pager child only exists once a page's view has been created, so the dialog is ready
        // for use when this holds.
        waitFor(() -> ((ViewPager) dialog.getView().findViewById(R.id.dialog_pager)).getChildCount() > 0, 10);
        return dialog;
    }

    private static <T extends Fragment> T page(RouteDialogFragment dialog, Class<T> type) {
        for (Fragment fragment : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        // Throws rather than returning null, so a missing page fails with its class name instead
        // of a later NullPointerException.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowInfoStopsAndPath() {
        MainActivity activity = RoutesPageTest.openRoutes();
        RouteDialogFragment dialog = openDetails(activity, 0);
        ViewPager pager = dialog.getView().findViewById(R.id.dialog_pager);
        // Three pages: info, stops and map.
        assertEquals(3, pager.getAdapter().getCount());

        View info = page(dialog, RouteInfoFragment.class).getView();
        assertEquals("1", text(info, R.id.routes_info_name));
        assertEquals("05:30", text(info, R.id.routes_info_work_start));
        assertEquals("22:30", text(info, R.id.routes_info_work_end));
        assertEquals("every 6–15 min", text(info, R.id.routes_info_interval));
        // A whole price is shown without a fraction.
        assertEquals("12", text(info, R.id.routes_info_price));
        // Only a fraction of zeros is dropped.
        String priced = "{\"price\": 12.05}";
        // Parses a route with price 12.05 and formats it with Locale.US for a dot separator; a
        // non-zero fraction is kept.
        assertEquals("12.05", new com.google.gson.Gson().fromJson(priced, ua.in.citybus.model.Route.class).formatPriceRange(java.util.Locale.US, activity));
        assertEquals("5.9 km", text(info, R.id.routes_info_length_forward));

        pager.setCurrentItem(1);
        idle();
        RecyclerView stops = (RecyclerView) page(dialog, RouteStopsFragment.class).getView();
        // The 18 items include direction headers: the first row is the forward header and the next
        // is the first stop.
        assertEquals(18, stops.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.route_info_forward), text(stops.getChildAt(0), R.id.text));
        assertEquals("Railway Station", text(stops.getChildAt(1), R.id.text));

        pager.setCurrentItem(2);
        idle();
        RouteMapFragment mapPage = page(dialog, RouteMapFragment.class);
        SupportMapFragment mapFragment = (SupportMapFragment) mapPage.getChildFragmentManager().findFragmentByTag("routes_info_map");
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        mapFragment.getMapAsync(map::set);
        // Waits for both direction lines, forward and backward, to be drawn.
        waitFor(() -> map.get() != null && map.get().getPolylines().size() == 2, 10);
        assertEquals(16, map.get().getMarkers().size());
        View forward = mapPage.getView().findViewById(R.id.route_info_btn_forward);
        View backward = mapPage.getView().findViewById(R.id.route_info_btn_backward);
        assertTrue(forward.isSelected());
        // The selected direction's line is raised to z-index 10; after the backward click the
        // first drops to 1 and the second rises to 10, so the chosen one draws on top.
        assertEquals(10, map.get().getPolylines().get(0).getZIndex(), 0);
        backward.performClick();
        assertTrue(backward.isSelected() && !forward.isSelected());
        assertEquals(1, map.get().getPolylines().get(0).getZIndex(), 0);
        assertEquals(10, map.get().getPolylines().get(1).getZIndex(), 0);
    }

    @Test
    public void tappingAStopOpensItOnTheStopsPage() {
        MainActivity activity = RoutesPageTest.openRoutes();
        RouteDialogFragment dialog = openDetails(activity, 0);
        ((ViewPager) dialog.getView().findViewById(R.id.dialog_pager)).setCurrentItem(1);
        idle();
        RecyclerView stops = (RecyclerView) page(dialog, RouteStopsFragment.class).getView();
        // The third row is stop 108; tapping it closes the dialog and opens that stop's arrivals
        // fragment with the stop id as an argument.
        stops.getChildAt(2).performClick();
        idle();
        FragmentManager manager = activity.getSupportFragmentManager();
        assertNull(manager.findFragmentByTag("managed_dialog"));
        Fragment stop = manager.findFragmentById(R.id.fragment_container);
        assertEquals("stops_smart_native_fragment", stop.getTag());
        assertEquals(108L, stop.getArguments().getLong("stop_id"));
    }

    @Test
    public void neutralButtonAddsOrRemovesTheRouteAndTheNextDialogOpens() {
        // Route 4 is selected beforehand, so adding route 1 must append it after 4 rather than
        // replace the list.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(4L)));
        MainActivity activity = RoutesPageTest.openRoutes();
        RouteDialogFragment dialog = openDetails(activity, 0);
        Button neutral = dialog.getView().findViewById(android.R.id.button3);
        assertEquals(activity.getString(R.string.dialog_button_add_to_selected), neutral.getText().toString());
        neutral.performClick();
        idle();
        // The neutral click appends route 1 and also dismisses the dialog.
        assertEquals(Arrays.asList(4L, 1L), CityBusApplication.getInstance().getSelectedRoutes());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog"));

        // The dismissed dialog handed back to DialogManager, so the next one opens.
        dialog = openDetails(activity, 0);
        neutral = dialog.getView().findViewById(android.R.id.button3);
        // Route 1 is now selected, so the same button offers removal and removing it leaves only
        // route 4.
        assertEquals(activity.getString(R.string.dialog_button_remove_from_selected), neutral.getText().toString());
        neutral.performClick();
        idle();
        assertEquals(Arrays.asList(4L), CityBusApplication.getInstance().getSelectedRoutes());
        assertFalse(dialog.isAdded());
    }
}
