/*
 * Binds routes to selectable rows in a RecyclerView. Each row shows the route name, a condensed
 * description, a status note, a live vehicle count or tracking icon, and a checkbox showing
 * whether the route id is in selectedIds. Row clicks are passed to the listener with the adapter
 * position; the adapter never changes the selection itself. The caller swaps the id list through
 * setSelectedIds and refreshes the rows.
 */
package ua.in.citybus.routes;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.MapUtils;

class RouteSelectAdapter extends RecyclerView.Adapter<RouteSelectAdapter.RouteViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class RouteViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final TextView nameView;
        final TextView descriptionView;
        final ImageView iconView;
        final CheckBox checkBox;
        final TextView noteView;
        final TextView countView;

        RouteViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = view.findViewById(R.id.routes_select_name);
            descriptionView = view.findViewById(R.id.routes_select_description);
            iconView = view.findViewById(R.id.routes_select_tracking);
            checkBox = view.findViewById(R.id.routes_select_checkbox);
            noteView = view.findViewById(R.id.routes_select_note);
            countView = view.findViewById(R.id.routes_select_count);
        }
    }

    /**
     * The routes list is held by reference and only read here; getItemCount and binding follow its
     * current contents.
     */
    private final List<Route> routes;
    private List<Long> selectedIds;
    private final OnItemClickListener listener;

    RouteSelectAdapter(List<Route> routes, List<Long> selectedIds, OnItemClickListener listener) {
        this.routes = routes;
        this.selectedIds = selectedIds;
        this.listener = listener;
    }

    private Route getRoute(int position) {
        return routes.get(position);
    }

    private void onItemClick(RouteViewHolder holder, View view) {
        // The position is NO_POSITION while an item is being removed or laid out again; clicks at
        // that moment are dropped.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
            listener.onItemClick(view, adapterPosition);
        }
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        Route route = getRoute(position);

        // Shorter names get larger text: "7" gets 20dp, a four-character name gets 18dp, and five
        // or more characters get 16dp.
        int textSize = route.getName().length() > 4 ? 16 : route.getName().length() > 3 ? 18 : 20;
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        holder.nameView.setText(route.getName());

        // Splits the description on hyphens surrounded by whitespace. For example, "A - B - C - D"
        // becomes "A", then "B, C", then "D", one per line. Two parts become two lines and one
        // part stays as it is.
        String[] items = route.getDescription().split("\\s-\\s");
        String description;
        if (items.length > 2) {
            String[] stops = Arrays.asList(items).subList(1, items.length - 1).toArray(new String[items.length - 2]);
            description = TextUtils.concat(items[0], "<br>", TextUtils.join(", ", stops), "<br>", items[items.length - 1]).toString();
        } else {
            description = TextUtils.join("<br>", items);
        }
        // fromHtml turns the inserted <br> tags into line breaks.
        holder.descriptionView.setText(MapUtils.fromHtml(description));

        // Inactive routes are drawn partly transparent.
        holder.itemView.setAlpha(route.isInactive() ? 0.75f : 1);

        // The disabled notice takes priority over any route note.
        if (route.isInactive()) {
            holder.noteView.setText(R.string.routes_disabled);
            holder.noteView.setVisibility(View.VISIBLE);
        } else if (route.getNote() != null && route.getNote().length() > 0) {
            holder.noteView.setText(MapUtils.fromHtml(route.getNote()));
            holder.noteView.setVisibility(View.VISIBLE);
        } else {
            holder.noteView.setVisibility(View.GONE);
        }

        // The tracking icon has three states. With a positive count it is "on" and the count is
        // shown. With no count it is plain if the route has a nonzero tracker id. Otherwise it is
        // "off".
        @DrawableRes int res = R.drawable.ic_location_off;

        if (route.getCount() > 0) {
            holder.countView.setText(String.valueOf(route.getCount()));
            holder.countView.setVisibility(View.VISIBLE);
            res = R.drawable.ic_location_on;
        } else {
            // INVISIBLE rather than GONE keeps the row layout steady when the count disappears.
            holder.countView.setVisibility(View.INVISIBLE);
            if (route.getTrackerId() != 0) {
                res = R.drawable.ic_location;
            }
        }

        holder.iconView.setImageResource(res);

        holder.checkBox.setChecked(selectedIds.contains(route.getId()));
    }

    @Override
    public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_routes_select_item, parent, false);
        RouteViewHolder holder = new RouteViewHolder(view);
        // The listener is attached once per holder and reads the position at click time, so
        // recycled holders report their current row.
        view.setOnClickListener(v -> onItemClick(holder, v));
        return holder;
    }

    /**
     * Only swaps the reference and does not notify, so the caller must trigger a rebind for the
     * checkboxes to update.
     */
    void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }
}
