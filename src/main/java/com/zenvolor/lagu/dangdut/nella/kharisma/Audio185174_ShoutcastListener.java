/*
 * Passes the outcome of one HttpTrackInfoLoader request back to an Audio185174 activity. The
 * activity and the item are fixed at construction, so one listener serves one request. Stats go
 * straight to the activity's showTrackInfo with that item. Status codes only write the url into
 * the activity's shared lastInfoUrl field, and every other code is ignored.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Receives the outcome of a track-info request for one item and passes it to the activity.
 */
final class Audio185174_ShoutcastListener implements HttpTrackInfoLoader.Listener
{

    Audio185174_ShoutcastListener(Audio185174 audio, AudioItem audioitem)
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
        default:
            break;

        case HttpTrackInfoLoader.NOT_A_STATS_PAGE:
        case HttpTrackInfoLoader.HTTP_ERROR:
            activity.lastInfoUrl = url;
            break;
        }
    }

    final Audio185174 activity;
    final AudioItem item;
}
