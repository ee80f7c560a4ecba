package com.torlelor.ThunderandLighting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page ("/7.html" on the stream's server) and hands the listener
 * its TrackData. A failed fetch reports the error, then still hands on TrackData.empty().
 */
final class StreamInfoTask extends LoadTask<String, TrackData> {
	private final TrackDataLoader.LoadListener listener;
	private String url;
	private int statusCode;

	StreamInfoTask(TrackDataLoader.LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackData doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The status page is served to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					statusCode = status;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					page.write(buffer, 0, count);
				}
				in.close();
				TrackData data = TrackData.parse(page.toString("UTF-8"));
				if (data == null) {
					statusCode = TrackDataLoader.ERROR_NOT_A_STATUS_PAGE;
				}
				return data;
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			statusCode = TrackDataLoader.ERROR_CONNECTION;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackData data) {
		if (data == null) {
			listener.onLoadError(url, statusCode);
			data = TrackData.empty();
		}
		listener.onTrackData(data);
	}
}
