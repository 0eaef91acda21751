/*
 * Routes the outcome of a stats lookup for one item back to the Audio185181 activity held in
 * outer. It behaves the same as the Audio185176 listener.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185181_ShoutcastListener implements HttpTrackInfoLoader.Listener {
    final Audio185181 outer;
    final AudioItem item;

    Audio185181_ShoutcastListener(Audio185181 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStats(ShoutcastStats stats) {
        // The stats are passed to the outer class together with the item that was requested.
        outer.showTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(String url, int code){
        switch(code)
        {
            // Only a failed stats page or an HTTP error marks the stream as bad in lastInfoUrl.
            case HttpTrackInfoLoader.HTTP_ERROR:
            case HttpTrackInfoLoader.NOT_A_STATS_PAGE:
                outer.lastInfoUrl = url;
                break;
            // Other codes leave lastInfoUrl as it was, so a URL recorded earlier stays until the
            // next failure overwrites it.
            default:
                break;
        }
    }
}
