/*
 * Runnable that fills the owning Audio446942 activity's track-info fields from one AudioItem alone
 * and then shows them; the title and description come from the item, and the artist, album, year
 * and shoutcast fields are set to empty strings.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446942ShowTrackInfoTask implements Runnable
{
    final Audio446942 thisActivity;
    final AudioItem item;

    Audio446942ShowTrackInfoTask(final Audio446942 thisActivity, final AudioItem item)
    {
        this.thisActivity = thisActivity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, and resetTrackInfo runs before any field
        // is assigned, so whatever it does happens ahead of the new values.
        thisActivity.removeDialog(3);
        thisActivity.resetTrackInfo();

        thisActivity.trackInfoTitle = item.title;
        thisActivity.trackInfoArtist = "";
        thisActivity.trackInfoAlbum = "";
        thisActivity.trackInfoYear = "";
        thisActivity.trackInfoShoutcast = "";
        thisActivity.trackInfoDescription = item.description;

        thisActivity.refreshTrackInfo();
        // The flag is set before updateTrackInfoDisplay, so that call already sees it as true.
        thisActivity.showingTrackInfo = true;
        thisActivity.updateTrackInfoDisplay();
        thisActivity.showDialog(2);
    }
}
