package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.os.AsyncTask;

/** A track info lookup off the main thread; its result is handed on on the main thread. */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
	interface Callback {
		void onComplete(StreamMetadata metadata);
	}

	/**
	 * Passes the sender, so one listener can serve several tasks and tell their results apart.
	 */
	interface Listener {
		void onInfoReceived(TrackInfoTask sender, String title, String artist, String album, String year);
	}
}
