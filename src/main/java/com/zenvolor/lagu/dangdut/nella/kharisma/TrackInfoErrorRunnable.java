/*
 * Closes the owner's track-info progress dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio185179 owner;

    TrackInfoErrorRunnable(Audio185179 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio185179.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
