/*
 * Drives the routes dialog that the map page's more button opens: row taps, the clear/all button
 * and its long press, the empty-selection guard, and saving versus closing. Each test starts from
 * a fresh copy of the server data with an empty vehicles file and a saved selection of route 3. It
 * opens MainActivity on page 1 through RoutesPageTest's helper and finds the dialog by its
 * "managed_dialog" tag. The unsaved selection is read from the dialog's own RoutesViewModel, and
 * the stored one from CityBusApplication.
 */
package ua.in.citybus.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.TestSupport.waitFor;
import static ua.in.citybus.routes.RoutesPageTest.idle;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.mariupol.R;

/**
 * The routes dialog (dialog 80) opened from the map page's "more" button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RoutesDialogTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        File data = TestSupport.copyServerData();
        // The vehicles file is emptied before the download, and route 3 is saved so that every
        // test starts from the same known selection.
        RoutesPageTest.noVehicles(data);
        server = TestSupport.downloadMariupol(data);
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(Arrays.asList(3L)));
    }

    @After
    public void tearDown() {
        // setUp starts a new server for every test, so each one is stopped here.
        server.stop();
    }

    /**
     * Waits for the more button, clicks it, then waits until the dialog's shown page has rows, so
     * callers can index rows at once. The lambda rereads the list on each poll, because the dialog
     * is fetched before its list fills.
     */
    private static RoutesDialogFragment openDialog(MainActivity activity) {
        waitFor(() -> activity.findViewById(R.id.btn_more) != null, 10);
        activity.findViewById(R.id.btn_more).performClick();
        idle();
        RoutesDialogFragment dialog = (RoutesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
        waitFor(() -> list(dialog) != null && list(dialog).getChildCount() > 0, 10);
        return dialog;
    }

    /**
     * Only the resumed page counts, because the pager keeps its neighbouring pages alive but not
     * resumed. Returns null while no page is resumed or has a view yet, and openDialog's wait
     * relies on that.
     */
    private static RecyclerView list(RoutesDialogFragment dialog) {
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            if (page.isResumed() && page.getView() != null) return page.getView().findViewById(R.id.list);
        }
        return null;
    }

    private static ArrayList<Long> selection(RoutesDialogFragment dialog) {
        // This selection lives in the dialog's ViewModel and reaches the application only when
        // button1 is pressed.
        return new ViewModelProvider(dialog).get(RoutesViewModel.class).selectedRoutes.getValue();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    @Test
    public void dialogTogglesSelectsAllAndSaves() {
        MainActivity activity = RoutesPageTest.openPage("1");
        RoutesDialogFragment dialog = openDialog(activity);
        View view = dialog.getView();
        // One pager page for each vehicle type, three here.
        assertEquals(3, ((ViewPager) view.findViewById(R.id.dialog_pager)).getAdapter().getCount());
        Button all = view.findViewById(android.R.id.button3);
        assertEquals(Arrays.asList(3L), selection(dialog));
        assertEquals(activity.getString(R.string.routes_clear), all.getText().toString());

        // A row tap toggles its route.
        click(list(dialog).getChildAt(1));
        // Row 1 holds route 4, and the tap appends it after the saved 3, so the list keeps tap
        // order.
        assertEquals(Arrays.asList(3L, 4L), selection(dialog));
        assertTrue(((CheckBox) list(dialog).getChildAt(1).findViewById(R.id.routes_select_checkbox)).isChecked());

        // While routes are selected, the neutral button clears them and its label switches to the
        // select-all text.
        click(all);
        assertTrue(selection(dialog).isEmpty());
        assertEquals(activity.getString(R.string.routes_all), all.getText().toString());
        // An empty selection is not saved and the dialog stays.
        click(view.findViewById(android.R.id.button1));
        assertEquals(activity.getString(R.string.routes_not_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());

        // On an empty selection the same button takes the routes of the shown page, 1 and 4.
        click(all);
        assertEquals(Arrays.asList(1L, 4L), selection(dialog));
        // A long press is refused while a selection exists. After a clear it selects all five
        // routes of every type.
        assertFalse(all.performLongClick());
        click(all);
        assertTrue(all.performLongClick());
        assertEquals(5, selection(dialog).size());
        // Clear, then select the page again, so 1 and 4 are what gets saved.
        click(all);
        click(all);

        // OK saves the dialog's selection to the application and removes the dialog.
        click(view.findViewById(android.R.id.button1));
        assertEquals(Arrays.asList(1L, 4L), CityBusApplication.getInstance().getSelectedRoutes());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog"));
    }

    @Test
    public void closeLeavesTheSelection() {
        MainActivity activity = RoutesPageTest.openPage("1");
        RoutesDialogFragment dialog = openDialog(activity);
        // Row 0 is route 1, added after 3 in the dialog only.
        click(list(dialog).getChildAt(0));
        assertEquals(Arrays.asList(3L, 1L), selection(dialog));
        // button2 closes without saving, so the stored list is still the one setUp wrote.
        click(dialog.getView().findViewById(android.R.id.button2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("managed_dialog"));
        assertEquals(Arrays.asList(3L), CityBusApplication.getInstance().getSelectedRoutes());

        // The closed dialog handed back to DialogManager: the button opens a new one.
        assertSame(RoutesDialogFragment.class, openDialog(activity).getClass());
    }
}
