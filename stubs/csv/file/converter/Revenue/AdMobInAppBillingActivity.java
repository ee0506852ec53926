/*
 * Stand-in for the AdMob in-app billing check, which needs a store that is not here. It answers
 * unpaid, so ads are shown; nothing in the app sets purchased.
 */
package csv.file.converter.Revenue;

import android.content.Context;

public class AdMobInAppBillingActivity {
    static boolean purchased = false;

    /**
     * True while the ad-free purchase has not been made.
     */
    public static boolean showAd(Context context) {
        return !purchased;
    }
}
