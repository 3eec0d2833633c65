/*
 * Runs FileDownloader as a started service against a local HttpServer built by
 * TestSupport.trackServer, then checks both its broadcasts and the bytes it writes. Every request
 * writes under the app's cache directory, named after the URL path, with overwrite off and
 * text/html refused. The assertions expect the served track to be BODY twice, 32 bytes. The
 * release latch is counted down by the cancel test only after it sends CANCEL, and again after
 * every test.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.TestSupport.P;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	/**
	 * 16 bytes; the file the tests expect holds two copies of it, 32 bytes.
	 */
	private static final byte[] BODY = "0123456789abcdef".getBytes();
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> received = TestSupport.record(P + "FileDownloader.broadcast.",
			"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
	private final HttpServer server;

	public FileDownloaderTest() throws Exception {
		server = TestSupport.trackServer(BODY, release);
	}

	@After
	public void stopServer() {
		// The latch is released before stop(0), so nothing is left waiting on it when the server
		// shuts down.
		release.countDown();
		server.stop(0);
	}

	private File target(String path) {
		// substring(1) drops the leading slash, so "/track.mp3" maps to cacheDir/track.mp3.
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), path.substring(1));
	}

	private Intent request(String path) {
		return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", TestSupport.url(server, path))
				.putExtra(P + "extra.TO_PATH", target(path).getPath())
				.putExtra(P + "extra.OVERWRITE", false)
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
	}

	private ServiceController<FileDownloader> download(String path) {
		// Uses start id 1. The controller is returned so that later commands, such as a cancel,
		// reach the same service instance.
		return Robolectric.buildService(FileDownloader.class, request(path)).create().startCommand(0, 1);
	}

	@Test
	public void downloadWritesTheFileAndBroadcastsProgressAndCompletion() throws Exception {
		download("/track.mp3");
		TestSupport.await(() -> TestSupport.actions(received).contains("DOWNLOADED"));
		// The body may come in one read or two, so one or two PROGRESS broadcasts.
		List<String> actions = TestSupport.actions(received);
		assertEquals("DOWNLOADING", actions.get(0));
		assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
		// Indexing received by positions in actions relies on the two lists having one entry per
		// broadcast in the same order. Whether one or two PROGRESS broadcasts arrive, the last one
		// must report 32 of 32 bytes.
		Intent progress = received.get(actions.size() - 2);
		assertEquals("PROGRESS", actions.get(actions.size() - 2));
		assertEquals(BODY.length * 2L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(BODY.length * 2L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		assertEquals(target("/track.mp3").getAbsolutePath(), received.get(actions.size() - 1).getStringExtra(P + "extra.TO_PATH"));
		byte[] twice = new byte[BODY.length * 2];
		System.arraycopy(BODY, 0, twice, 0, BODY.length);
		System.arraycopy(BODY, 0, twice, BODY.length, BODY.length);
		assertArrayEquals(twice, Files.readAllBytes(target("/track.mp3").toPath()));
	}

	@Test
	public void notFoundAndRefusedTypeAreErrors() {
		// The missing path must end in ERROR. received is cleared so the second check concerns
		// only the refused page.
		download("/missing.mp3");
		TestSupport.await(() -> TestSupport.actions(received).contains("ERROR"));
		received.clear();
		download("/page.html");
		TestSupport.await(() -> TestSupport.actions(received).contains("ERROR"));
		assertFalse(TestSupport.actions(received).contains("DOWNLOADED"));
		// The error message must name the refused type, and no partial file may remain at the
		// target.
		assertTrue(received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(target("/page.html").exists());
	}

	@Test
	public void cancelStopsTheRunningDownloadAndIsNotRunAsADownload() {
		// The slow path reaches PROGRESS and then stays open until release is counted down. The
		// CANCEL, sent as start id 2, names the download by its FROM_URI.
		ServiceController<FileDownloader> controller = download("/slow.mp3");
		TestSupport.await(() -> TestSupport.actions(received).contains("PROGRESS"));
		controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
				.putExtra(P + "extra.FROM_URI", TestSupport.url(server, "/slow.mp3"))).startCommand(0, 2);
		release.countDown();
		// lastIndexOf being greater than indexOf means CANCELLED has arrived at least twice: once
		// for the running download and once when the queued cancel is handled.
		TestSupport.await(() -> TestSupport.actions(received).lastIndexOf("CANCELLED") > TestSupport.actions(received).indexOf("CANCELLED"));
		// The queued cancel runs before this request on the worker; it must not be taken as a download.
		controller.withIntent(request("/track.mp3")).startCommand(0, 3);
		// The first DOWNLOADING is at index 0, so a later one shows that start id 3 began as a new
		// download. The check that follows requires that no ERROR came from the cancel intent.
		TestSupport.await(() -> TestSupport.actions(received).lastIndexOf("DOWNLOADING") > 0);
		assertFalse(TestSupport.actions(received).contains("ERROR"));
	}
}
