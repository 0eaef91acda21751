/*
 * Robolectric tests of the second launcher row's screen, which has the fullest controls. They
 * cover the list and refresh, the playback controls and seeking, shuffle and repeat with their
 * stored preferences, sharing, track info, setting a notification sound through two permission
 * steps, state across recreation and stop/start, and the options menu. setUp launches the screen
 * once per test and keeps the ActivityController so that tests can drive its lifecycle, and the
 * helpers pair each click with host.run() so that checks see its result.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio185174Test {
    private ScreenHost host;
    private ActivityController<? extends Activity> controller;
    /**
     * Reassigned after recreate, since the controller then holds a new activity.
     */
    private Audio185174 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = host.launch(1);
        screen = (Audio185174) controller.get();
    }

    private View row(int position) {
        return ScreenHost.row(screen, position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Every click is followed by host.run(), so assertions see its effects.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void contextMenu(int position, int titleId) {
        host.contextMenu(screen, position, titleId);
    }

    /**
     * Waits on loadTask, the field in which this screen keeps its lookup.
     */
    private void finishLookup() throws Exception {
        ScreenHost.finish(screen.loadTask);
    }

    /**
     * Pops the next started activity, so each call consumes one share. It fails unless that intent
     * is ACTION_SEND.
     */
    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListShowsThePlaylistAndRefreshExpandsItAgain() {
        String[] titles = {"Koplo Riang", "Kendang Malam", "Radio Dangdut Live", "Episode 1", "Episode 2"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        // A freshly launched list reports its playlist as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio185174_PlaylistManager.getStatus(screen));

        // Checked before host.run(): the refresh item carries an action view while refreshing and
        // loses it once the work has run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((android.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        // All five rows are back after the refresh.
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsActOnThePlayer() {
        row(1).performClick();
        host.run();
        assertEquals("Kendang Malam", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Kendang Malam", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The total time is set as soon as playback starts, before any play time passes.
        assertEquals("0:05", text(R.id.time_total));

        host.play(2000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bounds are loose: after 2000 ms, only one second of progress is required.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        // Calls the listener with fromUser set to true, as a drag would, then idles the main
        // looper so the seek reaches the service. 50 ms of slack is allowed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, host.audioService.getCurrentPosition(), 50);

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        // Pause swaps the buttons, so play becomes visible.
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());

        // Next from row 1 moves to row 2, the live stream, and prev comes back.
        click(R.id.next);
        assertEquals("Radio Dangdut Live", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Kendang Malam", text(R.id.track_title));

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertTrue(shown(R.id.play));
        // Stop resets the current time to 0:00 and shows play again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndPlaybackFollowsThem() {
        // From launch, one click turns repeat to ONE_TRACK, which is stored by its enum name in
        // the screen's preference file.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", screen.getSharedPreferences(Audio185174.PREF_FILE_NAME, 0).getString(Audio185174.REPEAT_MODE_PREF, null));

        row(0).performClick();
        host.run();
        // Playing past the track's end with ONE_TRACK keeps the same track playing.
        host.play(ScreenHost.TRACK_LENGTH + 100);
        assertEquals("Koplo Riang", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());

        menu(R.id.repeat_mode_off);
        // With repeat off, the end of the track moves on to the next row.
        host.play(ScreenHost.TRACK_LENGTH + 100);
        assertEquals("Kendang Malam", host.audioService.getCurrentItem().title);

        // Shuffle is stored as "SHUFFLE", passed to the service, and leaves the current track in
        // place.
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", screen.getSharedPreferences(Audio185174.PREF_FILE_NAME, 0).getString(Audio185174.PLAYLIST_MODE_PREF, null));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        assertEquals("Kendang Malam", host.audioService.getPlaylist().getCurrentItem().title);

        // The last track ends with repeat off, and playback stops.
        Playlist playing = host.audioService.getPlaylist();
        // Picks the last item of the shuffled playlist by its size. Ending it with repeat off must
        // stop playback rather than wrap around.
        row(playing.size() - 1).performClick();
        host.run();
        host.play(ScreenHost.TRACK_LENGTH + 100);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void afterShuffleEachRowPlaysTheTrackItShows() {
        // After shuffling, each of the five rows must still play the title it displays.
        menu(R.id.shuffle_mode_on);
        for (int i = 0; i < 5; i++) {
            String shown = ((TextView) row(i).findViewById(R.id.title)).getText().toString();
            row(i).performClick();
            host.run();
            assertEquals(shown, host.audioService.getCurrentItem().title);
        }
    }

    @Test
    public void repeatCyclesOffOneAllOff() {
        // Starting from launch, clicks go to ONE_TRACK, then ALL_TRACKS, then OFF, each with its
        // own toast and stored name.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), screen.getSharedPreferences(Audio185174.PREF_FILE_NAME, 0).getString(Audio185174.REPEAT_MODE_PREF, null));
        }
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        row(0).performClick();
        host.run();
        menu(R.id.share);
        // The menu share names only the current track's title.
        assertEquals("Listening to Koplo Riang", sharedText());

        // An episode names its artist, album and year, and its address.
        contextMenu(3, R.string.audio_context_menu_share);
        // An episode row's share adds artist, album and year in brackets, followed by the
        // episode's address.
        assertEquals("Listening to Episode 1 (Nella Kharisma, Podcast Audio185174, 2018) http://localhost:18734/episodes/Audio185174-1.mp3",
                sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsAndTheStreamsFigures() throws Exception {
        host.tagAsset("Audio185174/track1.mp3", "Koplo Riang", "Nella Kharisma", "Dangdut Koplo", "2018");
        contextMenu(0, R.string.audio_context_menu_track_info);
        finishLookup();
        // The progress dialog is the second one shown. It is checked after the lookup, so both
        // dialogs have appeared.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) ShadowDialog.getShownDialogs().get(1)).getMessage().toString());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Koplo Riang", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Nella Kharisma", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Dangdut Koplo", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2018", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // tagAsset sets no description, so this text does not come from the file's tags.
        assertEquals("Kendang koplo yang bikin bergoyang.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsFiguresAndNoItemShowsTheError() throws Exception {
        contextMenu(2, R.string.audio_context_menu_track_info);
        finishLookup();
        String figures = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(figures, figures.startsWith("Online\nListeners: "));
        // The bitrate line comes last and reads 32 kbit/s for this stream.
        assertTrue(figures, figures.endsWith("Bitrate: 32 kbit/s"));

        // A lookup with nothing to look up fails with the error toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundGoesThroughThePermissionSteps() {
        // Gives the ringtone step a MediaStore provider to write to, and mounted storage.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new SetRingtoneServiceTest.MediaStoreProvider());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // Denying WRITE_SETTINGS makes the screen ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);

        // First the permission to change settings: the dialog, then the system's settings screen.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        // Accepting opens the system's write-settings screen, started for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is granted before the result is delivered, so the screen sees it on
        // return and goes on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Then the storage permission, which the user grants.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granted first, then reported back with the same request code the screen asked with.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();

        // Success shows as a default notification sound being set and a broadcast whose action
        // ends in SetRingtoneService.RINGTONE_SET.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(shadowOf(screen.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getAction().endsWith("SetRingtoneService.RINGTONE_SET")));
    }

    @Test
    public void stateIsKeptAcrossRotationAndStopStart() {
        // Before anything plays, there is no current track to jump to.
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        row(1).performClick();
        host.run();
        // recreate swaps in a new activity. The playing track, the pause button and the action bar
        // title must survive.
        controller.recreate();
        screen = (Audio185174) controller.get();
        host.run();
        assertEquals("Kendang Malam", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("Dangdut Koplo", screen.getActionBar().getTitle().toString());

        // A full stop and restart must keep playback shown and the list complete.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.run();
        assertEquals("Kendang Malam", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.title)).getText().toString());

        // A screen left before the player connects keeps no binding.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Robolectric.buildActivity(Audio185174.class).create().start().stop().destroy();
        host.run();
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());

        // A screen closed while paused stops blinking its time.
        click(R.id.pause);
        // Paused, then destroyed. 500 ms of idle must leave the time view's visibility as it was,
        // so no blink toggles it.
        controller.pause().stop().destroy();
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void theMenuOpensAboutAndPreferencesAndUpReturnsToTheLauncher() {
        menu(R.id.options_menu_about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.options_menu_preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Home acts as up: it starts MainActivity with CLEAR_TOP and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
