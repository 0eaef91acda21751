/*
 * Shows the track info dialog using only the item's own title and description, with the artist,
 * album, year and Shoutcast fields blank. It closes the progress dialog and clears the pending
 * task before it fills the activity's fields.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185176_ShowFallbackTrackInfo
    implements Runnable
{

    Audio185176_ShowFallbackTrackInfo(Audio185176 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio185176.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfoTask();
        activity.updatePlayerControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll is reset before the dialog is shown, so the dialog opens at the top.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio185176.DIALOG_TRACK_INFO);
    }

    final Audio185176 activity;
    final AudioItem item;
}
