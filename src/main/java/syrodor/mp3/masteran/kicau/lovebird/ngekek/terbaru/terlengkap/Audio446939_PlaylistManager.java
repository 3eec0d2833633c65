/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast whose action begins with getActionPrefix(). onHandleIntent
 * dispatches on the LOAD, EXPAND and SAVE actions. CANCEL is acted on in onStartCommand, which
 * sets the cancelled flag and cancels the active loader or expander. Every status change goes
 * through setStatus, which keeps the value in a field and also commits it to private shared
 * preferences, so static helpers such as isLoading can read it from any ContextWrapper. The last
 * playlist loaded or expanded is held in a static field, and EXPAND and SAVE both use it as their
 * input.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio446939_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives one service instance. It is set by a successful LOAD or EXPAND or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand on a CANCEL intent and read by the worker thread in
     * onHandleIntent, hence volatile. Nothing in this class clears it, so once it is set, later
     * LOAD and EXPAND intents in the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * These are volatile because onStartCommand and onDestroy, on the main thread, set cancelMode
     * or call cancel while the worker thread may be using the same objects.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast send
     * its name as the status extra.
     */
    private volatile PlaylistStatus status;

    /**
     * Returns the playlist only when loading succeeds and it is fresh enough; otherwise it returns
     * null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null
     * without changing the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist result = null;
        final long nowInstant;
        final long loadedInstant;
        final long age;

        if(null != playlistLoader)
        {
            try
            {
                // The time is sampled before open, so the age is measured against the moment
                // loading began.
                nowInstant = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if(playlistLoader.isCancelled())
                    ;
                else if(playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else
                {
                    loadedInstant = playlistLoader.timestamp;
                    // Example: with maxAge 86400000 (one day), a file stamped 90000000 ms earlier
                    // is STALE. A negative age, from a timestamp later than now, is also STALE.
                    age = nowInstant - loadedInstant;

                    // a non-positive maximum age accepts a playlist of any age
                    if((maxAge > 0) && ((age < 0L) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // read runs only after the age check passes, so a stale file is never
                        // parsed; AudioService is told of the result only after the status is
                        // FRESH.
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }

            catch (final FileNotFoundException fnfe)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // extends IOException. A missing file is reported as NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every action and broadcast name in this class is this prefix followed by a suffix such as
     * action.LOAD or broadcast.ERROR.
     */
    public static String getActionPrefix()
    {
        return "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.";
    }

    /**
     * Reads the status that setStatus committed, so code outside the service can check progress;
     * it returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager",
                Context.MODE_PRIVATE);

        if(null != sp)
            if(sp.contains("STATUS"))
                result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * The field and the preference are updated together, so broadcast extras and getStatus report
     * the same value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus value)
    {
        final SharedPreferences sp = getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager",
                Context.MODE_PRIVATE);

        if(null != sp)
        {
            final SharedPreferences.Editor editor = sp.edit();

            if(null != editor)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A rejected argument and an IOException both end in ERROR_SAVING with an error broadcast.
     * Success moves the status from SAVING to SAVED and broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if((null == playlist) || (null == filename) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so a CANCEL during the save
            // finds this loader. While the status is SAVING, onStartCommand and onDestroy do not
            // set its cancel mode.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(null != playlistLoader)
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                }

                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    private void broadcastSaved(final String filename)
    {
        final String action = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is assigned in onCreate, so none of the broadcast methods may run
        // before it.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always included. The filename and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final String action = getActionPrefix() + "broadcast.ERROR";
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS", status.name());

        if(null != filename)
            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", filename);

        if(null != playlistId)
            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {return currentPlaylist;}

    static void setCurrentPlaylist(final Playlist playlist)
    {currentPlaylist = playlist;}

    /**
     * Builds an explicit LOAD intent for this service with MAX_AGE 0, which loadPlaylist treats as
     * no age limit. An intent that lacks that extra gets one day in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final String action = getActionPrefix() + "action.LOAD";
        final Intent intent = new Intent(action, null, context, Audio446939_PlaylistManager.class);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    /**
     * EXPANDING counts as saving here too, so this returns true during any expansion, whether or
     * not a save follows it.
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    /**
     * IntentService needs a no-argument constructor, and the name passed to super names its worker
     * thread. The in-memory status starts as UNKNOWN, while the preference keeps whatever was
     * stored earlier until setStatus runs.
     */
    public Audio446939_PlaylistManager()
    {
        super("Audio446939_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method relies on this manager being set.
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader whose status is SAVING is not given the CANCEL mode, while a running or pending
        // load or expansion is cancelled.
        if(status != PlaylistStatus.SAVING)
            if(null != playlistLoader)
                if(playlistLoader.isRunning() || playlistLoader.isPending())
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;

        if(null != playlistExpander)
            if(playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(null != intent)
        {
            final String action = intent.getAction();

            // Actions are compared as full prefixed strings. An unmatched action, including
            // CANCEL, does nothing here.
            if((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME");
                // A missing MAX_AGE extra defaults to one day: 24*60*60*1000 = 86400000 ms.
                final long maxAge = intent.getLongExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*60L*1000L);
                Playlist playlist = null;

                if((null == filename) || ("".equals(filename)))
                {
                    // A null or empty filename skips loading. The error broadcast carries the
                    // filename only when it is the empty string, since broadcastError omits null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else
                {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that was read
                    // before CANCEL arrived is dropped and never made current. The expander check
                    // can also see an expander left from an earlier EXPAND in this instance.
                    if(cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) ||
                            ((null != playlistExpander) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else if(null != playlist)
                    {
                        if(null != playlist)
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on success, so a failed load leaves the
                            // earlier playlist in place for EXPAND and SAVE.
                            currentPlaylist = playlist;

                            loadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }

                    else
                    {
                        // The status extra lets receivers tell the outcomes apart, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        notLoadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }

            else if((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist
                // must have supplied one first. Without one, the final else reports
                // ERROR_EXPANDING with only the status extra.
                final Playlist expandingPlaylist = currentPlaylist;
                Playlist playlist = null;
                String fileName = null;
                final String playlistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final boolean saveAfterExpanding;

                if(null != expandingPlaylist)
                {
                    playlistId = expandingPlaylist.id;
                    // The four string arrays are looked up by these resource ids, and each id
                    // defaults to 0 when its extra is missing.
                    filesResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME");
                    // A save after expansion needs the flag to be set and a filename other than
                    // the empty string. A null filename passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL that is already seen here returns before any resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    }

                    else if(null != expandingPlaylist)
                    {
                        final Resources resources = getResources();

                        if(null != resources)
                        {
                            // The expander starts from the current playlist's id and file name.
                            // Its name, description and source fields are copied next, and then
                            // the tracks from the four arrays are added and built.
                            playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id,
                                    expandingPlaylist.fileName);

                            if((null != playlistExpander))
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.name = expandingPlaylist.name;
                                playlistExpander.description = expandingPlaylist.description;
                                playlistExpander.sourceName = expandingPlaylist.sourceName;
                                playlistExpander.sourceType = expandingPlaylist.sourceType;

                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build takes priority over a
                    // playlist that was built.
                    if((null != playlistExpander) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else if(null != playlist)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service receives the built playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if(null != playlist)
                        {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist becomes current before the broadcast, so a
                            // receiver that calls getCurrentPlaylist on PLAYLIST_EXPANDED gets it.
                            currentPlaylist = playlist;

                            expandedIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save comes after the EXPANDED broadcast and moves the status on
                        // through SAVING to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, fileName);
                    }

                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if((getActionPrefix() + "action.SAVE").equals(action))
            {
                // SAVE writes whichever playlist is current; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }

            else if((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start, before super queues the intent, so a CANCEL reaches
     * the loader and expander even while onHandleIntent is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(null != intent)
            if((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
            {
                cancelled = true;

                // As in onDestroy, a loader is left alone while the status is SAVING.
                if((null != playlistLoader) && (status != PlaylistStatus.SAVING))
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;

                if(null != playlistExpander)
                    playlistExpander.cancel();

                // Stopping the service leads to onDestroy, which repeats the cancellation checks.
                stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
    }
}
