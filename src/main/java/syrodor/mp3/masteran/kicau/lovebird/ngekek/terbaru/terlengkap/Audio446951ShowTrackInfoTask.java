/*
 * Runnable that swaps dialog 3 for dialog 2 on Audio446951, filling the track-info fields from the
 * item's title and description only.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446951ShowTrackInfoTask implements
		Runnable {

	Audio446951ShowTrackInfoTask(Audio446951 audio446951, AudioItem audioItem) {
		this.item = audioItem;
		activity = audio446951;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// Unlike Audio446951TrackInfoCallback, this path has no TrackInfo, so artist, album and
		// year are always empty strings.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateTrackInfoDisplay();
		activity.showDialog(2);
	}

	final AudioItem item;
	final Audio446951 activity;
}
