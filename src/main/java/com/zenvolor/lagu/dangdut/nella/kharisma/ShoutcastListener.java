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
    public final void onStatus(String url, int code) {
        // Only a failed stats page or an HTTP error marks the stream as bad in lastInfoUrl.
        switch (code) {
			case HttpTrackInfoLoader.HTTP_ERROR:
			case HttpTrackInfoLoader.NOT_A_STATS_PAGE: {
				owner.lastInfoUrl = url;
			} break;
			default:
				break;
        }
    }
}
