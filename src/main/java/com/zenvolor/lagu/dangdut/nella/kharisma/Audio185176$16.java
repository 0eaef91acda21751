package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Receives the outcome of a track-info request for one item and hands it to the activity.
 */
final class Audio185176$16 implements HttpTrackInfoLoader.Listener
{

    Audio185176$16(Audio185176 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onStats(ShoutcastStats stats)
    {
        activity.showTrackInfo(item, stats);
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

    final Audio185176 activity;
    final AudioItem item;
}
