/*
 * Passes the result of one HttpTrackInfoLoader request back to its Audio185172 activity. Both the
 * activity and the item are fixed at construction, so each listener serves exactly one request.
 * Stats go unchanged to the activity's showTrackInfo together with that item. Status codes only
 * write the url into the activity's shared lastInfoUrl field.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Receives the outcome of a track-info request for one item and passes it to the activity.
 */
final class Audio185172_ShoutcastListener implements HttpTrackInfoLoader.Listener {

	final Audio185172 audio;
	final AudioItem item;

	Audio185172_ShoutcastListener(final Audio185172 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStats(final ShoutcastStats stats) {
		audio.showTrackInfo(item, stats);
	}

	@Override
	public final void onStatus(final String url, final int code) {
		// Only a failed stats page or an HTTP error marks the stream as bad in lastInfoUrl.
		switch (code) {
			case HttpTrackInfoLoader.HTTP_ERROR:
			case HttpTrackInfoLoader.NOT_A_STATS_PAGE: {
				audio.lastInfoUrl = url;
			}
		}
	}
}
