/*
 * Sets up a banner ad and an exit interstitial ad, keeping both in the shared G state. initAds
 * enables the ad activity component, builds a banner sized to the screen and places it with a
 * status text in the main parent layout, then starts loading it. AdStatusListener writes load
 * failures into that text's hint. ExitListener waits for the interstitial to be closed, then shows
 * a toast and schedules the UI's teardown. initAds reads G.context, G.layoutInflater,
 * G.uiRelativeLayoutParent and G.textSizes, so these must be set first.
 */
package com.garvitra.sqliteeditor;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

final class AdManager {
	
	void initAds() {
		/* enable the ad activity component */
		{
			G.context.getPackageManager().setComponentEnabledSetting(new ComponentName(G.context.getPackageName(), "com.google.android.gms.ads.AdActivity"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
		}
		
		/* configure banner ad */
		{
			// Screens larger than normal get the fixed full banner; normal and smaller screens get
			// a full-width, auto-height banner.
			final AdSize adSize = G.screenSizeCategory > Configuration.SCREENLAYOUT_SIZE_NORMAL? AdSize.FULL_BANNER : new AdSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);
			G.adView = new AdView(G.context);
			G.adView.setAdSize(adSize);
			G.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			
			FrameLayout adLayout = (FrameLayout) G.layoutInflater.inflate(R.layout.ad, G.uiRelativeLayoutParent, false);
			// The layout's first child is taken to be the status text; the AdView added after it
			// is drawn above it in the FrameLayout.
			TextView tvAdStatus = (TextView) adLayout.getChildAt(0);
			
			tvAdStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, G.textSizes[1]);
			adLayout.addView(G.adView);
			
			/* show ad loading status */
			G.adView.setAdListener(new AdStatusListener(tvAdStatus));
			
			G.uiRelativeLayoutParent.addView(adLayout);
			// The hint is set before loading so it shows while the request is pending.
			tvAdStatus.setHint("fetching ad...");
			G.adView.loadAd(new AdRequest.Builder().build());
		}
		
		/* initialise ad shown when closing app */
		{
			G.interstitialAd = new InterstitialAd(G.context);
	        G.interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
	        
	        G.interstitialAd.loadAd(new AdRequest.Builder().build());
	        G.interstitialAd.setAdListener(new ExitListener());
		}
	}
	
	class AdStatusListener extends AdListener {
		private final TextView tvAdStatus;
		
		AdStatusListener(final TextView tvAdStatus) {
			this.tvAdStatus = tvAdStatus;
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			// Any code not listed here leaves the hint at "fetching ad...".
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				tvAdStatus.setHint("ERROR_CODE_INTERNAL_ERROR");
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				tvAdStatus.setHint("ERROR_CODE_INVALID_REQUEST");
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				tvAdStatus.setHint("ERROR_CODE_NETWORK_ERROR");
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				tvAdStatus.setHint("ERROR_CODE_NO_FILL");
				break;
			}
		}
	}
	
	class ExitListener extends AdListener {
		@Override
		public void onAdClosed() {
			G.toast("exiting");
			// The exit toast is shown before the delayed teardown.
			UI.destroyDelayed(1000);
		}
	}
}
