/*
 * Opens the file list screen and the conversion screen, each with a CSV path in its intent, and
 * checks that each one's ad_layout holds a Banner which, laid out at 320×470 pixels, still leaves
 * the list some height. It then sets the static purchased flags to check that no banner view is
 * added once ads are paid for.
 */
package csv.file.converter.Revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.android.publish.ads.banner.Banner;

import csv.file.converter.AppCase;
import csv.file.converter.CsvConversionsActivity;
import csv.file.converter.MainActivity;
import csv.file.converter.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdsTest extends AppCase {

    /**
     * Each call writes a.csv and passes its absolute path as the CSV_FILE extra, so either screen
     * can be built the same way.
     */
    static ViewGroup adLayout(Class<? extends Activity> screen) throws Exception {
        File csv = write(storage("a.csv"), "a\n1\n");
        Activity activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("CSV_FILE", csv.getAbsolutePath())).setup().get();
        return activity.findViewById(R.id.ad_layout);
    }

    static void assertListShowsAboveTheBanner(ViewGroup ads, int list) {
        View screen = ads.getRootView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 320, 470);
        assertTrue(ads.getChildAt(0).getHeight() > 0);
        assertTrue(screen.findViewById(list).getHeight() > 0);
    }

    @After
    public void unpaid() {
        AdMobInAppBillingActivity.purchased = false;
        AmazonInAppBillingActivity.purchased = false;
    }

    @Test
    public void bothScreensShowABannerUnlessAdsWerePaidFor() throws Exception {
        ViewGroup mainAds = adLayout(MainActivity.class);
        ViewGroup conversionAds = adLayout(CsvConversionsActivity.class);
        assertTrue(mainAds.getChildAt(0) instanceof Banner);
        assertTrue(conversionAds.getChildAt(0) instanceof Banner);
        assertListShowsAboveTheBanner(mainAds, R.id.file_list);
        assertListShowsAboveTheBanner(conversionAds, R.id.conversion_list);

        // Each screen is checked under a different flag, with the other left false.
        AdMobInAppBillingActivity.purchased = true;
        assertEquals(0, adLayout(MainActivity.class).getChildCount());
        AdMobInAppBillingActivity.purchased = false;
        AmazonInAppBillingActivity.purchased = true;
        assertEquals(0, adLayout(CsvConversionsActivity.class).getChildCount());
    }
}
