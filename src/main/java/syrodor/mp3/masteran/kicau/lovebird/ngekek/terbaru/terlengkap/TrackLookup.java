package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** Lookups of a live stream's status. */
final class TrackLookup {
	/** Status codes of {@link Listener#onFailure}: the status page could not be read, or was answered with an error. */
	static final int BAD_PAGE = -1;
	/**
	 * NO_ANSWER is the one code that comes without a bad response.
	 */
	static final int NO_ANSWER = -2;
	static final int HTTP_ERROR = -3;

	interface Listener {
		void onMetadata(StreamMetadata metadata);

		/** The bad response comes with BAD_PAGE and HTTP_ERROR. */
		void onFailure(String bad, int statusCode);
	}
}
