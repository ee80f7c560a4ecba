/*
 * Reads a remote track's artist, album and year tags with MediaMetadataRetriever on the background
 * thread. It hands them, or null when the url can't be read, to the callback on the main thread,
 * and the retriever is released on each path.
 */
package com.torlelor.ThunderandLighting;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's tags from its url.
 */
final class RemoteInfoTask extends LoadTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		// extractMetadata gives null for a tag the file lacks, so any of these fields may stay
		// null.
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}
}
