package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.TestSupport.P;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final byte[] BODY = "0123456789abcdef".getBytes();
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> received = TestSupport.record(P + "FileDownloader.broadcast.",
			"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
	private final HttpServer server;

	public FileDownloaderTest() throws Exception {
		server = TestSupport.server(exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
				exchange.sendResponseHeaders(200, BODY.length * 2);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(BODY);
					out.flush();
					if (path.equals("/slow.mp3")) {
						release.await(10, TimeUnit.SECONDS);
					}
					out.write(BODY);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			exchange.close();
		});
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
	}

	private File target(String path) {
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
		return Robolectric.buildService(FileDownloader.class, request(path)).create().startCommand(0, 1);
	}

	@Test
	public void downloadWritesTheFileAndBroadcastsProgressAndCompletion() throws Exception {
		download("/track.mp3");
		TestSupport.await(() -> TestSupport.actions(received).contains("DOWNLOADED"));
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), TestSupport.actions(received));
		assertEquals(BODY.length * 2L, received.get(1).getLongExtra(P + "extra.TOTAL_BYTES", 0));
		assertEquals(target("/track.mp3").getAbsolutePath(), received.get(2).getStringExtra(P + "extra.TO_PATH"));
		byte[] twice = new byte[BODY.length * 2];
		System.arraycopy(BODY, 0, twice, 0, BODY.length);
		System.arraycopy(BODY, 0, twice, BODY.length, BODY.length);
		assertArrayEquals(twice, Files.readAllBytes(target("/track.mp3").toPath()));
	}

	@Test
	public void notFoundAndRefusedTypeAreErrors() {
		download("/missing.mp3");
		TestSupport.await(() -> TestSupport.actions(received).contains("ERROR"));
		received.clear();
		download("/page.html");
		TestSupport.await(() -> TestSupport.actions(received).contains("ERROR"));
		assertFalse(TestSupport.actions(received).contains("DOWNLOADED"));
		assertTrue(received.get(received.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(target("/page.html").exists());
	}

	@Test
	public void cancelStopsTheRunningDownloadAndIsNotRunAsADownload() {
		ServiceController<FileDownloader> controller = download("/slow.mp3");
		TestSupport.await(() -> TestSupport.actions(received).contains("PROGRESS"));
		controller.withIntent(new Intent(P + "FileDownloader.action.CANCEL")
				.putExtra(P + "extra.FROM_URI", TestSupport.url(server, "/slow.mp3"))).startCommand(0, 2);
		release.countDown();
		TestSupport.await(() -> TestSupport.actions(received).lastIndexOf("CANCELLED") > TestSupport.actions(received).indexOf("CANCELLED"));
		// The queued cancel runs before this request on the worker; it must not be taken as a download.
		controller.withIntent(request("/track.mp3")).startCommand(0, 3);
		TestSupport.await(() -> TestSupport.actions(received).lastIndexOf("DOWNLOADING") > 0);
		assertFalse(TestSupport.actions(received).contains("ERROR"));
	}
}
