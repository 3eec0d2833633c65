/*
 * Receives track info for one audio item and copies it into the owner's track-info fields, then
 * refreshes the display and swaps dialog 3 for dialog 2. Title and description always come from
 * the item, whatever the callback delivers. The fields are all written before refreshTrackInfo and
 * showDialog(2) run.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446713TrackInfoCallback implements TrackInfoCallback {
    final Audio446713 owner;
    final AudioItem item;

    Audio446713TrackInfoCallback(final Audio446713 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result is not an error here: artist, album and year become empty strings and the
        // dialog is still shown with the item's title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoDisplay();
        this.owner.showDialog(2);
    }
}
