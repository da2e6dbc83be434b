package com.mivorio.dev137436.app246761;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: there is no ad service here, so the ad slot stays empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	static void reset() {
	}
}
