/*
 * Customises the map-utils cluster renderer for stops. The three marker icons are built once from
 * drawables. Each single stop's marker options get the right icon and the stop name before the
 * marker is added. The selected icon is only handed out, for the caller to put on its own marker.
 */
package ua.in.citybus.fragments;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import ua.in.citybus.mariupol.R;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.MapUtils;

/**
 * Renders the stops of StopsMapFragment's ClusterManager: a favourite stop gets the favourite
 * icon and any other stop the plain one; groups of at least the minimum cluster size are drawn as
 * clusters. Also holds the icon of the selected stop's marker.
 */
public class StopClusterRenderer extends DefaultClusterRenderer<StopClusterRenderer.StopItem> {
    private final BitmapDescriptor stopIcon;
    private final BitmapDescriptor favouriteIcon;
    private final BitmapDescriptor selectedIcon;

    public StopClusterRenderer(Context context, GoogleMap map, ClusterManager<StopItem> clusterManager) {
        super(context, map, clusterManager);
        // Sizes in sizeDp: the plain icon is the smallest, then the favourite, then the selected.
        stopIcon = createIcon(context, R.drawable.ic_marker_stop, 12);
        favouriteIcon = createIcon(context, R.drawable.ic_marker_stop_fav, 18);
        selectedIcon = createIcon(context, R.drawable.ic_marker_stop_selected, 24);
    }

    /**
     * Converts the drawable to a square BitmapDescriptor through MapUtils, using the same value
     * for width and height.
     */
    private static BitmapDescriptor createIcon(Context context, int drawableResId, int sizeDp) {
        return MapUtils.toBitmapDescriptor(ContextCompat.getDrawable(context, drawableResId), sizeDp, sizeDp);
    }

    public BitmapDescriptor getSelectedIcon() {
        return selectedIcon;
    }

    @Override
    protected void onBeforeClusterItemRendered(StopItem item, MarkerOptions markerOptions) {
        // isFavourite is read only when the marker is rendered, so a change shows once the item is
        // rendered again. Anchor 0.5, 0.5 centres the icon on the stop's position instead of using
        // the default bottom-centre pin anchor.
        markerOptions.icon(item.getStop().isFavourite() ? favouriteIcon : stopIcon)
                .anchor(0.5f, 0.5f)
                .title(item.getTitle());
    }

    /**
     * One stop on the map.
     */
    public static class StopItem implements ClusterItem {
        /**
         * Keeps the Stop itself so the renderer can read its favourite flag; position and title
         * are passed straight through from it.
         */
        private final Stop stop;

        public StopItem(Stop stop) {
            this.stop = stop;
        }

        public Stop getStop() {
            return stop;
        }

        @Override
        public LatLng getPosition() {
            return stop.getPosition();
        }

        @Override
        public String getTitle() {
            return stop.getName();
        }

        @Override
        public String getSnippet() {
            // No snippet, so the marker's info window shows only the stop name.
            return null;
        }
    }
}
