/*
 * Shows fetched track info in the track info dialog once the fetching dialog closes: title and
 * description come from the item, artist, album and year from trackInfo, or empty when it is null.
 * The refresh runs after the fields are set, just before the dialog opens.
 */
package com.torlelor.ThunderandLighting;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
	final AudioItem item;
	final Audio225696 audio;

	TrackInfoCallbackImpl(Audio225696 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(Audio225696.DIALOG_FETCHING_TRACK_INFO);
		audio.endWakeLock();
		audio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum =  "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.startWakeLock();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(Audio225696.DIALOG_TRACK_INFO);
	}
}
