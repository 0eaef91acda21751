/*
 * Handles the result of a track-info lookup. It closes the progress dialog and clears the pending
 * task, then fills the owner's track-info fields from the returned tags and from the item's own
 * title and description. It then resets the scroll and shows the track-info dialog.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio185179 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio185179 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	owner.removeDialog(Audio185179.DIALOG_GET_TRACK_INFO);
    	Audio185179.clearTrackInfoTask(owner);

        owner.trackInfoTitle = item.title;

        // A null result leaves the artist, album and year as empty strings rather than null, the
        // same values the fallback runnable sets.
        if (info != null) {
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;
        	owner.trackInfoYear = info.year;
        }

        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio185179.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        
        // This runs after the scroll is reset and showingTrackInfo is set, and before the dialog
        // is shown.
        owner.updatePlayerControls();
        owner.showDialog(Audio185179.DIALOG_TRACK_INFO);
    }
}
