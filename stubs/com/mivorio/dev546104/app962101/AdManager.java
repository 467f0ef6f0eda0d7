package com.mivorio.dev546104.app962101;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad, and leaves the ad
 * container empty and hidden.
 */
public class AdManager {

	public static void loadAd(Activity activity, LinearLayout container, AdOptions.Placement placement) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(android.view.View.GONE);
		}
	}

	/** A screen that comes back to the front; there is no ad to reload. */
	public static void onActivityRestart() {
	}
}
