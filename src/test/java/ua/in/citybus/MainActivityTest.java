/*
 * Robolectric tests of MainActivity against a stub API server started anew for each test, with the
 * DialogManager singleton reset and remote config values set per test. The helpers start
 * activities through controllers that tearDown closes, and move the main looper's clock forward
 * 500 ms after each action. They also dismiss the queued dialogs one by one, asserting that only
 * one DialogFragment is ever open. The tests cover start-up, broadcasts and their timeout, the
 * drawer items, Back, the like dialog, push notifications and their taps, the tutorial, the banner
 * and ad blocking, and the dialog queue's priority order. Controller close, download cancelling
 * and server stop in tearDown keep one test's background work out of the next.
 */
package ua.in.citybus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.in.citybus.TestSupport.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.adnetwork.banner.BannerView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import ua.in.citybus.app.LikeAppDialogFragment;
import ua.in.citybus.events.ConfigChangedEvent;
import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.fragments.StopsMapFragment;
import ua.in.citybus.dialog.AboutDialogFragment;
import ua.in.citybus.dialog.FavouritesDialogFragment;
import ua.in.citybus.dialog.SaveFavouriteDialogFragment;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.search.SearchMapFragment;
import ua.in.citybus.routes.RoutesDialogFragment;
import ua.in.citybus.routes.RoutesTabsFragment;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tutorial.ShowcaseView;
import ua.in.citybus.tutorial.TutorialHelper;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;

/**
 * The main screen's jobs (issue 8): start, drawer, Back, push messages, tutorial, ads, and the
 * dialog queue they share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {
    /**
     * Milliseconds in a day, used to set how long ago the like dialog was last shown.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Every controller started in a test, so tearDown can close them even after a failed
     * assertion.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private ApiServer server;
    private FirebaseRemoteConfig config;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server over a fresh data directory.
        server = TestSupport.startServer(TestSupport.copyServerData());
        TestSupport.noRoutesSelected();
        // DialogManager is a process-wide singleton: each test starts with a fresh queue.
        Field instance = DialogManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The application's remote config, whose values the tests set before starting an activity.
        config = CityBusApplication.getInstance().getRemoteConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Closing drives each activity through its destroy callbacks.
        for (ActivityController<MainActivity> controller : started) controller.close();
        // The start's sync waits 5 s: left running, it would land in the next test's app (on a slow
        // machine, replacing the city before that test's page reads it).
        CityBusApplication.getInstance().getDatabaseUpdater().cancelCityDownload();
        CityBusApplication.getInstance().getDatabaseUpdater().cancelUpgrade();
        // The city's record outlives the test, which that sync no longer replaces.
        setCityBroadcast("");
        // The server stops last, after the downloads that could still call it are cancelled.
        server.stop();
    }

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The controller is recorded before idling, so it is closed even if idling throws.
        started.add(controller);
        idle();
        return controller.get();
    }

    private MainActivity startSkipped() {
        // Disabling the tutorial first keeps showcase overlays away, and draining the dialogs then
        // leaves the test with an empty queue.
        TutorialHelper.setEnabled(false);
        MainActivity activity = start(null);
        shownDialogs(activity);
        return activity;
    }

    private static void idle() {
        // idleFor moves the paused looper's clock ahead and runs everything posted or delayed into
        // those 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Fragment page(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static DialogFragment managedDialog(MainActivity activity) {
        // The dialog that the queue is showing is found by this tag; null means none is open.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("managed_dialog");
    }

    /** Dismisses the managed dialogs one by one (never two at once); their titles, or class names. */
    private static List<String> shownDialogs(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        FragmentManager manager = activity.getSupportFragmentManager();
        // Each pass looks the dialog up again, because dismissing one lets the next queued dialog
        // show under the same tag.
        for (DialogFragment dialog = managedDialog(activity); dialog != null; dialog = managedDialog(activity)) {
            // Counts every DialogFragment in the manager, so a second dialog opened outside the
            // queue also fails the check.
            long open = manager.getFragments().stream().filter(f -> f instanceof DialogFragment).count();
            assertEquals(1, open);
            Bundle args = dialog.getArguments();
            // The label is the title argument, else the string of resource_title, else the class
            // name; for example a Bundle with title "low" gives "low", and AboutDialogFragment
            // without arguments gives its class name.
            shown.add(args != null && args.getString("title") != null ? args.getString("title")
                    : args != null && args.containsKey("resource_title") ? activity.getString(args.getInt("resource_title"))
                    : dialog.getClass().getSimpleName());
            dialog.dismiss();
            idle();
            // The cap of 10 stops the loop if a dialog keeps coming back after dismissal.
            assertTrue(shown.toString(), shown.size() < 10);
        }
        return shown;
    }

    private static boolean logged(String event) {
        // Matches the event name against the first element of each logged pair.
        return FirebaseAnalytics.getLoggedEvents().stream().anyMatch(e -> e.first.equals(event));
    }

    private static void downloadCity() {
        TestSupport.fetchMariupol();
        // Confirms the download stored the expected major version for city 7.
        assertEquals(1700100000L, AppSettings.getDbMajorVersion(7));
    }

    private static void setCityBroadcast(String json) throws Exception {
        City city = CityBusApplication.getDataManager().getCity(7);
        // The field is private, so it is written by reflection; saving the city and reloading the
        // current city makes the app read the new value.
        Field field = City.class.getDeclaredField("broadcastMessage");
        field.setAccessible(true);
        field.set(city, json);
        CityBusApplication.getDataManager().putCity(city);
        CityBusApplication.reloadCurrentCity();
    }

    private static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static void select(MainActivity activity, int itemId) {
        // Runs the item's action as a tap in the drawer would, then lets the resulting work run.
        menu(activity).performIdentifierAction(itemId, 0);
        idle();
    }

    @Test
    public void startWithSavedCityShowsHeaderMapPageBroadcastsAndSyncs() throws Exception {
        // A global broadcast with id 3 and a city broadcast with id 4, both with a timeout of
        // 3600.
        config.setRemoteValue("broadcast_message", "{\"id\":3,\"timeout\":3600,\"title\":\"News\",\"message\":\"For all\"}");
        config.setRemoteValue("db_major_versions", "{\"7\":1700000000}");
        setCityBroadcast("{\"id\":4,\"timeout\":3600,\"title\":\"City news\",\"message\":\"For Mariupol\"}");
        TutorialHelper.setEnabled(false);
        MainActivity activity = start(null);

        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertNotNull(((ImageView) header.findViewById(R.id.city_logo)).getDrawable());
        // The header's gradient is expected to use the city's two colours in this order.
        assertArrayEquals(new int[] {Color.parseColor("#1565C0"), Color.parseColor("#FFC107")},
                ((GradientDrawable) header.getBackground()).getColors());
        // Subscriptions stays hidden while subscriptions_enabled is not set, unlike the drawer
        // test, which sets it.
        assertFalse(menu(activity).findItem(R.id.nav_subscriptions).isVisible());
        assertTrue(page(activity) instanceof TrackingMapFragment);
        assertEquals(activity.getColor(R.color.gray_800_translucent), activity.getWindow().getStatusBarColor());

        List<String> shown = shownDialogs(activity);
        assertTrue(shown.toString(), shown.contains("News") && shown.contains("City news"));
        // Both broadcasts are now recorded as shown, so neither is due again with the arguments
        // passed here.
        assertFalse(AppSettings.shouldShowBroadcast(3, 3600, 0));
        assertFalse(AppSettings.shouldShowBroadcast(4, 3600, 7));
        // Waits until the sync started at launch stores the server's version for city 7, the same
        // value downloadCity checks.
        waitFor(() -> AppSettings.getDbMajorVersion(7) == 1700100000L, 30);
    }

    @Test
    public void broadcastIsShownOnceAndAgainAfterItsTimeout() throws Exception {
        config.setRemoteValue("broadcast_message", "{\"id\":5,\"timeout\":4,\"title\":\"News\",\"message\":\"m\"}");
        TutorialHelper.setEnabled(false);
        MainActivity activity = start(null);
        assertTrue(shownDialogs(activity).contains("News"));

        // A second config event inside the timeout must show nothing.
        activity.onConfigChangedEvent(new ConfigChangedEvent());
        idle();
        assertEquals(List.of(), shownDialogs(activity));

        // Sleeps 4.1 s of real time, past the timeout of 4, so the next config event shows the
        // broadcast again.
        Thread.sleep(4100);
        activity.onConfigChangedEvent(new ConfigChangedEvent());
        idle();
        assertEquals(List.of("News"), shownDialogs(activity));
    }

    @Test
    public void drawerOpensPagesDialogsAndScreens() {
        config.setRemoteValue("subscriptions_enabled", true);
        // fetchAndActivate applies the values set above before the activity reads them.
        config.fetchAndActivate();
        downloadCity();
        MainActivity activity = startSkipped();

        select(activity, R.id.nav_routes);
        assertTrue(page(activity) instanceof RoutesTabsFragment);
        select(activity, R.id.nav_search);
        assertTrue(page(activity) instanceof SearchMapFragment);
        select(activity, R.id.nav_stops);
        assertTrue(page(activity) instanceof StopsMapFragment);

        // Favourites: save the selection as a set (30), then pick it (20) to select its routes.
        List<Long> selection = List.of(1L, 2L);
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(selection));
        // Tapping the item's action view with routes selected opens the save dialog instead of the
        // list.
        menu(activity).findItem(R.id.nav_favourites).getActionView().performClick();
        idle();
        AlertDialog save = (AlertDialog) managedDialog(activity).getDialog();
        assertTrue(managedDialog(activity) instanceof SaveFavouriteDialogFragment);
        // The positive button stores the selection as one favourite set.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, CityBusApplication.getDataManager().getFavRoutes().size());

        // With nothing selected, the same tap only shows a toast and opens no dialog.
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>());
        menu(activity).findItem(R.id.nav_favourites).getActionView().performClick();
        idle();
        assertEquals(activity.getString(R.string.fav_no_routes), ShadowToast.getTextOfLatestToast());
        assertNull(managedDialog(activity));

        select(activity, R.id.nav_favourites);
        assertTrue(managedDialog(activity) instanceof FavouritesDialogFragment);
        AlertDialog favourites = (AlertDialog) managedDialog(activity).getDialog();
        // Clicking position 0 picks the only saved set, which restores its routes as the
        // selection.
        favourites.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(selection, CityBusApplication.getInstance().getSelectedRoutes());

        select(activity, R.id.nav_about);
        assertEquals(List.of(AboutDialogFragment.class.getSimpleName()), shownDialogs(activity));

        select(activity, R.id.nav_subscriptions);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), next.getComponent().getClassName());
        // The subscriptions screen is told it was opened with caller 1.
        assertEquals(1, next.getIntExtra("caller", 0));
        select(activity, R.id.nav_preferences);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_feedback);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        select(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is expected to contain the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ua.in.citybus.mariupol"));

        menu(activity).findItem(R.id.nav_cities).getActionView().performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CitiesActivity.class.getName(), next.getComponent().getClassName());
        // The cities screen receives the current city id 7, and the main screen finishes behind
        // it.
        assertEquals(7, next.getLongExtra("city_id", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesDrawerReturnsToMapAndExitsOnSecondPress() {
        MainActivity activity = startSkipped();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation; the closing animation after Back only advances
        // through computeScroll, hence the loop of small clock steps.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // No quit toast proves that this Back only closed the drawer.
        assertNull(ShadowToast.getTextOfLatestToast());

        // From another page, Back returns to the tracking map instead of leaving.
        activity.showPage(2);
        idle();
        activity.onBackPressed();
        idle();
        assertTrue(page(activity) instanceof TrackingMapFragment);

        activity.onBackPressed();
        // The first Back on the map only warns with a toast; the second one finishes.
        assertEquals(activity.getString(R.string.nav_quit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void likeDialogReplacesExitOnlyWhenEnabledAndDue() {
        // Sets the show period read by the like-dialog check; the comments below give the interval
        // it leads to.
        config.setRemoteValue("like_dialog_show_period", 1);
        config.fetchAndActivate();
        // The first exit only starts the clock.
        MainActivity first = startSkipped();
        select(first, R.id.nav_exit);
        assertTrue(first.isFinishing());
        assertNull(managedDialog(first));

        // Due: the city's interval (7 days) has passed.
        AppSettings.setLikeDialogShownAt(System.currentTimeMillis() - 8 * DAY);
        MainActivity second = startSkipped();
        select(second, R.id.nav_exit);
        assertFalse(second.isFinishing());
        assertTrue(managedDialog(second) instanceof LikeAppDialogFragment);
        // Showing the dialog records the time, so it is not due again within the next 7 days.
        assertFalse(AppSettings.shouldShowLikeDialog(7 * DAY));

        // Not due yet.
        AppSettings.setLikeDialogShownAt(System.currentTimeMillis() - 6 * DAY);
        MainActivity third = startSkipped();
        select(third, R.id.nav_exit);
        assertTrue(third.isFinishing());
    }

    @Test
    public void pushMessageNotifiesAndItsTapShowsTheMessage() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // play_button and button_name with button_url ask for the two notification actions checked
        // below.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Road works")
                .addData("message", "Route 1 detour").addData("play_button", "true")
                .addData("button_name", "Details").addData("button_url", "https://example.org/").build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The service posts under the fixed id 1206, which the next test relies on when a second
        // push replaces the first.
        Notification notification = shadowOf(manager).getNotification(1206);
        assertEquals("admin_channel", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("admin_channel"));
        assertEquals("Road works", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Route 1 detour", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.actions.length);
        // The first action opens the store page of the app's own package.
        assertEquals("market://details?id=ua.in.citybus.mariupol",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("https://example.org/", shadowOf(notification.actions[1].actionIntent).getSavedIntent().getDataString());

        TutorialHelper.setEnabled(false);
        // Starting from the notification's content intent shows the message as a dialog and logs
        // notification_opened.
        MainActivity activity = start(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(shownDialogs(activity).contains("Road works"));
        assertTrue(logged("notification_opened"));

        // Sending the delete intent acts as a swipe-away of the notification.
        notification.deleteIntent.send();
        idle();
        assertTrue(logged("notification_dismissed"));

        // A new token from the messaging service is stored in AppSettings.
        service.onNewToken("token-1");
        assertEquals("token-1", AppSettings.getToken());
    }

    @Test
    public void tapOnASecondPushShowsItsOwnMessage() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Road works").addData("message", "m").build());
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Holiday timetable").addData("message", "m").build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        TutorialHelper.setEnabled(false);
        // Both pushes share id 1206, so the notification left is the second one and its tap shows
        // the second title.
        MainActivity activity = start(shadowOf(shadowOf(manager).getNotification(1206).contentIntent).getSavedIntent());
        assertTrue(shownDialogs(activity).contains("Holiday timetable"));
    }

    @Test
    public void pushForAnotherCityIsDroppedAndPageIdOpensItsPage() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A push for city 2, while city 7 is current, posts no notification at all.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("city_id", "2")
                .addData("title", "t").addData("message", "m").build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).size());

        // A push without title or text still makes a notification; the assertions show page_id 5
        // opens StopsMapFragment and dialog 1 the favourites dialog.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("city_id", "7")
                .addData("page_id", "5").addData("dialog", "1").build());
        Intent tap = shadowOf(shadowOf(manager).getNotification(1206).contentIntent).getSavedIntent();
        MainActivity activity = startSkipped();
        // newIntent hands the tap to the running activity through onNewIntent instead of starting
        // a new one.
        started.get(0).newIntent(tap);
        idle();
        assertTrue(page(activity) instanceof StopsMapFragment);
        assertTrue(managedDialog(activity) instanceof FavouritesDialogFragment);
    }

    private static ShowcaseView showcase(MainActivity activity) {
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView();
        // The showcase is added as a child of the decor view, so the search runs from the top
        // child down.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof ShowcaseView) return (ShowcaseView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void tutorialSkipEndsItAndQueuesTheRoutesDialog() {
        MainActivity activity = start(null);
        ShowcaseView step = showcase(activity);
        assertEquals(activity.getString(R.string.tutorial_start_title),
                ((TextView) step.findViewById(R.id.showcase_title)).getText().toString());
        // Back during the tutorial must leave the same step on screen and must not finish the
        // activity.
        activity.onBackPressed();
        idle();
        assertSame(step, showcase(activity));
        assertFalse(activity.isFinishing());

        step.findViewById(R.id.showcase_skip).performClick();
        // Skipping ends the tutorial and queues the routes dialog, which can take a few looper
        // turns to appear.
        waitFor(() -> managedDialog(activity) != null, 5);
        assertTrue(TutorialHelper.isSkipped());
        assertNull(showcase(activity));
        assertTrue(managedDialog(activity) instanceof RoutesDialogFragment);
    }

    @Test
    public void tutorialShowsItsStepsOverEachPage() {
        downloadCity();
        MainActivity activity = start(null);
        List<String> titles = new ArrayList<>();
        List<String> pages = new ArrayList<>();
        // Dismisses steps until the queue shows a dialog, up to 30 turns; between pages there may
        // be no step yet, so the loop idles and checks again.
        for (int i = 0; i < 30 && managedDialog(activity) == null; i++) {
            ShowcaseView step = showcase(activity);
            if (step == null) {
                idle();
                continue;
            }
            titles.add(((TextView) step.findViewById(R.id.showcase_title)).getText().toString());
            pages.add(page(activity).getClass().getSimpleName());
            step.findViewById(R.id.showcase_dismiss).performClick();
            // Waits for the dismissed step to be replaced or removed before reading the next one.
            waitFor(() -> showcase(activity) != step, 5);
        }
        assertEquals(titles.toString(), activity.getString(R.string.tutorial_last_title), titles.get(titles.size() - 1));
        assertTrue(pages.toString(), pages.containsAll(List.of("TrackingMapFragment", "RoutesTabsFragment",
                "SearchMapFragment", "StopsMapFragment")));
        waitFor(() -> managedDialog(activity) != null, 5);
        assertTrue(managedDialog(activity) instanceof RoutesDialogFragment);
    }

    @Test
    public void bannerShowsAndAnAdBlockerRaisesTheNoAdsStatus() {
        config.setRemoteValue("ad_bottom_banner_enabled", true);
        config.setRemoteValue("ad_fan_banner_id", "placement-1");
        config.fetchAndActivate();
        // With routes selected, the map's top status is the one the ad blocker raises. The moving
        // vehicles animate without end: frames run only as the clock is moved.
        ShadowChoreographer.setPaused(true);
        downloadCity();
        CityBusApplication.getInstance().saveSelectedRoutes(new ArrayList<>(List.of(1L, 2L)));
        MainActivity activity = startSkipped();
        // The banner is the first child the activity adds to the ad container.
        BannerView banner = (BannerView) ((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(logged("ad_blocked"));

        // The blocked flag is static, so finally resets it and later tests see an unblocked
        // banner.
        BannerView.setBlocked(true);
        try {
            MainActivity blocked = startSkipped();
            assertTrue(logged("ad_blocked"));
            // Tapping the status shows the dialog that explains the no-ads status.
            blocked.findViewById(R.id.status).performClick();
            idle();
            assertEquals(List.of(blocked.getString(R.string.tracking_status_no_ads)), shownDialogs(blocked));
        } finally {
            BannerView.setBlocked(false);
        }
    }

    @Test
    public void dialogQueueShowsByPriorityOneAtATimeAndResumesAfterDismissal() {
        MainActivity activity = startSkipped();
        DialogManager manager = DialogManager.getInstance();
        // While the queue is busy it shows nothing, so all three entries wait together.
        manager.setBusy(true);
        Bundle low = new Bundle();
        low.putString("title", "low");
        Bundle high = new Bundle();
        high.putString("title", "high");
        // The first argument picks the dialog (10 gives AboutDialogFragment with no arguments),
        // the second passes its arguments and the third is the priority.
        manager.enqueue(40, low, 1);
        manager.enqueue(40, high, 5);
        manager.enqueue(10, null, 3);
        idle();
        assertNull(managedDialog(activity));

        manager.setBusy(false);
        // After clearing busy, activate starts showing; the expected order high (5), About (3),
        // low (1) shows that higher numbers go first, one at a time.
        manager.activate();
        idle();
        assertEquals(List.of("high", AboutDialogFragment.class.getSimpleName(), "low"), shownDialogs(activity));
    }
}
