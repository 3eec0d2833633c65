package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/**
 * Ties one lookup to its item, so metadata is shown against the item the lookup started with.
 */
final class Audio446951TrackLookupListener implements
		TrackLookup.Listener {

	Audio446951TrackLookupListener(Audio446951 audio446951, AudioItem item) {
		this.item = item;
		activity = audio446951;
	}

	// New track info came back. Update our views.
	@Override
	public final void onMetadata(StreamMetadata meta) {
		// Shows the returned stream metadata for the item this lookup was made for.
		activity.showTrackInfo(item, meta);
	}

	// Remember the value reported with these two error codes.
	@Override
	public final void onFailure(String url, int errorCode) {
		// Only error codes -3 and -1 record the URL; all other codes are ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			// A later failure with either code replaces the value stored before.
			activity.lastHtml = url;
		}
	}

	final AudioItem item;
	final Audio446951 activity;
}
