/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays, or has
 * Audio446947_PlaylistManager load or expand it, and shows it in a RecyclerView. Play, pause,
 * stop, previous and next reach a bound AudioService as action intents passed to startService.
 * Playback changes come back as local broadcasts, which AudioServiceReceiver turns into seek bar,
 * time, title and button updates. PlaylistManagerReceiver swaps in playlists the manager has
 * loaded or expanded. Nearly every method shares the playlist and audioService fields and checks
 * them for null, because the service binds asynchronously in onStart and is unbound in onStop.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Playlist.RepeatMode;
import syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as item-click, context-menu and click listener for its own views. One onClick and one
 * onContextItemSelected therefore dispatch every control and every long-press action.
 */
public class Audio446947 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * Static, so all instances share it; only isParentReachable consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last toolbar swatch colour that onToolbarSwatchReady received, which it also
     * paints behind the music controls.
     */
    private int toolbarColor;
    /**
     * The title text last shown in the title view, recorded even when the view is missing. Code
     * compares it with the no_track string to decide whether to overwrite it, and it survives
     * recreation through the StatusText key.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy. Every use must allow for
     * null, because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and cleared in onStop. The null check in
     * onStart is what prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * If one is running, onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated body of dialog 2; onPrepareDialog writes the trackInfo fields into it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Vertical scroll offset of the info dialog. It is saved in onSaveInstanceState and reapplied
     * after the description text is set, and reset to 0 whenever a new lookup is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setTrackInfo; when it is empty, the matching section
     * of the dialog is hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while progress dialog 3 is up. When it is non-null at
     * save time it is parcelled, and onCreate then asks for a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. Cancelling the progress dialog cancels it, and so does onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile so a value written in onBadHtml is seen by later reads from any thread.
     * isNewHtml compares a URI against it to skip a stream lookup for that same value.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expansion by the playlist manager. It decides whether
     * onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available; refreshList
     * and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is null before the options menu exists or when the menu drops
     * the refresh action, and startRefreshProgress falls back to a flag in that case.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be open. onPrepareDialog fills the dialog only when this is
     * set, and the OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist. When it matches the playlist the service already holds, it may
     * be replaced by that instance.
     */
    private Playlist playlist;
    private AudioCacheApi cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getSourceIcon. Share text passes it to
     * AppUtils.getSourceTitle when no track text is available.
     */
    int appIndex = -1;
    /**
     * The pending set-as request: type 1 ringtone, 2 notification, 3 alarm, or -1 for none, paired
     * with pendingIndex. Both are held across the permission dialog and the settings screen, and
     * the type doubles as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast that showToast reuses, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint until applyTheme computes one from the toolbar theme or a supplied accent
     * colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound and serviceBinding together guard binding. onStart binds only when both are
     * false, and onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The four enabled flags gate which context menu entries are added and which selections
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick to alternate the current-time view between shown and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so it uses the main looper and posted runnables
     * run on the UI thread. It is final and non-null, so the handler != null checks elsewhere
     * always pass.
     */
    private final Handler handler = new Handler();
    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack intent extra. Any value of 0 or more is played once
     * the playlist and service are ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Links this screen to AudioService. On connect it refreshes the controls, adopts the
     * service's matching playlist or gives the service this one, and then runs any pending
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference can still come back null, which the audioService checks below
            // allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls reflect whatever the
            // service holds at connect time.
            refreshControls();

            // A paused track on this playlist restarts the blinking time after rebinding, since
            // the paused-state broadcast may have arrived while unbound.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The branch depends on the service's playlist. A non-empty playlist is kept and
                // adopted only if it matches ours; a null or empty one is replaced with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance means both sides share one object.
                    // setShuffleMode's isSameObject check then shuffles it only once, and the
                    // adapter shows the service's current index and order.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Most hand-overs in this class pair the playlist with playIndex 0 and
                        // setResetQueue(false); keep that pairing when adding another hand-over.
                        audioService.playIndex = 0;
                        audioService.setResetQueue(false);

                        // The adapter is missing when refreshList has not yet run, for example
                        // while the manager is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setResetQueue(false);
                }

                // Auto-play runs only after the playlist is in the service. A specific track takes
                // precedence over autoPlayPending, and both flags are cleared so it happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators follow the saved preferences, falling back to the playlist or service
            // modes only when no preferences object is available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it selects the shared cache file and then merges
     * this activity's own file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared file is selected before mergeAndDelete receives the activity-specific
            // name; keep this order.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio446947_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheCallback is dropped together with the bound flag.
            cacheCallback = null;
        }
    };
    // Toggles the current time view while playback is paused
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view when blinkState is true and hides it otherwise, then flips
            // the flag, so ticks alternate. stopBlinking forces it visible again afterwards.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service position. It reschedules itself one
     * second later only while the service reports playing, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the label then shows 0:00
                    // instead of formatting a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted through the seek bar's queue, so it runs on the UI thread;
                        // refreshControls starts the first run.
                        seekBar.postDelayed(Audio446947.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item as title followed by whichever of artist, album and year are
     * present, in brackets and joined by ", ". For example, title T with album B and year Y gives
     * "T (B, Y)". If there is no title, the item's URI is used alone. The result always goes
     * through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Brackets are added only when at least one detail exists, so a bare title stays
                // unbracketed.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty here, so the inner condition always adds a space before
                // the URI when isUrlShown is true.
                text = item.isUrlShown() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the text is the URI, or stays empty when the URI is also missing.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a track as a system sound. It records the request in pendingType and
     * pendingIndex, then checks external storage write permission. Without permission it shows a
     * rationale dialog or asks directly, using setType as the request code that
     * onRequestPermissionsResult switches on. With permission it calls setAs straight away.
     */
    private void setAsWithPermission(int setType, final int index) {
        pendingType = setType;
        pendingIndex = index;

        int result = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Permission missing: the request is finished later in onRequestPermissionsResult or
        // dropped when the dialog is declined.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog passes this one listener to both buttons, so `which` decides
                        // the outcome. Only positive asks the system; negative and any other value
                        // clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code here, so the grant result is
                                // routed by type 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio446947.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Ask for permission without showing the rationale
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, setType);
            }
        } else {
            // Maps the menu type to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Any other value does nothing, but the pending request is still cleared below.
            switch (setType) {
                case 1:
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAs(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts registered in onStart
     * carry the outcome to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long millisecs) {
        Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.action.LOAD",
            null, this, Audio446947_PlaylistManager.class);

        intent.putExtra(
            "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME",
            "Audio446947_playlist.json");

        intent.putExtra(
            "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
            millisecs);

        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. Metadata is compared by
     * reference with StreamMetadata.empty(), so only that instance or null takes the plain-title
     * branch. Artist, album and year are always blanked, so those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A known song title is appended after a blank line. For example, item title "Radio"
            // with song "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : item.title;

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each taken from a string resource.
            shoutcast = new StringBuilder()
                .append(getString(metadata.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate))
                .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Always blank here, so onPrepareDialog hides the artist, album and year sections for
        // every lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Drops the pending lookup, as showTrackInfo does before it posts. */
    void resetTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** Puts the trackInfo fields into the track info dialog, when it exists. */
    void refreshTrackInfo() {
        if (trackInfoView != null && trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /** The track info dialog opens scrolled to its top. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * Displays a finished lookup. It clears the pending lookup at once, then posts the dialog work
     * to the handler, because callers include task callbacks and the openFd failure path. The
     * posted step removes progress dialog 3, fills the fields, scrolls to the top and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 makes the next lookup build a fresh
                    // progress dialog through onCreateDialog, which re-runs onPrepareDialog and
                    // starts a new task.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any other
     * mode reset the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        final ImageButton indicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, shuffling
     * each list at most once. It then updates the indicator, stores the mode name under
     * PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean needsToShuffle = true;

                if (playlist != null) {
                    // When the service holds the very same object that was shuffled just above,
                    // shuffling again is skipped, so the order is not reshuffled twice.
                    needsToShuffle = !audioServicePlaylist.isSameObject(playlist);
                }

                if (needsToShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();

            if (sharedPreferencesEdit != null) {
                sharedPreferencesEdit.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before
                // getEffectiveShuffleMode reads it again.
                sharedPreferencesEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
     * the active tint. ALL_TRACKS shows the plain icon in the active tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView indicator =
            (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator, stores the
     * mode name under REPEAT_MODE and shows the optional message. Menu selections pass a null
     * message, so they show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();

            if (sharedPreferencesEdit != null) {
                sharedPreferencesEdit.putString("REPEAT_MODE",
                    repeatMode.name());
                sharedPreferencesEdit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a two-button alert that uses the same listener for OK and Cancel, so each listener
     * must tell the buttons apart by `which`. Back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows pause only when playback is starting and the service holds this playlist; otherwise it
     * shows play. Exactly one of the two buttons is visible. Missing button references are looked
     * up lazily.
     */
    private void updatePlayButtons(boolean playbackStarting) {
        boolean isPlaying = (playbackStarting && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the service's path for the file on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; a null argument is never new.
     * While lastBadHtml is null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;

        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Used where the app may not modify system settings. It records the request and explains the
     * need in a dialog. OK opens the system write-settings screen with request code 50, and
     * onActivityResult resumes with setAsWithPermission if access was granted.
     */
    private void setAsWithWriteSettings(int setType, final int index) {
        pendingType = setType;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's own package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service
     * holds a different object that matches, the current track is found in the new list by item,
     * then by URI. If the service holds an unrelated playlist, it returns without replacing it.
     * The service's playback state is copied over before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                // Callers assign playlist = newPlaylist first, so this branch runs only when the
                // service still holds some other instance.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's current index is trusted only if the item there is
                    // the service's current item. Otherwise the current item is searched for in
                    // the new list, and -1 results when there is no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // When the lookup fails, index stays -1 and the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied even when the index transfer was skipped, so the list can show the
                // service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * Shows a message in the shared toast; empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the tints for the player controls. An accentColor of -1 means derive the accent from
     * the toolbar theme, and without a toolbar theme activeColor keeps its previous value. Play,
     * pause, prev, next, the title and both time labels use activeColor, while the shuffle and
     * repeat indicators start in inactiveColor.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarResId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);

            if (toolbarResId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarResId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // inactiveColor equals activeColor unless a toolbar theme exists, in which case ThemeUtils
        // adjusts it from that theme.
        inactiveColor = activeColor;

        int toolbarResId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);

        if (toolbarResId != 0) {
            inactiveColor = ThemeUtils.getAdjustedColor(ThemeUtils.getThemeStyle(this, toolbarResId), activeColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);

        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);

        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        btn = (ImageView) findViewById(R.id.prev);

        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);

        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after several checks, in this order: storage
     * mounted, playlist present, valid index with an item, not a live stream, and for ringtones a
     * phone-capable device. Each failed check shows a long toast instead, and the result is not
     * reported back here.
     */
    private void setAs(int index, int setType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getTypeName(setType)),
                            Toast.LENGTH_LONG);
                        toast.show();
                    } else if (canSetRingtone() || setType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                            setType);

                        startService(intent);
                    } else {
                        Toast toast = Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(setType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Looks the total-time view up lazily, because onStop drops cached views.
     */
    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    /**
     * Makes a track current and starts it. The item is read from the adapter, so nothing happens
     * before refreshList has created one. recyclerView must already be set in onCreate. The
     * service receives the playlist and a play intent carrying TRACK_INDEX, and the service is
     * bound here if it is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playIndex = 0;
                audioService.setResetQueue(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing titleView makes the next refreshControls find the view again and take
                // the new track's title from the service.
                titleView = null;

                // The same intent also serves for binding, so the connection callback runs the
                // usual reconciliation; an already bound screen just refreshes its controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTime(String currentTimeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeStr);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException, which callers avoid by mapping menu types 1 to 3 first.
     */
    private String getTypeName(int setType) {
        int stringId;

        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }

        return getString(stringId);
    }

    /**
     * statusText is recorded even when the view is missing, so a saved instance still restores the
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a playlist and save it
     * afterwards. Unlike onCreate, it adds no resources to the builder itself and instead passes
     * the array ids to the service. It starts the refresh spinner, which a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio446947_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);

        // The same name and id as the builder in onCreate; keep the two in step.
        playlistExpander.name = "Audio446947/playlist_3";
        playlistExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistExpander.shuffleMode = getEffectiveShuffleMode();
        playlistExpander.repeatMode = getEffectiveRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        // The builder's result reaches the manager through its static setter before the service
        // starts.
        Audio446947_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio446947_track_files);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio446947_track_titles);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio446947_track_descriptions);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio446947_track_types);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME",
            "Audio446947_playlist.json");
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts the playlist into the adapter, creating the adapter on first use, restores the saved
     * scroll position, then resolves auto-play. A requested track plays only if the service is
     * stopped, or paused on a different playlist. A service paused on this same playlist is left
     * alone.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio446947));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // The condition groups as stopped || (paused && different). For example, a service
                // paused on a matching playlist does not restart from the auto-play track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            // Auto-play state is cleared only when both the playlist and the service were present;
            // otherwise it waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * The file that holds the REPEAT_MODE and PLAYLIST_MODE keys, separate from the per-activity
     * file used for list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadRepeatModePref defaults a missing key to OFF, the playlist, service and OFF
     * fallbacks apply only when no preferences object comes back.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Mirrors getEffectiveRepeatMode. A missing PLAYLIST_MODE key reads as SEQUENTIAL, so the
     * fallback chain runs only without a preferences object.
     */
    private ShuffleMode getEffectiveShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString(
                "REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws if the stored text is not a RepeatMode constant name; setRepeatMode
            // stores name(), so the two stay compatible.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getPlayerPreferences();

        if (sharedPreferences != null) {
            String shuffleModeName = sharedPreferences.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that is not a ShuffleMode constant; setShuffleMode
            // writes name().
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list there once a layout manager exists.
     */
    private void restoreListIndex() {
        int listIndex = 0;

        SharedPreferences sharedPreferences = getPreferences(0);

        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index. getPreferences(0) is the per-activity
     * private file that restoreListIndex also reads.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = 0;

            if (firstCompletelyVisibleItemPosition != RecyclerView.NO_POSITION) {
                listIndex = firstCompletelyVisibleItemPosition;
            }

            SharedPreferences sharedPreferences = getPreferences(0);

            if (sharedPreferences != null) {
                SharedPreferences.Editor sharedPreferencesEdit = sharedPreferences.edit();

                if (sharedPreferencesEdit != null) {
                    sharedPreferencesEdit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        sharedPreferencesEdit.putString("playerState",
                            playlist.playbackState.name());

                        sharedPreferencesEdit.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }

                    sharedPreferencesEdit.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the current time label, looking up the seek bar first if onStop
     * dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True whenever the service's playlist matches this one, including paused or stopped, so it
     * means "the service has our list" rather than "audio is playing".
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;

        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }

        return isPlaying;
    }

    /**
     * Before API 23 there is no runtime settings check, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when no TelephonyManager is available or the device has some phone type, so only
     * devices that report PHONE_TYPE_NONE are refused.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Without a refresh item the request is remembered, and onCreateOptionsMenu expands the action
     * once the menu exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Re-syncs every player control with the service. When the service holds this playlist, it
     * enables seeking and shows position, duration and title, and starts the position timer while
     * playing. Otherwise it disables the seek bar, zeroes the times, shows no_track, stops
     * blinking and redraws the list. The seek bar is looked up again on every call.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no cached view, no text or the
                    // no-track placeholder, so text set from NOW_PLAYING_TEXT_CHANGED is not
                    // overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String positionStr = "0:00";

                    // -1 means no position, so the bar and label fall back to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(positionStr);

                    int duration = audioService.getDuration();
                    String durationStr = "0:00";

                    if (duration != -1) {
                        durationStr = TimeFormat.format(duration);
                    }

                    setTotalTime(durationStr);

                    if (audioService.isPlaying()) {
                        // Start the timer that updates the position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. User drags seek the service only when it holds this
                // playlist, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // recyclerView is assumed set, which onCreate does before onStart calls this
                // method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Gives the current playlist to the manager through its static setter, then asks it to save
     * under the same file name used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.action.SAVE",
            null, this, Audio446947_PlaylistManager.class);

        intent.putExtra(
            "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME",
            "Audio446947_playlist.json");

        Audio446947_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a click on a row with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id encodes the action and the item id carries the list
     * position, which onContextItemSelected reads back. Track info is offered only when the row
     * has an item, and the ringtone entry also requires canSetRingtone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 selects track info in onContextItemSelected.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && canSetRingtone()) {
                // Groups 1 to 3 match pendingType and the permission request codes.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported by getActivityTitleForAnalytics, taken from the same string resource as
        // the toolbar title.
        return getString(R.string.Audio446947_activity_title);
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
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from setAsWithWriteSettings. If settings can now be written and a
     * request is pending, it continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every control button by view id. Transport buttons forward intents to the
     * service, while shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int btnId = view.getId();

            if (btnId == R.id.play) {
                if (audioService != null) {
                    // Pressing play always hands this playlist to the service first, then starts
                    // the current index, or 0 with no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX",
                        trackIndex);
                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (btnId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (btnId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }
            } else if (btnId == R.id.prev) {
                // When the service holds this playlist, the request is forwarded to it. Otherwise
                // only the local current index moves back, and the list redraws to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (btnId == R.id.next) {
                // Mirrors the prev branch: forwarded to the service, or a local manual advance
                // with a redraw.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (btnId == R.id.indicator_shuffle) {
                // A two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                String message;

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;

                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;

                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(shuffleMode, message);
            } else if (btnId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast for each step.
                RepeatMode repeatMode = getEffectiveRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press menu choices, with the item id as the list position and the group id as
     * the action. A position of -1 goes straight to super. Group 6 records the item and opens
     * progress dialog 3, whose onPrepareDialog starts the lookup. Other groups either return true
     * after acting or, for unknown groups, defer to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                Intent intent = null;
                AudioItem audioItem;

                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Example: on API 23 or later without settings access, choosing
                            // ringtone opens the settings screen first, and onActivityResult later
                            // calls setAsWithPermission(1, position).
                            if (canWriteSettings()) {
                                setAsWithPermission(1, position);
                            } else {
                                setAsWithWriteSettings(1, position);
                            }
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(2, position);
                            } else {
                                setAsWithWriteSettings(2, position);
                            }
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setAsWithPermission(3, position);
                            } else {
                                setAsWithWriteSettings(3, position);
                            }
                        }
                        break;

                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                audioItem = playlist.getItem(position);

                                if (audioItem != null) {
                                    String message = getNowPlayingText(audioItem);

                                    // If the formatted text comes out empty, the fallback names
                                    // the app's source title instead of the track.
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to,
                                            AppUtils.getSourceTitle(this, appIndex));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);

                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast toast = Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            } else {
                                Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                                toast.show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download-then-play for a remote, non-live track. It builds a pending play
                    // intent carrying track index, player type, playlist id, manager prefix, an
                    // optional title and a pending load intent. The cache service gets that intent
                    // directly when bound; otherwise a DOWNLOAD intent with AUTOPLAY carries it.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                // Two separate RequestCodes.next() values keep the play and load
                                // PendingIntents distinct, since pending intents differing only in
                                // extras would otherwise be treated as the same one.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.PLAY",
                                    null, this, AudioService.class);

                                playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX",
                                    position);
                                playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE",
                                    0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                                }

                                playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio446947_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TITLE",
                                        title);
                                }

                                Intent loadIntent = Audio446947_PlaylistManager.createLoadIntent(this,
                                    "Audio446947_playlist.json");

                                playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI",
                                            audioItem.uri);
                                        downloadIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY",
                                            true);
                                        downloadIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Plain download with AUTOPLAY false, either directly through the bound cache
                    // service or through a DOWNLOAD intent that starts it.
                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI",
                                        audioItem.uri);
                                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY",
                                        false);

                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both just play the chosen row.
                    case 14:
                    case 15:
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pauses only when the service holds this playlist and the row is its current
                    // track; other rows are ignored.
                    case 16:
                        if (audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playIndex = 0;
                            audioService.setResetQueue(false);

                            intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(intent);
                        }
                        break;

                    case 17:
                        if (audioService != null && playlist != null &&
                                playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playIndex = 0;
                            audioService.setResetQueue(false);

                            intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                            startService(intent);
                        }
                        break;

                    // For the current track it seeks to 0 and resets the cached size. For any
                    // other row it resets the size only when the cache service is bound. The list
                    // redraws only if something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean refreshList = false;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playIndex = 0;
                                audioService.setResetQueue(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUrl(position), 0);
                                }

                                refreshList = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(position), 0);

                                refreshList = true;
                            }

                            if (refreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached copy, through the bound service or, when unbound, through
                    // a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI",
                                        audioItem.uri);

                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);

                if (selectedItem != null) {
                    trackInfoItem = selectedItem;

                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in this order: inflate the music controls stub and wire the buttons, set
     * up the list, restore saved fields, then read AutoPlayTrack from the intent. Next it gets the
     * playlist by waiting on a busy manager, asking the manager to load it, or building it
     * directly from the resource arrays. It finishes with the volume stream, ads, display rotation
     * and the initial theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showingInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446947_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined inside the inflated layout instead of assigning a new
            // one.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is set unconditionally here; later methods dereference it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = AppUtils.getSourceIcon(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled lookup item means dialog 3 was pending, which below forces a zero
            // maximum age for the playlist load.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is made. The flags
        // are recomputed only on a fresh start, since saved state already restored them, and the
        // spinner shows only for expansion.
        if (Audio446947_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio446947_track_types, R.array.Audio446947_track_files);
            }

            if (Audio446947_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }  else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio446947_track_types, R.array.Audio446947_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds as the allowed playlist age; 0 is passed instead when a
                // track info dialog or lookup was in progress.
                long maxAgeMillisecs = 86400000L;

                if (showingTrackInfo || showingInfo) {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable resources are built synchronously here, so the list is ready
                // without waiting for a broadcast.
                Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);

                playlistExpander.name = "Audio446947/playlist_3";

                Playlist.PlaylistBuilder resourceExpander = playlistExpander.addResources(this,
                    R.array.Audio446947_track_files, R.array.Audio446947_track_titles, R.array.Audio446947_track_descriptions,
                    R.array.Audio446947_track_types);

                resourceExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getEffectiveShuffleMode();
                resourceExpander.repeatMode = getEffectiveRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();

                refreshList();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives colours from the toolbar theme until onToolbarSwatchReady supplies an accent
        // colour.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info alert; its inflated body is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                trackInfoDialog = builder.create();
                return trackInfoDialog;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops and forgets the lookup only when a task exists, then
                        // removes the dialog so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu. Share is shown as an always-visible action or removed, depending
     * on showShareAction. The refresh item is kept, and its pending spinner started, only when
     * needRefreshAction is set; otherwise refreshItem is cleared and the item removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup so its callback does not show a dialog for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Cleared only after stopping the blinker; the binding itself was already released in
        // onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items. The shuffle items leave handled false, so
     * super.onOptionsItemSelected still runs for them and decides the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with a no_current_track toast, whatever is playing.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before expanding, so the refreshed list can restore
                // it.
                saveListState();

                loadExpandedPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.share:
                String message = "";

                // Share text prefers the service's track title, unless it is the no-track
                // placeholder, followed by the URI when the item shows URLs. Otherwise it uses
                // this playlist's current item, and finally the app's source title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getTrackTitle();

                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlShown()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = message.length() == 0
                    ? getString(R.string.listening_to, AppUtils.getSourceTitle(this, appIndex))
                    : message;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the scroll position and playback state current even if the process
        // dies while in the background.
        saveListState();

        retainingConfig = false;
    }

    /**
     * Dialog 2: writes each trackInfo field into its section and hides the heading, line and text
     * of any empty field. Dialog 3: starts the lookup that suits the pending item, or posts a
     * failure runnable when no item is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        switch (id) {
            case 2:
                // Filled only while the dialog is meant to be visible and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(R.string.track_has_no_title);
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View borderText = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    borderText = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    borderText = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    borderText = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    borderText = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }

                        if (borderText != null) {
                            borderText.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // Posted so the scroll is applied after the new description has
                                // been laid out; only this section restores trackInfoScrollY.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case 3:
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    // Live streams use StreamInfoTask, unless this URI equals lastBadHtml, in
                    // which case the dialog shows empty metadata straight away.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            StreamInfoTask htmlTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                                @Override
                                public void onComplete(StreamMetadata streamMetadata) {
                                    showTrackInfo(audioItem, streamMetadata);
                                }

                                @Override
                                public void onBadHtml(String html) {
                                    // The reported value is remembered so the same URI is not
                                    // queried again.
                                    lastBadHtml = html;
                                }
                            });

                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onComplete(StreamMetadata streamMetadata) {
                                showTrackInfo(audioItem, streamMetadata);
                            }
                        };

                        // Asset tracks are read through an AssetFileDescriptor, and other tracks
                        // through MetadataFetcher on their URI; both report to
                        // Audio446947TrackInfoCallback.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio446947TrackInfoCallback(this, audioItem));
                            infoTask = assetTask;

                            try {
                                String filename = audioItem.uri;
                                String folder = playlist.folder;

                                // A folder is prepended with a slash; for example, folder "tracks"
                                // and uri "a.mp3" open "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor fd =
                                    getAssets().openFd(filename);

                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetcher fetcher = new MetadataFetcher(new Audio446947TrackInfoCallback(this, audioItem));
                            infoTask = fetcher;
                            fetcher.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, a runnable reports that info could not be obtained.
                    if (handler != null) {
                        handler.post(new Audio446947UnableToGetInfoTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the effective modes: any shuffle mode other than
     * SEQUENTIAL checks "on", and repeat maps ONE_TRACK and ALL_TRACKS to their items, with
     * everything else treated as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getEffectiveShuffleMode();

                int shuffleModeId = R.id.shuffle_mode_off;

                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();

                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);

                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Request codes 1 to 3 are the set-as types from setAsWithPermission. A grant performs setAs
     * for the stored pendingIndex; a denial does nothing. The pending request is cleared
     * afterwards for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Applies only to expandable playlists: it resumes ads, then re-expands if the manager reports
     * EXPANDED, or reloads with a one-day maximum age if it reports SAVED. Any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio446947_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh and expansion flags and the title text. The dialog's
     * scroll offset is read only while the dialog is showing; otherwise the last stored value is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        View scrollView;

        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on every start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is asynchronous, so the controls refresh once below and again in
        // onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            // Bind to the music service
            serviceBinding = true;

            Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.START",
                null, this, AudioService.class);

            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, because onStop unregisters it and
        // sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED");

            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves on every stop unless the manager is already saving or expanding, so the two do not
        // overlap.
        if (playlistExpandable && !Audio446947_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up afresh.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch; the music controls then keep their background, but the accent colour
        // is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls =
                (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(accentColor);
    }

    /**
     * Overridden with an empty body, so the superclass version does not run when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this screen's list
     * with the effective modes, is synced into the service and refreshes the list. A playlist that
     * could not be loaded triggers expansion from resources. An ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;

            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the previous playlist, before it is replaced. The service is
                // updated unless it is missing or holds a playlist that does not match this one; a
                // service with no playlist is updated.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio446947_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saves the freshly loaded list so the stored file reflects the applied repeat
                    // and shuffle modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }

                    refreshControls();

                    // As in onServiceConnected, a paused track on this playlist restarts blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                loadExpandedPlaylist();
                return;
            }

            // Same adoption as the load path, except that the list is not saved here and the
            // controls are not refreshed; the refresh spinner stops whether or not a playlist
            // arrived.
            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio446947_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }

                stopRefreshProgress();
                return;
            }

            // The combined test reduces to the action being ERROR.
            if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446947.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist; every other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.STATE");
                intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // Preparing shows pause and a zeroed position even before audio starts.
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        // On stop the title is blanked, unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-runs refreshControls, which also restarts the one-second position
                    // timer.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.SEEK_POSITION",
                        0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.NOW_PLAYING_TEXT");

                // Non-empty text is shown, except that a stopped service with a real title blanks
                // it instead. Empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // The combined test reduces to the action being ERROR; a non-null message replaces the
            // title.
            if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * current track. It returns whether any record changed, and onPostExecute then redraws the
     * list. activity must be assigned before execute, because doInBackground dereferences it at
     * once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446947 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Synchronize the cache status of items in the playlist
            if (activity.playlist != null && activity.audioCacheService != null) {
                // wifiState holds NetworkState.isStorageAvailable(), and networkState holds
                // whether a connection exists.
                boolean wifiState = NetworkState.isStorageAvailable();
                boolean networkState = NetworkState.isConnected();

                String url;

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as in use.
                    AudioItem audioItem = isSame
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);

                        if (playlistItem == null) {
                            continue;
                        }

                        url = playlistItem.uri;

                        boolean used = playlistItem.isSameAs(audioItem);

                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            // A downloaded flag is kept only when wifiState is true and the file
                            // exists. A record in state DOWNLOADED without the flag either gains
                            // the flag or drops back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(wifiState && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiState && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued remote, non-live items are downloaded once a network
                            // connection exists.
                            if (networkState && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isRemote() && !playlistItem.source.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isSame || !used)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);

                                changed = true;
                            }
                        }

                        // The row in use gets its live state: STREAMING or PLAYING while playing,
                        // PAUSED while paused. A stopped service skips the row without marking a
                        // change.
                        if (isSame && used) {
                            CacheItem.CacheState playState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(url, playState);

                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled, with the same
                    // file and wifiState rules as above.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);

                        if (playlistItem == null) {
                            continue;
                        }

                        url = playlistItem.uri;

                        if (activity.audioCacheService.isCached(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.downloaded) {
                                if (wifiState && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (wifiState && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled and a record actually changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
