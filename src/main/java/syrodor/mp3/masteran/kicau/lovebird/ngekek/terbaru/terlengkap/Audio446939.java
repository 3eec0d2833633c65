/*
 * Runs one playlist screen: it lists the tracks, drives a shared AudioService through intents, and
 * shows the service's progress in a player bar. The playlist is either built directly from the
 * Audio446939_track_* resource arrays or, when those need expanding, loaded or expanded by
 * Audio446939_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast caught by PlaylistManagerReceiver. onStart binds to the player and registers three
 * receivers, and onStop undoes both, so service state reaches the UI only between those calls.
 * Per-track context menu actions set sounds after a two-step permission flow, share a label,
 * download through AudioCacheService, or fetch track details in the background for a managed
 * dialog. Shuffle and repeat modes persist in shared preferences and are pushed to both the local
 * and the service playlist.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

/**
 * The PlaylistAdapter calls back into this activity with a row index, through onItemClick for taps
 * and onCreateContextMenu for long presses; View.OnClickListener covers the player bar buttons
 * wired up in onCreate.
 */
public class Audio446939 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener,
               View.OnClickListener {

    //region Variables

    private static boolean shouldLog = true;
    /**
     * Builds the analytics event name by lower-casing the type, so the result is "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000), sent as the maximum age of a saved
     * playlist when loading it; onCreate sends 0 instead while track info is shown or pending.
     */
    private final static int DATA_TIMEOUT = 86400000; // 1 day

    /**
     * Intent extra naming a track to start playing; onCreate reads it into autoPlayTrackIndex with
     * -1 meaning none.
     */
    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Stays -1 until onCreate asks AppUtils for the source icon; the share actions use it to name
     * the source when no track label is available.
     */
    int sourceIconId = -1;

	/**
	 * Last text passed to setTrackTitle; several paths compare it with the no_track string to
	 * decide whether the title may be replaced, and it survives recreation through the saved
	 * state.
	 */
	private String statusText;

	// For ringtone and file permissions
	private int permissionRequestCode = -1;
	/**
	 * Together with permissionRequestCode, carries a pending sound request across permission
	 * dialogs: the code (1, 2 or 3) picks ringtone, notification or alarm, and this field holds
	 * the playlist index of the chosen track, as taken from the context menu item id; -1 in both
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vibrant swatch color from the toolbar image, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * The list shown in the RecyclerView; replaced when the manager reports a loaded or expanded
     * playlist, and swapped for the service's own instance in onServiceConnected when the two
     * match.
     */
    private Playlist playlist;
    /**
     * The adapter on this view is created once by refreshAdapter and later only given new
     * playlists.
     */
    protected RecyclerView recyclerView;
    /**
     * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Kept so refreshTrackInfo can rerun onPrepareDialog against the dialog already on screen.
     */
    private Dialog trackInfoDialog;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
	/**
	 * Scroll offset of the dialog's text, captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * These six strings are the dialog content; an empty or null value hides the matching heading,
	 * divider and text, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched; set before showDialog(DIALOG_PROGRESS_ID) so
	 * onPrepareDialog can start the lookup, and parcelled into the saved state so a recreated
	 * activity can retry.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelled from the progress dialog's cancel listener and from
	 * onDestroy, and cleared as soon as a result or error arrives.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Written from the StreamInfoTask listener and read on the UI thread, hence volatile; a live
	 * stream whose URI equals this value skips the network lookup and shows empty metadata.
	 */
	volatile String lastBadHtml;

    /**
     * True when the resource track types need expansion by the playlist manager; decides whether
     * onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh plays track 0 and clears it.
     */
    private boolean autoPlayPending;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

	/**
	 * Default is white with 0xDF alpha; applyThemeColors replaces it with the theme or swatch
	 * accent for the player controls and text.
	 */
	private int normalColor = 0xDFFFFFFF;
	/**
	 * Color for the shuffle and repeat indicators in their off state; derived from normalColor by
	 * ThemeUtils.getAdjustedColor when a toolbar theme is found.
	 */
	private int activeColor = 0xDFFFFFFF;

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotationIndex = -1;

    // Services
    private AudioService audioService;
    /**
     * Set only by cacheConnection; while it is null, download and delete requests go out as
     * startService intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set right before
     * bindService so a second onStart does not bind again before the connection arrives. onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache connection; cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and
     * nulled in onStop, so it is registered at most once at a time.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate; onStart and onStop need it for registering and unregistering the
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheHelper;

    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    /**
     * When true the share entry is pinned to the toolbar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;

	// UI controls
    protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created, and also when the refresh action is removed;
	 * startRefreshAnimation falls back to startProgressPending in that case.
	 */
	private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	/**
	 * Set when a refresh animation was requested before refreshItem existed; onCreateOptionsMenu
	 * starts the animation then. Saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether the refresh menu item is kept; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Toggled by the blinker on each tick to flash the current time while paused.
	 */
	private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables can
     * touch dialogs and views even when the posting code runs on a task thread.
     */
    private final Handler handler = new Handler();

    /**
     * Index from EXTRA_AUTO_PLAY_TRACK; consumed (reset to -1) by onServiceConnected or
     * refreshAdapter once the service and playlist are both present.
     */
    private int autoPlayTrackIndex = -1;

    //endregion Variables

    //region Overidden methods of AndromoActivity

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad layout after the delay; onCreate also issues an
        // immediate load into the same layout.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the static helper for the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Class names of the possible parent activities come from a string array resource.
        return resources.getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio446939_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int complementaryTextColor) {
        // A vibrantColor of -1 means no swatch, so the controls keep their background;
        // applyThemeColors runs either way, and a complementary color of -1 falls back to the
        // theme accent there.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(complementaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu and trims it to the current configuration; the animation-pending
     * check must follow the refreshItem lookup, since startRefreshAnimation needs that item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure share item
	    if (shareAsAction) {
		    // findItem returns null when the menu resource has no share entry, so the item is
		    // configured only when present.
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

	    // Configure refresh item
	    if (needRefreshAction) {
			// The refresh item is remembered for start/stopRefreshAnimation; an animation
			// requested before the menu existed is started here.
			refreshItem = menu.findItem(R.id.refresh);
		    if (startProgressPending) {
			    startRefreshAnimation();
		    }
		} else {
			// No refresh
			refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }

       // Hands over to the superclass overload with the inflater; the false argument is passed
       // through as given.
       return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the current modes each time the menu is shown, so the
     * radio state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
        if (shuffleIndicator != null) {
            SubMenu shuffleMenu = shuffleIndicator.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL maps to the "off" entry and any other shuffle mode to the "on" entry.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
        if (repeatIndicator != null) {
            SubMenu repeatMenu = repeatIndicator.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                // An unrecognised repeat mode is shown as off.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true when this method handled the item; the shuffle entries leave processed false
     * and the repeat entries set it only when a playlist exists, so those cases also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.refresh: {
	            // The list position is stored first so the scroll offset survives the list being
	            // replaced when the expansion result arrives.
	            saveListPosition();

                expandPlaylist();

                String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Commands go to the service as intents with its action strings rather than as
                    // direct calls.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

	    case R.id.share: {
		    String trackInfo = "";

		    if (audioService != null && audioService.hasTrack()) {
			    String title = audioService.getTrackTitle();
			    if (title != null && title.length() > 0 &&
				    !title.equals(getString(R.string.no_track))) {
				    trackInfo = getString(R.string.listening_to, title);
			    }

			    AudioItem currentItem = audioService.getCurrentItem();
			    if (currentItem != null && currentItem.isUrlShown()) {
				    if (trackInfo.length() > 0) {
					    trackInfo += " ";
				    }

				    trackInfo += currentItem.uri;
			    }
		    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
			    trackInfo = buildTrackLabel(playlist.getCurrentItem());
		    }

		    // With nothing to describe, the text names the source instead of a track.
		    if (trackInfo.length() == 0) {
			    // No track selected
			    trackInfo = getString(R.string.listening_to, AppUtils.getSourceTitle(this, sourceIconId));
		    }

		    // A plain text ACTION_SEND lets the user choose any app that accepts shared text.
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, trackInfo);

		    startActivity(intent);

		    processed = true;
		    break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
        }

        // Falls through to the superclass for items this switch did not mark as processed.
        return (processed || super.onOptionsItemSelected(item));
    }

	@Override
	public void onDestroy() {
		// Cancelling the lookup here keeps a late result from posting a dialog to a destroyed
		// activity; the blinker is stopped so it no longer toggles the time view.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinker != null) {
			blinker.stop();
		}
		audioService = null;
		super.onDestroy();
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion and a SAVED status a load with the one-day age limit; other statuses leave the
        // list as it is.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio446939_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DATA_TIMEOUT);
			}
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connects to the player and the three broadcast sources each time the activity becomes
     * visible; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Player type 0 is passed both when binding here and in play intents; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            // Bind to player
            serviceBinding = true;
            Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    // Receivers use the LocalBroadcastManager, so they hear only broadcasts sent inside this
	    // app through the same manager.
	    if (audioReceiver == null) {
		    IntentFilter intentFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED");
		    intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED");
		    intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED");
		    intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so at first it usually takes the disabled path;
        // onServiceConnected calls it again once audioService is set.
        updateSeekBar();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();

	    // Stores the first fully visible row and the playlist state so restoreListPosition can
	    // scroll back later.
	    saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving, then cancels the
        // cache sync, unbinds the player and unregisters every receiver.
        if (playlistExpandable && !Audio446939_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

	    if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
		    audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Cached views are dropped so setTrackTitle and the seek bar code look them up again after
		// the activity restarts.
		titleView = null;
	    seekBar = null;
	    stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO_ID: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so onPrepareDialog
								// stops refilling and a recreated activity does not reopen the
								// dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				trackInfoDialog = dialog;
				break;
			}

			case DIALOG_PROGRESS_ID: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and removes the dialog
						// so the next request builds it afresh.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS_ID);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID) {
			// Nothing is filled unless the dialog is meant to be visible and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description follow the same rule: a non-empty
				// value shows the heading, divider and text, otherwise all three are set to GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description has been laid
						// out; before layout the view has no content height to scroll into.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_ID) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams go to StreamInfoTask unless their URI matches lastBadHtml, in which
				// case empty metadata is shown at once; other tracks use AssetInfoTask for bundled
				// assets and MetadataFetcher for remote files.
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						final Audio446939 activity = this;
						pendingItem = item;

						StreamInfoTask.IStreamInfoListener listener = new StreamInfoTask.IStreamInfoListener() {
							@Override
							public void handleStreamInfo(String url, StreamMetadata metadata,
							                             String badResponse) {
								// The listener records the raw response before handing the
								// metadata on; showTrackInfo does the UI work on the handler.
								lastBadHtml = badResponse; // Could be null or bad data

								activity.showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					final Audio446939 activity = this;
					pendingItem = item;

					// Shared by the asset and the remote lookup
					MetadataFetcher.FetchListener listener = new MetadataFetcher.FetchListener() {
						@Override
						public void handleTrackInfo(String url, StreamMetadata metadata) {
							activity.showTrackInfo(item, metadata);
						}

						@Override
						public void handleLookupError(int errorCode, String message) {
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS_ID);
										Toast.makeText(activity, R.string.error_getting_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(new Audio446939TrackInfoCallback(this, item));
						pendingTask = task;
						try {
							// Asset paths get the playlist folder prepended when it is set, e.g.
							// folder "sounds" and URI "a.mp3" become "sounds/a.mp3".
							String filename = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd throws IOException when the asset cannot be opened, which
							// leads to the error branch below.
							AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// The failure clears the pending state at once and posts the dialog
							// removal and toast, so they run after showDialog has finished with
							// the progress dialog.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS_ID);
										Toast.makeText(activity, R.string.error_getting_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Get metadata for remote MP3
						MetadataFetcher task = new MetadataFetcher(new Audio446939TrackInfoCallback(this, item));
						// The task is kept in pendingTask so cancelling the progress dialog or
						// destroying the activity can stop it.
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, as after a restore without one, the progress dialog is
				// dismissed with an error toast.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_ID);
							Toast.makeText(Audio446939.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/** Drops the pending lookup, as showTrackInfo does before it posts. */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/** Puts the trackInfo fields into the track info dialog, when it exists. */
	void refreshTrackInfo() {
		if (trackInfoView != null && trackInfoDialog != null) {
			onPrepareDialog(DIALOG_TRACK_INFO_ID, trackInfoDialog);
		}
	}

	/** The track info dialog opens scrolled to its top. */
	void updateTrackInfoDisplay() {
		trackInfoScrollY = 0;
	}

	/**
	 * Can be called from task callbacks, so pending state is cleared immediately and the dialog
	 * work is posted to the main-thread handler; the progress dialog is removed before the info
	 * dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_ID);

					// Reference comparison with StreamMetadata.empty() treats only that instance
					// as empty; any other metadata fills the title and shoutcast sections.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String crLf = System.getProperty("line.separator");
						// A song title from the stream is placed under the item title after a
						// blank line, e.g. "Radio One" and "Song" give "Radio One", empty line,
						// "Song".
						trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
								item.title + crLf + crLf + metadata.getSongTitle() : item.title);

						// A non-zero online field picks the online status text; the listener
						// counts, maximum and bitrate follow on separate lines.
						int id = (metadata.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = getString(id)
								+ crLf + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)
								+ crLf + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners)
								+ crLf + getString(R.string.metadata_max_listeners,
								metadata.maxListeners)
								+ crLf + getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared so those sections stay hidden; the
					// description comes from the playlist item, and the scroll is reset to the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

    /**
     * Completes a storage permission request: on grant it calls setAsSound with the stored track
     * index and the sound type matching the request code; a denial does nothing. The pending
     * fields are reset afterwards whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

    //endregion Overidden methods of AndromoActivity

    //region OnClick handler

    /**
     * Handle button click events
     * @param v View that was clicked
     */
    @Override
    public void onClick(View v) {
        // Routes player bar buttons by view id; most branches need audioService and do nothing
        // while it is not connected.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's playlist before the play intent, which
                    // carries the playlist's current index or 0 when there is none.
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist; otherwise
				// they just move the selection in the local list and redraw it.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

            } else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

            } else if (id == R.id.indicator_shuffle) {
                // The button flips between SEQUENTIAL and SHUFFLE and reports the new state in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each press advances the repeat mode in the cycle OFF → ONE_TRACK → ALL_TRACKS →
                // OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }
            }
        }
    }

    //endregion OnClick handler

    //region PlaylistAdapter.ItemClickListener implementation

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
			playTrackAt(index);

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

	//endregion PlaylistAdapter.ItemClickListener implementation

	//region PlaylistAdapter.ContextMenuListener implementation

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// The group id of each entry names the action and the item id carries the row index, which
		// onContextItemSelected reads back as which; entries are added only for a valid index, and
		// the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set as ringtone
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			// Set as notification sound
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			// Set as alarm sound
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Send link to track
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no row, so it is passed straight to the superclass.
		int which = item.getItemId();
		if (which != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneEnabled) {
						// Setting a system sound first needs the write-settings permission;
						// without it the user is sent to the settings screen, and onActivityResult
						// resumes the request from the stored fields.
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, which);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, which);
						}
					}
					break;

				case 2:
					// Set as notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, which);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, which);
						}
					}
					break;

				case 3:
					// Set as alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, which);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, which);
						}
					}
					break;

				case 4:
					// Send link to track
				{
					// The intent stays null unless sharing is enabled and the item is found, so no
					// chooser opens in the error cases.
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(which);
							if (audioItem != null) {
								String trackInfo = buildTrackLabel(audioItem);

								if (trackInfo.length() == 0) {
									// No track selected
									trackInfo =
											getString(R.string.listening_to, AppUtils.getSourceTitle(this, sourceIconId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(
										this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}

					if (intent != null) {
						startActivity(intent);
					}
					break;
				}

				case 6:
					// View track info
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(which);
						if (audioItem != null) {
							// Setting pendingItem before showDialog is what lets onPrepareDialog
							// start the lookup for this row.
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS_ID);
						}
					}
					break;

				case 11: {
					// Download and play
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(which);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
							// Builds a PLAY intent for AudioService with the track index, playlist
							// id, manager prefix, title and a nested PendingIntent that reloads
							// the saved playlist file, then wraps it in a PendingIntent the cache
							// service can fire once the download allows playback. Two separate
							// RequestCodes.next() calls supply the request codes of the two
							// PendingIntents.
							int count = RequestCodes.next();
							Playlist playlist = this.playlist;

							// Start and play the track
							String title = audioItem.title;
							Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", which);
							intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_ID",
										playlist.id);
							}
							intent.putExtra(
									"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_MANAGER_PREFIX",
									Audio446939_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TITLE", title);
							}

							Intent listIntent = Audio446939_PlaylistManager.createLoadIntent(this, "Audio446939_playlist.json");
							intent.putExtra(
									"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), listIntent, 0));
							PendingIntent extra = PendingIntent.getService(this, count, intent, 0);

							if (extra != null) {
								// A bound cache service is called directly; otherwise the same
								// request is sent as a DOWNLOAD intent with the autoplay flag and
								// intent as extras.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, extra);
								} else {
									intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY", true);
									intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY_INTENT",
											extra);
									startService(intent);
								}

								String eventName = getEventName();
								String activityTitle = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					// Download
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(which);
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
							// Download without playback; like the case above, it applies only to
							// remote tracks that are not live streams.
							if (cacheService == null) {
								Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.download(audioItem.uri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancel download
					if (this.playlist != null && cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(which);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Play track
					playTrackAt(which);

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
					break;

				case 16:
					// Pause
					if (audioService != null && this.playlist != null &&
							this.playlist.matches(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(which)) {
						audioService.playIndex = 0;
						audioService.setResetQueue(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());

						startService(intent);
					}
					break;

				case 17:
					// Stop
					if (audioService != null && this.playlist != null &&
							this.playlist.matches(audioService.getPlaylist()) &&
							this.playlist.isCurrentIndex(which)) {
						audioService.playIndex = 0;
						audioService.setResetQueue(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					break;

				case 18: {
					// Reset cached item
					if (audioService != null && this.playlist != null) {
						boolean deleted = false;
						// For the track being played, playback is first rewound to 0; in both
						// branches the cache entry's recorded size is set to 0 and the list is
						// redrawn.
						if (this.playlist.matches(audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(which)) {
							audioService.playIndex = 0;
							audioService.setResetQueue(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUrl(which), 0);
							}
							deleted = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUrl(which), 0);
							deleted = true;
						}

						if (deleted) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case 19: {
					// Delete cached file
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(which);
						if (audioItem != null) {
							// Deleting works through the bound service or, when it is not bound,
							// through a DELETE intent.
							if (cacheService == null) {
								Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteCachedFile(audioItem.uri);
							}
						}
					}
					break;
				}

				default:
					// Unknown groups belong to other menus, so the superclass handles them; known
					// groups return true.
					return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	//endregion PlaylistAdapter.ContextMenuListener implementation

    //region Helper methods

	private void setRingtoneWithPermission(int type, int ringtoneType) {
		// Stores the request, then checks the storage permission: if it is missing, the system
		// request is made, after a confirmation dialog when a rationale is due, and the answer
		// arrives in onRequestPermissionsResult; if it is granted, the sound is set at once by
		// request code and the pending fields are cleared.
		permissionRequestCode = type;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// showConfirmDialog sends OK and Cancel to this one listener, so
							// anything other than the positive button drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Audio446939.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// Request permission, which will display the dialog with the user's choices.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (permissionRequestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM:
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Selects the row and, once the adapter yields the item and the service exists, hands over the
	 * playlist and starts playback at that index. If the player is not bound yet, it binds with
	 * the same play intent and the seek bar is updated on connection; otherwise it is updated
	 * here.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playIndex = 0;
			audioService.setResetQueue(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Remembers the text in statusText even when the view cannot be found, so it can be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the seek bar and time text from the service, then reschedules itself every 1000 ms
	 * while the service is playing; the chain ends once playback stops or the service or seek bar
	 * is dropped. A position of -1 is written to the bar as is, with "0:00" as text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				String positionString = "0:00";
				if (position != -1) {
					seekBar.setProgress(position);
					positionString = TimeFormat.format(position);
				} else {
					seekBar.setProgress(position);
				}
				setCurrentTimeText(positionString);

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The blinker toggles the current-time view's visibility; stopBlinking also makes the view
	 * visible again so it is not left hidden.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Rebuilds the player bar from the service. When the service plays this playlist, the bar is
	 * enabled with the track duration as maximum, the time texts and title are filled, the
	 * progress updater is scheduled if playing, and user drags seek. Otherwise everything resets
	 * to "0:00", the no_track title and the play button, and the list is redrawn.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is taken from the service only when none is shown yet or the
					// no_track text is shown, so a now-playing text from a broadcast is kept.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String timeText = "0:00";
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);

					timeText = "0:00";
					// A duration of -1 leaves the total time at "0:00".
					duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormat.format(duration);
					}
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek when the user drags the bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when this playlist is the
						// service's; the time text follows the thumb in either case.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
    		} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// Redraw list
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}
		}
	}

	/**
	 * Shows the pause button and hides play only while playing this activity's playlist; any other
	 * state shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlayButton = false;
		if (playing && isPlayingThisPlaylist()) {
			showPlayButton = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlayButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only newer
	 * versions ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Stores the pending request and asks for confirmation; OK opens the system write-settings
	 * screen for this package, whose return reaches onActivityResult with REQUEST_WRITE_SETTINGS,
	 * while cancel clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int type, int ringtoneType) {
		permissionRequestCode = type;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored and the permission is checked again; if it is now granted and
		// a request is pending, the flow continues with the storage permission step.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The same listener handles both buttons and must switch on which; dismissing by back or
	 * outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * A -1 accent takes the toolbar theme's accent color when the theme attribute resolves, and
	 * otherwise keeps the previous normalColor. activeColor is derived from normalColor when a
	 * theme is found. Transport buttons and time and title texts use normalColor; shuffle and
	 * repeat indicators use activeColor.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int resId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.normalColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId));
			}
		} else {
			this.normalColor = accentColor;
		}

		this.activeColor = this.normalColor;
		int resId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.activeColor = ThemeUtils.getAdjustedColor(ThemeUtils.getThemeStyle(this, resId), this.normalColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.normalColor);
		}

		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.normalColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.normalColor);
		}
	}

    /**
     * True only when external storage reports MEDIA_MOUNTED, which setAsSound requires before
     * starting the ringtone service.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ? true : false);
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type of
     * PHONE_TYPE_NONE means no voice calls, which hides the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs the bound cache service to map the cached name to a path; a null or empty name counts
     * as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator and stores the
     * enum name in preferences with a synchronous commit before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeColor; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both ending in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps whatever drawable it already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * Sets the mode on the local list and shuffles it, then sets it on the service's list; that
     * list is shuffled as well only when there is no local list or its tracks differ from the
     * local one, which was just shuffled. The mode is then shown and stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
	    if (playlist != null) {
		    playlist.shuffleMode = shuffle;
		    if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
			    playlist.shuffle();
		    }
	    }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Defaults to the SEQUENTIAL name when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a ShuffleMode. Null is returned only
     * when getPrefs gives null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffle = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffle;
    }

    /**
     * Same pattern as the shuffle loader, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeat;
    }

	/**
	 * A named file, unlike getPreferences in saveListPosition, which is private to this activity
	 * class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
	}

	/**
	 * The saved value wins; the playlist, the service and OFF are consulted in turn only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadSavedRepeatMode();
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * True only while the service's current playlist matches the one shown here; most service
	 * broadcasts and controls are ignored otherwise.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
	 * three are empty, then adds the URI when the item allows it. For example "Song" with album
	 * "A" and artist "B" gives "Song (A, B)". Without a title the URI alone is used, and the
	 * result is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String subtitle = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
				if (hasAlbum || hasArtist || hasSubtitle) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasSubtitle) {
							title += ", " + subtitle;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasSubtitle) {
							title += ", " + subtitle;
						}
					} else if (hasSubtitle) {
						title += subtitle;
					}
					title += ")";
				}
				if (audioItem.isUrlShown()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				trackInfo = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * A null URL counts as not new, so no stream lookup is started for it.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * The intent carries only the file name; the playlist itself is placed in the manager's static
	 * current-playlist slot before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.action.SAVE",
				null, this, Audio446939_PlaylistManager.class);
		intent.putExtra(
				"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME",
				"Audio446939_playlist.json");
		Audio446939_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);

	}

	/**
	 * Places an empty playlist skeleton (name, expand policy, current modes, class name as id) in
	 * the manager's slot, sends the resource array ids and the file name with SAVE_AFTER_EXPANDING
	 * set, and starts the refresh animation. The result comes back as a PLAYLIST_EXPANDED or ERROR
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio446939_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio446939/playlist_1";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio446939_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio446939_track_files);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio446939_track_titles);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio446939_track_descriptions);
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio446939_track_types);
		intent.putExtra(
				"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME",
				"Audio446939_playlist.json");
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver
	 * turns into an expansion.
	 */
	private void loadPlaylist(long timeout) {
		Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.action.LOAD",
				null, this, Audio446939_PlaylistManager.class);
		intent.putExtra(
				"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME",
				"Audio446939_playlist.json");
		intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				timeout);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, restores the
	 * scroll position, then handles a pending auto-play. A requested index is consumed whether or
	 * not it plays; a track plays only when the service has an active track or is paused on
	 * another list.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446939));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = (playlist.matches(audioService.getPlaylist()));

                if (audioService.hasActiveTrack() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = (playlist.matches(audioService.getPlaylist()));

                if (audioService.hasActiveTrack() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play requested the method returns here, before autoPlayPending is
                // cleared.
                return;
            }

            autoPlayPending = false;
        }
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty or unmeasured list, is stored as row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, position);

					// Get current playlist playback state
					if (playlist != null) {
						// The playback state is stored by enum name alongside the current track
						// index.
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null) {
				// Only the scroll position is restored; the stored playback state and index are
				// not read here.
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Expands the refresh item's action view; when the menu is not built yet the request is
	 * remembered in startProgressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending = false;
		if (refreshItem != null) {
			androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			pending = true;
		}
		startProgressPending = pending;
	}

	private void stopRefreshAnimation() {
		// Clearing the pending flag keeps a menu built later from restarting the animation.
		if (refreshItem != null) {
			androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

    /**
     * Reconciles a newly loaded list with the player before giving it to the service. A service
     * list that is another object and does not match is left alone; a matching one keeps the
     * playing track selected in the new list. The new list then takes the service's playback state
     * and replaces the service's list.
     */
    private void updatePlaylistFromService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validateState();
				if (!serviceList.isSameObject(this.playlist)) {
					if (!serviceList.matches(playlist)) {
						return;
					}

					// Keep the track the service is playing selected in the new list
					int index = serviceList.getCurrentIndex();
					// The service's index is trusted only if it still points at the current item;
					// otherwise the new list is searched by item, then by URI, and -1 means the
					// track is not in it.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's selection unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playIndex = 0;
		}
    }

    //endregion Helper methods

    //region PlaylistManagerReceiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the manager's results. A loaded list takes the saved modes, is synced with the
		 * player, shown, saved back, and given to the service when the service's list was empty or
		 * matched the old one. NOT_LOADED starts an expansion. EXPANDED does the same as loaded
		 * without the save, since the expand request already asked for one. An ERROR with
		 * ERROR_EXPANDING stops the animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local list.
                boolean currentPlaylist = ((audioService != null && audioService.getPlaylist() == null) ||
                        (audioService != null && audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist loaded = Audio446939_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					updatePlaylistFromService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Play from playlist
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}

					updateSeekBar();

					// A track already paused on this list starts blinking right away instead of
					// waiting for the next state broadcast.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = ((audioService != null && audioService.getPlaylist() == null) ||
                        (audioService != null && audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();

				Playlist expanded = Audio446939_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					updatePlaylistFromService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Play from playlist
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playIndex = 0;
					}
				}
			    stopRefreshAnimation();
			} else if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446939.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusData = intent.getStringExtra(
						"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS");
				if (statusData != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusData);
					switch (status) {
						case ERROR_EXPANDING:
						    stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	//endregion PlaylistManagerReceiver

	//region AudioServiceReceiver

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service plays this activity's playlist. State
			// changes update buttons, blinking and progress, then redraw the list; position
			// changes move the bar; now-playing text becomes the title; errors replace the title
			// with the message.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED".equals(action)) {
				String stateData = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.STATE");
				intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
				// valueOf needs a valid state name in the STATE extra; a missing or unknown name
				// throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateData);
				switch (state) {

					case Stopped: {
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stop clears the title unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();

						break;
					}


					default: {
						break;
					}

				}

				// Redrawn after any state change so row indicators follow the player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
						intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While the service is stopped and a real title is shown, incoming text is
					// blanked instead of displayed.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR".equals(action)) {
				String errorMessageData =
						intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.ERROR_MESSAGE");
				if (errorMessageData != null) {
					setTrackTitle(errorMessageData);
				}
			}
		}
	}

	//endregion AudioServiceReceiver

	//region SetRingtoneReceiver

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	//endregion SetRingtoneReceiver

	//region AudioCacheServiceReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//endregion AudioCacheServiceReceiver

	//region CacheSyncTask

	/** Brings the cache states of the playlist items in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio446939 activity;

		/**
		 * Brings the cache entry of each playlist item in line with storage and the player,
		 * stopping early when cancelled. Downloaded flags are checked against the file on disk,
		 * queued remote files are downloaded when connected, stale PLAYING or STREAMING marks
		 * become STOPPED, and the track the service is on gets STREAMING, PLAYING or PAUSED.
		 * Without the player only the download flags are reconciled. Returns whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					// The current item comes from the service only when both show the same list;
					// otherwise the placeholder from AudioItem.empty() is used.
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							if (activity.cacheService.isCached(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!sameList || !isCurrent)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (sameList && isCurrent) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// When the service is neither playing nor paused, the
										// current item's status is left as it is.
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player connection only the downloaded flag and DOWNLOADED state
					// are reconciled; items whose flag already matches the disk are skipped.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.isCached(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for an uncancelled run that changed something.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//endregion CacheSyncTask

    //region Member variables

    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time view alternately, so a paused position
            // flashes; nothing happens until the view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connection, takes the service from the binder, refreshes the player bar, and reconciles
     * playlists: an empty service list receives ours, a matching one replaces ours so both share
     * one instance. Pending auto-play then starts, and the indicators are redrawn from the stored
     * modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() may return null, which is why the following steps check
            // audioService again.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setResetQueue(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance lets the list reflect index and state
                    // changes the service makes while playing.
                    playlist = servicePlaylist;
                    audioService.playIndex = 0;
                    audioService.setResetQueue(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, stores the cache service, selects the shared cache file, and passes the
     * per-activity cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio446939_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_PROGRESS_ID = 3;

	/**
	 * Used as both the stored permissionRequestCode and the requestCode of the storage permission
	 * request, so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Modes are stored as enum names under these keys and read back with valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes.
	 */
	private final static String PrefsName = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioActivity";

    /**
     * Keys in this activity's own preferences for the scroll position, playback state and current
     * index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_INDEX = "currentTrack";

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

    //endregion Member variables

    //region lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the player bar and list, restores saved dialog and refresh state, then gets the
        // playlist. When the manager is not already loading, an expandable playlist is loaded
        // through the manager and a plain one is built from resources; while it is loading, the
        // result arrives later by broadcast. broadcastManager must exist before onStart registers
        // the receivers.
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize toolbar
        setToolbarTitle(R.string.Audio446939_activity_title);

        // Initialize UI controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep whatever id its layout gives it rather than
            // taking the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }


        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine source icon
        if (sourceIconId == -1) {
            sourceIconId = AppUtils.getSourceIcon(this);
        }

        //
        // Restore instance data, if it exists
        //
        boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// The keys mirror those written in onSaveInstanceState; a restored pendingItem means a
			// lookup was interrupted.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
                gettingTrackInfo = true;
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
				// The restored title is shown before the service connects.
				setTrackTitle(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is read on every creation, so a recreated activity sees the same index
            // again.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

		final String playlistName = "Audio446939/playlist_1";
		// While the manager is loading, a new request is not sent; the receiver picks up the
		// result.
		if (!Audio446939_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio446939_track_types, R.array.Audio446939_track_files);

			if (playlistExpandable) {
				// Show the refresh action
				needRefreshAction = true;
				// A zero age limit is passed while the info dialog is shown or pending, otherwise
				// the one-day limit.
				int timeout = (showingTrackInfo || gettingTrackInfo ? 0 : DATA_TIMEOUT);
				loadPlaylist(timeout);
			} else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the current modes and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = playlistName;

                builder = builder.addResources(this, R.array.Audio446939_track_files,
                        R.array.Audio446939_track_titles, R.array.Audio446939_track_descriptions, R.array.Audio446939_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                Playlist initialList = builder.build();
			    this.playlist = initialList;

				refreshAdapter();
			}
		} else {
			// Flags are recomputed only on a fresh start; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio446939_track_types, R.array.Audio446939_track_files);
				playlistExpandable = needRefreshAction;
			}

			if (Audio446939_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Setup advertising
	    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store current rotation
		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay may return null, in which case the rotation stays -1.
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotationIndex = display.getRotation();
		}

        // Starts with the theme accent; onToolbarSwatchReady may later recolor with the swatch.
        applyThemeColors(-1);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog's scroll offset is captured only while it is showing, and pendingItem is
        // parcelled only when a lookup is in progress.
        super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    //endregion lifecycle

	private void setAsSound(int position, int ringtoneType) {
        // Requires mounted external storage, a playlist, a valid index and a track that is not a
        // live stream; a ringtone additionally needs telephony. SetRingtoneService then receives
        // the item, folder and RingtoneManager type, and each failed check shows a toast instead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selected = (playlist.isValidIndex(position)  ?
                        playlist.getItem(position) : null);
                if (selected != null) {
                    if (selected.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Start download service if needed and set track as sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_ITEM",
                                    selected);
                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }

        return getString(resId);
    }

}
