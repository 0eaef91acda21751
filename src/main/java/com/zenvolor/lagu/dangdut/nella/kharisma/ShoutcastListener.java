package com.zenvolor.lagu.dangdut.nella.kharisma;

final class ShoutcastListener implements HttpTrackInfoLoader.Listener {
    final Audio185179 owner;
    final AudioItem item;

    ShoutcastListener(Audio185179 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onStats(ShoutcastStats stats) {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(String html, int code) {
        // Keep the returned page only for these error codes
        switch (code) {
			// Only codes -3 and -1 keep the stream's url in the owner's lastInfoUrl. Every other
			// code discards it.
			case -3:
			case -1: {
				owner.lastInfoUrl = html;
			} break;
			default:
				break;
        }
    }
}
