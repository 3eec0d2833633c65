package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** Gets a live stream's status, or null when it could not be read. */
interface StreamInfoCallback {
	/**
	 * Called from StreamInfoTask.onPostExecute with null whenever the page was unreadable or not a
	 * status line.
	 */
	void onStreamInfoReady(StreamMetadata metadata);
}
