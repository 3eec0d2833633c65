/*
 * Saves one audio cache map to its file on an IntentService worker thread and reports the outcome
 * with a local broadcast. The start intent carries the file name, and the map is looked up in
 * AudioCacheService's in-memory caches under that name and written with its write method. The
 * broadcast action ends in SAVED, or in ERROR when no map is held or writing throws.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map that AudioCacheService keeps under a file name to that file; answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {
	/**
	 * Shared with AudioCacheUpdater through showNotification; it differs from the player's id 1,
	 * so the two notifications stay apart.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so the service shows its notification at once. */
	static void showNotification(Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.app_name))
				.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs before super queues the intent for the worker thread.
		showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries the same file name so a receiver can tell which cache it is about.
		reply.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
