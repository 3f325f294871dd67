package com.elravia.new_music_marwa_loud;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads no ad, so the screens' ad
 * container stays empty.
 */
public class AdManager {
	/**
	 * Would load an ad into the container; loads none.
	 */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/**
	 * Would restart the ads when a screen comes back; there are none.
	 */
	public static void refresh() {
	}
}
