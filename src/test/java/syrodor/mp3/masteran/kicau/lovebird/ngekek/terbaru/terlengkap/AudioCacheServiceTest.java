/*
 * Robolectric tests that drive AudioCacheService with start intents and check the local broadcasts
 * it sends, recorded through TestSupport.record. The tracks come from an HttpServer created by
 * TestSupport.trackServer, which is given the release latch. A test counts the latch down after
 * cancelling a slow download, and teardown counts it down as well. Tests bind to the running
 * service through ServiceBinder to read items, cancel downloads, and select or merge cache files.
 * They wait on conditions with TestSupport.await, and the last test replaces the in-memory cache
 * with null to mimic a fresh process.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.TestSupport.P;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String ACTION = P + "AudioCache.action.";
	private static final String EXTRA = P + "extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Teardown also counts it down, so it is released even when a test never reaches its own
	 * release.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * A field initialiser, so recording is set up for each test before any service starts.
	 */
	private final List<Intent> received = TestSupport.record(P + "AudioCache.broadcast.", "STATUS_CHANGE",
			"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR", "CANCELLED", "ALREADY_IN_CACHE");
	private final HttpServer server;

	public AudioCacheServiceTest() throws Exception {
		server = TestSupport.trackServer("song".getBytes(), release);
	}

	@After
	public void stopServer() {
		// The latch is released before the server stops, so no handler is left waiting on it.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return TestSupport.url(server, path);
	}

	private void start(String action, String extra, String value) {
		app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(extra, value));
	}

	/**
	 * Returns the first matching intent once one has arrived.
	 */
	private Intent await(String broadcast, String extra, String value) {
		TestSupport.await(() -> find(broadcast, extra, value) != null);
		return find(broadcast, extra, value);
	}

	private Intent find(String broadcast, String extra, String value) {
		for (Intent intent : received) {
			// Matches on the action's suffix and on one string extra; the earliest match wins.
			if (intent.getAction().endsWith("." + broadcast) && value.equals(intent.getStringExtra(extra))) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * The STATUS_CHANGE intents for one uri, in arrival order, give its state sequence, for
	 * example QUEUED, DOWNLOADING, DOWNLOADED.
	 */
	private List<String> states(String uri) {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				states.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return states;
	}

	private AudioCacheService bind() {
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) TestSupport.service(AudioCacheService.class).onBind(null);
		return binder.serviceRef.get();
	}

	@Test
	public void downloadCachesTheFileAutoplaysSavesAndDeletes() {
		List<Intent> autoplayed = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				autoplayed.add(intent);
			}
		}, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
		// The intent names the app's package, so it reaches the receiver registered as
		// RECEIVER_NOT_EXPORTED.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY").setPackage(app.getPackageName()),
				PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", url("/song.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The DOWNLOADED broadcast's TO_PATH extra gives the cached file.
		String path = await("DOWNLOADED", EXTRA + "FROM_URI", url("/song.mp3")).getStringExtra(EXTRA + "TO_PATH");

		File file = new File(path);
		assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
		assertEquals(8, file.length());
		AudioCacheService service = bind();
		assertTrue(service.getItem(url("/song.mp3")).downloaded);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(url("/song.mp3")));
		// The autoplay PendingIntent fires once for the finished download.
		TestSupport.await(() -> autoplayed.size() == 1);
		// Asked again, the cached file is reused and no download notification is left behind.
		start("DOWNLOAD", EXTRA + "FROM_URI", url("/song.mp3"));
		await("ALREADY_IN_CACHE", EXTRA + "FROM_URI", url("/song.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());

		start("SAVE_CACHE", EXTRA + "FILENAME", "audio_cache.dat");
		await("SAVED", EXTRA + "FILENAME", "audio_cache.dat");
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

		start("DELETE", EXTRA + "FROM_URI", url("/song.mp3"));
		await("DELETED", EXTRA + "FROM_URI", url("/song.mp3"));
		assertFalse(file.exists());
		assertFalse(service.getItem(url("/song.mp3")).downloaded);
		// After a delete the item stays in the map as READY with downloaded false, rather than
		// being removed.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url("/song.mp3")).state);
	}

	@Test
	public void failedDownloadsEndAsErrorsAndACancelAsCancelled() {
		start("DOWNLOAD", EXTRA + "FROM_URI", url("/missing.mp3"));
		Intent error = await("ERROR", EXTRA + "FILE", url("/missing.mp3"));
		assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		start("DOWNLOAD", EXTRA + "FROM_URI", url("/page.html"));
		// A response served as text/html is refused, and the error message names that type.
		assertTrue(await("ERROR", EXTRA + "FILE", url("/page.html")).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals("ERROR", states(url("/page.html")).get(states(url("/page.html")).size() - 1));

		start("DOWNLOAD", EXTRA + "FROM_URI", url("/slow.mp3"));
		TestSupport.await(() -> states(url("/slow.mp3")).contains("DOWNLOADING"));
		bind().cancelDownload(url("/slow.mp3"));
		// The cancel is handled before the latch lets the slow response go on, so the download
		// ends as CANCELLED and no DOWNLOADED is sent.
		TestSupport.runStartedServices();
		release.countDown();
		TestSupport.await(() -> states(url("/slow.mp3")).contains("CANCELLED"));
		assertEquals(CacheItem.CacheState.CANCELLED, bind().getItem(url("/slow.mp3")).state);
		assertTrue(find("DOWNLOADED", EXTRA + "FROM_URI", url("/slow.mp3")) == null);
	}

	@Test
	public void theFirstFileSelectedKeepsTheItemsAddedBefore() {
		start("DOWNLOAD", EXTRA + "FROM_URI", url("/song.mp3"));
		await("DOWNLOADED", EXTRA + "FROM_URI", url("/song.mp3"));
		AudioCacheService service = bind();
		// Selecting another cache file keeps the items already added.
		service.selectFile("Audio446942_cache.dat");
		assertTrue(service.getItem(url("/song.mp3")).downloaded);
	}

	@Test
	public void aNewInstanceLoadsTheCacheFileAndMergesAnOldOneIntoIt() {
		start("DOWNLOAD", EXTRA + "FROM_URI", url("/song.mp3"));
		await("DOWNLOADED", EXTRA + "FROM_URI", url("/song.mp3"));
		start("SAVE_CACHE", EXTRA + "FILENAME", "Audio446939_cache.dat");
		await("SAVED", EXTRA + "FILENAME", "Audio446939_cache.dat");

		// A new process: no map in memory, a new service instance selects the shared file.
		TestSupport.stop(AudioCacheService.class);
		// Clearing the in-memory map for this file makes the next instance read the saved file
		// instead.
		AudioCacheService.putCache("Audio446939_cache.dat", null);
		AudioCacheService service = bind();
		service.selectFile("audio_cache.dat");
		service.mergeAndDelete("Audio446939_cache.dat");
		await("LOADED", EXTRA + "FILENAME", "Audio446939_cache.dat");
		assertTrue(service.getItem(url("/song.mp3")).downloaded);
		TestSupport.await(() -> !app.getFileStreamPath("Audio446939_cache.dat").exists());

		// An empty file name saves to audio_cache.dat, as the awaited SAVED broadcast shows.
		start("SAVE_CACHE", EXTRA + "FILENAME", "");
		await("SAVED", EXTRA + "FILENAME", "audio_cache.dat");
		TestSupport.stop(AudioCacheService.class);
		AudioCacheService.putCache("audio_cache.dat", null);
		service = bind();
		// A fresh instance knows nothing of the song until selectFile loads the saved file.
		assertFalse(service.isCached(url("/song.mp3")));
		service.selectFile("audio_cache.dat");
		await("LOADED", EXTRA + "FILENAME", "audio_cache.dat");
		assertTrue(service.getItem(url("/song.mp3")).downloaded);
	}
}
