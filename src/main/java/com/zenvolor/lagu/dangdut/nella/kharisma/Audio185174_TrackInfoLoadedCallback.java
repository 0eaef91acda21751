/*
 * Turns the TrackInfo result for one item into the activity's track info dialog. It closes the
 * progress dialog and clears the pending task. Artist, album and year are copied from the result,
 * while title and description come from the item. The dialog is then shown with showingTrackInfo
 * set and the controls refreshed.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185174_TrackInfoLoadedCallback implements TrackInfoCallback
{

    Audio185174_TrackInfoLoadedCallback(Audio185174 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed before the info dialog is shown, so the two are not on
        // screen together.
        activity.removeDialog(Audio185174.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfoTask();
        // The title always comes from the playlist item, never from the TrackInfo, even when a
        // result is present.
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and the
        // other fields blank.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The stream statistics section stays hidden, because this callback never has stream stats
        // to show.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.updatePlayerControls();
        // This runs after the scroll is reset, so the dialog opens with the new values at the top.
        activity.showDialog(Audio185174.DIALOG_TRACK_INFO);
    }

    final Audio185174 activity;
    final AudioItem item;
}
