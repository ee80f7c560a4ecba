package com.torlelor.ThunderandLighting;

/**
 * The statistics of a live stream, from its server's one-line status page ("7.html"):
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate
 * and the song title, separated by commas.
 */
final class TrackData {
	private static final TrackData EMPTY = new TrackData();

	int onlineFlag;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private String nowPlaying = "";

	static TrackData empty() { return EMPTY; }

	String getNowPlaying() { return nowPlaying; }

	/**
	 * Example: "<html><body>12,1,40,100,9,128,Storm Live</body></html>" gives 12 listeners, online,
	 * peak 40, max 100, 9 unique, 128 kbps, "Storm Live". Returns null for anything else.
	 */
	static TrackData parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 6) {
			return null;
		}
		try {
			TrackData data = new TrackData();
			data.currentListeners = Integer.parseInt(fields[0].trim());
			data.onlineFlag = Integer.parseInt(fields[1].trim());
			data.peakListeners = Integer.parseInt(fields[2].trim());
			data.maxListeners = Integer.parseInt(fields[3].trim());
			data.uniqueListeners = Integer.parseInt(fields[4].trim());
			data.bitrate = Integer.parseInt(fields[5].trim());
			data.nowPlaying = fields.length > 6 ? fields[6].trim() : "";
			return data;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
