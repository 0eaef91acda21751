package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185181$17 implements TrackInfoCallback {
    final Audio185181 outer;
    final AudioItem item;

    Audio185181$17(Audio185181 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        // Fields are reset first so values from an earlier track cannot leak into this one.
        Audio185181.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result shows blank artist, album and year instead of leaving them unset.
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        // On this path the Shoutcast field is always cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio185181.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.updateSeekBar();
        outer.showDialog(2);
    }
}
