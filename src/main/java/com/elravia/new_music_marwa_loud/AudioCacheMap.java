/*
 * Every setter goes through item, which creates an entry on first use. Every getter goes through
 * getItem, which falls back to CacheItem.empty() without adding one, so queries never grow the
 * map. Only setStatus notifies statusListener. Entries store a bare file name, which getLocalPath
 * joins to the shared static folderPath each time it is called.
 */
package com.elravia.new_music_marwa_loud;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by uri. Every cached file lies in one folder of the
 * app's storage, set by AudioCacheService when it is created.
 */
public class AudioCacheMap {

	/**
	 * Told the outcome of deleting a cached file.
	 */
	public interface CacheMapListener {
		void onFileDeleted(String fromUri, String filepath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	static String folderPath = "";

	/**
	 * ConcurrentHashMap rejects null keys, so every uri passed in must be non-null.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	public CacheMapListener listener;
	public StatusListener statusListener;

	public AudioCacheMap(CacheMapListener listener) {
		this.listener = listener;
	}

	/**
	 * The entry of uri, added when it has none.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public void setStatus(String uri, CacheItem.CacheState status) {
		item(uri).state = status;
		if (statusListener != null) {
			// The listener is told after the new state is stored, so getStatus already returns the
			// new value when it is called.
			statusListener.onStatusChanged(uri, status);
		}
	}

	public boolean isDownloading(String uri) {
		CacheItem.CacheState state = getStatus(uri);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}

	public boolean isDownloaded(String uri) {
		return getItem(uri).downloaded;
	}

	public void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public void setPosition(String uri, int position) {
		item(uri).position = position;
	}

	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * A path in the cache folder for uri: its hash, then its last path segment.
	 */
	public String createLocalPath(String uri) {
		return new File(folderPath, Integer.toHexString(uri.hashCode()) + "_" + uri.substring(uri.lastIndexOf('/') + 1)).getPath();
	}

	/**
	 * The full path of uri's file, or "" when it has none.
	 */
	public String getLocalPath(String uri) {
		String fileName = getItem(uri).fileName;
		return fileName.length() > 0 ? new File(folderPath, fileName).getPath() : "";
	}

	/**
	 * Only the file name is kept: the file lies in the cache folder.
	 */
	public void setLocalPath(String uri, String path) {
		// For "/some/dir/1a2b_song.mp3" only "1a2b_song.mp3" is stored, so getLocalPath always
		// rebuilds the path under the current folderPath.
		item(uri).fileName = new File(path).getName();
	}

	/**
	 * The entries of other replace those of this map for the same uri.
	 */
	public void merge(AudioCacheMap other) {
		// putAll copies references, so both maps then share the same CacheItem objects, and a
		// setter called on one changes the entry in the other.
		items.putAll(other.items);
	}
}
