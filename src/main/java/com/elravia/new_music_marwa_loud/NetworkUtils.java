/*
 * Two static checks that keep no state: one reads the external storage state, the other walks the
 * network interfaces.
 */
package com.elravia.new_music_marwa_loud;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Whether cached files can be used and whether downloads can go ahead.
 */
public class NetworkUtils {
	/**
	 * Whether the external storage that holds cached files is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Any interface that is up and not loopback counts, so a network without internet
				// access still gives true.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// No interface can be read: not connected.
		}
		return false;
	}
}
