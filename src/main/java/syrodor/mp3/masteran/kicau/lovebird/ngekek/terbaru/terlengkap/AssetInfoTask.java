/*
 * Reads a track's tags from an asset in the background. doInBackground opens a stream on the
 * descriptor passed first to execute, and onPostExecute hands the TrackInfo, or null when reading
 * failed, to the callback.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of an asset track; executed with its AssetFileDescriptor. */
class AssetInfoTask extends TrackInfoTask {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try (AssetFileDescriptor fd = (AssetFileDescriptor) params[0]; InputStream in = fd.createInputStream()) {
			return TrackInfo.read(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
