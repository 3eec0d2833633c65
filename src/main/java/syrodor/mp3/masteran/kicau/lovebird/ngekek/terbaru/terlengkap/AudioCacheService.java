/*
 * Keeps an in-memory map of cached audio items keyed by source URI, tied to a named cache file,
 * and hands the real work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records a finished download
 * in a cache file that is not the current one. Requests arrive as start-command actions or as
 * direct calls from clients bound through the binder. Results come back as local broadcasts caught
 * by four inner receivers, which update the map, the pending URL set and the active download
 * count, then rebroadcast under this service's own action names. A static name-to-map table is
 * shared so that selecting, saving and merging files can reuse maps already in memory. The
 * foreground notification is shown when a download starts and removed when the count of running
 * downloads falls back to zero.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Actions accepted by onStartCommand, each built as the shared prefix plus a suffix.
     * ACTION_START and ACTION_SET_ITEM reach the switch but do no work there.
     */
    private static final String ACTION_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

    /**
     * Extra keys for start-command intents; SF_FILENAME also tags saver and loader result
     * broadcasts and the LOADED, SAVED and CANCELLED broadcasts sent from here. SF_PREFIX and
     * BF_PREFIX hold the same text, so both families of keys share one namespace and only their
     * suffixes keep them apart.
     */
    private static final String SF_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.";
    public static final String SF_FILENAME = SF_PREFIX + "FILENAME";
    private static final String SF_ONLY_IF_CHANGED = SF_PREFIX + "ONLY_IF_CHANGED";
    private static final String SF_MERGE_AND_DELETE = SF_PREFIX + "MERGE_AND_DELETE";

    public static final String SF_AUTOPLAY_INTENT = SF_PREFIX + "AUTOPLAY_INTENT";

    /**
     * Actions this service sends through LocalBroadcastManager, so only receivers in the same
     * process see them.
     */
    private static final String BROADCAST_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.broadcast.";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    /**
     * Extra keys carried by outgoing broadcasts and by intents sent to the downloader and updater;
     * the private ones are used only between this service and those helpers.
     */
    public static final String BF_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.";
    public static final String BF_FROM_URI = BF_PREFIX + "FROM_URI";
    public static final String BF_TO_PATH = BF_PREFIX + "TO_PATH";
    public static final String BF_STATUS = BF_PREFIX + "STATUS";
    public static final String BF_FILE = BF_PREFIX + "FILE";
    public static final String BF_ERROR_MESSAGE = BF_PREFIX + "ERROR_MESSAGE";
    private static final String BF_AUTOPLAY = BF_PREFIX + "AUTOPLAY";
    private static final String BF_AUDIO_CACHE_FILENAME = BF_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String BF_KEY = BF_PREFIX + "KEY";
    private static final String BF_PATH = BF_PREFIX + "PATH";
    private static final String BF_ACCEPT_HEADER = BF_PREFIX + "ACCEPT_HEADER";
    private static final String BF_TIMESTAMP = BF_PREFIX + "TIMESTAMP";
    private static final String BF_OVERWRITE = BF_PREFIX + "OVERWRITE";
    private static final String BF_UNACCEPTABLE_MIME_TYPES = BF_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String BF_PROGRESS_BYTES = BF_PREFIX + "PROGRESS_BYTES";
    private static final String BF_TOTAL_BYTES = BF_PREFIX + "TOTAL_BYTES";

    /**
     * Only DOWNLOADER_ACTION_CANCEL is sent to FileDownloader; the broadcast actions are the ones
     * FileDownloaderReceiver is registered for in onCreate.
     */
    private static final String DOWNLOADER_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.FileDownloader.";
    private static final String DOWNLOADER_ACTION_CANCEL = DOWNLOADER_PREFIX + "action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = DOWNLOADER_PREFIX + "broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = DOWNLOADER_PREFIX + "broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = DOWNLOADER_PREFIX + "broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = DOWNLOADER_PREFIX + "broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = DOWNLOADER_PREFIX + "broadcast.ERROR";

    /**
     * Result actions matched by AudioCacheSaverReceiver.
     */
    private static final String SAVER_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCacheSaver.";
    private static final String SAVER_BROADCAST_SAVED = SAVER_PREFIX + "broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = SAVER_PREFIX + "broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = SAVER_PREFIX + "broadcast.ERROR";

    /**
     * Result actions matched by AudioCacheLoaderReceiver; FILE_NOT_FOUND is told apart from a
     * general ERROR.
     */
    private static final String LOADER_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCacheLoader.";
    private static final String LOADER_BROADCAST_LOADED = LOADER_PREFIX + "broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = LOADER_PREFIX + "broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = LOADER_PREFIX + "broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = LOADER_PREFIX + "broadcast.ERROR";

    /**
     * SET_DOWNLOADED is sent to AudioCacheUpdater; the broadcast actions are those
     * AudioCacheUpdaterReceiver listens for.
     */
    private static final String UPDATER_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCacheUpdater.";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = UPDATER_PREFIX + "action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = UPDATER_PREFIX + "broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = UPDATER_PREFIX + "broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = UPDATER_PREFIX + "broadcast.ERROR";

    /**
     * Channel id created in onCreate on API 26 and above and used by the notification builder.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Capacity given to every AudioCacheMap this class creates, and returned by defaultCapacity.
     */
    private static final int DEFAULT_CAPACITY = 1024;
    /**
     * Null whenever no URL is pending: every removal that empties the set sets it back to null,
     * and addPending creates it again on demand.
     */
    private Set<String> pendingUrls; // urls that are downloading or enqueued
    private AudioCacheMap cache;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Millisecond stamps from System.currentTimeMillis compared by isChanged; a change at 5000
     * with a last save at 4000 counts as unsaved, and a save result at 6000 clears that until the
     * next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Empty means no file has been selected yet; switchCache is the only method here that sets it
     * to a name.
     */
    private String currentFileName = "";
    /**
     * Name of the save currently in flight; startSaver refuses a second save of the same name
     * until the saver reports a result.
     */
    private String savingFileName;
    /**
     * Name of the load currently in flight; startLoader refuses a second load of the same name,
     * and the loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * A file to load after the save in flight finishes; the saver receiver starts its loader on
     * any save outcome and then clears it.
     */
    private String queuedFileName = "";
    /**
     * Static, so it is shared by every instance of the service and by the static putCache and
     * getCache; it is created lazily as a ConcurrentHashMap and keeps maps for files other than
     * the current one.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented by showForegroundNotification for each started download and decremented on each
     * terminal result for a pending or current-file URL, clamped at zero; reaching zero saves
     * unsaved changes and leaves the foreground state.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to each map this service makes current; a failed delete becomes an error broadcast
     * with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (uri, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(uri, path);
        }
        else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Every item status change stamps lastChangeTime, so the next saveIfChanged writes the map,
     * then fans out as a local broadcast and to the bound client's listener if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = (fileName, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(fileName, status);
        if (statusListener != null) {
            statusListener.onStatusChanged(fileName, status);
        }
    };



    /**
     * The map exists before onCreate runs, but its status listener is only attached in onCreate.
     */
    public AudioCacheService()
    {
        currentFileName = "";
        queuedFileName = "";
        cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
    }

    static int defaultCapacity()
    {
        return DEFAULT_CAPACITY;
    }

    /**
     * Handles results from AudioCacheUpdater for downloads that belonged to another cache file;
     * each action needs a non-empty key, which is the source URI copied in by
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(BF_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra(BF_PATH);
                // autoplay
                boolean autoplay = intent.getBooleanExtra(
                        AudioCacheService.BF_AUTOPLAY,
                        false);
                if (autoplay) {
                    // The PendingIntent travels in the extras copied from the downloader
                    // broadcast; if it was cancelled meanwhile, the autoplay step is skipped and
                    // the save is still handled.
                    Parcelable parcel = intent.getParcelableExtra(
                            AudioCacheService.SF_AUTOPLAY_INTENT);
                    if (parcel != null) {
                        PendingIntent autoplayIntent = (PendingIntent) parcel;
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                            // the autoplay intent is no longer valid
                        }
                    }
                }

                // BROADCAST_SAVED
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;

                    // Clamped so an extra result cannot leave a negative count;
                    // stopForeground(true) also removes the download notification.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    // A URL this instance was not tracking is still announced to listeners, but
                    // the count is left alone.
                    broadcastDownloaded(key, path);
                }
            }
            else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(BF_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                // BROADCAST_CANCELLED
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(BF_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }
                // BROADCAST_ERROR
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader, both for a normal load of the current file and for a
     * merge request made by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String sf = intent.getStringExtra(SF_FILENAME);
                if (sf == null || sf.length() == 0) {
                    return;
                }
                // In merge mode the loaded file's map is folded into the current items, becomes
                // the current map, and the source file is removed.
                boolean mergeAndDelete = intent.getBooleanExtra(SF_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    if (sf == null || sf.length() == 0 || sf.equals(currentFileName)) {
                        return;
                    }
                    // Only a map already stored under sf in cacheMaps can be merged; without one
                    // the broadcast is dropped and the file is left as it is.
                    AudioCacheMap cache = getCache(sf);
                    if (cache == null) {
                        return;
                    }
                    if (cache != null) {
                        cache.deleteListener = deleteListener;
                        cache.statusListener = cacheStatusListener;
                        // The current map's items are merged into the loaded map, which then
                        // replaces it and is registered under currentFileName, so later saves of
                        // the current file write the combined items.
                        if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                            cache.mergeFrom(AudioCacheService.this.cache);
                        }
                        AudioCacheService.this.cache = cache;
                        putCache(currentFileName, AudioCacheService.this.cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; the delete runs in the background and its result is ignored.
                    File file = AudioCacheService.this.getFileStreamPath(sf);
                    String path = file.getAbsolutePath();
                    // delete the merged cache file
                    if (file.exists()) {
                        new FileDeleteTask(result -> {}).execute(path);
                    }
                    // The not-found flag stops a later mergeAndDelete of the same name from
                    // loading it again, and dropping the cacheMaps entry leaves the merged map
                    // reachable only under the current file name.
                    markNotFound(AudioCacheService.this, sf);
                    if (sf != null && sf.length() > 0) {
                        if (cacheMaps != null) {
                            cacheMaps.remove(sf);
                        }
                    }
                    // Stamping the change time makes the next saveIfChanged write the merged
                    // items.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(sf);
                    return;
                }
                // A normal load result is applied only if sf is still the selected file;
                // switchCache with currentFlag true picks up the stored map and merges in items
                // added while the load ran.
                if (sf.equals(currentFileName)) {
                    switchCache(sf, true);
                    if (sf.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(sf);
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String sf = intent.getStringExtra(SF_FILENAME);
                if (sf == null) {
                    return;
                }
                if (sf.equals(loadingFileName)) {
                    broadcastCancelled(sf);
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // In merge mode a missing file is recorded in preferences so mergeAndDelete skips
                // it from then on; in a normal load it becomes a generic error broadcast.
                String sf = intent.getStringExtra(SF_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(SF_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, sf);
                    return;
                }
                if (sf == null) {
                    return;
                }
                if (sf.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if (LOADER_BROADCAST_ERROR.equals(action)) {
                // Errors during a merge are dropped without a broadcast; the file keeps no
                // not-found flag, so a later merge may try it again.
                String sf = intent.getStringExtra(SF_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(SF_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    return;
                }
                if (sf == null) {
                    return;
                }
                if (sf.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader results; most actions act only when the download was started for the
     * current file or its URL is already in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // equals with a missing extra yields false, so a broadcast without a cache file name
            // counts as belonging to another file.
            boolean currentFile = currentFileName.equals(
                    intent.getStringExtra(BF_AUDIO_CACHE_FILENAME));
            // Marks the item DOWNLOADING and adds it to the pending set; the set ignores
            // duplicates, so a URL already added by startDownload is stored once.
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(BF_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!(currentFile || cache.isCached(fromUri))) {
                    return;
                }
                String path = intent.getStringExtra(BF_TO_PATH);
                cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPending(fromUri);
                broadcastDownloading(fromUri, path);
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra(BF_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (currentFile || cache.isCached(fromUri)) {
                    String path = intent.getStringExtra(BF_TO_PATH);
                    // Both the downloaded flag and the state are set, since the two are kept
                    // separately in the map.
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // autoplay
                    boolean autoplay = intent.getBooleanExtra(
                            AudioCacheService.BF_AUTOPLAY,
                            false);
                    if (autoplay) {
                        Parcelable parcel = intent.getParcelableExtra(
                                AudioCacheService.SF_AUTOPLAY_INTENT);
                        if (parcel != null) {
                            PendingIntent autoplayIntent = (PendingIntent) parcel;
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }
                    // Worked out before the pending entry is removed: a download for another file
                    // that this instance never started did not raise activeDownloads, so it must
                    // not lower it either.
                    boolean isForeignDelivery = !currentFile && !isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (!isForeignDelivery) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is handed to AudioCacheUpdater as a
                // foreground service so that file's record is updated; all three extras must be
                // non-empty.
                if (!currentFile) {
                    // update the cache file the download belongs to
                    String filename = intent.getStringExtra(BF_AUDIO_CACHE_FILENAME);
                    String audioCacheKey = intent.getStringExtra(BF_FROM_URI);
                    String jsonPath = intent.getStringExtra(BF_TO_PATH);
                    if (filename == null || filename.isEmpty() ||
                            audioCacheKey == null || audioCacheKey.isEmpty() ||
                            jsonPath == null || jsonPath.isEmpty()) {
                        return;
                    }
                    Intent serviceIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                            null,
                            AudioCacheService.this.getApplicationContext(),
                            AudioCacheUpdater.class);
                    if (intent != null) {
                        // All extras of the downloader broadcast are copied, so the autoplay flag
                        // and PendingIntent reach the updater and come back in its SAVED
                        // broadcast; the key and path are then set under the names the updater
                        // receiver reads.
                        serviceIntent.putExtras(intent.getExtras());
                    }
                    serviceIntent.putExtra(BF_AUDIO_CACHE_FILENAME, filename);
                    serviceIntent.putExtra(BF_KEY, audioCacheKey);
                    serviceIntent.putExtra(BF_PATH, jsonPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }
            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(BF_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!(currentFile || cache.isCached(fromUri))) {
                    return;
                }
                long progress = intent.getLongExtra(BF_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(BF_TOTAL_BYTES, 0);
                String filename = "";
                String path = intent.getStringExtra(BF_TO_PATH);
                int pos;
                if (path != null) {
                    pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        filename = path.substring(pos + 1);
                    }
                    else {
                        filename = path;
                    }
                }

                // Notification
                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // The same notification id as startForeground, so the foreground notification is
                // updated in place rather than a second one posted.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(BF_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!(currentFile || cache.isCached(fromUri))) {
                    return;
                }
                cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (currentFile || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(BF_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!(currentFile || cache.isCached(fromUri))) {
                    return;
                }
                cache.setState(fromUri, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra(BF_ERROR_MESSAGE);
                if (message == null || message.length() == 0) {
                    broadcastError();
                }
                else {
                    broadcastErrorMessage(fromUri, message);
                }
                if (currentFile || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only the result for the save in flight counts; every outcome clears savingFileName and
     * starts any queued load, and only SAVED moves lastSaveTime, so a failed or cancelled save
     * still counts as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String sf = intent.getStringExtra(SF_FILENAME);
                if (sf != null && sf.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(sf);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String sf = intent.getStringExtra(SF_FILENAME);
                if (sf != null && sf.equals(savingFileName)) {
                    broadcastCancelled(sf);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String sf = intent.getStringExtra(SF_FILENAME);
                if (sf != null && sf.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients reach this instance through ServiceBinder, which is how the public methods
        // below get called.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // NetworkState gets a context here, before startDownload or deleteCachedFile ask whether
        // the device is connected.
        NetworkState.setContext(this);

        // Must be set before the receivers register and before any broadcast method runs, since
        // all of them use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map released in onDestroy, or the EMPTY sentinel, is replaced with a new one; the
        // status listener is attached here because the constructor does not.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is created and registered at most once per instance and unregistered in
        // onDestroy; registering it resets the matching in-flight name.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result broadcast can reach a map that is being
     * released.
     */
    @Override
    public void onDestroy()
    {
        // Clean up the work from the onCreate method

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The cache is saved before the listeners are detached and the map is released, so unsaved
        // changes reach the saver while the map is still available. The other files' maps stay in
        // cacheMaps, so their listeners are detached too.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Any action not listed leaves the switch without work and the service just returns.
        String action = intent.getAction();
        String filename;

        switch (action) {
            case ACTION_START:          // start the service
                break;

            case ACTION_DOWNLOAD:       // download a url to the cachePath
                startDownload(intent.getStringExtra(BF_FROM_URI),
                        intent.getBooleanExtra(BF_OVERWRITE, false),
                        intent.getBooleanExtra(BF_AUTOPLAY, false),
                        intent.getParcelableExtra(AudioCacheService.SF_AUTOPLAY_INTENT));
                break;

            // A missing file name falls back to the current one; with onlyIfChanged set the save
            // is skipped when nothing changed since the last completed save, and startSaver
            // ignores an empty name.
            case ACTION_SAVE_CACHE:     // save the cache file
                filename = intent.getStringExtra(SF_FILENAME);
                if ((filename == null || filename.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(SF_ONLY_IF_CHANGED, false);
                if (!onlyIfChanged || isChanged()) {
                    saveCache(filename);
                }
                break;

            // Uses the same fallback to the current file name; startLoader ignores an empty name
            // and a load already in flight.
            case ACTION_LOAD_CACHE:     // load the cache file
                filename = intent.getStringExtra(SF_FILENAME);
                if ((filename == null || filename.length() == 0)
                        && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                startLoader(filename);
                break;

            case ACTION_SET_ITEM:
                break;

            case ACTION_DELETE:         // delete a file
                deleteCachedFile(intent.getStringExtra(BF_FROM_URI));
                break;
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * A null map removes the entry and an empty name is ignored; the table is created on first
     * use.
     */
    public static void putCache(String sf, AudioCacheMap map)
    {
        if (sf == null || sf.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(sf, map);
        }
        else {
            cacheMaps.remove(sf);
        }
    }

    /**
     * Returns null for an empty name, before any map was stored, or when no map is stored under
     * the name.
     */
    public static AudioCacheMap getCache(String sf)
    {
        AudioCacheMap value = null;
        if (sf != null && sf.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(sf);
        }
        return value;
    }

    /**
     * Records a per-file flag in the "AudioCacheService" preferences under "notfound_" plus the
     * name; apply writes asynchronously, and nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String sf)
    {
        if (sf == null || sf.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        String key = "notfound_" + sf;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Returns the stored flag, false when the name is empty or was never marked; the local named
     * found only holds that default.
     */
    private static boolean isNotFound(Context context, String sf)
    {
        boolean found = false;
        if (sf == null || sf.length() <= 0) {
            return found;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) {
            return found;
        }
        String key = "notfound_" + sf;
        return sp.getBoolean(key, false);
    }

    /**
     * Item setters forward to the current map and do nothing while there is none, which is the
     * case after onDestroy.
     */
    public void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }
    public void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndState(uri, size, status);
        }
    }
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(uri, status);
        }
    }
    public void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }
    /**
     * Reselecting the current file does nothing; the first selection keeps the items gathered so
     * far under the new name; any later switch saves the current file before changing maps.
     */
    public void selectFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFileName)) {
                // already selected
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                // nothing selected yet so keep the current items
                switchCache(filename, true);
                return;
            }
            // save current before switching
            saveCurrent();
        }
        // switch files
        switchCache(filename, false);
    }
    public String getCacheDirectory() {
        return cache != null? cache.getDirectory() : "";
    }

    /**
     * When the file has no map yet, a first selection keeps the current map, any other installs an
     * empty one at once, and the loader reads the file later. The loaded-result handler then merges
     * these interim items into the loaded map.
     */
    private void switchCache(String sf, boolean currentFlag) {
        // Looks only in the static table; a file seen earlier in this process reuses its map
        // without reading the file again.
        AudioCacheMap cache = getCache(sf);
        if (cache == null) {
            if (!currentFlag) {
                // A new selection gets a fresh empty map at once, so items of the previous file
                // are not shown under the new name while the load runs.
                this.cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteListener);
            }
            this.cache.statusListener = cacheStatusListener;
            // Storing the map under sf before loading lets the loaded-result handler find it and
            // merge these interim items.
            putCache(sf, this.cache);
            // load related cache file
            startLoader(sf);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (currentFlag) {
                // replace current map with loaded map
                if (this.cache != null && cache != this.cache) {
                    cache.mergeFrom(this.cache);
                }
                this.cache = cache;
            }
            else {
                this.cache = cache;
            }
        }
        // Set after either branch, so the loader receiver can match its result against the new
        // name.
        currentFileName = sf;
    }
    /**
     * Registers the current map under its name before saving so it can be reused if the file is
     * selected again.
     */
    private void saveCurrent() {
        putCache(currentFileName, cache);
        saveCache(currentFileName);
    }
    private void saveCache(String sf) {
        startSaver(sf, cache);
    }
    /**
     * Saves only the current file and only when a status change is newer than the last completed
     * save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Stores the map under the name first, since the saver intent carries only the file name; a
     * second request for a name already being saved is dropped.
     */
    private void startSaver(String sf, AudioCacheMap map) {
        if (sf == null || sf.length() <= 0 || map == null) {
            return;
        }
        if (sf.equals(savingFileName)) {
            return;
        }
        AudioCacheService.this.putCache(sf, map);
        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        saverIntent.putExtra(SF_FILENAME, sf);
        savingFileName = sf;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Creates the set lazily; an ArraySet keeps each URL once.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }
    /**
     * False for a null URL or while no URL is pending.
     */
    final boolean isPending(String fromUri) {
        boolean value = false;
        if (pendingUrls != null && fromUri != null) {
            value = pendingUrls.contains(fromUri);
        }
        return value;
    }

    /**
     * Starts a download without overwrite or autoplay, using the same result rules as
     * startDownload.
     */
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }
    /**
     * Returns true when the URL is already pending, already on disk, or a download was started;
     * false when there is no map, the URL is empty, or the device is offline.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Without overwrite, an item whose file is still on disk is only set READY and announced
        // as already cached; a recorded path whose file is gone falls through to a new download.
        if (!overwrite && cache.hasFile(fromUri)) {
            String path = cache.getFilePath(fromUri);
            if (new File(path).exists()) {
                // file exists so just set the status
                cache.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // no local file so download
        if (!NetworkState.isConnected()) {
            return false;
        }

        // The notification is shown and activeDownloads is incremented only for a download that
        // is started, so its end brings the count back down.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        // The item is QUEUED, the cache directory is created if missing, and a temp path is stored
        // as the item's path before the downloader is told where to write.
        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        new File(cache.getDirectory()).mkdirs();
        String path = cache.getTempPath(fromUri);
        cache.setFilePath(fromUri, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(BF_FROM_URI, fromUri);
        downloadIntent.putExtra(BF_TO_PATH, cache.getFilePath(fromUri));
        downloadIntent.putExtra(BF_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(BF_AUTOPLAY, autoplay);
        // The current file name tags the download so a result arriving after a switch of files is
        // routed to AudioCacheUpdater.
        downloadIntent.putExtra(BF_AUDIO_CACHE_FILENAME, currentFileName);
        long timestamp = System.currentTimeMillis();
        downloadIntent.putExtra(BF_TIMESTAMP, timestamp);
        if (autoplayIntent != null) {
            downloadIntent.putExtra(SF_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader receives false for overwrite here; the overwrite argument only decides
        // whether the existing-file check above runs.
        downloadIntent.putExtra(BF_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Responses of type text/html are rejected by the downloader, so an HTML page is not saved
        // as audio.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(BF_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(downloadIntent);
        // Added after starting the downloader; the DOWNLOADING broadcast adds the same URL again,
        // which the set ignores.
        addPending(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled; the outcome arrives later as the
     * downloader's CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cache.getState(fromUri);
        if (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent downloadIntent = new Intent(DOWNLOADER_ACTION_CANCEL,
                null,
                AudioCacheService.this.getApplicationContext(),
                FileDownloader.class);
        downloadIntent.putExtra(BF_FROM_URI, fromUri);
        downloadIntent.putExtra(BF_TIMESTAMP, System.currentTimeMillis());
        downloadIntent.putExtra(BF_AUDIO_CACHE_FILENAME, currentFileName);
        startService(downloadIntent);
    }

    /**
     * Skips a file already flagged not found and the current file; loadingFileName is not set, so
     * a merge never blocks or is blocked by a normal load.
     */
    public void mergeAndDelete(String sf) {
        if (sf.length() <= 0) {
            return;
        }
        if (isNotFound(AudioCacheService.this, sf)) {
            return;
        }
        if (sf.equals(currentFileName)) {
            return;
        }
        // load the file's cache so it can be merged into the current one and deleted
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra(SF_FILENAME, sf);
        loaderIntent.putExtra(SF_MERGE_AND_DELETE, true);
        startService(loaderIntent);
    }
    /**
     * Ignores an empty name and a second request for the load in flight, and clears queuedFileName
     * when that is the file being loaded.
     */
    final void startLoader(String sf) {
        if (sf == null || sf.length() <= 0) {
            return;
        }
        if (sf.equals(loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra(SF_FILENAME, sf);
        loadingFileName = sf;
        startService(loaderIntent);
        if (sf.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }
    /**
     * Returns false when offline, when there is no map or URL, or when the item has no file;
     * otherwise true once a delete is started or the item is reset.
     */
    public boolean deleteCachedFile(String fromUri)
    {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkState.isConnected()) {
            return false;
        }
        if (!cache.hasFile(fromUri)) {
            return false;
        }
        String path = cache.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // delete file asynchronously; the result is marked in the map it was asked of
                final AudioCacheMap map = cache;
                new FileDeleteTask(result -> {
                    if (result) {
                        map.setDownloaded(fromUri, false);
                        map.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, path);
                    }
                    else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            }
            else {
                // The file is already gone, so the item is reset at once without a delete task or
                // a DELETED broadcast.
                cache.setDownloaded(fromUri, false);
                cache.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }
    public CacheItem getItem(String fromUri) {
        // With no map, lookups return CacheItem.empty, false or an empty string instead of
        // failing.
        return cache != null? cache.getItem(fromUri) : CacheItem.empty();
    }
    public boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }
    public boolean hasFile(String fromUri) {
        return cache != null && cache.hasFile(fromUri);
    }
    public String getFilePath(String fromUri) {
        return cache != null? cache.getFilePath(fromUri) : "";
    }
    public String getLocalName(String fromUri) {
        return cache != null? cache.getLocalName(fromUri) : "";
    }

    /**
     * Built once and shared by the foreground start and the progress updates; each user sets its
     * own content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises activeDownloads by one, and the download's terminal broadcast lowers it by
     * one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The status goes out as its enum name, so receivers compare strings rather than enum values.
     */
    private void broadcastStatus(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_STATUS, status.name());
        intent.putExtra(BF_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_FROM_URI, fromUri);
        intent.putExtra(BF_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_FROM_URI, fromUri);
        intent.putExtra(BF_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_FROM_URI, fromUri);
        intent.putExtra(BF_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(String sf) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SF_FILENAME, sf);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String sf) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SF_FILENAME, sf);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * A generic error carries an empty BF_FILE and no message, unlike broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_ERROR_MESSAGE, message);
        intent.putExtra(BF_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BF_FROM_URI, fromUri);
        intent.putExtra(BF_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for cancelled saves and loads, so the extra is the cache file name rather than a URL.
     */
    void broadcastCancelled(String sf) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(SF_FILENAME, sf);
        localBroadcastManager.sendBroadcast(intent);
    }
}
