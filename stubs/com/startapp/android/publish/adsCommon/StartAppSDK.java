/*
 * Stand-in for the StartApp ad SDK's start call; there is no ad network to start here.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String app_id, boolean return_ads_enabled) {
    }
}
