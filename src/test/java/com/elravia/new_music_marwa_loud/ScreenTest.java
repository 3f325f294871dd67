/*
 * Runs every test once for each screen activity, opening it through Robolectric and driving it
 * with clicks, options and context menus, dialogs and launch intents. Host runs the main thread
 * and the services the screen starts. Results are read from what the views show (Host.text,
 * Host.player), from the intents Host recorded, and from shared preferences, dialogs and toasts. A
 * new Host is built for each test instance, and its constructor clears statics and binds
 * AudioService. Host.reset also runs after each test, and ManagedDialogs is installed as
 * Activity's shadow so managed dialogs outlive recreation.
 */
package com.elravia.new_music_marwa_loud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Each screen's jobs, driven as a user would, through its views, menus and launch intent. A new
 * screen joins by being added to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class ScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audio587324.class},
				{Audio587326.class},
				{Audio587327.class},
				{Audio587328.class},
				{Audio587329.class},
				{Audio587330.class},
				{Audio587331.class},
				{Audio587334.class},
				{Audio587335.class},
				{Audio587336.class},
				{Audio587337.class},
				{Audio587338.class},
				{Audio587339.class},
				{Audio587340.class},
				{Audio587341.class},
				{Audio587342.class},
				{Audio587343.class},
				{Audio587344.class},
		});
	}

	private final Class<? extends Activity> screen;
	/**
	 * Built per test, so `started` begins empty and `audio` is a new service.
	 */
	private final Host host = new Host();
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;

	public ScreenTest(Class<? extends Activity> screen) {
		this.screen = screen;
	}

	@After
	public void reset() {
		Host.reset();
	}

	private Activity open(Intent intent) {
		// setup() takes the screen through create, start, resume and visible; host.run() then lets
		// the services it started, such as the playlist managers, finish before rows are read.
		controller = Robolectric.buildActivity(screen, intent).setup();
		host.run();
		return controller.get();
	}

	private Activity open() {
		return open(new Intent(app, screen));
	}

	/** The screen's track array, e.g. "titles". */
	private String[] array(String name) {
		return app.getResources().getStringArray(id(name));
	}

	private int id(String array) {
		// E.g. Audio587324 and "titles" give the array resource "Audio587324_track_titles".
		return app.getResources().getIdentifier(screen.getSimpleName() + "_track_" + array, "array", app.getPackageName());
	}

	private String title(int track) {
		return array("titles")[track];
	}

	/** The first track of the type. */
	private int track(AudioItem.TrackType type) {
		// Index of the first track whose type string maps to `type`, or -1 if none does.
		return Arrays.stream(array("types")).map(AudioItem.TrackType::of).collect(Collectors.toList()).indexOf(type);
	}

	/** Chooses the entry from the track's context menu. */
	private void choose(Activity a, int track, int entry) {
		// Builds the row's context menu as a long press would, then selects every item whose title
		// equals the entry's string.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		Host.row(a, track).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(a.getString(entry))) {
				a.onContextItemSelected(item);
			}
		}
		host.run();
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		host.run();
	}

	private void select(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		host.run();
	}

	private String rows(Activity a) {
		// The row titles in adapter order, joined by ", "; every row must fit in Host.list's 1920
		// px layout.
		return IntStream.range(0, Host.list(a).getAdapter().getItemCount())
				.mapToObj(i -> Host.text(Host.row(a, i).findViewById(R.id.row_title))).collect(Collectors.joining(", "));
	}

	private String managerActions(int from) {
		// Only playlist manager actions started since index `from`, each cut to its last dotted
		// part, e.g. "...PlaylistManager.action.LOAD" gives "LOAD"; intents without an action are
		// skipped.
		return host.started.subList(from, host.started.size()).stream().map(Intent::getAction)
				.filter(a -> a != null && a.contains("PlaylistManager.action."))
				.map(a -> a.substring(a.lastIndexOf('.') + 1)).collect(Collectors.joining(" "));
	}

	/** The track info dialog, once it shows. */
	private Dialog info() throws InterruptedException {
		// The dialog can appear after work on another thread, so this polls instead of reading it
		// at once.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void ok(Dialog d) {
		((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.run();
	}

	/** The dialog's sections that show. */
	private static String sections(Dialog d) {
		// Entry names of the visible sections in this fixed order, e.g. "shoutcast_text
		// description_text".
		return Arrays.stream(new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
				.filter(id -> d.findViewById(id).getVisibility() == View.VISIBLE)
				.mapToObj(id -> d.getContext().getResources().getResourceEntryName(id)).collect(Collectors.joining(" "));
	}

	/** The tags the host knows for every asset. */
	private static void tagTheAssets() {
		// All keyed to "fd", the name Host gives every file descriptor, so every asset reports
		// these tags.
		ShadowMediaMetadataRetriever.addMetadata("fd", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Marwa Loud");
		ShadowMediaMetadataRetriever.addMetadata("fd", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loud");
		ShadowMediaMetadataRetriever.addMetadata("fd", MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
	}

	private static Object shown(ImageView indicator) {
		// The color filter and the drawable's resource together stand for what the indicator
		// shows, compared as a list.
		return Arrays.asList(indicator.getColorFilter(), shadowOf(indicator.getDrawable()).getCreatedFromResId());
	}

	/** The user's answer on the system's write-settings screen. */
	private static void writeSettings(Activity a, int mode) {
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), mode);
	}

	private static String pref(Activity a, String key) {
		// Where the screens keep the shuffle and repeat modes, under PLAYLIST_MODE and
		// REPEAT_MODE.
		return a.getSharedPreferences("com.elravia.new_music_marwa_loud.AudioActivity", Activity.MODE_PRIVATE).getString(key, null);
	}

	@Test
	public void openingListsTheTracksExpandedAndSavedThenLoaded() {
		String titles = String.join(", ", array("titles"));
		// Decides whether the first open starts EXPAND after LOAD; a screen that needs no
		// expanding starts no manager action at all.
		boolean expandable = Playlist.isExpandable(app, id("types"), id("files"));
		Activity a = open();
		assertEquals(titles, rows(a));
		assertEquals(expandable ? "LOAD EXPAND" : "", managerActions(0));
		// Full teardown plus run() lets the work the closing screen starts finish before the
		// reopen is counted from `from`.
		controller.pause().stop().destroy();
		host.run();
		int from = host.started.size();
		assertEquals(titles, rows(open()));
		// A SAVE on reopen is dropped from the comparison, so only one LOAD, from the file the
		// first open saved, is required.
		assertEquals(expandable ? "LOAD" : "", managerActions(from).replace(" SAVE", ""));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollow() {
		Activity a = open();
		Host.row(a, 0).performClick();
		host.run();
		assertEquals(title(0) + " | Playing", Host.player(a));
		// The row shows its title followed by the Playing label.
		assertEquals(title(0) + " Playing", Host.text(Host.row(a, 0)));
		click(a, R.id.pause);
		assertEquals(title(0) + " | Paused", Host.player(a));
		click(a, R.id.next);
		assertEquals(title(1) + " | Playing", Host.player(a));
		click(a, R.id.prev);
		assertEquals(title(0) + " | Playing", Host.player(a));
		SeekBar seekBar = a.findViewById(R.id.seekbar);
		// Acts as a user drag to 5000 ms; with Host's 60000 ms media the times read "0:05" and
		// "1:00".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		host.run();
		assertEquals(5000, host.audio.getCurrentPosition());
		assertEquals("0:05 1:00", Host.text(a.findViewById(R.id.time_current)) + " " + Host.text(a.findViewById(R.id.time_total)));
		select(a, R.id.stop);
		assertTrue(Host.player(a).endsWith("| Stopped"));
	}

	@Test
	public void theTimeBlinksWhilePausedOnly() {
		Activity a = open();
		Host.row(a, 0).performClick();
		host.run();
		View time = a.findViewById(R.id.time_current);
		click(a, R.id.pause);
		// Half a second into the pause the time is hidden, and 1.5 s after play it is shown again.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(a, R.id.play);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreShownAndKept() {
		Activity a = open();
		ImageView shuffle = a.findViewById(R.id.indicator_shuffle), repeat = a.findViewById(R.id.indicator_repeat);
		// The look of both indicators before any mode changes, used as the baseline.
		Object sequential = shown(shuffle), repeatOff = shown(repeat);
		select(a, R.id.shuffle_mode_on);
		assertNotEquals(sequential, shown(shuffle));
		assertEquals("SHUFFLE", pref(a, "PLAYLIST_MODE"));
		select(a, R.id.shuffle_mode_off);
		assertEquals(sequential, shown(shuffle));
		assertEquals("SEQUENTIAL", pref(a, "PLAYLIST_MODE"));
		select(a, R.id.repeat_mode_single);
		Object one = shown(repeat);
		assertEquals("ONE_TRACK", pref(a, "REPEAT_MODE"));
		select(a, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", pref(a, "REPEAT_MODE"));
		// Off, one track and all tracks must each look different.
		assertEquals(3, new HashSet<>(Arrays.asList(repeatOff, one, shown(repeat))).size());
		select(a, R.id.repeat_mode_off);
		assertEquals(repeatOff, shown(repeat));
		assertEquals("OFF", pref(a, "REPEAT_MODE"));
	}

	@Test
	public void trackInfoShowsAnAssetsTagsAndALiveStreamsFigures() throws Exception {
		tagTheAssets();
		Activity a = open();
		choose(a, track(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);
		Dialog d = info();
		assertEquals("artist_text album_text year_text description_text", sections(d));
		assertEquals(title(track(AudioItem.TrackType.ASSET)) + " Marwa Loud Loud 2018", Host.text(d.findViewById(R.id.title_text))
				+ " " + Host.text(d.findViewById(R.id.artist_text)) + " " + Host.text(d.findViewById(R.id.album_text))
				+ " " + Host.text(d.findViewById(R.id.year_text)));
		ok(d);
		try (StreamServerStub stream = Host.stream()) {
			choose(a, track(AudioItem.TrackType.STREAM), R.string.audio_context_menu_track_info);
			d = info();
		}
		assertEquals("shoutcast_text description_text", sections(d));
		assertTrue(Host.text(d.findViewById(R.id.title_text)).endsWith("Marwa Loud - Live"));
		assertTrue(Host.text(d.findViewById(R.id.shoutcast_text)).contains(a.getString(R.string.metadata_bitrate, 128)));
	}

	@Test
	public void aStreamWhoseFiguresCouldNotBeHadIsNotAskedAgain() throws Exception {
		Activity a = open();
		int stream = track(AudioItem.TrackType.STREAM);
		// No server is running, so the stream's figures cannot be fetched; the second try, with a
		// server running, still shows only the description, which shows the failure was kept with
		// the track.
		choose(a, stream, R.string.audio_context_menu_track_info);
		Dialog d = info();
		assertEquals("description_text", sections(d));
		ok(d);
		try (StreamServerStub server = Host.stream()) {
			choose(a, stream, R.string.audio_context_menu_track_info);
			d = info();
		}
		assertEquals("description_text", sections(d));
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsThenStorageAndRefusesALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = open();
		int asset = track(AudioItem.TrackType.ASSET);
		// Denied at first, so choosing the ringtone entry brings up a dialog whose OK opens the
		// system write-settings screen for a result.
		writeSettings(a, AppOpsManager.MODE_ERRORED);
		choose(a, asset, R.string.audio_context_menu_ringtone);
		ok(ShadowDialog.getLatestDialog());
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + a.getPackageName(),
				settings.intent.getAction() + " " + settings.intent.getDataString());
		writeSettings(a, AppOpsManager.MODE_ALLOWED);
		// Allowed before the result comes back, so the screen goes on to ask for storage.
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(a).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Once storage is granted, the last started intent is SetRingtoneService with the item and
		// TYPE_RINGTONE.
		a.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.run();
		Intent set = host.started.get(host.started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(title(asset), set.<AudioItem>getParcelableExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.AUDIO_ITEM").title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.elravia.new_music_marwa_loud.SetRingtoneService.RINGTONE_TYPE", 0));
		choose(a, track(AudioItem.TrackType.STREAM), R.string.audio_context_menu_ringtone);
		// No new service is started for a live stream; a toast says why.
		assertEquals(set, host.started.get(host.started.size() - 1));
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheListeningToText() {
		Activity a = open();
		int asset = track(AudioItem.TrackType.ASSET);
		choose(a, asset, R.string.audio_context_menu_share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " " + a.getString(R.string.listening_to, title(asset)),
				send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aLaunchWithAutoPlayTrackPlaysThatTrack() {
		// The AutoPlayTrack extra 1 starts track 1 playing with no tap.
		Activity a = open(new Intent(app, screen).putExtra("AutoPlayTrack", 1));
		assertEquals(title(1) + " | Playing", Host.player(a));
	}

	@Test
	public void aRecreatedScreenShowsTheInfoDialogAgain() throws Exception {
		Activity a = open();
		int asset = track(AudioItem.TrackType.ASSET);
		choose(a, asset, R.string.audio_context_menu_track_info);
		info();
		// Recreation builds a new activity; ManagedDialogs brings the dialog back, owned by it and
		// showing the same track.
		controller.recreate();
		host.run();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(controller.get() != a && d.getOwnerActivity() == controller.get() && d.isShowing());
		assertEquals(title(asset), Host.text(d.findViewById(R.id.title_text)));
	}

	@Test
	public void aScreenRecreatedWhileAnAssetsInfoIsFetchedListsItsTracks() {
		Activity a = open();
		// An executor that drops tasks, so the asset's info fetch is still pending when the screen
		// is recreated; reset() restores normal execution before run().
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(a, track(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);
		controller.recreate();
		ShadowPausedAsyncTask.reset();
		host.run();
		assertEquals(String.join(", ", array("titles")), rows(controller.get()));
	}

	@Test
	public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
		Activity a = open();
		Host.row(a, 0).performClick();
		host.run();
		click(a, R.id.pause);
		View time = a.findViewById(R.id.time_current);
		// The same blink checks as theTimeBlinksWhilePausedOnly, advanced with idleFor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		click(a, R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void openedWhileItsManagerIsBusyItStartsNoLoadAndShowsTheRefreshOnlyWhileExpanding() {
		for (PlaylistStatus busy : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING}) {
			// Stores the manager's STATUS under the preferences named after the screen, e.g.
			// "com.elravia.new_music_marwa_loud.Audio587324.PlaylistManager".
			app.getSharedPreferences("com.elravia.new_music_marwa_loud." + screen.getSimpleName() + ".PlaylistManager", 0)
					.edit().putString("STATUS", busy.name()).commit();
			int from = host.started.size();
			Activity a = open();
			assertEquals("", managerActions(from));
			MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
			// The refresh item's action view is expanded only while EXPANDING.
			assertEquals(busy == PlaylistStatus.EXPANDING, refresh.isActionViewExpanded());
		}
	}

	@Test
	public void trackInfoWritesTheTagsIntoTheTrackForItsShareText() throws Exception {
		tagTheAssets();
		Activity a = open();
		int asset = track(AudioItem.TrackType.ASSET);
		choose(a, asset, R.string.audio_context_menu_track_info);
		ok(info());
		// Sharing after the info dialog was accepted shows whether the tags read for it were kept
		// in the track.
		choose(a, asset, R.string.audio_context_menu_share);
		// Only 30 writes the tags it reads into the track.
		assertEquals(a.getString(R.string.listening_to, title(asset) + (screen == Audio587330.class ? " (Loud, Marwa Loud, 2018)" : "")),
				shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
