/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every state change goes
 * through setStatus, which keeps the status in a volatile field and also commits it to private
 * shared preferences, so the static helpers such as isLoading can read it from other components.
 * The last loaded or expanded playlist sits in a static field that EXPAND and SAVE read, so a
 * successful LOAD or a setLoadedPlaylist call must come first. CANCEL is handled in
 * onStartCommand, which flags the request, cancels the current loader or expander and stops the
 * service.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446713_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which IntentService runs before any intent reaches onHandleIntent, so the
     * send methods can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and not cleared in this class, so every later LOAD or EXPAND handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so the playlist outlives this service instance; onHandleIntent replaces it after a
     * successful load or expansion.
     */
    private static Playlist loadedPlaylist;

    public Audio446713_PlaylistManager() {
        super("Audio446713_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null on cancel, failure, stale age or I/O error, and sets the matching status for
     * each case except cancel reported by the loader itself.
     */
    private Playlist loadPlaylist(final String inputFile, final long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader currentLoader = this.loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus status;
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request, not after the file is opened.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.open(this, inputFile);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with the default max age of 86400000 ms and a timestamp two days
                    // old, age is about 172800000, which exceeds the limit, so status becomes
                    // STALE and null is returned without reading; a timestamp in the future gives
                    // a negative age and is stale too.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The status is set to FRESH before AudioService is told about the playlist.
                    playlist = this.loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.loader.hasFailed()) {
                    // A loader that is cancelled but has not failed skips both branches, leaving
                    // the LOADING status from onHandleIntent for the caller to replace.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one for a missing file to report NOT_FOUND rather than
                // ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; the normal paths return earlier.
            this.setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the value saveStatus stored under STATUS in the same preferences file, giving UNKNOWN
     * when none is stored; valueOf throws IllegalArgumentException if the stored string names no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 turns off the staleness
     * check, whereas a LOAD intent without that extra gets 86400000 ms (24 hours) in
     * onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.action.LOAD", null, context, Audio446713_PlaylistManager.class);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The action and broadcast names in this class start with this prefix; the extra keys use a
     * shorter prefix without the Audio446713 segment, so they do not.
     */
    public static String getPrefix() {
        return "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on without going through a
     * LOAD.
     */
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio446713_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast carrying the file name; success stores SAVED and
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist loadedPlaylist, final String fileName) {
        if (loadedPlaylist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; while status is SAVING,
            // onDestroy and onStartCommand leave its cancel mode alone.
            this.loader = new Playlist.PlaylistLoader(loadedPlaylist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendPlaylistSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(fileName, null);
    }

    /**
     * The field is updated before the commit, so sendError and the not-loaded broadcast read the
     * same value that static readers later find in preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component already sees the new value; this blocks only the worker thread.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field at send time, so every caller sets the status first;
     * file name and playlist id are added only when not null.
     */
    private void sendError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return Audio446713_PlaylistManager.loadedPlaylist;
    }

    /**
     * Reads the committed status, so the answer reflects the last setStatus even after this
     * service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for LOADING and also for EXPANDING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load gets its cancel mode set to CANCEL unless a save is in
        // progress, so a destroy does not interrupt a save.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; a CANCEL intent also arrives here after onStartCommand and matches
     * no branch, so it does nothing more.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so a missing or empty name
                // goes from LOADING straight to ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
                    // The load counts as cancelled if the CANCEL flag is set, the loader reports a
                    // cancel, or an expander left from an earlier EXPAND on this instance is
                    // cancelled.
                    if (!this.cancelRequested && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // The static field is replaced before the broadcast, so a receiver
                                // calling getLoadedPlaylist gets the new playlist.
                                Audio446713_PlaylistManager.loadedPlaylist = playlist;
                                loadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", fileName);
                                loadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcastManager.sendBroadcast(loadedIntent);
                                return;
                            }
                            return;
                        }
                        else {
                            // The status sent here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING; for example a two-day-old file under the
                            // default max age arrives with STATUS STALE.
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            notLoadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", fileName);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        // A cancel replaces any status loadPlaylist set, even when a playlist was
                        // read.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(fileName, null);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(fileName, null);
                }
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so isLoading and isSaving both report true until a
                // final status replaces it.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio446713_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and getStringArray
                    // throws Resources.NotFoundException for 0.
                    final int filesResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name that is not empty; a null name passes
                    // this check and then makes savePlaylist end in ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    // A cancel requested before expansion starts returns at once, without building
                    // anything.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, loadedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is kept in the field so that a CANCEL in onStartCommand
                            // or onDestroy can cancel it while addTracks runs; description,
                            // artwork, category and language are copied from the loaded playlist.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.description = loadedPlaylist.description;
                                expander.artwork = loadedPlaylist.artwork;
                                expander.category = loadedPlaylist.category;
                                expander.language = loadedPlaylist.language;
                                // The four arrays are passed side by side, one entry per track.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // A cancelled expander ends in CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The service is notified with the expanded playlist, and the static
                            // field is replaced with it just after.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                Audio446713_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, fileName);
                            }
                        }
                        else {
                            // Reached when building gave no playlist, for example when
                            // getResources returned null.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.sendError(null, playlistId);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistId);
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither file name nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                }
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist; with no loaded playlist the
                // save ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio446713_PlaylistManager.loadedPlaylist, intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME"));
            }
            else {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the loader or expander at once instead of waiting behind the work in progress.
        if (intent != null && "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446713.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is set before the cancels, so onHandleIntent sees a cancel even if the
            // loader or expander does not yet exist.
            this.cancelRequested = true;
            if (this.loader != null && this.status != PlaylistStatus.SAVING) {
                this.loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy and its cancel checks as well.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
