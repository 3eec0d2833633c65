/*
 * Downloads one URL into a file with HttpURLConnection on the calling thread. The listener
 * supplies the buffer size, learns the total length and sees the running byte count after each
 * chunk. Returning true from publishProgress ends the copy early, and the file is still returned
 * with what was written so far.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Fetches a URL into a file over HTTP, reporting progress to a listener that may stop it. */
final class HttpDownloader {
	interface ProgressListener {
		int getBufferSize();

		/** Returns true to stop the transfer. */
		boolean publishProgress(long progress);

		void setTotalBytes(long totalBytes);
	}

	static File download(String url, File dst, String acceptHeader, Collection<String> unacceptableMimeTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			// Any status other than 200 fails, including 206 and 304.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + ": " + url);
			}
			String type = connection.getContentType();
			// Parameters are cut off: "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type
			// is compared as an empty string.
			String mime = type == null ? "" : type.split(";")[0].trim();
			if (unacceptableMimeTypes != null) {
				for (String refused : unacceptableMimeTypes) {
					if (refused.equalsIgnoreCase(mime)) {
						throw new IOException("Unacceptable content type " + mime + ": " + url);
					}
				}
			}
			// Gets -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLengthLong());
			File parent = dst.getParentFile();
			if (parent != null) {
				// Creates missing parent folders so FileOutputStream can open dst.
				parent.mkdirs();
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
				byte[] buffer = new byte[listener.getBufferSize()];
				long progress = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progress += count;
					if (listener.publishProgress(progress)) {
						break;
					}
				}
			}
			return dst;
		} finally {
			// Runs on success, failure and early stop alike.
			connection.disconnect();
		}
	}
}
