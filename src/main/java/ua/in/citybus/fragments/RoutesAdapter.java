/*
 * Shows a stop's routes as one flat grid list in which each route group comes after a header row.
 * setRoutesByGroup flattens a SparseArray of groups into one list and uses a null entry to mark
 * each header. The view type, binding and click handling all depend on that null marker. A header
 * takes its icon and type label from the route just after it. Taps on route rows go to the
 * RouteClickListener given at construction, together with the adapter position and the route.
 */
package ua.in.citybus.fragments;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;

class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Flattened rows, where null is a header and anything else is a route; setRoutesByGroup
     * replaces the whole list.
     */
    private List<Route> routes;
    private final RouteClickListener clickListener;

    RoutesAdapter(List<Route> routeList, RouteClickListener listener) {
        this.routes = routeList;
        this.clickListener = listener;
    }

    private void onRouteClicked(RouteViewHolder route, View v) {
        int position = route.getAdapterPosition();
        // The position is NO_POSITION while the holder is being removed or before layout catches
        // up, so the click is dropped rather than indexing the list with -1.
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onRouteClick(v, position, routes.get(position));
        }
    }

    /**
     * Groups come out in SparseArray key order, each as a null header followed by its routes; for
     * groups of 3 and 2 routes the list has 7 rows, with headers at 0 and 4.
     */
    private List<Route> buildRouteList(SparseArray<List<Route>> groupRoutes) {
        ArrayList<Route> list = new ArrayList<>();
        for (int i = 0; i < groupRoutes.size(); i++) {
            // Header
            list.add(null);
            // Routes
            list.addAll(groupRoutes.valueAt(i));
        }
        return list;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a header row and 2 a route row; onCreateViewHolder and onBindViewHolder use
        // the same numbers.
        return routes.get(position) == null ? 1 : 2;
    }

    void setRoutesByGroup(SparseArray<List<Route>> groupRoutes) {
        this.routes = buildRouteList(groupRoutes);
        // The whole list is rebuilt, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            // A header shows the type of the next row's route; when the header is last, or another
            // header follows it, its views are left as they are.
            Route route = position + 1 < routes.size() ? routes.get(position + 1) : null;
            if (route != null) {
                headerHolder.iconView.setImageResource(route.getIconResId());
                headerHolder.nameView.setText(route.getTypeResId());
            }
        } else {
            RouteViewHolder routeHolder = (RouteViewHolder) holder;
            Route route = routes.get(position);
            routeHolder.labelView.setText(route.getName());

            // A tracker id of 0 gets the gray background and any other id the primary one.
            boolean isVirtual = route.getTrackerId() == 0;
            routeHolder.labelView.setBackgroundResource(isVirtual ?
                    R.drawable.bg_rounded_selector_gray :
                    R.drawable.bg_rounded_selector_primary);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View rootView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_header, parent, false);

            HeaderViewHolder viewHolder = new HeaderViewHolder(rootView);

            return viewHolder;
        } else {
            View rootView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.fragment_stops_routes_item, parent, false);

            RouteViewHolder viewHolder = new RouteViewHolder(rootView);
            // Only route rows get a click listener, so header rows are never clickable.
            rootView.setOnClickListener(v -> this.onRouteClicked(viewHolder, v));

            return viewHolder;
        }
    }

    public interface RouteClickListener {
        void onRouteClick(View view, int position, Route route);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.stops_routes_type_icon);
            nameView = itemView.findViewById(R.id.stops_routes_type_name);
        }
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final TextView labelView;

        RouteViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(R.id.route_name);
        }
    }
}
