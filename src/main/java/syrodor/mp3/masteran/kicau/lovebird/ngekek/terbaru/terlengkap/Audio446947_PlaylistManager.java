/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. A load reads a playlist file,
 * rejects it when its stored timestamp is outside the allowed age, and keeps the result in a
 * static slot. An expand builds a larger playlist from that slot plus four resource string arrays
 * and can chain a save. A save writes the slot to a file. Each stage is persisted to
 * SharedPreferences through setStatus, so the static helpers can query progress from any
 * ContextWrapper, and cancel requests caught on the main thread reach the worker through volatile
 * fields.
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

public class Audio446947_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; read on the main thread by onStartCommand and onDestroy while
	 * the worker thread writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save, kept in a field so cancel and destroy, running on the
	 * main thread, can set its cancel mode.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared in this class, so it also affects later
	 * intents handled by the same service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Created in onCreate; every result and error goes through it, so receivers must be registered
	 * in this app's own process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.";
	private static final String EXTRA_PREFIX = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.";
	/**
	 * Preference file that holds the persisted status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * 1000*60*60*24 is 86,400,000 ms, one day; used only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;

	
	public Audio446947_PlaylistManager() {
		super("Audio446947_PlaylistManager");
	}
	
	/**
	 * Builds a load request with max age 0, which makes loadPlaylist skip the age check, so a
	 * playlist file of any age is accepted.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio446947_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Get the prefix used for the class' actions, extras, etc. so the receiving
	 * activity can register intent filters, etc.
	 * 
	 * @return the action prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Reads the persisted status, falling back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Most recently loaded or expanded playlist.
	 */
	private static Playlist playlist;
	/**
	 * Shared by load, expand and save: expand and save act on whatever was last stored here, so a
	 * load must succeed first.
	 */
	static Playlist getPlaylist() { return playlist; }
	static void setPlaylist(Playlist playlist_) { playlist = playlist_; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is written out; only a load is told to
		// cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with earlier work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				// The loader field also serves saves, so it is not cancelled while SAVING.
				if (loader != null && status != PlaylistStatus.SAVING)
					loader.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before work starts, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty filename ends as ERROR_LOADING with an error broadcast and no
				// load attempt.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// load the playlist from the file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// if loading was cancelled, it's an error
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// otherwise, we've loaded playlist normally, so broadcast it
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Stored before the broadcast so receivers calling getPlaylist see
								// the new playlist.
								setPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// otherwise the playlist could not be loaded
							Intent broadcastIntent = new Intent();
							// A null result comes from a stale, missing or failed file;
							// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
							// that name goes out in EXTRA_STATUS.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = getPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Each id defaults to 0 when its extra is absent; the four arrays are passed
					// to addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Chains a save only if the flag is set and the filename is not empty; a null
					// filename passes this test and then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// expand the playlist from the resource arrays
					final Playlist newPlaylist;
					
					// A cancel received before expansion starts ends here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
						newPlaylist = null;
						return;
					} else if (playlist != null) {
						// the expander is kept in a field so that a cancel request can reach it
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Copies creator, location, description and image from the loaded
								// playlist, so the expanded one keeps those fields along with the
								// id and title passed to the constructor.
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.creator = playlist.creator;
								currentExpander.location = playlist.location;
								currentExpander.description = playlist.description;
								currentExpander.image = playlist.image;
								newPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					
					// if expansion was cancelled, it's an error
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// otherwise, we've expanded the playlist normally
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified with the new playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							
							// broadcast the expanded playlist
							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								setPlaylist(newPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs on this same worker thread, so its SAVED or
							// ERROR_SAVING broadcast follows the EXPANDED one.
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before the checks in savePlaylist, so a null playlist or filename still goes
				// from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getPlaylist();
				
				// save the current playlist to the requested file
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				
			}
		}
	}
	
	private void setStatus(PlaylistStatus status_) {
		// The field is updated first for main-thread checks, then the same value is persisted for
		// other components.
		status = status_;
		saveStatus(KEY_STATUS, status_);
	}
	
	private void saveStatus(String key, PlaylistStatus status_) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status_.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries the current status name so receivers can tell which stage failed, for example
		// CANCELLED_EXPANDING versus ERROR_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Wraps the playlist in a new loader stored in the field, so cancel and onDestroy see it;
	 * status SAVING keeps them from cancelling it.
	 */
	private void savePlaylist(Playlist playlist_, String filename_) {
		if (playlist_ != null && filename_ != null && !"".equals(filename_)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist_);
			if (loader != null) {
				try {
					loader.save(this, filename_);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename_);
					
					// Returning here skips the shared error path below, which is reached for bad
					// inputs and for an IOException.
					return;
				} catch (IOException ioe) {
					// there was an error
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename_, null);
	}
	
	/**
	 * Opens the file, checks its stored timestamp, then reads it; returns null on a stale,
	 * missing, failed or cancelled load, setting the matching status except on a cancel, which
	 * leaves LOADING for the caller to replace with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loadedMillisecs = loader.timestamp;
					// For example, now 100,000 and timestamp 10,000 give age 90,000: under the
					// one-day default it passes, but with a max of 60,000 it is STALE and nothing
					// is read; a timestamp later than now gives a negative age and is also STALE.
					long age = (currentTimeMillisecs - loadedMillisecs);
					
					// fail if the load time was too long ago, or it was in the future
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before the caller sends the loaded broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				return result;
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND rather than a general load error, and
				// the caller then sends PLAYLIST_NOT_LOADED with that status.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(newStatus);
		}
		
		return result;
	}
}
