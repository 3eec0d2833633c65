/*
 * Callback that takes a TrackInfo lookup result for one AudioItem, copies it into the owning
 * Audio446939 activity's track-info fields and shows them. The title and description always come
 * from the item. The artist, album and year come from the TrackInfo, or become empty strings when
 * the result is null.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446939TrackInfoCallback implements TrackInfoCallback
{
    final Audio446939 thisActivity;
    final AudioItem item;

    Audio446939TrackInfoCallback(final Audio446939 thisActivity, final AudioItem item)
    {
        this.thisActivity = thisActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        thisActivity.removeDialog(3);
        thisActivity.resetTrackInfo();

        thisActivity.trackInfoTitle = item.title;

        // A null result still opens dialog 2, with only the item's title and description filled.
        if(null != trackInfo)
        {
            thisActivity.trackInfoArtist = trackInfo.artist;
            thisActivity.trackInfoAlbum = trackInfo.album;
            thisActivity.trackInfoYear = trackInfo.year;
        }

        else
        {
            thisActivity.trackInfoArtist = "";
            thisActivity.trackInfoAlbum = "";
            thisActivity.trackInfoYear = "";
        }

        // The shoutcast text is cleared on both paths.
        thisActivity.trackInfoShoutcast = "";
        thisActivity.trackInfoDescription = item.description;

        thisActivity.refreshTrackInfo();
        thisActivity.showingTrackInfo = true;
        thisActivity.updateTrackInfoDisplay();
        thisActivity.showDialog(2);
    }
}
