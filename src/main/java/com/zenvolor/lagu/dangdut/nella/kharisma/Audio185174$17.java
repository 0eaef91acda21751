package com.zenvolor.lagu.dangdut.nella.kharisma;

final class Audio185174$17 implements TrackInfoCallback
{

    Audio185174$17(Audio185174 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are not on screen together.
        activity.removeDialog(3);
        activity.clearTrackInfo();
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updatePlayerControls();
        // This runs after the views are refreshed, so the dialog opens with the new values.
        activity.showDialog(2);
    }

    final Audio185174 activity;
    final AudioItem item;
}
