package csv.file.converter.Revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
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

    static ViewGroup adLayout(Class<? extends Activity> screen) throws Exception {
        File csv = write(storage("a.csv"), "a\n1\n");
        Activity activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("CSV_FILE", csv.getAbsolutePath())).setup().get();
        return activity.findViewById(R.id.ad_layout);
    }

    @After
    public void unpaid() {
        AdMobInAppBillingActivity.purchased = false;
        AmazonInAppBillingActivity.purchased = false;
    }

    @Test
    public void bothScreensShowABannerUnlessAdsWerePaidFor() throws Exception {
        assertTrue(adLayout(MainActivity.class).getChildAt(0) instanceof Banner);
        assertTrue(adLayout(CsvConversionsActivity.class).getChildAt(0) instanceof Banner);

        AdMobInAppBillingActivity.purchased = true;
        assertEquals(0, adLayout(MainActivity.class).getChildCount());
        AdMobInAppBillingActivity.purchased = false;
        AmazonInAppBillingActivity.purchased = true;
        assertEquals(0, adLayout(CsvConversionsActivity.class).getChildCount());
    }
}
