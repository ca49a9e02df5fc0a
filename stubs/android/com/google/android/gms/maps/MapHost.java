// Part of the Google Maps SDK stand-in (no SDK counterpart): the plain view that stands for the
// map in SupportMapFragment and MapFragment, and the hand-over of its GoogleMap to getMapAsync.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

final class MapHost {

    /** The id of the map's own compass, which callers look up. */
    private static final int COMPASS_ID = 5;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private View view;
    private GoogleMap map;

    /** A new map for each view: a plain background with the controls layer holding the compass. */
    View createView(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xffe8e4da);
        RelativeLayout controls = new RelativeLayout(context);
        View compass = new View(context);
        compass.setId(COMPASS_ID);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        controls.addView(compass, new RelativeLayout.LayoutParams(size, size));
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> deliver());
        view = root;
        map = new GoogleMap(root);
        return root;
    }

    void destroyView() {
        view = null;
        map = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliver();
    }

    /** The callbacks run from the main looper once the map's view has been laid out. */
    private void deliver() {
        if (pending.isEmpty()) {
            return;
        }
        handler.post(() -> {
            // Unlike the SDK, which may call back before layout, this waits: callbacks queued with
            // no view or before layout stay pending until a later layout change posts again.
            if (map == null || !view.isLaidOut()) {
                return;
            }
            List<OnMapReadyCallback> ready = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : ready) {
                callback.onMapReady(map);
            }
        });
    }
}
