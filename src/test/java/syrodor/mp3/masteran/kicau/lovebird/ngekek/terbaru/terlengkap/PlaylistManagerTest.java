/*
 * Puts each of the five playlist managers through the same cases: it builds the service with an
 * intent, as an IntentService start would be, and waits for the named broadcast. Each parameter
 * row gives the screen number, the service class, the static setter and getter for that manager's
 * held playlist, and its files array. A test hands the manager an empty placeholder, EXPAND fills
 * it from the screen's resource arrays and saves it to Audio<screen>_playlist.json, and LOAD reads
 * that file back or reports why not in a STATUS extra. Broadcasts are recorded under a prefix that
 * carries the screen number.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.TestSupport.P;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The five playlist managers, each started as Android starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra the managers read and send, such as FILENAME or STATUS.
	 */
	private static final String X = P + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The accessors have different names per manager, so each row passes them as typed method
		// references.
		return Arrays.asList(new Object[][] {
				{ "446713", Audio446713_PlaylistManager.class, (Consumer<Playlist>) Audio446713_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audio446713_PlaylistManager::getLoadedPlaylist, R.array.Audio446713_track_files },
				{ "446939", Audio446939_PlaylistManager.class, (Consumer<Playlist>) Audio446939_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio446939_PlaylistManager::getCurrentPlaylist, R.array.Audio446939_track_files },
				{ "446942", Audio446942_PlaylistManager.class, (Consumer<Playlist>) Audio446942_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio446942_PlaylistManager::getCurrentPlaylist, R.array.Audio446942_track_files },
				{ "446947", Audio446947_PlaylistManager.class, (Consumer<Playlist>) Audio446947_PlaylistManager::setPlaylist,
						(Supplier<Playlist>) Audio446947_PlaylistManager::getPlaylist, R.array.Audio446947_track_files },
				{ "446951", Audio446951_PlaylistManager.class, (Consumer<Playlist>) Audio446951_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio446951_PlaylistManager::getCurrentPlaylist, R.array.Audio446951_track_files },
		});
	}

	private final String screen;
	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final int filesResId;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received;

	public PlaylistManagerTest(String screen, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
			Supplier<Playlist> getPlaylist, int filesResId) {
		this.screen = screen;
		this.manager = manager;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.filesResId = filesResId;
		// The prefix carries the screen number, so a test hears only its own manager's broadcasts.
		received = TestSupport.record(P + "Audio" + screen + ".PlaylistManager.broadcast.",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private String file() {
		return "Audio" + screen + "_playlist.json";
	}

	private Intent action(String name) {
		return new Intent(P + "Audio" + screen + ".PlaylistManager.action." + name, null, app, manager)
				.putExtra(X + "FILENAME", file());
	}

	/**
	 * Clears the record, builds a fresh service with start id 1, waits for the named broadcast and
	 * returns the first one of that name.
	 */
	private Intent run(Intent intent, String broadcast) {
		received.clear();
		Robolectric.buildService(manager, intent).create().startCommand(0, 1);
		TestSupport.await(() -> TestSupport.actions(received).contains(broadcast));
		return received.get(TestSupport.actions(received).indexOf(broadcast));
	}

	/** The placeholder that a screen hands over, as its refresh does. */
	private Playlist placeholder() {
		// No tracks are added. Only the name and playlistId are set, and these are what the
		// expanded list must still match afterwards.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.name = "Audio" + screen + "/playlist";
		builder.playlistId = "Audio" + screen;
		Playlist placeholder = builder.build();
		setPlaylist.accept(placeholder);
		return placeholder;
	}

	private Intent expandIntent() {
		// Only the files array comes in with the parameters; the other arrays are found by name
		// for the same screen. SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED follow the expand.
		return action("EXPAND").putExtra(X + "FILES_RES_ID", filesResId)
				.putExtra(X + "TITLES_RES_ID", app.getResources().getIdentifier("Audio" + screen + "_track_titles", "array", app.getPackageName()))
				.putExtra(X + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier("Audio" + screen + "_track_descriptions", "array", app.getPackageName()))
				.putExtra(X + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier("Audio" + screen + "_track_types", "array", app.getPackageName()))
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/** Expands the placeholder and saves it; the stopped playback service that holds the list gets the expanded one. */
	private Playlist expand() {
		Playlist placeholder = placeholder();
		AudioService service = TestSupport.service(AudioService.class);
		service.setPlaylist(placeholder);
		// The PLAYLIST_ID extra must be the placeholder's id, "Audio" plus the screen number.
		assertEquals("Audio" + screen, run(expandIntent(), "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		// run does not clear received after returning, so the save broadcast can still be awaited
		// in the same record.
		TestSupport.await(() -> TestSupport.actions(received).contains("PLAYLIST_SAVED"));
		Playlist expanded = getPlaylist.get();
		assertTrue(expanded.matches(placeholder));
		assertTrue(service.getPlaylist().hasSameTracks(expanded));
		return expanded;
	}

	@Test
	public void expandSavesThePlaylistAndLoadReadsItBack() {
		Playlist expanded = expand();
		String[] files = app.getResources().getStringArray(filesResId);
		// The expanded list has one item per entry in the files array, and its item 1 URL is
		// files[1].
		assertEquals(files.length, expanded.size());
		assertEquals(files[1], expanded.getUrl(1));
		assertTrue(app.getFileStreamPath(file()).exists());

		// Clearing the held playlist means the LOAD below must put a list back itself. 86400000 ms
		// is 24 hours, far older than the just-written file.
		setPlaylist.accept(null);
		run(action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L), "PLAYLIST_LOADED");
		Playlist loaded = getPlaylist.get();
		assertTrue(loaded.hasSameTracks(expanded));
		assertTrue(loaded.matches(expanded));
		assertEquals(expanded.getItem(0).title, loaded.getItem(0).title);
	}

	@Test
	public void loadOfAMissingFileIsNotFoundAnOldFileIsStaleAndABrokenFileAnError() throws Exception {
		// Before anything is saved, no file exists, so LOAD reports NOT_FOUND.
		Intent notLoaded = run(action("LOAD"), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(X + "STATUS"));

		expand();
		// The 20 ms sleep makes the saved file older than the 10 ms maximum age, so it is reported
		// as STALE rather than loaded.
		Thread.sleep(20);
		notLoaded = run(action("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", notLoaded.getStringExtra(X + "STATUS"));

		// Mode 0 is Context.MODE_PRIVATE, which replaces the file with this cut-off JSON; loading
		// it must give ERROR_LOADING.
		try (java.io.OutputStream out = app.openFileOutput(file(), 0)) {
			out.write("{\"timestamp\":".getBytes());
		}
		notLoaded = run(action("LOAD"), "PLAYLIST_NOT_LOADED");
		assertEquals("ERROR_LOADING", notLoaded.getStringExtra(X + "STATUS"));
	}

	@Test
	public void aCancelBeforeAQueuedExpandEndsItWithOneCancelledError() {
		// The placeholder is set, but no expand has run yet. CANCEL (start id 1), EXPAND (2) and
		// SAVE (3) then go to one service instance in that order.
		placeholder();
		received.clear();
		ServiceController<? extends Service> controller = Robolectric.buildService(manager, action("CANCEL")).create().startCommand(0, 1);
		controller.withIntent(expandIntent()).startCommand(0, 2);
		// A save queued behind the expand tells when the worker is done with it.
		controller.withIntent(action("SAVE")).startCommand(0, 3);
		TestSupport.await(() -> TestSupport.actions(received).contains("PLAYLIST_SAVED"));
		// Exactly one ERROR, carrying CANCELLED_EXPANDING, then the save; no PLAYLIST_EXPANDED may
		// appear.
		assertEquals(List.of("ERROR", "PLAYLIST_SAVED"), TestSupport.actions(received));
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(X + "STATUS"));
	}
}
