package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onResult(boolean deleted);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. The result is false when the file is missing or is a
		// non-empty directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread; callback must not be null.
		callback.onResult(deleted);
	}
}
