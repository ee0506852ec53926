/*
 * Places StartApp SDK ads in an activity: initialize starts the SDK, then builds a banner inside
 * the given layout and preloads one interstitial. Each of these steps first asks both billing
 * activities whether ads may be shown. setRevenue has to run before initialize, because the banner
 * step reads the revenue object's banner setting. Later, onShowInterstitial shows the preloaded
 * interstitial under the same checks, while the activity lifecycle callbacks do nothing.
 */
package csv.file.converter.Revenue;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/*
 * The StartApp adapter for ads.
 * It creates a banner ad and an interstitial ad.
 * The Activity lifecycle events are not used by this adapter.
 * */
	
public class StartApp implements Revenue.AdHandler
{
	/**
	 * Activity handed to the SDK, to both ad objects and to both billing checks.
	 */
	Activity 		context 		= null;
	/**
	 * Container for the banner; any views already in it are replaced when the banner is added.
	 */
	LinearLayout 	adLayout		= null;
	
	/**
	 * Supplies the banner strategy; it stays null until setRevenue runs.
	 */
	Revenue 			revenue 		= null;
	/**
	 * Set only when createInterstitialAds gets past its billing checks; displayInterstitial shows
	 * this same preloaded object.
	 */
	private StartAppAd 	interstitialAd 	= null;

	/*
	 * Constructor for the adapter object for StartApp ads.
	 * */
	public StartApp(Activity context, LinearLayout adLayout)
	{
		this.context 		= context;
		this.adLayout		= adLayout;
	}
	
	/*
	 * Utility function for initializing objects for ads.
	 * */
	public Revenue.AdHandler initialize()
	{
		// When the AdMob check says no ads, the SDK is never started and nothing is created, but
		// the handler is still returned so the caller gets a handler either way.
		if(!AdMobInAppBillingActivity.showAd(context))
		{
			return this;
		}

		/*
		 * Initialize the StartApp SDK.
		 * */
		StartAppSDK.init(context, "YOUR_STARTAPP_APP_ID", false);

		/*
		 * Create ads
		 * */
		createBannerAd();
		// Runs even when the banner step returned early, because each create method applies its
		// own checks.
		createInterstitialAds();

		/*
		 * Return the handler for further lifecycle events on the activity.
		 * */
		return this;
	}
	
	/*
	 * Set the revenue object of the app.
	 * This is done so that the status of the ads can be determined.
	 * */
	public void setRevenue(Revenue revenue)
	{
		this.revenue = revenue;
	}

	/*
	 * Utility for creating an ad banner object.
	 * */
	public void createBannerAd()
	{
		/*
        * Ad wont be shown based  upon ad strategy
        * */
		if(!revenue.getShowBannerAds())
		{
			// A banner strategy that is off skips only the banner; the interstitial is decided
			// separately.
			return;
		}

		/*
		 * Check to see if the user has purchased ad free version of the app.
		 * */
		boolean showAd = AdMobInAppBillingActivity.showAd(context);

		/*
		 * Check to see if the user has purchased ad free version of the app.
		 * */
		boolean showAmazonAd = AmazonInAppBillingActivity.showAd(context);

		// Both checks must return true; if either billing check says no, no banner is built.
		if(!showAd || !showAmazonAd)
			return;

		/*
		 * Create the banner and assign it to the banner view.
		 * Initialize the banner layout and add the banner on it.
		 * */
		Banner banner = new Banner(context, new BannerListener()
		{
			// Banner callbacks only log under the StartApp tag; a failed load is not retried.
			@Override
			public void onReceiveAd(View view)
			{

				Log.d("StartApp", "banner - onReceiveAd");
			}

			@Override
			public void onFailedToReceiveAd(View view)
			{
				Log.d("StartApp", "banner - onFailedToReceiveAd");
			}

			@Override
			public void onClick(View view)
			{
				Log.d("StartApp", "banner - onClick");
			}
		});

		// Clearing first leaves exactly one banner in the layout if createBannerAd runs more than
		// once.
		adLayout.removeAllViews();
		adLayout.addView(banner);

		/*
		 * Load the Ad Banner
		 * */
		banner.loadAd();
	}
	
	/*
	 * Utility function for creating the interstitial ad object and requesting it.
	 * */
	public void	createInterstitialAds()
	{
		/*
		 * Check to see if the user has purchased ad free version of the app.
		 * */
		boolean showAd = AdMobInAppBillingActivity.showAd(context);

		/*
		 * Check to see if the user has purchased ad free version of the app.
		 * */
		boolean showAmazonAd = AmazonInAppBillingActivity.showAd(context);

		// Same two-store rule as the banner: if either check is false, no interstitial object is
		// created or loaded.
		if(!showAd || !showAmazonAd)
			return;
		
		/*
		 * Create the interstitial ad object.
		 * */
		interstitialAd = new StartAppAd(context);

		/*
		 * Load the interstitial ad.
		 * */
		interstitialAd.loadAd(new AdEventListener()
		{
			// Interstitial callbacks only log; the ad is shown later on request, not when it
			// arrives.
			@Override
			public void onReceiveAd(Ad ad)
			{
				Log.d("StartApp", "interstitial - onReceiveAd");
			}

			@Override
			public void onFailedToReceiveAd(Ad ad)
			{
				Log.d("StartApp", "interstitial - onFailedToReceiveAd");
			}
		});
	}

	/*
	 * Utility function for displaying the interstitial ad.
	 * */
	public void	displayInterstitial()
	{
		/*
		 * Check to see if the user has purchased ad free version of the app.
		 * */
		boolean showAd = AdMobInAppBillingActivity.showAd(context);

		/*
		 * Check to see if the user has purchased ad free version of the app.
		 * */
		boolean showAmazonAd = AmazonInAppBillingActivity.showAd(context);

		// Rechecked at display time, so a billing state that changed after loading still stops the
		// ad.
		if(!showAd || !showAmazonAd)
			return;

		/*
		 * Display the ad.
		 * */
		interstitialAd.showAd();
	}

	@Override
	public void onShowInterstitial()
	{
		// AdHandler entry point for showing an interstitial; it delegates to displayInterstitial.
		displayInterstitial();
	}

	/**
	 * The lifecycle hooks below are empty, so the ads are never paused, resumed or released by
	 * this class.
	 */
	@Override
	public void onResume()
	{

	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onBackPressed()
	{

	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onStop()
	{

	}
	
	@Override
	public void onDestroy()
	{
		
	}
}
