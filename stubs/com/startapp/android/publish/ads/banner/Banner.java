/*
 * Stand-in for the StartApp ad SDK's banner: a plain empty View. No ad network is reachable
 * here, so every load reports onFailedToReceiveAd.
 */
package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.view.View;

public class Banner extends View {
    private final BannerListener listener;

    public Banner(Context context, BannerListener listener) {
        super(context);
        this.listener = listener;
    }

    public void loadAd() {
        listener.onFailedToReceiveAd(this);
    }
}
