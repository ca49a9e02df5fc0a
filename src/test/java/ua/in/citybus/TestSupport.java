/*
 * Shared helpers for the Robolectric tests. They copy the server data, start an ApiServer on it,
 * point the app at that server, download Mariupol, and drive the main looper while work completes.
 * waitFor and sleepIdle alternate looper time with real sleeps, so work on other threads also gets
 * real time to progress. downloadMariupol runs its steps in a fixed order: remote config URLs,
 * tutorials off, download, the current city's apiUrl, dialogs resumed, route selection cleared.
 * findText searches a view tree for a visible text.
 */
package ua.in.citybus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.server.ApiServer;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.DialogManager;

/**
 * Helpers of the tests: the API server stand-in on a copy of its data, waiting for background
 * work, finding texts on screen.
 */
public final class TestSupport {
    /**
     * The fixed port that startServer binds and that CityDataTest reuses for its own bare server.
     */
    public static final int PORT = 8765;

    private TestSupport() {
    }

    /** Copies stubs/server/data into a temporary folder, so a test may change it. */
    public static File copyServerData() throws IOException {
        // The path is relative, so the tests need a working directory that contains
        // stubs/server/data.
        Path source = new File("stubs/server/data").toPath();
        Path target = Files.createTempDirectory("server-data");
        try (Stream<Path> paths = Files.walk(source)) {
            // The walk visits a directory before its contents, so each file's folder already
            // exists in the target when the file is copied.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target.toFile();
    }

    /** Starts the server stand-in, waiting while another test run on this machine holds the port. */
    public static ApiServer startServer(File dataDir) throws IOException {
        // A BindException means the port is still taken; the loop retries every 200 ms and
        // rethrows on attempt 601, after 601 sleeps, about two minutes of waiting.
        for (int attempt = 0; ; attempt++) {
            try {
                ApiServer server = new ApiServer(PORT, dataDir.getPath());
                server.start();
                return server;
            } catch (java.net.BindException e) {
                if (attempt > 600) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    // An interrupt ends the wait as an IOException, which the method already
                    // declares.
                    throw new IOException(interrupted);
                }
            }
        }
    }

    /**
     * Starts the server stand-in on the given data on a free port of its own (other test runs on
     * this machine may hold the default one), points the app's hosts at it, marks every tutorial
     * step shown and downloads Mariupol's data; no managed dialog is left waiting and no route is
     * selected (see noRoutesSelected).
     */
    public static ApiServer downloadMariupol(File dataDir) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so ApiServer
        // can bind that port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // One URL is used for both API hosts and for departures, so all three endpoints reach this
        // server.
        String url = "http://127.0.0.1:" + port + "/";
        ApiServer server = new ApiServer(port, dataDir.getPath());
        server.start();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig config = CityBusApplication.getInstance().getRemoteConfig();
        for (String key : new String[]{"api_url_primary", "api_url_secondary", "departures_url"}) {
            config.setRemoteValue(key, url);
        }
        config.fetchAndActivate();
        shadowOf(Looper.getMainLooper()).idle();
        TutorialHelper.setEnabled(false); // false marks every tutorial step shown
        fetchMariupol();
        // The current City object keeps its own apiUrl field; it is overwritten by reflection
        // after the download, so that city also points at url.
        java.lang.reflect.Field apiUrl = ua.in.citybus.model.City.class.getDeclaredField("apiUrl");
        apiUrl.setAccessible(true);
        apiUrl.set(CityBusApplication.getCurrentCity(), url);
        DialogManager.getInstance().resume();
        noRoutesSelected();
        return server;
    }

    /** Downloads Mariupol's data from the server that the app points at and waits for its import. */
    public static void fetchMariupol() {
        // -1 means no answer yet; the callback stores the version on success and 0 on failure, so
        // any value of 0 or less after waiting counts as a failed download.
        AtomicLong version = new AtomicLong(-1);
        // City 7 is the one the error message names as Mariupol; the progress callback is ignored.
        CityBusApplication.getInstance().getDatabaseUpdater().downloadCity(CityBusApplication.getDataManager().getCity(7), 0,
                (a, b, c) -> {}, (ok, v) -> version.set(ok ? v : 0));
        waitFor(() -> version.get() != -1, 30);
        if (version.get() <= 0) throw new AssertionError("Mariupol's data was not downloaded");
    }

    /**
     * Clears the routes that a first start selects: their vehicles would move on the map without
     * end, and Robolectric's main looper never goes idle while they do (TrackingMapTest pauses the
     * frames to show them).
     */
    public static void noRoutesSelected() {
        CityBusApplication.getInstance().saveSelectedRoutes(new java.util.ArrayList<>());
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        // For example, 30 seconds gives a deadline 30000 ms ahead; the long factor keeps the
        // product from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before any idling, so one that already holds returns after a
        // single final idle; each later pass advances the looper 50 ms and sleeps 50 ms of real
        // time.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The final idle runs whatever the last step posted, such as listeners reacting to the
        // change that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for the given time, as it runs while the user waits. */
    public static void sleepIdle(long millis) {
        // There is no condition here; wall time bounds the loop, so the looper clock advances
        // about as much as real time passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The map of the map fragment that a page holds under the given tag. */
    public static com.google.android.gms.maps.GoogleMap map(androidx.fragment.app.Fragment page, String tag) {
        // A one-element array lets the lambda store the map, since a captured local must be
        // effectively final; idle delivers the getMapAsync callback, and null is returned if it
        // never ran.
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) page.getChildFragmentManager().findFragmentByTag(tag))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The visible view whose text equals the given one, or null. */
    public static View findText(View view, CharSequence text) {
        // Search is depth-first and pre-order, so the first visible match wins; a hidden view
        // hides its whole subtree, and texts are compared as plain strings.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.toString().equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
