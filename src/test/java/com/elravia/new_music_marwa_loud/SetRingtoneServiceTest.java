/*
 * Robolectric tests that hand SetRingtoneService an AudioItem, a folder and a sound type as extras
 * keyed by NAME plus a suffix, and collect the action of every local broadcast named RINGTONE_SET
 * or ERROR into answers. Each test must call listen() before set(), because a broadcast sent
 * before the receiver is registered is never recorded. set() runs the service's work directly,
 * then idles the main looper so queued broadcasts reach answers before the assertions.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The extras and actions are matched by exact string, so this prefix must equal the service's
	 * own keys or nothing is read or caught.
	 */
	private static final String NAME = "com.elravia.new_music_marwa_loud.SetRingtoneService.";
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();

	private void set(AudioItem item, String folder, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class).putExtra(NAME + "AUDIO_ITEM", item)
				.putExtra(NAME + "AUDIO_FOLDER", folder).putExtra(NAME + "RINGTONE_TYPE", type);
		// onHandleIntent is called on the test thread, so the service's work is finished when this
		// line returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void listen() {
		IntentFilter filter = new IntentFilter(NAME + "RINGTONE_SET");
		filter.addAction(NAME + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { answers.add(i.getAction()); }
		}, filter);
	}

	/** Adds the asset t/tone.ogg to the app's assets, through an asset path the test writes. */
	private void addAsset() throws Exception {
		File apk = File.createTempFile("assets", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// Entries under assets/ are served by AssetManager without that prefix, so this is the
			// asset t/tone.ogg, the folder and name the test passes.
			zip.putNextEntry(new ZipEntry("assets/t/tone.ogg"));
			// Three bytes, so the stored copy can be checked by its length below.
			zip.write(new byte[] {1, 2, 3});
		}
		context.getAssets().addAssetPath(apk.getPath());
	}

	@Test
	public void anAssetBecomesTheDefaultSound() throws Exception {
		addAsset();
		listen();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// Index i pairs a sound type with the folder its copy should land in, e.g. i = 1 gives
		// TYPE_NOTIFICATION and DIRECTORY_NOTIFICATIONS.
		for (int i = 0; i < 3; i++) {
			set(new AudioItem("tone.ogg", "Tone", "", AudioItem.TrackType.ASSET), "t", types[i]);
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			try (InputStream in = context.getContentResolver().openInputStream(uri);
					Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
				// The 9-byte buffer has room for more, so a result of 3 shows that the file holds
				// just the asset's three bytes.
				assertEquals(3, in.read(new byte[9]));
				assertTrue(c.moveToFirst());
				assertEquals(dirs[i], c.getString(0));
			}
		}
		// Exactly one RINGTONE_SET per call, in order, and no ERROR.
		assertEquals(Arrays.asList(NAME + "RINGTONE_SET", NAME + "RINGTONE_SET", NAME + "RINGTONE_SET"), answers);
	}

	@Test
	public void aMissingFileGivesError() {
		// No asset is added here, so t/missing.ogg can't be opened and ERROR must be the only
		// broadcast.
		listen();
		set(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), "t", RingtoneManager.TYPE_RINGTONE);
		assertEquals(Arrays.asList(NAME + "ERROR"), answers);
	}
}
