/*
 * Requests are handled one at a time on the IntentService worker thread. Each one first goes to
 * the foreground, then looks the map up in AudioCacheService's registry and writes it as JSON with
 * write. The keys written match those AudioCacheLoader.read parses, so a saved map loads back
 * under the same name.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file of the app's
 * files and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// This runs before anything else, so even a request with no registered map still goes to
		// the foreground.
		goForeground(this);
		String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is the default and is replaced only after write returns, so a missing map and a
		// failed write both answer ERROR.
		String reply = "com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.ERROR";
		try {
			if (map != null) {
				write(this, filename, map);
				reply = "com.elravia.new_music_marwa_loud.AudioCacheSaver.broadcast.SAVED";
			}
		} catch (IOException | JSONException e) {
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/**
	 * Saves the map as a JSON object keyed by uri.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
			CacheItem item = entry.getValue();
			// These key names are the ones AudioCacheLoader.read looks up; renaming one here stops
			// saved files from loading.
			json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
					.put("downloaded", item.downloaded).put("progress", item.progress).put("position", item.position));
		}
		// MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
		// map.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Started through startForegroundService, the saver and the updater must go to the foreground;
	 * they use the cache service's channel and notification.
	 */
	static void goForeground(Service service) {
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}
}
