/*
 * Callback that receives a track's artist, album and year tags.
 */
package com.torlelor.ThunderandLighting;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
