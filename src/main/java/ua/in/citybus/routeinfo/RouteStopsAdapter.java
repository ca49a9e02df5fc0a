/*
 * Feeds a RecyclerView with a route's stops as one flat list. The constructor loads forward and
 * backward stops through the data manager and, for two-way routes, puts a null before each
 * direction as a header marker. Null rows map to view type 1 and show a direction header, stop
 * rows to type 2. Favourite flags are set on the Stop objects once, at construction, and clicks on
 * stop rows go to the listener with the row position.
 */
package ua.in.citybus.routeinfo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

class RouteStopsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        final ImageView icon;
        final TextView text;

        HeaderViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.icon);
            this.text = itemView.findViewById(R.id.text);
        }

    }

    interface OnStopClickListener {
        void onStopClick(View view, int position, Stop stop);
    }

    private static class StopViewHolder extends RecyclerView.ViewHolder {

        final View root;
        final TextView text;
        final View icon;
        final View favIcon;

        StopViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.text = itemView.findViewById(R.id.text);
            this.icon = itemView.findViewById(R.id.icon);
            this.favIcon = itemView.findViewById(R.id.fav);
        }

    }

    private final OnStopClickListener listener;

    private final List<Stop> stops;

    RouteStopsAdapter(Route route, OnStopClickListener listener) {
        this.listener = listener;

        final boolean oneway = route.isOneDirection();

        this.stops = new ArrayList<>();

        // The null at index 0 is the forward header; onBindViewHolder gives position 0 the
        // downward arrow and any other header the upward one.
        if (!oneway) this.stops.add(null);
        ArrayList<Long> forward = route.getStopIds((byte) 1);
        ArrayList<Long> backward = route.getStopIds((byte) 2);
        this.stops.addAll(CityBusApplication.getDataManager().findStopsSorted(forward));
        // The second header sits after the forward stops: with 5 forward stops, headers land at 0
        // and 6 and backward stops start at 7. One-way routes get no headers, so every row is a
        // stop.
        if (!oneway) this.stops.add(null);
        this.stops.addAll(CityBusApplication.getDataManager().findStopsSorted(backward));

        /* Mark favorites */
        List<Long> stopIds = new ArrayList<>();
        // Ids from both directions go into one list so that favourites are fetched in a single
        // call.
        stopIds.addAll(forward);
        stopIds.addAll(backward);
        List<FavStop> favStops = CityBusApplication.getDataManager().getFavStopsByIds(stopIds);

        // With no favorites found, setFavourite is never called, so each stop keeps the flag it
        // already had.
        if (favStops != null && favStops.size() > 0) {
            List<Long> favs = new ArrayList<>(favStops.size());
            for (FavStop favStop : favStops) {
                favs.add(favStop.getStopId());
            }
            for (Stop stop : stops) {
                // Null headers are skipped; every other stop is set true or false from the
                // favourite ids, overwriting any earlier flag.
                if (stop != null) stop.setFavourite(favs.contains(stop.getId()));
            }
        }

    }

    private void notifyItemClicked(StopViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        // getAdapterPosition returns NO_POSITION while the row is being removed or rebound, so
        // clicks in that state are dropped.
        if (position != RecyclerView.NO_POSITION) {
            // Only stop rows get a click listener, so the item passed here is a stop, not a
            // header.
            this.listener.onStopClick(view, position, this.stops.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.stops.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a null header and 2 a stop; onCreateViewHolder and onBindViewHolder branch
        // on the same numbers.
        return this.stops.get(position) == null ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            viewHolder.icon.setImageResource(position == 0 ? R.drawable.ic_arrow_downward : R.drawable.ic_arrow_upward);
            viewHolder.text.setText(position == 0 ? R.string.route_info_forward : R.string.route_info_backward);
        } else {
            StopViewHolder viewHolder = (StopViewHolder) holder;
            Stop stop = this.stops.get(position);
            viewHolder.text.setText(stop.getName());
            viewHolder.root.setClickable(true);
            viewHolder.favIcon.setVisibility(stop.isFavourite() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routes_info_stops_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_routes_info_stops_item, parent, false);
            StopViewHolder viewHolder = new StopViewHolder(view);
            // The listener reads the holder's position at click time, so a recycled holder reports
            // the row it currently shows.
            view.setOnClickListener(clickedView -> notifyItemClicked(viewHolder, clickedView));
            return viewHolder;
        }
    }

}
