/*
 * Robolectric tests of the city list. One test reads the cities the application imported at start
 * straight from the data manager. Another builds CitiesActivity and reads the rows the
 * RecyclerView lays out. The last starts the stub API server on a data directory with one logo
 * deleted, then checks that the present logo replaces the placeholder and the absent one does not.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class CitiesScreenTest {

    @Test
    public void applicationImportsTheBundledCities() {
        List<String> names = new ArrayList<>();
        for (City city : CityBusApplication.getDataManager().getCitiesSorted()) {
            names.add(city.getName() + " / " + city.getRegion());
        }
        // Comparing with an exact list checks the sorting as well as the names and regions; the
        // version is compared with the value the bundled data sets.
        assertEquals(List.of("Mariupol / Donetsk region", "Zaporizhzhia / Zaporizhzhia region"), names);
        assertEquals(1627900000L, AppSettings.getCitiesVersion());
    }

    @Test
    public void citiesScreenListsTheCities() {
        CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // Runs the work posted on the main looper so the adapter is filled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.list);
        // Robolectric does not lay views out by itself; measuring and laying out by hand at 1000 x
        // 2000 px makes rows into children, and getChildCount counts only laid-out rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.region)).getText());
        }
        assertTrue(rows.toString(), rows.contains("Mariupol / Donetsk region"));
        assertTrue(rows.toString(), rows.contains("Zaporizhzhia / Zaporizhzhia region"));
    }

    /** The logo of the row that names the city. */
    private static Drawable logo(RecyclerView list, String city) {
        // Lays the list out again on each call so rows rebound after a logo arrives show the new
        // drawable.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(city)) {
                return ((ImageView) row.findViewById(R.id.logo)).getDrawable();
            }
        }
        throw new AssertionError("no row of " + city);
    }

    private static boolean isPlaceholder(Drawable drawable) {
        // The Robolectric shadow records which resource a drawable was loaded from, which tells
        // the placeholder apart from a downloaded bitmap.
        return shadowOf(drawable).getCreatedFromResId() == R.drawable.city_placeholder;
    }

    @Test
    public void cityLogosComeFromTheServer() throws Exception {
        File data = TestSupport.copyServerData();
        // Deleting the file before the server starts makes that logo missing for the whole test;
        // delete returning false fails the test at once.
        assertTrue(new File(data, "logos/2/zaporizhzhia.png").delete());
        ApiServer server = TestSupport.startServer(data);
        try {
            CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.list);
            // Polls until Mariupol's row shows a bitmap that isn't the placeholder, giving up
            // after the waitFor limit of 20.
            waitFor(() -> logo(list, "Mariupol") instanceof BitmapDrawable && !isPlaceholder(logo(list, "Mariupol")), 20);
            assertTrue(((BitmapDrawable) logo(list, "Mariupol")).getBitmap().getWidth() > 0);
            // Zaporizhzhia's logo is missing on the server: its placeholder stays.
            assertTrue(isPlaceholder(logo(list, "Zaporizhzhia")));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // later tests.
            server.stop();
        }
    }
}
