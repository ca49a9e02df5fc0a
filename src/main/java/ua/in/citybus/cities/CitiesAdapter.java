/*
 * Binds a list of City records into RecyclerView rows. Each row shows the city's name and region,
 * a logo loaded through Glide, one tinted icon per vehicle-type entry, and status badges taken
 * from the city's data state and the version stored in AppSettings. The adapter keeps the list it
 * was given, so the owner can change its contents in place and then call notifyDataSetChanged.
 * Taps on the row or on its status area are turned into adapter positions and passed to the
 * CityClickListener.
 */
package ua.in.citybus.cities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.City;
import ua.in.citybus.util.AppSettings;

class CitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so getItemCount and binding always read the current contents.
     */
    private final List<City> cities;
    private final CityClickListener clickListener;

    CitiesAdapter(List<City> cities, CityClickListener clickListener) {
        this.cities = cities;
        this.clickListener = clickListener;
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_cities_list_item, parent, false);
        final CityViewHolder holder = new CityViewHolder(view);
        // The whole row and the status frame share one listener; the receiver tells them apart by
        // the id of the view passed in.
        View.OnClickListener vcl = v -> handleItemClick(holder, v);
        holder.itemView.setOnClickListener(vcl);
        holder.status.setOnClickListener(vcl);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        CityViewHolder holder = (CityViewHolder) h;
        City city = getCity(position);
        holder.name.setText(city.getName());
        holder.region.setText(city.getRegion());
        // The placeholder shows until the logo arrives, and loading into a recycled ImageView
        // replaces the earlier request for it.
        Glide.with(holder.logo.getContext())
                .load(city.getLogoUrl())
                .placeholder(R.drawable.city_placeholder)
                .into(holder.logo);
        if (holder.vehicleTypes != null) {
            ArrayList<Integer> vt = city.getAvailabilities();
            // Child i shows entry i + 1 of getAvailabilities, and children past the end of the
            // list are hidden. Type 0 hides the icon, 3 tints it green, 2 orange, and any other
            // value gray. For example, [x, 2] makes child 0 orange and hides the rest.
            for (int i = 0; i < holder.vehicleTypes.getChildCount(); i++) {
                ImageView iv = (ImageView) holder.vehicleTypes.getChildAt(i);
                if (i < vt.size() - 1) {
                    int type = vt.get(i + 1);
                    iv.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
                    final int color = type == 3 ? R.color.green
                            : (type == 2 ? R.color.orange : R.color.gray_600);
                    iv.setColorFilter(androidx.core.content.ContextCompat.getColor(iv.getContext(), color));
                } else {
                    iv.setVisibility(View.GONE);
                }
            }
        }

        // The list uses isDataReady here, while the detail page uses isDbUpToDate.
        holder.statusOk.setVisibility(city.isDataReady() ? View.VISIBLE : View.INVISIBLE);

        // A stored version of 0 shows the info badge. A positive version whose data is not ready
        // shows the upgrade badge. INVISIBLE keeps the space the badges take up.
        long dbVersion = AppSettings.getDbCurrentVersion(city.getId());
        holder.statusInfo.setVisibility(dbVersion == 0 ? View.VISIBLE : View.INVISIBLE);
        holder.statusUpgrade.setVisibility(dbVersion > 0 && !city.isDataReady() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    private City getCity(int position) {
        return cities.get(position);
    }

    private void handleItemClick(CityViewHolder holder, View v) {
        // The position is NO_POSITION while the row is being removed or the data rebound, so such
        // taps are dropped.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition != RecyclerView.NO_POSITION) {
            clickListener.onCityClick(v, adapterPosition);
        }
    }

    /**
     * CitiesFragment.onCityClick implements this and uses the tapped view's id to decide whether
     * to download automatically.
     */
    public interface CityClickListener {
        void onCityClick(View v, int position);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding needs no further searches.
     * vehicleTypes is checked for null when binding.
     */
    private static class CityViewHolder extends RecyclerView.ViewHolder {

        final ImageView logo;
        final LinearLayout info;
        final TextView name;
        final TextView region;
        final LinearLayout vehicleTypes;
        final FrameLayout status;
        final ImageView statusOk;
        final ImageView statusInfo;
        final ImageView statusUpgrade;

        CityViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.logo);
            info = itemView.findViewById(R.id.info);
            name = itemView.findViewById(R.id.name);
            region = itemView.findViewById(R.id.region);
            vehicleTypes = itemView.findViewById(R.id.vehicle_types);
            status = itemView.findViewById(R.id.status);
            statusOk = itemView.findViewById(R.id.status_ok);
            statusInfo = itemView.findViewById(R.id.status_info);
            statusUpgrade = itemView.findViewById(R.id.status_upgrade);
        }
    }
}
