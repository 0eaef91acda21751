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
    	owner.removeDialog(3);
    	Audio185179.clearTrackInfoTask(owner);

        // Unlike the loaded callback, this refreshes before the fields are reset. It shows only
        // the title and description, with all other fields empty.
        owner.updateSeekBar();

        owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio185179.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
