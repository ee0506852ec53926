package csv.file.converter.Revenue;

/**
 * The app's ad settings, and the calls an ad network adapter takes from an activity.
 */
public class Revenue {

    /**
     * Whether banners are placed at all; the billing checks decide after this.
     */
    boolean show_banner_ads = true;

    public boolean getShowBannerAds() {
        return show_banner_ads;
    }

    public interface AdHandler {
        void onShowInterstitial();

        void onResume();

        void onStart();

        void onBackPressed();

        void onPause();

        void onStop();

        void onDestroy();
    }
}
