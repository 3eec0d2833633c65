/*
 * TrackLookup.Listener tied to one AudioItem that passes metadata to Audio446947.showTrackInfo
 * with that item, and keeps the failure source only for status codes -3 and -1.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

final class Audio446947TrackLookupListener implements TrackLookup.Listener {
	final Audio446947 audio;
    final AudioItem item;
    
    Audio446947TrackLookupListener(final Audio446947 audio, final AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
    	audio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onFailure(final String source, final int statusCode) {
    	// Other status codes are ignored, and nothing is shown to the user here.
    	if (statusCode == -3 || statusCode == -1)
    		audio.lastBadHtml = source;
    }
}
