/*
 * Presents a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, sends playback commands to the bound AudioService, and shows the service's state as it
 * arrives in broadcasts. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, requested from Audio185181_PlaylistManager with LOAD or EXPAND
 * intents. Those requests are answered by broadcasts to PlaylistManagerReceiver, which reads the
 * result through the manager's static current playlist. The playlist and audioService fields are
 * the shared state, and many handlers act only after checking that the service holds a playlist
 * matching this one. onStart binds the service and registers the three receivers and onStop undoes
 * both, so broadcasts reach the activity only between those calls, while context-menu actions pass
 * through write-settings and storage permission steps or a wait dialog that fetches track details.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.Manifest;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio185181 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Context-menu group ids. Each menu item's id carries the playlist position and its group
     * carries the action, so onContextItemSelected switches on the group and reads the position
     * from the id. RINGTONE_GROUP, NOTIFICATION_GROUP and ALARM_GROUP are also used as permission
     * request codes, which lets onRequestPermissionsResult map a result back to the sound type
     * that was asked for.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int CACHE_DOWNLOAD_WITH_PLAY_GROUP = 11;
    private static final int CACHE_DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int SELECT_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESUME_AT_BEGINNING_GROUP = 18;
    private static final int DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Ids for the managed dialogs shown with showDialog. onCreateDialog builds each one and
     * onPrepareDialog fills it on every show. Showing WAIT_DIALOG is what starts a track-info
     * lookup, and that lookup ends by showing TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int WAIT_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and continues
     * a pending sound assignment once writing settings is allowed.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable passes it
     * this activity and the name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultFlag = true;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The text last passed to setTrackTitle. It is saved in the instance state and shown again by
     * onCreate. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with
     * R.string.no_track to decide whether the title is blanked.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean retainedConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and survives recreation through the saved state, because onCreateOptionsMenu reads it before
     * the playlist manager has answered.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when showProgressIndicator runs before the refresh menu item exists. onCreateOptionsMenu
     * replays the request once it has found the item, and hideProgressIndicator clears the flag.
     */
    private boolean progressPending;
    /**
     * Result of Playlist.isExpandable for this activity's track arrays. When true, the playlist
     * comes from the playlist manager: onRestart reloads or re-expands it and onStop asks the
     * manager to save it.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The track-info dialog's contents are kept in fields rather than only in its views.
     * onSaveInstanceState can then write them, and onPrepareDialog can refill a dialog that the
     * system recreates after a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details the wait dialog should fetch. A non-null value means a lookup has
     * been asked for or is running. It is saved in the instance state, and its presence on restore
     * makes onCreate treat the start as a track-info restore.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running lookup task, if any. The wait dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo and clearTrackInfoTask drop it when the lookup ends.
     */
    MetadataTask infoTask;
    /**
     * Volatile, so a write made on any thread is seen by the UI-thread read in isNewInfoUrl. An
     * item whose uri equals this value is shown without a new network lookup.
     */
    volatile String lastInfoUrl;
    /**
     * serviceBinding means bindService has been called and serviceBound means the connection has
     * arrived. onStop unbinds when either is set, so a bind still in flight at stop is released
     * too.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * On connection this callback stores the service object, refreshes the controls, resumes the
     * blinking time if playback is already paused, and then works out which playlist object the
     * activity and the service share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Casting the binder to LocalBinder gives direct access to the service object. Later
            // calls such as getState or setPlaylist then go straight to its methods, while play,
            // pause and stop still travel as intents.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // Playback already paused when the activity binds starts the blinking here, because
            // the receiver starts it only when a Paused state broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases. If the service has no playlist or an empty one, it adopts this
            // activity's. If it holds one that matches, the activity switches to the service's own
            // object so both share one current index and order, and the adapter is repointed. If
            // it holds a different playlist, nothing changes and that playlist keeps playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setStopRequested(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setStopRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its last value until
            // onDestroy sets it to null, and playTrack binds again when it finds serviceBound
            // false.
            serviceBound = false;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggling after every tick alternates the elapsed time between visible and
                // invisible. The code that stops the timer sets the view visible again, so a stop
                // never leaves the time hidden.
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn;
    /**
     * Handler() with no arguments attaches to the looper of the thread that creates the activity,
     * which is the main thread. Runnables posted through it by showTrackInfo and the lookup
     * fallbacks therefore touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the position once a second while the service plays. The chain ends by not reposting
     * once playback stops, and updatePlayerControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition reports -1 when no position is known. In that case the
                    // text reads 0:00 instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain reposts only while the service reports playing, one second
                        // apart. After a pause or stop the next tick does not repost, so no timer
                        // is left running.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * loadTask, a CacheSyncTask, is cancelled and dropped in onStop so a background pass does not
     * outlive the visible activity. cacheTask is cleared when the cache service disconnects.
     */
    private CacheLoader cacheTask;
    private CacheSyncTask loadTask;
    private boolean cacheBound;
    /**
     * The cache service connection keeps its own bound flag, separate from the playback service's,
     * so the two services are tracked independently.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected as soon as the service connects, so the entry lookups and
            // status changes made later by this activity use this activity's cache file.
            cacheService.selectFile("Audio185181_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Starts at -1, and onCreate replaces it with StationNames' default. It is read only to name
     * the station in the fallback share text.
     */
    private int stationIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private boolean pendingPlaylistRefresh;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * pendingRingtoneType and pendingItemIndex remember which sound type and which row a
     * permission prompt is for, across the settings screen or the permission dialog. A value of -1
     * means nothing is pending. Every outcome (grant, denial, negative button, cancel) resets both
     * to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so rapid taps on shuffle or repeat replace the message in place
     * instead of queueing one toast per tap.
     */
    private Toast toast = null;

    private int rotation = -1;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * primaryColor tints active controls and inactiveColor tints the shuffle and repeat indicators
     * when their mode is off. applyThemeColors recomputes both once the theme or toolbar swatch is
     * known.
     */
    private int primaryColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * A swatchColor of -1 means no swatch, and the primary text color of the toolbar theme is used
     * when that theme attribute resolves. inactiveColor is then derived from the theme's secondary
     * text color relative to primaryColor. After that the transport buttons, the title and both
     * times are tinted primaryColor, and the shuffle and repeat indicators inactiveColor, until
     * updateShuffleIcon and updateRepeatIcon recolor them for their current mode.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = swatchColor;
        }
        // inactiveColor starts equal to primaryColor, so without a toolbar theme attribute the on
        // and off states of shuffle and repeat look the same.
        this.inactiveColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView previousIcon = (ImageView) findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * A toolbar color of -1 leaves the control bar's background as it is. The content color is
     * passed on to applyThemeColors, where -1 again means falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters: the control stub is inflated before the buttons are looked up,
     * because the buttons live in the inflated layout. The RecyclerView and its layout manager are
     * set up before any playlist is built, because refreshPlaylistView needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio185181_activity_title);

        // The controls live in a stub. The inflated view keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the music_controls id that its layout declares,
            // which onToolbarSwatchReady later finds as a LinearLayout to color.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, because updatePlayPauseButtons switches
        // their visibility on every state change. The other buttons only need their click
        // listener.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // the frequent notifyDataSetChanged calls skip a relayout of the list's bounds.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;

        // restoringTrackInfo marks a recreation with the track-info dialog open or a fetch pending.
        // Such a start loads the playlist with a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            // lastInfoUrl is restored so a recreated activity still knows which stream it last
            // looked up. The track-info strings come back for a dialog that the system shows again
            // after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is already loading or expanding, for example one started by the
        // instance before a rotation, no second request is sent. The pending answer reaches the
        // PlaylistManagerReceiver that onStart registers. Otherwise an expandable playlist is
        // requested, and a plain one is built right here from the four arrays.
        pendingPlaylistRefresh = false;
        if (!Audio185181_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio185181_track_types,
                    R.array.Audio185181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, passed to the manager as the
                // playlist's maximum age. A restore with track info open sends 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Built with the same id, load policy, modes and activity class name that
                // expandPlaylist uses, so both paths produce playlists configured alike, with
                // modes taken from the stored preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio185181/playlist_660132_568430_185181";
                builder = builder.addTracks(this,
                        R.array.Audio185181_track_files,
                        R.array.Audio185181_track_titles,
                        R.array.Audio185181_track_descriptions,
                        R.array.Audio185181_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction come from the saved
            // state. Only a fresh start recomputes them while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio185181_track_types,
                        R.array.Audio185181_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While expanding, the refresh item should show progress. If the menu does not exist
            // yet, showProgressIndicator defers the request through progressPending.
            if (Audio185181_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream that
        // playback uses, instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdsLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The first tinting uses the theme alone. onToolbarSwatchReady repeats it with real colors
        // when a swatch becomes available.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playerIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.audio.action.START", null, this, AudioService.class);
                playerIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.PLAYER_TYPE", 0);
                bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The service's state, title, position, track and error broadcasts all go to
        // AudioServiceReceiver, which ignores them unless the service holds this activity's
        // playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This call may run before the connection arrives, while audioService is still null, in
        // which case it only disables the seek bar. onServiceConnected calls it again with the
        // service.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio185181_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio185181_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // seekBar is looked up again in updatePlayerControls anyway.
        titleView = null;
        seekBar = null;

        // Hiding also clears progressPending, so a progress request made before the stop is not
        // replayed by the next onCreateOptionsMenu.
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. Its presence on restore counts as
        // restoringTrackInfo.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An empty playlist with this activity's id, load policy, modes and class name is handed to
     * the manager through setCurrentPlaylist before the EXPAND intent goes out. The intent carries
     * the four array resource ids, the file name and a flag to save after expanding. The answer is
     * a PLAYLIST_EXPANDED or ERROR broadcast, and both hide the progress indicator that is shown
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio185181_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio185181/playlist_660132_568430_185181";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio185181_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185181_track_files);
        expandIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185181_track_titles);
        expandIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185181_track_descriptions);
        expandIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185181_track_types);
        expandIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", "Audio185181_playlist.json");
        expandIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showProgressIndicator();
    }

    /**
     * The first call creates the adapter, with this activity as both click and context-menu
     * listener. Later calls only point the existing adapter at the new playlist. In either case
     * the list then scrolls to the row saved under listIndex by savePlaybackState, or to row 0
     * when nothing is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio185181);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences returns a preferences file private to this activity class, separate
            // from the shared file that holds the repeat and shuffle modes.
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                int firstVisiblePosition = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The playlist's current index moves first, so the list highlights the chosen row. Playback
     * happens only when the adapter has an item at that position and the service object is known.
     * For example, tapping row 3 sets index 3, gives the service this playlist with resume
     * position 0, and starts the play action with TRACK_INDEX 3.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem nextItem = adapter != null ? adapter.getItem(position) : null;

        if (nextItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setStopRequested(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Cleared so that updatePlayerControls takes the title from the service.
                titleView = null;
                // audioService is non-null here, so an unbound state means the connection dropped
                // after an earlier connect. Binding again with the play intent lets
                // onServiceConnected refresh the controls once it reconnects.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * The mode is applied to the service, the playlist and the indicator, then stored by name
     * under REPEAT_MODE in the shared preferences file that getRepeatMode reads, so it is restored
     * on the next start. commit writes synchronously before the toast shows. Menu selections pass
     * a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPref = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Choosing SHUFFLE reorders the activity's playlist and redraws the rows. Choosing SEQUENTIAL
     * only records the mode and does not reorder the list here. The mode is stored under
     * PLAYLIST_MODE in the same preferences file as the repeat mode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (playlist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (servicePlaylist.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from the
                    // activity's. When onServiceConnected has made both fields one object, the
                    // shuffle above already reordered it, hasSameOrder holds, and no second
                    // shuffle breaks the shared order.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPref = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reads the name that setRepeatMode stores under REPEAT_MODE. Before anything is stored the
     * default name is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPref = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Reads the name that setPlaylistMode stores under PLAYLIST_MODE. Before anything is stored
     * the default name is SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences sharedPref = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                } else {
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
            // visible, for example with an empty list. That case is stored as 0 so the later
            // scroll targets a valid row.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar with its icon when shareMenuVisible is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set. A progress
     * request made before this point is replayed now that the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                int shuffleItemId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playlistMenuItem = shuffleSubmenu.findItem(shuffleItemId);
                if (playlistMenuItem != null) {
                    playlistMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatSubmenu = repeatModeMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatMenuItem = repeatSubmenu.findItem(repeatMenuItemId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView, which runs
            // after the expanded playlist arrives, scrolls back to where the user was.
            case R.id.refresh:
                savePlaybackState();
                handled = true;
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat entries act only when a playlist exists. Otherwise handled stays false
            // and the selection goes on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service's playlist matches this activity's, whatever the playback state,
     * so a stopped or paused service also counts. Callers use it to decide whether controls drive
     * the service or only the local list.
     */
    private boolean isServicePlayingPlaylist() {
        boolean isPlaying = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.matches(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(RINGTONE_GROUP, id);
                        } else {
                            handleSettingsPermission(RINGTONE_GROUP, id);
                        }
                    }
                    handled = true;
                    break;
                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(NOTIFICATION_GROUP, id);
                        } else {
                            handleSettingsPermission(NOTIFICATION_GROUP, id);
                        }
                    }
                    handled = true;
                    break;
                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(ALARM_GROUP, id);
                        } else {
                            handleSettingsPermission(ALARM_GROUP, id);
                        }
                    }
                    handled = true;
                    break;
                case SHARE_GROUP:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // The position comes from the item id set in onCreateItemContextMenu.
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String shareText = buildShareText(item2);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Only the item is recorded here. Showing WAIT_DIALOG makes onPrepareDialog start
                // the fetch for pendingItem.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            showDialog(WAIT_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case SELECT_GROUP:
                    playTrack(id);
                    handled = true;
                    break;
                case PLAY_GROUP:
                    playTrack(id);
                    handled = true;
                    break;
                // Pause and stop act only when the chosen row is the current track of a playlist
                // the service holds. Requests for any other row are consumed without effect.
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setStopRequested(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setStopRequested(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                // For the service's current track, playback seeks to 0 and the cached position is
                // reset. For any other row only the cached position is reset, which needs the
                // cache service. The rows are redrawn only when one of these changed something.
                case RESUME_AT_BEGINNING_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setStopRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Non-downloadable items and live streams are skipped. A connected cache service
                // downloads directly. Otherwise a DOWNLOAD intent carries the uri and AUTOPLAY
                // true, and the CACHE_DOWNLOAD_GROUP case below differs only in passing false.
                case CACHE_DOWNLOAD_WITH_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item2.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case CACHE_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (item2.isDownloadable()) {
                                if (!item2.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item2.uri, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the connected cache service. Unlike download and delete, no
                // intent fallback is sent.
                case CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletion goes straight to a connected cache service, or else as a DELETE intent
                // carrying the item's uri.
                case DELETE_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The request is recorded before any prompt, so a later callback knows what to finish. When
     * permission is missing, the rationale dialog's positive button requests it with
     * pendingRingtoneType as request code, and otherwise it is requested with type at once. When
     * it is already granted, the sound is set immediately and the record cleared. Example:
     * NOTIFICATION_GROUP (2) becomes request code 2, which onRequestPermissionsResult maps to
     * TYPE_NOTIFICATION.
     */
    private void handleStoragePermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio185181.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case RINGTONE_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both callers pass listeners that, on any button other than positive and on cancel, reset the
     * pending sound request, so a dismissed prompt leaves nothing pending.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(message)
                .a(positiveListener)
                .b(positiveListener)
                .a(cancelListener)
                .b()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_GROUP: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The positive button opens the system page that lets this package write settings. The answer
     * returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, where the pending type and
     * row continue to the storage check.
     */
    private void handleSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(manageIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * releases need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The task and pending item are released first. The dialog work is posted to the handler, so
     * it runs on the UI thread whatever thread calls this. Artist, album and year are set empty,
     * which makes onPrepareDialog hide those sections, and the scroll position returns to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastStats stats) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(WAIT_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    if ((stats != null) && (stats != ShoutcastStats.empty())) {
                        // When the stats carry a song title, the item title and song title are
                        // separated by a blank line. An empty song title leaves the item title
                        // alone.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The Shoutcast block has one line each for online status, current and
                        // unique listeners, peak, maximum and bitrate. A streamStatus other than 0
                        // reads as online.
                        trackInfoShoutcast = (stats.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * The lookup is over: no task runs and no item is pending.
     */
    static void clearTrackInfoTask(Audio185181 outer) {
        outer.infoTask = null;
        outer.pendingItem = null;
    }

    /**
     * The newly set track info shows from its top.
     */
    static void resetTrackInfoScroll(Audio185181 outer) {
        outer.trackInfoScrollY = 0;
    }

    /**
     * False for a null uri and for the uri last looked up. onPrepareDialog then skips the network
     * fetch and shows the item with empty stats.
     */
    private boolean isNewInfoUrl(String uri) {
        return uri != null && !uri.equals(lastInfoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case WAIT_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Nothing happens when no task is running, for example when the fetch has
                        // already finished.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(WAIT_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // content height is known. It is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == WAIT_DIALOG) {
            // The fetch starts here, each time the wait dialog is shown. Its result arrives
            // through showTrackInfo or the track-info callbacks.
            if (pendingItem != null) {
                final AudioItem audioItem = pendingItem;
                // Three routes lead to a result. A live stream with a new uri is fetched over HTTP
                // with a Shoutcast listener, and one with the last uri is shown at once with empty
                // stats. An asset is opened through the asset manager. Any other item is read by
                // FileInfoTask from its uri.
                if (audioItem.type.isLiveStream()) {
                    if (isNewInfoUrl(audioItem.uri)) {
                        pendingItem = audioItem;
                        HttpTrackInfoLoader loader = new HttpTrackInfoLoader(new Audio185181_ShoutcastListener(this, audioItem));
                        infoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    if (audioItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(new Audio185181_TrackInfoLoadedCallback(this, audioItem));
                        infoTask = loader;
                        try {
                            String assetPath = audioItem.uri;
                            // A non-empty playlist folder is prefixed to the asset path. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String playlistFolder = playlist.folder;
                            if (playlistFolder != null) {
                                if (!"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + assetPath;
                                }
                            }
                            // openFd works only for assets stored uncompressed in the package.
                            // Other assets throw, and the item's own title and description show.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                            loader.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio185181_ShowFallbackTrackInfo(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask loader = new FileInfoTask(new Audio185181_TrackInfoLoadedCallback(this, audioItem));
                        infoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // There is nothing to fetch, so the lookup fails. The removal is posted because
                // this runs inside showDialog.
                if (handler != null) {
                    handler.post(new Audio185181_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False without a connected cache service or with a null or empty uri. Otherwise the cache
     * service maps the uri to a local path and the file's presence on disk decides.
     */
    private boolean isCachedUri(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list is not equal to the old playlist, the new list must
                // match it or the method returns without handing over, and the service keeps its
                // own list. A matching list gets the service's current index when that still
                // points at the service's current item. Otherwise the item, or failing that its
                // uri, is searched in the new list. Example: service at 4 with a different item
                // there, found at 2 in the new list, sets the new current index to 2.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if ((servicePosition == -1) || (!AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            servicePosition = newPlaylist.indexOf(currentAudioItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // Copying the service state keeps the new playlist's player state in step with the
                // service, even when the index was left as it was.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * A background pass that brings cache entries in line with the offline-caching setting and the
     * service's playback. It returns whether any entry changed, so onPostExecute redraws only
     * then. The activity field must be assigned before execute, since doInBackground reads the
     * activity's fields.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio185181 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateNeeded = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean offlineCaching = CacheSettings.isOfflineCachingEnabled();
                boolean keepQueued = CacheSettings.isDownloadQueueEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, every PLAYING or STREAMING entry in
                    // this list becomes STOPPED, because the first half of that test alone is
                    // enough.
                    AudioItem serviceItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean listItemCurrent = listItem.isSameTrack(serviceItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.persisted) {
                                    boolean cacheable = false;
                                    // A downloaded entry stays marked only while offline caching
                                    // is on and its file exists. Otherwise its downloaded flag is
                                    // cleared.
                                    if (offlineCaching && activity.isCachedUri(uri)) {
                                        cacheable = true;
                                    }
                                    if (!cacheable) {
                                        activity.cacheService.setPersisted(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // With the queue setting on, entries still QUEUED are requested
                                // again, skipping non-downloadable items and live streams.
                                if ((keepQueued) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (listItem.isDownloadable()) {
                                        if (!listItem.type.isLiveStream()) {
                                            activity.cacheService.download(listItem.uri, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!playlistIsCurrent) || (!listItemCurrent)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING, chosen by
                            // isStreaming, or PAUSED. A stopped service leaves it alone, and each
                            // status set here asks for a redraw.
                            if ((playlistIsCurrent) && (listItemCurrent)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the persisted check runs, and no playback status is
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.persisted) {
                                    boolean cacheable = false;
                                    if (offlineCaching && activity.isCachedUri(uri)) {
                                        cacheable = true;
                                    }
                                    if (!cacheable) {
                                        activity.cacheService.setPersisted(uri, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            Boolean updateNeeded = (Boolean) resultObj;
            if (!isCancelled() && updateNeeded) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds a playlist matching this one, so another
     * list playing does not disturb these controls. STATE_CHANGED updates controls and blinking
     * and then redraws the rows. The other actions update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.STATE");
                    // valueOf turns the broadcast's state name back into the enum constant that
                    // the switch uses.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, stops blinking with the time visible,
                        // and resets the bar and time to 0 while the title is taken from the
                        // service.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up again because onStop sets the field to null.
                        // The title is blanked unless it already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // updatePlayerControls reads the prepared track's duration and restarts
                        // the one-second progress chain.
                        case Playing:
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Pausing shows the play button and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    } else {
                        // An empty text becomes the no-track string. A non-empty text while the
                        // service is stopped is blanked unless the title already shows no-track.
                        // Example: stopped, title "Song A", broadcast "Song B" sets the title to
                        // "".
                        if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String nowPlayingText = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.NOW_PLAYING_TEXT");
                            if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                                nowPlayingText = getString(R.string.no_track);
                            } else {
                                if (audioService != null) {
                                    AudioService.PlaybackState state = audioService.getState();
                                    if (state == AudioService.PlaybackState.Stopped) {
                                        if (statusText != null) {
                                            if (!statusText.equals(getString(R.string.no_track))) {
                                                nowPlayingText = "";
                                            }
                                        }
                                    }
                                }
                            }
                            setTrackTitle(nowPlayingText);
                        } else {
                            // TRACK_CHANGED has no effect here, and an ERROR broadcast shows its
                            // message in place of the title when one is supplied.
                            if (!"com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.TRACK_CHANGED".equals(action)) {
                                if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.ERROR".equals(action)) {
                                    String errorMsg = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE");
                                    if (errorMsg != null) {
                                        setTrackTitle(errorMsg);
                                    }
                                }
                            }
                        }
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
     * Answers the manager's requests. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, SAVED is ignored, and an expansion error hides the progress
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist. It is true when the service has no list or a matching one.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                // The stored modes replace the loaded playlist's own, so the user's latest shuffle
                // and repeat choices win over what was saved with the list.
                Playlist mgrPlaylist = Audio185181_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved again right away, which hands the manager
                    // this same object through setCurrentPlaylist.
                    savePlaylist();
                    // isCurrentPlaylist is true only with a non-null service, so the service can
                    // be used directly here.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for LOADED, except that no save is sent, since the EXPAND
                // request already asked the manager to save, and that the progress indicator is
                // hidden at the end.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                Playlist mgrPlaylist = Audio185181_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideProgressIndicator();
            } else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect,
                // ending the progress shown since the expansion began.
                String status = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a tablet
     * without a modem, reports none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for a ringtone. Each failure shows its own toast. A passing request
     * sends the item, the playlist folder and the RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent settingIntent = new Intent(this, SetRingtoneService.class);
                            settingIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_ITEM", audioItem);
                            settingIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            settingIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(settingIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name, and any other value throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds "title (genre, date, host)" from the parts present, then appends the uri when it is
     * shareable. Example: title "Song", genre "Pop", no date and host "Evening Show" give "Song
     * (Pop, Evening Show)". Without a title, the uri alone is used. A non-empty result passes
     * through R.string.listening_to.
     */
    private String buildShareText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                nowPlaying = title;
                String genre = item.genre;
                String date = item.date;
                String host = item.host;
                boolean hasGenre = ((genre != null) && (genre.length() > 0));
                boolean hasDate = ((date != null) && (date.length() > 0));
                boolean hasHost = ((host != null) && (host.length() > 0));
                if (hasGenre || hasDate || hasHost) {
                    nowPlaying += " (";
                    if (hasGenre) {
                        nowPlaying += genre;
                        if (hasDate) {
                            nowPlaying += ", " + date;
                        }
                        if (hasHost) {
                            nowPlaying += ", " + host;
                        }
                    } else {
                        if (hasDate) {
                            nowPlaying += date;
                            if (hasHost) {
                                nowPlaying += ", " + host;
                            }
                        } else {
                            if (hasHost) {
                                nowPlaying += host;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // The uri follows after a single space. A title-less item skips this block and
                // uses its uri alone in the else branch.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                } else if (R.id.stop == id) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                } else if (R.id.prev == id) {
                    // isServicePlayingPlaylist returns true only with a non-null service, so
                    // audioService can be used directly in this branch.
                    if (isServicePlayingPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (R.id.next == id) {
                    if (isServicePlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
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
                } else if (R.id.indicator_shuffle == id) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                    // SEQUENTIAL switches back to SEQUENTIAL.
                    Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (R.id.indicator_repeat == id) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
    }

    /**
     * The refresh item's view is swapped for an indeterminate progress layout. Without the item
     * the request is only recorded, and onCreateOptionsMenu applies it later.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Setting a null action view restores the refresh item's normal icon.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The seek bar is looked up again on every call, since onStop clears the field. Controls are
     * enabled only when the service holds this playlist. For a prepared track, the maximum,
     * position, times and title (when titleView is null) are set and the progress chain restarts
     * if playing. An unprepared track only resets the bar to 0.
     */
    void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isServicePlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user reach the service, and only while it still holds this
                // playlist. The time text follows the drag whenever a service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager replies with PLAYLIST_LOADED when it has a usable saved file, or
     * PLAYLIST_NOT_LOADED, which makes the receiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.LOAD",
                null,
                this,
                Audio185181_PlaylistManager.class);
        loadIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", "Audio185181_playlist.json");
        loadIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185181.PlaylistManager.action.SAVE",
                null,
                this,
                Audio185181_PlaylistManager.class);
        saveIntent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", "Audio185181_playlist.json");
        // The manager saves the playlist held as its current one, so this activity's list is
        // handed over before the SAVE intent is sent.
        Audio185181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Pause is shown only when playback has started and the service holds this playlist. In every
     * other case play is shown, so exactly one of the two is visible when both buttons exist.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean startedThisPlaylist = false;
        if (started && isServicePlayingPlaylist()) {
            startedThisPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (startedThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (startedThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable in primaryColor. Every other mode resets the shuffle
     * drawable and tints it inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are drawn in primaryColor and OFF in inactiveColor. ONE_TRACK alone
     * uses the repeat-one drawable, which tells it apart from ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null and empty messages are skipped. The single Toast is created on first use and then gets
     * new text each time.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The time views are looked up once and then cached, because the progress chain updates them
     * every second.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when no title view is found, so the saved state still carries
     * the latest title.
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

}
