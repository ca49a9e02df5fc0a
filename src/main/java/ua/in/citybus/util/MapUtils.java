/*
 * Static helpers shared by the screens, the map and the network layer, with no state of their own.
 * They convert between dp and pixels, read screen metrics and toggle keyboard and window flags.
 * They rasterise drawables into map marker icons and hash request strings for signing. Reverse
 * geocoding runs on an io thread and its result comes back on the main thread. The map actions
 * either post a CameraMovedEvent on the default EventBus or animate the camera to the last fused
 * location; helpers without a context reach the app through CityBusApplication.getInstance().
 */
package ua.in.citybus.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.location.LocationManagerCompat;
import androidx.core.text.HtmlCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.events.CameraMovedEvent;
import ua.in.citybus.mariupol.R;

/**
 * Small helpers for the screens, the map and the requests.
 */
public class MapUtils {

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The bound is inclusive, so isClose(2.0, 2.5, 0.5) is true; a negative tolerance makes every
     * pair false.
     */
    public static boolean isClose(double value1, double value2, double tolerance) {
        return Math.abs(value1 - value2) <= tolerance;
    }

    /**
     * A null context gives the system density.
     */
    public static float getDisplayDensity(Context context) {
        // With a context, its own resources decide the density, so a context with a changed
        // configuration can give a different value than the system one.
        return (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics().density;
    }

    public static float getScreenWidthDp(Context context) {
        // Uses the width in the current orientation, for example 1080 px at density 2.625 gives
        // about 411.4 dp.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static float getScreenX(View view) {
        int[] location = new int[2];
        // getLocationOnScreen fills x then y in absolute screen pixels, including any status bar
        // offset.
        view.getLocationOnScreen(location);
        return location[0];
    }

    public static float getScreenY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks up the platform dimension by name at runtime; getIdentifier returns 0 when the
        // resource doesn't exist, and this method then returns 0 as well.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getScreenResolution() {
        // Reads the system metrics, so the result follows the orientation at the time of the call.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * A resource of the app by name, or 0.
     */
    public static int getResourceId(String name, String type) {
        Context context = CityBusApplication.getInstance();
        // Resolves the name against the app's own package through reflection-like lookup, so it
        // needs the application instance to exist already.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static List<Long> toLongList(long[] values) {
        // The list is presized to the array's length and each value is boxed; a null array throws.
        List<Long> list = new ArrayList<>(values.length);
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    public static List<Integer> toIntegerList(int[] values) {
        List<Integer> list = new ArrayList<>(values.length);
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * Rasterises the drawable as it is now, at widthDp x heightDp.
     */
    public static BitmapDescriptor toBitmapDescriptor(Drawable drawable, int widthDp, int heightDp) {
        // Uses the system density and not a context's, so for example 24 x 32 dp at density 3
        // gives a 72 x 96 px bitmap.
        float density = getDisplayDensity(null);
        int width = Math.round(widthDp * density);
        int height = Math.round(heightDp * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // setBounds changes the drawable itself, so a drawable shared with a view keeps these
        // bounds afterwards.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Context wrapWithLocale(Context context, Locale locale) {
        // The configuration is copied, so the given context keeps its locale; only resources read
        // through the returned context use the new one.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static void showToast(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }

    public static String formatDate(String pattern, long timeMs) {
        // A new SimpleDateFormat is made on every call because that class is not thread-safe; the
        // pattern is read in the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * Null gives an empty text.
     */
    public static CharSequence fromHtml(String html) {
        // Legacy mode separates block elements such as paragraphs with blank lines.
        return html == null ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Passing the view's window token hides the keyboard for that window whichever view in it
        // has focus; flags 0 means no extra conditions.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is only a request, and the input method normally shows only for a view
        // that has focus.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void setFullscreen(Window window, boolean fullscreen) {
        if (fullscreen) {
            // FLAG_FULLSCREEN hides the status bar for this window only.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void setLightStatusBar(Window window, boolean light) {
        View decor = window.getDecorView();
        // Reads the current flags first, so only the light-status-bar bit changes and the other
        // system UI flags are kept; a light status bar draws dark icons.
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Logs a successful answer of the app's server.
     */
    public static void logResponse(Response<?> response) {
        // Logs the status code and the final request URL of whatever response it is given.
        Log.d("MapUtils", response.code() + " " + response.raw().request().url());
    }

    /**
     * Request signing, which the API server checks the same way: the Timestamp header is the
     * current Unix time in seconds (the URL does not change it), and the Hash header is the
     * lowercase hex SHA-256 of the UTF-8 bytes of url + "&" + timestamp. No secret goes in.
     */
    public static long getTimestamp(java.net.URL url) {
        // Integer division drops the milliseconds, for example 12,345 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    public static String computeHash(String value) {
        try {
            // SHA-256 is required on every Java platform, so NoSuchAlgorithmException is only
            // rethrown unchecked rather than handled.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value in two digits, so -1 becomes "ff" and
                // the 32-byte digest becomes 64 characters.
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first address line that android.location.Geocoder finds at the position, delivered on
     * the main thread; none found is an error.
     */
    public static Observable<String> reverseGeocode(LatLng position) {
        // fromCallable does nothing until subscribed, and then runs the blocking Geocoder call on
        // the io scheduler; any IOException, from the geocoder or thrown here, reaches the
        // subscriber as onError on the main thread.
        return Observable.fromCallable(() -> {
            List<Address> addresses = new Geocoder(CityBusApplication.getInstance())
                    .getFromLocation(position.latitude, position.longitude, 1);
            // Asks for at most one result, and treats no list, an empty list and a first address
            // without a line alike.
            if (addresses == null || addresses.isEmpty() || addresses.get(0).getAddressLine(0) == null) {
                throw new IOException("No address at " + position);
            }
            return addresses.get(0).getAddressLine(0);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Asks at once for the vehicles in the map's view, as a settled camera does.
     */
    public static void requestBusesUpdate(Activity activity, GoogleMap map) {
        // A missing or finishing activity posts nothing, so no request is made for a screen that
        // is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The zoom of the current camera, through AppSettings, decides the event's show flag; the
        // bounds are the visible region at this moment.
        boolean show = AppSettings.shouldTrackAtZoom(map.getCameraPosition().zoom);
        EventBus.getDefault().post(new CameraMovedEvent(map.getProjection().getVisibleRegion().latLngBounds, show, true));
    }

    /**
     * Tells the user when location is switched off on the device.
     */
    public static void checkLocationSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            showToast(activity, activity.getString(R.string.message_location_disabled), Toast.LENGTH_LONG);
        }
    }

    /**
     * Moves the camera to the last known location; callers hold the location permission.
     */
    public static void moveToMyLocation(Activity activity, GoogleMap map) {
        // getLastLocation gives null when the device has no recent fix, which is handled below
        // like a failure.
        Task<Location> task = LocationServices.getFusedLocationProviderClient(activity).getLastLocation();
        // Registering with the activity removes the listener when the activity stops, so a late
        // result does not touch a stopped screen.
        task.addOnCompleteListener(activity, result -> {
            // A failed task and a null location both take the else branch, which shows the toast
            // and then checks whether location is switched off.
            Location location = result.isSuccessful() ? result.getResult() : null;
            if (location != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            } else {
                showToast(activity, activity.getString(R.string.message_location_not_available), Toast.LENGTH_SHORT);
                checkLocationSettings(activity);
            }
        });
    }
}
