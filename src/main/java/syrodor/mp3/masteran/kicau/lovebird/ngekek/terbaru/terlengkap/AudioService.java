/*
 * Plays one Playlist at a time with a single MediaPlayer and reports each state change through
 * local broadcasts. Start intents carry PLAY, PAUSE, STOP, NEXT and PREV actions. PLAY either
 * resumes a paused track, starts a track of the held playlist, or, for another screen's playlist,
 * asks that screen's manager to load it and waits for onPlaylistLoaded or onPlaylistExpanded to
 * hand it over through the static instance. play resets and prepares the player asynchronously;
 * onPrepared starts it, onCompletion moves on by the repeat mode, and onError or a failed data
 * source stops everything. While playing it runs in the foreground and broadcasts the position
 * every second.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: asset tracks from the app's assets, remote tracks
 * by URL or from their downloaded copy. Screens bind to it, send it play actions and hear its
 * state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Mirrored into playlist.playbackState by setState and setPlaylist, so the playlist carries
	 * the state too.
	 */
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * Prefix of the action, extra and broadcast names.
	 */
	private static final String P = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.";
	private static final String ACTION = P + "audio.action.";
	private static final String CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Set in onCreate and cleared in onDestroy; the static hand-over methods reach the running
	 * service through it and do nothing while it is null.
	 */
	private static AudioService instance;

	/** Added to the TRACK_INDEX of a PLAY; the screens reset it to 0 at each hand-over. */
	public int playIndex;
	/**
	 * Set from outside by setResetQueue; while true, a PLAY of the paused track restarts it
	 * instead of resuming. play clears it.
	 */
	private boolean resetQueue;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Id of a playlist requested by a PLAY and not yet handed over; pendingIndex is the track to
	 * start once it arrives.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while playing, so leaving Playing ends the loop at its next
			// check.
			if (state == PlaybackState.Playing) {
				broadcast("POSITION_CHANGED", new Intent().putExtra(P + "extra.SEEK_POSITION", getPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** A playlist manager loaded a playlist: it is played if a PLAY waited for it. */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A playlist manager expanded a playlist; it passes the expanded list. */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// Posted to the main looper so the hand-over runs on the same thread as onStartCommand.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null || playlist == null) {
					return;
				}
				// The playlist a PLAY waited for: it replaces the held one and starts at the saved
				// index.
				if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				} else if (playlist.size() > 0 && playlist.matches(service.playlist) && service.isStopped()) {
					service.setPlaylist(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from API 26; earlier versions ignore the channel id given to
		// the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stop();
		// Guard so that a newer instance already registered is not cleared.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent or an unknown action falls through and does nothing.
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// advance returns false after the last track unless all tracks repeat, and then
			// playback stops.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			} else {
				stop();
			}
		} else if (getPrevAction().equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				// previous leaves the index at -1 when nothing was current, so max picks the first
				// track.
				play(Math.max(playlist.getCurrentIndex(), 0));
			}
		}
		// The service is not recreated with a null intent after the system kills it.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		// Example: TRACK_INDEX 2 with playIndex 0 gives 2; a missing extra gives -1, which fails
		// isValidIndex below and falls back to the current track or the first.
		int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1) + playIndex;
		String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
		// A PLAY for a playlist other than the held one needs both the id and the load intent;
		// with either missing it is played from the held playlist.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Another screen's playlist: its manager loads it, and it plays when handed over.
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// A cancelled load intent leaves nothing waiting, so a later hand-over of that id
				// won't start playback.
				pendingPlaylistId = null;
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		// Example: index 5 in a three-track list becomes the current index, or 0 if none is
		// current.
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Resumes only when paused on the same track (same uri and title) with no reset asked;
		// player is non-null here because stop, which releases it, also leaves the Paused state.
		if (state == PlaybackState.Paused && !resetQueue && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			play(index);
		}
	}

	private void play(int index) {
		// No playlist or an index outside it does nothing; the current index and item stay as they
		// were.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		resetQueue = false;
		playlist.setCurrentIndex(index);
		currentItem = item;
		// One player is created lazily and reused across tracks until stop releases it.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// reset returns the player to its idle state, which setDataSource needs, whatever track it
		// held before.
		player.reset();
		setState(PlaybackState.Preparing);
		broadcast("TRACK_CHANGED", new Intent());
		broadcast("NOW_PLAYING_TEXT_CHANGED", new Intent().putExtra(P + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
		try {
			if (item.isAsset()) {
				// Example: folder "birds" and uri "a.mp3" open the asset "birds/a.mp3"; with no
				// folder the uri is the asset path itself.
				String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				// Remote and stream tracks play from a downloaded file when getLocalCopy finds
				// one, otherwise straight from their uri.
				player.setDataSource(getLocalCopy(item.uri));
			}
			// Returns at once; onPrepared or onError follows through the player's callbacks.
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.toString());
		}
	}

	/** The downloaded copy of a remote track when the cache has one, else its URL. */
	private String getLocalCopy(String uri) {
		// Only the cache held under this file name is consulted, and only if AudioCacheService
		// currently holds it in memory.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// The file must still exist on disk; a deleted copy falls back to the URL.
		if (cache != null && cache.getItem(uri).downloaded && new File(cache.getFilePath(uri)).exists()) {
			return cache.getFilePath(uri);
		}
		return uri;
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			// release frees the native player; play creates a new one next time.
			player.release();
			player = null;
		}
		currentItem = null;
		// STATE_CHANGED and the empty now-playing text are sent only on a real change, so repeated
		// stops send nothing.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
			broadcast("NOW_PLAYING_TEXT_CHANGED", new Intent().putExtra(P + "extra.NOW_PLAYING_TEXT", ""));
		}
		// Also removes the ongoing notification posted by showNotification.
		stopForeground(true);
	}

	private void fail(String message) {
		stop();
		broadcast("ERROR", new Intent().putExtra(P + "extra.ERROR_MESSAGE", message));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK replays the same index; otherwise the list advances as for NEXT and stops at
		// the end unless all tracks repeat.
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			play(playlist.getCurrentIndex());
		} else if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_playing_track, getTrackTitle()));
		// Returning true marks the error handled, so the player does not also call onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		broadcast("STATE_CHANGED", new Intent().putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0));
		if (newState == PlaybackState.Playing) {
			// Removing first keeps a single position loop running even when Playing is entered
			// twice.
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
			// Each time playback starts, the foreground notification is reposted with the current
			// title.
			showNotification();
		}
	}

	/** An ongoing notification whose tap reopens the screen that owns the playlist. */
	private void showNotification() {
		// playlist.id is a class name in this package, so the tap opens that screen; SINGLE_TOP
		// reuses it when it is already on top, and the fromNotification extra tells it where it
		// came from.
		Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build());
	}

	private void broadcast(String name, Intent intent) {
		intent.setAction(P + "broadcast." + name);
		// An intent with a category matches only filters that list that category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	void setResetQueue(boolean resetQueue) {
		this.resetQueue = resetQueue;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// A newly set playlist takes on the service's current state.
			playlist.playbackState = state;
		}
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	int getPosition() {
		// -1 while preparing or stopped, when the player has no position to report.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		// Only the STREAM source counts, and only while playing.
		return isPlaying() && currentItem != null && currentItem.source.isLiveStream();
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	boolean hasActiveTrack() {
		// True while preparing, playing or paused.
		return !isStopped();
	}

	String getTrackTitle() {
		// Falls back to the no-track string when nothing is current or the title is empty.
		return currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title : getString(R.string.no_track);
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	void seekTo(int ms) {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(ms);
			// The new position is broadcast at once rather than at the next one-second tick.
			broadcast("POSITION_CHANGED", new Intent().putExtra(P + "extra.SEEK_POSITION", ms));
		}
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes read as OFF and SEQUENTIAL.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getPrevAction() {
		return ACTION + "PREV";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}
}
