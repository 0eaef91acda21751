package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185181$18 implements Runnable {
    final Audio185181 outer;
    final AudioItem item;

    Audio185181$18(Audio185181 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio185181.resetTrackInfo(outer);
        // The buttons are updated before showingTrackInfo is set to true, so they see its earlier
        // value.
        outer.updateSeekBar();
        outer.trackInfoTitle = item.title;
        // Artist, album and year are always blank on this path. Only the item's own title and
        // description are shown.
        outer.trackInfoArtist = outer.trackInfoAlbum
                = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio185181.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
