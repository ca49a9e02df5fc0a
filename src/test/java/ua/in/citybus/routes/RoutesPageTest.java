/*
 * Tests MainActivity's routes page: tabbed lists of routes by vehicle type with their vehicle
 * counts, ticking routes, the select-all button with its long press, and how a saved selection is
 * filtered and passed on. Each test copies the server data and downloads the city through a fresh
 * ApiServer. The static helpers openPage, idle and noVehicles also serve RoutesDialogTest.
 * Selections are read from the RoutesViewModel of the "routes_fragment" tab host. A set selection
 * is checked in CityBusApplication, AppSettings and the sticky RoutesSelectedEvent, as well as by
 * which fragment then fills the container.
 */
package ua.in.citybus.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.events.RoutesSelectedEvent;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

/**
 * The routes page (MainActivity page 2) on the city data and the route status counts of the API
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RoutesPageTest {
    private ApiServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so that openRoutesFromDrawer can rewrite the vehicles file after setUp.
        data = TestSupport.copyServerData();
        server = TestSupport.downloadMariupol(data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and fully sets up MainActivity with the "page_id" extra naming its first page ("1"
     * for the map page, "2" for the routes page in these tests). It then drains the main looper
     * once so work posted during setup has run.
     */
    public static MainActivity openPage(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page_id", page);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The list of the routes tab shown now (the pager resumes only its current page). */
    public static RecyclerView list(MainActivity activity) {
        RoutesTabsFragment tabs = (RoutesTabsFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_fragment");
        for (androidx.fragment.app.Fragment page : tabs.getChildFragmentManager().getFragments()) {
            // A resumed page already has its view, so unlike the dialog helper this one does not
            // check for null.
            if (page.isResumed()) return page.getView().findViewById(R.id.list);
        }
        throw new AssertionError("no routes tab shown");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the pager has child views, meaning at least one tab page is attached.
     */
    public static MainActivity openRoutes() {
        MainActivity activity = openPage("2");
        waitFor(() -> {
            ViewPager pager = activity.findViewById(R.id.pager);
            return pager != null && pager.getChildCount() > 0;
        }, 10);
        return activity;
    }

    @Test
    public void routesPageListsTheRoutesOfEachTypeWithTheirVehicleCounts() {
        MainActivity activity = openRoutes();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        RecyclerView list = list(activity);
        // Waits on the first row's count becoming visible as well as on two rows, since a row can
        // be laid out before its count is shown.
        waitFor(() -> list.getChildCount() == 2 && ((TextView) list.getChildAt(0).findViewById(R.id.vehicles_count)).getVisibility() == View.VISIBLE, 15);

        View row = list.getChildAt(0);
        assertEquals("1", text(row, R.id.name));
        assertEquals(activity.getString(R.string.vehicle_type_1), text(row, R.id.type));
        assertEquals("12", text(row, R.id.price));
        assertEquals("Railway Station", text(row, R.id.start_name));
        assertEquals("Livoberezhnyi", text(row, R.id.finish_name));
        assertEquals("5.9 km", text(row, R.id.length_forward));
        // Route 1 on the first tab has 3 vehicles and the second row has 2, taken from the
        // server's status counts.
        assertEquals("3", text(row, R.id.vehicles_count));
        assertEquals("2", text(list.getChildAt(1), R.id.vehicles_count));

        // The second tab: route 5 is disabled and has no vehicles.
        pager.setCurrentItem(1);
        waitFor(() -> list(activity).getChildCount() == 2, 10);
        View disabled = list(activity).getChildAt(1);
        assertEquals("5", text(disabled, R.id.name));
        assertEquals(activity.getString(R.string.routes_disabled), text(disabled, R.id.note));
        // A disabled route's count is hidden with INVISIBLE, not removed.
        assertEquals(View.INVISIBLE, disabled.findViewById(R.id.vehicles_count).getVisibility());
    }

    /**
     * Opens the map page, then the routes page from the drawer, as a user does. The server has no
     * vehicles then (the map page's vehicle animations keep the looper busy).
     */
    private MainActivity openRoutesFromDrawer() throws Exception {
        noVehicles(data);
        MainActivity activity = openPage("1");
        com.google.android.material.navigation.NavigationView nav = activity.findViewById(R.id.nav_view);
        // Fires the drawer's routes item directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_routes, 0);
        waitFor(() -> {
            ViewPager pager = activity.findViewById(R.id.pager);
            // list(activity) is reached only after the pager has children, so there is a resumed
            // tab to search.
            return pager != null && pager.getChildCount() > 0 && list(activity).getChildCount() > 0;
        }, 10);
        return activity;
    }

    static void noVehicles(File data) throws Exception {
        // Replaces the vehicles file with an empty JSON object, so the server reports no vehicles.
        java.nio.file.Files.write(new File(data, "mariupol/vehicles.json").toPath(), "{}".getBytes());
    }

    private static RoutesViewModel model(MainActivity activity) {
        // Uses the tab host's own ViewModelProvider, so the test gets the same RoutesViewModel
        // instance that fragment does.
        return new androidx.lifecycle.ViewModelProvider(activity.getSupportFragmentManager().findFragmentByTag("routes_fragment"))
                .get(RoutesViewModel.class);
    }

    /** Runs the main looper for a frame or two, so lists lay out their changes. */
    public static void idle() {
        // Advances looper time by 50 ms, so tasks posted with a short delay run too, not only
        // those due now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static boolean checked(RecyclerView list, int row) {
        // Each row's tick box has the id check, which differs from the dialog's row checkbox id.
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.check)).isChecked();
    }

    @Test
    public void tickedRoutesAreSetAndThePageGoesBack() throws Exception {
        MainActivity activity = openRoutesFromDrawer();
        // The starting selection isn't fixed here, so one press clears it when something is
        // selected; after that the label must read select all.
        if (!model(activity).selectedRoutes.getValue().isEmpty()) click(activity, R.id.routes_select_all);
        assertEquals(activity.getString(R.string.routes_select_all), ((TextView) activity.findViewById(R.id.routes_select_all_name)).getText().toString());

        // An empty selection is not set: its message shows and the page stays.
        click(activity, R.id.routes_set);
        assertEquals(activity.getString(R.string.routes_not_selected), ShadowToast.getTextOfLatestToast());
        // Setting an empty selection shows the toast and leaves RoutesTabsFragment in the
        // container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoutesTabsFragment);

        RecyclerView list = list(activity);
        // Ticking row 1 and then row 0 gives [4, 1]: the list keeps tick order, not row order.
        list.getChildAt(1).findViewById(R.id.check).performClick();
        idle();
        list.getChildAt(0).findViewById(R.id.check).performClick();
        idle();
        assertEquals(Arrays.asList(4L, 1L), model(activity).selectedRoutes.getValue());
        assertTrue(checked(list, 0) && checked(list, 1));
        // Unticking row 1 drops only route 4. With one route still ticked, the label reads clear
        // all.
        list.getChildAt(1).findViewById(R.id.check).performClick();
        idle();
        assertEquals(Arrays.asList(1L), model(activity).selectedRoutes.getValue());
        assertEquals(activity.getString(R.string.routes_clear_all), ((TextView) activity.findViewById(R.id.routes_select_all_name)).getText().toString());

        // Set stores the selection in the application, AppSettings and the sticky event, then
        // shows "tracking_fragment".
        click(activity, R.id.routes_set);
        assertEquals(Arrays.asList(1L), CityBusApplication.getInstance().getSelectedRoutes());
        assertEquals(Arrays.asList(1L), AppSettings.getSelectedRouteIds());
        assertEquals(Arrays.asList(1L), EventBus.getDefault().getStickyEvent(RoutesSelectedEvent.class).getSelectedRouteIds());
        assertEquals("tracking_fragment", activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getTag());
    }

    @Test
    public void selectAllTakesTheTypeShownAndLongPressEveryType() throws Exception {
        MainActivity activity = openRoutesFromDrawer();
        RoutesViewModel model = model(activity);
        if (!model.selectedRoutes.getValue().isEmpty()) click(activity, R.id.routes_select_all);
        assertTrue(model.selectedRoutes.getValue().isEmpty());

        // On the first tab, select all takes that tab's routes, 1 and 4, and ticks both rows.
        click(activity, R.id.routes_select_all);
        assertEquals(Arrays.asList(1L, 4L), model.selectedRoutes.getValue());
        assertTrue(checked(list(activity), 0) && checked(list(activity), 1));
        click(activity, R.id.routes_select_all);
        assertTrue(model.selectedRoutes.getValue().isEmpty());
        assertFalse(checked(list(activity), 0));

        ViewPager pager = activity.findViewById(R.id.pager);
        // The second tab's routes are 2 and 5, including the disabled route 5.
        pager.setCurrentItem(1);
        idle();
        click(activity, R.id.routes_select_all);
        assertEquals(Arrays.asList(2L, 5L), model.selectedRoutes.getValue());

        // A long press selects nothing while a selection exists, and every route when none does.
        View selectAll = activity.findViewById(R.id.routes_select_all);
        assertFalse(selectAll.performLongClick());
        assertEquals(Arrays.asList(2L, 5L), model.selectedRoutes.getValue());
        // Clearing first is what lets the next long press act.
        click(activity, R.id.routes_select_all);
        assertTrue(selectAll.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Copied and sorted, since the order of an all-types selection is not asserted.
        List<Long> all = new ArrayList<>(model.selectedRoutes.getValue());
        java.util.Collections.sort(all);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), all);
    }

    @Test
    public void savedSelectionDropsUnknownRoutesAndReachesThePage() throws Exception {
        MainActivity activity = openRoutesFromDrawer();
        // Saving 4 with the unknown id 99 while the page is open: 99 is dropped, and only [4]
        // reaches settings, the sticky event and the page's ViewModel.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(4L, 99L)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(4L), CityBusApplication.getInstance().getSelectedRoutes());
        assertEquals(Arrays.asList(4L), AppSettings.getSelectedRouteIds());
        assertEquals(Arrays.asList(4L), EventBus.getDefault().getStickyEvent(RoutesSelectedEvent.class).getSelectedRouteIds());
        assertEquals(Arrays.asList(4L), model(activity).selectedRoutes.getValue());
        // Row 0 is route 1 and row 1 is route 4, so only the second row is ticked.
        assertFalse(checked(list(activity), 0));
        assertTrue(checked(list(activity), 1));
    }
}
