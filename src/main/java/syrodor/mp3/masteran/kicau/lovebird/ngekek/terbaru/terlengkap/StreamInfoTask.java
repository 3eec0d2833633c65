/*
 * Runs as an AsyncTask. doInBackground fetches /7.html from the host and port of the stream URL it
 * is given, keeps the URL, the page text and a status code in fields, and tries to parse the page
 * into a StreamMetadata. onPostExecute then reads those fields on the main thread and reports to
 * the single listener given to the constructor. Each of the five listener kinds gets its own
 * combination of metadata, page text and status.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status page (7.html) of a live stream's server, executed with the stream's URL, and
 * hands the result to whichever listener the screen gave it, on the main thread.
 */
class StreamInfoTask extends TrackInfoTask {
	interface IStreamInfoListener {
		/** The metadata is null when the page could not be read; the bad response, when there is one, is the page. */
		void handleStreamInfo(String url, StreamMetadata metadata, String badResponse);
	}

	interface Callback {
		void onComplete(StreamMetadata metadata);

		void onBadHtml(String html);
	}

	interface Listener {
		void onHtmlFetchFailed(StreamInfoTask sender);

		void onHtmlReceived(StreamInfoTask sender, String html);
	}

	/**
	 * Held as Object; onPostExecute picks the callback by instanceof checks in a fixed order, so a
	 * listener implementing several of these interfaces hears only through the first one that
	 * matches.
	 */
	private final Object listener;
	private String url;
	/**
	 * Kept even for error responses, and null when the server sent no body.
	 */
	private String page;
	/**
	 * 0 for a 200 answer whose page was read; otherwise one of TrackLookup's BAD_PAGE, NO_ANSWER
	 * or HTTP_ERROR.
	 */
	private int statusCode;

	StreamInfoTask(IStreamInfoListener listener) {
		this.listener = listener;
	}

	StreamInfoTask(StreamInfoCallback listener) {
		this.listener = listener;
	}

	StreamInfoTask(Callback listener) {
		this.listener = listener;
	}

	StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	StreamInfoTask(TrackLookup.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] must be the stream URL as a String; any further params are ignored.
		url = (String) params[0];
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
					"/7.html").openConnection();
			// Status pages are served to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				int code = connection.getResponseCode();
				// For codes of 400 and above, getInputStream throws, so the error body is read
				// instead; that body may be null.
				InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
				page = in != null ? read(in) : null;
				// Any code other than 200, including a 3xx, counts as HTTP_ERROR, but the page
				// text is still kept.
				statusCode = code == HttpURLConnection.HTTP_OK ? 0 : TrackLookup.HTTP_ERROR;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// Covers failures such as an unknown host, a refused connection or a bad URL; page
			// keeps whatever value it had, which is null on a fresh task.
			statusCode = TrackLookup.NO_ANSWER;
			return null;
		}
		// Only a 200 page is parsed; a page that does not parse as a status line becomes BAD_PAGE.
		if (statusCode == 0) {
			StreamMetadata metadata = new StreamMetadata(page);
			if (metadata.isValid()) {
				return metadata;
			}
			statusCode = TrackLookup.BAD_PAGE;
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// The bytes are always decoded as UTF-8, whatever charset the response declares.
			return bytes.toString(StandardCharsets.UTF_8.name());
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		StreamMetadata metadata = (StreamMetadata) result;
		// With NO_ANSWER no page is passed on; after BAD_PAGE or HTTP_ERROR the received text goes
		// along as the bad response.
		String bad = statusCode == TrackLookup.NO_ANSWER ? null : page;
		if (listener instanceof IStreamInfoListener) {
			((IStreamInfoListener) listener).handleStreamInfo(url, metadata, metadata == null ? bad : null);
		} else if (listener instanceof StreamInfoCallback) {
			((StreamInfoCallback) listener).onStreamInfoReady(metadata);
		} else if (listener instanceof Callback) {
			// Callback hears onBadHtml first on a failure and then onComplete in every case, with
			// the shared empty metadata in place of null.
			if (metadata == null) {
				((Callback) listener).onBadHtml(bad);
			}
			((Callback) listener).onComplete(metadata != null ? metadata : StreamMetadata.empty());
		} else if (listener instanceof Listener) {
			// Listener gets the page whenever a 200 answer was read, whether or not it parsed; an
			// HTTP error or no answer counts as a failed fetch.
			if (statusCode == 0 || statusCode == TrackLookup.BAD_PAGE) {
				((Listener) listener).onHtmlReceived(this, page);
			} else {
				((Listener) listener).onHtmlFetchFailed(this);
			}
		} else if (listener instanceof TrackLookup.Listener) {
			// On failure the TrackLookup listener gets the bad response and the status code, and
			// then onMetadata with the empty metadata, so onMetadata is called every time.
			if (metadata == null) {
				((TrackLookup.Listener) listener).onFailure(bad, statusCode);
			}
			((TrackLookup.Listener) listener).onMetadata(metadata != null ? metadata : StreamMetadata.empty());
		}
	}
}
