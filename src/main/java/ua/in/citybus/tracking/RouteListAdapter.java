/*
 * Binds a list of route ids to route list rows, looking each route up in the application's route
 * cache at bind time, and forwards row clicks and long clicks to a RouteItemListener by adapter
 * position. The vehicle count column is fixed by a setting read once in the constructor. The route
 * type label is recomputed whenever the id list is replaced through setRouteIds, which also
 * redraws every row.
 */
package ua.in.citybus.tracking;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.AppSettings;
import ua.in.citybus.util.RouteCache;

class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RouteCache routeRepository;
    private final RouteItemListener listener;
    /**
     * Read once in the constructor, so a change to the vehicle count setting shows only in an
     * adapter created afterwards.
     */
    private final boolean showCount;
    private boolean showRouteType;
    private ArrayList<Long> routeIds;

    RouteListAdapter(ArrayList<Long> routeIds, RouteItemListener listener) {
        this.showCount = AppSettings.isShowVehiclesCount();
        this.routeIds = routeIds;
        this.listener = listener;
        this.routeRepository = CityBusApplication.getInstance().getRouteCache();
        updateRouteTypeFlag();
    }

    /**
     * Type labels appear only when the list mixes route types, judged against the first route:
     * types 1, 1, 2 turn the flag on, while 1, 1, 1 or an empty list leave it off. Routes missing
     * from the cache are skipped, and a missing first route turns the flag off.
     */
    private synchronized void updateRouteTypeFlag() {
        if (routeIds.size() > 0) {
            boolean differentTypes = false;
            Route firstRoute = routeRepository.getRoute(routeIds.get(0));
            if (firstRoute != null) {
                int firstType = firstRoute.getType();
                for (int i = 1; i < routeIds.size(); i++) {
                    Route route = routeRepository.getRoute(routeIds.get(i));
                    if (route != null && firstType != route.getType()) {
                        differentTypes = true;
                        break;
                    }
                }
            }
            showRouteType = differentTypes;
            return;
        }
        showRouteType = false;
    }

    private void handleClick(RecyclerView.ViewHolder viewHolder, View view) {
        // NO_POSITION is returned when the row's position cannot be resolved, for example right
        // after notifyDataSetChanged, so such clicks are dropped.
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, position);
        }
    }

    private boolean handleLongClick(RecyclerView.ViewHolder viewHolder, View view) {
        if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
            listener.onItemLongClick(view, viewHolder.getAdapterPosition());
        }
        // Returning true consumes the long press in every case, so a plain click does not also
        // fire after it.
        return true;
    }

    @Override
    public int getItemCount() {
        return routeIds.size();
    }

    void setRouteIds(ArrayList<Long> ids) {
        this.routeIds = ids;
        // The type flag must be recomputed before the redraw so that the rebound rows use the new
        // list's types.
        updateRouteTypeFlag();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RouteViewHolder holder = (RouteViewHolder) viewHolder;
        Route route = routeRepository.getRoute(routeIds.get(position));
        holder.root.setSelected(route.isSelected());
        holder.routeName.setText(route.getName());
        // Shorter names get larger text: a 3-character name is drawn at 14sp, a 4-character one at
        // 12sp, and anything of 5 or more at 11sp.
        int fontSize = route.getName().length() < 4 ? 14 :
                (route.getName().length() < 5 ? 12 : 11);
        holder.routeName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        holder.routeName.setTextColor(route.getColor());
        holder.routeCount.setVisibility(showCount ? View.VISIBLE : View.GONE);
        if (showCount) {
            holder.routeCount.setText(String.valueOf(route.getCount()));
            holder.routeCount.setTextColor(route.getColor());
        }
        // Both branches set visibility because recycled holders keep whatever the previous bind
        // left.
        if (showRouteType) {
            holder.routeType.setVisibility(View.VISIBLE);
            holder.routeType.setText(route.getShortTypeResId());
        } else {
            holder.routeType.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.map_routes_list_item, parent, false);
        RecyclerView.ViewHolder viewHolder = new RouteViewHolder(itemView);
        // The lambdas capture the holder rather than a position, so the position is read at click
        // time and stays right after items move.
        itemView.setOnClickListener(view -> handleClick(viewHolder, view));
        itemView.setOnLongClickListener(view -> handleLongClick(viewHolder, view));
        return viewHolder;
    }

    //region Callback interface

    public interface RouteItemListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    //endregion

    /**
     * ViewHolder class, wrapping views from the layout.
     */
    private static class RouteViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView routeName;
        TextView routeType;
        TextView routeCount;

        RouteViewHolder(View view) {
            super(view);
            this.root = view;
            routeName = (TextView) view.findViewById(R.id.route_name);
            routeType = (TextView) view.findViewById(R.id.route_type);
            routeCount = (TextView) view.findViewById(R.id.route_count);
        }
    }
}
