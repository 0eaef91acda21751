package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Receives the outcome of a track-info request for one item and passes it to the activity.
 */
final class Audio185174$16 implements HttpTrackInfoLoader.Listener
{

    Audio185174$16(Audio185174 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onStats(ShoutcastStats stats)
    {
        activity.loadTrackInfo(item, stats);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -1 and -3 keep their text in lastHtml; every other code is ignored.
        switch(i)
        {
        default:
            break;

        case -1:
        case -3: 
            activity.lastHtml = s;
            break;
        }
    }

    final Audio185174 activity;
    final AudioItem item;
}
