package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.widget.Toast;

final class Audio446951$19 implements
		Runnable {

	Audio446951$19(Audio446951 audio446951) {
		this$0 = audio446951;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that no track info could be fetched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio446951 this$0;
}
