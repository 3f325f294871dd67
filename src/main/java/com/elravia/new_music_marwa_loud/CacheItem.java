/*
 * A mutable record with public fields and no logic; empty() gives state NONE, an empty file name,
 * not downloaded, and zero progress and position.
 */
package com.elravia.new_music_marwa_loud;

/**
 * One uri's entry in the audio cache: its state, the name of its file in the cache folder, whether
 * that file is downloaded, the download progress and the playback position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STREAMING, PLAYING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean downloaded;
	public int progress;
	public int position;

	/**
	 * A new entry with nothing cached.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
