package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** The download cache as its users see it. */
interface AudioCacheApi {
	/**
	 * Called after AudioCacheMap.setState changes a state, outside the map's lock and on the
	 * setter's thread.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
