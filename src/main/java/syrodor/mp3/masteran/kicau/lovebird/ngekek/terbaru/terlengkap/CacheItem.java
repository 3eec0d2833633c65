package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/** What the download cache knows of one uri. */
public class CacheItem {
	/**
	 * Stored by name in cache files, so a renamed constant makes old files fail to read.
	 */
	enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	boolean downloaded;
	/** The local file name of the uri in the cache directory. */
	String fileName;
	String filePath;
	int size;
	CacheState state = CacheState.NONE;

	static CacheItem empty() {
		// A new object each time, so a caller's changes never reach a shared one.
		return new CacheItem();
	}
}
