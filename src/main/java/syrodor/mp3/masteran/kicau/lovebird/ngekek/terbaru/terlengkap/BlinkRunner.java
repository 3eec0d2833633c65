package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop. */
final class BlinkRunner implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	BlinkRunner(Runnable task) {
		this.task = task;
	}

	void start() {
		// Removed first so repeated starts keep a single chain.
		handler.removeCallbacks(this);
		handler.post(this);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		task.run();
		// Rescheduled after the task, so the 500 ms count from the task's end, and a task that
		// throws ends the chain.
		handler.postDelayed(this, 500);
	}
}
