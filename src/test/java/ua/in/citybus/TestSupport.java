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
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.server.ApiServer;

/**
 * Helpers of the tests: the API server stand-in on a copy of its data, waiting for background
 * work, finding texts on screen.
 */
public final class TestSupport {
    public static final int PORT = 8765;

    private TestSupport() {
    }

    /** Copies stubs/server/data into a temporary folder, so a test may change it. */
    public static File copyServerData() throws IOException {
        Path source = new File("stubs/server/data").toPath();
        Path target = Files.createTempDirectory("server-data");
        try (Stream<Path> paths = Files.walk(source)) {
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
                    throw new IOException(interrupted);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map of the map fragment that a page holds under the given tag. */
    public static com.google.android.gms.maps.GoogleMap map(androidx.fragment.app.Fragment page, String tag) {
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) page.getChildFragmentManager().findFragmentByTag(tag))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The visible view whose text equals the given one, or null. */
    public static View findText(View view, CharSequence text) {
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
