/*
 * Forwards the result of a stats lookup for one audio item to the Audio185176 activity. Stats are
 * paired with the item captured at construction, so showTrackInfo knows which entry they belong
 * to.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Receives the outcome of a track-info request for one item and hands it to the activity.
 */
final class Audio185176_ShoutcastListener implements HttpTrackInfoLoader.Listener
{

    Audio185176_ShoutcastListener(Audio185176 audio, AudioItem audioitem)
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
    public final void onStatus(String url, int code)
    {
        // Only a failed stats page or an HTTP error marks the stream as bad in lastInfoUrl.
        switch(code)
        {
        // Any other status code leaves lastInfoUrl unchanged.
        default:
            break;

        case HttpTrackInfoLoader.NOT_A_STATS_PAGE:
        case HttpTrackInfoLoader.HTTP_ERROR:
            activity.lastInfoUrl = url;
            break;
        }
    }

    final Audio185176 activity;
    final AudioItem item;
}
