/*
 * Shows the track info dialog for one item using only its title and description, with artist,
 * album, year and stream text left blank. Running it also closes the progress dialog, ends the
 * pending lookup and refreshes the controls. The scroll reset and showingTrackInfo are set before
 * showDialog, so the dialog's preparation reads them.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185174_ShowFallbackTrackInfo
    implements Runnable
{

    Audio185174_ShowFallbackTrackInfo(Audio185174 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio185174.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfoTask();
        activity.updatePlayerControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio185174.DIALOG_TRACK_INFO);
    }

    final Audio185174 activity;
    final AudioItem item;
}
