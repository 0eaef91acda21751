/*
 * Reports a failed track-info lookup on the given activity: it closes the progress dialog and
 * shows a long toast with the error string.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.Toast;

final class Audio185172_TrackInfoErrorRunnable implements Runnable {

	final Audio185172 audio;

	Audio185172_TrackInfoErrorRunnable(final Audio185172 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio185172.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
