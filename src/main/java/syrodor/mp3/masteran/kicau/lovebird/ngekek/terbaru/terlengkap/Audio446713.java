/*
 * Runs one playlist screen: it builds or loads its track list, binds to AudioService to play it,
 * and mirrors the service's state in the controls, seek bar and list. An expandable list goes
 * through Audio446713_PlaylistManager, which loads, expands and saves it and answers with local
 * broadcasts that PlaylistManagerReceiver handles; a plain list is built straight from resource
 * arrays. Service state arrives through the ServiceConnection and AudioServiceReceiver, and the
 * controls follow it only while the service plays a list matching this screen's. Shuffle and
 * repeat modes live in shared preferences and are copied into the list and the service on each
 * change. The context menu sets a track as ringtone, notification or alarm sound once permissions
 * allow, shares it, or looks up its info through two managed dialogs.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

/**
 * The Audio446713 screen: plays its playlist through AudioService, like its sibling screens. Its
 * playlist comes from Audio446713_PlaylistManager, and its track info lookups hand their results
 * to Audio446713TrackLookupListener, TrackInfoCallback, ShowTrackInfoTask and UnableToGetInfoTask.
 */
public class Audio446713 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   View.OnClickListener {

    /**
     * Prefix of the action, extra and broadcast names shared with AudioService and
     * SetRingtoneService; names built from another prefix would not match the receivers' filters.
     */
    private static final String P = "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.";
    /**
     * Prefix of the playlist manager's actions and broadcasts for this screen.
     */
    private static final String MANAGER = P + "Audio446713.PlaylistManager.";
    private static final String PM_EXTRA = P + "PlaylistManager.extra.";
    /**
     * File the manager loads this screen's expanded list from and saves it to.
     */
    private static final String PLAYLIST_FILE = "Audio446713_playlist.json";
    private static final String PLAYLIST_NAME = "Audio446713/playlist_0";
    /**
     * Passed to the manager as the saved list's maximum age in milliseconds.
     */
    private static final int DATA_TIMEOUT = 86400000; // 1 day

    /**
     * Ids of the managed dialogs that showDialog, onCreateDialog and onPrepareDialog pass between
     * them.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;
    /**
     * Request code for the system write settings screen, checked in onActivityResult; it lies
     * outside the request codes 1 to 3 used for the storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Preferences file holding the shuffle and repeat modes, each stored by its enum name.
     */
    private static final String PrefsName = P + "AudioActivity";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Holds no state, so one instance serves every screen.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private Playlist playlist;
    private RecyclerView recyclerView;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * True while the track info dialog is up; it is saved with the instance state so a recreated
     * screen fills the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset the track info dialog is brought back to once it has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog, saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up, or null once the lookup has ended.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so it can be cancelled from the progress dialog or on destroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream uri whose lookup is skipped: onPrepareDialog then shows that stream's item alone
     * instead of starting a StreamInfoTask. It is volatile, so a write from another thread is seen
     * here.
     */
    volatile String lastBadHtml;

    /**
     * Whether the list goes through the manager; this decides whether the list is saved on stop
     * and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept, so the user can expand the list again.
     */
    private boolean needRefreshAction;
    /**
     * A refresh animation was asked for before the menu item existed; onCreateOptionsMenu starts
     * it.
     */
    private boolean startProgressPending;
    private MenuItem refreshItem;
    private String statusText;
    /**
     * Track index from the launching intent, -1 for none; refreshAdapter plays it at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The permission request in progress: the request code 1 to 3 and the track position, both -1
     * when nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int sourceIconId = -1;
    /**
     * Control colours; activeColor tints the shuffle and repeat indicators while they are off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * Whether the next blink tick shows the current time.
     */
    private boolean blinkVisible;

    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound once connected; onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioReceiver;
    private BroadcastReceiver playlistReceiver;
    /**
     * Created with the activity on the main thread, so the runnables it runs may touch views.
     */
    private final Handler handler = new Handler();

    //region Overridden methods of AndromoActivity

    @Override
    public void onDelayedAdLoad() {
        // Runs after the first layout pass, as the base class posts it, and loads the ad into the
        // content ad layout.
        super.onDelayedAdLoad();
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
        // Up is shown only under the material theme, and only when colorPrimary resolves in the
        // current theme.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The first entry is the screen that Up opens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446713_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int complementaryTextColor) {
        // The base class passes -1 for no swatch, so the controls' background keeps its colour and
        // only the text colour is applied.
        if (vibrantColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(vibrantColor);
        }
        applyThemeColors(complementaryTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate calls setContentView, so every view looked up below already exists.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio446713_activity_title);

        // The controls are inflated before the listeners are set and before applyThemeColors tints
        // them.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        musicControls.setLayoutResource(R.layout.music_controls);
        // NO_ID keeps the inflated layout's own id, R.id.music_controls.
        musicControls.setInflatedId(View.NO_ID);
        musicControls.inflate();
        // Every control shares onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Used when sharing, to name the app as the source of the tracks.
        sourceIconId = AppUtils.getSourceIcon(this);

        // Set when a track info lookup was running as the screen was destroyed.
        boolean gettingTrackInfo = false;
        // Restores the track info dialog's contents and the menu state saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the progress dialog was up when the screen was
            // destroyed.
            pendingItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last status text is put back on the controls until the service sends a newer
            // one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (getIntent() != null) {
            // -1 when the intent carries no track to play.
            autoPlayTrackIndex = getIntent().getIntExtra("AutoPlayTrack", -1);
        }

        // While the manager is loading, its broadcast brings the playlist.
        if (!Audio446713_PlaylistManager.isLoading(this)) {
            // An expandable list comes from the manager's broadcasts, not from the resource arrays
            // here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446713_track_types, R.array.Audio446713_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track info state asks for a maximum age of 0 instead of a day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DATA_TIMEOUT);
            } else {
                // A plain list is built from four parallel resource arrays; it never passes
                // through the manager and is never saved.
                Playlist.PlaylistBuilder builder = newPlaylistBuilder().addResources(this, R.array.Audio446713_track_files,
                        R.array.Audio446713_track_titles, R.array.Audio446713_track_descriptions, R.array.Audio446713_track_types);
                playlist = builder.build();
                refreshAdapter();
            }
        } else if (Audio446713_PlaylistManager.isExpanding(this)) {
            // An expansion started before recreation keeps running, so progress shows until
            // PLAYLIST_EXPANDED or an expansion ERROR stops it.
            startRefreshAnimation();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // -1 asks for the toolbar theme's accent colour.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only once; serviceBinding blocks a second bind while the first has not connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service when needed, and playerConnection sets
            // audioService once it connects.
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered on each start and dropped in onStop, so broadcasts reach
        // the screen only while it is visible.
        if (audioReceiver == null) {
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter(P + "broadcast.",
                    "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
        }
        if (playlistReceiver == null) {
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter(MANAGER + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
        }
        // Before the service connects the controls show no track; onServiceConnected calls this
        // again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The manager saves after expanding; otherwise the list is saved here.
        if (playlistExpandable && !Audio446713_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Setting the fields to null lets onStart register fresh receivers.
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        // Stops the blink ticks while the screen is not visible and leaves the current time shown.
        stopBlinking();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Picks up work the manager finished while the screen was stopped: an EXPANDED status
        // expands again, and a SAVED one reloads the file with a day's maximum age.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio446713_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DATA_TIMEOUT);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops the references to it and to the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        // The scroll position is read from the live dialog view, and is 0 when the dialog was
        // never created.
        outState.putInt("TrackInfoScrollY", trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview).getScrollY() : 0);
        // Each key must match the one onCreate reads back.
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

    //endregion

    //region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // Share always shows in the action bar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // Only expandable lists keep refresh; refreshItem is cached so startRefreshAnimation can
        // expand it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // An animation asked for before the menu existed starts now.
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // false keeps the base class from inflating a default menu.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checks are read from the preferences each time the menu opens, so they follow
        // indicator taps too.
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)
                .setChecked(true);
        SubMenu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        Playlist.RepeatMode repeat = getRepeatMode();
        // For example, ALL_TRACKS checks repeat_mode_all, and OFF or any other mode checks
        // repeat_mode_off.
        repeatMenu.findItem(repeat == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeat == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen never reports a current track here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                expandPlaylist();
                break;

            case R.id.stop:
                // Nothing is sent before the service has connected.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share: {
                String trackInfo = "";
                // The service's current track is shared when it plays this list, otherwise this
                // list's selected track, and otherwise an empty string that share replaces with a
                // line naming the app.
                if (audioService != null && audioService.hasTrack() && isPlayingThisPlaylist()) {
                    trackInfo = buildTrackLabel(audioService.getCurrentItem());
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildTrackLabel(playlist.getCurrentItem());
                }
                share(trackInfo);
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            default:
                processed = false;
        }
        // Ids not handled here, Up among them, go to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    //endregion

    //region Controls

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this screen's list to the service and starts at the list's current
                // index, or at 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(P + "extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // On another list the service is left alone and only this list's selection moves.
            if (isPlayingThisPlaylist()) {
                // Calls into audioService only after isPlayingThisPlaylist has found it connected.
                String action = (id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction());
                startService(new Intent(action, null, this, audioService.getClass()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Moves the selection within this list and redraws it to show the new row.
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                // With no list there is nothing to step through.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap toggles shuffle and names the new mode in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    private void playTrackAt(int index) {
        // An invalid index or a missing list does nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The row is selected even when the service is not connected; playback starts only once it
        // is.
        playlist.setCurrentIndex(index);
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;
            audioService.setResetQueue(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The track index in the intent tells the service which track of the list it was just
            // given to play.
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            startService(intent);
            // Brings the seek bar and buttons in line with the new track.
            updateSeekBar();
        }
    }

    //endregion

    //region Context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // The item may be gone when the list has changed since the row was shown.
        AudioItem item = (playlist != null ? playlist.getItem(index) : null);
        if (item == null) {
            return;
        }
        // The group is the action and the item id the track, as onContextItemSelected reads them.
        menu.setHeaderTitle(item.title);
        // Group 6 opens the track info.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        // The ringtone option appears only on devices with a phone radio.
        if (hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        // Groups 2, 3 and 4 are the notification sound, the alarm sound and share.
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that onCreateContextMenu stored.
        int which = item.getItemId();
        AudioItem audioItem = (playlist != null ? playlist.getItem(which) : null);
        // A track that no longer exists falls back to the base class.
        if (audioItem == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
            case 2:
            case 3:
                // The group is also the permission request code: 1 ringtone, 2 notification, 3 alarm.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(item.getGroupId(), which);
                } else {
                    requestWriteSettingsPermission(item.getGroupId(), which);
                }
                return true;

            case 4:
                share(buildTrackLabel(audioItem));
                return true;

            case 6:
                // The progress dialog's onPrepareDialog starts the lookup for this item.
                pendingItem = audioItem;
                showDialog(DIALOG_PROGRESS_ID);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    private void share(String trackInfo) {
        // An empty text becomes a line naming the app as the source.
        if (trackInfo.length() == 0) {
            trackInfo = getString(R.string.listening_to, AppUtils.getSourceTitle(this, sourceIconId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        startActivity(intent);
    }

    /** "Listening to title (album, artist, year)", with the parts the track lacks left out. */
    private String buildTrackLabel(AudioItem audioItem) {
        // A null item gives an empty string, so share falls back to the app's name.
        if (audioItem == null) {
            return "";
        }
        StringBuilder details = new StringBuilder();
        // Joins the non-empty parts with commas: title "Song", album "Alb", artist "Art" and no
        // year give "Song (Alb, Art)".
        for (String part : new String[] {audioItem.album, audioItem.artist, audioItem.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        String label = (audioItem.title != null ? audioItem.title : "");
        if (details.length() > 0) {
            label += " (" + details + ")";
        }
        // The track's uri is appended, after a space when there is already text.
        if (audioItem.isUrlShown()) {
            label += (label.length() > 0 ? " " : "") + audioItem.uri;
        }
        return getString(R.string.listening_to, label);
    }

    //endregion

    //region Ringtone, notification and alarm sounds

    private void setRingtoneWithPermission(int type, int position) {
        // Keeps the request so onRequestPermissionsResult can finish it; the type doubles as the
        // request code.
        permissionRequestCode = type;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The sound is set later, in onRequestPermissionsResult, if the user grants storage
            // access.
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            // With storage access granted the sound is set at once and the pending request is
            // cleared.
            setAsSound(position, ringtoneTypeFor(type));
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /** Request codes 1, 2 and 3 stand for the ringtone, the notification and the alarm sound. */
    private static int ringtoneTypeFor(int requestCode) {
        // Any code other than 1 or 2 gives the alarm type, so 3 gives TYPE_ALARM.
        return requestCode == 1 ? RingtoneManager.TYPE_RINGTONE
                : requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on codes 1 to 3, a granted first result and a pending track; the pending state
        // is cleared whatever the result.
        if (requestCode >= 1 && requestCode <= 3 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingRingtoneType != -1) {
            setAsSound(pendingRingtoneType, ringtoneTypeFor(requestCode));
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private boolean canWriteSettings() {
        return Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Kept so onActivityResult can retry the request after the settings screen returns.
        permissionRequestCode = type;
        pendingRingtoneType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the system screen for this package; cancel clears the pending request.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        };
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.write_settings_permission_request))
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the dialog also clears the pending request.
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Retries only when the permission is now granted and a request is pending; the retry goes
        // through setRingtoneWithPermission, so the storage permission is checked too.
        if (requestCode == REQUEST_WRITE_SETTINGS && canWriteSettings()
                && permissionRequestCode != -1 && pendingRingtoneType != -1) {
            setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setAsSound(int position, int ringtoneType) {
        // Names the kind of sound for the error messages below.
        String soundName = getString(ringtoneType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        AudioItem selected = (playlist != null ? playlist.getItem(position) : null);
        // Checks run in order and the first failure shows its toast: storage mounted, track found,
        // not a live stream, and a phone radio for a ringtone.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        } else if (selected == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (selected.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
        } else if (ringtoneType == RingtoneManager.TYPE_RINGTONE && !hasTelephony()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // SetRingtoneService gets the track, the list's asset folder and the ringtone type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", selected);
            intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //endregion

    //region Track info

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO_ID) {
            // The view is created once per dialog and kept, so onPrepareDialog and
            // refreshTrackInfo can fill it later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Closing the dialog clears showingTrackInfo, so it is not shown again after
                    // recreation.
                    showingTrackInfo = false;
                }
            };
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(closed)
                    .create();
            return trackInfoDialog;
        } else if (id == DIALOG_PROGRESS_ID) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops a running task and removes the dialog; when the lookup already
            // posted its helper there is no task and the dialog just closes.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        resetTrackInfo();
                        removeDialog(DIALOG_PROGRESS_ID);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // The views are filled only while showingTrackInfo is set; an empty title shows a
            // placeholder.
            if (showingTrackInfo && trackInfoView != null) {
                ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // The scroll is posted so it runs after layout, when the content height is known.
                scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // A lookup starts each time the progress dialog is prepared; its helper shows the result.
            final AudioItem item = pendingItem;
            // With no pending item the helper reports that no info could be found.
            if (item == null) {
                handler.post(new Audio446713UnableToGetInfoTask(this));
            } else if (item.source.isLiveStream()) {
                // A live stream is queried for its status unless its uri is the one stored in
                // lastBadHtml, in which case the item is shown alone.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    StreamInfoTask task = new StreamInfoTask(new Audio446713TrackLookupListener(this, item));
                    pendingTask = task;
                    task.execute(item.uri);
                } else {
                    handler.post(new Audio446713ShowTrackInfoTask(this, item));
                }
            } else if (item.isAsset()) {
                try {
                    String folder = playlist.folder;
                    // Asset paths are relative to the list's folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                    AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                    AssetInfoTask task = new AssetInfoTask(new Audio446713TrackInfoCallback(this, item));
                    pendingTask = task;
                    task.execute(fd);
                } catch (IOException e) {
                    e.printStackTrace();
                    // When the asset cannot be opened, the item is shown without tags.
                    handler.post(new Audio446713ShowTrackInfoTask(this, item));
                }
            } else {
                // Any other track has its tags read by MetadataFetcher from its uri.
                MetadataFetcher task = new MetadataFetcher(new Audio446713TrackInfoCallback(this, item));
                pendingTask = task;
                task.execute(item.uri);
            }
        }
    }

    /** Shows a heading, its line and its text when there is text, and hides all three otherwise. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Empty text and null both hide the section.
        int visibility = (text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Shows a live stream's status, or the item alone when there is none. */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The lookup counts as finished at once; the dialog work is posted so it runs on the
        // handler's thread.
        resetTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog goes before the info dialog appears.
                removeDialog(DIALOG_PROGRESS_ID);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The shared empty metadata means no status page was read.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    // The platform line separator splits the sections.
                    String crLf = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // For example, item title "Radio" and song "Tune" give "Radio", an empty
                        // line, then "Tune".
                        trackInfoTitle = item.title + crLf + crLf + metadata.getSongTitle();
                    }
                    // Five lines: online or offline, current and unique listeners, peak, maximum
                    // and bitrate.
                    trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + crLf + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + crLf + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + crLf + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + crLf + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Streams carry no tags, so values left from an earlier track are cleared.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackInfoDisplay();
                // Set before showDialog, so onPrepareDialog fills the views.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO_ID);
            }
        });
    }

    /** Drops the pending lookup. */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /** Puts the trackInfo fields into the track info dialog, when it exists. */
    void refreshTrackInfo() {
        if (trackInfoView != null && trackInfoDialog != null) {
            // Runs onPrepareDialog again so the open dialog shows the current fields.
            onPrepareDialog(DIALOG_TRACK_INFO_ID, trackInfoDialog);
        }
    }

    /** The track info dialog opens scrolled to its top. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    //endregion

    //region Playlist

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        // The modes come from the preferences, so a new list starts with the ones the user chose.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        return builder;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long timeout) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio446713_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PM_EXTRA + "MAX_AGE_MILLISECS", timeout);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager expands into an empty list built with this screen's settings, handed over
        // through its static slot.
        Audio446713_PlaylistManager.setLoadedPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent(MANAGER + "action.EXPAND", null, getApplicationContext(), Audio446713_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILES_RES_ID", R.array.Audio446713_track_files);
        intent.putExtra(PM_EXTRA + "TITLES_RES_ID", R.array.Audio446713_track_titles);
        intent.putExtra(PM_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio446713_track_descriptions);
        intent.putExtra(PM_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio446713_track_types);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The manager saves once expanded, which is why onStop skips saving while it is saving.
        intent.putExtra(PM_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio446713_PlaylistManager.class);
        intent.putExtra(PM_EXTRA + "FILENAME", PLAYLIST_FILE);
        // The list is handed over through the manager's static slot before the service starts.
        Audio446713_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /** Takes the list the manager loaded or expanded, with this screen's modes, and hands it to the service when it plays this screen's list or none. */
    private void takePlaylist(Playlist newPlaylist) {
        // Computed before playlist is replaced, because it compares the service's list with the
        // old one.
        boolean serviceOnThisList = (audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
        playlist = newPlaylist;
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();
        if (serviceOnThisList) {
            // Keeps the track the service plays selected in the new list.
            AudioItem current = audioService.getCurrentItem();
            // indexOfUri is -1 when the new list lacks the playing track, and the selection is
            // then left alone.
            if (current != null && playlist.indexOfUri(current.uri) != -1) {
                playlist.setCurrentIndex(playlist.indexOfUri(current.uri));
            }
            playlist.playbackState = audioService.getPlaybackState();
            audioService.setPlaylist(playlist);
            // The service takes the new list with the playback state it already had.
            audioService.playIndex = 0;
        }
        refreshAdapter();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        updateSeekBar();
    }

    private void refreshAdapter() {
        // The adapter is created once and later only given the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio446713));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // Plays the launch track only when the service is connected and idle; with no service the
        // index is kept for the next call.
        if (audioService != null && autoPlayTrackIndex >= 0) {
            if (!audioService.isPlaying()) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
    }

    /**
     * The menu may not exist yet, so the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears any request still waiting for the menu.
        startProgressPending = false;
        if (refreshItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded list is taken and saved straight back.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                if (Audio446713_PlaylistManager.getLoadedPlaylist() != null) {
                    takePlaylist(Audio446713_PlaylistManager.getLoadedPlaylist());
                    // Saved straight back, so the modes applied above are kept with it.
                    savePlaylist();
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved list, or one too old, so the list is expanded from the resources.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                if (Audio446713_PlaylistManager.getLoadedPlaylist() != null) {
                    takePlaylist(Audio446713_PlaylistManager.getLoadedPlaylist());
                }
                // Progress stops even if the manager holds no list.
                stopRefreshAnimation();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(PM_EXTRA + "STATUS"))) {
                // Only an expansion error ends the progress.
                stopRefreshAnimation();
            }
        }
    }

    //endregion

    //region Repeat and shuffle

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Without a stored value the mode is OFF.
        return Playlist.RepeatMode.valueOf(getPrefs().getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Without a stored value the mode is SEQUENTIAL.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Updates the service, the list, the indicator and the preferences; commit writes at once, so
     * getRepeatMode reads the new mode straight after.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        getPrefs().edit().putString(KEY_REPEAT_MODE, repeat.name()).commit();
        // Menu choices pass null and show no toast.
        showToast(toastMessage);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            // Shuffle reorders this list right away.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
            // A service list that is not this one, just shuffled, is shuffled on its own.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }
        if (recyclerView.getAdapter() != null) {
            // Redraws the rows in their new order.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffle);
        getPrefs().edit().putString(KEY_PLAYLIST_MODE, shuffle.name()).commit();
        showToast(toastMessage);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        indicator.setImageDrawable(getResources().getDrawable(
                repeat == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
        // Repeat is dimmed only while OFF.
        indicator.setColorFilter(repeat == Playlist.RepeatMode.OFF ? activeColor : normalColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        // Shuffle is dimmed while SEQUENTIAL.
        indicator.setColorFilter(shuffle == Playlist.ShuffleMode.SHUFFLE ? normalColor : activeColor, PorterDuff.Mode.SRC_IN);
    }

    /** Controls take the accent of the toolbar theme, or the colour given; indicators that are off are dimmed. */
    private void applyThemeColors(int accentColor) {
        // A resId of 0 means the toolbar theme is unset; normalColor then keeps its previous
        // value.
        int resId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
        if (accentColor != -1) {
            normalColor = accentColor;
        } else if (resId != 0) {
            normalColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId));
        }
        // The off colour is derived from the accent through the toolbar theme, or equals it
        // without one.
        activeColor = (resId != 0 ? ThemeUtils.getAdjustedColor(ThemeUtils.getThemeStyle(this, resId), normalColor) : normalColor);
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView)findViewById(id)).setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ((TextView)findViewById(R.id.track_title)).setTextColor(normalColor);
        ((TextView)findViewById(R.id.time_current)).setTextColor(normalColor);
        ((TextView)findViewById(R.id.time_total)).setTextColor(normalColor);
        // Indicators are redrawn with the new colours.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    //endregion

    //region Player

    private boolean isPlayingThisPlaylist() {
        // False until the service has connected and the screen has a list.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reference may yield null, and the checks below allow it.
            audioService = ((ServiceBinder<AudioService>)service).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list; a service on this screen's list shares it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setResetQueue(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The screen adopts the service's list object, so both share one selection and
                    // order.
                    playlist = servicePlaylist;
                    audioService.playIndex = 0;
                    // The service starts its queue again from index 0 of the list it holds.
                    audioService.setResetQueue(false);
                }
                // Also plays the launch track now that the service is known.
                refreshAdapter();
            }
            updateSeekBar();
            // A paused track makes the current time blink.
            if (isPlayingThisPlaylist() && audioService.isPaused()) {
                startBlinking();
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept; only the flag changes.
            serviceBound = false;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's playlist are not for these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((P + "broadcast.STATE_CHANGED").equals(action)) {
                // The state extra holds a PlaybackState constant's name.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE"))) {
                    case Stopped:
                        stopBlinking();
                        updateSeekBar();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // A preparing track shows its title and the pause button, and its time starts
                    // at zero.
                    case Preparing:
                        setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        stopBlinking();
                        updateSeekBar();
                        break;
                }
                // Rows are redrawn after any state change.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((P + "broadcast.POSITION_CHANGED").equals(action)) {
                // Position pushed by the service; 0 when the extra is missing.
                int position = intent.getIntExtra(P + "extra.SEEK_POSITION", 0);
                ((SeekBar)findViewById(R.id.seekbar)).setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track".
                setTrackTitle(text == null || text.length() == 0 ? getString(R.string.no_track) : text);
            } else if ((P + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once playback stops; updateSeekBar starts it again.
            if (audioService != null && audioService.isPlaying()) {
                int position = audioService.getPosition();
                ((SeekBar)findViewById(R.id.seekbar)).setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
                // Reposts itself every 1000 ms while playing.
                handler.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /** Shows the playing track of this screen's list on the controls, or no track. */
    private void updateSeekBar() {
        SeekBar seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Removed first so only one update loop ever runs.
        handler.removeCallbacks(progressUpdater);
        if (isPlayingThisPlaylist() && audioService.hasActiveTrack()) {
            int duration = audioService.getDuration();
            int position = audioService.getPosition();
            seekBar.setEnabled(true);
            // Negative values are clamped to 0 so the bar stays in range.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(Math.max(position, 0));
            setTrackTitle(audioService.getTrackTitle());
            setCurrentTimeText(TimeFormat.format(position));
            setTotalTimeText(TimeFormat.format(duration));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while this list plays.
                    if (fromUser && isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
            // Starts the one-second position updates.
            handler.post(progressUpdater);
        } else {
            // Without this list playing, the controls show no track and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /** Pause shows only while this screen's list plays. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while this list plays.
        boolean showPause = playing && isPlayingThisPlaylist();
        findViewById(R.id.play).setVisibility(showPause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String title) {
        // Kept so onSaveInstanceState can restore it after recreation.
        statusText = title;
        ((TextView)findViewById(R.id.track_title)).setText(title);
    }

    private void setCurrentTimeText(String text) {
        ((TextView)findViewById(R.id.time_current)).setText(text);
    }

    private void setTotalTimeText(String text) {
        ((TextView)findViewById(R.id.time_total)).setText(text);
    }

    private final BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the current time, so it blinks while paused.
            findViewById(R.id.time_current).setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            // Flips for the next tick.
            blinkVisible = !blinkVisible;
        }
    });

    private void startBlinking() {
        blinker.start();
    }

    private void stopBlinking() {
        blinker.stop();
        // The next blink cycle starts by hiding the time, and the time is left visible meanwhile.
        blinkVisible = false;
        findViewById(R.id.time_current).setVisibility(View.VISIBLE);
    }

    private IntentFilter filter(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Every action shares the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    //endregion
}
