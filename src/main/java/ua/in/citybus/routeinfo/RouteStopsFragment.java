/*
 * newInstance stores the route id in the arguments, and onCreate reads it and loads the Route from
 * the application's route cache. onCreateView builds a list whose adapter reports taps to
 * showStopFragment. That handler logs an analytics event and picks the stop screen class and tag
 * by whether the stop has a tracker id. It then dismisses the parent dialog and posts a
 * transaction that replaces fragment_container and adds the screen to the back stack.
 */
package ua.in.citybus.routeinfo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ua.in.citybus.BaseFragment;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.fragments.SmartStopFragment;
import ua.in.citybus.fragments.StopsSmartFragment;

/**
 * Lists the stops of one route inside a RouteDialogFragment. Tapping a stop closes the dialog and
 * opens that stop's screen.
 */
public class RouteStopsFragment extends Fragment {

    /**
     * The route id travels in the arguments Bundle, so it is available again when the fragment is
     * recreated.
     */
    public static RouteStopsFragment newInstance(long routeId) {
        RouteStopsFragment fragment = new RouteStopsFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stays null when the fragment has no arguments, and RouteStopsAdapter then receives null.
     */
    public Route route;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getLong returns 0 when the key is missing, so the cache is then asked for route 0.
            long routeId = arguments.getLong("route_id");
            // The adapter built in onCreateView calls route.isOneDirection(), so route must be set by
            // then.
            this.route = CityBusApplication.getInstance().getRouteCache().getRoute(routeId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's root must be a RecyclerView, or this cast throws ClassCastException.
        RecyclerView root = (RecyclerView) inflater.inflate(R.layout.dialog_routes_info_recycler, container, false);
        Context context = root.getContext();

        root.setLayoutManager(new LinearLayoutManager(context));
        root.setAdapter(new RouteStopsAdapter(this.route, this::showStopFragment));

        return root;
    }

    private void showStopFragment(View view, int position, @NonNull Stop stop) {
        // The parent must be a RouteDialogFragment. Without a parent, a tap does nothing.
        final RouteDialogFragment dialogFragment = (RouteDialogFragment) getParentFragment();

        if (dialogFragment == null) {
            return;
        }

        // The event is logged before the isAdded check, so it is recorded even when no screen
        // opens.
        final FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        firebaseAnalytics.logEvent("stops_apply", null);

        // Native stops and other stops open different fragment classes under different tags.
        BaseFragment stopFragment = stop.hasTrackerId() ?
                new StopsSmartFragment() :
                new SmartStopFragment();
        // The same tag names the fragment and its back stack entry, so each kind of stop screen
        // can be looked up or popped by that name.
        String stopFragmentTag = stop.hasTrackerId() ?
                "stops_smart_native_fragment" :
                "stops_smart_fragment";

        Bundle arguments = new Bundle();
        arguments.putLong("stop_id", stop.getId());
        stopFragment.setArguments(arguments);

        // A detached fragment must not close the dialog or start a transaction.
        if (!isAdded())
            return;

        // The manager is read before dismiss runs, so the posted transaction still holds it.
        final FragmentManager fragmentManager = dialogFragment.getParentFragmentManager();
        dialogFragment.dismiss();

        // The transaction is posted to the main looper, so it runs after the dialog close has been
        // handled.
        new Handler().post(() -> {
            // Once state is saved, for example after the activity has gone to the background,
            // commit would throw IllegalStateException, so the stop screen is skipped instead.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.fragment_container, stopFragment, stopFragmentTag)
                        .addToBackStack(stopFragmentTag)
                        .commit();
            }
        });

    }

}
