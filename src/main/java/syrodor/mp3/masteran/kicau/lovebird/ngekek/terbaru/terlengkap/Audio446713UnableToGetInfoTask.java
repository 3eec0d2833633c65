/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be got.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.widget.Toast;

final class Audio446713UnableToGetInfoTask implements Runnable {
    final Audio446713 owner;

    Audio446713UnableToGetInfoTask(final Audio446713 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
