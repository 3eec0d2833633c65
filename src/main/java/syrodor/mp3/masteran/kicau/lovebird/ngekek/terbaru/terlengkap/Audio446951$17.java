package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446951$17 implements
		TrackInfoCallback {

	Audio446951$17(Audio446951 audio446951, AudioItem audioItem) {
		this.item = audioItem;
		this$0 = audio446951;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		// Closes dialog 3 before showing dialog 2 with the loaded info.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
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
