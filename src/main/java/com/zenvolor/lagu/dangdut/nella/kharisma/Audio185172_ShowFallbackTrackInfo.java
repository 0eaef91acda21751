/*
 * Running it closes the progress dialog, ends the pending lookup and refreshes the player
 * controls. It then fills the activity's shared track-info fields and opens the info dialog. Every
 * field, the scroll reset and showingTrackInfo are set before showDialog, so the dialog's
 * preparation reads the new values.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Opens the track info dialog using only the item's title and description. Every other field is left
 * empty.
 */
final class Audio185172_ShowFallbackTrackInfo implements Runnable {

	final Audio185172 audio;
	final AudioItem item;

	Audio185172_ShowFallbackTrackInfo(final Audio185172 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio185172.DIALOG_GET_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.updatePlayerControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio185172.DIALOG_TRACK_INFO);
	}
}
