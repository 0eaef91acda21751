package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Hands a loaded playlist item to the activity for track-info parsing.
 */
final class Audio185172$16 implements HttpTrackInfoLoader.Listener {

	final Audio185172 audio;
	final AudioItem item;

	Audio185172$16(final Audio185172 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStats(final ShoutcastStats playlistItem) {
		audio.parseTrackInfo(item, playlistItem);
	}

	@Override
	public final void onStatus(final String s, final int n) {
		// Only codes -3 and -1 store the text as lastInfoHtml. All other codes are ignored.
		switch (n) {
			case -3:
			case -1: {
				audio.lastInfoHtml = s;
			}
		}
	}
}
