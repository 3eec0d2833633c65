/*
 * Handles each request on the IntentService worker thread. It opens the track from the app's
 * assets or from the audio cache's downloaded copy, then adds a media store entry in the shared
 * folder for the requested sound type. It copies the bytes into that entry and sets its uri as the
 * device default for the type. Each request, whether it succeeds or fails, ends in exactly one
 * local broadcast that carries the request's extras, so a receiver can match the reply to its
 * request.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the media store's shared storage and makes it the default
 * ringtone, notification or alarm sound; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix shared by the extra keys and by the RINGTONE_SET and ERROR reply actions.
	 */
	private static final String P = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// With no type extra, the track becomes the ringtone.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// The reply stays ERROR unless setActualDefaultRingtoneUri returns normally.
		Intent reply = new Intent(P + "ERROR");
		// A live stream has no file to copy, so it gets the ERROR reply without any attempt.
		if (item != null && !item.source.isLiveStream()) {
			try {
				// open runs as an argument before copy starts, so a missing download fails before
				// any media store entry is inserted.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, open(item, folder), type));
				reply = new Intent(P + "RINGTONE_SET");
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras, including the item and type, into the reply.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/** The asset, or the downloaded copy of a remote track. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The asset path is the item's uri, under the folder when one is given: folder "birds"
			// and uri "a.mp3" open "birds/a.mp3".
			return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// A remote track is usable only once the cache marks it downloaded; otherwise the
		// IOException becomes the ERROR reply.
		if (cache == null || !cache.getItem(item.uri).downloaded) {
			throw new IOException("Not downloaded: " + item.uri);
		}
		return new FileInputStream(cache.getFilePath(item.uri));
	}

	/** Adds the track to the media store in the shared folder of its sound type and writes it there. */
	private Uri copy(AudioItem item, InputStream in, int type) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// TYPE_ALARM goes to the Alarms folder and TYPE_NOTIFICATION to Notifications; any other
		// type goes to Ringtones.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			// The input stream is closed here because the try-with-resources below, which would
			// otherwise close it, is never reached.
			in.close();
			throw new IOException("Not added to the media store: " + item.uri);
		}
		// Both streams are closed when copying ends, whether it ends normally or by an exception.
		try (InputStream input = in; OutputStream out = getContentResolver().openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		return uri;
	}
}
