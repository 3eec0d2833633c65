/*
 * Listener that passes stream metadata for one AudioItem to the activity's showTrackInfo. On
 * failure it keeps the returned text in lastBadHtml, but only for status codes -3 and -1.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446939TrackLookupListener implements TrackLookup.Listener
{
    final Audio446939 thisActivity;
    final AudioItem item;

    Audio446939TrackLookupListener(final Audio446939 thisActivity, final AudioItem item)
    {
        this.thisActivity = thisActivity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata)
    {
        thisActivity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(final String bad, final int statusCode)
    {
        // Any other status code leaves lastBadHtml as it was.
        if((-3 == statusCode) ||
                (-1 == statusCode))
            thisActivity.lastBadHtml = bad;
    }
}
