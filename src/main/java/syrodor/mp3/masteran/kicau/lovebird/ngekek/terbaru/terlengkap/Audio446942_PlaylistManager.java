/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus that
 * setStatus writes to private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * helpers can read it from any ContextWrapper without a service instance. A successful load or
 * expand becomes the static current playlist, and both the expand and the save requests start from
 * that playlist. Cancel requests are handled on the main thread in onStartCommand, which sets
 * volatile flags and cancels the loader and expander that the worker thread is using.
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

public class Audio446942_PlaylistManager extends IntentService {
	private static final String TAG_STATUS = "STATUS";
	/**
	 * Preferences file that holds the persisted status under TAG_STATUS; readStatus and saveStatus
	 * both open it in private mode.
	 */
	private static final String PREFERENCES_NAME = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager";
	/**
	 * getPrefix can be called during static initialization because it returns a literal and reads
	 * no static field.
	 */
	private static final String ACTION_LOAD_PLAYLIST = Audio446942_PlaylistManager.getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = Audio446942_PlaylistManager.getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = Audio446942_PlaylistManager.getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = Audio446942_PlaylistManager.getPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS";
	/**
	 * A maximum age of zero or less turns off the age check in loadPlaylist; createLoadIntent
	 * always sends 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = Audio446942_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio446942_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio446942_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio446942_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = Audio446942_PlaylistManager.getPrefix() + "broadcast.ERROR";

	/**
	 * These are written on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy to cancel work, so volatile makes the latest reference visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist; the loaded and expanded broadcasts set it before they are sent.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no enum
	 * constant makes Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = context.getSharedPreferences(Audio446942_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
        	if (settings.contains(Audio446942_PlaylistManager.TAG_STATUS))
        		playlistStatus = PlaylistStatus.valueOf(settings.getString(Audio446942_PlaylistManager.TAG_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	return playlistStatus;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expand both isLoading and isSaving
     * return true.
     */
    static boolean isLoading(final ContextWrapper context) {
    	final PlaylistStatus status = Audio446942_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = Audio446942_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
    	return "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.";
    }

    static boolean isSaving(final ContextWrapper context) {
    	final PlaylistStatus status = Audio446942_PlaylistManager.readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public Audio446942_PlaylistManager() {
		super("Audio446942_PlaylistManager");
	}
    
    /**
     * With a maximum age of 0 any stored playlist is accepted whatever its age; the one-day
     * default in onHandleIntent applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent loadIntent = new Intent(Audio446942_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio446942_PlaylistManager.class);
		loadIntent.putExtra(Audio446942_PlaylistManager.EXTRA_FILENAME, fileName);
    	loadIntent.putExtra(Audio446942_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
    }
  
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast method uses broadcaster, and onCreate runs before any request reaches
    	// onHandleIntent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // A loader gets the cancel mode only while the status is not SAVING, so a save in progress
        // is not given it; the expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    		loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
    	super.onDestroy();
    }

	/**
	 * The field and the preference are updated together, and commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
    	this.status = status;
		saveStatus(Audio446942_PlaylistManager.TAG_STATUS, status);
    }

	private void saveStatus(final String key, final PlaylistStatus value) {
    	final SharedPreferences settings = getSharedPreferences(Audio446942_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		final SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString(key, value.name());
	    		editor.commit();
	    	}
		}
    }

    @Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio446942_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {
        		// Nothing in this class clears the flag, so it holds for every later request this
        		// instance handles.
        		cancelled = true;
        		// As in onDestroy, the loader is left alone while a save is under way.
        		if ((loader != null) && status != PlaylistStatus.SAVING) {
        			loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
        		}
        		if (expander != null)
        			expander.cancel();
        		stopSelf();
            }
        }
    	return super.onStartCommand(intent, flags, startId);
    }

	static void setCurrentPlaylist(final Playlist currentPlaylist) {
    	Audio446942_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio446942_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(Audio446942_PlaylistManager.EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours.
				final long maxAgeMilliSecs = intent.getLongExtra(Audio446942_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// A cancel takes priority even when a playlist was read: the status becomes
					// CANCELLED_LOADING and the playlist is not made current, although
					// loadPlaylist may already have passed it to AudioService.onPlaylistLoaded.
					if (isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(fileName, null);
					} else
						 broadcastPlaylist(fileName, playlist);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (Audio446942_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works from the static current playlist, so a load or a
				// setCurrentPlaylist call must come first; with no current playlist the result is
				// ERROR_EXPANDING and an error without an id.
				Playlist playlist = Audio446942_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// All four ids must be supplied; 0 is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException for a missing one.
					final int filesResourceId = intent.getIntExtra(Audio446942_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(Audio446942_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(Audio446942_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(Audio446942_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio446942_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes the empty-string test, so the flag alone decides;
					// savePlaylist then rejects the null name, and the request ends with
					// ERROR_SAVING after EXPANDED was broadcast.
					final boolean saveAferExpanding = !"".equals(fileName) && intent.getBooleanExtra(Audio446942_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlist.id);
			    		return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {					
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								final Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.author = playlist.author;
								playlistExpander.genre = playlist.genre;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

	                // A cancel that arrives during addTracks discards even a fully built playlist.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                } else if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told about the expanded playlist, which the broadcast
	                	// carries too.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	broadcastExpandedPlaylist(expandedPlaylist);
	                    // The save runs only after the expanded broadcast, so listeners see
	                    // EXPANDED first and then SAVING followed by SAVED or ERROR_SAVING.
	                    if (saveAferExpanding)
	                    	savePlaylist(expandedPlaylist, fileName);
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio446942_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is at this moment; a null playlist or
				// a missing or empty name gives ERROR_SAVING.
				savePlaylist(Audio446942_PlaylistManager.getCurrentPlaylist(),
						     intent.getStringExtra(Audio446942_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio446942_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {}
		}
	}

    /**
     * success is true only when loader.save returns without an IOException; a null playlist, a
     * null or empty name or an IOException all end in ERROR_SAVING and an error broadcast carrying
     * the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
    	boolean success = false;
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// The loader field now holds a saving loader, and because the status is SAVING,
	    	// onStartCommand and onDestroy will not set its cancel mode.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null)
	    		return;
	    	else {
		    	try {
		    		loader.save(this, fileName);
		    		success = true;
		    	}
				catch (IOException e) { e.printStackTrace(); }
	    	}
    	}
    	if (success) {
    		setStatus(PlaylistStatus.SAVED);
    		broadcastPlaylistSaved(fileName);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    }

    private void broadcastPlaylistSaved(final String fileName) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audio446942_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The playlist becomes current before the broadcast is sent, so a receiver that calls
     * getCurrentPlaylist gets this playlist; a null playlist instead sends NOT_LOADED with the
     * status loadPlaylist left, such as STALE or NOT_FOUND.
     */
    private void broadcastPlaylist(final String fileName, final Playlist playlist) {
		if (playlist != null) {
			if (playlist != null) {
		    	final Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(Audio446942_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        Audio446942_PlaylistManager.setCurrentPlaylist(playlist);
		        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_FILENAME, fileName);
		        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		        broadcaster.sendBroadcast(broadcastIntent);
			}
		} else {
	    	final Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(Audio446942_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_STATUS, status.name());
	        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_FILENAME, fileName);
	        broadcaster.sendBroadcast(broadcastIntent);
		}
    }

    /**
     * As with a load, the expanded playlist becomes current before receivers hear of it; only its
     * id goes into the intent.
     */
    private void broadcastExpandedPlaylist(final Playlist playlist) {
		if (playlist != null) {
			if (playlist != null) {
		    	final Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(Audio446942_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        Audio446942_PlaylistManager.setCurrentPlaylist(playlist);
		        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		        broadcaster.sendBroadcast(broadcastIntent);
			}
		}
    }

	/**
	 * Returns null unless the file opened without cancel or failure and its age passed the check;
	 * for example, with timestamp 1000, now 5000 and maximum age 3000 the difference 4000 is too
	 * large, so the status is STALE and null is returned, and a timestamp later than now is also
	 * STALE unless the age check is off.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
		    	// now is read before open, so time spent opening the file is not counted toward
		    	// the playlist's age.
		    	final long now = System.currentTimeMillis();
		    	loader.open(this, fileName);
		    	// A cancelled loader that has not failed sets no status here; the status stays
		    	// LOADING and onHandleIntent then reports CANCELLED_LOADING.
		    	if (!loader.isCancelled() && !loader.hasFailed()) {
			    	final long timeDifference = now - loader.timestamp;
			    	// a non-positive maximum age accepts a playlist of any age
			    	if ((maxAgeMillis <= 0) || (timeDifference >= 0 && timeDifference <= maxAgeMillis)) {
		    			playlist = loader.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
			    	} else
			    		setStatus(PlaylistStatus.STALE);
		    	} else if (loader.hasFailed())
		    		setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * True if the service was told to cancel or either worker object reports that it was
     * cancelled.
     */
    private boolean isCancelled() {
        return cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
    }

    /**
     * The status extra is the one the caller has just set; every caller calls setStatus right
     * before this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio446942_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
        	broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null)
        	broadcastIntent.putExtra(Audio446942_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
