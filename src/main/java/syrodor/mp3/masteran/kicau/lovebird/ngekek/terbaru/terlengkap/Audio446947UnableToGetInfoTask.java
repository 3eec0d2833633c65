/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.widget.Toast;

final class Audio446947UnableToGetInfoTask implements Runnable {
	final Audio446947 audio;

	Audio446947UnableToGetInfoTask(final Audio446947 audio) {
		this.audio = audio;
	}

    @Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
