package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file into a map for AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR. */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FILENAME");
		String result;
		try {
			// The map is handed over before the reply, which tells the service to fetch it.
			AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName, AudioCacheService.defaultCapacity()));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Receivers tell the outcome by the action: the broadcast prefix followed by LOADED,
		// FILE_NOT_FOUND or ERROR.
		Intent reply = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is echoed, the file name among them, so a receiver can tell
		// which load answered.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
