/*
 * Runs the main settings screen. The fragment loads the preferences from XML and then adjusts
 * them. It puts a preview icon on the marker entry, which opens MarkerCustomizePreferenceActivity.
 * On API 17 and later it swaps the zoom threshold for a MapPreference built in code. It removes
 * the route-schedule entry, shows or removes subscriptions, and wires the tutorial, theme and
 * draw-mode listeners. Both Back and Up go through returnToMain.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.preferences.MapPreference;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.IconFactory;
import ua.in.citybus.util.MapUtils;

public class PreferencesActivity extends androidx.appcompat.app.AppCompatActivity
{

    public static class PreferencesFragment extends androidx.preference.PreferenceFragmentCompat
    {
        /**
         * Caller 2 marks the settings screen as the source; SubscriptionsActivity only returns to
         * MainActivity on its own when the caller is 1.
         */
        private boolean openSubscriptions(Preference preference)
        {
            Intent intent = new Intent(CityBusApplication.getInstance(), SubscriptionsActivity.class);
            intent.putExtra("caller", 2);
            startActivity(intent);
            return true;
        }

        private boolean openMarkerCustomize(Preference preference)
        {
            startActivity(new Intent(CityBusApplication.getInstance(), MarkerCustomizePreferenceActivity.class));
            return true;
        }

        /**
         * Only called because onCreatePreferences calls setHasOptionsMenu(true).
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            if (item.getItemId() == android.R.id.home)
            {
                ((PreferencesActivity) getActivity()).returnToMain();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            setHasOptionsMenu(true);
            final IconFactory renderer;
            // Fixed values 28, 2.5, 2 and 5 match the defaults that
            // MarkerCustomizePreferenceActivity's reset writes, so the icon shows a default marker
            // whatever the user has saved.
            renderer = new IconFactory(getContext(), 28, 2.5f, 2, 5, true);
            renderer.setColorIndex(1);
            // Heading 90 and speed 20 are fixed sample values for the icon.
            final Bitmap marker = IconFactory.decorateIcon(renderer.createIcon("126"), androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor1), 90, 20, false, true);
            // Those values are shared by every IconFactory: the saved ones go back in force for the map.
            new IconFactory(getContext());
            final BitmapDrawable markerDrawable = new BitmapDrawable(getResources(), marker);
            final Preference markerCustomize = findPreference("marker_customize");
            markerCustomize.setIcon(markerDrawable);
            markerCustomize.setOnPreferenceClickListener(preference -> openMarkerCustomize(preference));

            final PreferenceCategory trackingPreferenceCategory = (PreferenceCategory) findPreference("preferences_category_tracking");
            // The zoom preference from XML is always dropped here, and a MapPreference with the
            // same key takes its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                final Preference trackingZoomSeekBar = findPreference("tracking_zoom_threshold");
                ((PreferenceCategory) findPreference("preferences_category_tracking")).removePreference(trackingZoomSeekBar);

                // replace the zoom threshold preference with one created in code
                final MapPreference zoomSeekBar = new MapPreference(getActivity());
                zoomSeekBar.setKey("tracking_zoom_threshold");
                zoomSeekBar.setTitle(R.string.preferences_tracking_zoom_switch);
                // The default 16.0 matches the fallback that the summary provider reads.
                zoomSeekBar.setDefaultValue(16.0F);
                trackingPreferenceCategory.addPreference(zoomSeekBar);
                // Set after addPreference, so the preference is already in the hierarchy where the
                // smart_view_enabled key is looked up.
                zoomSeekBar.setDependency("smart_view_enabled");
                zoomSeekBar.setIconSpaceReserved(false);
                // add current value to Summary
                zoomSeekBar.setSummaryProvider(pref -> String.format(Locale.getDefault(), "%.1f", AppSettings.getPreferences().getFloat(pref.getKey(), 16.0F)));
            }

            // The route-schedule entry is removed unconditionally.
            final Preference showRouteSchedulePreference = findPreference("show_route_schedule");
            ((PreferenceCategory) findPreference("preferences_category_tracking")).removePreference(showRouteSchedulePreference);

            if (!AppConfig.isSubscriptionsEnabled())
            {
                getPreferenceScreen().removePreference(findPreference("subscriptions"));
            }
            else
            {
                findPreference("subscriptions").setOnPreferenceClickListener(preference -> openSubscriptions(preference));
            }

            findPreference("tutorial").setOnPreferenceChangeListener((pref, newValue) -> {
                TutorialHelper.setEnabled((Boolean) newValue);
                return true;
            });

            findPreference("app_theme").setOnPreferenceChangeListener((pref, newValue) -> {
                final String value = (String) newValue;
                // "1" forces light mode and "2" forces dark mode; any other value, for example
                // "0", follows the system on API 29 and later and battery saver below that.
                switch (value) {
                    case "1":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case "2":
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                    default:
                        // set auto mode for Android 10 and above, use battery saver for older versions
                        final int nightMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
                        AppCompatDelegate.setDefaultNightMode(nightMode);
                }
                return true;
            });

            final Preference smoothAnimation = findPreference("smooth_animation_enabled");
            final Preference animationFramerate = findPreference("animation_framerate");
            // Smooth animation and frame rate apply only to draw mode 2; the stored mode sets the
            // initial state and the listener below keeps both entries in step.
            if (AppSettings.getDrawMode() != 2) {
                smoothAnimation.setEnabled(false);
                animationFramerate.setEnabled(false);
            }

            findPreference("draw_mode").setOnPreferenceChangeListener((pref, newValue) -> {
                // newValue is compared as the string "2", the form a list preference passes.
                boolean isTwoEnabled = newValue.equals("2");
                smoothAnimation.setEnabled(isTwoEnabled);
                animationFramerate.setEnabled(isTwoEnabled);
                return true;
            });
        }
    }

    /**
     * Starts MainActivity with CLEAR_TOP instead of finishing, which removes the activities above
     * an existing MainActivity. The "tutorial_reset" event is logged only while the tutorial
     * setting is on.
     */
    private void returnToMain()
    {
        if (AppSettings.isTutorialEnabled())
        {
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("tutorial_reset", null);
        }
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        final String language = AppSettings.getAppLanguage();
        super.attachBaseContext(language.equals("default") ? newBase : MapUtils.wrapWithLocale(newBase, new Locale(language)));
    }

    @Override
    public void onBackPressed()
    {
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        // Added only on first creation; after recreation the fragment manager restores the
        // fragment.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new PreferencesFragment())
                    .commit();
        }
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppConfig.logScreenView(this, "preferences");
    }
}
