package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Opens track-info dialog 2 using only the item's title and description. Every other field is left
 * empty.
 */
final class Audio185172$18 implements Runnable {

	final Audio185172 audio;
	final AudioItem item;

	Audio185172$18(final Audio185172 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.openInfoConnection();
		audio.reopenInfoConnection();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Built only after every field above is assigned.
		audio.createTrackInfoHtml();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
