/*
 * Stand-in for the StartApp ad SDK's banner: a plain empty View, one banner strip high (50dp).
 * No ad network is reachable here, so every load reports onFailedToReceiveAd.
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

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
    }

    public void loadAd() {
        listener.onFailedToReceiveAd(this);
    }
}
