/*
 * Shows the Audio185181 track info dialog when only the item itself is known. Run as a Runnable,
 * it closes WAIT_DIALOG, clears the pending task through the static helper and refreshes the
 * player controls. It then fills the fields and resets the scroll before it shows
 * TRACK_INFO_DIALOG.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185181_ShowFallbackTrackInfo implements Runnable {
    final Audio185181 outer;
    final AudioItem item;

    Audio185181_ShowFallbackTrackInfo(Audio185181 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio185181.WAIT_DIALOG);
        Audio185181.clearTrackInfoTask(outer);
        outer.updatePlayerControls();
        outer.trackInfoTitle = item.title;
        // Artist, album and year are always blank on this path. Only the item's own title and
        // description are shown.
        outer.trackInfoArtist = outer.trackInfoAlbum
                = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio185181.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(Audio185181.TRACK_INFO_DIALOG);
    }
}
