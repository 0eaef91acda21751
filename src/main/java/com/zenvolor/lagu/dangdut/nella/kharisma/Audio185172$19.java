package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.widget.Toast;

final class Audio185172$19 implements Runnable {

	final Audio185172 audio;

	Audio185172$19(final Audio185172 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
