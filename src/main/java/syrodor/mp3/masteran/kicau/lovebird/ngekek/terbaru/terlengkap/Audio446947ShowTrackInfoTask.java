/*
 * Runnable that fills Audio446947's track-info fields from the AudioItem's title and description
 * only, blanks artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446947ShowTrackInfoTask implements Runnable {
	final Audio446947 audio;
	final AudioItem item;

    Audio446947ShowTrackInfoTask(final Audio446947 audio, final AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;        
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoDisplay();
    	audio.showDialog(2);
    }
}
