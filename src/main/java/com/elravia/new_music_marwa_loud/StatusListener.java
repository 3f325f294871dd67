/*
 * A cache reports each entry's new state, keyed by the entry's uri.
 */
package com.elravia.new_music_marwa_loud;

/**
 * Told each time the state of a cache entry is set.
 */
public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.CacheState status);
}
