package com.elravia.new_music_marwa_loud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network test AudioCacheService makes before it downloads or deletes.
 */
public final class NetworkChecks {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
