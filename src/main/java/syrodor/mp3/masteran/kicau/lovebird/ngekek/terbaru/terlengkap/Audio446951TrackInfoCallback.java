/*
 * Takes a TrackInfo lookup result for an Audio446951 item, fills the activity's track-info fields
 * from it and the item, then swaps dialog 3 for dialog 2.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446951TrackInfoCallback implements
		TrackInfoCallback {

	Audio446951TrackInfoCallback(Audio446951 audio446951, AudioItem audioItem) {
		this.item = audioItem;
		activity = audio446951;
	}

	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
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
