/*
 * Tests the city data jobs against a local ApiServer that serves a fresh copy of the server data
 * for each test. The jobs covered are the first-start import, downloads from the cities list,
 * cancellation, incremental upgrades, deletion, the city-list refresh, data sync decisions, the
 * location suggestion and server errors. @Before starts the server on the fixed port and @After
 * stops it, and tests that rewrite cities.json or rename folders change only their own copy.
 * Background work is awaited with TestSupport.waitFor. The running helper reads DatabaseUpdater's
 * busy flags by reflection to tell when a download or upgrade has ended.
 */
package ua.in.citybus.cities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import ua.in.citybus.CitiesActivity;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestSupport;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppSettings;

/**
 * The city data jobs of the cities screen against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CityDataTest {
    /**
     * Two database versions the tests expect from the server and write into its cities.json
     * through setServerDbVersion.
     */
    private static final long V1 = 1700000000L, V2 = 1700100000L;
    private File data;
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        data = TestSupport.copyServerData();
        server = TestSupport.startServer(data);
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private CitiesActivity openCitiesList() {
        CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class).setup().get();
        // The app's own check may store the new version first; the list is the page's once its
        // reload has ended (1 while it runs).
        waitFor(() -> AppSettings.getCitiesVersion() == V2 && viewModel(activity).dbUpdateResult.getValue() != 1, 20);
        // The list is laid out by hand so its rows have view holders that tests can click by
        // position.
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return activity;
    }

    private CitiesActivity openCityPage(long cityId) {
        // The city_id extra opens one city's page directly instead of the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CitiesActivity.class).putExtra("city_id", cityId);
        CitiesActivity activity = Robolectric.buildActivity(CitiesActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static CitiesViewModel viewModel(CitiesActivity activity) {
        // A provider on the same activity returns the view model instance the page already holds,
        // so tests read and set the page's own state.
        return new ViewModelProvider(activity).get(CitiesViewModel.class);
    }

    private static boolean visible(CitiesActivity activity, int id) {
        View view = activity.findViewById(id);
        // A view missing from the current layout counts as not visible rather than throwing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Rewrites one city's db_version in cities.json as text: it finds the "url": value, goes back
     * to the last "db_version": before it, and replaces everything up to the next comma. It relies
     * on db_version coming before url within the record and being followed by a comma.
     */
    private static void setServerDbVersion(File data, String url, long version) throws Exception {
        File cities = new File(data, "cities.json");
        String json = new String(Files.readAllBytes(cities.toPath()), StandardCharsets.UTF_8);
        int at = json.indexOf("\"url\": \"" + url + "\"");
        int start = json.lastIndexOf("\"db_version\":", at);
        int end = json.indexOf(',', start);
        json = json.substring(0, start) + "\"db_version\": " + version + json.substring(end);
        Files.write(cities.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartImportsTheBundledHomeCityAndTheSyncUpgradesIt() {
        // The application started with no saved settings: Mariupol's bundled routes and stops.
        assertEquals(7, CityBusApplication.getCurrentCity().getId());
        // The bundled data's major version and routes 1 to 3, all of them selected, are present
        // before any sync.
        assertEquals(1627900000L, AppSettings.getDbMajorVersion(7));
        assertEquals(java.util.Set.of(1L, 2L, 3L), new java.util.HashSet<>(CityBusApplication.getDataManager().getRouteIds()));
        assertNotNull(CityBusApplication.getDataManager().getStop(101));
        assertEquals(java.util.List.of(1L, 2L, 3L), AppSettings.getSelectedRouteIds());

        // The sync that the main screen starts upgrades the city to its version: new routes come,
        // the selection stays.
        CityBusApplication.getInstance().startDataSync(0, false);
        // The sync is awaited until the stored current version is V1; route 4 is not among the
        // bundled routes, so its presence proves the upgrade.
        waitFor(() -> AppSettings.getDbCurrentVersion(7) == V1, 30);
        assertNotNull(CityBusApplication.getDataManager().getRoute(4));
        assertEquals(java.util.List.of(1L, 2L, 3L), AppSettings.getSelectedRouteIds());
    }

    @Test
    public void tapCityDownloadsImportsAndOpensIt() {
        CitiesActivity activity = openCitiesList();
        RecyclerView list = activity.findViewById(R.id.list);
        // Position 1 of the list is Zaporizhzhia, city 2, as the next assertion confirms.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        CitiesViewModel viewModel = viewModel(activity);
        assertEquals("Zaporizhzhia", viewModel.selectedCity.getName());

        // The page finishes once the city is downloaded, imported and made current; the version,
        // full progress, current city and its five routes are then checked.
        waitFor(activity::isFinishing, 30);
        assertEquals(V1, AppSettings.getDbCurrentVersion(2));
        assertEquals(100, (int) viewModel.downloadProgress.getValue());
        assertEquals(2, CityBusApplication.getCurrentCity().getId());
        assertEquals(5, CityBusApplication.getDataManager().findRoutes(null, null).size());
        // Several activities may have been started; the loop drains them until one targets
        // MainActivity, and fails with a NullPointerException if none does.
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(MainActivity.class.getName()));
    }

    @Test
    public void cancelStopsTheDownload() {
        CitiesActivity activity = openCitiesList();
        RecyclerView list = activity.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // idle lets the click's state changes reach the buttons, so cancel shows while the
        // download runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(visible(activity, R.id.button_cancel));

        activity.findViewById(R.id.button_cancel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(visible(activity, R.id.button_start));
        assertFalse(visible(activity, R.id.button_cancel));
        // A real 3.5 s sleep gives the cancelled download's thread time to act; no version may be
        // stored afterwards, and the page stays open.
        try {
            Thread.sleep(3500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, AppSettings.getDbCurrentVersion(2));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upgradeAppliesTheIncrementalUpgrade() throws Exception {
        // The server first offers V1 for Mariupol, so the start button downloads that version,
        // which contains route 6.
        setServerDbVersion(data, "mariupol", V1);
        CitiesActivity activity = openCityPage(7);
        activity.findViewById(R.id.button_start).performClick();
        waitFor(() -> AppSettings.getDbCurrentVersion(7) == V1, 30);
        assertNotNull(CityBusApplication.getDataManager().getRoute(6));

        // The server now has the second version, and the page learns of it.
        setServerDbVersion(data, "mariupol", V2);
        CitiesViewModel viewModel = viewModel(activity);
        // Setting the selected city's version to V2 and the stored version to V1 makes the page
        // show the upgrade button without reloading the list.
        viewModel.selectedCity.setDbVersion(V2);
        viewModel.storedDbVersion.setValue(V1);
        assertTrue(visible(activity, R.id.button_upgrade));

        activity.findViewById(R.id.button_upgrade).performClick();
        // The incremental upgrade must remove route 6 and stop 114, mark route 5 disabled, add
        // stop 120 and leave the page's status OK.
        waitFor(() -> AppSettings.getDbCurrentVersion(7) == V2, 30);
        assertNull(CityBusApplication.getDataManager().getRoute(6));
        assertEquals(1, CityBusApplication.getDataManager().getRoute(5).getDisabled());
        assertNull(CityBusApplication.getDataManager().getStop(114));
        assertNotNull(CityBusApplication.getDataManager().getStop(120));
        assertTrue(visible(activity, R.id.status_ok));
    }

    @Test
    public void deleteAsksAndRemovesTheData() {
        CitiesActivity activity = openCityPage(2);
        activity.findViewById(R.id.button_start).performClick();
        // The download ends after the version is stored; switching stores before that would
        // close the one it still reads.
        waitFor(() -> AppSettings.getDbCurrentVersion(2) == V1 && !running("cityUpdating"), 30);
        // Mariupol is the city in use while city 2's data is deleted.
        CityBusApplication.setCurrentCityById(7);

        activity.findViewById(R.id.delete).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Delete asks through an AlertDialog; clicking its positive button confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(0, AppSettings.getDbCurrentVersion(2));
        // The city's store folder objectbox/city_2 under the app's files directory is removed
        // along with the stored version, and the page offers a fresh start.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "objectbox/city_2").exists());
        assertTrue(visible(activity, R.id.button_start));
        assertEquals(7, CityBusApplication.getCurrentCity().getId());
        // Mariupol stays current with routes 1 to 3, so deleting city 2 left the store in use
        // untouched.
        assertEquals(java.util.Set.of(1L, 2L, 3L), new java.util.HashSet<>(CityBusApplication.getDataManager().getRouteIds()));
    }

    @Test
    public void cityListUpdatesFromTheServerAndKeepsItOn304() {
        // openCitiesList already waits until the stored cities version is V2.
        openCitiesList();
        // The newer archive replaced the list: Mariupol's record now has the server's version.
        assertEquals(V2, CityBusApplication.getDataManager().getCity(7).getDbVersion());

        AtomicLong reported = new AtomicLong(-1);
        // The callback reports the version on success and -2 on failure, and -1 means no answer
        // yet; a second check reports V2 again and leaves the stored cities version at V2.
        CityBusApplication.getInstance().getDatabaseUpdater().checkMariupolUpdate((success, version) -> reported.set(success ? version : -2));
        waitFor(() -> reported.get() != -1, 20);
        assertEquals(V2, reported.get());
        assertEquals(V2, AppSettings.getCitiesVersion());
    }

    @Test
    public void citiesArchiveWithoutVersionHeaderIsIgnored() throws Exception {
        // The ApiServer is stopped and set to null so stopServer does not stop it twice; a bare
        // HttpServer on the same port then answers every path with 200 and a plain body, adding no
        // headers.
        server.stop();
        server = null;
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", TestSupport.PORT), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "not read".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bare.start();
        try {
            long before = AppSettings.getCitiesVersion();
            AtomicLong reported = new AtomicLong(-1);
            CityBusApplication.getInstance().getDatabaseUpdater().checkMariupolUpdate((success, version) -> reported.set(success ? version : -2));
            waitFor(() -> reported.get() != -1, 20);
            // A reported 0 is a success with version 0: the archive was not read and the stored
            // cities version is unchanged.
            assertEquals(0, reported.get());
            assertEquals(before, AppSettings.getCitiesVersion());
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void dataSyncDownloadsUpgradesOrLeavesAlone() {
        CityBusApplication app = CityBusApplication.getInstance();
        // A newer major version in the config: a full download.
        app.getRemoteConfig().setRemoteValue("db_major_versions", "{\"7\":" + V2 + "}");
        app.getRemoteConfig().fetchAndActivate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        app.startDataSync(0, true);
        waitFor(() -> AppSettings.getDbMajorVersion(7) == V2 && !running("cityUpdating"), 30);
        assertEquals(V2, AppSettings.getDbCurrentVersion(7));

        // Same major, a newer required version: an incremental upgrade from the stored one.
        AppSettings.setDbMajorVersion(V1, 7);
        app.getRemoteConfig().setRemoteValue("db_major_versions", "{\"7\":" + V1 + "}");
        app.getRemoteConfig().setRemoteValue("db_versions", "{\"7\":" + V2 + "}");
        app.getRemoteConfig().fetchAndActivate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        app.startDataSync(0, true);
        waitFor(() -> AppSettings.getDbCurrentVersion(7) == V2, 30);
        assertEquals(V1, AppSettings.getDbMajorVersion(7));

        // Up to date: neither a download nor an upgrade is started and nothing changes.
        app.startDataSync(0, true);
        assertFalse(running("cityUpdating"));
        assertFalse(running("upgrading"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(V2, AppSettings.getDbCurrentVersion(7));
        assertEquals(V1, AppSettings.getDbMajorVersion(7));
    }

    /** Whether the app's DatabaseUpdater runs a download ("cityUpdating") or an upgrade ("upgrading"). */
    private static boolean running(String flag) {
        // The field is private, so it is read by reflection; if DatabaseUpdater has no field with
        // that name, every caller fails with an AssertionError.
        try {
            java.lang.reflect.Field field = ua.in.citybus.networking.DatabaseUpdater.class.getDeclaredField(flag);
            field.setAccessible(true);
            return field.getBoolean(CityBusApplication.getInstance().getDatabaseUpdater());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nearestCityIsSuggested() {
        Application application = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, and a fresh GPS fix is set before the list opens,
        // so the page can suggest the city for that position.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.84);
        location.setLongitude(35.14);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        CitiesActivity activity = openCitiesList();
        View root = activity.getWindow().getDecorView();
        // The suggestion is matched by its exact text; tapping the yes answer must select city 2
        // in the view model.
        waitFor(() -> TestSupport.findText(root, "Are you in Zaporizhzhia?") != null, 10);
        TestSupport.findText(root, activity.getString(R.string.cities_suggest_yes)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, viewModel(activity).selectedCity.getId());
    }

    @Test
    public void serverErrorShowsTheDownloadErrorAndThePageStaysUsable() throws Exception {
        // Renaming Zaporizhzhia's folder leaves the server without its files, so the download
        // fails; the test waits for the download error toast and then checks that start is offered
        // again and no version is stored.
        assertTrue(new File(data, "zaporizhzhia").renameTo(new File(data, "gone")));
        CitiesActivity activity = openCitiesList();
        RecyclerView list = activity.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> activity.getString(R.string.cities_error_download).equals(ShadowToast.getTextOfLatestToast()), 30);
        assertTrue(visible(activity, R.id.button_start));
        assertEquals(0, AppSettings.getDbCurrentVersion(2));
    }
}
