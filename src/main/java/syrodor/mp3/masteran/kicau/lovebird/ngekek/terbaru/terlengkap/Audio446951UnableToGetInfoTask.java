/*
 * Runnable that, when run, removes the activity's managed dialog with id 3 and shows a long toast
 * saying track info could not be fetched.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.widget.Toast;

final class Audio446951UnableToGetInfoTask implements
		Runnable {

	Audio446951UnableToGetInfoTask(Audio446951 audio446951) {
		activity = audio446951;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio446951 activity;
}
