/*
 * Completes a track-info lookup for one item. It closes the progress dialog and clears the pending
 * task. It then fills the activity's shared track-info fields from the item and the optional
 * TrackInfo, refreshes the controls and shows the info dialog. The Shoutcast field is always
 * blank, because this callback never receives stream statistics.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Replaces the progress dialog with the track info dialog once the track info arrives.
 */
final class Audio185172_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio185172 audio;
	final AudioItem item;

	Audio185172_TrackInfoLoadedCallback(final Audio185172 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(Audio185172.DIALOG_GET_TRACK_INFO);
		audio.clearTrackInfoTask();
		// The title and description always come from the playlist item, never from the loaded
		// TrackInfo.
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty strings rather than nulls for artist,
		// album and year.
		if (trackInfo!=null) {
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
		}
		else {
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields must be assigned before the scroll is reset and the dialog is shown.
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.updatePlayerControls();
		audio.showDialog(Audio185172.DIALOG_TRACK_INFO);
	}
}
