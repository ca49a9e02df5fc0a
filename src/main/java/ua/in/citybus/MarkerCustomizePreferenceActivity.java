/*
 * Shows a live preview of a bus marker while the user edits the marker settings. A preference
 * fragment loads the marker preferences from XML and gives each one a change listener that calls a
 * setter on the hosting activity. The setter pushes the value into IconFactory, mostly through
 * static state that other IconFactory users also read, and then the preview is redrawn. Two seek
 * bars in the activity layout supply a sample speed and heading for the preview only and store
 * nothing. The renderer and the marker view are set in onCreate before loadSettings, which uses
 * both.
 */
package ua.in.citybus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import java.util.Locale;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.preferences.FloatSeekBarPreference;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.util.MapUtils;
import ua.in.citybus.views.CustomSeekBar;

public class MarkerCustomizePreferenceActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Gets the rendered bitmap as its background. Its size follows the renderer's size, or the
     * bitmap's own size while IconFactory.sizeToBitmap is set.
     */
    private View markerView;
    /**
     * Preview-only inputs: updateMarkerPreview truncates their normalized values to int and passes
     * them to decorateIcon as the heading and speed.
     */
    private CustomSeekBar speedSeekBar, headingSeekBar;
    /**
     * Draws the marker with colour index 1; created in onCreate.
     */
    private IconFactory renderer;

    /**
     * Every change listener returns true, so the preference library stores the new value as well
     * as passing it on to the activity.
     */
    public static class MarkerPreferenceFragment extends androidx.preference.PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences_marker_customize, rootKey);
            // The casts assume the XML declares each key with this preference type; a missing key
            // gives null and the next call throws.
            final SeekBarPreference markerSizePreference = (SeekBarPreference) findPreference("marker_size");
            markerSizePreference.setOnPreferenceChangeListener((preference, newValue) -> onMarkerSizeChanged(preference, newValue));
            final FloatSeekBarPreference markerRingWidthPreference = (FloatSeekBarPreference) findPreference("marker_ring_width");
            // The ring-width floor depends on the pointer option: 0 when it is on, 1 when it is
            // off. onPointerEnabledChanged and onResetClicked keep this floor in step afterwards.
            markerRingWidthPreference.setMinValue(AppSettings.isMarkerPointerEnabled() ? 0f : 1f);
            markerRingWidthPreference.setOnPreferenceChangeListener((preference, newValue) -> onRingWidthChanged(preference, newValue));
            final FloatSeekBarPreference markerSpeedMultiplierPreference = (FloatSeekBarPreference) findPreference("marker_speed_multiplier");
            markerSpeedMultiplierPreference.setOnPreferenceChangeListener((preference, newValue) -> onSpeedMultiplierChanged(preference, newValue));
            final SeekBarPreference markerZeroSpeedAnglePreference = (SeekBarPreference) findPreference("marker_zero_speed_angle");
            markerZeroSpeedAnglePreference.setOnPreferenceChangeListener((preference, newValue) -> onZeroSpeedAngleChanged(preference, newValue));
            final CheckBoxPreference markerPointerPreference = (CheckBoxPreference) findPreference("marker_pointer_enabled");
            // Captures the ring width and size preferences because switching the pointer off may
            // change both.
            markerPointerPreference.setOnPreferenceChangeListener((preference, newValue) -> onPointerEnabledChanged(markerRingWidthPreference, markerSizePreference, preference, newValue));
            final Preference markerResetPreference = findPreference("marker_reset");
            markerResetPreference.setOnPreferenceClickListener(preference -> onResetClicked(markerPointerPreference, markerSizePreference, markerRingWidthPreference, markerSpeedMultiplierPreference, markerZeroSpeedAnglePreference, preference));
        }

        /**
         * If the fragment is detached, getActivity is null, so only the stored value changes and
         * the preview is left as it was.
         */
        private boolean onMarkerSizeChanged(Preference preference, Object newValue) {
            final MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.setMarkerSize((Integer) newValue);
                activity.updateMarkerPreview();
            }
            return true;
        }

        private boolean onRingWidthChanged(Preference preference, Object newValue) {
            final MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                // The Float cast assumes FloatSeekBarPreference reports its value as a Float.
                activity.setRingWidth((Float) newValue);
                activity.updateMarkerPreview();
            }
            return true;
        }

        private boolean onSpeedMultiplierChanged(Preference preference, Object newValue) {
            final MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.setSpeedMultiplier((Float) newValue);
                activity.updateMarkerPreview();
            }
            return true;
        }

        private boolean onZeroSpeedAngleChanged(Preference preference, Object newValue) {
            final MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.setZeroSpeedAngle((Integer) newValue);
                activity.updateMarkerPreview();
            }
            return true;
        }

        /**
         * When the pointer is turned off and the ring width is below 1, the width is first raised
         * to 1 in both the preference and the renderer (for example 0.4 becomes 1), before the
         * floor is raised. sizeToBitmap follows the flag. When the flag is off, setMarkerSize puts
         * the view back to the renderer's size, because otherwise the bitmap-based size from the
         * last preview would remain.
         */
        private boolean onPointerEnabledChanged(FloatSeekBarPreference markerRingWidthPreference, SeekBarPreference markerSizePreference, Preference preference, Object newValue) {
            final MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                final boolean pointerEnabled = (Boolean) newValue;
                if (!pointerEnabled && markerRingWidthPreference.getCurrentValue() < 1) {
                    markerRingWidthPreference.setCurrentValue(1);
                    activity.setRingWidth(1);
                }
                markerRingWidthPreference.setMinValue(pointerEnabled ? 0f : 1f);
                IconFactory.sizeToBitmap = pointerEnabled;
                if (!pointerEnabled) {
                    activity.setMarkerSize(markerSizePreference.getValue());
                }
                activity.updateMarkerPreview();
            }
            return true;
        }

        /**
         * Writes the default values directly into each preference: pointer off, size 28, ring 2.5,
         * speed multiplier 2, zero-speed angle 5. The activity then rebuilds its state from
         * AppSettings rather than from these numbers. Returning false reports the click as not
         * handled.
         */
        private boolean onResetClicked(CheckBoxPreference markerPointerPreference, SeekBarPreference markerSizePreference, FloatSeekBarPreference markerRingWidthPreference, FloatSeekBarPreference markerSpeedMultiplierPreference, SeekBarPreference markerZeroSpeedAnglePreference, Preference preference) {
            markerPointerPreference.setChecked(false);
            // setChecked runs no listener, so the minimum that the pointer allowed goes back here.
            markerRingWidthPreference.setMinValue(1f);
            markerSizePreference.setValue(28);
            markerRingWidthPreference.setCurrentValue(2.5f);
            markerSpeedMultiplierPreference.setCurrentValue(2f);
            markerZeroSpeedAnglePreference.setValue(5);
            final MarkerCustomizePreferenceActivity activity = (MarkerCustomizePreferenceActivity) getActivity();
            if (activity != null) {
                activity.resetToDefaults();
            }
            return false;
        }
    }

    /**
     * Only this renderer instance is changed, and the caller must redraw the preview.
     */
    private void setRingWidth(float width) {
        renderer.setRingWidth(width, 1);
    }

    /**
     * The static size is set first so that renderer.getSize() already reflects it when the view is
     * resized to a square of that size.
     */
    private void setMarkerSize(int size) {
        IconFactory.setMarkerSize(size);
        final ViewGroup.LayoutParams params = markerView.getLayoutParams();
        params.height = renderer.getSize();
        params.width = renderer.getSize();
        markerView.setLayoutParams(params);
    }

    private void setSpeedMultiplier(float multiplier) {
        IconFactory.setSpeedMultiplier(multiplier);
    }

    private void setZeroSpeedAngle(int angle) {
        IconFactory.setZeroSpeedAngle(angle);
    }

    /**
     * Loads only the size and ring width; the speed multiplier, zero-speed angle and sizeToBitmap
     * stay as IconFactory already holds them.
     */
    private void loadSettings() {
        setMarkerSize(AppSettings.getMarkerSize());
        setRingWidth(AppSettings.getMarkerRingWidth());
        updateMarkerPreview();
    }

    /**
     * The speed and heading bars only feed the preview, so a change just triggers a redraw.
     */
    private void onSpeedChanged(SeekBar seekBar, int progress, float value) {
        updateMarkerPreview();
    }

    private void onHeadingChanged(SeekBar seekBar, int progress, float value) {
        updateMarkerPreview();
    }

    /**
     * Unlike loadSettings, this also restores the speed multiplier, the zero-speed angle and
     * sizeToBitmap from AppSettings.
     */
    private void resetToDefaults() {
        setMarkerSize(AppSettings.getMarkerSize());
        setRingWidth(AppSettings.getMarkerRingWidth());
        IconFactory.setSpeedMultiplier(AppSettings.getMarkerSpeedMultiplier());
        IconFactory.setZeroSpeedAngle(AppSettings.getMarkerZeroSpeedAngle());
        IconFactory.sizeToBitmap = AppSettings.isMarkerPointerEnabled();
        updateMarkerPreview();
    }

    private void updateMarkerPreview() {
        // Renders the sample label "126" in markerColor1, using the seek-bar heading and speed.
        final Bitmap marker = IconFactory.decorateIcon(renderer.createIcon("126"), androidx.core.content.ContextCompat.getColor(this, R.color.markerColor1), (int) headingSeekBar.getNormalizedValue(), (int) speedSeekBar.getNormalizedValue(), false, true);
        final BitmapDrawable markerDrawable = new BitmapDrawable(getResources(), marker);
        // Without sizeToBitmap, the view keeps the square size from setMarkerSize and the bitmap
        // is stretched to fit it.
        if (IconFactory.sizeToBitmap) {
            final ViewGroup.LayoutParams layoutParams = markerView.getLayoutParams();
            layoutParams.width = marker.getWidth();
            layoutParams.height = marker.getHeight();
            markerView.setLayoutParams(layoutParams);
        }
        ViewCompat.setBackground(markerView, markerDrawable);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        final String language = AppSettings.getAppLanguage();
        // "default" keeps the device locale; any other value is used as the language of a new
        // Locale that wraps the context.
        super.attachBaseContext(language.equals("default") ? newBase : MapUtils.wrapWithLocale(newBase, new Locale(language)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marker_customize_preference_activity);
        // replace runs on every onCreate, including recreation, so a fresh fragment replaces any
        // restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new MarkerPreferenceFragment()).commit();
        final androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        speedSeekBar = (CustomSeekBar) findViewById(R.id.seekbar_speed);
        speedSeekBar.setOnValueChangeListener((seekBar, progress, value) -> onSpeedChanged(seekBar, progress, value));
        headingSeekBar = (CustomSeekBar) findViewById(R.id.seekbar_heading);
        headingSeekBar.setOnValueChangeListener((seekBar, progress, value) -> onHeadingChanged(seekBar, progress, value));

        markerView = findViewById(R.id.marker);
        // markerView and renderer must both be set before loadSettings, which resizes the view and
        // draws the first preview.
        renderer = new IconFactory(this);
        renderer.setColorIndex(1);
        loadSettings();
    }
}
