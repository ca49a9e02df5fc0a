/*
 * Shows a route's text facts: its name, description, note, working hours and interval, fare, and
 * the length of each direction. onCreate looks up the route in the application's route cache using
 * the id stored by newInstance, and onCreateView renders the route. When a piece of data is
 * absent, its row is hidden, and for the schedule and the price the view right after it in the
 * container is hidden too.
 */
package ua.in.citybus.routeinfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.MapUtils;

public class RouteInfoFragment extends Fragment {

    /**
     * Passes the id through fragment arguments, which the framework keeps when it recreates the
     * fragment.
     */
    public static RouteInfoFragment newInstance(long routeId) {
        RouteInfoFragment fragment = new RouteInfoFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    private Route route;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // route stays null without arguments, and onCreateView dereferences it, so the fragment
        // must be created via newInstance.
        if (args != null) {
            route = CityBusApplication.getInstance()
                    .getRouteCache()
                    .getRoute(args.getLong("route_id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_routes_info_data, container, false);
        Locale locale = Locale.getDefault();
        ViewGroup info = view.findViewById(R.id.routes_info_container);

        ((TextView) view.findViewById(R.id.routes_info_name)).setText(route.getName());
        ((TextView) view.findViewById(R.id.routes_info_description)).setText(
                MapUtils.fromHtml(route.getDescription()));

        TextView noteView = view.findViewById(R.id.routes_info_note);
        // An inactive route shows the disabled notice in place of any note.
        if (route.isInactive()) {
            noteView.setText(R.string.routes_disabled);
            noteView.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            noteView.setText(MapUtils.fromHtml(route.getNote()));
            noteView.setVisibility(View.VISIBLE);
        } else {
            noteView.setVisibility(View.GONE);
        }

        // Both intervals being zero means no schedule is shown.
        if (route.getIntervalMin() == 0 && route.getIntervalMax() == 0) {
            View workView = view.findViewById(R.id.routes_info_work);
            workView.setVisibility(View.GONE);
            // Hides the view immediately after the work row in routes_info_container too, so the
            // layout must keep that sibling order.
            info.getChildAt(info.indexOfChild(workView) + 1).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.routes_info_work_start)).setText(
                    route.getWorkStart().substring(0, 5));
            ((TextView) view.findViewById(R.id.routes_info_work_end)).setText(
                    route.getWorkEnd().substring(0, 5));

            int min = route.getIntervalMin();
            int max = route.getIntervalMax();
            // Equal bounds pick the short string, e.g. min 10 and max 10; both values are still
            // passed to format.
            @StringRes int intResId = min == max ? R.string.route_info_interval_short
                    : R.string.route_info_interval;
            ((TextView) view.findViewById(R.id.routes_info_interval)).setText(
                    String.format(locale, getString(intResId), min, max));
        }

        TextView priceView = view.findViewById(R.id.routes_info_price);
        // A zero price hides the price row and the view right after it.
        if (route.getPrice() == 0f) {
            priceView.setVisibility(View.GONE);
            info.getChildAt(info.indexOfChild(priceView) + 1).setVisibility(View.GONE);
        } else {
            priceView.setText(route.formatPriceRange(locale, getContext()));
        }

        ((TextView) view.findViewById(R.id.routes_info_length_forward)).setText(
                String.format(locale, getString(R.string.route_info_length),
                        route.getLengthForward() * .001));

        // A backward length that is not positive is shown as a dash.
        String length = "-";
        if (route.getLengthBackward() > 0f) {
            length = String.format(locale, getString(R.string.route_info_length),
                    route.getLengthBackward() * .001);
        }
        ((TextView) view.findViewById(R.id.routes_info_length_backward)).setText(length);
        return view;
    }
}
