/*
 * Opens the preferences activity under Robolectric and changes each setting the way its widget
 * would. It then reads the result back through AppSettings, which confirms every preference is
 * stored under the key the app reads. Further checks cover preferences that enable, disable or
 * hide others, the theme choice applied at once as a night mode, and Up and Back both starting the
 * main screen. The helpers are static and take the fragment, so a test can open a second activity
 * and keep using the first one's fragment.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.preferences.MapPreference;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.AppSettings;

/**
 * The preferences screen: each preference is saved under the key AppSettings reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static PreferencesActivity open() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Idling the main looper lets work posted during setup finish before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PreferenceFragmentCompat fragment(PreferencesActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Picks a list entry as the list dialog does: the change listener first, then the value. */
    private static void choose(PreferenceFragmentCompat fragment, String key, String value) {
        ListPreference preference = fragment.findPreference(key);
        // setValue alone does not call the change listener, so the listener is called first and a
        // rejected value is never stored.
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    private static void assertSwitch(PreferenceFragmentCompat fragment, String key, BooleanSupplier read) {
        TwoStatePreference preference = fragment.findPreference(key);
        // The switch is flipped from whatever state it starts in, so the check does not depend on
        // defaults; the key serves as the failure message.
        boolean before = read.getAsBoolean();
        preference.performClick();
        assertEquals(key, !before, read.getAsBoolean());
    }

    private static void assertList(PreferenceFragmentCompat fragment, String key, String value, IntSupplier read) {
        choose(fragment, key, value);
        // List values are strings, and each one must parse to the int the AppSettings getter
        // returns; for example "60000" for the time filter threshold.
        assertEquals(key, Integer.parseInt(value), read.getAsInt());
    }

    @Test
    public void preferencesAreSavedUnderTheKeysTheAppReads() {
        PreferenceFragmentCompat f = fragment(open());
        assertSwitch(f, "keep_screen_on", AppSettings::isKeepScreenOn);
        assertSwitch(f, "map_poi_enabled", AppSettings::isMapPoiEnabled);
        assertSwitch(f, "map_rotation_enabled", AppSettings::isMapRotationEnabled);
        assertSwitch(f, "map_scale_enabled", AppSettings::isMapScaleEnabled);
        assertSwitch(f, "map_traffic_enabled", AppSettings::isMapTrafficEnabled);
        assertSwitch(f, "show_stops", AppSettings::isShowStops);
        assertSwitch(f, "multiple_paths_enabled", AppSettings::isMultiplePathsEnabled);
        assertSwitch(f, "paths_auto_show", AppSettings::isPathsAutoShow);
        assertSwitch(f, "zoom_to_fit", AppSettings::isZoomToFit);
        assertSwitch(f, "show_vehicles_count", AppSettings::isShowVehiclesCount);
        assertSwitch(f, "quick_filters_enabled", AppSettings::isQuickFiltersEnabled);
        assertSwitch(f, "smooth_animation_enabled", AppSettings::isSmoothAnimationEnabled);
        assertList(f, "map_type", "2", AppSettings::getMapType);
        assertList(f, "db_update_method", "0", AppSettings::getDbUpdateMethod);
        assertList(f, "marker_coloring_scheme", "1", AppSettings::getMarkerColoringScheme);
        assertList(f, "time_filter_threshold_ms", "60000", AppSettings::getTimeFilterThresholdMs);
        assertList(f, "animation_framerate", "0", AppSettings::getAnimationFramerate);
        choose(f, "app_language", "uk");
        assertEquals("uk", AppSettings.getAppLanguage());
        // A second activity is opened after the change, so its configuration shows whether the
        // saved language is applied when a screen starts.
        assertEquals("uk", open().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Draw modes other than 2 turn the animation options off.
        assertList(f, "draw_mode", "1", AppSettings::getDrawMode);
        // Both options are checked while draw mode is 1; after switching back to 2 only the
        // framerate is checked again.
        assertFalse(f.findPreference("smooth_animation_enabled").isEnabled());
        assertFalse(f.findPreference("animation_framerate").isEnabled());
        choose(f, "draw_mode", "2");
        assertTrue(f.findPreference("animation_framerate").isEnabled());

        // The zoom threshold is a MapPreference that follows the smart view switch.
        Preference zoom = f.findPreference("tracking_zoom_threshold");
        assertTrue(zoom instanceof MapPreference);
        // The zoom preference starts enabled, so the smart view switch starts on and the click
        // below turns it off.
        assertTrue(zoom.isEnabled());
        ((TwoStatePreference) f.findPreference("smart_view_enabled")).performClick();
        assertFalse(zoom.isEnabled());

        // The tutorial switch resets the tutorial.
        TutorialHelper.setEnabled(false);
        // setEnabled(false) marks the tutorial skipped, and flipping the switch must clear that
        // mark.
        assertTrue(TutorialHelper.isSkipped());
        assertSwitch(f, "tutorial", AppSettings::isTutorialEnabled);
        assertFalse(TutorialHelper.isSkipped());

        // Subscriptions are off in the remote config defaults; the schedule switch never shows.
        assertNull(f.findPreference("subscriptions"));
        assertNull(f.findPreference("show_route_schedule"));
    }

    @Test
    public void themeAppliesNightModeAtOnce() {
        PreferenceFragmentCompat f = fragment(open());
        // The list stores "2", "1" and "0", while the getter and the default mode use
        // AppCompatDelegate constants: "0" maps to MODE_NIGHT_FOLLOW_SYSTEM, which is -1, so the
        // stored string is not the mode itself.
        choose(f, "app_theme", "2");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppSettings.getAppTheme());
        choose(f, "app_theme", "1");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        choose(f, "app_theme", "0");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppSettings.getAppTheme());
    }

    @Test
    public void upAndBackReturnToTheMainScreen() {
        PreferencesActivity activity = open();
        // Up is simulated as a click on the home menu item; the next started activity must be
        // MainActivity with CLEAR_TOP set.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        activity.onBackPressed();
        // Back must also start MainActivity, named by an explicit component in this app's package.
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), back.getComponent().getPackageName());
    }
}
