package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** What a playlist manager last did with its playlist; stored by name in its preferences. */
enum PlaylistStatus {
	/**
	 * These are stored by name, so renaming or removing a constant stops saved values from
	 * parsing.
	 */
	UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, EXPANDING, CANCELLED_EXPANDING, ERROR_EXPANDING,
	EXPANDED, SAVING, SAVED, ERROR_SAVING, STALE, FRESH, NOT_FOUND
}
