/*
 * Marks one key of a cache file as downloaded with its local path, writes the file and reports
 * SAVED or ERROR by local broadcast, all on an IntentService worker thread. The map comes from
 * AudioCacheService's held caches, else from the file, else a new empty map. After the write it is
 * put back into the held caches.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one AudioCacheService has selected,
 * saves that file and answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				try {
					// A missing file starts a fresh map below; any other read error skips to the
					// ERROR reply.
					map = AudioCacheMap.read(this, fileName, AudioCacheService.defaultCapacity());
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			}
			map.setDownloaded(key, true);
			map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.write(this, fileName);
			// Stored only after a successful write, so a failed save leaves the held caches as
			// they were.
			AudioCacheService.putCache(fileName, map);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent reply = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request, including key and path, are copied into the reply.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
