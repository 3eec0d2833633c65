/*
 * Fills the owner's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast left empty, then refreshes and shows them. Every field is set before refreshTrackInfo,
 * updateTrackInfoDisplay and showDialog(2) run, and dialog 3 is removed first.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446713ShowTrackInfoTask implements Runnable {
    final Audio446713 owner;
    final AudioItem item;

    Audio446713ShowTrackInfoTask(final Audio446713 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // resetTrackInfo runs before the assignments, so nothing from an earlier track survives in
        // the fields set below.
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoDisplay();
        this.owner.showDialog(2);
    }
}
