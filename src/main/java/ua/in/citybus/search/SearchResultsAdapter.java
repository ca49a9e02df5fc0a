/*
 * Shows found routes as a RecyclerView list and reports clicks back through a listener. Each row
 * is either a direct ride or a ride with one transfer. getItemViewType reads the type from the
 * item, and both onCreateViewHolder and onBindViewHolder branch on that value: the first inflates
 * the matching layout and wires clicks, the second fills the holder's cached views from the
 * FoundRoute. The items list is read at bind time and again at click time, so its contents and the
 * adapter's change notifications have to stay in step. setItems swaps the list and redraws every
 * row.
 */
package ua.in.citybus.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.FoundRoute;
import ua.in.citybus.model.Route;

/**
 * Lists found routes. View type 2 gets the two-leg transfer layout and any other type the direct
 * layout. The list is kept by reference, not copied.
 */
class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by getItemCount, getItemViewType, onBindViewHolder and both click handlers. Positions
     * from holders index straight into it, with no bounds check of their own.
     */
    private List<FoundRoute> items;
    /**
     * Set once in the constructor and called on every accepted click. It is used without a null
     * check, so it must be non-null when the first click arrives.
     */
    private final OnRouteClickListener listener;

    /**
     * Receives the view that was clicked (the row, a badge or the check box), the adapter position
     * at click time and the item at that position.
     */
    public interface OnRouteClickListener {
        void onItemClick(View view, int position, FoundRoute route);
    }

    /**
     * Caches the view lookups for a one-leg row when the holder is created, so each bind only sets
     * values.
     */
    private static class DirectViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the view passed to super, so it is the same object as the base class itemView that
         * onBindViewHolder reads its context from.
         */
        final View itemView;
        final LinearLayout badge;
        final TextView routeName;
        final TextView routeTypeName;
        final TextView routePrice;
        final ImageView routeType;
        final TextView stopAStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView rideDistance;
        final CheckBox check;

        DirectViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.badge = view.findViewById(R.id.badge);
            this.routeName = view.findViewById(R.id.route_name);
            this.routeTypeName = view.findViewById(R.id.route_type_name);
            this.routePrice = view.findViewById(R.id.route_price);
            this.routeType = view.findViewById(R.id.route_type);
            this.stopAStartName = view.findViewById(R.id.stop_a_start_name);
            this.stopBFinishName = view.findViewById(R.id.stop_b_finish_name);
            this.walkDistanceA = view.findViewById(R.id.walk_distance_a);
            this.walkDistanceB = view.findViewById(R.id.walk_distance_b);
            this.rideDistance = view.findViewById(R.id.ride_distance);
            this.check = view.findViewById(R.id.check);
        }
    }

    /**
     * Same pattern as the direct holder for a two-leg row. The A fields belong to the first leg,
     * the B fields to the second, and the Ab fields to the walk between the legs.
     */
    private static class TransferViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final LinearLayout badgeA;
        final LinearLayout badgeB;
        final TextView routeNameA;
        final TextView routeNameB;
        final TextView routePriceA;
        final TextView routePriceB;
        final TextView routeTypeNameA;
        final TextView routeTypeNameB;
        final ImageView routeTypeA;
        final ImageView routeTypeB;
        final TextView stopAStartName;
        final TextView stopAFinishName;
        final TextView stopBStartName;
        final TextView stopBFinishName;
        final TextView walkDistanceA;
        final TextView walkDistanceB;
        final TextView walkDistanceAb;
        /**
         * Container around the walk between the legs. onBindViewHolder hides or shows it together
         * with stopBStartName.
         */
        final LinearLayout walkAb;
        final TextView rideDistanceA;
        final TextView rideDistanceB;
        final CheckBox check;

        TransferViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.badgeA = view.findViewById(R.id.badge_a);
            this.badgeB = view.findViewById(R.id.badge_b);
            this.routeNameA = view.findViewById(R.id.route_name_a);
            this.routeNameB = view.findViewById(R.id.route_name_b);
            this.routePriceA = view.findViewById(R.id.route_price_a);
            this.routePriceB = view.findViewById(R.id.route_price_b);
            this.routeTypeNameA = view.findViewById(R.id.route_type_name_a);
            this.routeTypeNameB = view.findViewById(R.id.route_type_name_b);
            this.routeTypeA = view.findViewById(R.id.route_type_a);
            this.routeTypeB = view.findViewById(R.id.route_type_b);
            this.stopAStartName = view.findViewById(R.id.stop_a_start_name);
            this.stopAFinishName = view.findViewById(R.id.stop_a_finish_name);
            this.stopBStartName = view.findViewById(R.id.stop_b_start_name);
            this.stopBFinishName = view.findViewById(R.id.stop_b_finish_name);
            this.walkDistanceA = view.findViewById(R.id.walk_distance_a);
            this.walkDistanceB = view.findViewById(R.id.walk_distance_b);
            this.walkDistanceAb = view.findViewById(R.id.walk_distance_ab);
            this.walkAb = view.findViewById(R.id.walk_ab);
            this.rideDistanceA = view.findViewById(R.id.ride_distance_a);
            this.rideDistanceB = view.findViewById(R.id.ride_distance_b);
            this.check = view.findViewById(R.id.check);
        }
    }

    /**
     * Stores both arguments as given. The list must be non-null, because getItemCount calls size()
     * on it.
     */
    SearchResultsAdapter(List<FoundRoute> list, OnRouteClickListener onRouteClickListener) {
        this.items = list;
        this.listener = onRouteClickListener;
    }

    private void onTransferItemClick(TransferViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        // A position of -1 means the holder has no current position, for example while it is being
        // removed, so the click is dropped.
        if (adapterPosition != RecyclerView.NO_POSITION) {
            this.listener.onItemClick(view, adapterPosition, this.items.get(adapterPosition));
        }
    }

    /**
     * Same rule as onTransferItemClick: a click from a holder without a current position is
     * dropped instead of indexing the list with -1.
     */
    private void onDirectItemClick(DirectViewHolder holder, View view) {
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
            this.listener.onItemClick(view, adapterPosition, this.items.get(adapterPosition));
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the current size of the shared list. Items added without a notification
        // are not shown until the next change notification.
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item and decides which holder class onBindViewHolder casts to.
        return this.items.get(position).getViewType();
    }

    /**
     * Takes the new list reference and redraws every row.
     */
    public void setItems(List<FoundRoute> list) {
        this.items = list;
        // No diff is computed. Every visible row is rebound, and view types are read again from
        // the new items.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FoundRoute item = this.items.get(position);
        // Both format patterns come from resources on every bind. string is used for metres and
        // string2 for kilometres, and each is given one Double argument.
        String string = holder.itemView.getContext().getString(R.string.search_distance_m);
        String string2 = holder.itemView.getContext().getString(R.string.search_distance_km);
        Route route = item.getFirstRoute();
        // Only the transfer branch reads route2, so direct rows may have no second route.
        Route route2 = item.getSecondRoute();
        CheckBox chk;
        // Transfer rows need getSecondRoute() to be non-null.
        if (getItemViewType(position) == 2) {
            TransferViewHolder transferViewHolder = (TransferViewHolder) holder;
            transferViewHolder.badgeA.setBackgroundResource(route.getBackgroundResId());
            // Each leg's badge takes the background of its own route, so the two badges can
            // differ.
            transferViewHolder.badgeB.setBackgroundResource(route2.getBackgroundResId());
            int length = route.getName().length();
            int length2 = route2.getName().length();
            // Text size is in dp (unit 1) and depends on name length: 3 characters or fewer gives
            // 28, 4 gives 24, and 5 or more gives 20.
            transferViewHolder.routeNameA.setTextSize(1, (float) (length > 4 ? 20 : length > 3 ? 24 : 28));
            transferViewHolder.routeNameB.setTextSize(1, (float) (length2 > 4 ? 20 : length2 > 3 ? 24 : 28));
            transferViewHolder.routeNameA.setText(route.getName());
            transferViewHolder.routeNameB.setText(route2.getName());
            // The price is hidden when it is 0 or below, but its text is still set.
            transferViewHolder.routePriceA.setVisibility(route.getPrice() > 0.0f ? View.VISIBLE : View.GONE);
            transferViewHolder.routePriceB.setVisibility(route2.getPrice() > 0.0f ? View.VISIBLE : View.GONE);
            // The price text comes from the route's own range formatter, using the default locale
            // and the view's context.
            transferViewHolder.routePriceA.setText(route.formatPriceRange(Locale.getDefault(), transferViewHolder.routePriceA.getContext()));
            transferViewHolder.routePriceB.setText(route2.formatPriceRange(Locale.getDefault(), transferViewHolder.routePriceB.getContext()));
            transferViewHolder.routeTypeNameA.setText(route.getTypeResId());
            transferViewHolder.routeTypeNameB.setText(route2.getTypeResId());
            transferViewHolder.routeTypeA.setImageResource(route.getIconResId());
            transferViewHolder.routeTypeB.setImageResource(route2.getIconResId());
            transferViewHolder.stopAStartName.setText(item.getFirstBoardStop().getName());
            transferViewHolder.stopAFinishName.setText(item.getFirstAlightStop().getName());
            // When the same stop id is on both sides of the transfer, the second boarding stop and
            // the walk between them are hidden.
            boolean same = item.getFirstAlightStop().getId() == item.getSecondBoardStop().getId();
            // One visibility value drives both the second boarding stop and the walk container, so
            // they always appear or disappear together.
            int i2 = same ? View.GONE : View.VISIBLE;
            transferViewHolder.stopBStartName.setVisibility(i2);
            transferViewHolder.walkAb.setVisibility(i2);
            transferViewHolder.stopBStartName.setText(item.getSecondBoardStop().getName());
            transferViewHolder.stopBFinishName.setText(item.getSecondAlightStop().getName());
            // Walk distances use the metre pattern and pass a Double argument.
            transferViewHolder.walkDistanceA.setText(String.format(Locale.getDefault(), string, Double.valueOf(item.getFirstBoardStop().getDistance())));
            transferViewHolder.walkDistanceB.setText(String.format(Locale.getDefault(), string, Double.valueOf(item.getSecondAlightStop().getDistance())));
            // The walk between the legs is computed by distanceTo between the two stops. The walks
            // from A and to B instead read getDistance() stored on each stop.
            transferViewHolder.walkDistanceAb.setText(String.format(Locale.getDefault(), string, Double.valueOf(item.getFirstAlightStop().distanceTo(item.getSecondBoardStop()))));
            // Ride distances are divided by 1000 for the kilometre pattern, so 2350 becomes 2.35.
            transferViewHolder.rideDistanceA.setText(String.format(Locale.getDefault(), string2, Double.valueOf(((double) item.getRideDistanceA()) / 1000.0d)));
            transferViewHolder.rideDistanceB.setText(String.format(Locale.getDefault(), string2, Double.valueOf(((double) item.getRideDistanceB()) / 1000.0d)));
            chk = transferViewHolder.check;
        } else {
            // The direct branch fills only first-leg data. The walk to B uses the first alighting
            // stop's distance, and only ride distance A is shown.
            DirectViewHolder directViewHolder = (DirectViewHolder) holder;
            directViewHolder.badge.setBackgroundResource(route.getBackgroundResId());
            int length2 = route.getName().length();
            // Uses the same length thresholds for text size as the transfer row.
            directViewHolder.routeName.setTextSize(1, (float) (length2 > 4 ? 20 : length2 > 3 ? 24 : 28));
            directViewHolder.routeName.setText(route.getName());
            directViewHolder.routePrice.setVisibility(route.getPrice() > 0.0f ? View.VISIBLE : View.GONE);
            directViewHolder.routePrice.setText(route.formatPriceRange(Locale.getDefault(), directViewHolder.routePrice.getContext()));
            directViewHolder.routeTypeName.setText(route.getTypeResId());
            directViewHolder.routeType.setImageResource(route.getIconResId());
            directViewHolder.stopAStartName.setText(item.getFirstBoardStop().getName());
            directViewHolder.stopBFinishName.setText(item.getFirstAlightStop().getName());
            directViewHolder.walkDistanceA.setText(String.format(Locale.getDefault(), string, Double.valueOf(item.getFirstBoardStop().getDistance())));
            directViewHolder.walkDistanceB.setText(String.format(Locale.getDefault(), string, Double.valueOf(item.getFirstAlightStop().getDistance())));
            // Converted from metres to kilometres the same way as the transfer row, for example
            // 800 becomes 0.8.
            directViewHolder.rideDistance.setText(String.format(Locale.getDefault(), string2, Double.valueOf(((double) item.getRideDistanceA()) / 1000.0d)));
            chk = directViewHolder.check;
        }
        // The check box is set from isChecked() on every bind, because holders are reused across
        // items.
        chk.setChecked(item.isChecked());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This must agree with getItemViewType, where 2 selects the transfer layout.
        if (viewType == 2) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself. The
            // parent is passed only so the layout params are resolved.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_item_transfer, parent, false);
            TransferViewHolder holder = new TransferViewHolder(v);
            // Listeners are attached once per holder. The position is looked up at click time, so
            // a reused holder reports the item it currently shows.
            View.OnClickListener eventListener = v1 -> onTransferItemClick(holder, v1);
            // A click on either badge goes through the same handler as the row, so the listener
            // can tell them apart only by the view argument.
            holder.badgeA.setOnClickListener(eventListener);
            holder.badgeB.setOnClickListener(eventListener);
            holder.itemView.setOnClickListener(eventListener);
            // A click on the check box goes to the listener just like a click on the row.
            holder.check.setOnClickListener(eventListener);

            return holder;
        } else {
            // Every type other than 2 lands here, so an unknown value still gets the direct layout
            // and matches the DirectViewHolder cast in onBindViewHolder.
            View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_search_item_direct, parent, false);
            DirectViewHolder holder2 = new DirectViewHolder(v2);
            // The lambda captures this holder, and the position is resolved only when the click
            // happens.
            View.OnClickListener eventListener2 = v1 -> onDirectItemClick(holder2, v1);
            holder2.badge.setOnClickListener(eventListener2);
            holder2.itemView.setOnClickListener(eventListener2);
            holder2.check.setOnClickListener(eventListener2);

            return holder2;
        }
    }
}
