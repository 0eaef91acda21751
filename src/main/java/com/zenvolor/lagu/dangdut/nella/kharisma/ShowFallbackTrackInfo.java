/*
 * Fills the owner's track-info dialog from the item alone. It closes the progress dialog and
 * clears the pending task, then refreshes the player controls. Next it sets the title and
 * description from the item and blanks the artist, album, year and shoutcast fields. Finally it
 * resets the scroll and shows the dialog.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class ShowFallbackTrackInfo implements Runnable {
    final Audio185179 owner;
    final AudioItem item;

    ShowFallbackTrackInfo(Audio185179 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
    	owner.removeDialog(Audio185179.DIALOG_GET_TRACK_INFO);
    	Audio185179.clearTrackInfoTask(owner);

        owner.updatePlayerControls();

        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio185179.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio185179.DIALOG_TRACK_INFO);
    }
}
