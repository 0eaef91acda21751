/*
 * Closes WAIT_DIALOG on the Audio185181 activity, then shows the unable_to_get_track_info message
 * as a long toast. It changes no track fields and no task state.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.Toast;

final class Audio185181_TrackInfoErrorRunnable implements Runnable {
    final Audio185181 outer;

    Audio185181_TrackInfoErrorRunnable(Audio185181 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio185181.WAIT_DIALOG);
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
