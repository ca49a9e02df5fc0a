/*
 * Binds a stop's upcoming route arrivals to RecyclerView rows, one row per StopViewModel.StopItem.
 * Each bind looks up the item's Route in the application route cache for the badge, name, path,
 * note and price. The arrival data (minutes, time, plates, low-floor flag, status) comes from the
 * item itself. The list is swapped by setItems, and the caller then dispatches a RouteDiffCallback
 * result. Row clicks reach the ItemClickListener with the holder's current adapter position.
 */
package ua.in.citybus.fragments;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.networking.StopViewModel;
import ua.in.citybus.util.MapUtils;

class StopsSmartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ItemClickListener clickListener;
    /**
     * Passed to isReversed on every bind to decide whether the route's path names are shown in
     * reverse order.
     */
    private final Long stopId;
    /**
     * Replaced as a whole by setItems; getItems hands out this same list, which the fragment uses
     * as the old side of its diff.
     */
    private List<StopViewModel.StopItem> items;

    StopsSmartAdapter(Long stopId, List<StopViewModel.StopItem> items, ItemClickListener listener) {
        this.stopId = stopId;
        this.items = items;
        this.clickListener = listener;
    }

    private StopViewModel.StopItem getItem(int adapterPosition) {
        return items.get(adapterPosition);
    }

    /**
     * Reads the position when the click happens rather than at bind time, so rows moved by a diff
     * report their current index. NO_POSITION, which RecyclerView returns while a row is being
     * removed or before a pending layout, drops the click.
     */
    private void onItemClicked(RouteViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            clickListener.onItemClick(view, position);
        }
    }

    public List<StopViewModel.StopItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_stops_smart_native_item, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);
        // Attached once per holder instead of on every bind, which works because onItemClicked
        // resolves the position only at click time.
        View.OnClickListener listener = v -> onItemClicked(holder, v);
        holder.itemView.setOnClickListener(listener);

        return holder;
    }

    /**
     * Does not notify the adapter. The caller must dispatch change events afterwards, as
     * updateRoutes does with a DiffUtil result computed against the previous list.
     */
    public void setItems(List<StopViewModel.StopItem> itemList) {
        items = itemList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RouteViewHolder viewHolder = (RouteViewHolder) holder;
        StopViewModel.StopItem item = getItem(position);
        // The route is used without a null check, so every item's routeId must be present in the
        // route cache.
        Route route = CityBusApplication.getInstance().getRouteCache().getRoute(item.routeId);
        viewHolder.badgeView.setBackgroundResource(route.getBackgroundResId());
        viewHolder.typeView.setText(route.getTypeResId());
        int length = route.getName().length();
        // Longer names get smaller text: a 3-character name is drawn at 28dp, a 4-character one at
        // 24dp, and 5 or more characters at 20dp.
        viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (length > 4) ? 20 : ((length > 3) ? 24 : 28));
        viewHolder.nameView.setText(route.getName());
        viewHolder.platesView.setVisibility(item.plates.isEmpty() ? View.GONE : View.VISIBLE);
        viewHolder.platesView.setText(item.plates);

        // The description is split on " - " into place names. For example, "A - B - C - D" gives
        // start A, finish D and middle text "B, C".
        String[] strings = route.getDescription().split(" - ");
        // Arrays.asList gives a fixed-size list backed by the array; Collections.reverse can still
        // reorder it because it only swaps elements in place.
        List<String> pathNames = Arrays.asList(strings);

        // When the route's stops report this stop as reversed for the value 2, the names are
        // flipped so start and finish swap.
        if (route.getStops().isReversed(stopId, 2))
            Collections.reverse(pathNames);

        // With fewer than two names, the start and finish text is left empty on this bind.
        viewHolder.startNameView.setText(null);
        viewHolder.finishNameView.setText(null);
        if (pathNames.size() > 1) {
            viewHolder.startNameView.setText(MapUtils.fromHtml(pathNames.get(0)));
            viewHolder.finishNameView.setText(MapUtils.fromHtml(pathNames.get(pathNames.size() - 1)));
        }

        // The middle row shows only with three or more names; with exactly two names only start
        // and finish are visible.
        viewHolder.middleView.setVisibility(pathNames.size() > 2 ? View.VISIBLE : View.GONE);

        if (pathNames.size() > 2) {
            // subList drops the first and last names, so four names leave two to join. For shorter
            // paths middleNameView keeps its old text while middleView is hidden.
            String[] middleNames = pathNames.subList(1, pathNames.size() - 1)
                    .toArray(new String[pathNames.size() - 2]);
            viewHolder.middleNameView.setText(TextUtils.join(", ", middleNames));
        }

        // An inactive route always shows the disabled message, even when it also has a note.
        // Otherwise a non-empty note is rendered as HTML, and with neither the note view is
        // removed.
        if (route.isInactive()) {
            viewHolder.noteView.setText(R.string.routes_disabled);
            viewHolder.noteView.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            viewHolder.noteView.setText(MapUtils.fromHtml(route.getNote()));
            viewHolder.noteView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.noteView.setVisibility(View.GONE);
        }

        // The badge and formatted price range appear only for a positive price; zero or below
        // hides the whole badge.
        if (route.getPrice() > 0) {
            viewHolder.priceBadge.setVisibility(View.VISIBLE);
            viewHolder.priceView.setVisibility(route.getPrice() > 0 ? View.VISIBLE : View.GONE);
            viewHolder.priceView.setText(route.formatPriceRange(
                    Locale.getDefault(),
                    viewHolder.priceView.getContext()));
        } else {
            viewHolder.priceBadge.setVisibility(View.GONE);
        }

        viewHolder.lowFloorBadge.setVisibility(item.lowFloor ? View.VISIBLE : View.GONE);
        viewHolder.estimateView.setText(String.valueOf(item.minutes));

        if (item.time.length() > 0) {
            viewHolder.timeView.setVisibility(View.VISIBLE);
            viewHolder.timeView.setText(item.time);
        } else {
            viewHolder.timeView.setVisibility(View.GONE);
        }

        // Status 1 uses the accent color and any other status the main color. Both branches set
        // the estimate, units and time views, so a recycled row never keeps the previous color.
        int colorResId = item.status == 1 ? R.color.colorAccent : R.color.colorMain;
        int color = ContextCompat.getColor(CityBusApplication.getInstance(), colorResId);
        viewHolder.estimateView.setTextColor(color);
        viewHolder.unitsView.setTextColor(color);
        viewHolder.timeView.setTextColor(color);
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Rows are matched by item id and count as unchanged when minutes and time are equal. A change
     * only in plates, low-floor flag or status therefore does not rebind a row.
     */
    static class RouteDiffCallback extends DiffUtil.Callback {
        private List<StopViewModel.StopItem> oldItems;
        private List<StopViewModel.StopItem> newItems;

        RouteDiffCallback(List<StopViewModel.StopItem> oldItemsList, List<StopViewModel.StopItem> newItemsList) {
            this.oldItems = oldItemsList;
            this.newItems = newItemsList;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            StopViewModel.StopItem oldItem = oldItems.get(oldItemPosition);
            StopViewModel.StopItem newItem = newItems.get(newItemPosition);

            return oldItem.minutes == newItem.minutes && oldItem.time.equals(newItem.time);
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            StopViewModel.StopItem oldItem = oldItems.get(oldItemPosition);
            StopViewModel.StopItem newItem = newItems.get(newItemPosition);

            return oldItem.id == newItem.id;
        }

        @Override
        public int getNewListSize() {
            return newItems.size();
        }

        @Override
        public int getOldListSize() {
            return oldItems.size();
        }
    }

    private static class RouteViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout badgeView;
        final TextView typeView;
        final TextView nameView;
        final TextView platesView;
        final LinearLayout infoLayout;
        final TextView noteView;
        final TextView startNameView;
        final View middleView;
        final TextView middleNameView;
        final TextView finishNameView;
        final LinearLayout priceBadge;
        final LinearLayout lowFloorBadge;
        final TextView priceView;
        final TextView estimateView;
        final TextView unitsView;
        final TextView timeView;

        RouteViewHolder(View view) {
            super(view);
            badgeView = view.findViewById(R.id.badge);
            typeView = view.findViewById(R.id.type);
            nameView = view.findViewById(R.id.name);
            platesView = view.findViewById(R.id.plates);
            infoLayout = view.findViewById(R.id.info);
            noteView = view.findViewById(R.id.note);
            startNameView = view.findViewById(R.id.start_name);
            middleView = view.findViewById(R.id.middle);
            middleNameView = view.findViewById(R.id.middle_name);
            finishNameView = view.findViewById(R.id.finish_name);
            priceBadge = view.findViewById(R.id.price_badge);
            lowFloorBadge = view.findViewById(R.id.low_floor_badge);
            priceView = view.findViewById(R.id.price);
            estimateView = view.findViewById(R.id.estimate);
            unitsView = view.findViewById(R.id.units);
            timeView = view.findViewById(R.id.time);
        }
    }
}
