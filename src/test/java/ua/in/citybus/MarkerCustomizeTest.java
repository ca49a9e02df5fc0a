/*
 * Drives the marker designer activity under Robolectric and checks three things: every size, ring,
 * speed, angle and pointer change is saved to AppSettings and redraws the preview; Reset restores
 * the defaults; and the ring slider maps its integer progress to float values whose lower bound
 * depends on the pointer. Tests that use the helpers first call open(), which sets the activity
 * and fragment fields those helpers rely on. set() and drag() stand in for the user on plain and
 * float seek bar preferences, and the identity of preview() shows whether a redraw happened. One
 * test starts the main screen instead, to reach the tracking map's icon factory.
 */
package ua.in.citybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.BusMarkerManager;
import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.views.CustomSeekBar;

/**
 * The marker designer: its preview follows the settings and sliders, Reset restores the defaults.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MarkerCustomizeTest {
    private MarkerCustomizePreferenceActivity activity;
    private PreferenceFragmentCompat fragment;

    private void open() {
        // Setup runs create, start and resume, then the looper is idled, so work posted during
        // setup has run before the fragment is looked up in the settings container.
        activity = Robolectric.buildActivity(MarkerCustomizePreferenceActivity.class).setup().get();
        idle();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static void idle() {
        // Advances the main looper clock by 100 ms, which runs delayed tasks as well as pending
        // ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The preview drawn last (each redraw sets a new one). */
    private Drawable preview() {
        // Redraws are detected by identity with assertNotSame, not by comparing pixels.
        return activity.findViewById(R.id.marker).getBackground();
    }

    private int previewWidth() {
        // Width in pixels of the preview bitmap; the cast assumes the background is a
        // BitmapDrawable and throws otherwise.
        return ((BitmapDrawable) activity.findViewById(R.id.marker).getBackground()).getBitmap().getWidth();
    }

    private SeekBar seekBar(FloatSeekBarPreference preference) {
        RecyclerView list = fragment.getListView();
        // Only rows currently attached to the list are searched, matched by their title text, so a
        // preference scrolled out of view is not found and the AssertionError names its key.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(android.R.id.title);
            if (title != null && title.getText().toString().equals(preference.getTitle().toString())) {
                return row.findViewById(R.id.seekbar);
            }
        }
        throw new AssertionError("no row of " + preference.getKey());
    }

    /** A drag of the preference's seek bar to the given progress, as SeekBar reports it. */
    private void drag(FloatSeekBarPreference preference, int progress) {
        SeekBar bar = seekBar(preference);
        // The start, progress and stop calls come in the order SeekBar gives its listener during a
        // touch, with fromUser set to true. The idle at the end lets a posted redraw run before
        // the caller checks the preview.
        preference.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        preference.onProgressChanged(bar, progress, true);
        preference.onStopTrackingTouch(bar);
        idle();
    }

    private static void set(SeekBarPreference preference, int value) {
        // The change listener runs before the value is stored, as the widget does it; setValue
        // alone does not call the listener, and a false return leaves the value unchanged.
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    @Test
    public void previewRedrawsAsSettingsAndSlidersChange() {
        open();
        // Sizes are set in dp and checked in pixels: 40 dp becomes Math.round(40 * density) for
        // the marker view, its bitmap and the IconFactory size.
        float density = activity.getResources().getDisplayMetrics().density;
        Drawable start = preview();

        set(fragment.findPreference("marker_size"), 40);
        assertEquals(40, AppSettings.getMarkerSize());
        assertEquals(Math.round(40 * density), activity.findViewById(R.id.marker).getLayoutParams().width);
        assertEquals(Math.round(40 * density), previewWidth());

        // Each change is checked against the Drawable captured just before it, so every setting
        // has to trigger its own redraw.
        Drawable before = preview();
        // With the pointer off, ring progress 4 is 1 + 4 × 0.5 = 3.
        drag(fragment.findPreference("marker_ring_width"), 4);
        assertEquals(3f, AppSettings.getMarkerRingWidth(), 0);
        assertNotSame(before, preview());

        before = preview();
        drag(fragment.findPreference("marker_speed_multiplier"), 8);
        assertEquals(4f, AppSettings.getMarkerSpeedMultiplier(), 0);
        assertNotSame(before, preview());

        before = preview();
        set(fragment.findPreference("marker_zero_speed_angle"), 30);
        assertEquals(30, AppSettings.getMarkerZeroSpeedAngle());
        assertNotSame(before, preview());

        // The speed and heading sliders only feed the preview; no saved value is asserted for
        // them.
        before = preview();
        ((CustomSeekBar) activity.findViewById(R.id.seekbar_speed)).setProgress(50);
        assertNotSame(before, preview());
        before = preview();
        ((CustomSeekBar) activity.findViewById(R.id.seekbar_heading)).setProgress(200);
        assertNotSame(before, preview());

        // The pointer draws past the marker: the preview grows.
        ((CheckBoxPreference) fragment.findPreference("marker_pointer_enabled")).performClick();
        assertTrue(AppSettings.isMarkerPointerEnabled());
        assertTrue(previewWidth() > Math.round(40 * density));
        assertNotSame(start, preview());

        // The tracking page's markers are drawn by an IconFactory on the saved values.
        assertEquals(Math.round(40 * density), new IconFactory(activity).getSize());
        // The static flag is read after the pointer was switched on above.
        assertTrue(IconFactory.sizeToBitmap);
    }

    @Test
    public void settingsScreenLeavesTheSavedMarkerSettingsToTheMap() throws Exception {
        // The size is written straight to the shared preferences with a synchronous commit, so the
        // main screen reads 40 from its first start; the tutorial is marked skipped before the
        // launch.
        AppSettings.getPreferences().edit().putInt("marker_size", 40).commit();
        TutorialHelper.setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        BusMarkerManager markers = ((TrackingMapFragment) main.getSupportFragmentManager()
                .findFragmentByTag("tracking_fragment")).getBusRegistry();
        // getIconFactory is not public, so reflection reaches the factory the bus markers are
        // drawn with. The reference is taken before the settings screen runs, so the checks see
        // what that screen leaves behind.
        java.lang.reflect.Method factory = BusMarkerManager.class.getDeclaredMethod("getIconFactory");
        factory.setAccessible(true);
        IconFactory icons = (IconFactory) factory.invoke(markers);

        // The whole settings screen lifecycle, through destroy, runs before the checks.
        Robolectric.buildActivity(PreferencesActivity.class).setup().pause().stop().destroy();
        idle();
        // The tracking page's markers: 40 dp, no pointer.
        assertEquals(Math.round(40 * main.getResources().getDisplayMetrics().density), icons.getSize());
        assertFalse(IconFactory.sizeToBitmap);
    }

    @Test
    public void resetRestoresTheDefaults() {
        open();
        // Defaults are captured before any change. Per the checks below, the pointer is off and
        // the marker is 28 dp, so the final width comparison proves the bitmap shrank back after
        // the pointer had enlarged it.
        int size = previewWidth();
        Drawable start = preview();
        set(fragment.findPreference("marker_size"), 20);
        // Ring progress 0 is the minimum, 1, while the pointer is still off.
        drag(fragment.findPreference("marker_ring_width"), 0);
        drag(fragment.findPreference("marker_speed_multiplier"), 10);
        set(fragment.findPreference("marker_zero_speed_angle"), 0);
        ((CheckBoxPreference) fragment.findPreference("marker_pointer_enabled")).performClick();

        // Reset is a plain preference click; idling lets posted work run before values and widgets
        // are checked.
        fragment.findPreference("marker_reset").performClick();
        idle();
        assertEquals(28, AppSettings.getMarkerSize());
        assertEquals(2.5f, AppSettings.getMarkerRingWidth(), 0);
        assertEquals(2f, AppSettings.getMarkerSpeedMultiplier(), 0);
        assertEquals(5, AppSettings.getMarkerZeroSpeedAngle());
        assertFalse(AppSettings.isMarkerPointerEnabled());
        // The preference's own value must follow as well as the stored setting, or the slider
        // would keep showing 20.
        assertEquals(28, ((SeekBarPreference) fragment.findPreference("marker_size")).getValue());
        assertNotSame(start, preview());
        assertEquals(size, previewWidth());
    }

    @Test
    public void floatSeekBarConvertsAtItsBoundsAndFollowsThePointerMinimum() {
        open();
        // Ring width is 1 to 5 in 0.5 steps while the pointer is off, and 0 to 5 while it is on.
        FloatSeekBarPreference ring = fragment.findPreference("marker_ring_width");
        // Without the pointer the ring runs from 1 to 5 in steps of 0.5.
        assertEquals(8, seekBar(ring).getMax());
        assertEquals(3, seekBar(ring).getProgress());
        drag(ring, 8);
        assertEquals(5f, ring.getCurrentValue(), 0);
        assertEquals(5f, AppSettings.getMarkerRingWidth(), 0);
        drag(ring, 0);
        assertEquals(1f, ring.getCurrentValue(), 0);
        assertEquals(1f, AppSettings.getMarkerRingWidth(), 0);

        // With the pointer it may go down to 0; the value stays where it was.
        ((CheckBoxPreference) fragment.findPreference("marker_pointer_enabled")).performClick();
        // With the minimum at 0 the max becomes 5 / 0.5 = 10, and the unchanged value 1 now sits
        // at progress 2.
        assertEquals(10, seekBar(ring).getMax());
        assertEquals(2, seekBar(ring).getProgress());
        assertEquals(1f, ring.getCurrentValue(), 0);
        drag(ring, 0);
        assertEquals(0f, AppSettings.getMarkerRingWidth(), 0);

        // Turning the pointer off raises a ring under 1 to 1.
        ((CheckBoxPreference) fragment.findPreference("marker_pointer_enabled")).performClick();
        idle();
        // The saved value 0 was lifted to the minimum 1, and progress 0 again means 1 because the
        // minimum is back at 1.
        assertEquals(1f, AppSettings.getMarkerRingWidth(), 0);
        assertEquals(0, seekBar(ring).getProgress());
        assertEquals(1f, ring.getCurrentValue(), 0);
    }
}
