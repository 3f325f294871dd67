/*
 * Splits whole seconds into minutes and a two-digit seconds field; minutes never roll over into
 * hours.
 */
package com.elravia.new_music_marwa_loud;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds.
 */
public class TimeFormatter {
	/**
	 * 0 gives "0:00", 75000 gives "1:15" and 3600000 gives "60:00".
	 */
	public static String format(long millis) {
		// Integer division drops leftover milliseconds, so 59999 gives 59 seconds and "0:59";
		// Locale.US keeps the digits ASCII.
		long seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
