/*
 * Holds a screen's ordered tracks, a current index and its shuffle and repeat modes, and moves
 * through them for AudioService. PlaylistBuilder turns resource arrays into a playlist through a
 * PlaylistExpander, which copies the arrays into AudioItems and can be cancelled between items.
 * PlaylistLoader writes a playlist to a private JSON file with a timestamp and reads it back; open
 * has to run before read.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A screen's list of tracks with its current track and its play modes. */
public class Playlist {
	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum AdvanceReason { MANUAL }

	enum ExpandPolicy { AUTOMATIC }

	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Written by AudioService whenever its state changes or the playlist is handed to it.
	 */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The assets sub-folder of the asset tracks, or null. */
	String folder;
	/** The class of the screen that owns the playlist. */
	String id;
	String name;
	String title;
	String fileName;
	// Descriptive fields that the playlist managers carry over when they expand a playlist.
	String description, artwork, category, language, sourceName, sourceType, author, genre, creator, location,
			image, summary, extras;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex stores any value, and getItem turns an
	 * out-of-range index into null.
	 */
	private int currentIndex = -1;

	/** True when the track arrays list tracks, so the playlist is made by a playlist manager. */
	static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources resources = context.getResources();
		// Example: three track types and zero files give false.
		return resources.getStringArray(trackTypesResId).length > 0
				&& resources.getStringArray(trackFilesResId).length > 0;
	}

	/** Nothing to check: the playlists keep no state outside their instances. */
	static void validateState() {
	}

	int size() {
		return items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		// -1 never counts, even when nothing is current.
		return isValidIndex(index) && index == currentIndex;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by uri and title; the first match wins.
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Matches by uri alone, so of two tracks with one uri the first is found.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same screen's playlist: same name and owner. */
	boolean matches(Playlist other) {
		return other != null && TextUtils.equals(name, other.name) && TextUtils.equals(id, other.id);
	}

	boolean isSameObject(Object other) {
		return this == other;
	}

	boolean hasSameTracks(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Compares uris position by position, so the same tracks in another order don't count
			// as the same.
			if (!TextUtils.equals(getUrl(i), other.getUrl(i))) {
				return false;
			}
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			// AudioItem keeps Object.equals, so indexOf finds this very instance wherever the
			// shuffle moved it.
			currentIndex = items.indexOf(current);
		}
	}

	/** Moves to the track before; from the first, to the last when all tracks repeat. */
	void previous() {
		// Example: index 2 goes to 1; index 0 goes to the last only under ALL_TRACKS and otherwise
		// stays 0; -1 stays -1.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
		}
	}

	/** Moves to the next track; after the last, to the first when all tracks repeat. */
	boolean advance(AdvanceReason reason) {
		// Example with three tracks: index 1 goes to 2; index 2 wraps to 0 under ALL_TRACKS,
		// otherwise the call returns false and the index stays 2. An empty list always returns
		// false.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Makes a screen's playlist: a placeholder for its manager to expand, or the list of its track arrays. */
	static class PlaylistBuilder {
		String name;
		ExpandPolicy expandPolicy;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String playlistId;
		/**
		 * Collects the tracks of every addResources call; its null id and title are replaced in
		 * build.
		 */
		private final PlaylistExpander tracks = new PlaylistExpander(null, null);

		/**
		 * The context is not kept.
		 */
		PlaylistBuilder(Context context) {
		}

		PlaylistBuilder addResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int trackTypesResId) {
			Resources resources = context.getResources();
			// Each call appends, so several resource sets make one list in call order.
			tracks.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
			return this;
		}

		Playlist build() {
			Playlist playlist = tracks.build();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.title = name;
			// The name also serves as title and file name; folder stays null, so AudioService
			// opens asset tracks from the assets root.
			playlist.fileName = name;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/** Turns a manager's track arrays into a playlist; it can be cancelled from another thread. */
	static class PlaylistExpander {
		String name;
		String description, artwork, category, language, sourceName, sourceType, author, genre, creator, location,
				image, summary, extras;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean running;
		private volatile boolean built;
		private volatile boolean cancelled;

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// running stays true until build, even after the copy finishes.
			running = true;
			// Cancellation is checked before each item, so a cancel from another thread stops the
			// copy between items and keeps the tracks added so far.
			for (int i = 0; i < files.length && !cancelled; i++) {
				// Titles, descriptions and types shorter than files give null for the missing
				// entries, and a null or unknown type becomes REMOTE.
				tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
						i < descriptions.length ? descriptions[i] : null,
						AudioItem.SourceType.of(i < trackTypes.length ? trackTypes[i] : null)));
			}
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.items.addAll(tracks);
			playlist.id = id;
			playlist.title = title;
			// name falls back to the title when none was set.
			playlist.name = name != null ? name : title;
			playlist.fileName = title;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.language = language;
			playlist.sourceName = sourceName;
			playlist.sourceType = sourceType;
			playlist.author = author;
			playlist.genre = genre;
			playlist.creator = creator;
			playlist.location = location;
			playlist.image = image;
			playlist.summary = summary;
			playlist.extras = extras;
			running = false;
			built = true;
			return playlist;
		}

		boolean isRunning() {
			return running;
		}

		boolean isPending() {
			// True only before addTracks and while neither built nor cancelled.
			return !running && !built && !cancelled;
		}

		boolean isCancelled() {
			return cancelled;
		}

		void cancel() {
			cancelled = true;
		}
	}

	/** Saves a playlist as JSON in the app's files dir with the time it was saved, and reads it back. */
	static class PlaylistLoader {
		enum LoadCancelMode { NONE, CANCEL }

		volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
		/** When the opened file was saved, in ms. */
		long timestamp;
		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean running;
		private volatile boolean done;
		private boolean failed;

		PlaylistLoader() {
			this(null);
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; a missing file throws FileNotFoundException, an unreadable one fails. */
		void open(Context context, String fileName) throws IOException {
			running = true;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each 8 KiB read; a cancelled open keeps no JSON
				// and no timestamp.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
				if (!isCancelled()) {
					json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
					// A file without a timestamp fails like malformed JSON: failed is set and
					// nothing is thrown.
					timestamp = json.getLong("timestamp");
				}
			} catch (JSONException e) {
				// Only parse errors are caught; I/O errors, including FileNotFoundException, still
				// propagate after finally marks done.
				failed = true;
			} finally {
				running = false;
				done = true;
			}
		}

		/**
		 * Must follow a successful open, since it parses the JSON that open kept.
		 */
		Playlist read(Context context) throws IOException {
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.title = json.optString("title", null);
				result.fileName = json.optString("fileName", null);
				result.folder = json.optString("folder", null);
				// A missing mode or source throws JSONException and a name that is no constant
				// throws IllegalArgumentException; both are rethrown as IOException.
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.SourceType.valueOf(track.getString("source")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		void save(Context context, String fileName) throws IOException {
			running = true;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				JSONArray tracks = new JSONArray();
				// Needs the playlist given to the constructor.
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("source", item.source.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				timestamp = System.currentTimeMillis();
				// org.json drops a key put with a null value, so null fields are absent from the
				// file and read back as null by optString.
				json.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("title", playlist.title).put("fileName", playlist.fileName).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
				done = true;
			}
		}

		boolean isCancelled() {
			return cancelMode == LoadCancelMode.CANCEL;
		}

		boolean hasFailed() {
			return failed;
		}

		boolean isRunning() {
			return running;
		}

		boolean isPending() {
			// True until open or save has finished; done stays true afterwards.
			return !running && !done;
		}
	}
}
