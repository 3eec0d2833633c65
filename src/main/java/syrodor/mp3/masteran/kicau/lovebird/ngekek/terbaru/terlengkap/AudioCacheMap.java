/*
 * Keeps one record per uri (state, download flag, size, file name and path) in an access-ordered
 * LinkedHashMap bounded by a capacity, and saves or loads the records as a JSON array. Setters
 * create a record on first touch through item(), while getters give defaults for unknown uris:
 * empty path, NONE state or CacheItem.empty(). Eviction runs inside each put once the size passes
 * capacity.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index, keyed by uri. Past its capacity the least recently used entry is dropped and its
 * file deleted. Read on the savers' threads too, so every method holds the map's lock.
 */
public class AudioCacheMap {
	/**
	 * Told of each evicted entry whose file existed, with whether deleting it worked.
	 */
	interface DeleteListener {
		void onDelete(String uri, String path, boolean deleted);
	}

	/** A shared empty map; it is never changed. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	AudioCacheApi.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The true flag orders by access, so each get or put moves the uri to the newest end;
		// containsKey does not, so isCached leaves order alone.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// With capacity 2, adding a third uri makes size 3 and the eldest goes; capacity 0
				// evicts every insertion.
				if (size() <= capacity) {
					return false;
				}
				String path = eldest.getValue().filePath;
				// The file is deleted only when a listener is set; without one the entry still
				// leaves the map and its file stays.
				if (path != null && new File(path).exists() && AudioCacheMap.this.deleteListener != null) {
					AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, new File(path).delete());
				}
				return true;
			}
		};
	}

	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/** Takes in the other map's entries; where both know a uri, the other map's entry wins. */
	synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// Each put counts as a use and may evict, so merged entries become the newest and can
			// push out this map's older ones.
			items.putAll(other.items);
		}
	}

	synchronized boolean isCached(String uri) {
		return items.containsKey(uri);
	}

	void setState(String uri, CacheItem.CacheState state) {
		synchronized (this) {
			item(uri).state = state;
		}
		// Runs after the lock is released, so the listener is called without holding the map.
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, state);
		}
	}

	synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	synchronized void setSize(String uri, int size) {
		item(uri).size = size;
	}

	void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
		setSize(uri, size);
		setState(uri, state);
	}

	String getDirectory() {
		return new File(NetworkState.getContext().getCacheDir(), "audio_cache").getPath();
	}

	synchronized boolean hasFile(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.filePath != null && item.filePath.length() > 0;
	}

	synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.filePath != null ? item.filePath : "";
	}

	String getTempPath(String uri) {
		return new File(getDirectory(), getLocalName(uri)).getPath();
	}

	synchronized void setFilePath(String uri, String path) {
		CacheItem item = item(uri);
		item.filePath = path;
		item.fileName = new File(path).getName();
	}

	synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	/** The file name of the uri in the cache directory: its last segment, made unique by the uri's hash. */
	synchronized String getLocalName(String uri) {
		CacheItem item = items.get(uri);
		if (item != null && item.fileName != null) {
			return item.fileName;
		}
		// A uri ending in /song.mp3 gives its hashCode in hex, an underscore, then song.mp3; with
		// no segment the suffix is audio.
		String segment = Uri.parse(uri).getLastPathSegment();
		return Integer.toHexString(uri.hashCode()) + "_" + (segment != null ? segment : "audio");
	}

	/** Reads a map that {@link #write} saved in the app's files dir. */
	static AudioCacheMap read(Context context, String fileName, int capacity) throws IOException {
		try (InputStream in = context.openFileInput(fileName)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			JSONArray array = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
			AudioCacheMap map = new AudioCacheMap(capacity, null);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.downloaded = json.getBoolean("downloaded");
				// Missing name or path stay null; a missing uri, downloaded, size or state fails
				// the whole read.
				item.fileName = json.optString("fileName", null);
				item.filePath = json.optString("filePath", null);
				item.size = json.getInt("size");
				item.state = CacheItem.CacheState.valueOf(json.getString("state"));
				map.items.put(json.getString("uri"), item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			// Bad JSON or an unknown state name surfaces as IOException, like a failed file read.
			throw new IOException(e);
		}
	}

	synchronized void write(Context context, String fileName) throws IOException {
		// JSONObject.put with a null value leaves the key out, and read turns a missing key back
		// into null.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			JSONArray array = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject().put("uri", entry.getKey()).put("downloaded", item.downloaded)
						.put("fileName", item.fileName).put("filePath", item.filePath).put("size", item.size)
						.put("state", item.state.name()));
			}
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
