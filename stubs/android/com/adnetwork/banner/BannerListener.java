// Stand-in for an ad network's banner SDK (see BannerView): the load callbacks.
package com.adnetwork.banner;

public interface BannerListener {

    void onLoaded(BannerView banner);

    void onError(BannerView banner, int errorCode);
}
