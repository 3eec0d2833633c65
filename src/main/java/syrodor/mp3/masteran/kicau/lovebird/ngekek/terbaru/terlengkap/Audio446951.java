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

/**
 * One instance serves as the adapter's row click and row context menu listener and as the click
 * listener of every transport button, so all these user actions arrive at methods of this class.
 */
public class Audio446951 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable passes it
     * this activity together with the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * Holds the swatch color given to onToolbarSwatchReady, which also paints the music controls
     * bar with it; it keeps its default of 0 until a color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Filled only by playerConnection.onServiceConnected from the binder's serviceRef, and set
     * back to null in onDestroy; until then it is null, which is why nearly every path below tests
     * it before use.
     */
    private AudioService audioService;

    /**
     * Filled by cacheConnection once the cache service connects; while it is null the cache
     * actions below fall back to sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Each receiver field is null while unregistered: onStart creates and registers it only when
     * null, and onStop unregisters it and nulls it, so a second onStart never registers a second
     * copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference so it can no
     * longer touch the adapter of a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * and onSaveInstanceState look up its rows and scroll view through it, and both do nothing
     * while it is null.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;

    /**
     * Vertical scroll offset of the track info text; onSaveInstanceState records it from the live
     * scroll view and onPrepareDialog reapplies it, while new info resets it to 0 so each new
     * lookup opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. A null or empty value hides that row's heading, line
     * and text completely; they are saved and restored with the instance state so the dialog
     * survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is under way. The context menu's info action sets it before
     * showDialog(3), because onPrepareDialog for id 3 reads it; it is saved as a parcelable, and a
     * restored value marks track info as being restored in onCreate.
     */
    AudioItem pendingItem;

    /**
     * The lookup task in flight. Every callback compares its sender with this field and returns
     * when they differ, so results of a cancelled or replaced task never reach the dialog;
     * cancelling or finishing a lookup sets it back to null.
     */
    TrackInfoTask pendingTask;

    /**
     * Declared volatile so a value written from a task callback is seen by the UI thread that
     * reads it in isNewHtml; it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True when the track type and file arrays make the playlist expandable. It decides whether
     * onCreate asks the manager to load, whether onStop saves, and whether onRestart reloads or
     * re-expands; it is kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getSourceIcon; share actions pass it to
     * AppUtils.getSourceTitle to build the fallback "listening to" text.
     */
    int titleResId = -1;
    /**
     * When set, the first refresh that finds both a playlist and a bound service plays track 0,
     * and both autoplay paths clear it afterwards so playback starts at most once.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read in onCreate; it stays -1 when the window manager gives no display.
     */
    private int lastRotation = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance, which the framework calls while the activity
     * is being recreated, and cleared again by onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only when needRefresh let it stay in the menu; null otherwise, in
     * which case the spin helpers only update refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spin that was asked for before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved so the spin resumes after recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is carried across recreation.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it; onPrepareDialog
     * fills the dialog only while it is true, and onCreate uses the restored value to request a
     * load with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It is replaced when the manager delivers a loaded or
     * expanded list, and replaced by the service's own object when the two match, so after that
     * the activity and the service share one instance and its current index.
     */
    private Playlist playlist;
    private AudioCacheApi cacheSession;

    /**
     * Seek bar and the views after it are looked up lazily and cached; onStop nulls seekBar and
     * titleView, so the next refresh finds them again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;
    /**
     * Menu action code (1 ringtone, 2 notification, 3 alarm) and track position remembered while a
     * permission dialog, a system permission prompt or the write settings screen is open; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title should be replaced, and it
     * is saved and restored.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the one already on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * ARGB color with alpha 0xDF, that is 223 of 255, over white; applyToolbarTheme replaces it
     * with a theme accent or the toolbar's contrasting color, and it tints the play, pause,
     * previous and next icons, the title and the time texts.
     */
    private int defaultIconColor = 0xDFFFFFFF;

    /**
     * Tint of the shuffle and repeat buttons in their inactive state; applyToolbarTheme sets it to
     * defaultIconColor and then, when a toolbar theme exists, adjusts it through
     * ThemeUtils.getAdjustedColor.
     */
    private int controlTint = 0xDFFFFFFF;

    /**
     * serviceBound turns true when the connection callback runs. serviceBinding turns true as soon
     * as bindService is called and stays true after connecting, so onStart never binds twice;
     * onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Gates for the ringtone, notification, alarm and share context actions, checked when the menu
     * is built and again when an action is picked.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    private boolean shareMenuShown = true;

    /**
     * Phase of the paused-time blink; each blinker run shows or hides the current time view
     * according to it and then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so its posts run on the main thread; task callbacks use it to touch dialogs and
     * views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1 when absent; it is consumed
     * once, either in onServiceConnected or in refreshPlaylistView, whichever first finds a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService. On connect it stores the service, refreshes the controls,
     * resumes the blink for a paused playlist of ours, reconciles the two playlists and runs any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio446951.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio446951.this.serviceBound = true;

            // The refresh runs before the playlists are reconciled below, so it judges "this
            // playlist" against the service's playlist as it stood at connect time.
            refreshPlaybackUi();

            // A service that is already paused on this playlist resumes the time blink, just as a
            // Paused broadcast would.
            if ((Audio446951.this.audioService != null) && (isPlayingThisPlaylist()))
            {
                if (Audio446951.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio446951.this.timeBlinker != null) {
                        Audio446951.this.timeBlinker.start();
                    }
                }
            }

            // Reconciliation needs both sides. If the service has a non-empty playlist matching
            // ours, the activity adopts the service's object so both share the current index; if
            // the service has none or an empty one, it receives ours; a non-matching non-empty
            // service playlist is left as is.
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;

                        audioService.playIndex = 0;
                        audioService.setResetQueue(false);


                        // The adapter must point at the adopted object too, or rows would keep
                        // showing the replaced playlist's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setResetQueue(false);
                }

                // An explicit track from the launch intent wins over the generic autoplay of track
                // 0, and both flags are cleared, so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are redrawn from the saved modes after reconciliation, because the adopted
            // playlist may carry different shuffle or repeat values.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here; audioService keeps the old reference and
            // serviceBinding stays set, so onStop still unbinds.
            Audio446951.this.serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it stores the service, then calls
     * selectFile with "audio_cache.dat" and mergeAndDelete with this activity's own cache file
     * name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio446951.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio446951.this.cacheServiceBound = true;

            Audio446951.this.audioCacheService.selectFile("audio_cache.dat");
            Audio446951.this.audioCacheService.mergeAndDelete("Audio446951_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            Audio446951.this.cacheServiceBound = false;
            // The cache session belongs to the lost connection, so it is dropped with it.
            Audio446951.this.cacheSession = null;
        }
    };

    /**
     * Each run flips the current time view between visibility 0 (View.VISIBLE) and 4
     * (View.INVISIBLE); INVISIBLE keeps its layout space, so the row does not jump. Two runs make
     * one full blink; stopTimeBlink stops it and forces the view visible again.
     */
    private BlinkRunner timeBlinker = new BlinkRunner(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio446951.this.currentTimeView != null)
            {
                int visibility;
                TextView colonTextView;
                if (Audio446951.this.timeBlinkOn)
                {
                    visibility = 0;
                    colonTextView = Audio446951.this.currentTimeView;
                }
                else
                {
                    visibility = 4;
                    colonTextView = Audio446951.this.currentTimeView;
                }
                colonTextView.setVisibility(visibility);

                Audio446951.this.timeBlinkOn = (!Audio446951.this.timeBlinkOn);
            }
        }
    });

    /**
     * Moves the seek bar and the current time text to the service position, then reposts itself to
     * the seek bar after 1000 ms while the service plays; once playback stops it is not reposted,
     * which ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio446951.this.audioService != null)
            {
                if (Audio446951.this.seekBar != null)
                {
                    int progress = Audio446951.this.audioService.getPosition();
                    // A position of -1 means the service has no position yet, so the time text
                    // shows "0:00" instead of a formatted -1.
                    if (progress != -1)
                    {
                        Audio446951.this.seekBar.setProgress(progress);
                        Audio446951.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        Audio446951.this.seekBar.setProgress(progress);
                        Audio446951.this.setCurrentTimeText("0:00");
                    }
                    if (Audio446951.this.audioService.isPlaying()) {
                        Audio446951.this.seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Called for a managed dialog each time it is about to be shown, and also directly by
     * refreshTrackInfo. Id 2 copies the trackInfo fields into the info dialog; id 3, the progress
     * dialog, starts the lookup for pendingItem whose result later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == 2)
        {
            // Nothing is filled unless the info is meant to be showing and the dialog view exists,
            // so a stale prepare after dismissal leaves the view untouched.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                textView = (TextView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.title_text);
                if (textView != null) {
                    // An item without a title still gets a title row, with the track_has_no_title
                    // text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.artist_text);
                // Each optional section has a heading, a divider line and a text. All three become
                // GONE when the value is null or empty, so no blank heading or gap remains, and
                // all three become VISIBLE again when a later track has a value.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new description text has been
                        // laid out; ScrollView clamps scrollTo to the child's height, so scrolling
                        // before layout would land at 0 instead of the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio446951.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied into a final local so the callbacks below keep working on it even
            // after pendingItem is cleared or replaced.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // Live streams get their status page fetched only when isNewHtml reports the
                // stream's URI as new; otherwise the dialog opens at once with
                // StreamMetadata.empty(), which showTrackInfo treats as having no metadata.
                if (item.source.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener()
                        {
                            // Only the task that is still current reacts. Dialog removal and the
                            // toast are posted, because this callback may run off the UI thread
                            // and may run while the dialog is still being prepared.
                            public final void onHtmlFetchFailed(StreamInfoTask sender)
                            {
                                if (pendingTask == sender)
                                {
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (Audio446951.this.uiHandler != null) {
                                        Audio446951.this.uiHandler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                Audio446951.this.removeDialog(3);
                                                Audio446951.this.showToast(Audio446951.this.getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.unable_to_get_metadata));
                                            }
                                        });
                                    }
                                }
                            }

                            // A non-empty page is parsed into StreamMetadata; an empty or null
                            // page gives null, which makes showTrackInfo show the plain item
                            // title.
                            public final void onHtmlReceived(StreamInfoTask sender, String html)
                            {
                                if (pendingTask == sender)
                                {
                                    lastHtml = html;

                                    StreamMetadata metadata = (html != null) && (html.length() > 0) ? new StreamMetadata(html) : null;
                                    showTrackInfo(item, metadata);
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        public final void onInfoReceived(TrackInfoTask sender, String title, String artist, String album, String year)
                        {
                            if (pendingTask == sender)
                            {
                                item.title = title;
                                item.artist = artist;
                                item.album = album;
                                item.year = year;

                                showTrackInfo(item, null);
                            }
                        }
                    };

                    String path;
                    // Assets are opened through the asset manager; the playlist folder, when
                    // non-empty, is prefixed to the item's URI, so folder "tracks" and URI "a.mp3"
                    // open "tracks/a.mp3", while an empty folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        TrackInfoTask task = new AssetInfoTask(new Audio446951TrackInfoCallback(this, item));
                        pendingTask = task;
                        try
                        {
                            path = item.uri;

                            String assetFolder = playlist.folder;
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                            {
                                StringBuilder sb = new StringBuilder();
                                sb.append(assetFolder).append("/").append(path);
                                path = sb.toString();
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened ends the lookup: both pending fields
                            // are cleared so no callback acts on it, and the progress dialog is
                            // closed with a toast on the UI thread.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        Audio446951.this.showToast(Audio446951.this.getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.unable_to_get_metadata));
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Other non-live items are looked up by URI through MetadataFetcher; its
                        // result comes back through the same callback type as the asset path.
                        TrackInfoTask task = new MetadataFetcher(new Audio446951TrackInfoCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (Audio446951.this.uiHandler != null) {
                Audio446951.this.uiHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Audio446951.this.showToast(Audio446951.this.getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.unable_to_get_metadata));
                    }
                });
            }
        }
    }

    /**
     * Parent class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Negative positions, such as a row that has no adapter position, are ignored; any other index
     * starts playback of that row.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * every item id carries the row position, which onContextItemSelected reads back. The info
     * entry and the item title as header appear only when the row has an item; the ringtone entry
     * also needs a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item;
        if (playlist != null) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_context_menu_title);
        }
        if ((ringtoneAllowed) && (isPhoneCapable())) {
            menu.add(1, position, 0, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.Audio446951_activity_title);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only while external
     * storage is mounted read-write.
     */
    private static boolean isExternalStorageReady()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, as on devices without telephony, which
     * makes this false; a missing TelephonyManager is treated as capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");

        return (tm == null) || (tm.getPhoneType() != 0);
    }

    /**
     * From API 23 the user must grant system settings write access separately; below that no
     * runtime check exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the action and position, then asks for confirmation. OK opens the system screen
     * that manages this package's write settings access with request code 50, and onActivityResult
     * resumes the action from the remembered values when access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // Any button other than the positive one discards the remembered request.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap"));

                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        String message = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Storage permission is the second gate after write settings access. The menu code doubles as
     * the permission request code, so onRequestPermissionsResult can map codes 1 to 3 back to a
     * sound type; when the permission is already held, the sound is set at once and the pending
     * values are cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingSoundType = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // A result other than PERMISSION_GRANTED means the storage permission must be
        // requested first, after a rationale dialog when the system asks for one.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for an explanation after an earlier refusal; the request then
            // happens only when the user accepts the explanation, and it reuses the remembered
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio446951.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                String message = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else
        {
            // Maps menu codes 1, 2 and 3 to the ringtone, notification and alarm types of
            // RingtoneManager.
            switch (requestCode)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * The ad is loaded into the contentAdLayout container after the base class has done its own
     * delayed ad work.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.contentAdLayout));
    }

    /**
     * Codes 1 to 3 come from setAsSoundWithPermission and use the remembered position as the track
     * index. An empty result array, as when the prompt is interrupted, or a refusal sets nothing.
     * The pending values are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Pause is shown only when the service plays and its playlist matches ours; if the service
     * plays another playlist, this screen still shows play, because its own playlist is not
     * playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlay = !(isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.play));
        }
        if (playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Views are found on first use and cached; while the controls are not inflated the lookup
     * returns null and the text is dropped.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded before the view check, so the intended title survives even when the
     * view is not there yet.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (titleView == null) {
            titleView = ((TextView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Sequential mode shows the shuffle icon in the inactive tint controlTint; shuffle mode
     * repaints it in defaultIconColor without replacing the drawable. Any other value is drawn
     * like sequential.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Off shows the plain repeat icon in controlTint; one-track shows the repeat-one icon and
     * all-tracks the plain icon, both in defaultIconColor. Any other value is drawn like off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * A color of -1 means none was given: the accent of the theme named by the toolbar_theme
     * attribute is used, and without such a theme the default stays 0xDFFFFFFF. controlTint starts
     * equal to the default and is adjusted when that theme exists. The transport icons and texts
     * then get the default and the shuffle and repeat icons get controlTint.
     */
    @SuppressWarnings("deprecation")
	private void applyToolbarTheme(int toolbarIconColor)
    {
        if (toolbarIconColor == -1)
        {
            int currentTheme = ThemeUtils.getStyleAttr(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.attr.toolbar_theme);
            if (currentTheme != 0)
            {
                toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, currentTheme));
                defaultIconColor = toolbarIconColor;
            }
        }
        else
        {
            defaultIconColor = toolbarIconColor;
        }
        controlTint = defaultIconColor;
        int currentTheme = ThemeUtils.getStyleAttr(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.attr.toolbar_theme);
        if (currentTheme != 0)
        {
            controlTint = ThemeUtils.getAdjustedColor(ThemeUtils.getThemeStyle(this, currentTheme), defaultIconColor);
        }
        ImageView playImage = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(defaultIconColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(defaultIconColor);
        }
        ImageView prevImage = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(defaultIconColor);
        }
    }
    /** Drops the pending lookup, as showTrackInfo does before it posts. */
    void resetTrackInfo()
    {
        pendingItem = null;
        pendingTask = null;
    }

    /** Puts the trackInfo fields into the track info dialog, when it exists. */
    void refreshTrackInfo()
    {
        if ((trackInfoView != null) && (trackInfoDialog != null)) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /** The track info dialog opens scrolled to its top. */
    void updateTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fields first, so late callbacks from the same lookup are ignored, and
     * does the rest on the UI thread because task callbacks call it. The posted block closes the
     * progress dialog, builds the texts, resets the scroll offset and opens dialog 2, whose
     * prepare step fills the view.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        pendingItem = null;
        pendingTask = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio446951.this.removeDialog(3);
                    // Real metadata is any object other than the shared empty instance, which is
                    // compared by identity.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        String separator = System.getProperty("line.separator");

                        // With a song title the dialog title has two lines between station and
                        // song, so an item titled "Radio" playing "Song" shows "Radio", a blank
                        // line and "Song"; an empty song title leaves the item title alone.
                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title);

                        StringBuilder sb = new StringBuilder();
                        // A non-zero online value counts as online.
                        sb.append(getString(metadata.online != 0 ? syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.metadata_status_online : syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.metadata_status_offline));
                        sb.append(separator);
                        // The status text has five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate, separated by the system line
                        // separator.
                        sb.append(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(separator);
                        sb.append(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(separator);
                        sb.append(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.metadata_bitrate, metadata.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The target
     * playlist is empty apart from its name, policy, saved modes and id, and is handed over
     * through the manager's static holder because the intent carries only resource ids and names.
     * The result comes back as a PLAYLIST_EXPANDED broadcast, and the refresh spin runs until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio446951_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        // The name and owner class identify this playlist, so matches can match it against the
        // service's playlist later.
        expander.name = "Audio446951/playlist_4";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();

        // Using the class name as id gives every instance of this activity the same playlist id.
        expander.playlistId = getClass().getName();
        Playlist target = expander.build();

        Audio446951_PlaylistManager.setCurrentPlaylist(target);

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio446951_track_files);

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio446951_track_titles);

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio446951_track_descriptions);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio446951_track_types);
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", "Audio446951_playlist.json");
        // The manager is told to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Builds the adapter once, with this activity as row click and context menu listener, and
     * afterwards only swaps its playlist. It then restores the saved scroll position and runs any
     * pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.layout.audio_list_row_audio446951));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autoplay never interrupts other playback: it starts only when the service is stopped, or
        // paused on a different playlist. A service paused on this same playlist keeps its
        // position, yet the pending flag is still consumed.
        if ((playlist != null) && (audioService != null)) {
            boolean isSamePlaylist;
            if (autoPlayTrack >= 0)
            {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track and without a pending autoplay there is nothing to
                // start, so the method returns before the flag reset below.
                if (!autoPlayPending) {
                    return;
                }
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist))) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The index is set on the playlist first, the row's item is read through the adapter, and the
     * service gets this playlist before the play intent carries the index. Nothing happens when
     * the adapter has no item there or no service is bound.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playIndex = 0;

            audioService.setResetQueue(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulling the cached title view makes the next refresh look it up again, and
            // refreshPlaybackUi also treats a null view as a reason to take the title from the
            // service.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;

                // The connection callback then refreshes the UI, so
                // the refresh runs here only when already bound.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Modes are kept in this fixed preferences file, separate from the activity's own
     * getPreferences(0) file that holds the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedShuffleMode returns null only when there are no preferences;
     * with preferences, an unset key yields SEQUENTIAL, so the playlist and service fallbacks
     * apply only in that rare case.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle lookup: saved value first, an unset key yields OFF, and the
     * playlist, the service and finally OFF are used only when there are no preferences.
     */
    private Playlist.RepeatMode getCurrentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored name is not a ShuffleMode constant,
     * so only names written by setShuffleMode should be stored under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
        {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * As with shuffle, valueOf throws for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null)
        {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, reshuffling in shuffle mode,
     * then redraws the icon, saves the mode and toasts the message when it is non-empty; the
     * options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's playlist has the same tracks as ours, it is not shuffled a
                // second time here; without our playlist it counts as different and is shuffled.
                boolean isSame = playlist != null ? audioServicePlaylist.hasSameTracks(playlist) : false;

                if (!isSame) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is in the file before any read that
                // follows.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to our playlist directly; the service
     * is updated even when our playlist is null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = (mode);
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * getPreferences(0) opens this activity's private preferences; a missing "listIndex" scrolls
     * to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int lastViewedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastViewedIndex);
            }
        }
    }

    /**
     * The first fully visible row is stored; when none is fully visible, as with an empty list,
     * findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored instead.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playbackState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are skipped, so callers can pass optional text without checking.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stopping alone could leave the view in its hidden phase, so it is made visible again; with
     * no time view found yet, nothing changes.
     */
    private void stopTimeBlink()
    {
        if ((timeBlinker != null) && (currentTimeView != null))
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A null URI never counts as new; any other URI counts as new unless it equals the stored
     * value.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && (!url.equals(lastHtml));
    }

    /**
     * Builds the text for a share. A title gets artist, album and details joined in parentheses,
     * so title "Song" with artist "A" and album "B" gives "Song (A, B)" and with only album "B"
     * gives "Song (B)". Items whose URL is shown get " " plus the URI appended; an untitled item
     * falls back to its URI. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowListeningTo = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (hasArtist)
                    {
                        sb.append(artist);

                        sb.append(hasAlbum ? ", " + album : "");
                        sb.append(hasYear ? ", " + year : "");
                    }
                    else if (hasAlbum)
                    {
                        sb.append(album);
                        sb.append(hasYear ? ", " + year : "");
                    }
                    else
                    {
                        sb.append(hasYear ? year : "");
                    }
                    sb.append(")");

                    title = sb.toString();
                }
                nowListeningTo = item.isUrlShown() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowListeningTo = item.uri;
                }
            }
        }
        nowListeningTo = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.listening_to, nowListeningTo);

        return nowListeningTo;
    }

    /**
     * Accepts only the ringtone, notification and alarm types of RingtoneManager, and any other
     * value throws. Callers map menu codes to these types first.
     */
    private String getSoundTypeLabel(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
     * and a phone for ringtones. Each failure shows a long toast; success hands the item, the
     * playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        String errorMessage;
        String msg;
        if (isExternalStorageReady()) {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        // The sound type label comes from getSoundTypeLabel, so ringtoneType must
                        // already be one of the three RingtoneManager types here.
                        errorMessage = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType));

                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if ((!isPhoneCapable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        msg = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.unable_to_set_ringtone_on_wifi);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();


                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    msg = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                msg = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            msg = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    // Starts the refresh action now, or remembers to start it once the menu item exists.
    private void startRefreshSpin()
    {
        refreshSpinning = true;
        if (refreshMenuItem != null)
        {
            androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The flag only bridges the time before the menu item exists; once the action view is
            // expanded there is nothing left to replay.
            refreshSpinning = false;
        }
    }

    /**
     * Clearing the flag first keeps a later onCreateOptionsMenu from starting the spin again.
     */
    private void stopRefreshSpin()
    {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The seek bar is looked up afresh on every call because onStop drops it. When the service is
     * on this playlist, the bar, times, title and play or pause state follow the service and the
     * progress loop starts during playback; otherwise everything is reset to a disabled bar,
     * "0:00", no_track and play.
     */
    private void refreshPlaybackUi()
    {
        seekBar = ((SeekBar)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.seekbar));
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was never found, no
                    // title is recorded, or no_track is shown, so a broadcast title already shown
                    // is not overwritten.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String seekText;
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        seekText = TimeFormat.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        seekText = "0:00";
                    }
                    setCurrentTimeText(seekText);

                    int durationMillis = audioService.getDuration();
                    seekText = durationMillis != -1 ? TimeFormat.format(durationMillis) : "0:00";

                    setTotalTimeText(seekText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ((fromUser) && (Audio446951.this.audioService != null))
                        {
                            if (isPlayingThisPlaylist()) {
                                Audio446951.this.audioService.seekTo(progress);
                            }
                            Audio446951.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_track));
                stopTimeBlink();

                // The list is redrawn so no row keeps a now-playing look once the service left
                // this playlist.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static holder and the intent carries only the file
     * name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.SAVE", null, this, Audio446951_PlaylistManager.class);

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", "Audio446951_playlist.json");
        Audio446951_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The age limit is in milliseconds; callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or
     * 0 when track info is being shown or restored.
     */
    private void requestPlaylistLoad(long maxPlaylistAge)
    {
        Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.action.LOAD", null, this, Audio446951_PlaylistManager.class);

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.FILENAME", "Audio446951_playlist.json");

        intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.validateState();
                // When the service still holds this activity's playlist object (the callers assign
                // the new list to playlist first, so this is the new list itself), no index has to
                // be carried over; a different object must match the new list, or the service
                // keeps its playlist untouched.
                if (!audioServicePlaylist.isSameObject(playlist))
                {
                    if (!audioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its entry is the item the service is
                    // playing. Otherwise the item is searched in the new list, first as an item
                    // and then by URI; an index of -1 or one outside the new list leaves the new
                    // list's current index unchanged.
                    int audioServiceTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if ((audioServiceTrackIndex == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(audioServiceTrackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioServiceTrackIndex = newPlaylist.indexOf(currentItem);
                            if (audioServiceTrackIndex == -1) {
                                audioServiceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            audioServiceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceTrackIndex);
                    }
                }
                // The playback state is copied even when no index was carried over, so the rows
                // show the service's play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * Returns "audio_event"; the toLowerCase call turns "Audio" into "audio".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state, in the
     * background. It reads everything through its activity field, which must refer to the activity
     * before execute. It returns whether any record changed, so onPostExecute redraws the list
     * only then; the loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio446951 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean hasChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is the empty item,
                    // so isSameAs is tested against an empty item for every track.
                    AudioItem currentItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int trackNum = 0; (trackNum < numTracks) && (!isCancelled()); trackNum++)
                    {
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean needUpdate;
                                // A record marked downloaded stays so only while caching storage
                                // is available and its file name points to an existing file; here
                                // needUpdate ends true exactly when the file exists, and a false
                                // value clears the downloaded mark.
                                if (cacheItem.downloaded)
                                {
                                    needUpdate = false;
                                    if ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            needUpdate = true;
                                        }
                                    }
                                    if (!needUpdate)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    needUpdate = false;
                                    if ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            needUpdate = true;
                                        }
                                    }
                                    if (needUpdate) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading once a connection exists, but
                                // only for remote tracks that are not live streams.
                                if ((connected) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((item.isRemote()) && (!item.source.isLiveStream())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playlistIsActive) || (!isCurrentItem)))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    hasChanged = true;
                                }
                            }
                            // The current track of the active playlist gets STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused, and this runs
                            // for it whether or not it had a cache record.
                            if ((playlistIsActive) && (isCurrentItem) &&
                                    (activity.audioService.isPlaying()))
                            {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                hasChanged = true;
                            }
                            else if ((playlistIsActive) && (isCurrentItem) && (activity.audioService.isPaused()))
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                hasChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    int numTracks = activity.playlist.size();
                    for (int trackNum = 0; (trackNum < numTracks) && (!isCancelled()); trackNum++)
                    {
                        AudioItem item = activity.playlist.getItem(trackNum);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean needUpdate;
                                if (cacheItem.downloaded)
                                {
                                    needUpdate = false;
                                    if ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            needUpdate = true;
                                        }
                                    }
                                    if (!needUpdate)
                                    {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        hasChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    needUpdate = false;
                                    if ((cacheEnabled) && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            needUpdate = true;
                                        }
                                    }
                                    if (needUpdate) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
            }
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The result is the boxed hasChanged flag; the list is redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean hasChanges = (Boolean) result;
            if ((!isCancelled()) && (hasChanges)) {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the service plays this playlist. STATE_CHANGED must
     * carry a state name that valueOf accepts, or it throws. Each state updates title, buttons,
     * position and blink, and the list is then redrawn so the row highlights follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateName = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.STATE");
                int playerType = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playbackState)
                {
                    // Preparing shows pause at once and resets the position, so the controls react
                    // before playback actually starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stopped player clears the title, unless the no_track text is already
                        // shown.
                        if ((statusText != null) && (!statusText.equals(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position and starts the blink that marks the paused time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newStatusText = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // still shown, the new text is replaced by an empty one, matching what the Stopped
                // state does.
                if ((newStatusText == null) || (newStatusText.length() == 0))
                {
                    newStatusText = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_track)))) {
                    newStatusText = "";
                }
                setTrackTitle(newStatusText);
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED".equals(action)) {}
            // Errors are tested apart from the chain above, but an ERROR action matches none of
            // the earlier names, so each broadcast takes one branch.
            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED adopt the playlist from the manager's
     * holder, apply the saved modes, sync the service and refresh the list. NOT_LOADED starts an
     * expansion, SAVED is ignored, and an ERROR for a failed expansion stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or its playlist matches the current one; no service gives false.
                boolean isPlaying = audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true : false;

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio446951_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    // A loaded list is saved again, while an expanded one is not, because the
                    // expansion request already asked the manager to save afterwards.
                    savePlaylist();
                    // A service that was on this playlist, or on none, is switched to the newly
                    // loaded object so it does not keep playing from the replaced one.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaying = audioService != null ? audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true : false;

                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio446951_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = (repeatMode);
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());


                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                stopRefreshSpin();
            }
            else if (!"syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                if ("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.ERROR".equals(action))
                {
                    String statusText = intent.getStringExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.PlaylistManager.extra.STATUS");

                    if (statusText != null)
                    {
                        // valueOf throws for a status name that is not a PlaylistStatus constant;
                        // only ERROR_EXPANDING has an effect.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                        switch (status)
                        {
                            case ERROR_EXPANDING:
                                stopRefreshSpin();
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Code 50 is the return from the write settings screen. With access now granted and an action
     * remembered, setAsSoundWithPermission runs again, which then checks storage permission;
     * without access, the remembered action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    setAsSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Next and previous are sent to the service when it plays this playlist; otherwise they only
     * move our playlist's current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        switch (view.getId())
        {
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.prev:
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Play hands our playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.pause:
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The shuffle button toggles between sequential and shuffle and toasts the new state.
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_shuffle:
                Playlist.ShuffleMode currentShuffleMode = getCurrentShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.audio_shuffle_is_off));
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_repeat:
                // The repeat button cycles off, one track, all tracks and back to off.
                Playlist.RepeatMode currentRepeatMode = getCurrentRepeatMode();
                switch (currentRepeatMode)
                {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.repeating_all_songs));
                }
                break;
        }
    }

    /**
     * The item id is the row position and the group id the action. An id of -1, and any unknown
     * group, go to the base class; every known group reports the item as handled even when its
     * action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent cacheIntent;

        int position = menuItem.getItemId();

        if (position != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Setting a sound writes system settings, so write access is checked first and
                // only then storage permission.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null)
                            {
                                String nowListeningTo = buildNowPlayingText(shareItem);

                                // The text falls back to the activity source title when
                                // buildNowPlayingText returns nothing.
                                if (nowListeningTo.length() == 0)
                                {
                                    String activityTitle = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.listening_to, AppUtils.getSourceTitle(this, titleResId));

                                    nowListeningTo = activityTitle;
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowListeningTo);
                            }
                            else
                            {
                                String errorMessage = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            String errorMessage = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards. The play intent is wrapped in a
                // PendingIntent with its own request code, and the playlist load intent with a
                // second one, so the system does not merge the two. Remote, non-live items only.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isRemote()) && (!item.source.isLiveStream()))
                        {
                            int requestCode = RequestCodes.next();

                            Playlist targetPlaylist = playlist;

                            String title = item.title;

                            Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TRACK_INDEX", position);

                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
                            if (targetPlaylist != null) {
                                intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_ID", targetPlaylist.id);
                            }
                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio446951_PlaylistManager.getKeyPrefix());


                            String trackTitle = title;
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.TITLE", trackTitle);
                            }
                            int loadPlaylistRequestCode = RequestCodes.next();
                            Intent loadPlaylistIntent = Audio446951_PlaylistManager.createLoadIntent(this, "Audio446951_playlist.json");

                            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadPlaylistRequestCode, loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with the autoplay PendingIntent is sent to the cache
                            // service.
                            if (pendingIntent != null) {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", item.uri);

                                    downloadIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY", true);

                                    downloadIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;
                // Downloads without playing; remote, non-live items only, directly or through a
                // DOWNLOAD intent when the cache service is not bound.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isRemote()) && (!item.source.isLiveStream()))
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri);
                            } else {
                                cacheIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", item.uri);

                                cacheIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row that is the current track of the playlist the
                // service plays.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                    {
                        audioService.playIndex = 0;
                        audioService.setResetQueue(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                    {
                        audioService.playIndex = 0;
                        audioService.setResetQueue(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Restart seeks to 0 when the row is the current track and resets the cached size
                // to 0; for any other row only the size is reset, which needs the cache service.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updateUi = false;
                        if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                        {
                            audioService.playIndex = 0;
                            audioService.setResetQueue(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            updateUi = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUrl(position), 0);

                            updateUi = true;
                        }
                        if (updateUi)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                cacheIntent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.FROM_URI", item.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
                // Track info: pendingItem is set before showDialog(3) because the progress
                // dialog's prepare step reads it to start the lookup.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * A swatch color of -1 leaves the bar background alone; the contrasting color is always passed
     * on, and -1 there makes applyToolbarTheme use the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchToolbarColor, int swatchToolbarContrastingColor)
    {
        if (swatchToolbarColor != -1)
        {
            toolbarColor = swatchToolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchToolbarContrastingColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Builds the screen, inflates the controls, restores saved dialog and refresh state, reads the
     * autoplay track, then chooses how the playlist is obtained. While the manager is already
     * loading or expanding no new request is made; an expandable list is loaded with a one-day age
     * limit; a plain list is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.Audio446951_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = ((RecyclerView)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.recycler));
        // Rows are not allowed to change the list's own size, so adapter updates skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (titleResId == -1) {
            titleResId = AppUtils.getSourceIcon(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Track info is treated as restoring when the dialog was showing or a lookup was
            // pending; onCreate then asks for a load with age limit 0.
            showingTrackInfo = (savedInstanceState.getBoolean("ShowingTrackInfo"));
            restoringTrackInfo = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending always starts false here; playback from the launch intent relies on
        // autoPlayTrack alone.
        autoPlayPending = false;

        if (Audio446951_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio446951_track_types, R.array.Audio446951_track_files);

                needRefresh = playlistExpandable;
            }
            if (Audio446951_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        else
        {
            boolean loadPlaylist = Playlist.isExpandable(this, R.array.Audio446951_track_types, R.array.Audio446951_track_files);

            playlistExpandable = loadPlaylist;
            if (loadPlaylist)
            {
                needRefresh = true;
                // 86,400,000 ms is 24 hours, so a stored playlist newer than a day is loaded.
                long maxAge = 86400000L;
                if ((showingTrackInfo) || (restoringTrackInfo)) {
                    maxAge = 0L;
                }
                requestPlaylistLoad(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Audio446951/playlist_4";

                expander = expander.addResources(this, R.array.Audio446951_track_files, R.array.Audio446951_track_titles, R.array.Audio446951_track_descriptions, R.array.Audio446951_track_types);

                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;

                expander.shuffleMode = getCurrentShuffleMode();

                expander.repeatMode = getCurrentRepeatMode();

                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);

        LinearLayout layout = (LinearLayout)findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.contentAdLayout);
        AdLoader.load(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 builds the info dialog and keeps its view and dialog for later preparation; OK and
     * cancel both clear showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel
     * stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.track_info_dialog_title);


                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                trackInfoDialog = builder.create();
                return trackInfoDialog;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling interrupts the task and clears both pending fields so no late
                        // callback acts; removeDialog discards the cached dialog instance.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar when shown. The refresh item stays only when needRefresh
     * is set, and a spin requested earlier is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.menu.audio_list_options_menu, menu);
        if (shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.refresh);

            boolean shouldSpin = refreshSpinning;
            if (shouldSpin) {
                startRefreshSpin();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The shuffle items still report unhandled after acting, so the base class also receives them.
     * Repeat items need a playlist. Share builds its text from the service's track, then from the
     * playlist's current item, then from the activity source title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            default:
                handled = false;
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.goto_current_track:
                Toast.makeText(this, syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.share:
                String nowListeningTo = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.no_track)))) {
                        nowListeningTo = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.listening_to, title);
                    }
                    // The stream URI is appended only for items that show their URL, after a space
                    // when some title text exists.
                    AudioItem shareItem = audioService.getCurrentItem();
                    if ((shareItem != null) && (shareItem.isUrlShown()))
                    {
                        if (nowListeningTo.length() > 0) {
                            nowListeningTo = nowListeningTo + " ";
                        }
                        nowListeningTo = nowListeningTo + shareItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem shareItem = playlist.getCurrentItem();
                    nowListeningTo = buildNowPlayingText(shareItem);
                }
                if (nowListeningTo.length() == 0)
                {
                    String activityTitle = getString(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.string.listening_to, AppUtils.getSourceTitle(this, titleResId));

                    nowListeningTo = activityTitle;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowListeningTo);
                startActivity(intent);
                break;
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The list position is saved before expanding, so the rebuilt list can scroll back to
            // it.
            case syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }
        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Checks the submenu item matching the current shuffle and repeat modes, so the radio marks
     * reflect the saved settings each time the menu opens.
     */
    @SuppressWarnings("deprecation")
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                int offOrOnItemId=(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)?syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shuffle_mode_off:syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.shuffle_mode_on;

                MenuItem offOrOnMenuItem = shuffleMenu.findItem(offOrOnItemId);
                if (offOrOnMenuItem != null) {
                    offOrOnMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();

                int offOrAllItemId=(repeatMode == Playlist.RepeatMode.ONE_TRACK)?syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode_single:
                       (repeatMode == Playlist.RepeatMode.ALL_TRACKS)?syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode_all:syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.repeat_mode_off;

                MenuItem offOrAllMenuItem = repeatMenu.findItem(offOrAllItemId);
                if (offOrAllMenuItem != null) {
                    offOrAllMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live view only while the dialog is showing; otherwise the
     * last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds the player if bound or binding, unregisters the receivers and drops
     * cached views. The spin stops because its menu item no longer serves this activity once
     * stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if ((playlistExpandable) && (!Audio446951_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * The list position is saved on every pause, so a restart restores it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds the player with a START intent unless a bind is already done or under way, registers
     * the three receivers with the DEFAULT category, and refreshes the controls; until the
     * connection callback runs, that refresh shows the idle state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;
            Intent intent = new Intent("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.audio.action.START", null, this, AudioService.class);

            intent.putExtra("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.TRACK_CHANGED");

            audioServiceFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.broadcast.ERROR");

            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistFilter.addAction("syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap.Audio446951.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED status
     * reloads with the one-day age limit; other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Audio446951_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Cancels any running lookup, stops the blink and drops the service reference before the base
     * class tears the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (timeBlinker != null)
        {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }
}
