/*
 * Reads the app's remote settings from the FirebaseRemoteConfig held by the application instance
 * and turns them into typed values: strings, longs, flags, a list of ad priorities, a Bundle
 * parsed from JSON and per-city database versions parsed from a JSON map. Each getter fetches the
 * config afresh, so it returns whatever the config holds at call time. Empty values become null, 0
 * or a written default host, depending on the getter. Two analytics helpers set the current city
 * as a user property and log screen views.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.City;
import ua.in.citybus.utils.BundleTypeAdapterFactory;

public abstract class AppConfig {

    // key constants
    private static final String API_LOGO_UID_FORMAT = "api_logo_url_format";
    private static final String API_URL_PRIMARY = "api_url_primary";
    private static final String API_URL_SECONDARY = "api_url_secondary";
    private static final String APP_NEWEST_VERSION = "app_newest_version";
    private static final String APP_NEWEST_VERSION_CODE = "app_newest_version_code";
    private static final String BROADCAST_MESSAGE = "broadcast_message";
    private static final String DB_VERSION = "db_version";
    /**
     * Holds a JSON object that maps a city id to a version. getDbVersionFor reads it when stable
     * is true and reads the next key when stable is false.
     */
    private static final String DB_VERSIONS = "db_versions";
    private static final String DB_MAJOR_VERSIONS = "db_major_versions";
    /**
     * Holds a count of days. getLikeDialogPeriod turns it into milliseconds, and
     * isLikeDialogEnabled treats 0 as off.
     */
    private static final String LIKE_APP_DIALOG_SHOW_PERIOD = "like_dialog_show_period";
    private static final String SEARCH_SUGGESTS_LIMIT = "search_suggests_limit";
    /**
     * Holds ids joined by a semicolon and a space, which is the separator getSubscriptionIds
     * splits on.
     */
    private static final String SUBSCRIPTIONS_IDS = "subscriptions_ids";
    private static final String AD_BOTTOM_BANNER_ENABLED = "ad_bottom_banner_enabled";
    private static final String AD_FAN_BANNER_ID = "ad_fan_banner_id";
    private static final String CITY_SELECTION_ENABLED = "city_selection_enabled";
    private static final String SUBSCRIPTIONS_ENABLED = "subscriptions_enabled";
    private static final String SEARCH_SUGGESTS_ENABLED = "search_suggests_enabled";
    /**
     * getAdPriorityTargets reads these four priority keys in the order they are declared here.
     */
    private static final String AD_PRIORITY_TARGET = "ad_priority_target";
    private static final String AD_PRIORITY_MEDIATION = "ad_priority_mediation";
    private static final String AD_PRIORITY_ADMOB = "ad_priority_admob";
    private static final String AD_PRIORITY_FAN = "ad_priority_fan";

    private static FirebaseRemoteConfig getRemoteConfig() {
        return CityBusApplication.getInstance().getRemoteConfig();
    }

    public static List<Long> getAdPriorityTargets() {
        final FirebaseRemoteConfig firebase = getRemoteConfig();
        // The result is an ArrayList copy, so callers can add or remove entries, which the
        // fixed-size list from Arrays.asList would reject.
        return new ArrayList<>(Arrays.asList(
                firebase.getLong(AD_PRIORITY_TARGET),
                firebase.getLong(AD_PRIORITY_MEDIATION),
                firebase.getLong(AD_PRIORITY_ADMOB),
                firebase.getLong(AD_PRIORITY_FAN)
        ));
    }

    public static String getApiUrl() {
        // With city selection off, the fixed segment "mariupol/" is appended straight to the
        // primary value, so that value needs its trailing slash; e.g. "…/v1/" becomes
        // "…/v1/mariupol/".
        return isCitySelectionEnabled() ?
                CityBusApplication.getCurrentCity().getFullUrl() :
                getRemoteConfig().getString(API_URL_PRIMARY) + "mariupol/"
        ;
    }

    public static String getFanBannerId() {
        return getRemoteConfig().getString(AD_FAN_BANNER_ID);
    }

    public static String getSecondaryApiUrl() {
        return getRemoteConfig().getString(API_URL_SECONDARY);
    }

    public static String getNewestVersionName() {
        return getRemoteConfig().getString(APP_NEWEST_VERSION);
    }

    public static long getNewestVersionCode() {
        return getRemoteConfig().getLong(APP_NEWEST_VERSION_CODE);
    }

    public static Bundle getBroadcastMessage() {
        final String string = getRemoteConfig().getString(BROADCAST_MESSAGE);
        // An empty value means there is no message, and the method returns null rather than an
        // empty Bundle.
        if (string.length() == 0)
            return null;
        // BundleTypeAdapterFactory lets Gson build a Bundle from the JSON. Malformed JSON also
        // gives null below.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new BundleTypeAdapterFactory())
                .create();
        try {
            return gson.fromJson(string, Bundle.class);
        } catch (com.google.gson.JsonSyntaxException e) {
            return null;
        }
    }

    public static long getDbVersion() {
        return getRemoteConfig().getLong(DB_VERSION);
    }

    /**
     * Picks db_versions when stable is true and db_major_versions otherwise, then looks the city
     * up in that JSON map. E.g. {"7": 12} with cityId 7 gives 12; an empty value, a parse error, a
     * null map or a missing id all give 0.
     */
    public static long getDbVersionFor(long cityId, boolean stable) {
        final String raw = getRemoteConfig().getString(stable ? DB_VERSIONS : DB_MAJOR_VERSIONS);
        if (raw.length() == 0) return 0;
        try {
            final Map<Long, Long> versions = new Gson().fromJson(raw, new TypeToken<Map<Long, Long>>() {}.getType());
            return versions != null && versions.containsKey(cityId) ? versions.get(cityId) : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Period to show like dialog dialog if application will be used.
     *
     * @return period to show like dialog in milliseconds.
     */
    public static long getLikeDialogPeriod() {
        // E.g. 3 days gives 3 × 86,400,000 = 259,200,000 ms. The L suffix makes the constant a
        // long before it is multiplied by the config value.
        return getRemoteConfig().getLong(LIKE_APP_DIALOG_SHOW_PERIOD) * (24 * 60 * 60 * 1000L);
    }

    public static String getLogoUrlFormat() {
        return getRemoteConfig().getString(API_LOGO_UID_FORMAT);
    }

    public static long getSearchSuggestsLimit() {
        return getRemoteConfig().getLong(SEARCH_SUGGESTS_LIMIT);
    }

    public static boolean isSearchSuggestsEnabled() {
        return getRemoteConfig().getBoolean(SEARCH_SUGGESTS_ENABLED);
    }

    public static String[] getSubscriptionIds() {
        // E.g. "a; b" gives [a, b]. An empty value gives one empty string, and a plain ";" without
        // the space does not split.
        return getRemoteConfig().getString(SUBSCRIPTIONS_IDS).split("; ");
    }

    public static boolean isBottomBannerEnabled() {
        return getRemoteConfig().getBoolean(AD_BOTTOM_BANNER_ENABLED);
    }

    public static boolean isCitySelectionEnabled() {
        return getRemoteConfig().getBoolean(CITY_SELECTION_ENABLED);
    }

    public static boolean isLikeDialogEnabled() {
        // Any nonzero period, negative ones included, enables the dialog.
        return getRemoteConfig().getLong(LIKE_APP_DIALOG_SHOW_PERIOD) != 0;
    }

    public static boolean isSubscriptionsEnabled() {
        return getRemoteConfig().getBoolean(SUBSCRIPTIONS_ENABLED);
    }

    public static void logCityView(City city) {
        // A null city logs nothing. Otherwise the user property "city" becomes the city's url name.
        if (city != null)
            FirebaseAnalytics.getInstance(CityBusApplication.getInstance())
                    .setUserProperty("city", city.getUrl());
    }

    /**
     * The screen name goes into the item-name parameter of a custom event named "screen". Unlike
     * logCityView, this uses the caller's context.
     */
    public static void logScreenView(Context context, String screen) {
        Bundle b = new Bundle();
        b.putString(FirebaseAnalytics.Param.ITEM_NAME, screen);
        FirebaseAnalytics.getInstance(context).logEvent(
                "screen", b);
    }

    // The feedback server's base URL (FeedbackViewModel); the written host when the key is unset.
    private static final String FEEDBACK_URL = "feedback_url";

    public static String getFeedbackUrl() {
        final String url = getRemoteConfig().getString(FEEDBACK_URL);
        return url.length() == 0 ? "https://transit.example/" : url;
    }

    // The departures feed's base URL (StopsSmartUpdaterImpl); the written host when the key is unset.
    private static final String DEPARTURES_URL = "departures_url";

    public static String getDeparturesUrl() {
        final String url = getRemoteConfig().getString(DEPARTURES_URL);
        return url.length() == 0 ? "http://martrans.gov.ua/" : url;
    }

}
