package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Replaces dialog 3 with track-info dialog 2 once the track info arrives.
 */
final class Audio185172$17 implements TrackInfoCallback {

	final Audio185172 audio;
	final AudioItem item;

	Audio185172$17(final Audio185172 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.openInfoConnection();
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
		// All fields must be assigned before the HTML is built and before dialog 2 is shown.
		audio.createTrackInfoHtml();
		audio.showingTrackInfo = true;
		audio.reopenInfoConnection();
		audio.showDialog(2);
	}
}
