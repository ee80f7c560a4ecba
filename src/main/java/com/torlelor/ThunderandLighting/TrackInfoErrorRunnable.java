/*
 * Closes the fetching track info dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.torlelor.ThunderandLighting;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio225696 audio;

	TrackInfoErrorRunnable(Audio225696 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
