package com.torlelor.ThunderandLighting;

final class TrackDataLoader {
	// Status codes of onLoadError besides the HTTP ones.
	static final int ERROR_CONNECTION = -1;
	static final int ERROR_NOT_A_STATUS_PAGE = -3;

	private TrackDataLoader() {
	}

	interface LoadListener {
		void onTrackData(TrackData trackData);

		void onLoadError(String url, int statusCode);
	}
}
