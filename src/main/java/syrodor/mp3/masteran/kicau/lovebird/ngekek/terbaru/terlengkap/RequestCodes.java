package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process. */
final class RequestCodes {
	/**
	 * The first code handed out is 101, and the count restarts in each new process.
	 */
	private static final AtomicInteger last = new AtomicInteger(100);

	static int next() {
		return last.incrementAndGet();
	}
}
