/*
 * main runs the single test with JUnitCore, prints the trace of each failure and exits with 0 on
 * success and 1 otherwise. The test resolves the requested launcher activity, then builds it
 * inside a try that keeps the stream server open for the whole run, and calls host.run() before
 * printing anything.
 */
package com.elravia.new_music_marwa_loud;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command: launches a screen under Robolectric through the manifest, as Android's
 * launcher would, with the stream server stand-in on its port, and prints the screen's title, its
 * rows and the player's state. The screen is Audio587324 unless -Dscreen names another.
 * mvn -q test-compile exec:java -Dexec.mainClass=com.elravia.new_music_marwa_loud.Start -Dexec.classpathScope=test [-Dscreen=Audio5873NN]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String name = System.getProperty("screen", "Audio587324");
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		String screen = null;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			// Matching on "." plus the name keeps Audio5873 from matching Audio587324; if several
			// activities match, the last one listed wins.
			if (info.activityInfo.name.endsWith("." + name)) {
				screen = info.activityInfo.name;
			}
		}
		if (screen == null) {
			throw new IllegalArgumentException("The manifest names no launcher screen " + name);
		}
		// The server is closed when the block ends, even if building the screen throws.
		try (StreamServerStub stream = Host.stream()) {
			Host host = new Host();
			// setClassName points the launch intent at the chosen activity, so the activity gets
			// the same intent the launcher would send.
			Activity a = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class),
					launch.setClassName(app, screen)).setup().get();
			host.run();
			System.out.println(a.getTitle());
			// Rows are printed numbered from 1, while row() takes the 0-based index.
			for (int i = 0; i < Host.list(a).getAdapter().getItemCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + Host.text(Host.row(a, i)));
			}
			System.out.println("Player: " + host.audio.getPlayState() + "; controls: " + Host.player(a));
		}
	}
}
