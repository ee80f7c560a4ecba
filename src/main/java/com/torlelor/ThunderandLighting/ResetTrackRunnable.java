/*
 * Shows the track info dialog with only the item's title and description: it closes the fetching
 * dialog, refreshes, clears artist, album, year and shoutcast, and restarts the wake lock before
 * showing the dialog.
 */
package com.torlelor.ThunderandLighting;

final class ResetTrackRunnable implements Runnable {
	final AudioItem item;
	final Audio225696 audio;

	ResetTrackRunnable(Audio225696 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);
		audio.endWakeLock();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum =  "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startWakeLock();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio225696.DIALOG_TRACK_INFO);
	}
}
