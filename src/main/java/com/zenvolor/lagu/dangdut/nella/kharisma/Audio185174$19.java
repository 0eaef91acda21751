package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.Toast;

final class Audio185174$19
    implements Runnable
{

    Audio185174$19(Audio185174 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the message appears.
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio185174 activity;
}
