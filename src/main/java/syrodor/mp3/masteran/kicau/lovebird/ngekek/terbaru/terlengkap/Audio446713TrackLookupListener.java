/*
 * Relays a track lookup's outcome to the owning Audio446713, pairing any metadata with the item
 * captured at construction.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446713TrackLookupListener implements TrackLookup.Listener {
    final Audio446713 owner;
    final AudioItem item;

    Audio446713TrackLookupListener(final Audio446713 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onFailure(final String bad, final int statusCode) {
        // Only codes -3 and -1 store the string in lastBadHtml; any other failure code is dropped
        // silently.
        if (statusCode == -3 || statusCode == -1) {
            this.owner.lastBadHtml = bad;
        }
    }
}
