package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185181$16 implements HttpTrackInfoLoader.Listener {
    final Audio185181 outer;
    final AudioItem item;

    Audio185181$16(Audio185181 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStats(ShoutcastStats playlistItem) {
        // The stats are passed to the outer class together with the item that was requested.
        outer.loadTrackInfo(item, playlistItem);
    }

    @Override
    public final void onStatus(String lastErrorHtml, int result){
        // Only these two results are kept in lastErrorHtml. Any other result leaves the previous
        // value in place.
        switch(result)
        {
            // HTTP request / response errors
            case -3:
            case -1:
                outer.lastErrorHtml = lastErrorHtml;
                break;
            default:
                break;
        }
    }
}
