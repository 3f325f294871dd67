/*
 * Checks that AssetMetadataTask reads tags from the exact byte range an AssetFileDescriptor names,
 * with Robolectric's shadow retriever answering the tags registered for that range.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetMetadataTaskTest {
	@Test
	public void readsTheAssetsTags() throws Exception {
		File f = File.createTempFile("track", ".ogg");
		Files.write(f.toPath(), new byte[100]);
		// The descriptor covers bytes 10 to 59 of a 100-byte temp file.
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 10, 50);
		// Tags are keyed by descriptor, offset and length, so they are found only if the task
		// passes the descriptor's start offset and length to the retriever.
		DataSource ds = DataSource.toDataSource(afd.getFileDescriptor(), 10, 50);
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Marwa Loud");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loud");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		TrackInfo[] got = new TrackInfo[1];
		// get() waits for the background read; the listener runs afterwards from onPostExecute on
		// the main looper.
		new AssetMetadataTask(info -> got[0] = info).execute(afd).get();
		// Idling the paused main looper delivers onPostExecute, so got[0] is set before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Marwa Loud", got[0].artist);
		assertEquals("Loud", got[0].album);
		assertEquals("2018", got[0].year);
	}
}
