package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446713$16 implements TrackLookup.Listener {
    final Audio446713 owner;
    final AudioItem valAudioItem;

    Audio446713$16(final Audio446713 this$0, final AudioItem val$item) {
        super();
        this.owner = this$0;
        this.valAudioItem = val$item;
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.owner.showTrackInfo(this.valAudioItem, streamMetadata);
    }

    @Override
    public final void onFailure(final String s, final int n) {
        // Status codes -3 and -1 keep the accompanying string in lastBadHtml; all other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
