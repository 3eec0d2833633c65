package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import java.util.Locale;

/** Formats a time in ms as m:ss. */
final class TimeFormat {
	static String format(int ms) {
		// Negative times show as 0:00. Minutes do not wrap into hours: 75500 ms gives "1:15", and
		// 3600000 ms gives "60:00".
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
