/*
 * Shows a list of subscription offers in a RecyclerView. Each row has a colored badge, the period
 * in months with a plural unit label, the title, description, price and a subscribed marker.
 * Purchases are held in a map keyed by SKU string. The constructor fills that map and setPurchases
 * refills it and redraws every row, and onBindViewHolder checks each row's SKU against it. Clicks
 * are reported with the holder's current adapter position, so a recycled row reports the item it
 * shows now.
 */
package ua.in.citybus.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Locale;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.util.MapUtils;

/**
 * A row shows as subscribed only when some purchase's getSku() string equals that row's sku.getSku() string.
 */
public class SubscriptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<SkuDetails> skus;
    private final OnItemClickListener listener;
    /**
     * Only the presence of a key is read during binding; the Purchase values themselves are not
     * used.
     */
    private ArrayMap<String, Purchase> purchasesBySku;

    /**
     * Looks up the row's child views once, when the holder is created, so binding does not search
     * the layout again.
     */
    private static class SubscriptionViewHolder extends RecyclerView.ViewHolder {

        final ImageView badgeView;
        final TextView countView;
        final TextView unitsView;
        final TextView titleView;
        final TextView descriptionView;
        final TextView priceView;
        final TextView subscribedView;

        SubscriptionViewHolder(View parent) {
            super(parent);
            badgeView = parent.findViewById(R.id.badge);
            countView = parent.findViewById(R.id.count);
            unitsView = parent.findViewById(R.id.units);
            titleView = parent.findViewById(R.id.title);
            descriptionView = parent.findViewById(R.id.description);
            priceView = parent.findViewById(R.id.price);
            subscribedView = parent.findViewById(R.id.subscribed);
        }

    }

    /**
     * Receives the clicked row view and its adapter position, which indexes the skus list.
     */
    public interface OnItemClickListener {

        void onItemClick(View itemView, int position);
    }

    /**
     * The skus list is kept as given. Purchases are indexed by purchase.getSku(), so a later purchase
     * with the same key replaces an earlier one.
     */
    public SubscriptionsAdapter(List<SkuDetails> skus, List<Purchase> purchases, OnItemClickListener onItemClickListener) {
        this.skus = skus;
        listener = onItemClickListener;
        purchasesBySku = new ArrayMap<>(purchases.size());
        for (Purchase purchase : purchases) {
            purchasesBySku.put(purchase.getSku(), purchase);
        }
    }

    // Converts an ISO 8601 subscription period to a number of months.
    private int monthsFromPeriod(String period) {
        // The period must be non-null, because a switch on a null String throws
        // NullPointerException.
        switch (period) {
            case "P3M": {
                return 3;
            }
            case "P6M": {
                return 6;
            }
            case "P1Y": {
                return 12;
            }
            // Any other period, "P1M" included, counts as one month; "P2M" or "P1W" would also
            // show 1.
            default: {
                return 1;
            }
        }
    }

    private void onItemClick(SubscriptionViewHolder holder, View v) {
        // The position is NO_POSITION while the holder is detached or an update is pending, and
        // clicks then are dropped rather than passed to the listener.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onItemClick(v, position);
        }
    }

    @Override
    public int getItemCount() {
        return skus.size();
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscriptions_item, parent, false);
        final SubscriptionViewHolder holder = new SubscriptionViewHolder(parentView);

        // The listener is attached once per holder, and the position is resolved at click time,
        // not bind time.
        holder.itemView.setOnClickListener(v -> onItemClick(holder, v));

        return holder;
    }

    public void setPurchases(List<Purchase> purchases) {
        // Clearing first means a purchase missing from the new list no longer marks its row as
        // subscribed.
        purchasesBySku.clear();
        for (Purchase purchase : purchases) {
            purchasesBySku.put(purchase.getSku(), purchase);
        }

        // Every row is rebound because any row's subscribed marker may have changed.
        notifyDataSetChanged();
    }

    private SkuDetails getSku(int position) {
        return skus.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SubscriptionViewHolder h = (SubscriptionViewHolder) holder;

        SkuDetails sku = getSku(position);
        // The badge colors cycle through 12 entries: position 13 gives index 1 and the resource
        // name "markerColor1".
        int colorIndex = position % 12;
        // Locale.US keeps the digits ASCII, so the built name matches the resource name on every
        // device locale.
        int color = MapUtils.getResourceId(String.format(Locale.US, "markerColor%d", colorIndex), "color");
        h.badgeView.setColorFilter(ContextCompat.getColor(h.badgeView.getContext(), color));

        int months = monthsFromPeriod(sku.getSubscriptionPeriod());
        h.countView.setText(String.valueOf(months));
        // The plural form is chosen from the same month count that is shown in countView.
        h.unitsView.setText(h.unitsView.getContext().getResources().getQuantityString(R.plurals.subscription_months, months));
        // The greedy pattern removes everything from the first "(" to the last ")": "Plan (a) x
        // (b)" becomes "Plan ", keeping the trailing space.
        h.titleView.setText(sku.getTitle().replaceAll("\\(.*\\)", ""));
        h.descriptionView.setText(sku.getDescription());
        h.priceView.setText(sku.getPrice());

        // The match is an exact string comparison between the row's SKU and the purchase keys.
        boolean subscribed = purchasesBySku.containsKey(sku.getSku());
        h.subscribedView.setVisibility(subscribed ? View.VISIBLE : View.GONE);
    }
}
