/*
 * Sets up the host side of the screen tests under Robolectric. The constructor clears leftover
 * statics, makes every media report a 60 s length, maps every file descriptor to one name and
 * routes bindService for AudioService to the single `audio` instance. `run()` alternates between
 * idling the main looper and delivering each queued startService intent, recording it in
 * `started`. `await()` repeats `run()` while polling for work done on other threads. The static
 * helpers lay out a screen's list and read back what its views show, and `ManagedDialogs` sends
 * Activity's managed-dialog calls to Android's own implementation.
 */
package com.elravia.new_music_marwa_loud;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part under Robolectric, for the start command and the screen tests: it tells
 * ShadowMediaPlayer about the media, binds the screens to one AudioService, and runs the services
 * they start, as Android would.
 */
class Host {
	/**
	 * Every bind to AudioService is answered with this instance's binder (see the constructor), so
	 * tests can read playback state such as getCurrentPosition straight from it.
	 */
	final AudioService audio = Robolectric.setupService(AudioService.class);
	/** Every service intent the app started, in order. */
	final List<Intent> started = new ArrayList<>();

	Host() {
		// Runs first so receivers or descriptor names left by an earlier test cannot reach this
		// one.
		reset();
		// MediaInfo(60000, 0) gives every source a 60000 ms duration and no preparation delay,
		// which is why the screens show a total time of "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Every file descriptor is the media "fd", so a test can give an asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd");
		// bindService from any screen to AudioService then connects to the same `audio` object
		// that start() feeds start commands to.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
	}

	/** Drops what outlives a test in statics: the receivers screens left registered, the fd names. */
	static void reset() {
		// With the singleton cleared, the next getInstance builds a fresh manager, so the
		// receivers registered through the old one are dropped.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		DataSource.reset();
	}

	/** The stream server stand-in, started on its port; waits up to 2 min for the port to be free. */
	static StreamServerStub stream() throws IOException, InterruptedException {
		// `i` counts failed binds, so there are at most 121 attempts one second apart; the
		// BindException from the last one is rethrown.
		for (int i = 0; ; i++) {
			try {
				// The title passed here is what the track info test expects at the end of a live
				// stream's title.
				StreamServerStub stream = new StreamServerStub(StreamServerStub.PORT, 32, 128, "Marwa Loud - Live");
				stream.start();
				return stream;
			} catch (BindException e) {
				if (i == 120) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	/** Runs the main thread and the started services until neither has more to do. */
	void run() {
		Intent intent;
		// Idling can start services, and a started service can post main-thread work, so the loop
		// ends only after an idle that leaves no started service queued.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (intent != null) {
				started.add(intent);
				start(intent);
			}
		} while (intent != null);
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// AudioService intents go to the shared instance so playback stays on the bound
			// service; IntentService subclasses get a new instance that handles the intent at
			// once; other services are only recorded in `started`.
			Class<?> c = Class.forName(intent.getComponent().getClassName());
			if (c == AudioService.class) {
				audio.onStartCommand(intent, 0, 1);
			} else if (IntentService.class.isAssignableFrom(c)) {
				Robolectric.buildIntentService((Class<IntentService>) c, intent).create().handleIntent();
			}
		} catch (ClassNotFoundException e) {
			// An intent naming a class that cannot be loaded fails the test instead of being
			// skipped.
			throw new AssertionError(e);
		}
	}

	/** Runs until the condition holds, for work on other threads; fails after 10 s. */
	void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms, at most 1000 times (about 10 s plus the time spent in run()); run()
		// between checks delivers main-thread callbacks that background work has posted.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 1000) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			run();
		}
	}

	/** The screen's list laid out, so its rows exist. */
	static RecyclerView list(Activity screen) {
		// Measured and laid out at exactly 1080x1920 so RecyclerView binds holders for the rows
		// that fit; row() finds no holder for a position outside that area.
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list;
	}

	/**
	 * Lays the list out again on each call, then returns the item view bound at the adapter
	 * position.
	 */
	static View row(Activity screen, int position) {
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The texts a view shows, joined by blanks. */
	static String text(View view) {
		// A TextView counts only when VISIBLE; INVISIBLE or GONE text gives "".
		if (view instanceof TextView) {
			return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
		}
		StringBuilder s = new StringBuilder();
		// Walks children depth first and puts one blank only between non-empty texts, so children
		// "A", a hidden text and "B" give "A B"; a view that is neither a TextView nor a ViewGroup
		// gives "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String t = text(((ViewGroup) view).getChildAt(i));
			s.append(s.length() > 0 && !t.isEmpty() ? " " : "").append(t);
		}
		return s.toString();
	}

	/** The player as the controls show it: the track title, and Playing, Paused or Stopped. */
	static String player(Activity screen) {
		String title = text(screen.findViewById(R.id.track_title));
		// Visibility of the pause button alone decides Playing; otherwise an empty title or the
		// no_track text means Stopped and any other title Paused, e.g. "T | Paused".
		return title + " | " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Playing"
				: title.isEmpty() || title.equals(screen.getString(R.string.no_track)) ? "Stopped" : "Paused");
	}

	/**
	 * Robolectric's own managed dialogs prepare a dialog only when it is made and are not kept
	 * across recreation; this shadow gives the screens Android's.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * direct = true makes the reflector call Activity's real method instead of coming back
		 * into this shadow, which would recurse.
		 */
		@ForType(value = Activity.class, direct = true)
		interface Real {
			boolean showDialog(int id, Bundle args);

			void dismissDialog(int id);

			void removeDialog(int id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(Real.class, realActivity).showDialog(id, args);
		}

		@Implementation
		protected void showDialog(int id) {
			// Passes null args, as the single-argument form on Android does, so both forms reach
			// the same real code.
			showDialog(id, null);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Real.class, realActivity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Real.class, realActivity).removeDialog(id);
		}
	}
}
