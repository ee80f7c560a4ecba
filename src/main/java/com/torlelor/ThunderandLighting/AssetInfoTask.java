/*
 * Reads the tags of an asset track from its file descriptor in doInBackground, then hands the
 * resulting TrackInfo to the callback in onPostExecute; the callback gets null when the tags can't
 * be read.
 */
package com.torlelor.ThunderandLighting;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags from its file descriptor.
 */
final class AssetInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor passed is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit the read to this asset's part of the descriptor.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return RemoteInfoTask.readTags(retriever);
		}
		catch (RuntimeException e) {
			return null;
		}
		finally {
			// The retriever and the descriptor are let go whether the read worked or failed.
			RemoteInfoTask.release(retriever);
			try {
				file.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// A track without readable tags still shows its title and description.
	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
