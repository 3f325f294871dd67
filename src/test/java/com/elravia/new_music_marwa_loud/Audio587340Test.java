package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio587340 records a live stream whose status page can't be had, so that it is not asked again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Audio587340Test {
	@Test
	public void aStreamWithoutStatusPageIsRecorded() throws Exception {
		Host host = new Host();
		Audio587340 a = Robolectric.buildActivity(Audio587340.class).setup().get();
		host.run();
		a.pendingTrackItem = new AudioItem("http://127.0.0.1:9/", "Off air", "", AudioItem.TrackType.STREAM);
		a.showDialog(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		host.await(() -> ShadowDialog.getLatestDialog() != progress);
		assertEquals("http://127.0.0.1:9/", a.lastBadHtml);
	}
}
