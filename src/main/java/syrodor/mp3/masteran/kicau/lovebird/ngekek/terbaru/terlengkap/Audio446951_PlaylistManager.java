/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, and reports each
 * outcome through local broadcasts. A LOAD reads a stored playlist, optionally rejecting one older
 * than a maximum age. An EXPAND builds a fuller playlist from string-array resources on top of the
 * current one and can then save it. A static current playlist is shared with callers, and the
 * status is mirrored into shared preferences so that other components can poll it. A CANCEL intent
 * is acted on as soon as it arrives and flags the loader or expander running for the job in
 * progress.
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

public class Audio446951_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand reads it on the main thread while onHandleIntent writes it
	 * on the worker thread; the same holds for the loader, expander and cancelled fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL this stays true for this service instance, so any LOAD or EXPAND
	 * already queued behind it also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private final static String PREFS_NAME =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager";

	private final static String ACTION_LOAD =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.CANCEL";
	private final static String EXTRA_FILES_RES_ID =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_FILENAME =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String BROADCAST_ERROR =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED =
			"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static so the playlist outlives the service instance; it is replaced on each successful load
	 * or expand broadcast and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public static String getKeyPrefix() {
		return "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.";
	}


	static void setCurrentPlaylist(Playlist plist) {
		currentPlaylist = plist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio446951_PlaylistManager() {
		super("Audio446951_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService queues intents and handles them one after another, so a CANCEL sent through
	 * onHandleIntent would wait behind the job it is meant to stop; it is handled here on the main
	 * thread instead.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (Audio446951_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				// A running save is left alone so that a half-written file is not produced; only
				// load work is told to cancel.
				if (this.storage != null && this.status != PlaylistStatus.SAVING) {
					this.storage.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 is 86,400,000 ms; createLoadIntent passes 0,
			// which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			if (filename != null && !"".equals(filename)) {
				Playlist plist = loadPlaylist(filename, maxAgeMillis);

				// Three cancellation sources are checked after the load returns, because a CANCEL
				// can arrive at any point during it; each one ends with CANCELLED_LOADING and an
				// error broadcast naming the file.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (this.storage != null && this.storage.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (plist != null) {
					broadcastPlaylistLoaded(plist, filename);
				} else {
					// The status set inside loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
					// travels with this broadcast, so receivers can tell why nothing was loaded.
					broadcastPlaylistNotLoaded(filename);
				}
			} else { 
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the static current playlist, so a LOAD or expand must
			// have succeeded first.
			final Playlist plist = currentPlaylist;
			if (plist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String plistId = plist.id;
			boolean saveAfterExpanding = false;
			// The caller must supply all four string-array resource ids; an absent extra reads as
			// 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false; savePlaylist then
			// rejects it and reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}

			Playlist expanded;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plist.id);
				expanded = null;
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expander is stored in the field before use so that onStartCommand and
					// onDestroy can cancel it while addTracks is running.
					this.expander = new Playlist.PlaylistExpander(plist.id, plist.title);
					if (this.expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander builder = this.expander;
						builder.category = plist.category;
						builder.artwork = plist.artwork;
						builder.summary = plist.summary;
						builder.extras = plist.extras;
						expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
					} else {
						expanded = null;
					}
				} else {
					expanded = null;
				}
			}

			// A CANCEL that arrived during building is only noticed here, after build has
			// returned.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plistId);
				return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is told about the expanded playlist, which the broadcast also
				// carries and makes current.
				AudioService.onPlaylistExpanded(expanded);
				broadcastPlaylistExpanded(expanded);
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set before the save starts so that a CANCEL arriving meanwhile does not
			// touch the loader.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * The current status name is always attached, and the filename and playlist id only when
	 * known, so receivers can tell load, expand and save failures apart.
	 */
	private void broadcastError(String filename, String plistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist plist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending so that receivers calling getCurrentPlaylist
		// see the new one.
		setCurrentPlaylist(plist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist plist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(plist);
		intent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Status is set along each path: ERROR_LOADING on a failed open or IOException, NOT_FOUND on a
	 * missing file, STALE on an age rejection, FRESH on success; on cancellation it is left as
	 * LOADING and the caller sets it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist plist = null;

		this.storage =
				new Playlist.PlaylistLoader();
		if (this.storage != null) {
			try {
				// The time is taken before opening, so a slow open does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				this.storage.open(this, filename);
				if (this.storage.isCancelled()) {
					plist = null;
				} else if (this.storage.hasFailed()) {
					plist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long age = now - this.storage.timestamp;
					// A maxAge of 0 or less skips the check; a timestamp in the future (negative
					// age) counts as stale, as does one older than the limit, e.g. age 90,000,000
					// against 86,400,000.
					if (maxAge > 0) {
						if (age < 0 || age > maxAge) {
							plist = null;
							setStatus(PlaylistStatus.STALE);
							return plist;
						}
					}

					// The stored data is read only after the timestamp has passed the age check,
					// so a stale playlist is never read.
					plist = this.storage.read(this); 
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(plist);
				}
			} catch (FileNotFoundException e) {
				plist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				plist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return plist;
	}

	/**
	 * Any null or empty input and any IOException fall through to the single ERROR_SAVING path at
	 * the end; only a completed save returns early.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced by a loader built from the playlist, so a CANCEL now meets a
			// SAVING status and leaves it alone.
			this.storage = new Playlist.PlaylistLoader(plist);
			if (this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * These static checks read the persisted status rather than the field, so they work from any
	 * context without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;

	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;

	}

	/**
	 * The field serves this instance's own checks, while the preference copy lets other components
	 * observe progress.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
					prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				cw.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status =
					PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, 
				Audio446951_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// The age limit of 0 turns off the staleness check, so any stored copy is accepted however
		// old.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, only an unfinished load is cancelled, never a save, and
		// an expander is cancelled only if it is still running or pending.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.storage != null &&
					(this.storage.isRunning() || this.storage.isPending())) {
				this.storage.cancelMode =
						Playlist.PlaylistLoader.LoadCancelMode.CANCEL;
			}
		}

		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}
}
