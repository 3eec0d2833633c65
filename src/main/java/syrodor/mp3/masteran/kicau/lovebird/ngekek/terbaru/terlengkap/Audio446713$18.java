package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446713$18 implements Runnable {
    final Audio446713 owner;
    final AudioItem val$item;

    Audio446713$18(final Audio446713 this$0, final AudioItem val$item) {
        super();
        this.owner = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This is the fallback when no track info is available: only the title and description are
        // shown, with the other fields blank.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoDisplay();
        this.owner.showDialog(2);
    }
}
