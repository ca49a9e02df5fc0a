/*
 * Main screen hosting the map, routes, search and stops pages (ids 1, 2, 3 and 5) in
 * fragment_container. A navigation drawer switches between them, and its header shows the current
 * city's logo and colours. onCreate redirects to CitiesActivity when no city is saved; otherwise
 * it restores the city, builds the drawer, attaches the shared DialogManager and opens the page
 * requested by the launch intent. setCurrentPage records the page id for back handling and
 * restyles the status bar. Back presses go to the drawer, then the visible BaseFragment, then
 * either return to the map or require a double press before exitApp. Between onStart and onStop
 * the activity listens for ConfigChangedEvent and queues global and per-city broadcast dialogs.
 */
package ua.in.citybus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.dialog.BaseDialogFragment;
import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.routes.RoutesTabsFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.search.SearchMapFragment;
import ua.in.citybus.fragments.StopsMapFragment;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tracking.TrackingViewModel;
import ua.in.citybus.util.AdManager;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    private FragmentManager fragmentManager;
    /**
     * Page id written by setCurrentPage or restored from saved state. Back handling and
     * onAdBlockChanged read it.
     */
    private int currentPage;
    private TutorialHelper tutorialHelper;
    private long lastBackPressTime = 0;
    /**
     * Created only when the bottom banner is enabled; it stays null otherwise, which onDestroy
     * checks.
     */
    private AdManager adManager;

    private void handleIntent(Intent intent)
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            // page_id arrives as a string, e.g. "2" opens the routes page; a non-numeric value
            // makes parseInt throw NumberFormatException. The return skips the map fallback below.
            if (bundle.containsKey("page_id")) {
                int pageId = Integer.parseInt(bundle.getString("page_id"));
                showPage(pageId);
                if (bundle.containsKey("dialog")) {
                    DialogManager.getInstance().showIfIdle(20, null);
                }
                return;
            } else {
                // A notification carrying both title and message is logged and shown as a
                // broadcast dialog. The map page is still opened afterwards.
                if (bundle.containsKey("title") && bundle.containsKey("message")) {
                    // Generic notification, display it immediately
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("notification_opened", null);
                    bundle.putInt("resource_icon", R.drawable.ic_info);
                    DialogManager.getInstance().showIfIdle(DialogManager.DIALOG_BROADCAST_MESSAGE, bundle);
                }
            }
        }
        // Any other case, including an intent without extras, opens the map page.
        showPage(1);
    }

    private void exitApp() {
        // The like dialog is considered only while the map fragment exists. If it is shown, the
        // method returns and the activity stays open; in every other case the activity finishes.
        TrackingMapFragment trackingFragment = (TrackingMapFragment) fragmentManager.findFragmentByTag("tracking_fragment");
        if (trackingFragment != null) {
            City city = CityBusApplication.getCurrentCity();
            if (AppConfig.isLikeDialogEnabled()) {
                boolean canShow;
                if (AppConfig.isCitySelectionEnabled()) {
                    // With city selection on, the city's own interval decides; otherwise the
                    // global period from config decides.
                    long interval = city.getLikesIntervalMillis();
                    canShow = AppSettings.shouldShowLikeDialog(interval);
                } else {
                    canShow = AppSettings.shouldShowLikeDialog(AppConfig.getLikeDialogPeriod());
                }
                if (canShow) {
                    TrackingViewModel model = new ViewModelProvider(trackingFragment).get(TrackingViewModel.class);
                    // The dialog is held back while the map's tutorial is running.
                    if (!model.tutorialRunning) {
                        DialogManager.getInstance().showIfIdle(DialogManager.DIALOG_LIKE_APP, null);
                        return;
                    }
                }
            }
        }

        finish();
    }

    private void showFavourites(View view) {
        // With no routes selected, a short toast is shown instead of the dialog.
        if (CityBusApplication.getInstance().getSelectedRoutes().size() == 0) {
            String messageText = getString(R.string.fav_no_routes);
            MapUtils.showToast(this, messageText, Toast.LENGTH_SHORT);
        } else {
            DialogManager.getInstance().showIfIdle(30, BaseDialogFragment.createArguments(view));
        }
    }

    private void openCitySelection(City city, View view) {
        Intent intent = new Intent(this, CitiesActivity.class);
        // Passing the id makes CitiesActivity preload this city and open its single-city page.
        intent.putExtra("city_id", city.getId());
        startActivity(intent);
        finish();
    }

    private void onTutorialFinished() {
        // Clears the tutorial flag on the map's view model, so exitApp may offer the like dialog
        // again.
        Fragment fragment = fragmentManager.findFragmentByTag("tracking_fragment");
        if (fragment instanceof TrackingMapFragment) {
            TrackingViewModel model = new ViewModelProvider(fragment).get(TrackingViewModel.class);
            model.tutorialRunning = false;
        }
    }

    private void setupNavigationHeader() {
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView)findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Check for city selection feature enabled
        if (!AppConfig.isCitySelectionEnabled()) {
            // The cities entry is hidden when city selection is disabled in config.
            navigationView.getMenu().findItem(R.id.nav_cities).setVisible(false);
        }

        ImageView cityLogo = (ImageView)navigationView.getHeaderView(0).findViewById(R.id.city_logo);
        City city = CityBusApplication.getCurrentCity();
        // The placeholder shows while the logo loads, and if it fails to load.
        Glide.with(this).load(city.getLogoUrl())
                .placeholder(R.drawable.city_placeholder)
                .into(cityLogo);
        // Set gradient from city colors
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.BR_TL,
                new int[]{city.getColorStartParsed(), city.getColorEndParsed()});

        View v = navigationView.getHeaderView(0);
        v.setBackground(gd);

        Menu menu = navigationView.getMenu();
        // The action views inside these menu items get their own click handlers, separate from
        // item selection. The favourites action view opens the dialog only when routes are
        // selected.
        menu.findItem(R.id.nav_favourites)
                .getActionView()
                .setOnClickListener(this::showFavourites);

        // The action view passes the current city, whereas selecting the nav_cities item itself
        // opens CitiesActivity without a city id.
        menu.findItem(R.id.nav_cities)
                .getActionView()
                .setOnClickListener(v1 -> openCitySelection(city, v1));

        // The subscriptions entry is shown only when subscriptions are enabled in config.
        menu.findItem(R.id.nav_subscriptions)
                .setVisible(AppConfig.isSubscriptionsEnabled());
    }

    @Override
    protected void attachBaseContext(Context context)
    {
        // Selecting app language
        String appLanguage = AppSettings.getAppLanguage();
        if (!appLanguage.equals("default"))
        {
            Locale locale = new Locale(appLanguage);
            context = MapUtils.wrapWithLocale(context, locale);
        }
        super.attachBaseContext(context);
    }

    private void showFragment(Class<? extends Fragment> fragmentClass, String tagName) {
        if (isFinishing() || fragmentManager == null || fragmentManager.isStateSaved()) return;

        Fragment targetFragment = fragmentManager.findFragmentByTag(tagName);
        if (targetFragment == null) {
            try {
                targetFragment = fragmentClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (targetFragment != null) {
            fragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, targetFragment, tagName)
                    .addToBackStack(tagName)
                    .commit();
        }
    }

    private void showNotification(long cityId) {
        Bundle bundle;
        // cityId 0 means the global message from config; any other id uses the current city's
        // broadcast bundle.
        if (cityId == 0) {
            bundle = AppConfig.getBroadcastMessage();
        } else{
            bundle = CityBusApplication.getCurrentCity().getBroadcastBundle();
        }

        if (bundle != null) {
            int broadcastId = bundle.getInt("id");
            int showTimeoutSeconds = bundle.getInt("timeout");
            // Whether the message may show depends on its id, its timeout in seconds and the city.
            // After it is queued it is recorded with saveBroadcastShown for later checks.
            boolean canDisplay = AppSettings.shouldShowBroadcast(broadcastId, showTimeoutSeconds, cityId);

            if (canDisplay) {
                bundle.putInt("resource_icon", R.drawable.ic_info);
                DialogManager.getInstance().enqueue(DialogManager.DIALOG_BROADCAST_MESSAGE, bundle, 1);
                AppSettings.saveBroadcastShown(broadcastId, cityId);
            }
        }
    }

    private void applyStatusBarStyle(int pageId) {
        // Pages 1 and 5 (the map screens) get the translucent gray status bar. Every other page
        // gets the dark primary colour and has light status-bar styling turned off.
        boolean lightStatusBar = (pageId == 1 || pageId == 5);
        Window window = getWindow();

        if (!lightStatusBar) {
            MapUtils.setLightStatusBar(window, false);
        }

        // On Android Lollipop and newer, set the status bar color for the page
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(lightStatusBar ? R.color.gray_800_translucent : R.color.colorPrimaryDark));
        }

        // Only API 19 uses the translucent-status flag, set for map pages and cleared for the
        // rest.
        if (Build.VERSION.SDK_INT == 19) {
            // On Android 4.4 use translucent status bar for map screens
            if (lightStatusBar) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The default of 1 is never passed to showPage; only the three page items set and show a
        // page.
        int pageId = 1;

        // Handle navigation view item clicks here.
        if (id == R.id.nav_routes) {
            pageId = 2;
            showPage(pageId);
        } else if (id == R.id.nav_search) {
            pageId = 3;
            showPage(pageId);
        } else if (id == R.id.nav_stops) {
            pageId = 5;
            showPage(pageId);
        } else if (id == R.id.nav_favourites) {
            // Selecting the favourites item opens the dialog unconditionally, while its action
            // view checks the selection first.
            DialogManager.getInstance().showIfIdle(20, null);
        } else if (id == R.id.nav_subscriptions) {
            Intent intent = new Intent(this, SubscriptionsActivity.class);
            intent.putExtra("caller", 1);
            startActivity(intent);
        } else if (id == R.id.nav_cities) {
            Intent intent = new Intent(this, CitiesActivity.class);
            startActivity(intent);
            // The main screen finishes so the city picker replaces it.
            finish();
        } else if (id == R.id.nav_exit) {
            exitApp();
        } else if (id == R.id.nav_preferences) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            // The about dialog is skipped once state has been saved.
            if (!fragmentManager.isStateSaved()) {
                DialogManager.getInstance().showIfIdle(10, null);
            }
        } else if (id == R.id.nav_feedback) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            shareApp();
        }
        // The drawer closes after every item, and returning true marks the item as selected.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    public TutorialHelper getTutorialHelper()
    {
        return tutorialHelper;
    }

    /**
     * The ad-block status is set only when the map is the current page and the displayed fragment
     * is the map.
     */
    public void onAdBlockChanged(boolean blocked)
    {
        // The ad-block state is forwarded only when the map is both the current page and the
        // fragment shown. The analytics event below is logged on any page.
        if (currentPage == 1 && fragmentManager != null) {
            Fragment frag = fragmentManager.findFragmentById(R.id.fragment_container);
            if (frag instanceof TrackingMapFragment) {
                ((TrackingMapFragment) frag).setAdBlocked(blocked);
            }
        }
        if (blocked) {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("ad_blocked", null);
        }
    }

    public void setCurrentPage(int pageId)
    {
        this.currentPage = pageId;
        // Every page change also restyles the status bar for that page.
        applyStatusBarStyle(pageId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle location settings request result
        if (requestCode == 5001)
        {
            // Only a successful result shows the confirmation toast; other results pass straight
            // to the superclass.
            if (resultCode == RESULT_OK)
            {
                String message = getString(R.string.message_location_enabled);
                MapUtils.showToast(this, message, Toast.LENGTH_SHORT);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // If drawer is open, we want to close it first
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        // The fragment in the container handles back first; true, or a missing fragment, ends
        // handling here.
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null || fragment.handleBackPressed()) return;

        // Back does nothing further until TutorialHelper.isSkipped() returns true.
        if (!TutorialHelper.isSkipped()) return;

        // Example: a launch with page_id 2 leaves one back-stack entry on the routes page, so back
        // opens the map instead of closing the app.
        if (fragmentManager.getBackStackEntryCount() == 1 && currentPage != 1) {
            showPage(1);
        } else if (currentPage == 1) {
            long millis = System.currentTimeMillis();
            // Consecutive press of back button confirms app closing
            if (millis - lastBackPressTime < 3500) {
                exitApp();
            } else {
                Toast.makeText(this, R.string.nav_quit_message, Toast.LENGTH_LONG).show();
                lastBackPressTime = millis;
            }
        }
        else {
            // Deeper stacks pop the previous page as usual.
            super.onBackPressed();
        }
    }

    /**
     * Called for each ConfigChangedEvent posted while this activity is registered, between onStart
     * and onStop.
     */
    @Subscribe
    public void onConfigChangedEvent(ConfigChangedEvent event) {
        // Show global and current city broadcast messages
        showNotification(0);
        showNotification(AppSettings.getCityId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Translucent theme without action bar
        setTheme(R.style.AppTheme_NoActionBar_Translucent);

        super.onCreate(savedInstanceState);

        // Without a saved city the activity hands over to the city picker, and no layout or
        // fragments are set up.
        if (!AppSettings.hasSelectedCity()) {
            // No city selected yet, open cities list
            Intent intent = new Intent(this, CitiesActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Reselecting the saved city is a no-op in setCurrentCity when it is already current and
        // its store is open.
        CityBusApplication.setCurrentCityById(AppSettings.getCityId());

        // Draw content under the status bar
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The layout must be set before setupNavigationHeader, which looks up the drawer and
        // navigation views.
        setContentView(R.layout.activity_main);

        // Initialize Maps SDK
        MapsInitializer.initialize(getApplicationContext());

        if (AppSettings.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // build menu tree
        setupNavigationHeader();

        // The fragment manager is attached to DialogManager here, and again in onStart, so dialogs
        // have a host after the activity restarts.
        fragmentManager = getSupportFragmentManager();

        // initialize dialogs host
        DialogManager.getInstance().attachFragmentManager(fragmentManager);

        // initialize the tutorial helper
        tutorialHelper = new TutorialHelper(this, this::onTutorialFinished);

        // set first fragment
        if (savedInstanceState == null) {
            // Only a fresh start reads the intent; on recreation the framework restores the
            // fragments and the saved page id.
            handleIntent(getIntent());
        }
        else {
            currentPage = savedInstanceState.getInt("current_page");
        }

        // Update configs on every app open
        CityBusApplication.getInstance().fetchRemoteConfig(true);

        // Set up bottom banner
        if (AppConfig.isBottomBannerEnabled()) {
            // Ads start only when the bottom banner is enabled, with the subscriptions flag passed
            // along.
            adManager = new AdManager(this);
            adManager.start(AppConfig.isSubscriptionsEnabled());
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        String dateString = MapUtils.formatDate("dd.MM.yy HH:mm", MapUtils.currentTimeMillis());
        firebaseAnalytics.setUserProperty("last_opened_date", dateString);
        firebaseAnalytics.setUserProperty("app_version", String.valueOf(2332));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning false means no options menu is shown for this activity.
        return false;
    }

    @Override
    protected void onDestroy()
    {
        // shutdown custom event handler for fragments dialogs
        DialogManager.getInstance().detachFragmentManager(fragmentManager);
        // Stop receiving ads
        if (adManager != null) {
            // adManager and tutorialHelper may be null after the early redirect in onCreate, hence
            // the checks.
            adManager.destroy();
        }
        if (tutorialHelper != null) {
            tutorialHelper.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Intents delivered to an existing instance are routed the same way as the launch intent.
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state
        outState.putInt("current_page", currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        // Registering here and unregistering in onStop keeps registrations paired; EventBus
        // rejects a second registration of the same subscriber.
        super.onStart();
        // Register for events
        EventBus.getDefault().register(this);

        // attach (restore) dialogs host
        DialogManager.getInstance().attachFragmentManager(getSupportFragmentManager());
    }

    @Override
    protected void onStop()
    {
        // Unregistering before super.onStop stops event delivery while the activity is no longer
        // visible.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void showPage(int page) {
        Class<? extends Fragment> fragmentClass;
        String tagName;
        // Only ids 1, 2, 3 and 5 map to fragments; 4 and any other value return without changing
        // the screen.
        switch (page) {
            case 1:
                // Map UI
                tagName = "tracking_fragment";
                fragmentClass = TrackingMapFragment.class;
                break;

            case 2:
                tagName = "routes_fragment";
                fragmentClass = RoutesTabsFragment.class;
                break;

            case 3:
                tagName = "search_fragment";
                fragmentClass = SearchMapFragment.class;
                break;

            case 5:
                // Bus stops on map
                tagName = "stops_fragment";
                fragmentClass = StopsMapFragment.class;
                break;

            default:
                return;
        }

        // showFragment reuses a fragment already tagged in the manager and skips the change once
        // state is saved.
        showFragment(fragmentClass, tagName);
    }

    public void shareApp() {
        // Any exception while building or starting the share chooser is caught and ignored.
        try {
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("share", null);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType(getString(R.string.share_intent_type));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is filled from a format string with the app's package name as its
            // argument.
            sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(),
                    getString(R.string.share_text_formatter),
                    "ua.in.citybus.mariupol"));
            Intent startIntent = Intent.createChooser(sendIntent, getString(R.string.share_title));
            startActivity(startIntent);
        } catch (java.lang.Exception ignored) {}
    }

    public void setDrawerOpen(boolean open) {
        // Opens or closes the drawer from its start edge, the same drawer that onBackPressed
        // closes first.
        if (open) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
        else {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }
}
