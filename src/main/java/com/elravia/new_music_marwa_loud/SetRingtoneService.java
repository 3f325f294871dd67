/*
 * Handles each request on the IntentService worker thread. It reads the extras, picks the shared
 * folder from the type, opens the source stream, copies it into a new media store entry and then
 * sets that entry as the system default. On API 29 and later the entry is made through
 * RELATIVE_PATH; before that, through a file path in DATA. The answer starts as ERROR and becomes
 * RINGTONE_SET only after the default is set.
 */
package com.elravia.new_music_marwa_loud;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type (ringtone, notification or alarm).
 * The track (AUDIO_ITEM: an asset under the playlist's AUDIO_FOLDER, or a remote file read from
 * its uri) is copied into the shared folder for that type and added to the media store, and its
 * media store uri becomes the default for RINGTONE_TYPE. The service answers RINGTONE_SET, or
 * ERROR when the track can't be copied or added, by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String NAME = "com.elravia.new_music_marwa_loud.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// ALARM and NOTIFICATION get their own folders; every other type, including the
		// TYPE_RINGTONE default for a missing extra, goes to the ringtones folder.
		final String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		// The file name is the uri's last path segment, so an asset path audio/b.mp3 becomes
		// b.mp3.
		final String name = new File(item.uri).getName();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Only the flag for the chosen type is true; a type other than these three leaves all
		// three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		String answer = "ERROR";
		// Assets are opened under the folder when one is given, so folder audio and uri b.mp3 open
		// audio/b.mp3; other items are read from their uri as a URL.
		try (InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
				: new URL(item.uri).openStream()) {
			final Uri uri;
			final OutputStream out;
			if (Build.VERSION.SDK_INT >= 29) {
				// The media store makes the file in the shared folder.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				final File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				// mkdirs creates the public folder when the device lacks it; without it,
				// FileOutputStream would fail for the missing directory.
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getPath());
				out = new FileOutputStream(file);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			// The output is closed before the default is set, so the copy is complete by the time
			// the ringtone points at it.
			try (OutputStream o = out) {
				final byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buffer)) > 0; ) {
					o.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			answer = "RINGTONE_SET";
		} catch (IOException e) {
			// The track could not be read or copied.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NAME + answer));
	}
}
