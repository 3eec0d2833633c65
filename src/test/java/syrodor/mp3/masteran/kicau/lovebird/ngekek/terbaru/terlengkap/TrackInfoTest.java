/*
 * Tests the track lookups: tag readers fed hand-built ID3 files or a bundled asset, and the stream
 * lookup that reads a status page from a local HTTP server. Each task is started with execute, and
 * the test pumps TestSupport.await until the listener has collected its results.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds an ID3v2.3 text frame: a 4-byte id, a 4-byte size with only the low byte set, two
	 * flag bytes, then a leading 0 encoding byte and the text. For "Song" the value is 5 bytes, so
	 * the frame is 15 bytes.
	 */
	private static byte[] frame(String id, String text) {
		byte[] value = ("\0" + text).getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[] { 0, 0, 0, (byte) value.length, 0, 0 });
		out.writeBytes(value);
		return out.toByteArray();
	}

	/**
	 * Writes the parts in order into one file in the app's cache directory and returns its path.
	 */
	private String file(String name, byte[]... parts) throws Exception {
		File file = new File(app.getCacheDir(), name);
		try (OutputStream out = new FileOutputStream(file)) {
			for (byte[] part : parts) {
				out.write(part);
			}
		}
		return file.getPath();
	}

	/**
	 * Returns only the first result the listener received.
	 */
	private TrackInfo lookUp(TrackInfoTask task, Object param, List<TrackInfo> results) {
		task.execute(param);
		TestSupport.await(() -> !results.isEmpty());
		return results.get(0);
	}

	private TrackInfo fetch(String path) {
		List<TrackInfo> results = new ArrayList<>();
		return lookUp(new MetadataFetcher(results::add), path, results);
	}

	@Test
	public void tagLookupsReadId3v2AndId3v1TagsAndGiveEmptyFieldsWithout() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frames.writeBytes(frame("TIT2", "Song"));
		frames.writeBytes(frame("TPE1", "Lovebird"));
		frames.writeBytes(frame("TALB", "Kicau"));
		frames.writeBytes(frame("TYER", "2021"));
		// "ID3", version 3.0, no flags, then a four-byte syncsafe size with only the last byte
		// used. The frames total 15 + 19 + 16 + 15 = 65 bytes, which fits in that byte.
		byte[] header = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) frames.size() };
		byte[] audio = new byte[400];
		TrackInfo v2 = fetch(file("v2.mp3", header, frames.toByteArray(), audio));
		assertEquals("Lovebird", v2.artist);
		assertEquals("Kicau", v2.album);
		assertEquals("2021", v2.year);

		// An ID3v1 tag is 128 bytes at the file's end, starting with "TAG". Artist starts at 33,
		// album at 63 and year at 93; the zero bytes left over pad each field.
		byte[] v1Tag = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, v1Tag, 0, 3);
		System.arraycopy("Fischeri".getBytes(), 0, v1Tag, 33, 8);
		System.arraycopy("Masteran".getBytes(), 0, v1Tag, 63, 8);
		System.arraycopy("1999".getBytes(), 0, v1Tag, 93, 4);
		TrackInfo v1 = fetch(file("v1.mp3", audio, v1Tag));
		assertEquals("Fischeri", v1.artist);
		assertEquals("Masteran", v1.album);
		assertEquals("1999", v1.year);

		// With no tag at all, each field comes back as an empty string rather than null.
		TrackInfo none = fetch(file("none.mp3", audio));
		assertEquals("", none.artist);
		assertEquals("", none.album);
		assertEquals("", none.year);

		List<TrackInfo> results = new ArrayList<>();
		TrackInfo asset = lookUp(new AssetInfoTask(results::add), app.getAssets().openFd("lovebird_ngekek_2.mp3"), results);
		assertEquals("Lovebird Biola", asset.artist);
	}

	@Test
	public void streamLookupReadsTheStatusPageAndReportsABadOne() throws Exception {
		// The handler reads these one-element arrays on each request, so the test can change the
		// page and the status code between runs.
		String[] page = { "" };
		int[] code = { 200 };
		HttpServer server = TestSupport.server(exchange -> {
			// Only /7.html gets the page, so the lookup must fetch that path from the stream's
			// host to see it.
			byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") ? page[0] : "").getBytes();
			exchange.sendResponseHeaders(code[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		List<Object> results = new ArrayList<>();
		TrackLookup.Listener listener = new TrackLookup.Listener() {
			@Override
			public void onMetadata(StreamMetadata metadata) {
				results.add(metadata);
			}

			@Override
			public void onFailure(String bad, int statusCode) {
				results.add(statusCode + ":" + bad);
			}
		};
		String stream = TestSupport.url(server, "/;stream.mp3");
		try {
			// The fields are current listeners, online, peak, max, unique and bitrate; the title
			// keeps its own comma, so everything after the sixth field stays one title.
			page[0] = "<html><head></head><body>12,1,40,500,9,128,Kicau Pagi, Live</body></html>";
			new StreamInfoTask(listener).execute(stream);
			TestSupport.await(() -> results.size() == 1);
			StreamMetadata metadata = (StreamMetadata) results.get(0);
			assertEquals(12, metadata.currentListeners);
			assertEquals(1, metadata.online);
			assertEquals(40, metadata.peakListeners);
			assertEquals(500, metadata.maxListeners);
			assertEquals(9, metadata.uniqueListeners);
			assertEquals(128, metadata.bitrate);
			assertEquals("Kicau Pagi, Live", metadata.getSongTitle());

			results.clear();
			page[0] = "<html><body>Server is down</body></html>";
			new StreamInfoTask(listener).execute(stream);
			TestSupport.await(() -> results.size() == 2);
			// A page without the numbers gives onFailure with -1 and the page body, then
			// onMetadata with the shared empty metadata, in that order.
			assertEquals("-1:" + page[0], results.get(0));
			assertSame(StreamMetadata.empty(), results.get(1));

			results.clear();
			code[0] = 404;
			new StreamInfoTask(listener).execute(stream);
			TestSupport.await(() -> results.size() == 2);
			// With a 404 the body is still the page, and the failure code is -3.
			assertEquals("-3:" + page[0], results.get(0));
		} finally {
			server.stop(0);
		}
	}
}
