// Stand-in for an ad network's banner SDK (ads are not rebuilt): a plain grey "Ad" strip that
// "loads" on the next main-looper turn. setBlocked(true) makes every request fail with
// ERROR_NETWORK, as requests do when an ad blocker drops the ad host; tests use it to simulate one.
package com.adnetwork.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerView extends TextView {

    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_NO_FILL = 2;

    private static boolean blocked;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private BannerListener listener;
    private boolean destroyed;

    public BannerView(Context context, String placementId) {
        super(context);
        this.placementId = placementId;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        setVisibility(View.GONE);
    }

    public static void setBlocked(boolean value) {
        blocked = value;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            if (destroyed || listener == null) return;
            if (blocked) {
                listener.onError(this, ERROR_NETWORK);
            } else if (placementId == null || placementId.isEmpty()) {
                listener.onError(this, ERROR_NO_FILL);
            } else {
                setText("Ad");
                setVisibility(View.VISIBLE);
                listener.onLoaded(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        setVisibility(View.GONE);
    }
}
