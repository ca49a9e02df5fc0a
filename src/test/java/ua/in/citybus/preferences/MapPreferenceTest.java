/*
 * A Robolectric test of the map preference that sets the zoom from which vehicles are tracked. It
 * opens PreferencesActivity, clicks the tracking_zoom_threshold preference to show
 * MapDialogFragment, gets its map asynchronously, moves the camera and confirms with the positive
 * button. It then checks the saved float, the preference summary and AppSettings.shouldTrackAtZoom
 * on each side of the new threshold.
 */
package ua.in.citybus.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.in.citybus.PreferencesActivity;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.AppSettings;

/**
 * The zoom threshold of the vehicles in view, picked on a map in the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapPreferenceTest {

    @Test
    @SuppressWarnings("deprecation")
    public void zoomThresholdIsPickedOnTheMapSavedAndUsed() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Drains the looper so the settings fragment and its preferences exist before they are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        MapPreference preference = settings.findPreference("tracking_zoom_threshold");
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog is a framework fragment, so it is found through the deprecated
        // getFragmentManager, hence the suppressed warning.
        MapDialogFragment dialog = (MapDialogFragment) activity.getFragmentManager().findFragmentByTag("map_preference_dialog");
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) dialog.getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(map::set);
        waitFor(() -> map.get() != null, 10);
        // The dialog's map opens at the saved threshold, within zoom 14 to 21.
        assertEquals(16f, map.get().getCameraPosition().zoom, 0.01);
        map.get().moveCamera(CameraUpdateFactory.newLatLngZoom(map.get().getCameraPosition().target, 12));
        // Zoom 12 is clamped up to 14, the dialog's lower bound.
        assertEquals(14f, map.get().getCameraPosition().zoom, 0.01);
        map.get().moveCamera(CameraUpdateFactory.newLatLngZoom(map.get().getCameraPosition().target, 17.5f));
        // button1 is the positive button, which saves the camera's current zoom of 17.5.
        dialog.getView().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(17.5f, AppSettings.getPreferences().getFloat("tracking_zoom_threshold", 0), 0.01);
        assertEquals("17.5", preference.getSummary().toString());
        // With a threshold of 17.5, zoom 17 is below it and not tracked, while 17.5 itself is.
        assertFalse(AppSettings.shouldTrackAtZoom(17f));
        assertTrue(AppSettings.shouldTrackAtZoom(17.5f));
    }
}
