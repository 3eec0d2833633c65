/*
 * TrackInfoCallback that fills Audio446947's track-info fields from a lookup result and swaps
 * dialog 3 for dialog 2; the title and description always come from the AudioItem.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446947TrackInfoCallback implements TrackInfoCallback {
	final Audio446947 audio;
	final AudioItem item;

    Audio446947TrackInfoCallback(final Audio446947 audio, final AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        } else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoDisplay();
        audio.showDialog(2);
    }
}
