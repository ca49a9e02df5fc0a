/*
 * Stores a map zoom level. Clicking opens MapDialogFragment seeded with the current zoom, and the
 * zoom the user confirms there is persisted if the change listener accepts it. The initial value
 * is read from storage, defaulting to 16 when no Float default is given.
 */
package ua.in.citybus.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;

public class MapPreference extends Preference implements MapDialogFragment.MapZoomListener {

    private float zoom;

    public MapPreference(Context context) {
        super(context, null);

        setPersistent(true);
    }

    @Override
    protected void onClick() {
        Bundle args = new Bundle();
        // This key must match the one MapDialogFragment.onMapReady reads.
        args.putFloat("zoom", zoom);

        MapDialogFragment fragment = new MapDialogFragment();
        fragment.setListener(this);
        fragment.setArguments(args);
        // The cast requires the preference's context to be an Activity.
        fragment.show(((Activity) getContext()).getFragmentManager(), "map_preference_dialog");

        super.onClick();
    }

    @Override
    public void onZoomSelected(float zoom) {
        // The field takes the zoom as reported. The value offered to the listener and persisted is
        // raised to at least 14, so 13.2 is stored as 14.
        this.zoom = zoom;
        if (zoom < 14f) {
            zoom = 14f;
        }

        if (callChangeListener(zoom)) {
            persistFloat(zoom);
            notifyChanged();
        }
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        zoom = getPersistedFloat(defaultValue instanceof Float ? (float) defaultValue : 16f);
    }
}
