package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist. */
public class AudioService extends Service {
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
