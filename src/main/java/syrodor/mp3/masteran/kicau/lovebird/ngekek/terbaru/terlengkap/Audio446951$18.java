package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446951$18 implements
		Runnable {

	Audio446951$18(Audio446951 audio446951, AudioItem audioItem) {
		this.item = audioItem;
		this$0 = audio446951;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's own title and description, with every lookup field
		// left blank.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.updateTrackInfoDisplay();
		this$0.showDialog(2);
	}

	final AudioItem item;
	final Audio446951 this$0;
}
