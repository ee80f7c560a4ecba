package com.torlelor.ThunderandLighting;

final class AudioLoadListener implements TrackDataLoader.LoadListener {
	final AudioItem item;
	final Audio225696 audio;

	AudioLoadListener(Audio225696 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackData(final TrackData trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onLoadError(final String url, final int statusCode) {
		// Only a page that is no status page and a failed connection record the url in lastUrl.
		// Other errors are dropped.
		if(statusCode == TrackDataLoader.ERROR_NOT_A_STATUS_PAGE || statusCode == TrackDataLoader.ERROR_CONNECTION) {
			audio.lastUrl = url;
		}
	}

}
