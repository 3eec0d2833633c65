/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and
 * drives playback through a bound AudioService. The playlist is either built at once from
 * string-array resources or, when those resources need expanding, loaded, expanded and saved as a
 * JSON file by Audio446942_PlaylistManager, which replies through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * releases them, so service callbacks and broadcasts only arrive between those calls. Context-menu
 * actions set a track as a system sound after permission steps, share text, show track info in a
 * dialog or manage cached downloads, while shuffle and repeat modes persist in shared preferences.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import android.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio446942 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	private static boolean enabled = true;

	/**
	 * Static, so one instance serves every copy of this activity; only isParentReachable consults
	 * it.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
	 * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
	 * new title may overwrite it.
	 */
	private String statusText;
	/**
	 * Filled in by serviceConnection once binding completes and set back to null in onDestroy, so
	 * every use checks for null first; it outlives an unbind, as onServiceDisconnected and onStop
	 * only clear the flags.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private Audio446942.CacheSyncTask cacheTask;
	private View trackInfoView;
	private Dialog trackInfoDialog;

	/**
	 * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it while the
	 * dialog is showing, onPrepareDialog scrolls back to it, and a new lookup resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are what dialog 2 displays: fillTrackInfo writes them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
	 * section whose string is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Track whose info is being looked up; non-null from the Track info menu choice until
	 * showTrackInfo or a cancel clears it, and saved under GettingTrackInfo so a recreated
	 * activity knows a lookup was under way.
	 */
	AudioItem contextItem;

	/**
	 * Lookup started by onPrepareDialog for dialog 3; kept so that canceling the progress dialog
	 * or destroying the activity can cancel it.
	 */
	TrackInfoTask infoTask;

	/**
	 * URI of a live stream whose lookup gave no metadata; isNewSource compares against it, so
	 * opening track info for that stream again shows empty metadata at once instead of querying
	 * again.
	 */
	volatile String lastSource;

	/**
	 * True when the track resources need expanding; the playlist then goes through the manager
	 * service (load, expand, save) instead of being built inline in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Remembers that showRefreshAction ran before the options menu existed, so onCreateOptionsMenu
	 * can expand the refresh item once it has found it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * carried across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until dialog 2 is closed by OK or cancel; onPrepareDialog fills the
	 * dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown by the adapter; after onServiceConnected it may be the very object the
	 * service plays, which is why applyShuffleMode checks isSameObject before shuffling the
	 * service's copy.
	 */
	private Playlist playlist;
	private AudioCacheApi infoTarget;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet looked up; onCreate fills it from AppUtils.getSourceIcon, and the share
	 * fallbacks pass it to AppUtils.getSourceTitle.
	 */
	int defaultIconRes = -1;

	/**
	 * 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, -1 when
	 * none; the same value is the request code given to requestPermissions.
	 */
	private int pendingRequestCode = -1;

	/**
	 * Playlist index of the track chosen from the context menu (its menu item id), held across the
	 * permission steps and handed to setAsSound as its index; -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one already shown.
	 */
	private Toast toast = null;
	/**
	 * accentColor and tintColor start at the same constant until applyToolbarTheme replaces them;
	 * the accent colors the play controls, times and title, the tint colors the shuffle and repeat
	 * icons when those modes are off.
	 */
	private int accentColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound turns true on connection; bindPending marks that bindService was called, which
	 * keeps onStart from binding twice and lets onStop unbind before the connection arrives.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Visibility the next blink tick applies; starting at false makes the first tick hide the
	 * time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built without a Looper argument, so it posts to the thread that constructed the activity;
	 * showTrackInfo and the lookup error paths use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent; whichever of
	 * onServiceConnected or refreshPlaylistView first sees both service and playlist consumes it
	 * and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// On connection the controls are refreshed and the blink restarted if the service is
		// paused on this playlist; then the two playlists are reconciled, any pending auto-play is
		// carried out, and finally the mode icons are redrawn.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio446942.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio446942.this.serviceBound = true;
			Audio446942.this.updatePlaybackUi();
			if ((Audio446942.this.audioService != null) && Audio446942.this.isPlayingThisPlaylist() && (Audio446942.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				Audio446942.this.startBlink();
			}

			// A non-empty service playlist that matches ours replaces ours, so activity, adapter
			// and service share one object; an empty or missing one is replaced by ours; a
			// non-empty one that does not match is left untouched.
			if ((Audio446942.this.playlist != null) && (Audio446942.this.audioService != null)) {
				final Playlist service_playlist = Audio446942.this.audioService.getPlaylist();
				if ((service_playlist != null) && (service_playlist.size() != 0)) {
					if (Audio446942.this.playlist.matches(service_playlist)) {
						Audio446942.this.playlist = service_playlist;
						Audio446942.this.audioService.playIndex = 0;
						Audio446942.this.audioService.setResetQueue(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) Audio446942.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				} else {
					Audio446942.this.audioService.setPlaylist(Audio446942.this.playlist);
					Audio446942.this.audioService.playIndex = 0;
					Audio446942.this.audioService.setResetQueue(false);
				}

				// autoPlayTrack takes priority over autoPlayFirst and both are cleared, so
				// auto-play happens once; for example AutoPlayTrack=2 starts index 2 even when
				// autoPlayFirst is set. playTrack sees serviceBound already true here and does not
				// bind again.
				if (Audio446942.this.autoPlayTrack >= 0) {
					Audio446942.this.playTrack(Audio446942.this.autoPlayTrack);
					Audio446942.this.autoPlayTrack = -1;
					Audio446942.this.autoPlayFirst = false;
				} else if (Audio446942.this.autoPlayFirst) {
					Audio446942.this.playTrack(0);
					Audio446942.this.autoPlayFirst = false;
				}
			}

			Audio446942.this.updateModeIcons();
		}

		// Only the flag is cleared; audioService keeps pointing at the service object that went
		// away.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio446942.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// The shared cache file is selected first and this activity's own cache file is passed to
		// mergeAndDelete afterwards; keep that order.
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio446942.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio446942.this.cacheBound = true;
			Audio446942.this.audioCacheService.selectFile("audio_cache.dat");
			Audio446942.this.audioCacheService.mergeAndDelete("Audio446942_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio446942.this.cacheBound = false;
			Audio446942.this.infoTarget = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkRunner blinkTimer = new BlinkRunner(new Runnable() {
		@Override
		public final void run() {
			if (Audio446942.this.currentTimeView != null) {
				// INVISIBLE rather than GONE, so the view keeps its layout space while it blinks.
				Audio446942.this.currentTimeView.setVisibility(Audio446942.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipped after it is applied, so successive ticks alternate between INVISIBLE and
				// VISIBLE.
				Audio446942.this.blinkVisible = !Audio446942.this.blinkVisible;
			}
		}
	});

	// Refreshes the seek bar and time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms only while the service reports playing, so it ends on
			// pause or stop; updatePlaybackUi posts it again when playback resumes.
			if (Audio446942.this.audioService != null) {
				if (Audio446942.this.seekBar != null) {
					final int position = Audio446942.this.audioService.getPosition();
					// -1 means the service has no position; the bar then receives -1, which
					// SeekBar clamps to its minimum, and the time reads 0:00.
					if (position != -1) {
						Audio446942.this.seekBar.setProgress(position);
						Audio446942.this.setCurrentTime(TimeFormat.format(position));
					} else {
						Audio446942.this.seekBar.setProgress(position);
						Audio446942.this.setCurrentTime("0:00");
					}

					if (Audio446942.this.audioService.isPlaying()) {
						Audio446942.this.seekBar.postDelayed(Audio446942.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Evaluates to audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the ringtone, notification and alarm types of RingtoneManager are accepted; any other
	 * value throws.
	 */
	private String getRingtoneLabel(final int type) {
		int response = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				response = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				response = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				response = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(response);
	}

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses joined by
	 * commas, each only when non-empty, then the URI after a space when the item shows its URL.
	 * With title T, artist A and year Y this gives T (A, Y); with only album L it gives T (L). An
	 * item without a title falls back to its URI alone and a null item to an empty inner text; the
	 * result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean add_artist = (artist != null) && (artist.length() > 0);
				boolean add_album = (album != null) && (album.length() > 0);
				boolean add_year = (year != null) && (year.length() > 0);
				if (add_artist || add_album || add_year) {
					nowPlayingText = title + " (";
					if (add_artist) {
						nowPlayingText += artist;
						if (add_album) {
							nowPlayingText += ", " + album;
						}
						if (add_year) {
							nowPlayingText += ", " + year;
						}
					} else if (add_album) {
						nowPlayingText += album;
						if (add_year) {
							nowPlayingText += ", " + year;
						}
					} else if (add_year) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				if (item.isUrlShown()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				String source = item.uri;
				if ((source != null) && (source.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * requestCode 1, 2 and 3 select ringtone, notification and alarm, mapped to those sound types
	 * of RingtoneManager. The pending fields hold the request across the permission dialog and
	 * are reset to -1 once it is answered or dismissed.
	 */
	private void requestRingtonePermission(final int requestCode, final int ringtoneType) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		// Any result other than PERMISSION_GRANTED means storage write access still has to be
		// asked for.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the confirm dialog comes first and its OK issues the request
			// with pendingRequestCode; otherwise the system prompt is requested at once. Both
			// routes end in onRequestPermissionsResult with code 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							// Every answer other than OK discards the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio446942.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio446942.this.pendingRequestCode);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio446942.this.pendingRequestCode = -1;
								Audio446942.this.pendingRingtoneType = -1;
								return;
							}
							default: {
								Audio446942.this.pendingRequestCode = -1;
								Audio446942.this.pendingRingtoneType = -1;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio446942.this.pendingRequestCode = -1;
						Audio446942.this.pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Permission already held, so the action runs at once; ringtoneType carries the
			// playlist index here and becomes setAsSound's index argument. A code outside 1 to 3
			// does nothing but still clears the pending state.
			switch (requestCode) {
				case 1: {
					this.setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					this.setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					this.setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			this.pendingRequestCode = -1;
			this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system screen for this package's
	 * write-settings access with request code 50, and onActivityResult resumes with the pending
	 * values; the other button or a dismissal clears them.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap"));
						Audio446942.this.startActivityForResult(intent, 50);
						return;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio446942.this.pendingRequestCode = -1;
						Audio446942.this.pendingRingtoneType = -1;
						return;
					}
					default: {
						Audio446942.this.pendingRequestCode = -1;
						Audio446942.this.pendingRingtoneType = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				Audio446942.this.pendingRequestCode = -1;
				Audio446942.this.pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button constant; a back press
	 * or outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing the age limit as an
	 * extra: 86400000 ms, one day, in normal use and 0 when onCreate restores track info. The
	 * reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(final long maxAgeMillisecs) {
		final Intent loadPlaylistIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.action.LOAD", null, this, Audio446942_PlaylistManager.class);
		loadPlaylistIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", "Audio446942_playlist.json");
		loadPlaylistIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(loadPlaylistIntent);
	}

	private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		String shoutcastText;
		// Metadata counts as absent when null or the same object StreamMetadata.empty() returns.
		// With a song title the dialog title is the item title, a blank line, then the song title;
		// the status text lists online state, current and unique listeners, peak, maximum and
		// bitrate on separate lines.
		if ((metadata != null) && (metadata != StreamMetadata.empty())) {
			final String separator = System.getProperty("line.separator");
			this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
					.append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		// Artist, album and year are blanked on every call, so onPrepareDialog hides those three
		// sections after each lookup.
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/** Drops the pending lookup, as showTrackInfo does before it posts. */
	void resetTrackInfo() {
		this.infoTask = null;
		this.contextItem = null;
	}

	/** Puts the trackInfo fields into the track info dialog, when it exists. */
	void refreshTrackInfo() {
		if (this.trackInfoView != null && this.trackInfoDialog != null) {
			this.onPrepareDialog(2, this.trackInfoDialog);
		}
	}

	/** The track info dialog opens scrolled to its top. */
	void updateTrackInfoDisplay() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Lookup callbacks end here, and the dialog work is posted to handler so it runs on its
	 * thread. Inside the post, progress dialog 3 is removed, the fields are filled, the scroll is
	 * reset, and showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the
	 * views only while it is set.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.infoTask = null;
		this.contextItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio446942.this.removeDialog(3);
					Audio446942.this.fillTrackInfo(item, metadata);
					Audio446942.this.trackInfoScrollY = 0;
					Audio446942.this.showingTrackInfo = true;
					Audio446942.this.showDialog(2);
					Audio446942.this.isNewSource(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the accent color; SEQUENTIAL resets the plain
	 * shuffle drawable in the tint color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.tintColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to our playlist and to the service's; when both are the same object it is
	 * shuffled once, not twice. The enum name goes under PLAYLIST_MODE, where loadShuffleMode
	 * reads it back with valueOf, and commit writes synchronously. A null or empty message shows
	 * no toast.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist service_playlist;
		if (this.audioService != null) {
			service_playlist = this.audioService.getPlaylist();
		} else {
			service_playlist = null;
		}

		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist != null) ? !service_playlist.isSameObject(this.playlist) : true)) {
				service_playlist.shuffle();
			}
		}

		this.updateShuffleIcon(mode);
		final SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the accent color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.tintColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on our playlist, redraws the icon and stores the enum name
	 * under REPEAT_MODE for loadRepeatMode; the options-menu items pass a null message and so show
	 * no toast.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		final SharedPreferences preferences = this.getAudioPreferences();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			this.showToast(message);
		}
	}

	/**
	 * Exactly one of play and pause is visible, pause only when playing is true and the service
	 * plays this playlist; both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a cache service or with a null or empty name; otherwise true only when a file
	 * exists at the path the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(final String localName) {
		return (this.audioCacheService != null) && (localName != null) && (localName.length() > 0) && new File(this.audioCacheService.getFilePath(localName)).exists();
	}

	/**
	 * A null source is never new; any other value differing from lastSource is, so while
	 * lastSource is null every non-null URI counts as new.
	 */
	private boolean isNewSource(final String source) {
		return (source != null) && !source.equals(this.lastSource);
	}

	// Hands the newly loaded playlist to the service, keeping the track that is currently playing.
	private void syncServicePlaylist(final Playlist new_playlist) {
		if ((this.audioService != null) && (new_playlist != null)) {
			final Playlist service_playlist = this.audioService.getPlaylist();
			if (service_playlist != null) {
				// When the service plays a different object, the new list must match the service's
				// or nothing is handed over. The index kept is the service's current one if it
				// still names the playing item; failing that, the playing item is looked up in the
				// new list by equality, then by URI, and an invalid result such as -1 leaves the
				// new list's index as it was.
				Playlist.validateState();
				if (!service_playlist.isSameObject(this.playlist)) {
					if (!service_playlist.matches(new_playlist)) {
						return;
					}

					int index = service_playlist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(service_playlist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = new_playlist.indexOf(currentItem);
							if (index == -1) {
								index = new_playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (new_playlist.isValidIndex(index)) {
						new_playlist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so the refreshed list shows playing or
				// paused as before.
				new_playlist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(new_playlist);
			// Every hand-over of a playlist to the service resets playIndex to 0, as at every
			// other setPlaylist call in this class.
			this.audioService.playIndex = 0;
		}
	}

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means no color was given: the accent then comes from the style named by the toolbar_theme
	 * attribute, or stays as it was when that attribute resolves to 0. The tint is the accent
	 * adjusted for that theme, or the accent itself without one. onCreate calls this with -1 and
	 * onToolbarSwatchReady with the swatch text color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			final int theme = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme));
				this.accentColor = color;
			}
		} else {
			this.accentColor = color;
		}

		this.tintColor = this.accentColor;
		final int theme = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.tintColor = ThemeUtils.getAdjustedColor(ThemeUtils.getThemeStyle(this, theme), this.accentColor);
		}

		final ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}

		final TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}

		final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * index is a playlist position and type is a RingtoneManager type. Streams cannot be used and
	 * TYPE_RINGTONE needs a phone radio. The actual work is left to SetRingtoneService.
	 */
	private void setAsSound(final int index, final int type) {
		// Storage, playlist and index are checked before the stream and radio rules; each failure
		// shows a long toast and stops, and only an item that passes every check is sent with the
		// playlist folder and type.
		if (isStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!this.hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * The current index is set first so the playlist handed to the service already points at the
	 * track. Nothing happens unless the adapter has an item at that position and the service is
	 * connected. trackTitleView is cleared so the next updatePlaybackUi sets the title afresh;
	 * when not yet bound, the same intent is also used to bind.
	 */
	private void playTrack(final int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(position) : null) != null && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playIndex = 0;
			this.audioService.setResetQueue(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", position);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindPending = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			this.updatePlaybackUi();
		}
	}

	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons follow the latest text.
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * A playlist built without resources but with the current modes is published as the manager's
	 * current playlist, then the four resource array ids are sent with SAVE_AFTER_EXPANDING set.
	 * The refresh action runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio446942_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio446942/playlist_2";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = this.resolveShuffleMode();
		builder.repeatMode = this.resolveRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio446942_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446942_track_files);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446942_track_titles);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446942_track_descriptions);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446942_track_types);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", "Audio446942_playlist.json");
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshAction();
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist, then the saved
	 * scroll position is restored. Auto-play runs only when the service is stopped, or paused on
	 * another playlist, so playback of this list is not restarted; autoPlayTrack is consumed even
	 * when nothing started. Without a service nothing is consumed, leaving it to
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio446942));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListPosition();
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				final boolean same_playlist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same_playlist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.autoPlayFirst) {
					return;
				}
				final boolean same_playlist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !same_playlist)) {
					this.playTrack(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * One preference file under a fixed name holds REPEAT_MODE and PLAYLIST_MODE, separate from
	 * the activity-private preferences that hold listIndex.
	 */
	private SharedPreferences getAudioPreferences() {
		return this.getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored mode wins, defaulting to OFF when none was saved; the playlist, service and OFF
	 * fallbacks below are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode mode = this.loadRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order as resolveRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode mode = this.loadShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences preferences = this.getAudioPreferences();
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences preferences = this.getAudioPreferences();
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the index saveListPosition stored, or to 0 when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
	 * saved as 0, plus the playlist's playback state name and current index.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playbackState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}

	/**
	 * False without a service or playlist; otherwise whatever Playlist.matches says about the
	 * service's playlist. Receivers and controls use it to ignore playback of other lists.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having a radio.
	 */
	private boolean hasPhoneRadio() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
	}

	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Compares with the MEDIA_MOUNTED state string, so read-only or removed storage counts as
	 * unavailable.
	 */
	private static boolean isStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view, or, before the menu exists, leaves
	 * startProgressWhenReady set for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not expand the item.
	 */
	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on each call, as onStop drops it. While the service plays
	 * this playlist the bar is enabled, sized to the duration and set to the position, the title
	 * is filled only when none or no_track is shown, and the updater starts if playing. Otherwise
	 * every control falls back to the no_track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService != null) && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if ((this.trackTitleView == null) || (this.statusText == null) || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getTrackTitle());
					}

					final int position = this.audioService.getPosition();
					String time;
					if (position != -1) {
						this.seekBar.setProgress(position);
						time = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					this.setCurrentTime(time);
					final int duration = this.audioService.getDuration();
					this.setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Seeks only for user drags and only while the service plays this playlist; the
				// time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser && (Audio446942.this.audioService != null)) {
							if (Audio446942.this.isPlayingThisPlaylist()) {
								Audio446942.this.audioService.seekTo(progress);
							}
							Audio446942.this.setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlink();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is published to the manager before the service starts, since the SAVE intent
	 * carries only the file name.
	 */
	private void savePlaylistFile() {
		final Intent savePlaylistIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.action.SAVE", null, this, Audio446942_PlaylistManager.class);
		savePlaylistIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", "Audio446942_playlist.json");
		Audio446942_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(savePlaylistIntent);
	}

	private void updateModeIcons() {
		this.updateShuffleIcon(this.resolveShuffleMode());
		this.updateRepeatIcon(this.resolveRepeatMode());
	}

	/**
	 * Restores visibility because a blink may have left the time INVISIBLE; does nothing until
	 * currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		this.playTrack(position);
		final String event_name = getAnalyticsEventName();
		final String activity_title = this.getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the row position, which onContextItemSelected uses as the playlist index,
	 * while groups 1 to 4 and 6 pick the action. Track info needs a non-null item, and the
	 * ringtone choice needs both its flag and a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && this.hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio446942_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared parentChecker with the material style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio446942.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. If write access is now granted
	 * and a request is pending, it goes on to the storage step; if not, the pending values are
	 * cleared. The result is passed on to super in every case.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {

			final int viewId = view.getId();
			// Hands our playlist to the service and starts at its current index, or at 0 without a
			// playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playIndex = 0;
					final Intent play_action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					play_action.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					play_action.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
					this.startService(play_action);
					final String event_name = getAnalyticsEventName();
					final String activity_title = this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist it moves; otherwise only our playlist's
				// current index moves and the list is redrawn, with no playback started. next
				// below works the same way.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode resolved from
				// preferences.
				final Playlist.ShuffleMode oldMode = this.resolveShuffleMode();
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode oldMode = this.resolveRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
				switch (oldMode) {
					case OFF: {
						this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id is the playlist index and the group picks the action; id -1 and unknown
	 * groups go to super, handled choices return true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// Track info: the item is remembered and progress dialog 3 shown; its onPrepareDialog
		// starts the lookup, which ends in showTrackInfo.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					this.contextItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}

		boolean track_event = false;
		// Groups 1 to 3 need write-settings access first and storage access second, each through
		// its own dialog when missing; the item id travels as the pending ringtone type.
		switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (this.canWriteSettings()) {
						this.requestRingtonePermission(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// Share builds the text with buildNowPlayingText and sends it with ACTION_SEND as
				// text/plain.
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						final AudioItem selected = this.playlist.getItem(itemId);
						if (selected != null) {
							final String nowPlayingText = this.buildNowPlayingText(selected);
							final String text = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getSourceTitle(this, this.defaultIconRes)) : nowPlayingText;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(itemId);
					// Only remote items that are not live streams can be downloaded. A
					// PendingIntent that plays the track from this playlist, itself carrying a
					// PendingIntent for reloading the playlist file, is passed to the download
					// with autoplay on; two fresh request codes keep the two PendingIntents
					// distinct.
					if ((selected != null) && selected.isRemote() && !selected.source.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final Playlist current_playlist = this.playlist;
						final String title = selected.title;
						final Intent play_intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.PLAY", null, this, AudioService.class);
						play_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", itemId);
						play_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
						if (current_playlist != null) {
							play_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_ID", current_playlist.id);
						}
						play_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio446942_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty()) {
							play_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TITLE", title);
						}
						final Intent load_intent = Audio446942_PlaylistManager.createLoadIntent(this, "Audio446942_playlist.json");
						play_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_intent, 0));
						final PendingIntent service = PendingIntent.getService(this, requestCode, play_intent, 0);
						if (service != null) {
							// A bound cache service takes the download directly; otherwise the
							// same request goes to AudioCacheService as a DOWNLOAD intent.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(selected.uri, false, true, service);
							} else {
								final Intent download_intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								download_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", selected.uri);
								download_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY", true);
								download_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY_INTENT", service);
								this.startService(download_intent);
							}
							track_event = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(itemId);
					// Download without autoplay, by direct call when bound or by intent otherwise.
					if ((selected != null) && selected.isRemote() && !selected.source.isLiveStream()) {
						if (this.audioCacheService == null) {
							final Intent download_intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							download_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", selected.uri);
							download_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY", false);
							this.startService(download_intent);
						} else {
							this.audioCacheService.download(selected.uri);
						}
					}
				}
				break;
			case 13:
				// Canceling needs the bound cache service; without it the choice does nothing.
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					final AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						this.audioCacheService.cancelDownload(selected.uri);
					}
				}
				break;
			case 14:
			case 15:
				this.playTrack(itemId);
				track_event = true;
				break;
			case 16:
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				if ((this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playIndex = 0;
					this.audioService.setResetQueue(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if ((this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playIndex = 0;
					this.audioService.setResetQueue(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Rewinds the current track of this playlist to 0 and resets its cached size to 0
				// when a cache service is bound; for other rows only the cached size is reset. The
				// list is redrawn when anything changed.
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean changed = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playIndex = 0;
						this.audioService.setResetQueue(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUrl(itemId), 0);
						}
						changed = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemSize(this.playlist.getUrl(itemId), 0);
						changed = true;
					}

					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(itemId);
					if (selected != null) {
						if (this.audioCacheService == null) {
							// Deletes the cached file, directly when bound or through a DELETE
							// intent.
							final Intent delete_intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							delete_intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", selected.uri);
							this.startService(delete_intent);
						} else {
							this.audioCacheService.deleteCachedFile(selected.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (track_event) {
			final String event_name = getAnalyticsEventName();
			final String activity_title = this.getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio446942_activity_title);
		// The player controls are inflated from the ViewStub before any button lookups, which find
		// their views in the inflated layout.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			final View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recycler must exist in the layout; it is used without a null check here and in several
		// handlers.
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.defaultIconRes == -1) {
			this.defaultIconRes = AppUtils.getSourceIcon(this);
		}

		boolean loadingPlaylist = false;
		// loadingPlaylist becomes true when track info was showing or a lookup was under way, and
		// later selects a max age of 0 instead of one day.
		if (bundle != null) {
			loadingPlaylist = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = loadingPlaylist;
			this.lastSource = bundle.getString("LastBad7Html");
			this.contextItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.contextItem != null) {
				loadingPlaylist = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is absent; autoPlayFirst is forced off just below, so only an
			// explicit AutoPlayTrack starts playback on open.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;
		// When the manager is already loading, no second load starts; expandability is recomputed
		// only on a fresh start, and the refresh action is shown if an expansion is still running.
		final boolean isPlaylistLoading = Audio446942_PlaylistManager.isLoading(this);
		if (!isPlaylistLoading) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446942_track_types, R.array.Audio446942_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long max_age_millisecs = 86400000L;
				if (this.showingTrackInfo || loadingPlaylist) {
					max_age_millisecs = 0L;
				}

				this.loadPlaylistWithMaxAge(max_age_millisecs);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio446942/playlist_2";
				builder = builder.addResources(this, R.array.Audio446942_track_files, R.array.Audio446942_track_titles, R.array.Audio446942_track_descriptions, R.array.Audio446942_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = this.resolveShuffleMode();
				builder.repeatMode = this.resolveRepeatMode();
				builder.playlistId = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio446942_track_types, R.array.Audio446942_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio446942_PlaylistManager.isExpanding(this)) {
				this.showRefreshAction();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this
		// activity is in front.
		this.setVolumeControlStream(3);
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final WindowManager window = (WindowManager) this.getSystemService("window");
		final Display display = window.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a
		// lookup; OK and cancel on dialog 2 both clear showingTrackInfo.
		Dialog dialog = null;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						Audio446942.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Audio446942.this.showingTrackInfo = false;
					}
				}).create();
				this.trackInfoDialog = dialog;
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Canceling the progress dialog cancels the running lookup, clears the pending
				// item and removes the managed dialog so the next showDialog(3) creates a new one;
				// this happens only while infoTask is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Audio446942.this.infoTask != null) {
							Audio446942.this.infoTask.cancel(true);
							Audio446942.this.infoTask = null;
							Audio446942.this.contextItem = null;
							Audio446942.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set and expanded at once if
		// showRefreshAction ran earlier; otherwise it is removed and refreshItem nulled so show
		// and hide calls skip it.
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The lookup is canceled and audioService nulled before super, so callbacks that arrive
		// later find no service.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}

		this.contextItem = null;
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position before expanding, so refreshPlaylistView restores it
				// when the expanded list arrives.
				this.saveListPosition();
				this.expandPlaylist();
				final String event_name = getAnalyticsEventName();
				final String activity_title = this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					handled = true;
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					handled = true;
					this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					handled = true;
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.share: {
				// The service's track title is preferred unless it is empty or no_track, followed
				// by the URI when the item shows its URL; without a track, the current item of our
				// playlist is used; as a last resort listening_to with the app's source title.
				String nowPlayingText = "";
				if ((this.audioService != null) && this.audioService.hasTrack()) {
					final String title = this.audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(this.getString(R.string.no_track))) {
						nowPlayingText = this.getString(R.string.listening_to, title);
					}

					final AudioItem item_playing = this.audioService.getCurrentItem();
					if ((item_playing != null) && item_playing.isUrlShown()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}

						nowPlayingText += item_playing.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String text = nowPlayingText;
				if (nowPlayingText.length() == 0) {
					text = this.getString(R.string.listening_to, AppUtils.getSourceTitle(this, this.defaultIconRes));
				}

				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// handled stays false for both shuffle items, so super.onOptionsItemSelected also
				// receives them.
				this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}

				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position whenever the activity leaves the foreground.
		this.saveListPosition();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts a lookup for contextItem
		// each time it is shown.
		if (id == 2) {
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title falls back to track_has_no_title.
					String value = getString(R.string.track_has_no_title);
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						value = this.trackInfoTitle;
					}
					textView.setText(value);
				}

				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown together when its value
				// is non-empty and hidden together otherwise; album, year, status and description
				// below follow the same rule.
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				final View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descLine = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Deferred with post so the saved trackInfoScrollY is applied after
							// this setup has finished.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio446942.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}

					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.contextItem;
			if (item != null) {
				// Live streams are queried by StreamInfoTask only when the URI differs from
				// lastSource; a null or empty result records the URI there and shows empty
				// metadata, so reopening the same stream skips the query.
				if (item.source.isLiveStream()) {
					if (this.isNewSource(item.uri)) {
						this.contextItem = item;
						final StreamInfoCallback target = new StreamInfoCallback() {
							@Override
							public void onStreamInfoReady(StreamMetadata metadata) {
								if ((metadata == null) || (metadata == StreamMetadata.empty())) {
									Audio446942.this.lastSource = item.uri;
									metadata = StreamMetadata.empty();
								}
								Audio446942.this.showTrackInfo(item, metadata);
							}
						};
						final StreamInfoTask streamTask = new StreamInfoTask(target);
						this.infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					this.contextItem = item;
					final TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
						@Override
						public void onComplete(final StreamMetadata metadata) {
							Audio446942.this.showTrackInfo(item, (metadata != null) ? metadata : StreamMetadata.empty());
						}
					};
					// Assets are read through an AssetFileDescriptor for the file in the playlist
					// folder: folder f and URI a.mp3 give f/a.mp3, while a null or empty folder
					// uses the URI alone. If opening fails, the lookup is dropped and empty info
					// is shown.
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(new Audio446942TrackInfoCallback(this, item));
						this.infoTask = assetTask;
						try {
							final String source = item.uri;
							final String folder = this.playlist.folder;
							final String filename = (folder != null) && !"".equals(folder) ? folder + "/" + source : source;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.contextItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio446942.this.showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						// Other items are fetched by MetadataFetcher from their URI.
						final MetadataFetcher fetcher = new MetadataFetcher(new Audio446942TrackInfoCallback(this, item));
						this.infoTask = fetcher;
						fetcher.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without an item there is nothing to look up, so the progress dialog is removed
				// and a toast reports it.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio446942.this.removeDialog(3);
							Toast.makeText(Audio446942.this, R.string.audio_context_menu_unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries matching the resolved modes: any shuffle mode other than
	 * SEQUENTIAL checks shuffle_mode_on, and repeat defaults to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			final SubMenu submenu = shuffleModeMenu.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode mode = this.resolveShuffleMode();
				int item_id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					item_id = R.id.shuffle_mode_off;
				}
				final MenuItem menuItem = submenu.findItem(item_id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			final SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
			if (repeatSubmenu != null) {
				int repeat_item_id = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeat_mode = this.resolveRepeatMode();
				switch (repeat_mode) {
					case ALL_TRACKS: {
						repeat_item_id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						repeat_item_id = R.id.repeat_mode_single;
						break;
					}
				}

				final MenuItem repeatMenuItem = repeatSubmenu.findItem(repeat_item_id);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1 to 3 are the sound types from requestRingtonePermission, and pendingRingtoneType
		// holds the playlist index; an empty grantResults, as when the prompt is interrupted,
		// counts as denied.
		switch (requestCode) {
			case 1: {
				// The pending state is cleared whatever the answer.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setAsSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's status decides what happens on return: EXPANDED
		// expands again from resources and SAVED reloads the file with the one-day max age; other
		// statuses do nothing.
		if (this.playlistExpandable) {
			AdLoader.resume();
			final PlaylistStatus status = Audio446942_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Scroll position is captured only while dialog 2 is showing; every other value is saved
		// on each call and read back in onCreate under the same keys.
		if (this.contextItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.contextItem);
		}

		bundle.putString("LastBad7Html", this.lastSource);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		this.streamType = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action with BIND_AUTO_CREATE, and bindPending keeps repeated
		// onStart calls from binding again before the connection arrives.
		if (!this.serviceBound && !this.bindPending) {
			this.bindPending = true;
			final Intent start_action = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.START", null, this, AudioService.class);
			start_action.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
			this.bindService(start_action, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only while its field is
		// null; onStop unregisters and nulls them, so each start registers every receiver once.
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
			}
		}

		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
			}
		}

		// Before the service connects this shows the no_track state; onServiceConnected refreshes
		// it again.
		this.updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved on each stop unless the manager is already saving.
		if (this.playlistExpandable && !Audio446942_PlaylistManager.isSaving(this)) {
			this.savePlaylistFile();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// unbindService is called whenever a bind was requested, even if the connection never
		// arrived, since bindService was already issued.
		if (this.serviceBound || this.bindPending) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Cached views are dropped so later calls look them up again, and the refresh action is
		// collapsed.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int background_color, final int text_color) {
		// -1 background means no swatch color; the text color goes to applyToolbarTheme, where -1
		// likewise means derive it from the theme.
		if (background_color != -1) {
			this.toolbarColor = background_color;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(text_color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean currently_playing = false;
			// currently_playing is computed against the old playlist before it is replaced, true
			// when the service has no playlist or its playlist matches ours; it can only be true
			// with a service present.
			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (Audio446942.this.audioService != null) {
					currently_playing = (Audio446942.this.audioService.getPlaylist() == null) || Audio446942.this.audioService.getPlaylist().matches(Audio446942.this.playlist);
				}

				// The stored modes override whatever modes the loaded playlist carried.
				final Playlist.RepeatMode playlist_repeat_mode = Audio446942.this.resolveRepeatMode();
				final Playlist.ShuffleMode playlist_shuffle_mode = Audio446942.this.resolveShuffleMode();
				final Playlist new_playlist = Audio446942_PlaylistManager.getCurrentPlaylist();
				if (new_playlist != null) {
					Audio446942.this.playlist = new_playlist;
					Audio446942.this.playlist.repeatMode = playlist_repeat_mode;
					Audio446942.this.playlist.shuffleMode = playlist_shuffle_mode;
					// Order: service sync, view refresh with any auto-play, icons, save, then the
					// hand-over to the service when the old list was playing.
					Audio446942.this.syncServicePlaylist(Audio446942.this.playlist);
					Audio446942.this.refreshPlaylistView();
					Audio446942.this.updateModeIcons();
					Audio446942.this.savePlaylistFile();
					if (currently_playing) {
						Audio446942.this.audioService.setPlaylist(Audio446942.this.playlist);
						Audio446942.this.audioService.playIndex = 0;
					}

					Audio446942.this.updatePlaybackUi();
					if ((Audio446942.this.audioService != null) && Audio446942.this.isPlayingThisPlaylist() && (Audio446942.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						Audio446942.this.startBlink();
					}
				}

				return;
			}

			// A failed load falls back to expanding from resources.
			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio446942.this.expandPlaylist();
				return;
			}

			// Expanded lists follow the same steps as loaded ones without saving, and the refresh
			// action stops.
			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio446942.this.audioService != null) {
					currently_playing = (Audio446942.this.audioService.getPlaylist() == null) || Audio446942.this.audioService.getPlaylist().matches(Audio446942.this.playlist);
				}
				final Playlist.RepeatMode playlist_repeat_mode = Audio446942.this.resolveRepeatMode();
				final Playlist.ShuffleMode playlist_shuffle_mode = Audio446942.this.resolveShuffleMode();
				final Playlist new_playlist = Audio446942_PlaylistManager.getCurrentPlaylist();
				if (new_playlist != null) {
					Audio446942.this.playlist = new_playlist;
					Audio446942.this.playlist.repeatMode = playlist_repeat_mode;
					Audio446942.this.playlist.shuffleMode = playlist_shuffle_mode;
					Audio446942.this.syncServicePlaylist(Audio446942.this.playlist);
					Audio446942.this.refreshPlaylistView();
					Audio446942.this.updateModeIcons();
					if (currently_playing) {
						Audio446942.this.audioService.setPlaylist(Audio446942.this.playlist);
						Audio446942.this.audioService.playIndex = 0;
					}
				}

				Audio446942.this.hideRefreshAction();
				return;
			}

			// Only ERROR broadcasts reach the status check; ERROR_EXPANDING stops the refresh
			// action and other statuses are ignored. valueOf throws on an unknown status name.
			if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446942.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status_name = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS");
				if (status_name != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(status_name);
					switch (status) {
						case ERROR_EXPANDING: {
							Audio446942.this.hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this playlist, so playback of
			// another list leaves these controls alone.
			if (!Audio446942.this.isPlayingThisPlaylist()) {
				return;
			}

			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
				final String state_name = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.STATE");
				intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state_name)) {
					// Preparing shows the pause button and a zeroed bar with the new title.
					case Preparing: {
						if (Audio446942.this.audioService != null) {
							Audio446942.this.setTrackTitle(Audio446942.this.audioService.getTrackTitle());
						}

						Audio446942.this.updatePlayPauseButtons(true);
						Audio446942.this.stopBlink();
						if (Audio446942.this.seekBar != null) {
							Audio446942.this.seekBar.setProgress(0);
						}

						Audio446942.this.setCurrentTime("0:00");
						break;
					}
					// Stopped resets the bar and blanks the title, unless it already reads
					// no_track.
					case Stopped: {
						Audio446942.this.resetSeekBar();
						Audio446942.this.updatePlayPauseButtons(false);
						Audio446942.this.stopBlink();
						if ((Audio446942.this.statusText != null) && !Audio446942.this.statusText.equals(Audio446942.this.getString(R.string.no_track))) {
							Audio446942.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio446942.this.updatePlaybackUi();
						Audio446942.this.updatePlayPauseButtons(true);
						Audio446942.this.stopBlink();
						break;
					}
					case Paused: {
						Audio446942.this.updatePlayPauseButtons(false);
						Audio446942.this.startBlink();
						break;
					}
					default:
						break;
				}

				// Every state change redraws the list so the rows reflect the new state.
				final RecyclerView.Adapter adapter = Audio446942.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio446942.this.seekBar != null) {
					final int position = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.SEEK_POSITION", 0);
					Audio446942.this.seekBar.setProgress(position);
					Audio446942.this.setCurrentTime(TimeFormat.format(position));
				}
				return;
			}

			// An empty text becomes no_track; when the service is stopped and the title shows
			// something other than no_track, the title is blanked instead of taking the text.
			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = Audio446942.this.getString(R.string.no_track);
				} else if ((Audio446942.this.audioService != null) && (Audio446942.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&& (Audio446942.this.statusText != null) && !Audio446942.this.statusText.equals(Audio446942.this.getString(R.string.no_track))) {
					text = "";
				}

				Audio446942.this.setTrackTitle(text);
				return;
			}

			// Only ERROR broadcasts reach the body, and the message replaces the title when
			// present; TRACK_CHANGED passes the filter but changes nothing.
			if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR".equals(action)) {
				final String error_message = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.ERROR_MESSAGE");
				if (error_message != null) {
					Audio446942.this.setTrackTitle(error_message);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the playback state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the activity's fields
		 * through it.
		 */
		Audio446942 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist current_playlist = this.activity.playlist;
			boolean changed = false;
			// With a service, each cached item is reconciled: a downloaded flag is dropped when
			// storage is unavailable or the file is gone, a DOWNLOADED state without the flag is
			// confirmed or reset to NONE, queued items start downloading when connected, PLAYING
			// or STREAMING on items not playing become STOPPED, and the playing item takes
			// STREAMING, PLAYING or PAUSED from the service. The loop stops early on cancel and
			// the result says whether anything changed.
			if ((current_playlist != null) && (this.activity.audioCacheService != null)) {
				final boolean offline_available = NetworkState.isStorageAvailable();
				final boolean auto_download = NetworkState.isConnected();
				if (this.activity.audioService != null) {
					final boolean is_track_playlist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					final AudioItem found_playing_item = is_track_playlist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String source = item.uri;
							final boolean is_track_playing = item.isSameAs(found_playing_item);
							if (this.activity.audioCacheService.isCached(source)) {
								final CacheItem cache_item = this.activity.audioCacheService.getItem(source);
								if (cache_item.downloaded) {
									if (!(offline_available && this.activity.isCachedFileAvailable(cache_item.fileName))) {
										this.activity.audioCacheService.setItemDownloaded(source, false);
										changed = true;
									}
								} else if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
									if (offline_available && this.activity.isCachedFileAvailable(cache_item.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(source, true);
									} else {
										this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheState state = cache_item.state;
								if (auto_download && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isRemote() && !item.source.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!is_track_playlist || !is_track_playing)) {
									this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (is_track_playlist && is_track_playing) {
								CacheItem.CacheState new_state;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										new_state = CacheItem.CacheState.STREAMING;
									} else {
										new_state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									new_state = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(source, new_state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; play states are left as they
					// are.
					final int count = this.activity.playlist.size();
					for (int i = 0; (i < count) && !this.isCancelled(); ++i) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String source = item.uri;
							if (this.activity.audioCacheService.isCached(source)) {
								final CacheItem cache_item = this.activity.audioCacheService.getItem(source);
								if (cache_item.downloaded) {
									if (offline_available && this.activity.isCachedFileAvailable(cache_item.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setItemDownloaded(source, false);
								} else {
									if (cache_item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (offline_available && this.activity.isCachedFileAvailable(cache_item.fileName)) {
										this.activity.audioCacheService.setItemDownloaded(source, true);
									} else {
										this.activity.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Redraws only when the task was not canceled and something changed.
			final Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && (this.activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
