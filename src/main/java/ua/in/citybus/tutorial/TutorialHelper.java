/*
 * Runs the app's step-by-step tutorial, one chain of ShowcaseView steps per screen: tracking,
 * routes, search, stops, stops smart, and errors with a closing step. Each step has a key, and its
 * progress is an int in a private preferences file stored as "status_" + key. A status of -1 on
 * SKIP_KEY makes every show method return at once. Otherwise a step is added only when its status
 * is 0, except the closing step of showErrors. Dismiss handlers switch MainActivity pages, set
 * TrackingViewModel flags or open fragment screens, but only while the host is not finishing or
 * changing configuration. Both the skip button and the closing step end the tutorial, and 250 ms
 * later onFinished hands control to DialogManager and the DismissListener. onDestroy cancels any
 * of those timers still pending.
 */
package ua.in.citybus.tutorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import io.reactivex.disposables.CompositeDisposable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Stop;
import ua.in.citybus.search.SearchMapFragment;
import ua.in.citybus.fragments.StopsMapFragment;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tracking.TrackingViewModel;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.DialogManager;
import ua.in.citybus.util.MapUtils;

public class TutorialHelper {
    /**
     * The string values, not the constant names, become preference keys. If a value is renamed,
     * stored progress for that step is no longer found and reads as 0 again. SKIP_KEY also serves
     * as the global off switch that isSkipped reads, and it is the single-use key of the closing
     * step.
     */
    public static final String SKIP_KEY = "skip";
    public static final String TRACKING_START_KEY = "tracking_start";
    public static final String TRACKING_MAP_KEY = "tracking_map";
    public static final String TRACKING_ROUTES_LIST_KEY = "tracking_routes_list";
    public static final String TRACKING_MENU_BUTTON_KEY = "tracking_menu_button";
    public static final String TRACKING_INFO_KEY = "tracking_info";
    public static final String ROUTES_KEY = "routes";
    public static final String SEARCH_MAP_KEY = "search_start";
    public static final String SEARCH_LIST_MAP_KEY = "search_list_start";
    public static final String STOPS_KEY = "stops";
    public static final String STOPS_SMART_KEY = "stops_smart";
    /**
     * Key of the alerts step that showErrors adds before the closing step.
     */
    public static final String SKIP_ERRORS_KEY = "errors";

    /**
     * Called from onFinished, after a full skip or after the closing step is dismissed. It runs on
     * the main thread, because the timers observe on AndroidSchedulers.mainThread.
     */
    public interface DismissListener {
        void onDismiss();
    }

    private static final String PREF_STATUS_KEY_PREFIX = "status_";
    /**
     * Display density factor multiplied by dp counts to get pixel paddings and offsets. At density
     * 2.0, the 3 dp padding becomes 6 px.
     */
    private final float density;
    private final FragmentActivity host;
    /**
     * Holds the 250 ms finish timers. Disposing it in onDestroy keeps a pending timer from calling
     * onFinished after the host is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * May be null; onFinished checks before calling it.
     */
    private final DismissListener listener;
    /**
     * Read once at construction and used by shouldShow. The static helpers call getPrefs again,
     * but they open the same named file.
     */
    private final SharedPreferences prefs;

    public TutorialHelper(FragmentActivity host, DismissListener listener) {
        this.host  = host;
        density = MapUtils.getDisplayDensity(host);
        prefs = getPrefs();
        this.listener = listener;
    }

    /**
     * Ends the tutorial. It queues an entry with DialogManager, clears its busy flag, activates
     * it, and only then notifies the listener if one was given.
     */
    private void onFinished() {
        final DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.enqueue(80, null, 2);
        dialogManager.setBusy(false);
        dialogManager.activate();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * Opens the same named private preferences file from the application context on every call, so
     * the static helpers need no instance.
     */
    public static SharedPreferences getPrefs() {
        return CityBusApplication.getInstance().getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A missing entry reads as 0, so on a fresh install the tutorial is not skipped. Only an exact
     * -1 turns it off.
     */
    public static boolean isSkipped() {
        return getPrefs().getInt(PREF_STATUS_KEY_PREFIX + SKIP_KEY, 0) == -1;
    }

    /**
     * Timer callback; the tick value from Observable.timer carries no meaning here.
     */
    private void onDelayElapsed(Long ignored) {
        onFinished();
    }

    /**
     * Statuses are written first, so any show call made after this returns early. The sequence is
     * stopped before the current view is hidden and dismissed, so no further step appears.
     * refreshing is reset because the info step may already have set it to TRUE at build time.
     * After the analytics event, onFinished runs 250 ms later on the main thread. The subscription
     * is kept in disposables so onDestroy can cancel it.
     */
    private void onSkipClicked(ShowcaseSequence seq, ShowcaseView s, TrackingViewModel model, View view) {
        disableTutorials();
        seq.stop();
        s.hide();
        s.dismiss();
        model.refreshing.setValue(Boolean.FALSE);

        FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("tutorial_skipped", null);
        disposables.add(io.reactivex.Observable.timer(250, TimeUnit.MILLISECONDS)
                 .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                 .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                 .subscribe(this::onDelayElapsed));
    }

    /**
     * Ends only the tracking chapter. It marks the five tracking keys -1, leaving routes, search,
     * stops, stops smart and errors untouched. It neither disables tutorials nor calls onFinished,
     * and ends by closing the drawer and showing page 2.
     */
    private void onSkipChapterClicked(ShowcaseSequence seq, ShowcaseView s, View view) {
        seq.stop();
        s.dismiss();
        s.hide();
        putStatuses(new String[] { TRACKING_START_KEY, TRACKING_MAP_KEY, TRACKING_INFO_KEY, TRACKING_ROUTES_LIST_KEY, TRACKING_MENU_BUTTON_KEY }, -1, prefs);
        finishTrackingTour();
    }

    /**
     * The host must be a MainActivity for this cast to work. The page switch is skipped while the
     * host is finishing or being recreated, so a dismiss fired during teardown does not change
     * pages.
     */
    private void selectTab(final int page) {
        if (!host.isChangingConfigurations() && !host.isFinishing()) {
            MainActivity mainActivity = (MainActivity) host;
            mainActivity.showPage(page);
        }
    }

    /**
     * Closes the drawer and shows page 2. onSkipChapterClicked calls it, and so does the dismiss
     * of the menu-button step, the last tracking step. Both calls are guarded against a finishing
     * or reconfiguring host.
     */
    private void finishTrackingTour() {
        if (!host.isChangingConfigurations() && !host.isFinishing()) {
            MainActivity mainActivity = (MainActivity) host;
            mainActivity.setDrawerOpen(false);
            mainActivity.showPage(2);
        }
    }

    // false marks every tutorial as shown (-1), true resets them to not shown (0)
    public static void setEnabled(boolean enabled) {
        // Lists all twelve key constants. A new key must be added here, or setEnabled will neither
        // reset nor disable it.
        putStatuses(new String[] {
            SKIP_KEY,
            TRACKING_START_KEY,
            TRACKING_MAP_KEY, TRACKING_ROUTES_LIST_KEY, TRACKING_MENU_BUTTON_KEY, TRACKING_INFO_KEY,
            ROUTES_KEY,
            SEARCH_MAP_KEY, SEARCH_LIST_MAP_KEY,
            STOPS_KEY, STOPS_SMART_KEY,
            SKIP_ERRORS_KEY
        }, !enabled ? -1 : 0, getPrefs());
    }

    /**
     * Marks every step -1 and passes false to AppSettings.setTutorialEnabled, the same call the
     * closing step makes.
     */
    private static void disableTutorials() {
        setEnabled(false);
        AppSettings.setTutorialEnabled(false);
    }

    /**
     * All writes go through a single editor. apply updates the in-memory values at once and writes
     * to disk in the background, so a following shouldShow already sees the new status. For
     * example, key "stops" with -1 stores "status_stops" = -1.
     */
    private static void putStatuses(final String[] keys, int status, final SharedPreferences prefs) {
        SharedPreferences.Editor e = prefs.edit();
        for (String key : keys) {
            e.putInt(PREF_STATUS_KEY_PREFIX + key, status);
        }
        e.apply();
    }

    // a status of 0 means the tutorial step has not been shown yet
    private boolean shouldShow(String key) {
        return prefs.getInt(PREF_STATUS_KEY_PREFIX + key, 0) == 0;
    }

    /**
     * Shows at most one step, highlighting the anchor with 3 dp padding and a 72 dp offset.
     * Dismissing it moves MainActivity to page 1.
     */
    public void showStopsSmart(ViewGroup anchor) {
        if (isSkipped()) {
            return;
        }
        final int padding = (int)(density * 3);

        ShowcaseSequence seq = new ShowcaseSequence(host);
        if (shouldShow(STOPS_SMART_KEY)) {
            seq.add(
                new ShowcaseView.Builder(host)
                    .setTarget(anchor)
                    .setPadding(padding, padding)
                    .setOffset((int) (density * 72))
                    .setTitleText(R.string.tutorial_stops_smart_title)
                    .setContentText(R.string.tutorial_stops_smart_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(STOPS_SMART_KEY)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView s) {
                            selectTab(1);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView s) {
                        }
                    }).build()
                );
        }
        seq.start();
    }

    /**
     * Builds up to five steps in this order: start, map, info, routes list and menu button. Each
     * one is checked against its own status, so steps already marked are left out and the rest
     * keep their order. Only the start step offers a full skip, and only the map step offers a
     * chapter skip.
     */
    public void showTracking(TrackingMapFragment trackingMapFragment, View anchor, View routesList, View startBar) {
        if (isSkipped()) {
            return;
        }
        final int paddingPx = (int)(density * 3);

        ShowcaseSequence seq = new ShowcaseSequence(host);

        if (shouldShow(TRACKING_START_KEY)) {
            // ViewModelProvider with the same owner returns the same instance, so every branch
            // here works on one shared TrackingViewModel.
            final TrackingViewModel model = new ViewModelProvider(trackingMapFragment).get(TrackingViewModel.class);

            ShowcaseView s = new ShowcaseView.Builder(host)
                .withoutShape()
                .setTitleText(R.string.tutorial_start_title)
                .setContentText(R.string.tutorial_start_text)
                .setDismissText(R.string.tutorial_button_start)
                .setSkipText(R.string.tutorial_button_skip)
                .singleUse(TRACKING_START_KEY)
                .build();
            // The listener is attached after build because the lambda needs the built view s,
            // which it later stops, hides and dismisses.
            s.setSkipListener((View v) -> onSkipClicked(seq, s, model, v));
            seq.add(s);
        }

        if (shouldShow(TRACKING_MAP_KEY)) {
            ShowcaseView s = new ShowcaseView.Builder(host)
                .withoutShape()
                .setTitleText(R.string.tutorial_tracking_map_title)
                .setContentText(R.string.tutorial_tracking_map_text)
                .setDismissText(R.string.tutorial_button_next)
                .setSkipText(R.string.tutorial_button_skip_chapter)
                .singleUse(TRACKING_MAP_KEY)
                .build();
            seq.add(s);
            s.setSkipListener(v -> onSkipChapterClicked(seq, s, v));
        }

        if (shouldShow(TRACKING_INFO_KEY)) {
            final TrackingViewModel model = new ViewModelProvider(trackingMapFragment).get(TrackingViewModel.class);
            // refreshing is set to TRUE when the step is queued, not when it appears. It is set
            // back to FALSE by this step's dismiss or by a full skip.
            model.refreshing.setValue(Boolean.TRUE);

            ShowcaseView s = new ShowcaseView.Builder(host)
                .setPadding(paddingPx, paddingPx)
                .setTarget(startBar)
                .setTitleText(R.string.tutorial_tracking_info_title)
                .setContentText(R.string.tutorial_tracking_info_text)
                .setDismissText(R.string.tutorial_button_next)
                .singleUse(TRACKING_INFO_KEY)
                .setListener(new ShowcaseListener() {
                    @Override
                    public void onDismissed(ShowcaseView s) {
                        if (!host.isChangingConfigurations() && !host.isFinishing()) {
                            model.refreshing.setValue(Boolean.FALSE);
                        }
                    }

                    @Override
                    public void onDisplayed(ShowcaseView s) {
                    }
                })
                .build();
            seq.add(s);
        }

        if (shouldShow(TRACKING_ROUTES_LIST_KEY)) {
            final TrackingViewModel model = new ViewModelProvider(trackingMapFragment).get(TrackingViewModel.class);
            // enabled is set to TRUE when this step is queued. The menu-button branch does the
            // same, so either step alone still sets it.
            model.enabled.setValue(Boolean.TRUE);

            seq.add(new ShowcaseView.Builder(host)
                    .setPadding(paddingPx, paddingPx)
                    .setTarget(routesList)
                    .setTitleText(R.string.tutorial_tracking_routes_list_title)
                    .setContentText(R.string.tutorial_tracking_routes_list_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(TRACKING_ROUTES_LIST_KEY)
                    .build());
        }

        if (shouldShow(TRACKING_MENU_BUTTON_KEY)) {
            final TrackingViewModel model = new ViewModelProvider(trackingMapFragment).get(TrackingViewModel.class);
            model.enabled.setValue(Boolean.TRUE);

            seq.add(new ShowcaseView.Builder(host)
                .setTarget(anchor)
                .setTitleText(R.string.tutorial_tracking_menu_button_title)
                .setContentText(R.string.tutorial_tracking_menu_button_text)
                .setDismissText(R.string.tutorial_button_next)
                .setPadding(paddingPx, paddingPx)
                .singleUse(TRACKING_MENU_BUTTON_KEY)
                .setListener(new ShowcaseListener() {
                    @Override
                    public void onDismissed(ShowcaseView s) {
                        // This is the last tracking step, so its dismiss also closes the drawer
                        // and moves the tour to page 2.
                        finishTrackingTour();
                    }

                    @Override
                    public void onDisplayed(ShowcaseView s) {
                    }
                }).build());
        }

        seq.start();
    }

    /**
     * The shouldShow* methods apply the same test as the matching show method: the global skip is
     * off and the step's status is still 0.
     */
    public boolean shouldShowRoutes() {
        return !isSkipped() && shouldShow(ROUTES_KEY);
    }

    public boolean shouldShowSearchList() {
        return !isSkipped() && shouldShow(SEARCH_LIST_MAP_KEY);
    }

    public boolean shouldShowSearchStart() {
        return !isSkipped() && shouldShow(SEARCH_MAP_KEY);
    }

    public boolean shouldShowStops() {
        return !isSkipped() && shouldShow(STOPS_KEY);
    }

    public boolean shouldShowStopsSmart() {
        return !isSkipped() && shouldShow(STOPS_SMART_KEY);
    }

    public boolean shouldShowTrackingMenu() {
        return !isSkipped() && shouldShow(TRACKING_MENU_BUTTON_KEY);
    }

    /**
     * Disposes the pending finish timers. A disposed CompositeDisposable also disposes anything
     * added to it later, so a timer started after this never fires.
     */
    public void onDestroy() {
        disposables.dispose();
    }

    /**
     * Adds the optional alerts step, then a closing step. The closing step is always added once
     * the isSkipped check has passed, and it is keyed with SKIP_KEY, the same status isSkipped
     * reads.
     */
    public void showErrors(TrackingMapFragment trackingMapFragment, View anchor) {
        if (isSkipped()) {
            return;
        }

        ShowcaseSequence seq = new ShowcaseSequence(host);

        if (shouldShow(SKIP_ERRORS_KEY)) {
            final TrackingViewModel model = new ViewModelProvider(trackingMapFragment).get(TrackingViewModel.class);
            // visible is set to TRUE while the alerts step is queued, and that step's dismiss sets
            // it back to FALSE.
            model.visible.setValue(Boolean.TRUE);
            seq.add(new ShowcaseView.Builder(host)
                    .setTarget(anchor)
                    .setOffset(30)
                    .setTitleText(R.string.tutorial_alerts_title)
                    .setContentText(R.string.tutorial_alerts_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(SKIP_ERRORS_KEY)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView s) {
                            if (!host.isChangingConfigurations() && !host.isFinishing()) {
                                model.visible.setValue(Boolean.FALSE);
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView s) {
                        }
                    })
                    .build());
        }

        seq.add(new ShowcaseView.Builder(host)
                .withoutShape()
                .setTitleText(R.string.tutorial_last_title)
                .setContentText(R.string.tutorial_last_text)
                .setDismissText(R.string.tutorial_button_complete)
                .singleUse(SKIP_KEY)
                .setListener(new ShowcaseListener() {
                    // Timer callback for the closing step; the Long tick is ignored.
                    private void finishAfterDelay(Long t) {
                        onFinished();
                    }

                    @Override
                    public void onDismissed(ShowcaseView s) {
                        // On completion, AppSettings is switched off, the event is logged, and
                        // onFinished is scheduled 250 ms later. Unlike the skip path, no step
                        // statuses are written here.
                        if (!host.isChangingConfigurations() && !host.isFinishing()) {
                            AppSettings.setTutorialEnabled(false);
                            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("tutorial_finished", null);
                            disposables.add(io.reactivex.Observable.timer(250, TimeUnit.MILLISECONDS)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(this::finishAfterDelay));
                        }
                    }

                    @Override
                    public void onDisplayed(ShowcaseView s) {
                    }
                }).build());
        seq.start();
    }

    /**
     * One optional step with 3 dp padding and an equal negative offset. Dismissing it moves
     * MainActivity to page 3.
     */
    public void showRoutes(View anchor) {
        if (isSkipped()) {
            return;
        }
        final int paddingPx = (int)(density * 3);

        ShowcaseSequence seq = new ShowcaseSequence(host);
        if (shouldShow(ROUTES_KEY)) {
            ShowcaseView s = new ShowcaseView.Builder(host)
                    .setTarget(anchor)
                    .setPadding(paddingPx, paddingPx)
                    .setOffset(-paddingPx)
                    .setTitleText(R.string.tutorial_routes_title)
                    .setContentText(R.string.tutorial_routes_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(ROUTES_KEY)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView s) {
                            selectTab(3);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView s) {
                        }
                    })
                    .build();
            seq.add(s);
        }
        seq.start();

    }

    /**
     * The 6 dp value is used only as a negative offset; no padding is set on this step. Dismissing
     * it moves to page 5.
     */
    public void showSearchList(View anchor) {
        if (isSkipped()) {
            return;
        }
        final int paddingPx = (int)(density * 6);

        ShowcaseSequence seq = new ShowcaseSequence(host);
        if (shouldShow(SEARCH_LIST_MAP_KEY)) {
            seq.add(
                    new ShowcaseView.Builder(host)
                    .setTarget(anchor)
                    .setOffset(-paddingPx)
                    .setTitleText(R.string.tutorial_search_results_title)
                    .setContentText(R.string.tutorial_search_results_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(SEARCH_LIST_MAP_KEY)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView s) {
                            selectTab(5);
                        }

                        @Override
                        public void onDisplayed(ShowcaseView s) {
                        }
                    })
                    .build());
        }
        seq.start();

    }

    /**
     * The only step drawn with a rectangle shape. Dismissing it asks the search fragment to open
     * routes search.
     */
    public void showSearchStart(View anchor, SearchMapFragment fragment) {
        if (isSkipped()) {
            return;
        }
        final int paddingPx = (int)(density * 3);

        ShowcaseSequence seq = new ShowcaseSequence(host);
        if (shouldShow(SEARCH_MAP_KEY)) {
            seq.add(
                    new ShowcaseView.Builder(host)
                    .setTarget(anchor)
                    .withRectangleShape()
                    .setPadding(paddingPx, paddingPx)
                    .setOffset(-paddingPx)
                    .setTitleText(R.string.tutorial_search_title)
                    .setContentText(R.string.tutorial_search_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(SEARCH_MAP_KEY)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView s) {
                            if (!host.isChangingConfigurations() && !host.isFinishing()) {
                                fragment.openRoutesSearch();
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView s) {
                        }
                    })
                    .build());
        }
        seq.start();
    }

    /**
     * Dismissing this step looks up the current city's default stop through the data manager and
     * opens its details in the given fragment.
     */
    public void showStops(ViewGroup anchor, StopsMapFragment fragment) {
        if (isSkipped()) {
            return;
        }
        ShowcaseSequence seq = new ShowcaseSequence(host);
        final int paddingPx = (int)(density * 3);

        if (shouldShow(STOPS_KEY)) {
            seq.add(new ShowcaseView.Builder(host)
                    .setTarget(anchor)
                    .setPadding(paddingPx, paddingPx)
                    .setOffset(-paddingPx)
                    .setTitleText(R.string.tutorial_stops_title)
                    .setContentText(R.string.tutorial_stops_text)
                    .setDismissText(R.string.tutorial_button_next)
                    .singleUse(STOPS_KEY)
                    .setListener(new ShowcaseListener() {
                        @Override
                        public void onDismissed(ShowcaseView s) {
                            if (!host.isChangingConfigurations() && !host.isFinishing()) {
                                Stop stop = CityBusApplication.getDataManager().getStop(CityBusApplication.getCurrentCity().getDefaultStopId());
                                fragment.openStopDetails(stop.getId());
                            }
                        }

                        @Override
                        public void onDisplayed(ShowcaseView s) {
                        }
                    })
                    .build());
        }
        seq.start();
    }
}
