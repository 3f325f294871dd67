/*
 * Holds one parse of a stream server's status page in final fields, with one shared instance that
 * stands for a failed fetch.
 */
package com.elravia.new_music_marwa_loud;

/**
 * A live stream's figures, from its server's status page: status (not 0 when the stream is on
 * air), listeners connected now, unique listeners among them, the most listeners at once, the
 * most allowed, the bitrate in kbit/s, and the song playing.
 */
public class DownloadResult {
	/**
	 * Because the check is by reference, a page that really reads all zeros builds a new instance
	 * and still counts as a result, not an error.
	 */
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String songTitle;

	DownloadResult(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one result that stands for "no figures": the screens compare with it by reference.
	 */
	public static DownloadResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
