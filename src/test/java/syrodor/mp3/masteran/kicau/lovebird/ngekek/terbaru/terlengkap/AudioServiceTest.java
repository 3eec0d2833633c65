/*
 * Drives AudioService under Robolectric, both through intents passed to startService and through
 * direct calls on the instance reached via its binder, and checks the broadcasts it sends and its
 * getters. setUp makes every MediaPlayer source a five-second track, so a track ends after 5000 ms
 * of main-looper time. Each test first hands the service the same two-track playlist, built from
 * resource arrays, and only then sends actions. send and finishTrack clear the recorded broadcasts
 * before acting, so states() and the other checks see only what the latest step produced.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.TestSupport.P;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects, in arrival order, broadcasts whose action is this prefix plus one of these names;
	 * the tests read them back by the short name.
	 */
	private final List<Intent> received = TestSupport.record(P + "broadcast.", "STATE_CHANGED", "TRACK_CHANGED",
			"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR");
	private AudioService service;

	@Before
	public void setUp() {
		// The host's part: every data source is a five second track.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) TestSupport.service(AudioService.class).onBind(null);
		service = binder.serviceRef.get();
	}

	/**
	 * Both tracks come from the same Audio446713 resource arrays. Index 0 is titled "Ngekek
	 * Panjang" and index 1 "Ngekek Pendek", as the assertions below expect.
	 */
	private Playlist twoTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addResources(app, R.array.Audio446713_track_files,
				R.array.Audio446713_track_titles, R.array.Audio446713_track_descriptions, R.array.Audio446713_track_types);
		builder.name = "Audio446713/playlist_0";
		// playlistId carries the class name that the playing notification's content intent is
		// later expected to open.
		builder.playlistId = Audio446713.class.getName();
		return builder.build();
	}

	/**
	 * The index always goes under TRACK_INDEX; -1 is passed for actions where no track is meant.
	 * The await condition is already true, so the call serves only for the queued work it lets run
	 * before the checks.
	 */
	private void send(String action, int index) {
		received.clear();
		app.startService(new Intent(P + "audio.action." + action, null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index));
		TestSupport.await(() -> true);
	}

	/**
	 * Keeps only the STATE extra of each STATE_CHANGED broadcast, in order. For example, a PLAY
	 * from idle gives [Preparing, Playing], and a PAUSE gives [Paused].
	 */
	private List<String> states() {
		List<String> states = new java.util.ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	private void finishTrack() {
		received.clear();
		// 5100 ms is 100 ms past the 5000 ms duration, so each call crosses exactly one track end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
	}

	@Test
	public void playPauseSeekNextPrevAndStop() {
		service.setPlaylist(twoTracks());
		send("PLAY", 1);
		// The first PLAY of index 1 must prepare before playing, so two states arrive.
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(TestSupport.actions(received).contains("TRACK_CHANGED"));
		assertEquals("Ngekek Pendek", service.getTrackTitle());
		assertEquals(5000, service.getDuration());
		// While it plays, an ongoing notification leads back to the screen that owns the list.
		android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Audio446713.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// -1 means no particular track for PAUSE, PREV, NEXT and STOP.
		send("PAUSE", -1);
		assertEquals(List.of("Paused"), states());
		send("PLAY", 1);
		assertEquals("resumes without preparing again", List.of("Playing"), states());

		service.seekTo(2000);
		// received is not cleared before seekTo, so after the wait the newest broadcast is the one
		// carrying SEEK_POSITION 2000.
		TestSupport.await(() -> service.getPosition() == 2000);
		assertEquals(2000, received.get(received.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", 0));

		// Trace: from index 1, PREV gives index 0 ("Ngekek Panjang"), NEXT gives 1, and another
		// NEXT at the last index with the default repeat mode gives a single Stopped.
		send("PREV", -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Ngekek Panjang", service.getTrackTitle());
		send("NEXT", -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		send("NEXT", -1);
		assertEquals("next after the last track with repeat off stops", List.of("Stopped"), states());

		send("PLAY", 0);
		// After STOP the now-playing text broadcast is empty and getPosition reports -1.
		send("STOP", -1);
		assertEquals(List.of("Stopped"), states());
		assertEquals("", received.get(received.size() - 1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		service.setPlaylist(twoTracks());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1);
		finishTrack();
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		finishTrack();
		assertTrue(service.isStopped());
	}

	@Test
	public void playOfAnotherScreensListLoadsItThroughItsManagerFirst() throws Exception {
		Playlist saved = twoTracks();
		new Playlist.PlaylistLoader(saved).save(app, "Audio446713_playlist.json");
		PendingIntent load = PendingIntent.getService(app, 0,
				Audio446713_PlaylistManager.createLoadIntent(app, "Audio446713_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", saved.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio446713_PlaylistManager.getPrefix())
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
		TestSupport.await(() -> service.isPlaying());
		assertTrue(service.getPlaylist().matches(saved));
		assertEquals("Ngekek Pendek", service.getTrackTitle());
	}

	@Test
	public void setRingtoneServiceSetsEachSoundTypeAndRefusesALiveStream() {
		List<Intent> replies = TestSupport.record(P + "SetRingtoneService.", "RINGTONE_SET", "ERROR");
		AudioItem track = twoTracks().getItem(0);
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
			replies.clear();
			app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", track)
					.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
			TestSupport.await(() -> !replies.isEmpty());
			assertEquals(List.of("RINGTONE_SET"), TestSupport.actions(replies));
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		}
		// A STREAM item must be refused with ERROR even for the alarm type that a file track was
		// accepted for.
		AudioItem stream = new AudioItem("http://radio.invalid/live", "Live", null, AudioItem.SourceType.STREAM);
		replies.clear();
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "SetRingtoneService.AUDIO_ITEM", stream)
				.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		TestSupport.await(() -> !replies.isEmpty());
		assertEquals(List.of("ERROR"), TestSupport.actions(replies));
	}
}
