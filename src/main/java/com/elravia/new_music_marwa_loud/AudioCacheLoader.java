/*
 * Requests are handled one at a time on the IntentService worker thread. onHandleIntent reads
 * FILENAME, parses the file with read, registers the result and broadcasts the reply locally.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache map file named by FILENAME from the app's files, registers the map with
 * AudioCacheService.putCacheMap under that name and answers LOADED, FILE_NOT_FOUND or ERROR with
 * the request's extras.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.elravia.new_music_marwa_loud.extra.FILENAME");
		// LOADED is the default reply; it stays only when read and putCacheMap both return
		// normally.
		String reply = "com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			reply = "com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			reply = "com.elravia.new_music_marwa_loud.AudioCacheLoader.broadcast.ERROR";
		}
		// putExtras copies the request's extras, FILENAME among them, so a receiver can tell which
		// file the reply is about. A receiver's filter must list CATEGORY_DEFAULT to match this
		// intent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(reply).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}

	/**
	 * The map that AudioCacheSaver.write saved in the file.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		// The whole file goes into one array sized by its length.
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		}
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
			String uri = uris.next();
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = new CacheItem();
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			// getString, getBoolean and getInt throw JSONException when a key is missing, which
			// onHandleIntent turns into ERROR.
			item.fileName = o.getString("fileName");
			item.downloaded = o.getBoolean("downloaded");
			item.progress = o.getInt("progress");
			item.position = o.getInt("position");
			map.items.put(uri, item);
		}
		return map;
	}
}
