/*
 * Reads the chosen player type from a private preferences file and falls back to STREAM when
 * nothing is stored.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;

/** The player settings kept in the app's preferences. */
final class PodcastPreferences {
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException for a stored name that is not a PlayerType
		// constant.
		return PlayerType.valueOf(name);
	}
}
