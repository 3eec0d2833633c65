/*
 * Runnable that removes dialog 3 from the owning Audio446942 activity and shows a long toast
 * saying that track info could not be obtained.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.widget.Toast;

final class Audio446942UnableToGetInfoTask implements Runnable
{
    final Audio446942 thisActivity;

    Audio446942UnableToGetInfoTask(final Audio446942 thisActivity)
    {
        this.thisActivity = thisActivity;
    }

    @Override
    public final void run()
    {
        thisActivity.removeDialog(3);
        // The activity serves as the Context for the toast.
        Toast.makeText(thisActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
