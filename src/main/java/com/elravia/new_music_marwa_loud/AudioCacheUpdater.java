/*
 * A map already registered with AudioCacheService is updated in place, so whoever holds it sees
 * the change. Otherwise the saved file is read, or a new map is started when no file exists. The
 * three setters then mark the entry, and AudioCacheSaver.write rewrites the whole file.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a file downloaded for a cache file other than the current one: KEY is
 * marked downloaded to PATH in the map registered under AUDIO_CACHE_FILENAME (or else the one saved
 * in that file), and the map is saved. It answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs before the action check, so every started request goes to the foreground, even
		// one that is then ignored.
		AudioCacheSaver.goForeground(this);
		if (!"com.elravia.new_music_marwa_loud.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Any other action is dropped without a broadcast.
			return;
		}
		String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.KEY");
		String reply = "com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
			}
			map.setDownloaded(key, true);
			map.setLocalPath(key, intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.PATH"));
			// setStatus also notifies the map's statusListener when one is attached.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException | JSONException e) {
			reply = "com.elravia.new_music_marwa_loud.AudioCacheUpdater.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
