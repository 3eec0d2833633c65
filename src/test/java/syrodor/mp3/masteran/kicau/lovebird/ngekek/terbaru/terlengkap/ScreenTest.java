/*
 * Opens each of five audio screens from MainActivity's list, as a tap would, and drives them
 * through row clicks, buttons, options and context menus, and main-looper time. Checks cover both
 * the views and the one AudioService they share. setUp fakes five-second media, registers that
 * service's binder for bindService and marks external storage mounted, so every screen binds to
 * the instance the test inspects. The helpers wrap each user action and wait for its effect. Each
 * parameter row holds the facts that differ between screens.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each audio screen's jobs, started from the launcher as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The screen, its row in the launcher, the artist tag of its first track, and its toast for a
		// track that can't be read (0: it shows the dialog without tags instead).
		return Arrays.asList(new Object[][] {
				{ "Audio446939", 0, "Lovebird Fischeri", R.string.error_getting_track_info },
				{ "Audio446942", 1, "Lovebird Biola", 0 },
				{ "Audio446947", 2, "Lovebird Kacer", 0 },
				{ "Audio446951", 3, "Lovebird Fischeri", R.string.unable_to_get_metadata },
				{ "Audio446713", 4, "Lovebird Fischeri", 0 },
		});
	}

	/**
	 * Class simple name, found in the app package by activityClass.
	 */
	private final String screen;
	/**
	 * Position of this screen in MainActivity's list; open clicks it and expects this screen to
	 * start.
	 */
	private final int launcherRow;
	private final String artist;
	/**
	 * A string resource id, or 0 when the screen shows a tag-less dialog instead of a toast.
	 */
	private final int unreadableToast;
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;
	private AudioService service;

	public ScreenTest(String screen, int launcherRow, String artist, int unreadableToast) {
		this.screen = screen;
		this.launcherRow = launcherRow;
		this.artist = artist;
		this.unreadableToast = unreadableToast;
	}

	@Before
	public void setUp() {
		// The host's part: five second tracks, and a bound AudioService as Android would hand it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Registering this instance's binder means any bindService to AudioService from the
		// screens returns this same service.
		service = TestSupport.service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// Marked mounted, as the screens expect external storage to be available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private String[] titles() {
		// Titles are looked up by name from the screen's own "<screen>_track_titles" array.
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
	}

	/** Taps the screen in the launcher and waits for its playlist. */
	private Activity open() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = ((MainActivity) main).getListView();
		// The started activity is captured rather than launched, then built separately with the
		// same intent. The wait requires one adapter item per title and at least one laid-out row.
		list.performItemClick(list.getChildAt(launcherRow), launcherRow, launcherRow);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(app.getPackageName() + "." + screen, intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(activityClass(), intent).setup();
		TestSupport.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == titles().length
				&& recycler().getChildCount() > 0);
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass() {
		try {
			return (Class<? extends Activity>) Class.forName(app.getPackageName() + "." + screen);
		} catch (ClassNotFoundException e) {
			// Turns a wrong class name into a test failure.
			throw new AssertionError(e);
		}
	}

	private RecyclerView recycler() {
		return controller.get().findViewById(R.id.recycler);
	}

	private View row(int position) {
		// Idling first lets pending layout bind the row; otherwise the view holder lookup can
		// return null.
		shadowOf(Looper.getMainLooper()).idle();
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		TestSupport.await(() -> true);
	}

	private void menu(int id) {
		// Passes a bare RoboMenuItem with the id straight to onOptionsItemSelected, without
		// inflating the menu.
		controller.get().onOptionsItemSelected(new RoboMenuItem(id));
		TestSupport.await(() -> true);
	}

	private void play(int position) {
		row(position).performClick();
		// A tap on a row must make the service play that very index.
		TestSupport.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == position);
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextMenu(int position, int titleId) {
		// The context menu appears as an AlertDialog list. The entry is found by its text, and the
		// method fails if no entry matches.
		controller.get().openContextMenu(row(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String title = app.getString(titleId);
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				TestSupport.await(() -> true);
				return;
			}
		}
		throw new AssertionError("no " + title + " in the context menu");
	}

	@Test
	public void thePlaylistShowsAndATapPlaysIt() {
		open();
		String[] titles = titles();
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		play(1);
		TestSupport.await(() -> text(R.id.track_title).equals(titles[1]));
		// The 5000 ms duration is shown as "0:05".
		assertEquals("0:05", text(R.id.time_total));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));
	}

	@Test
	public void pauseBlinksTheTimeAndNextPrevAndSeekMoveThePlayer() {
		open();
		play(0);
		click(R.id.pause);
		TestSupport.await(() -> service.isPaused() && visible(R.id.play));
		// While paused, the current time toggles visibility every 500 ms, so after 500 ms it must
		// be the opposite of before.
		boolean shown = visible(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(!shown, visible(R.id.time_current));

		click(R.id.play);
		TestSupport.await(() -> service.isPlaying());
		click(R.id.next);
		TestSupport.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
		click(R.id.prev);
		TestSupport.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);

		SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
		// Progress 2000 with fromUser true makes the service seek to 2000 ms, shown as "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		TestSupport.await(() -> service.getPosition() == 2000 && text(R.id.time_current).equals("0:02"));
	}

	@Test
	public void repeatAndShuffleFromMenuAndIndicatorsAreKeptAfterARestart() {
		open();
		play(0);
		// From the default, one tap on the repeat indicator gives ONE_TRACK with its toast; the
		// menu then picks ALL_TRACKS. The shuffle indicator turns shuffle on, and turning it off
		// then on again by menu ends in SHUFFLE.
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);

		// Destroys the screen, stops the service and repeats setUp, which makes a new service and
		// binder. The modes that come back must be the ones chosen before.
		controller.pause().stop().destroy();
		TestSupport.stop(AudioService.class);
		setUp();
		open();
		TestSupport.await(() -> service.getPlaylist() != null && service.getPlaylist().size() == titles().length);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void refreshExpandsAgainStopStopsAndUpGoesToTheLauncher() {
		open();
		play(0);
		// The recorder is made before the refresh so exactly one PLAYLIST_EXPANDED is counted, and
		// the list must keep every title.
		java.util.List<Intent> expanded = TestSupport.record(TestSupport.P + screen + ".PlaylistManager.broadcast.", "PLAYLIST_EXPANDED");
		menu(R.id.refresh);
		TestSupport.await(() -> expanded.size() == 1);
		assertEquals(titles().length, recycler().getAdapter().getItemCount());

		menu(R.id.stop);
		TestSupport.await(() -> service.isStopped() && visible(R.id.play));
		// Once stopped, there is no current track, so goto_current_track only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Up is enabled in the action bar, and home must start MainActivity and finish this
		// screen.
		assertTrue((controller.get().getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void shareSendsTheTrackAsText() {
		open();
		play(1);
		menu(R.id.share);
		Intent share = shadowOf(controller.get()).getNextStartedActivity();
		// The share may come wrapped in a chooser, so the ACTION_SEND inside EXTRA_INTENT is
		// unwrapped first.
		Intent send = Intent.ACTION_CHOOSER.equals(share.getAction()) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[1]));
	}

	@Test
	public void trackInfoShowsTheTagsAndWhatTheScreenShowsForATrackItCannotRead() throws Exception {
		open();
		// The first track's tags give the row's artist parameter and the album "Kicau Masteran".
		contextMenu(0, R.string.audio_context_menu_track_info);
		TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(artist, ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Kicau Masteran", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
		info.dismiss();

		// A saved playlist whose track has no file behind it, written once the screen's own list is saved on stop.
		java.util.List<Intent> saved = TestSupport.record(TestSupport.P + screen + ".PlaylistManager.broadcast.", "PLAYLIST_SAVED");
		controller.pause().stop().destroy();
		// Waiting for that save first keeps it from landing after the one-track file below and
		// replacing it.
		TestSupport.await(() -> !saved.isEmpty());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app.getPackageName() + "." + screen, null);
		// One asset track, "missing.mp3", whose metadata cannot be read.
		expander.addTracks(new String[] { "missing.mp3" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "asset" });
		new Playlist.PlaylistLoader(expander.build()).save(app, screen + "_playlist.json");
		// The fresh screen, started with a plain intent, shows the saved one-track list.
		controller = Robolectric.buildActivity(activityClass(), new Intent(app, activityClass())).setup();
		TestSupport.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 1 && recycler().getChildCount() > 0);
		// Cleared so the toast check sees only a toast from this track-info request.
		ShadowToast.reset();
		contextMenu(0, R.string.audio_context_menu_track_info);
		// A non-zero resource means this screen answers with that toast; otherwise it shows the
		// dialog with the title and a hidden artist row.
		if (unreadableToast != 0) {
			TestSupport.await(() -> ShadowToast.getLatestToast() != null);
			assertEquals(app.getString(unreadableToast), ShadowToast.getTextOfLatestToast());
		} else {
			TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
			assertEquals("Missing", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		}
	}

	/** The system's answer to the write-settings permission request. */
	private void writeSettings(int mode) {
		// Sets the write-settings app-op for this app's uid and package, which the screen reads as
		// granted or not.
		shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
				.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setAsAlarmAsksForTheWriteSettingsPermissionThenSetsTheSound() {
		open();
		// Storage is granted but write-settings errored, so choosing the alarm sound must first
		// ask the user.
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(android.app.AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent request;
		// Other activities may be started first, so the loop skips to the MANAGE_WRITE_SETTINGS
		// request, which must name this package.
		do {
			request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		} while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.getAction()));
		assertEquals("package:" + app.getPackageName(), request.getDataString());

		writeSettings(android.app.AppOpsManager.MODE_ALLOWED);
		// Allowing the app-op before returning RESULT_OK lets the screen go on and set the alarm
		// sound.
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, null);
		TestSupport.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);

		// With the permission held, a ringtone is set at once.
		contextMenu(1, R.string.audio_context_menu_ringtone);
		TestSupport.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void aRotationKeepsThePlayingTrackAndTheList() {
		open();
		play(1);
		// recreate mimics a rotation. Afterwards the list, the track title for index 1 and the
		// pause button must come back, and the service must still hold a current item.
		controller.recreate();
		TestSupport.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == titles().length);
		TestSupport.await(() -> text(R.id.track_title).equals(titles()[1]) && visible(R.id.pause));
		assertNotNull(service.getCurrentItem());
	}
}
