/*
 * Drives one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView
 * and binds to AudioService, so that row taps, control buttons and menu choices become play,
 * pause, stop, seek and mode changes. Broadcasts from the service, the playlist manager and the
 * ringtone service come back through inner receivers, which update the seek bar, the title and the
 * play/pause buttons while the service plays this playlist. Expandable playlists are loaded from
 * or expanded into PLAYLIST_FILENAME by Audio185176_PlaylistManager, and the playlist object is
 * handed over through that manager's static field. Track info is fetched when its progress dialog
 * is prepared, and the callbacks fill shared fields that onPrepareDialog copies into the info
 * dialog.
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

import com.zenvolor.lagu.dangdut.nella.kharisma.CacheItem.CacheState;
import com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.AdvanceReason;
import com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.PlaylistMode;
import com.zenvolor.lagu.dangdut.nella.kharisma.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio185176 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

	// public constants
	public static final String PREF_FILE_NAME = "com.zenvolor.lagu.dangdut.nella.kharisma.AudioActivity";
	/**
	 * LIST_INDEX_PREF, PLAYER_STATE_PREF and CURRENT_TRACK_PREF go to the activity's own
	 * preferences from getPreferences. The two mode keys go to the PREF_FILE_NAME file. Reading a
	 * key from the wrong file returns its default.
	 */
	public static final String LIST_INDEX_PREF = "listIndex";
	public static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	public static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	public static final String PLAYER_STATE_PREF = "playerState";
	public static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * Every load, save and expand intent sent to the playlist manager names this file, so all
	 * three operations work on the same stored playlist.
	 */
	public static final String PLAYLIST_FILENAME = "Audio185176_playlist.json";
	/**
	 * Selected on the cache service as soon as cacheConnection receives it.
	 */
	public static final String CACHE_FILENAME = "Audio185176_cache.dat";


	// private constants
	private static final int REQUEST_CODE_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm request codes double as the pending action.
	 * requestStoragePermission and onRequestPermissionsResult map 1, 2 and 3 to the
	 * RingtoneManager ringtone, notification and alarm types.
	 */
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	/**
	 * Kept distinct from 1 to 3, because onActivityResult uses it to recognise the return from the
	 * system Write Settings screen and then resumes the stored request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids select the action in onContextItemSelected. They must be unique,
	 * because the item id is used for the list position.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NOW = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SEEK_TO_START = 18;
	private static final int MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_QUEUE = 12;
	private static final int MENU_GROUP_DELETE = 13;
	private static final int MENU_GROUP_DELETE_FILE = 19;
	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. They are
	 * package-visible so the helper runnables and callbacks can open and remove the same dialogs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Milliseconds between seek bar refreshes while playing.
	 */
	private static final int SEEKBAR_UPDATE_TIME = 1000;
	private static final String TEXT_PLAIN_TYPE = "text/plain";

	// private static fields
	private static boolean firstLaunch = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// private fields
	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle, also saved in the bundle. The service receiver compares
	 * it with the no_track string to decide whether to blank the title after a stop.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * Set and cleared only by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop. Its result decides whether the list rows are redrawn.
	 */
	private CacheSyncTask syncTask;
	private CacheLoader cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its
	 * children, and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's scroll view. It is saved and restored through the
	 * bundle and applied by a posted scrollTo in onPrepareDialog. 0 means the top.
	 */
	int scrollY;
	/**
	 * Section texts for the info dialog. showTrackInfo and the loader callbacks write them, and
	 * onPrepareDialog reads them. A null or empty value hides that section with its heading and
	 * divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info is requested. Non-null means a fetch is requested or running. It is
	 * stored in the bundle, so the fetch starts again when the progress dialog is prepared after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata loader, if any. It is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed, and cleared when a result arrives.
	 */
	MetadataTask loadTask;
	/**
	 * Written by the stream listener on an HTTP error or a non-stats page. A live stream whose uri
	 * equals this value is not requested again and shows empty stats instead. Declared volatile,
	 * so a write from any thread is visible to the next isNewInfoUrl check.
	 */
	volatile String lastInfoUrl;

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

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen in a fixed order. It inflates the controls, wires the buttons and the
	 * list, and restores saved state. It then gets the playlist either from the manager or by
	 * building it, and finally sets the volume stream, ad, rotation and default colors. Saved
	 * state must be read before the playlist decision, because showingTrackInfo and pendingItem
	 * change the maximum age given to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio185176_activity_title);
		// True when the bundle holds a track info fetch or dialog to restore. It only changes the
		// maximum age passed to loadPlaylist. Example: rotating with the info dialog open restores
		// showingTrackInfo as true, so loadPlaylist(0) is called.
		boolean restoringTrackInfo = false;

		ViewStub musicControls;
		// After inflate() the stub is replaced by the layout it points to. NO_ID keeps that layout
		// root's own id, which onToolbarSwatchReady later looks up as R.id.music_controls.
		if ((musicControls = (ViewStub) findViewById(R.id.music_controls)) != null)
		{
			// The controls layout is chosen here rather than in XML, so this activity decides
			// which layout fills the stub.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			// When inflation yields no view, the stub is hidden so it takes no space.
			if (musicControls.inflate() == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields. setPlayPauseVisible looks them up again if they are
		// still null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// prev, next, shuffle and repeat are wired but not cached. onClick tells them apart by
		// view id.
		ImageButton btn = null;
		if ((btn = (ImageButton) findViewById(R.id.prev)) != null)
		{
			btn.setOnClickListener(this);
		}

		if ((btn = (ImageButton) findViewById(R.id.next)) != null)
		{
			btn.setOnClickListener(this);
		}

		if ((btn = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
		{
			btn.setOnClickListener(this);
		}

		if ((btn = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
		{
			btn.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because recyclerView is used without a null check
		// here and in several later handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
		// notifyDataSetChanged does not resize the list.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The name at this station index is the share text used when nothing else is available, in
		// both the share menu item and the share context action.
		if(stationIndex == -1)
		{
			stationIndex = StationNames.getDefaultIndex(this);
		}

		if (bundle != null)
		{
			// The key strings must match those written in onSaveInstanceState exactly. A
			// mismatched key silently reads back as false, null or 0.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastInfoUrl = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// Restoring counts as true when a metadata fetch was pending (GettingTrackInfo) or the
			// info dialog was open. Either case makes the playlist load below use a maximum age of
			// 0.
			restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			// The default of 0 opens the dialog at the top when no offset was saved.
			scrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if(statusText != null)
			{
				// setTrackTitle also caches the title view. From then on updatePlayerControls does
				// not fetch the now-playing text, so the restored text stays until onStop clears
				// the view.
				setTrackTitle(statusText);
			}

			// Restored so that a spinner requested before recreation appears again when
			// onCreateOptionsMenu builds the refresh item.
			startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// Both refreshList and the service connection start track 0 while this flag is set.
		// Clearing it on every creation keeps a rebuilt activity from starting playback by itself.
		pendingRefresh = false;
		// While the playlist manager is busy, no second load or build is started. The playlist
		// arrives later through PlaylistManagerReceiver. In that case the flags restored from the
		// bundle are kept, and they are only recomputed on a fresh start.
		if(!Audio185176_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist.isExpandable reads the type and file arrays. Its answer chooses between the
			// manager path and building the list in place below.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio185176_track_types, R.array.Audio185176_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// A day is the maximum age of the saved playlist file passed to the manager. While a
				// track info dialog is showing or being restored, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// build the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string that expandPlaylist gives its builder, so both paths produce
				// playlists with one id.
				builder.id = "Audio185176/playlist_660132_568430_185176";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio185176_track_files, R.array.Audio185176_track_titles, R.array.Audio185176_track_descriptions, R.array.Audio185176_track_types);
				// Modes come from preferences, so the user's last shuffle and repeat choices apply
				// to a freshly built list.
				tracksBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracksBuilder.playlistMode = getPlaylistMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = this.getClass().getName();
				playlist = tracksBuilder.build();

				// pendingRefresh is already false at this point, so this call only attaches the
				// adapter and restores the saved scroll position. It never starts playback.
				refreshList();
			}
		}
		else
		{
			if(bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio185176_track_types, R.array.Audio185176_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The refresh spinner is shown only while an expansion is running. If the menu is not
			// created yet, showProgress defers it through startProgressPending.
			if(Audio185176_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}

		// While this activity is in front, the hardware volume keys change the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// remember the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			this.displayRotation = display.getRotation();
		}

		// apply the default colors until the toolbar palette is ready
		applyColors(-1);
	}

	/**
	 * altColor -1 means the color comes from the toolbar theme. If the theme attribute is missing,
	 * toolbarColor keeps its previous value. Shuffle and repeat get a dimmed variant so their
	 * "off" look differs from the active controls.
	 */
	private void applyColors(int altColor) {
		// -1 is the only value that is read from the theme. Any other value, including 0, is used
		// directly as the toolbar color.
		if(altColor == -1)
		{
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(attr != 0)
			{
				this.toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, attr));
			}
		}
		else
		{
			this.toolbarColor = altColor;
		}

		// next, generate the color for the other controls that have a dimmed style color
		this.toolbarAltColor = this.toolbarColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(attr != 0)
		{
			this.toolbarAltColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, attr), this.toolbarColor);
		}

		// now recolor the control buttons with the calculated colors.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(this.toolbarAltColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}
	}

	/**
	 * Called when the toolbar palette is ready. It recolors the controls background, then
	 * recomputes every foreground color from altColor through applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int controlsColor, int altColor)
	{
		// -1 means no swatch color was produced. The controls background then keeps its layout
		// color, while the foreground colors are still recomputed.
		if(controlsColor != -1)
		{
			this.controlsColor = controlsColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.controlsColor);
			}
		}

		applyColors(altColor);
	}

	/**
	 * Binds to AudioService and registers the three broadcast receivers, and onStop undoes each
	 * step. The flag and null checks keep a repeated onStart from binding or registering twice. It
	 * ends with updatePlayerControls. On a first start audioService is still null, so that call
	 * only disables the seek bar until playerConnection calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The play mode is read again on every start, so a change made in the preferences applies
		// when the user comes back.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// prepare our connection to the AudioService
		if (this.serviceBound == false && this.bindRequested == false)
		{
			// bindRequested is set before binding, so onStop unbinds even if onServiceConnected
			// has not run yet.
			this.bindRequested = true;

			Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.audio.action.START", null, this, AudioService.class);
			// The same PLAYER_TYPE value that the play button sends.
			intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed. playerConnection then sets
			// audioService and serviceBound.
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from the audio service
		if (this.audioReceiver == null)
		{
			// These five actions are the ones AudioServiceReceiver handles. Any action added to
			// the receiver must also be added to this filter, or it never arrives.
			IntentFilter filter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				registerReceiver(this.audioReceiver, filter);
			}
		}

		// Register for broadcasts from the set ringtone service
		if (this.ringtoneReceiver == null)
		{
			// The two actions SetRingtoneService broadcasts after a sound request.
			IntentFilter filter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		// Register for broadcasts from the PlaylistManager service
		if (this.playlistReceiver == null)
		{
			// The action names include Audio185176, which keeps them apart from broadcasts meant
			// for other screens' playlist managers.
			IntentFilter filter = new IntentFilter("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				registerReceiver(this.playlistReceiver, filter);
			}
		}

		// initialize the play state UI
		updatePlayerControls();
	}

	/**
	 * Only expandable playlists are reloaded here. A statically built playlist is kept in memory
	 * across the stop.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdLoader.onActivityRestart();
			PlaylistStatus status = Audio185176_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				// After a restart, an expanded playlist is expanded again and a saved one is
				// reloaded if it is at most 24 hours old. Other statuses are left alone.
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Persists the list position and playback index whenever the activity leaves the foreground.
	 * It also ends any retained-instance window opened by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		retainedInstance = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Releases everything onStart acquired: the service binding and the three receivers. It also
	 * cancels the cache sync and saves an expandable playlist. Cached views are dropped, so the
	 * next start finds them again in the new layout state.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving, so a stop during a save does not queue
		// another save of the same file.
		if(playlistExpandable && !Audio185176_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sync task is both cancelled and dropped. A new sync needs a fresh task object,
		// because an AsyncTask runs only once.
		if (this.syncTask != null)
		{
			// cancel(true) may interrupt the background sync. Its loops check isCancelled() for
			// each item, and onPostExecute skips the list refresh once cancelled.
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Unbinding when only bindRequested is set covers a bind that is still in flight.
		if (this.serviceBound || this.bindRequested)
		{
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioReceiver != null)
		{
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Both views are looked up again on next use. A null trackTitleView also makes
		// updatePlayerControls pull the now-playing text from the service again.
		this.trackTitleView = null;
		this.seekBar = null;

		// The refresh spinner is removed and any deferred request cleared. expandPlaylist or
		// onCreate shows it again when an expansion is running.
		hideProgress();
	}

	/**
	 * Stops the blink timer and the metadata fetch, and drops the service and pending item so no
	 * later callback finds them set.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the timer so its runnable no longer toggles the time view after the activity is
		// gone.
		progressBlinker.stop();

		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		// The service reference is dropped on destroy. A running metadata fetch is cancelled first
		// so its result no longer reaches this activity.
		pendingItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only during a configuration-change hand-off. onPause resets it to false.
		this.retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back. A key added or renamed on one side must change on
	 * the other, or the restored value falls back to its default.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Only a non-null pending item is stored. On restore, a missing key reads back as null,
		// which means no fetch was in progress.
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

		// lastInfoUrl survives recreation, so a stream url already marked bad is not requested
		// again after rotation.
		bundle.putString("LastBad7Html", lastInfoUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is up. Otherwise the last stored
		// scrollY is written unchanged. onPrepareDialog applies it after layout.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				scrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", scrollY);
			}

		}

		// The texts are saved even when no dialog shows, so a dialog that was open is rebuilt with
		// the same content after recreation.
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Restoration is done in onCreate. This override only calls super.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * The builder carries only id, modes and owner class. The manager service fills it from the
	 * resource arrays named in the extras and saves the result to PLAYLIST_FILENAME. The playlist
	 * is handed over through the manager's static field before startService, because the intent
	 * carries only resource ids and flags.
	 */
	private void expandPlaylist()
	{
		// launch the service to expand and save the playlist
		Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio185176_PlaylistManager.class);

		// The builder gets the same id, policy, modes and owner class as the one built in
		// onCreate. Only the tracks are filled in by the manager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio185176/playlist_660132_568430_185176";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.playlistMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();

		Audio185176_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILES_RES_ID", R.array.Audio185176_track_files);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio185176_track_titles);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio185176_track_descriptions);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio185176_track_types);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// With SAVE_AFTER_EXPANDING set, PLAYLIST_EXPANDED handling in the receiver does not need
		// to save again.
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideProgress.
		showProgress();

	}

	/**
	 * Attaches or updates the adapter with the current playlist, restores the saved list position,
	 * and consumes pendingRefresh. It is called after every playlist change, so the rows always
	 * show this.playlist.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			// The adapter is created once. Later calls only hand it the new playlist.
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio185176));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}

			// The list position is read from the activity's own preferences file, the one
			// savePreferences writes, not from PREF_FILE_NAME.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int index = preferences.getInt(LIST_INDEX_PREF, 0);
				if(layoutManager != null)
				{
					// Example: a stored index of 12 scrolls row 12 into view. With nothing stored,
					// the default of 0 scrolls to the top.
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different playlist. Playback of this playlist is never restarted here.
			if(pendingRefresh && playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for "no position", are ignored.
		if(position >= 0)
		{
			playTrack(position);
		}
	}

	/**
	 * Starts the row at position. The local playlist index moves first. If the adapter has an item
	 * there and the service is known, the service receives this playlist, a reset resume position,
	 * a cleared stop flag and a play intent with TRACK_INDEX. Without a service reference nothing
	 * is sent, although the local index has moved.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			// The index is set before the service gets the playlist, so the service starts from
			// the tapped track. The TRACK_INDEX extra carries the same position.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			// The resume position and the stop flag are reset each time this screen hands a new
			// track to the service.
			audioService.resumePosition = 0;
			audioService.setStopRequested(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next updatePlayerControls fetches the now-playing text for the new
			// track.
			this.trackTitleView = null;

			// If the service is not bound yet, the connection callback refreshes the controls once
			// binding completes.
			if (this.serviceBound == false)
			{
				this.bindRequested = true;
				// The play intent is reused for binding, so the bind targets the same service
				// class that the intent names.
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerControls();
			}
		}
	}

	/**
	 * Applies a repeat mode in every place it is kept: the service, the local playlist, the
	 * toolbar indicator and PREF_FILE_NAME. getRepeatMode reads the stored preference first, so it
	 * decides the mode after restarts. A null or empty toastText shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor pe = preferences.edit();
			if (pe != null)
			{
				pe.putString(REPEAT_MODE_PREF, repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right afterwards sees the
				// new value.
				pe.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * The shuffle counterpart of setRepeatMode. Choosing SHUFFLE reshuffles the local list every
	 * time and redraws the rows. Choosing SEQUENTIAL only sets the mode field, with no reordering
	 * call here. The service's playlist gets the same mode, and the choice is stored in
	 * PREF_FILE_NAME.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.playlistMode = playlistMode;
			if (playlistMode == PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
				if (recyclerView.getAdapter() != null)
				{
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		}

		Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (playingPlaylist != null)
		{
			playingPlaylist.playlistMode = playlistMode;
			// The service's playlist is reshuffled only when its order differs from the already
			// shuffled local playlist. With no local playlist it is always reshuffled. This keeps
			// both lists in the same order when they were equal.
			if (playlistMode == PlaylistMode.SHUFFLE && (playlist != null ? !playingPlaylist.hasSameOrder(this.playlist) : true))
			{
				// only reshuffle if it hasn't already been shuffled
				playingPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor pe = preferences.edit();
			if (pe != null)
			{
				pe.putString(PLAYLIST_MODE_PREF, playlistMode.name());
				// Stored by enum name, and getPlaylistMode parses it with valueOf. Renaming a
				// constant makes an existing stored value throw when it is read.
				pe.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Used by the menu, the indicators, the repeat button and the playlist receivers, so all of
	 * them show the stored choice. Example: a stored "ALL_TRACKS" returns ALL_TRACKS, and nothing
	 * stored returns OFF, even when the playlist carries ONE_TRACK.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			// The stored preference wins, with OFF when the key is absent. valueOf throws on a
			// stored name that is not a RepeatMode constant and never returns null. The fallbacks
			// below therefore run only when no preferences object is returned.
			repeatMode = RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Decides the shuffle submenu check, the shuffle button toggle and the mode copied onto built,
	 * loaded and expanded playlists. Example: with nothing stored it returns SEQUENTIAL, whatever
	 * the playlist holds.
	 */
	private PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			// Same rule as getRepeatMode: stored name first, SEQUENTIAL when absent, and valueOf
			// throws on unknown names.
			playlistMode = PlaylistMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, PlaylistMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.playlistMode;
			}
			else if (this.audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Writes to the activity's own preferences, not PREF_FILE_NAME. The first fully visible list
	 * position is always written, and the player state and current index are added when a playlist
	 * exists. Nothing is written while the layout manager is missing. refreshList reads the
	 * position back.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// The position is -1 when no row is fully visible, for example with an empty list or a
			// row taller than the list. It is stored as 0 so refreshList scrolls to the top.
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION)
			{
				currentIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor pe = preferences.edit();
				if (pe != null)
				{
					pe.putInt(LIST_INDEX_PREF, currentIndex);
					// The player state and current track are stored only when a playlist exists.
					// The list position is stored regardless.
					if(playlist != null)
					{
						pe.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						pe.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}

					pe.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known and holds a playlist that matches this one. Playback
	 * state is not checked, so a paused or stopped service on this playlist also counts.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return this.audioService != null && this.playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the options menu from the saved flags. The share item is forced into the toolbar with
	 * its own icon, or removed when sharing is off. The refresh item exists only when
	 * needRefreshAction is set, and a spinner request deferred before the menu existed is honoured
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareOptionEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}


		// if playlistExpandable = true, needRefreshAction will have been set true
		if(needRefreshAction)
		{
			// refreshItem anchors showProgress and hideProgress. Without it they only set or clear
			// startProgressPending.
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressPending)
			{
				// A spinner requested before the menu existed is shown now, and showProgress also
				// clears the pending flag.
				showProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens, so the
	 * menu agrees with the toolbar indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem itemMenu = menu.findItem(R.id.shuffle_mode);
		if (itemMenu != null)
		{
			SubMenu subMenu = itemMenu.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem subItemMenu = subMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItemMenu != null)
				{
					subItemMenu.setChecked(true);
				}
			}
		}

		itemMenu = menu.findItem(R.id.repeat_mode);
		if (itemMenu != null)
		{
			int mi = R.id.repeat_mode_off;
			SubMenu subMenu = itemMenu.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode rm = getRepeatMode();
				switch (rm)
				{
					case OFF:
						mi = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						mi = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						mi = R.id.repeat_mode_all;
						break;

					default:
						mi = R.id.repeat_mode_off;
						break;
				}

				MenuItem subItemMenu = subMenu.findItem(mi);
				if (subItemMenu != null)
				{
					subItemMenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the toolbar menu. Share, stop, refresh, the repeat choices and goto_current_track
	 * report handled. Shuffle choices leave handled false, so super also receives them. Example:
	 * choosing shuffle on calls setPlaylistMode(SHUFFLE, null) and then returns super's answer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.share:
				{
					String shareText = "";

					// if the service is playing, use that as the name of the track being listened to
					if (this.audioService != null && this.audioService.isPrepared())
					{
						// A prepared service's now-playing text and its item's shareable uri take
						// priority, and the no_track placeholder text is never shared. Example:
						// text npt and uri u give listening_to(npt), a space, then u.
						String npt = this.audioService.getNowPlayingText();
						if (npt != null && npt.length() > 0 && !npt.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, npt);
						}

						AudioItem audioItem = this.audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasShareableUri())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}

							shareText += audioItem.uri;
						}
					}
					else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
					{
						// if we're not playing anything, use the current selected item
						shareText = buildShareText(this.playlist.getCurrentItem());
					}

					// Last resort: the station name, so the share intent never carries empty text.
					if (shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
					}

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType(TEXT_PLAIN_TYPE);
					intent.putExtra(Intent.EXTRA_TEXT, shareText);

					startActivity(intent);
					handled = true;
					break;
				}
			case R.id.stop:
				// Stop is sent as an intent to the service class. Without a service reference the
				// item is still reported handled.
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved first, so refreshList can restore it when the
				// expanded playlist arrives.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat choices are reported as handled only when a playlist exists.
				// Otherwise the selection falls through to super.
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// Always shows the no_current_track toast, whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// A missing playlist or an out-of-range position produces an empty menu.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				// Every context item uses the list position as its item id. onContextItemSelected
				// reads the group as the action and the id as the position.
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				// With a null item only the generic header is set and no track info entry is
				// added. The remaining entries still appear.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that report a phone type. A null
			// TelephonyManager counts as phone-capable.
			if (this.ringtoneMenuEnabled && isPhoneCapable())
			{
				menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationMenuEnabled)
			{
				menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmMenuEnabled)
			{
				menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareMenuEnabled)
			{
				menu.add(MENU_GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the chosen entry. The group id names the action, and the item id is the list
	 * position set by onCreateItemContextMenu. Unknown groups return super's answer directly.
	 * Known groups always report handled, even when their checks do nothing. Example: Share on row
	 * 5 arrives as group 4 with id 5.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		// An id of -1 carries no position, so the item goes to super unhandled.
		if(id != -1)
		{
			handled = true;
			switch (item.getGroupId())
			{
				// ringtone
				case MENU_GROUP_SET_RINGTONE:
					if (this.ringtoneMenuEnabled)
					{
						// The ringtone, notification and alarm flows first need the "Write
						// Settings" grant. onActivityResult resumes the flow from
						// there. Only then is storage permission requested, and then setAsSound
						// runs.
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_RINGTONE, id);
						}
						else
						{
							requestWriteSettings(REQUEST_CODE_RINGTONE, id);
						}
					}
					break;

				// notification
				case MENU_GROUP_SET_NOTIFICATION:
					if (this.notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_NOTIFICATION, id);
						}
						else
						{
							requestWriteSettings(REQUEST_CODE_NOTIFICATION, id);
						}
					}
					break;

				// alarm
				case MENU_GROUP_SET_ALARM:
					if (this.alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(REQUEST_CODE_ALARM, id);
						}
						else
						{
							requestWriteSettings(REQUEST_CODE_ALARM, id);
						}
					}
					break;

				// share track
				case MENU_GROUP_SHARE_TRACK:
					if (this.shareMenuEnabled)
					{
						Intent intent = null;
						if (this.playlist != null)
						{
							// A null item at this position shows the could-not-get-item toast
							// instead of sharing.
							AudioItem audioItem = this.playlist.getItem(id);
							if (audioItem != null)
							{
								String shareText = buildShareText(audioItem);
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType(TEXT_PLAIN_TYPE);
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case MENU_GROUP_TRACK_INFO:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();

							// pendingItem is set before showDialog, because showDialog prepares
							// the dialog, and so starts the fetch, during the call.
							pendingItem = audioItem;
							// The dialog's onPrepareDialog starts the fetch for pendingItem, and
							// showTrackInfo then shows the result.
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				// cache download and play
				case MENU_GROUP_DOWNLOAD_PLAY:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						// Live streams and items that are not downloadable are skipped without any
						// message.
						if (audioItem != null && audioItem.isDownloadable())
						{
							if(!audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									// The third argument matches the AUTOPLAY extra sent when the
									// cache service is not bound: true here for download-and-play,
									// false for queue only.
									cacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", true);

									startService(intent);
								}
							}
						}
					}
					break;

				// queue cache download
				case MENU_GROUP_DOWNLOAD_QUEUE:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable())
						{
							if(!audioItem.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
					break;

				// remove from cache
				case MENU_GROUP_DELETE:
					if(playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// explicitly play a podcast
				case MENU_GROUP_PLAY_NOW:
					// Both play groups go through playTrack, which also hands this playlist to the
					// service.
					playTrack(id);
					break;

				// play or stop
				case MENU_GROUP_PLAY:
					playTrack(id);
					break;

				// pause or resume the current track
				case MENU_GROUP_PAUSE:
					// Pause and stop act only when the service plays this playlist and the item is
					// its current track. Other positions are ignored.
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.resumePosition = 0;
						audioService.setStopRequested(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				// stop a podcast
				case MENU_GROUP_STOP:
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.resumePosition = 0;
						audioService.setStopRequested(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// play a track from start position
				case MENU_GROUP_SEEK_TO_START:
					if(audioService != null && playlist != null)
					{
						// if it's the current track, seek immediately
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						boolean setprogress = false;
						if(isCurrentTrack)
						{
							audioService.resumePosition = 0;
							audioService.setStopRequested(false);
							audioService.seekTo(0);
							setprogress = true;
						}

						// store the track position
						if(cacheService != null)
						{
							// The cache's stored position for this uri is set to 0 whether or not
							// the track is playing.
							cacheService.setPlaybackPosition(playlist.getUri(id), 0);
							setprogress = true;
						}

						// The rows are redrawn only when a seek or a stored position was actually
						// changed.
						if(setprogress)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// delete the downloaded file
				case MENU_GROUP_DELETE_FILE:
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Second step of the ringtone, notification and alarm flows, and the one that ends in
	 * setAsSound. With the storage permission already granted, the action runs at once. Otherwise
	 * the system request goes out, with an explanation dialog first when the system asks for one.
	 */
	private void requestStoragePermission(int requestCode, int id)
	{
		// The code and position are kept in fields because the permission and settings callbacks
		// do not carry the item. -1 in both means nothing is pending, and every exit path resets
		// them.
		pendingRequestCode = requestCode;
		pendingItemId = id;

		// WRITE_EXTERNAL_STORAGE is checked on every call, because the user can revoke it between
		// requests.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the user first sees the explanation. Only the positive
			// button continues to the system request, and any other answer clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// display a dialog here explaining why we're requesting permission to write
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode, so the result lands in the matching
								// case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio185176.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}

				});
			}
			else
			{
				// Without a rationale the system request goes out at once. Its result arrives in
				// onRequestPermissionsResult with this same code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// The permission has been granted, get on with what we came here to do.
			switch (requestCode)
			{
				case REQUEST_CODE_RINGTONE:
					setAsSound(id, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION:
					setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM:
					setAsSound(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reset after the work, so a later settings or permission callback finds nothing
			// pending.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Both callers pass a click listener that treats BUTTON_POSITIVE as consent and every other
	 * button as refusal, and a cancel listener that clears the pending request. Dismissing the
	 * dialog in any way therefore leaves no stale request.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.c.a(this)
				.b(message)
				.a(listener)
				.b(listener)
				.a(cancelListener)
				.b()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		switch (requestCode)
		{
			case REQUEST_CODE_RINGTONE:
			{
				// grantResults is empty when the request was interrupted, which counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Example: a ringtone request for row 3 that is granted calls setAsSound(3,
					// TYPE_RINGTONE). A denial does nothing except the reset below.
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every request code, including the ones passed to super.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * First step for sound changes when canWriteSettings is false. The request is stored, the user
	 * is asked, and on consent the system Write Settings screen opens for this package. The flow
	 * continues in onActivityResult.
	 */
	private void requestWriteSettings(int requestCode, int id)
	{
		// ask the user to grant the "Write Settings" permission through the system settings screen
		pendingRequestCode = requestCode;
		pendingItemId = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: uri points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:" + "com.zenvolor.lagu.dangdut.nella.kharisma"));
							// The request code is checked in onActivityResult. There the pending
							// request continues only if the grant is now present.
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						}
						break;

					default:
						pendingRequestCode = -1;
						pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}

		});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 this permission is granted at install time, so the check only applies from
		// 23 on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Called by the stream listener with the fetched stats, and directly with
	 * ShoutcastStats.empty() when the url matches lastInfoUrl. It ends the fetch state at once and
	 * posts the dialog work, so it can be called from a loader callback.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastStats result)
	{
		// Clearing both fields marks the fetch as finished before the dialog swap. The UI work is
		// posted to the handler, which was created on the activity's thread.
		loadTask = null;
		pendingItem = null;
		if(handler == null)
		{
			return;
		}

		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The progress dialog is removed before the info dialog opens, so the two never
				// show together.
				removeDialog(DIALOG_GET_TRACK_INFO);

				String lineSeperator = System.getProperty("line.separator");
				// With a null or empty result, only the item title is shown and the stats section
				// stays hidden. Artist, album and year are always blank here.
				if(result != null && result != ShoutcastStats.empty())
				{
					// Reached only when result is non-null and not the very object that empty()
					// returns, because != compares references.
					if(result.getSongTitle().length() > 0)
					{
						// Example: title "Radio" with song "Song" gives "Radio", two line breaks,
						// then "Song".
						trackInfoTitle = audioItem.title + lineSeperator + lineSeperator + result.getSongTitle();
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					// Five lines: online or offline, current and unique listeners, peak, maximum,
					// and bitrate. Any non-zero streamStatus reads as online.
					trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeperator +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeperator +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeperator +
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeperator +
							getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				// The offset is reset so the new text opens at the top.
				scrollY = 0;
				showingTrackInfo = true;
				// showingTrackInfo must be true before showDialog, because onPrepareDialog fills
				// the view only when it is set.
				showDialog(DIALOG_TRACK_INFO);
			}

		});
	}

	/**
	 * The track info lookup is over: no task runs and no item waits.
	 */
	void clearTrackInfoTask()
	{
		loadTask = null;
		pendingItem = null;
	}

	/**
	 * New track info shows from the top of its view.
	 */
	void resetTrackInfoScroll()
	{
		scrollY = 0;
	}

	/**
	 * Example: with lastInfoUrl "u1", the url "u2" gives true, while "u1" or null gives false. A
	 * url that the listener has marked is therefore never requested again, and its item shows
	 * empty stats.
	 */
	private boolean isNewInfoUrl(String url)
	{
		return (url != null && !url.equals(lastInfoUrl));
	}

	/**
	 * Creates each managed dialog once. Android keeps the instance until removeDialog is called,
	 * and it is created again after that. The content is filled in later by onPrepareDialog each
	 * time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				{
					// The view is kept in a field so onPrepareDialog and onSaveInstanceState can
					// reach its children.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					Dialog dialog = new android.support.v7.app.c.a(this)
							.a()
							.a(trackInfoView)
							.a(new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Any button or a cancel clears the flag. onPrepareDialog,
									// onSaveInstanceState and the playlist load in onCreate then
									// treat the dialog as closed.
									showingTrackInfo = false;
								}

							})
							.a(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}

							})
							.b();

					return dialog;
				}

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner drops the task and pending item only while a task
						// is still running.
						if(loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}

				});
				return loadingDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it copies the shared fields
	 * into the view and hides each section whose text is null or empty. For the progress dialog it
	 * starts the right loader for pendingItem, so the fetch begins whenever the spinner is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// Example: an empty title shows the track_has_no_title string instead of a
					// blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString((R.string.track_has_no_title)));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown or hidden together.
				// Views missing from the layout are skipped one by one.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if(textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Only the description section restores the scroll offset. With no
						// description, the saved scrollY is not applied.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog is laid out, and the
							// saved offset can be reached.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, scrollY);
								}

							});
						}
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if(line != null)
					{
						line.setVisibility(View.GONE);
					}

					if(textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

			case DIALOG_GET_TRACK_INFO:
				// The fetch starts each time the progress dialog is prepared, using pendingItem as
				// set by the context menu or restored from the bundle.
				if(pendingItem != null)
				{
					final AudioItem audioItem = pendingItem;
					// Live streams query the stream's stats page through HttpTrackInfoLoader.
					// Other items go to an asset or file loader that reports to the shared
					// TrackInfoCallback.
					if(audioItem.type.isLiveStream())
					{
						// live streams: fetch the stream metadata only when the url differs from the last one
						if (isNewInfoUrl(audioItem.uri))
						{
							pendingItem = audioItem;

							HttpTrackInfoLoader httpLoader = new HttpTrackInfoLoader(new Audio185176_ShoutcastListener(this, audioItem));
							// loadTask is set before execute, so cancelling the spinner can stop
							// this loader.
							loadTask = httpLoader;
							httpLoader.execute(new String[]{audioItem.uri});
						}
						else
						{
							// A url already marked in lastInfoUrl skips the request and shows only
							// the item's title and description.
							showTrackInfo(audioItem, ShoutcastStats.empty());
						}
					}
					else
					{
						pendingItem = audioItem;
						TrackInfoCallback listener = new Audio185176_TrackInfoLoadedCallback(this, audioItem);

						// Asset items are opened from the app's assets through getAssets(). Other
						// items are passed by uri to FileInfoTask.
						if(audioItem.isAsset())
						{
							AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
							loadTask = assetLoader;
							try
							{
								String assetPath = audioItem.uri;
								String folder = playlist.folder;
								// An asset path is relative to the playlist folder. Example:
								// folder "audio" and uri "a.mp3" open "audio/a.mp3". An empty or
								// null folder uses the uri as it is.
								if(folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}

								// openFd throws IOException when the asset is missing or cannot be
								// opened as a descriptor, and both cases end in the catch below.
								assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// The failed load clears its task and item so a later request can
								// start over. The title and description are shown instead, posted
								// rather than shown inside dialog preparation.
								e.printStackTrace();
								loadTask = null;
								pendingItem = null;

								if(handler != null)
								{
									handler.post(new Audio185176_ShowFallbackTrackInfo(this, audioItem));
								}
							}
						}
						else
						{
							FileInfoTask fileTask = new FileInfoTask(listener);
							loadTask = fileTask;
							fileTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// A null pendingItem, for instance after the fetch finished or was cancelled,
					// posts the error runnable, which closes the spinner and shows a toast.
					if(handler != null)
					{
						handler.post(new Audio185176_TrackInfoErrorRunnable(this));
					}
				}

				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				// Continues the flow only when both the request code and the position are still
				// pending. A missing grant drops the request.
				if(pendingRequestCode != -1 && pendingItemId != -1)
				{
					requestStoragePermission(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		// super is called for every result, including the return from the settings screen.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A device without a TelephonyManager is treated as phone-capable.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Final step of the sound flows. It checks external storage, the playlist, the position, the
	 * item type and telephony, with a specific toast for each failure. Only then does it pass the
	 * item, the playlist folder and the sound type to SetRingtoneService, whose result returns
	 * through SetRingtoneReceiver.
	 */
	private void setAsSound(int id, int ringtoneType)
	{
		// first, make sure we have external storage
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(this.playlist != null)
			{
				// An out-of-range position yields the "could not get selected item" toast instead
				// of an exception.
				AudioItem selectedItem = this.playlist.isValidIndex(id) ? this.playlist.getItem(id) : null;
				if(selectedItem != null)
				{
					boolean isStream = selectedItem.type.isLiveStream();
					if (isStream)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone needs telephony. Notification and alarm sounds are allowed on
						// any device.
						if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// set the sound through the SetRingtoneService
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_ITEM", selectedItem);
							// The playlist folder goes with the item, because asset uris are
							// stored relative to it, as the asset path built in onPrepareDialog
							// shows.
							intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Used only to build the toast texts in setAsSound.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types used in this class are accepted. Any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ringtoneTypeName;
	}

	/**
	 * Builds "title (artist, album, year) url" and wraps it in the listening_to string. Empty
	 * parts are dropped along with their comma. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". The url is added only for remote items. With no title, the
	 * uri alone is used. With neither, or a null item, the text is empty.
	 */
	private String buildShareText(AudioItem item)
	{
		String trackText = "";

		if(item != null)
		{
			trackText = item.title;
			if (trackText != null && trackText.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}

				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}

				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				if(hasArtist || hasAlbum || hasYear)
				{
					String metadata = " (";
					if (hasArtist)
					{
						metadata += artist;
						if (hasAlbum)
						{
							metadata += ", " + album;
						}

						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						metadata += album;
						if (hasYear)
						{
							metadata += ", " + year;
						}
					}
					else if (hasYear)
					{
						metadata += year;
					}

					trackText += metadata + ")";
				}

				if(item.hasShareableUri())
				{
					if (trackText.length() > 0)
					{
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else
			{
				trackText = (item.uri != null && item.uri.length() > 0) ? item.uri : "";
			}
		}

		// An empty result leaves the station-name fallback to the caller.
		String text = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";

		return text;
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop need a known service. Prev
	 * and next act on the service when it plays this playlist, and on the local list otherwise.
	 * Shuffle and repeat toggle through setPlaylistMode and setRepeatMode with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play needs a service reference, so without one the tap does nothing. With one,
				// this playlist is handed over on every tap, replacing whatever the service held.
				if (this.audioService != null)
				{
					// start or resume playing
					this.audioService.setPlaylist(this.playlist);
					this.audioService.resumePosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Plays from the playlist's current index, or 0 when no playlist is loaded.
					int trackIndex = this.playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					// pause playing
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					// stop playing
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local selection moves and the rows are redrawn, without starting
				// playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.moveToPrevious();
						RecyclerView.Adapter adapter =recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else
				{
					if (this.playlist != null)
					{
						// Next advances the local index through the playlist's own advance logic
						// with a MANUAL reason. Prev calls moveToPrevious instead.
						this.playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter =recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// toggle shuffle on/off
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					// Example: any mode other than SEQUENTIAL, as read from preferences, toggles
					// back to SEQUENTIAL.
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// check the current repeat state and cycle to the next state
				RepeatMode currentRepeatMode = getRepeatMode();
				// Tapping the repeat control cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (currentRepeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Set when showProgress runs before the refresh menu item exists. onCreateOptionsMenu then
	 * shows the spinner, and hideProgress clears the request.
	 */
	boolean startProgressPending;
	/**
	 * True when the refresh menu item should exist. It is set together with playlistExpandable and
	 * saved in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be open. It is package-visible so the helper runnables and
	 * callbacks can set it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. It can be replaced by a loaded or expanded playlist, or by the
	 * service's own instance when the two match.
	 */
	private Playlist playlist;
	/**
	 * Looked up again by updatePlayerControls and the Stopped broadcast, and cleared in onStop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet read. onCreate fills it from StationNames once.
	 */
	int stationIndex = -1;

	/**
	 * -1 in both fields means no ringtone, notification or alarm request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	/**
	 * Used for the active controls, while toolbarAltColor dims shuffle and repeat when they are
	 * off. Both keep this default until applyColors replaces them.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAltColor = 0xDFFFFFFF;

	/**
	 * serviceBound follows the connection callbacks. bindRequested covers the time between
	 * bindService and onServiceConnected, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean retainedInstance;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * The visibility that the blink timer applies to the current time on its next tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * When set, the next refreshList or service connection starts track 0. Both consume it, and
	 * onCreate clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the playlist comes through the manager service. It decides the save in onStop, the
	 * reload in onRestart and whether the refresh action exists.
	 */
	private boolean playlistExpandable;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Created with the activity, so posted runnables run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Connection to AudioService. On connect it refreshes the controls and reconciles the two
	 * playlists. On disconnect only serviceBound is cleared, and audioService keeps its last value
	 * until onDestroy.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service instance comes from the LocalBinder's serviceRef and is used below
			// without a null check.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;

			// initialize the play state UI
			updatePlayerControls();

			// A service that is already paused on connect starts the blinking time display at
			// once.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this playlist. A matching one is adopted here
				// instead, so both sides share one instance with the same index and state.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setStopRequested(false);
				}
				else if(playlist.matches(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setStopRequested(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Runs after the hand-over above, so track 0 plays from the playlist the service
				// now holds.
				if(pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It records the service and its bound state, and the cache
	 * file is selected on connect.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is loaded as soon as the binding delivers the service.
			cacheService.selectFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused. It starts on Paused and stops, with the
	 * view forced visible, on the other states and in onDestroy.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Each tick flips visibility, so a tick pair is one on/off blink while paused.
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Refreshes the seek bar and the current time from the service. updatePlayerControls schedules
	 * it first, and it then keeps rescheduling itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 means no position is available and shows as 0:00.
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(seekPos);
						setCurrentTime("0:00");
					}

					// Reschedules itself every SEEKBAR_UPDATE_TIME ms only while playing. It stops
					// by itself once playback pauses or stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_TIME);
					}
				}
			}
		}

	};

	// hands the newly loaded playlist to the service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded or expanded playlist to the service while keeping the playing track
		// selected. Example of the index repair: the service's index 4 holds Y while it plays X. X
		// is found at index 2 in the new playlist, so the new playlist's current index becomes 2.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// Both callers assign this.playlist to the new playlist before calling, so this
				// compares the service's playlist with the new one. When they are equal, the index
				// repair below is skipped.
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						// The service holds a different playlist that does not match the new one,
						// so nothing is handed over and the service keeps its own playlist.
						return;
					}

					// The service's own index is the first candidate for the new playlist's
					// current index.
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while the item at that index is the one the
					// service is playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by uri. With no playing item the result
					// is -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state, so a paused or playing
				// track stays in that state after the swap.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service has no playlist, an equal one, or a matching one. The early
			// return above is the only path that skips the hand-over.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's results while the activity is started. A loaded or expanded
	 * playlist replaces this.playlist, takes the stored modes and is synced to the service. A
	 * missing playlist starts an expansion, and errors only clear the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean isCurrentPlaylist = false;
			String action = intent.getAction();
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before this.playlist is replaced, so it compares against the playlist
				// that was shown before the load.
				isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Modes are read from preferences before the swap, so the user's choices override
				// whatever the loaded playlist carries.
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();

				// The playlist is read from the manager's static field, because the broadcast
				// itself carries none.
				Playlist loadedPlaylist = Audio185176_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					// The sync runs before refreshList, so the adapter shows the index repaired
					// from the service.
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Written back straight away so the file holds the modes and the synced
					// current index.
					savePlaylist();

					// The service gets this instance again when it matched the old list, even if
					// syncServicePlaylist returned early.
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerControls();

					// A paused service that is playing this list starts the blinking time again,
					// just as on first connection.
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (progressBlinker != null)
								{
									progressBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// start the service to expand the playlist from the resources
				expandPlaylist();
			}
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same steps as PLAYLIST_LOADED, except that nothing is saved, because the
				// manager saves after expanding, and the blink is not restarted.
				isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode playlistMode = getPlaylistMode();

				Playlist expandedPlaylist = Audio185176_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if(isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner is hidden even when the manager delivered no playlist.
				hideProgress();
			}
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.STATUS");
				if(playlistStatus != null)
				{
					// The STATUS extra must be a PlaylistStatus name, because valueOf throws
					// otherwise. Only an expansion error changes the UI, by removing the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideProgress();
							break;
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
			if ("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zenvolor.lagu.dangdut.nella.kharisma.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		//
		// Listens for service broadcasts so we can update the UI
		//
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Evaluated once per broadcast, before any of the state changes below.
			boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
			// Broadcasts about another playlist are ignored, so this list and its controls only
			// follow their own playback.
			if (isPlayingCurrentPlaylist)
			{
				if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.STATE");
					// The STATE extra must be present and a PlaybackState name. valueOf throws on
					// null or on an unknown name.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Stopped:
							// clear our playing song title and reset the seek bar
							if (seekBar == null)
							{
								// The seek bar may have been cleared in onStop, so it is looked up
								// again before it is reset.
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							setPlayPauseVisible(false);

							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows the "no track" text.
							if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						// Preparing shows the pause button, the now-playing text and a reset time
						// before playback begins.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							setPlayPauseVisible(true);

							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;

						// Playing refreshes the whole control set. When the service is prepared,
						// that also schedules progressUpdater.
						case Playing:
							updatePlayerControls();
							setPlayPauseVisible(true);

							if (progressBlinker != null && currentTimeView != null)
							{
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused starts the blink. progressUpdater stops rescheduling itself,
						// because isPlaying is now false.
						case Paused:
							setPlayPauseVisible(false);

							if (progressBlinker != null)
							{
								progressBlinker.start();
							}
							break;
					}

					// refresh the list view whenever the playback state has changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// A missing SEEK_POSITION extra reads as 0.
						int seekPos = intent.getIntExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String npt = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.NOW_PLAYING_TEXT");
					if (npt == null || npt.length() == 0)
					{
						npt = getString(R.string.no_track);
					}
					else
					{
						// While stopped, new text blanks the title unless it already reads "no
						// track", so the title stays empty after a stop.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								npt = "";
							}
						}
					}

					setTrackTitle(npt);
				}
				else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.zenvolor.lagu.dangdut.nella.kharisma.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.zenvolor.lagu.dangdut.nella.kharisma.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// An error message replaces the title text. A missing message leaves the
						// title unchanged.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		//
		// Listens for cache service broadcasts
		//
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on storage and with the
	 * service's play state, then redraws the rows if anything changed. It reads the owner's
	 * playlist and services from the worker thread at each step.
	 */
	final class CacheSyncTask extends AsyncTask
	{

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, so this cast holds.
			Boolean playlistDirty = (Boolean) result;

			// playlistDirty is true when any cache flag or state changed during the sync. Only
			// then are the rows redrawn.
			if (!isCancelled() && playlistDirty && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Must be assigned before execute, because every step of the sync reads through it.
		 */
		Audio185176 owner;

		@Override
		protected Object doInBackground(Object[] args)
		{
			boolean playlistDirty = false;
			if (owner.playlist != null && owner.cacheService != null)
			{
				// Compared with each row through isSameTrack. It is replaced by the service's
				// current item only when the service plays this playlist.
				AudioItem playingItem = AudioItem.empty();
				// Both settings are read once per run, so a change during the loop takes effect on
				// the next sync.
				boolean queueDownloads = CacheSettings.isDownloadQueueEnabled();
				boolean offlineCaching = CacheSettings.isOfflineCachingEnabled();
				if (owner.audioService != null)
				{
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					if (isCurrentPlaylist)
					{
						playingItem = owner.audioService.getCurrentItem();
					}

					// Synchronize all of our cache items with their storage state
					int sz = owner.playlist.size();
					for (int i = 0; i < sz && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(playingItem);

							// first, sync up this item's cache download state. If the file isn't in storage and
							// it was flagged as downloaded, clear the downloaded flag.
							if (owner.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								boolean downloaded = cacheItem.persisted;
								// A "downloaded" flag survives only while offline caching is on
								// and the cache file exists. Otherwise it is cleared.
								if (downloaded && !((offlineCaching && (owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getPath(uri)).exists()) ? true : false)))
								{
									// Example: with offline caching on and the file at
									// getPath(uri) deleted, persisted is cleared and the rows are
									// marked dirty. With offline caching off, every persisted flag
									// is cleared.
									owner.cacheService.setPersisted(uri, false);
									playlistDirty = true;
								}

								// then queue up any remaining downloads
								CacheState cs = cacheItem.status;
								// QUEUED entries are started again only when the download queue is
								// enabled, and never for live streams or items that are not
								// downloadable.
								if (queueDownloads && cs == CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										owner.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if (cs == CacheState.PLAYING || cs == CacheState.STREAMING)
								{
									// A PLAYING or STREAMING state left on any item other than the
									// track actually playing is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										owner.cacheService.setStatus(uri, CacheState.STOPPED);
										playlistDirty = true;
									}
								}
							}

							// The current track then takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								// update the current playing state
								if (owner.audioService.isPlaying())
								{
									// The state is written on every run while the track plays or
									// is paused, so playlistDirty is true and the rows redraw
									// after each sync of an active list.
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(uri, CacheState.STREAMING);
										playlistDirty = true;
									}
									else
									{
										owner.cacheService.setStatus(uri, CacheState.PLAYING);
										playlistDirty = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setStatus(uri, CacheState.PAUSED);
									playlistDirty = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service, only the downloaded flags are checked. Play states are
					// left as they are.
					int sz = owner.playlist.size();
					for (int i = 0; i < sz && !isCancelled(); ++i)
					{
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							// sync up this item's cache download state. If the file isn't in storage and
							// it was flagged as downloaded, clear the downloaded flag.
							if (owner.cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								boolean downloaded = cacheItem.persisted;
								if (downloaded && !((offlineCaching && (owner.cacheService != null && uri != null && uri.length() > 0 && new File(owner.cacheService.getPath(uri)).exists()) ? true : false)))
								{
									owner.cacheService.setPersisted(uri, false);
									playlistDirty = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(playlistDirty);
		}
	}

	/**
	 * Called from onStop for expandable lists and from PlaylistManagerReceiver after a load. The
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.action.SAVE", null, this, Audio185176_PlaylistManager.class);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes through the manager's static field and must be set before
		// startService. The intent carries only the file name.
		Audio185176_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist. The manager decides from MAX_AGE_MILLISECS whether the saved file is recent
	 * enough.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.zenvolor.lagu.dangdut.nella.kharisma.Audio185176.PlaylistManager.action.LOAD", null, this, Audio185176_PlaylistManager.class);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zenvolor.lagu.dangdut.nella.kharisma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showProgress()
	{
		if(refreshItem != null)
		{
			// The spinner replaces the refresh icon. Without a menu item yet, the request waits in
			// startProgressPending for onCreateOptionsMenu.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Also clears a deferred request, so a spinner asked for before the menu existed is not shown
	 * after this call.
	 */
	private void hideProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		this.startProgressPending = false;
	}

	/**
	 * Rebuilds the control state from the service. The seek bar is enabled only for this playlist.
	 * When the service is prepared, the range, position, total time and title are set, and
	 * progressUpdater is scheduled while playing. The seek listener is attached again on every
	 * call.
	 */
	void updatePlayerControls()
	{
		// Looked up on every call, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar stays disabled unless the service is playing this playlist.
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The bar's range is the track duration, so progress and positions use the
					// same units as the service.
					seekBar.setMax(audioService.getDuration());

					// The title is fetched only when the view was reset, so text set by broadcasts
					// is not overwritten.
					if (trackTitleView == null)
					{
						String npt = audioService.getNowPlayingText();
						setTrackTitle(npt);
					}

					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1)
					{
						// A duration of -1 means unknown and shows as 0:00.
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_TIME);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Each call attaches a new listener, which replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are forwarded, and seeking happens only for this
						// playlist. Progress set by code does not trigger a seek.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});

				setPlayPauseVisible(this.audioService.isPlaying());
			}
		}
	}

	private void setPlayPauseVisible(boolean isPlaying)
	{
		// Pause shows only while this activity's playlist is the one playing. Otherwise play is
		// shown.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(PlaylistMode playlistMode)
	{
		// update the shuffle toolbar button
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// An inactive mode uses the dimmed color and an active mode the full toolbar
					// color.
					shuffleButton.setColorFilter(toolbarAltColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only recolors it with the active
					// toolbar color.
					shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(toolbarAltColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
	 * differ only in color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		// update the repeat toolbar button
		ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(toolbarAltColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(toolbarAltColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text)
	{
		// check for empty string, not null
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so rapid taps replace its text instead of stacking messages.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String timeString)
	{
		if(this.totalTimeView == null)
		{
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(timeString);
		}
	}

	/**
	 * The view is cached because the blinker and progressUpdater update it as often as once a
	 * second.
	 */
	private void setCurrentTime(String timeString)
	{
		if(this.currentTimeView == null)
		{
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is saved in the instance bundle and put back into the title in onCreate.
		statusText = text;
		if(this.trackTitleView == null)
		{
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

}
