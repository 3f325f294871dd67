/*
 * Every operation except the two cache-file calls is keyed by the remote uri string, the same key
 * AudioCacheMap uses for its entries.
 */
package com.elravia.new_music_marwa_loud;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

	/**
	 * Makes the named cache file the current one; the cache map in use is saved under its old name.
	 */
	void setCurrentAudioFile(String filename);

	/**
	 * Merges the named (shared) cache file into the current map once, then deletes that file.
	 */
	void checkSubscribedAudioFile(String filename);

	/**
	 * Starts downloading uri into the cache; with autoplay the intent is sent once it is cached.
	 */
	boolean download(String uri, boolean isRetry, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String uri);

	void cancel(String uri);

	/**
	 * Deletes the cached file of uri.
	 */
	boolean delete(String uri);

	/**
	 * CacheItem carries the state, fileName, downloaded, progress and position that
	 * AudioCacheSaver writes for each uri.
	 */
	CacheItem getStatus(String uri);

	boolean isDownloading(String uri);

	boolean isDownloaded(String uri);

	String getLocalPath(String uri);
}
