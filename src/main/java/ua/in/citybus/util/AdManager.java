/*
 * start adds one BannerView to ad_container, registers this object as its listener and loads it.
 * The callbacks then keep adBlocked up to date. destroy releases and detaches the banner and may
 * be called more than once.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.adnetwork.banner.BannerListener;
import com.adnetwork.banner.BannerView;

import ua.in.citybus.MainActivity;
import ua.in.citybus.mariupol.R;

/**
 * Shows the bottom banner in MainActivity's ad_container. A banner request that fails with a
 * network error while the device is online counts as blocked by an ad blocker; each change of that
 * state goes to MainActivity.onAdBlockChanged.
 */
public class AdManager implements BannerListener {

    private final MainActivity activity;
    private BannerView banner;
    private boolean adBlocked = false;

    public AdManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Loads the banner for the remote config's placement. subscriptionsEnabled is the caller's
     * remote config flag; no purchase rule is applied to the banner here.
     */
    public void start(boolean subscriptionsEnabled) {
        ViewGroup container = activity.findViewById(R.id.ad_container);
        banner = new BannerView(activity, AppConfig.getFanBannerId());
        banner.setListener(this);
        container.addView(banner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        banner.load();
    }

    public void destroy() {
        if (banner != null) {
            banner.destroy();
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            // Clearing the field makes a second destroy call do nothing.
            banner = null;
        }
    }

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private void setAdBlocked(boolean blocked) {
        // Only changes reach the activity, so repeated errors of the same kind notify it once.
        if (blocked != adBlocked) {
            adBlocked = blocked;
            activity.onAdBlockChanged(blocked);
        }
    }

    @Override
    public void onLoaded(BannerView banner) {
        setAdBlocked(false);
    }

    @Override
    public void onError(BannerView banner, int errorCode) {
        // Any other failure, or a network failure while offline, counts as not blocked, so
        // adBlocked can turn false again.
        setAdBlocked(errorCode == BannerView.ERROR_NETWORK && isOnline());
    }
}
