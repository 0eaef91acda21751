/*
 * Turns a finished lookup for one item into the Audio185181 track info dialog. The title and
 * description always come from the requested item, and artist, album and year come from the
 * TrackInfo when there is one. The player controls are refreshed only after every field is set and
 * the scroll is reset, and the dialog is shown last.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185181_TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio185181 outer;
    final AudioItem item;

    Audio185181_TrackInfoLoadedCallback(Audio185181 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The wait dialog is removed before the track fields are filled and the track info dialog
        // is shown.
        outer.removeDialog(Audio185181.WAIT_DIALOG);
        // The lookup is over, so its task and pending item are cleared first.
        Audio185181.clearTrackInfoTask(outer);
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
        // The scroll is reset before showDialog, so the dialog opens with the new text at the top.
        Audio185181.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.updatePlayerControls();
        outer.showDialog(Audio185181.TRACK_INFO_DIALOG);
    }
}
