package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** How the audio screens play their tracks. */
enum PlayerType {
	/**
	 * This is the only constant, and the default that PodcastPreferences falls back to.
	 */
	STREAM
}
