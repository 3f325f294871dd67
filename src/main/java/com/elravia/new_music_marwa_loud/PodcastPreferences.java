/*
 * Reads the player type from the app's default shared preferences, where it is kept as the enum
 * constant's name.
 */
package com.elravia.new_music_marwa_loud;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored podcast settings.
 */
public class PodcastPreferences {
	private static final String KEY_PLAYER_TYPE = "com.elravia.new_music_marwa_loud.PLAYER_TYPE";

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		// A stored string that names no PlayerType constant makes valueOf throw
		// IllegalArgumentException instead of falling back to STREAM.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
