/*
 * Binds each Route to a row of fragment_routes_item: badge, a name sized by its length, type,
 * price, note, start, middle and finish stops split out of the description, forward and backward
 * lengths, a tracking icon with the live vehicle count, and a checkbox. Clicks on the row and on
 * the checkbox go through one listener that reports the clicked view and its current position to
 * the owner's ItemClickListener. The adapter never changes the selection itself. The owner swaps
 * the selection list with setSelectedIds and must notify the adapter before rows show the change.
 */
package ua.in.citybus.routes;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.MapUtils;

/*
 * Routes adapter with click listener
 */

class RoutesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference. The row count and each bind read this list directly.
     */
    private final List<Route> routes;
    private final ItemClickListener listener;

    /**
     * Each bound row's checkbox is set from contains() on this list. setSelectedIds replaces it.
     */
    private List<Long> selectedIds;


    /**
     * v is either the whole row or its checkbox, so owners can tell the two apart by view id, as
     * RoutesSelectFragment does.
     */
    public interface ItemClickListener {
        void onItemClick(View v, int index);
    }

    RoutesAdapter(List<Route> routes, List<Long> selectedIds, ItemClickListener listener) {
        this.routes = routes;
        this.selectedIds = selectedIds;
        this.listener = listener;
    }

    private Route getRoute(int index) {
        return routes.get(index);
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_routes_item, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);

        // One listener per holder serves both targets. It reads the position at click time, so a
        // recycled holder reports the row it currently shows.
        View.OnClickListener listener = v -> onItemClicked(holder, v);
        holder.itemView.setOnClickListener(listener);
        holder.check.setOnClickListener(listener);

        return holder;
    }

    /**
     * Does not notify. The caller must call notifyDataSetChanged or a narrower notify for the
     * checkboxes to update.
     */
    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    private void onItemClicked(RouteViewHolder holder, View v) {
        // While the holder is being removed or the layout is pending, the position is NO_POSITION,
        // and such clicks are dropped.
        final int index = holder.getAdapterPosition();
        if (index != RecyclerView.NO_POSITION) {
            listener.onItemClick(v, index);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder holder1 = (RouteViewHolder) holder;
        Route route = getRoute(position);
        // Inactive routes are drawn at 75% opacity.
        holder1.root.setAlpha(route.isInactive() ? 0.75f : 1.0f);

        holder1.badge.setBackgroundResource(route.getBackgroundResId());

        int nameLen = route.getName().length();
        // Names longer than 4 characters use 20dp, exactly 4 use 24dp, and shorter ones use 28dp.
        // For example, "12" gets 28, "1234" gets 24 and "12A-B" gets 20.
        holder1.name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nameLen > 4 ? 20f : nameLen > 3 ? 24 : 28);
        holder1.name.setText(route.getName());
        holder1.type.setText(route.getTypeResId());

        // The price line is shown only for a positive price and is hidden otherwise, so recycled
        // rows don't keep stale text.
        if (route.getPrice() > 0) {
            holder1.price.setVisibility(View.VISIBLE);
            String price = route.formatPriceRange(Locale.getDefault(), holder1.price.getContext());
            holder1.price.setText(price);
        } else {
            holder1.price.setVisibility(View.GONE);
        }

        // The inactive notice takes priority over the route's own note. A non-empty note is
        // rendered as HTML.
        if (route.isInactive()) {
            holder1.note.setText(R.string.routes_disabled);
            holder1.note.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            holder1.note.setText(MapUtils.fromHtml(route.getNote()));
            holder1.note.setVisibility(View.VISIBLE);
        } else {
            holder1.note.setVisibility(View.GONE);
        }

        // Splits on a hyphen with whitespace on each side. For example, "A - B - C - D" gives
        // start "A", finish "D" and middle "B, C". Text with no separator gives a single part, so
        // the finish view is hidden.
        String[] stops = route.getDescription().split("\\s-\\s");
        if (stops.length > 0) {
            holder1.startName.setText(MapUtils.fromHtml(stops[0]));
            holder1.finishName.setText(MapUtils.fromHtml(stops[stops.length - 1]));
        }
        // The finish view is shown only when there are at least two parts, because with one part
        // it would repeat the start.
        holder1.finishName.setVisibility(stops.length > 1 ? View.VISIBLE : View.GONE);

        holder1.middle.setVisibility(stops.length > 2 ? View.VISIBLE : View.GONE);
        if (stops.length > 2) {
            // Only the inner parts, from index 1 up to the last part exclusive, are joined with ",
            // ".
            List<String> array = Arrays.asList(stops).subList(1, stops.length - 1);
            holder1.middleName.setText(TextUtils.join(", ", array.toArray(new String[ stops.length - 2 ])));
        }

        final String format = holder1.lengthForward.getContext()
                .getString(R.string.route_info_length);
        // Lengths are scaled by 0.001 before formatting. For example, 12500 becomes 12.5 in the
        // route_info_length format.
        holder1.lengthForward.setText(String.format(Locale.getDefault(), format, route.getLengthForward() * 0.001f));
        holder1.lengthBackward.setText(String.format(Locale.getDefault(), format, route.getLengthBackward() * 0.001f));
        // The backward badge is hidden when the backward length is exactly zero.
        holder1.lengthBackwardBadge.setVisibility(route.getLengthBackward() != 0.0f ? View.VISIBLE : View.GONE);

        final int drawableRes;
        // With vehicles present, the count and the filled icon are shown. Otherwise the count
        // stays INVISIBLE, so it keeps its space, and the icon depends on whether a tracker id is
        // set.
        if (route.getCount() > 0) {
            holder1.vehiclesCount.setText(String.valueOf(route.getCount()));
            holder1.vehiclesCount.setVisibility(View.VISIBLE);
            drawableRes = R.drawable.ic_location_on;
        } else {
            holder1.vehiclesCount.setVisibility(View.INVISIBLE);
            drawableRes = route.getTrackerId() != 0 ? R.drawable.ic_location : R.drawable.ic_location_off;
        }
        holder1.trackingIcon.setImageResource(drawableRes);

        // Set on every bind, because a recycled holder would otherwise keep the previous route's
        // checked state.
        holder1.check.setChecked(selectedIds.contains(route.getId()));
    }


    /*
     * Route info holder
     */

    private static class RouteViewHolder extends RecyclerView.ViewHolder {


        final View root;
        final LinearLayout info;
        final LinearLayout badge;
        final TextView name;
        final TextView price;
        final TextView type;
        final TextView note;
        final CheckBox check;

        final TextView startName;
        final TextView finishName;
        final TextView middleName;
        final View middle;

        final TextView lengthForward;
        final TextView lengthBackward;
        final View lengthBackwardBadge;

        final ImageView trackingIcon;
        final TextView vehiclesCount;

        /**
         * Each child view is looked up once per holder, so onBindViewHolder does no view lookups.
         */
        RouteViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.info = (LinearLayout) itemView.findViewById(R.id.info);
            this.badge = (LinearLayout) itemView.findViewById(R.id.badge);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.price = (TextView) itemView.findViewById(R.id.price);
            this.type = (TextView) itemView.findViewById(R.id.type);
            this.note = (TextView) itemView.findViewById(R.id.note);

            this.startName = (TextView) itemView.findViewById(R.id.start_name);
            this.finishName = (TextView) itemView.findViewById(R.id.finish_name);
            this.middleName = (TextView) itemView.findViewById(R.id.middle_name);
            this.middle = itemView.findViewById(R.id.middle);

            this.lengthForward = (TextView) itemView.findViewById(R.id.length_forward);
            this.lengthBackward = (TextView) itemView.findViewById(R.id.length_backward);
            this.lengthBackwardBadge = (View) itemView.findViewById(R.id.length_backward_badge);

            this.trackingIcon = (ImageView) itemView.findViewById(R.id.tracking_enabled);
            this.vehiclesCount = (TextView) itemView.findViewById(R.id.vehicles_count);
            this.check = (CheckBox) itemView.findViewById(R.id.check);
        }
    }
}
