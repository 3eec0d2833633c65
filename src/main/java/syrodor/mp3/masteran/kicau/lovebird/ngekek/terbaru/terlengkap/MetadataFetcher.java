package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Reads the tags of a remote MP3 by its URL, or of a downloaded one by its path. */
class MetadataFetcher extends TrackInfoTask {
	interface FetchListener {
		void handleTrackInfo(String url, StreamMetadata metadata);

		void handleLookupError(int code, String message);
	}

	private final TrackInfoCallback callback;

	MetadataFetcher(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String uri = (String) params[0];
		try (InputStream in = uri.startsWith("http://") || uri.startsWith("https://") ? new URL(uri).openStream()
				: new FileInputStream(uri.startsWith("file://") ? uri.substring(7) : uri)) {
			return TrackInfo.read(in);
		} catch (IOException e) {
			e.printStackTrace();
			// A read error gives the callback null.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
