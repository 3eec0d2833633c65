package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

/**
 * A live stream's status as its server's status page (7.html) gives it: one comma-separated line of
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title.
 */
public class StreamMetadata {
	/**
	 * empty() hands out this shared instance, so its public fields must not be changed.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata("");

	public int currentListeners;
	/** Non-zero when the stream is on the air. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";
	private boolean valid;

	public StreamMetadata(String html) {
		String body = html;
		// Only the text after "<body>" (6 characters) is parsed, and all tags are stripped first.
		int start = body.toLowerCase().indexOf("<body>");
		if (start >= 0) {
			body = body.substring(start + 6);
		}
		// The limit of 7 keeps commas inside the song title: "5,1,9,100,7,128,A, B" gives the
		// title "A, B".
		String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// With fewer than 7 fields, every count stays 0 and the metadata is invalid.
		if (fields.length < 7) {
			return;
		}
		try {
			currentListeners = Integer.parseInt(fields[0].trim());
			online = Integer.parseInt(fields[1].trim());
			peakListeners = Integer.parseInt(fields[2].trim());
			maxListeners = Integer.parseInt(fields[3].trim());
			uniqueListeners = Integer.parseInt(fields[4].trim());
			bitrate = Integer.parseInt(fields[5].trim());
			songTitle = fields[6].trim();
			valid = true;
		} catch (NumberFormatException e) {
			// A non-number resets every count to 0 and leaves valid false. songTitle stays ""
			// because it is assigned last.
			currentListeners = online = peakListeners = maxListeners = uniqueListeners = bitrate = 0;
		}
	}

	/** The shared metadata of a stream whose status is unknown. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/** True when the page was a status line. */
	boolean isValid() {
		return valid;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
