/*
 * Runs the player screen for one playlist and keeps it in step with a background audio service.
 * The playlist is built straight from resource arrays, or, when the arrays call for expansion,
 * loaded or expanded by Audio185179_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver applies and passes on through syncServicePlaylist. onStart binds to
 * AudioService and registers three receivers, and onStop undoes both. Playback commands go to the
 * service as intents, and state, position, title and error broadcasts come back through
 * AudioServiceReceiver, which drives the seek bar, times, title and play/pause buttons. Shuffle
 * and repeat modes live in a named preferences file. Long-press menus set ringtones after
 * write-settings and storage permission checks, share text, or open a track-info dialog that a
 * background metadata task fills.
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

/**
 * Acts as the click listener for the transport buttons and as the playlist adapter's item-click
 * and context-menu listener, so one instance handles every control on the screen.
 */
public class Audio185179 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Managed dialog id for the filled-in track info, built in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
	 * metadata lookup.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it. It differs
	 * from the permission request codes 1 to 3, which reuse the ringtone type.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so a single checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 means not chosen yet; onCreate fills in the default index, and the share actions use it
	 * to name the station when nothing better is known.
	 */
	int stationIndex = -1;

	private int toolbarColor;

	/**
	 * Ringtone type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * The same number is used as the permission request code.
	 */
	private int pendingType = -1;

	/**
	 * Playlist position waiting on a permission step, paired with pendingType; both return to -1
	 * when the request ends, is refused or is cancelled.
	 */
	private int pendingIndex = -1;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
	 * recreation under "StatusText".
	 */
	private String statusText;

	private AudioService audioService;

	private AudioCacheService cacheService;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioServiceReceiver audioReceiver;

	private CacheCleanupTask cleanupTask;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting tint for the controls until applyColors replaces it; if the theme has no toolbar
	 * theme attribute it stays at this value.
	 */
	private int activeColor = -536870913;

	private int inactiveColor = -536870913;

	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;

	private boolean cacheBound = false;

	/**
	 * Set when a bind is issued, so onStart does not bind a second time while the first is still
	 * connecting; onStop unbinds if either this or serviceBound is set.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags gate both which context-menu entries are added and whether the chosen entry is
	 * acted on.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Built while the activity is constructed, so posted work runs on the UI thread; background
	 * lookups use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is created, or when the refresh action was removed;
	 * startProgressIndicator falls back to startProgressWhenReady in that case.
	 */
	private MenuItem refreshItem;

	private Playlist playlist;

	private CacheLoader cacheLoader;

	private SeekBar seekBar;

	private TextView totalTimeView;

	private TextView currentTimeView;

	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * True while the track info dialog is meant to be on screen; saved so it is shown again after
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the track info description, read in onSaveInstanceState and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private View trackInfoView;

	/**
	 * Item whose metadata is being looked up; non-null means a lookup is pending or running, and
	 * it is saved so it restarts after recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Running lookup task, kept so that cancel, destroy and the progress dialog's cancel can stop
	 * it.
	 */
	MetadataTask metadataTask;

	/**
	 * Compared in isNewInfoUrl: a live stream whose URI equals it skips the HTTP lookup. Saved and
	 * restored under the key "LastBad7Html".
	 */
	volatile String lastInfoUrl;

	/**
	 * True when the track arrays call for the playlist manager to load or expand the playlist
	 * rather than building it in place.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, refreshList or the service connection starts track 0 once both a playlist and a
	 * service exist, then clears it.
	 */
	private boolean startPending;

	/**
	 * Records that the spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action.
	 */
	private boolean needRefreshAction;

	private boolean retainingConfig;

	@Override
	protected void onToolbarSwatchReady(int swatch, int colour) {
		// -1 means no swatch colour was found, and the controls background keeps its current
		// colour.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The second argument picks the control tint; -1 makes applyColors use the toolbar theme
		// instead.
		applyColors(colour);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio185179_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout file,
			// which onToolbarSwatchReady and the button lookups below rely on.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because setControlsPlaying toggles their visibility
		// later.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain this RecyclerView; playTrack and other methods call getAdapter
		// on it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first onCreate of an instance sees -1 here.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// Becomes true when a lookup was still pending at save time, and then forces a fresh
		// playlist load below.
		boolean retrieveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The saved last-info URL, read back under its odd key as it stands.
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				retrieveTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Writing through setTrackTitle also puts the text back into statusText and the title
			// view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// A recreated activity never carries over a pending auto-start.
		startPending = false;

		// We only need to load (or expand) the playlist if
		// we haven't persisted it in the PlaylistManager...
		if (!Audio185179_PlaylistManager.isLoadingOrExpanding(this)) {
			// The resource arrays of track types and files decide whether the manager must expand
			// the list.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio185179_track_types,
					R.array.Audio185179_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A max age of 0 forces a fresh load while a track-info dialog is being shown or
				// restored. Otherwise the file is accepted if it is no older than a day.
				if (showingTrackInfo || retrieveTrackInfo) {
					loadPlaylist(0);
				} else {
					// DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist file up to one day old
					// is reused.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			} else {
				// The builder id is the same string expandPlaylist uses, so both paths produce
				// playlists under one id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio185179/playlist_660132_568430_185179";
				builder = builder.addTracks(this,
						R.array.Audio185179_track_files,
						R.array.Audio185179_track_titles,
						R.array.Audio185179_track_descriptions,
						R.array.Audio185179_track_types);
				// Modes come from preferences so that a freshly built list starts with the user's
				// last shuffle and repeat choice.
				builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				builder.playlistMode = loadPlaylistMode();
				builder.repeatMode = loadRepeatMode();
				builder.activityClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After a recreation, playlistExpandable and needRefreshAction come from the saved bundle.
			// They are re-derived from resources only on a first start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio185179_track_types,
						R.array.Audio185179_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}
			// The manager is still expanding from an earlier instance, so the spinner shows again
			// until PLAYLIST_EXPANDED or an expansion error arrives.
			if (Audio185179_PlaylistManager.isExpanding(this)) {
				startProgressIndicator();
			}
		}

		// Hardware volume keys then adjust the music stream even when nothing plays.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the screen rotation seen at creation in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Tints the freshly inflated controls from the theme; onToolbarSwatchReady may later
		// repaint them with a swatch colour.
		applyColors(-1);
	}

	/**
	 * With -1 the active tint is the toolbar theme's primary text colour; otherwise the given
	 * colour. The inactive tint is the theme's secondary text colour derived from it, or the
	 * active tint when there is no toolbar theme. Buttons and times get the active tint, while the
	 * shuffle and repeat indicators get the inactive one until updateShuffleIcon and
	 * updateRepeatIcon recolour them by mode.
	 */
	private void applyColors(int colortoUse) {
		if (colortoUse == -1) {
			int toolbarTheme = ThemeUtils
					.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			activeColor = colortoUse;
		}
		inactiveColor = activeColor;
		// The theme attribute is looked up again here because the first lookup only happens in the
		// -1 branch.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(
					this, toolbarTheme), activeColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is reread on each start so changes made elsewhere take effect.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the connection callback then
		// fills audioService and refreshes the controls.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and set back to null in onStop, so the null
		// test avoids registering twice.
		if (audioReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED");

			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, iFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_SET");

			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, iFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter iFilter = new IntentFilter(
					"com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_LOADED");

			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, iFilter);
			}
		}

		// Runs before the service connection arrives on a first start, so the seek bar stays
		// disabled until onServiceConnected calls this again.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist depends on the manager. An EXPANDED status starts a new
		// expansion, a SAVED status reloads a file up to one day old, and any other status leaves
		// the list as it is.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus status = Audio185179_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

		// Remembers the scroll position and player state while the activity is still valid.
		savePosition();

		// Cleared here; onRetainCustomNonConfigurationInstance sets it again when the pause is
		// part of a configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when the manager is not already saving or expanding it, so a
		// running job is not overlapped.
		if (playlistExpandable) {
			boolean retainingPlaylist = Audio185179_PlaylistManager.isSavingOrExpanding(this);
			if (!retainingPlaylist) {
				savePlaylistState();
			}
		}

		// cancel(true) may interrupt the cleanup thread; the field is cleared so no result is
		// acted on.
		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		// A bind still pending at this point is given up too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// clear some references
		titleView = null;
		// With the seek bar reference gone, progressUpdater stops rescheduling itself.
		seekBar = null;
		// The spinner and any deferred spinner request are dropped.
		stopProgressIndicator();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blinking time display so no further ticks run.
		blinkTimer.stop();

		// A lookup still running is cancelled so it cannot reach the dialogs of a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;

		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the coming stop is part of a configuration change.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a pending lookup is saved; onCreate restarts the lookup when it finds this entry.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastInfoUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The current scroll offset is read only while the dialog is showing; otherwise the field
		// keeps its last value and no scroll entry is written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view
						.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Hands the manager a playlist shell with the id, load policy, modes and activity class, then
	 * sends the resource ids of the four track arrays and the JSON file name. The manager expands
	 * the tracks, saves the result because SAVE_AFTER_EXPANDING is true, and answers with
	 * PLAYLIST_EXPANDED or an error broadcast; the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio185179_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio185179/playlist_660132_568430_185179";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.playlistMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// The shell must be set before startService so the manager finds it when it handles the
		// EXPAND intent.
		Audio185179_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio185179_track_files);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio185179_track_titles);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio185179_track_descriptions);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio185179_track_types);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME",
				"Audio185179_playlist.json");
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgressIndicator();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
	 * scrolls to the saved first visible row (0 when none was saved).
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio185179));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int tempListIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(tempListIndex);
				}
			}

			// A pending start plays track 0 when the service is stopped, or when it is paused on a
			// different playlist; a service paused on this same playlist is left to resume.
			if (startPending && playlist != null && audioService != null) {
				boolean matching = playlist
						.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
					playTrack(0);
				}
				startPending = false;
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
	 * Sets the playlist cursor, then reads the item through the adapter. Nothing is sent unless
	 * both the item and the bound service exist; the service receives the playlist, a zero resume
	 * position and a cleared stop request before the play intent carrying TRACK_INDEX.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter
				.getItem(trackIndex)
				: null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setStopRequested(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
					.getClass());
			intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// With titleView cleared, the next updatePlayerControls shows the new track's title.
			titleView = null;

			// While unbound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls; when bound they refresh now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode name under "REPEAT_MODE". commit writes synchronously, so loadRepeatMode sees the new
	 * value at once. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Shuffling the local list reorders it in place, so the adapter is told to redraw. Choosing
	 * SEQUENTIAL only changes the mode field and does not restore the earlier order.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode,
			String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		}

		// The service's copy is shuffled only when hasSameOrder reports a different order from the
		// local list, or when there is no local list.
		Playlist serviceList = audioService != null ? audioService
				.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE
					&& (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(playlistMode);

		// Stored under "PLAYLIST_MODE" in the same preferences file as the repeat mode.
		SharedPreferences prefs = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Reads the stored constant name with OFF as default. Enum.valueOf throws
	 * IllegalArgumentException for a name that is not a constant of RepeatMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup as loadRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode loadPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();
				} else {
					playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences, together with the
	 * playlist's player state and current track when there is a playlist.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int tempListIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, and is stored as 0
			// so refreshList scrolls to the top.
			if (tempListIndex == -1)
				tempListIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", tempListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon when enabled, and removed from
		// the menu otherwise.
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

		// Keeping refreshItem lets the spinner attach to it; a spinner requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgressIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat options follow the stored
	 * modes rather than earlier taps.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleOption = null;
		SubMenu shuffleMenu = null;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode currentMode = loadPlaylistMode();
				shuffleOption = shuffleMenu
						.findItem(currentMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (shuffleOption != null) {
					shuffleOption.setChecked(true);
				}
			}
		}
		MenuItem repeatOption = null;
		SubMenu repeatMenu = null;
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentMode = loadRepeatMode();
				switch (currentMode) {
					case OFF:
						repeatOption = repeatMenu
								.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						repeatOption = repeatMenu
								.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						repeatOption = repeatMenu
								.findItem(R.id.repeat_mode_all);
						break;
					default:
						repeatOption = repeatMenu
								.findItem(R.id.repeat_mode_off);
						break;
				}
				if (repeatOption != null) {
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				// The share text is built in order of preference: the now-playing text and
				// shareable URI from a prepared service, then a description of the playlist's
				// current item, and finally the station name.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// The placeholder "no track" text is not worth sharing, so it is skipped.
					if (trackTitle != null
							&& trackTitle.length() > 0
							&& !trackTitle.equals((getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to,
								trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							StationNames.getName(this,
									stationIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
			}
				break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
			}
				break;

			// Saves the scroll position before the expansion replaces the list.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();

				handled = true;
			}
				break;

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			}
				break;

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			}
				break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
			}
				break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
			}
				break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
			}
				break;

			// This entry only shows a fixed toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
			}
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and a local playlist exist and the local playlist matches
	 * the one the service holds.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null)
			return false;
		if (playlist == null)
			return false;
		return playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
			int position) {
		// The group id of each entry encodes the action and the item id carries the list position,
		// which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, since a device without a phone cannot use a
			// ringtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id is the playlist position set in onCreateItemContextMenu; -1 belongs to some
		// other menu and goes to super.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1 to 3 set ringtone, notification and alarm sounds. The write-settings grant
			// is checked first; checkStoragePermission then either sets the sound or asks for
			// storage access.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, itemIndex);
					} else {
						checkWriteSettings(1, itemIndex);
					}
				}

				handled = true;
			}
				break;

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, itemIndex);
					} else {
						checkWriteSettings(2, itemIndex);
					}
				}

				handled = true;
			}
				break;

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, itemIndex);
					} else {
						checkWriteSettings(3, itemIndex);
					}
				}

				handled = true;
			}
				break;

			// Shares the long-pressed item; an item without title or URI falls back to the station
			// name.
			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							String shareText = describeItem(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										StationNames.getName(this,
												stationIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}

				handled = true;
			}
				break;

			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// pendingItem is the hand-off to onPrepareDialog, which starts the metadata
						// lookup when the progress dialog appears.
						pendingItem = selectedItem;

						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}

				handled = true;
			}
				break;

			// Groups 11 and 12 download the item, with autoplay true and false respectively; a
			// bound cache service is called directly, otherwise a DOWNLOAD intent goes to
			// AudioCacheService. Live streams and items that are not downloadable are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(itemIndex);
					if (clickedItem != null && clickedItem.isDownloadable()
							&& !clickedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(clickedItem.uri,
									false, true);
						} else {
							Intent intent = new Intent(
									"com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI",
									clickedItem.uri);
							intent.putExtra(
									"com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}

				handled = true;
			}
				break;

			case 12: {
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(itemIndex);
					if (clickedItem != null && clickedItem.isDownloadable()
							&& !clickedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(clickedItem.uri,
									false, false);
						} else {
							Intent intent = new Intent(
									"com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI",
									clickedItem.uri);
							intent.putExtra(
									"com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				handled = true;
			}
				break;

			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem clickedItem = playlist.getItem(itemIndex);
					if (clickedItem != null) {
						cacheService.cancelDownload(clickedItem.uri);
					}
				}

				handled = true;
			}
				break;

			case 14: {
				playTrack(itemIndex);

				handled = true;
			}
				break;

			case 15: {
				playTrack(itemIndex);

				handled = true;
			}
				break;

			// Pause and stop only apply when the long-pressed row is the current track of the
			// playlist the service is playing.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setStopRequested(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}

				handled = true;
			}
				break;

			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(itemIndex)) {
						audioService.resumePosition = 0;
						audioService.setStopRequested(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}

				handled = true;
			}
				break;

			// Resets the stored playback position of the item to 0. The current track being played
			// is also seeked to 0 in the service; other items only have the cache position reset,
			// and only when the cache service is bound.
			case 18: {
				boolean needsRefresh = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.resumePosition = 0;
							audioService.setStopRequested(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getUri(itemIndex),
										0);
							}
							needsRefresh = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(itemIndex),
									0);
							needsRefresh = true;
						}
					} else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(itemIndex),
								0);
						needsRefresh = true;
					}
				}
				if (needsRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				handled = true;
			}
				break;

			// Deletes the cached copy through the bound cache service, or with a DELETE intent
			// when it is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent intent = new Intent(
									"com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						}
					}
				}

				handled = true;
			}
				break;
		}

		return handled ? true : super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request first because the permission flow finishes in callbacks. Without
	 * storage access it shows a rationale dialog or asks directly, using the ringtone type as
	 * request code; with access it sets the sound at once and clears the pending pair.
	 */
	private void checkStoragePermission(int ringtoneType, int index) {

		pendingType = ringtoneType;
		pendingIndex = index;

		// WRITE_EXTERNAL_STORAGE is checked here, after canWriteSettings has already passed.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is pendingType, so
										// onRequestPermissionsResult can map 1, 2 or 3 back to the
										// sound type.
										ActivityCompat.requestPermissions(
												Audio185179.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or dismissing the rationale abandons the
										// request.
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// Maps the context-menu type to the RingtoneManager constant: 1 ringtone, 2
			// notification, 3 alarm.
			switch (ringtoneType) {
				case 1:
					setRingtone(index,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index,
							RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onYesListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.c.a(this).b(message)
				.a(onYesListener)
				.b(onYesListener)
				.a(onCancelListener).b().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1 to 3 equal the ringtone types used in checkStoragePermission. For
		// example a granted request with code 2 sets the pending item as a notification sound; a
		// denial sets nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		// The pending pair is cleared for every request code, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * This opens the system write-settings screen for this package with REQUEST_CODE_WRITE_SETTINGS.
	 * onActivityResult continues to the storage check only if the grant was actually given there.
	 */
	private void checkWriteSettings(int ringtoneType, int index) {

		// Stored before the dialog so onActivityResult can resume the request after the settings
		// screen.
		pendingType = ringtoneType;
		pendingIndex = index;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the write-settings page of this
								// application directly.
								intent.setData(Uri.parse("package:com.zenvolor.lagu.dangdut.nella.kharisma"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							}
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) there is no per-app write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * This can be reached from a background lookup callback, so the work is posted to the UI
	 * thread. There it swaps the progress dialog for the track info dialog. The fields filled here
	 * are what onPrepareDialog shows in it and what onSaveInstanceState keeps.
	 */
	void showTrackInfo(final AudioItem info,
			final ShoutcastStats shoutcast) {
		// Clearing these first marks the lookup as finished even before the posted work runs.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// The stats object is compared by reference with ShoutcastStats.empty(); that
					// value means no live data and yields a title-only dialog.
					if (shoutcast != null
							&& shoutcast != ShoutcastStats.empty()) {
						String separator = System
								.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0) {
							// The song title follows the item title after a blank line: "Radio"
							// and "Song" give "Radio", two line separators, then "Song".
							trackInfoTitle = info.title
									+ separator
									+ separator
									+ shoutcast.getSongTitle();
						} else {
							trackInfoTitle = info.title;
						}
						// A non-zero streamStatus shows the online text, zero the offline text,
						// followed by listener counts and bitrate on separate lines.
						trackInfoShoutcast = (shoutcast.streamStatus != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ separator
								+ getString(
								R.string.metadata_current_listeners,
								shoutcast.currentListeners, shoutcast.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners,
								shoutcast.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners,
								shoutcast.maxListeners) + separator
								+ getString(R.string.metadata_bitrate,
								shoutcast.bitrate);
					} else {
						trackInfoTitle = info.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared so onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * The lookup is over: it holds no task and no pending item.
	 */
	static void clearTrackInfoTask(Audio185179 owner) {
		owner.metadataTask = null;
		owner.pendingItem = null;
	}

	/**
	 * The newly set info shows from its top.
	 */
	static void resetTrackInfoScroll(Audio185179 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * True only for a non-null URL that differs from lastInfoUrl; a null URL counts as not new.
	 */
	private boolean isNewInfoUrl(String url) {
		if (url != null && !url.equals(lastInfoUrl)) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are created once per id and reused by later showDialog calls until
		// removeDialog drops them.
		switch (id) {
			// The track info dialog. Closing it either way clears showingTrackInfo, so it is not
			// reopened after recreation.
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.c.a(this).a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								showingTrackInfo = false;
							}
						}).a(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).b();
			}
				break;

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a lookup runs stops the task and removes the dialog, so the
				// next request builds a fresh one. With no task the dialog just closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
			}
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

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled when the dialog is not meant to show or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty title shows the "track has no title" text instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			// Each section, with its heading and divider, shows only when its text is non-empty;
			// the same rule is repeated for album, year, stream stats and description.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
			TextView albumText = (TextView) trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
			TextView yearText = (TextView) trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting the scroll waits until the view has laid out its new text;
						// scrolling earlier could be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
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
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Opening the progress dialog starts the metadata lookup for pendingItem. Asset files
			// are read by descriptor, other files by path, and live streams over HTTP.
			final AudioItem info = pendingItem;
			// A live stream goes to the HTTP lookup only when its URI differs from lastInfoUrl; a
			// repeated URI opens the dialog at once with empty stats.
			if (info != null) {
				if (!info.type.isLiveStream()) {
					pendingItem = info;

					if (info.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(
								new TrackInfoLoadedCallback(this, info));
						metadataTask = assetLoader;
						try {
							String assetFile = info.uri;
							// A non-empty playlist folder is put before the asset name: folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							String folderName = playlist.folder;
							if (folderName != null
									&& !"".equals(folderName)) {
								assetFile = folderName + "/" + assetFile;
							}
							assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
						} catch (IOException ioe) {
							ioe.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowFallbackTrackInfo(this, info));
							}
						}
					} else {
						// Files that are not assets are looked up by their URI string as a path.
						FileInfoTask fileTask = new FileInfoTask(new TrackInfoLoadedCallback(this, info));
						metadataTask = fileTask;
						fileTask.execute(new String[] { info.uri });
					}
				} else {
					if (isNewInfoUrl(info.uri)) {
						pendingItem = info;

						HttpTrackInfoLoader httpLoader = new HttpTrackInfoLoader(
								new ShoutcastListener(this, info));
						metadataTask = httpLoader;
						httpLoader.execute(new String[] { info.uri });
					} else {
						showTrackInfo(info, ShoutcastStats.empty());
					}

				}
			} else {
				// There is no item to look up, so the lookup fails: the progress dialog is taken
				// down on the next loop pass and the error toast shows.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_CODE_WRITE_SETTINGS comes from checkWriteSettings. If the grant was given, the
		// flow carries on to the storage permission, but only while a request is still pending.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					checkStoragePermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts as having telephony when no TelephonyManager is returned, or when it reports any
	 * phone type other than NONE.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage, a playlist and a valid position. Live streams are refused, a
	 * ringtone is refused on devices without telephony, and otherwise SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent
								.putExtra(
										"com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_ITEM",
										item);
						ringtoneIntent.putExtra(
								"com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra(
								"com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have a name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * This builds "Title (Artist, Album)", leaving out missing parts. Title "Song" with artist "A"
	 * and album "B" gives "Song (A, B)". A shareable URI is appended after a space. With no title,
	 * the URI alone is used, and with neither the result is empty. Otherwise it is wrapped in the
	 * "listening to" string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			description = item.title;
			if (description == null || description.length() <= 0) {
				if (item.uri != null && item.uri.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					description += " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum) {
							description += ", " + album;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveAlbum) {
						description += album;
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
		}

		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play sends the playlist's current index, or 0 when there is no playlist, with player
			// type 0; the service's stop-request flag is not touched here.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Next and previous go to the service only when it plays this playlist; otherwise
				// the local cursor moves and the list redraws to show it.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a confirmation toast.
				if (loadPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode currentMode = loadRepeatMode();
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
				// OFF, each with its own toast.
				switch (currentMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Connection to AudioService. On connect it fills audioService, refreshes controls, restarts
	 * blinking for a paused service, and reconciles playlists: an empty service receives the local
	 * list, and a matching service list replaces the local one so both sides share one object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			LocalBinder localBinder = (LocalBinder) service;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist serviceList = audioService
							.getPlaylist();
					// A service with no playlist, or an empty one, takes the local list and a zero
					// resume position.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						audioService.setStopRequested(false);
					} else {
						if (playlist.matches(serviceList)) {
							playlist = serviceList;
							audioService.resumePosition = 0;
							audioService.setStopRequested(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}

					// A start requested before binding finished happens now, once.
					if (startPending) {
						playTrack(0);
						startPending = false;
					}
				}
			}

			// The icons are read from preferences so they agree with the stored modes.
			updateShuffleIcon(loadPlaylistMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it points the service at this activity's cache
	 * file "Audio185179_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			LocalBinder localBinder = (LocalBinder) service;
			cacheService = (AudioCacheService) localBinder.serviceRef
					.get();
			cacheBound = true;

			cacheService.selectFile("Audio185179_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view's visibility, so a paused track's time flashes; the
	 * Paused state starts it and the other states stop it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes seek bar and current time, then schedules itself on the seek bar 1000 ms later
	 * while the service is playing. It stops once playback stops or seekBar is cleared in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio185179.this.audioService != null) {
				if (Audio185179.this.seekBar != null) {
					final int position = Audio185179.this.audioService
							.getCurrentPosition();
					// -1 means the service has no position; the bar gets -1 and the time shows
					// "0:00".
					if (position != -1) {
						Audio185179.this.seekBar.setProgress(position);
						Audio185179.this.setCurrentTime(TimeFormatter
								.format(position));
					} else {
						Audio185179.this.seekBar.setProgress(position);
						Audio185179.this.setCurrentTime("0:00");
					}

					if (Audio185179.this.audioService.isPlaying()) {
						Audio185179.this.seekBar.postDelayed(
								Audio185179.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * With the refresh item present the spinner replaces its icon now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startProgressIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);

			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgressIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call because onStop clears the field. The bar is enabled
	 * only when the service plays this playlist; for a prepared track it takes the duration as
	 * maximum, shows both times and starts progressUpdater while playing.
	 */
	void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when titleView is null, that is after onStop or
					// after playTrack cleared it.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of -1 shows "0:00" as total time.
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onProgressChanged(SeekBar seekBar,
					                                          int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// progress set from code does not seek.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				setControlsPlaying(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to load "Audio185179_playlist.json" if it is no older than maxAgeMillis; 0
	 * refuses any saved file. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.LOAD", null, this,
				Audio185179_PlaylistManager.class);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME",
				"Audio185179_playlist.json");
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so it is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent(
				"com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.action.SAVE", null, this,
				Audio185179_PlaylistManager.class);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME",
				"Audio185179_playlist.json");
		Audio185179_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, keeping the service's current
	// track selected; gives up when the service is playing a different playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over without both a service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				// When the service list equals the local one no index work is needed; otherwise a
				// service list that does not match the new playlist belongs to other content and
				// the method returns.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it still points at the item the service
					// is playing. Otherwise the new playlist is searched for that item, then for
					// its URI: a service at index -1 whose current URI sits at position 5 of the
					// new list gives 5.
					int index = serviceList.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentServiceItem = audioService
								.getCurrentItem();
						if (currentServiceItem != null) {
							index = newPlaylist.indexOf(currentServiceItem);
							if (index == -1) {
								index = newPlaylist
										.indexOfUri(currentServiceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * A true argument counts only when the service plays this playlist, so another playlist
	 * playing leaves the play button showing.
	 */
	private void setControlsPlaying(boolean playing) {
		if (playing) {
			playing = isPlayingThisPlaylist();
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			// SHUFFLE keeps the current drawable and uses the active tint; other modes use the
			// plain shuffle icon with the inactive tint.
			switch (playlistMode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
			// active tint, OFF and unknown modes with the inactive tint.
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					image.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid taps replace its text instead of queueing new toasts; empty or
	 * null messages show nothing.
	 */
	private void showMessage(String message) {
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
	 * The time and title views are looked up once and cached; a missing view is simply not
	 * updated.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Applies the service's broadcasts to the screen. Every broadcast is ignored unless the
	 * service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.STATE");

				// The state extra holds a PlaybackState constant name.
				AudioService.PlaybackState playstate = AudioService.PlaybackState.valueOf(state);
				switch (playstate) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to "0:00".
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setControlsPlaying(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
					}
						break;

					case Playing: {
						updatePlayerControls();

						setControlsPlaying(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
						break;

					// Paused shows the play button and starts the blinking time.
					case Paused:
						setControlsPlaying(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Stopped resets the bar and time, shows the play button, stops blinking, and
					// clears the title unless it already shows the "no track" text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setControlsPlaying(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}
					}
						break;
				}

				// Every state change redraws the list so row states follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int progress = intent
							.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" text; while stopped, any other text becomes
				// empty unless the title already reads "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Applies the playlist manager's answers: loaded or expanded playlists, a load miss that
	 * starts expansion, and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the local playlist is replaced: the service counts as on this
				// playlist when it has none or its list matches the old local one.
				boolean wasPlaying = audioService != null;
				if (wasPlaying) {
					wasPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist);
				}

				// The modes come from preferences rather than the loaded file, so the user's last
				// choice wins.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();

				Playlist loadedPlaylist = Audio185179_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(loadPlaylistMode());
					updateRepeatIcon(loadRepeatMode());

					// Saving the loaded playlist stores it with the modes just applied.
					savePlaylistState();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerControls();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No fresh enough saved file exists, so the playlist is rebuilt from the
				// resources.
				expandPlaylist();
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaying = audioService != null;
				if (wasPlaying) {
					wasPlaying = audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist);
				}

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.PlaylistMode playlistMode = loadPlaylistMode();

				Playlist loadedPlaylist = Audio185179_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(loadPlaylistMode());
					updateRepeatIcon(loadRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopProgressIndicator();
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185179.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String playlistStatus = intent
						.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS");

				// Only ERROR_EXPANDING stops the spinner; other status values change nothing.
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgressIndicator();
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
			} else if ("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist off the UI thread. It clears the persisted flag
	 * when offline caching is off or the file is gone, requeues queued downloads when the queue is
	 * enabled, resets PLAYING or STREAMING entries that are no longer current to STOPPED, and
	 * marks the service's current track as STREAMING, PLAYING or PAUSED.
	 */
	final class CacheCleanupTask extends AsyncTask {
		Audio185179 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean keepMedia = CacheSettings.isOfflineCachingEnabled();
				final boolean resumeBatch = CacheSettings.isDownloadQueueEnabled();
				if (activity.audioService != null) {
					final boolean isPlayingThisPlaylist = activity.playlist
							.matches(activity.audioService.getPlaylist());
					final AudioItem currentServiceTrack = isPlayingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					final int playlistCount = activity.playlist.size();
					for (int index = 0; index < playlistCount; index++) {
						// Checked on each item so cancel(true) from onStop ends the walk early.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String audioKey = item.uri;
							final boolean isCurrentItem = item
									.isSameTrack(currentServiceTrack);
							if (activity.cacheService.hasEntry(audioKey)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioKey);
								if (cacheItem.persisted) {
									if (!keepMedia
											|| activity.cacheService == null
											|| audioKey == null
											|| audioKey.length() <= 0
											|| !(new File(activity.cacheService.getPath(audioKey)))
											.exists()) {

										activity.cacheService.setPersisted(audioKey, false);
										needsRefresh = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.status;
								if (resumeBatch && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										// Live streams and items that are not downloadable are
										// left queued.
										if (!item.type.isLiveStream()) {
											activity.cacheService.download(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(audioKey,
												CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioKey,
												CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										activity.cacheService.setStatus(audioKey,
												CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(audioKey,
											CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the persisted flags are checked; no playback states
					// change.
					final int playlistCount = activity.playlist.size();
					for (int index = 0; index < playlistCount; index++) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String audioKey = item.uri;
							if (activity.cacheService.hasEntry(audioKey)
									&& activity.cacheService.getItem(audioKey).persisted) {
								if (!keepMedia
										|| activity.cacheService == null
										|| audioKey == null
										|| audioKey.length() <= 0
										|| !(new File(activity.cacheService.getPath(audioKey)))
										.exists()) {

									activity.cacheService.setPersisted(audioKey, false);
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
			// The result says whether any cache entry changed, so onPostExecute knows whether to
			// redraw.
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object cleanupResult) {
			boolean needsRefresh = ((Boolean) cleanupResult).booleanValue();
			// A cancelled task or one with no changes leaves the list as it is.
			if (!isCancelled()
					&& needsRefresh
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
