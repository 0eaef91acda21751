/*
 * Reports a failed track-info lookup to the user with a long toast on the Audio185176 activity.
 * Unlike the success paths, it opens no info dialog and changes no track fields.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.Toast;

final class Audio185176_TrackInfoErrorRunnable
    implements Runnable
{

    Audio185176_TrackInfoErrorRunnable(Audio185176 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // The progress dialog is closed before the message appears.
        activity.removeDialog(Audio185176.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio185176 activity;
}
