package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.widget.Toast;

final class Audio446713$19 implements Runnable {
    final Audio446713 owner;

    Audio446713$19(final Audio446713 this$0) {
        super();
        this.owner = this$0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The 1 passed to makeText is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
