package com.torlelor.ThunderandLighting;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one sounds screen with its play order and modes. A playlist is built from the
 * resource arrays by a PlaylistExpander, and saved to and read from a JSON file in the app's
 * files folder by a PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	// MANUAL is a user's previous or next, AUTOMATIC the end of a track.
	public enum AdvanceType { MANUAL, AUTOMATIC }

	// The file that the sounds screen saves its playlist to.
	static final String SAVED_FILENAME = "Audio225696_playlist.json";

	String name;
	String playlistId;
	String sourcePath;
	String folder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.NOT_EXPANDED;
	List<AudioItem> items = new ArrayList<AudioItem>();
	List<Integer> shuffleOrder;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	boolean autoAdvance = true;
	int startIndex;
	private int currentIndex = -1;

	Playlist() {
	}

	Playlist(PlaylistLoader loader, Context context) {
		Playlist loaded = loader.playlist;
		name = loaded.name;
		playlistId = loaded.playlistId;
		sourcePath = loaded.sourcePath;
		folder = loaded.folder;
		shuffleMode = loaded.shuffleMode;
		expandMode = loaded.expandMode;
		repeatMode = loaded.repeatMode;
		expandState = loaded.expandState;
		items = loaded.items;
		shuffleOrder = loaded.shuffleOrder;
		autoAdvance = loaded.autoAdvance;
		startIndex = loaded.startIndex;
		currentIndex = loaded.currentIndex;
	}

	static void ensureLoaded() {
		// The playlist classes are loaded by the time this runs: nothing more is needed.
	}

	static boolean hasSaved(Context context) {
		return context.getFileStreamPath(SAVED_FILENAME).exists();
	}

	// Two playlists are the same list when they have the same id, whatever their state.
	boolean isSameAs(Playlist other) {
		return other != null && EqualsUtil.areEqual(playlistId, other.playlistId);
	}

	int size() { return items == null ? 0 : items.size(); }

	boolean isValidIndex(int index) { return index >= 0 && index < size(); }

	AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	int getCurrentIndex() { return currentIndex; }

	void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	AudioItem getCurrentItem() { return getItem(currentIndex); }

	boolean isCurrentItem(int index) { return index != -1 && index == currentIndex; }

	String getUrlAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < size(); n++) {
			order.add(n);
		}
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	// The track indexes in play order: the shuffle order while shuffling, else 0, 1, 2...
	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int n = 0; n < size(); n++) {
			order.add(n);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order and returns false when there is none. At the end of
	 * a track ONE_TRACK stays on it; past the last track ALL_TRACKS wraps to the first, OFF stops.
	 */
	boolean advance(AdvanceType type) {
		if (size() == 0) {
			return false;
		}
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	// Moves to the previous track in play order; before the first it wraps only with ALL_TRACKS.
	boolean moveToPrevious() {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * Builds a playlist from the four resource arrays: the track files (asset names under
	 * filePath, or urls), their titles, descriptions and types.
	 */
	static class PlaylistExpander {

		enum ExpandState { NOT_EXPANDED, PENDING, RUNNING, EXPANDED, CANCELLED }

		String filePath;
		volatile ExpandState state = ExpandState.NOT_EXPANDED;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerName;
		boolean autoAdvance = true;
		int startIndex;
		private List<AudioItem> tracks = new ArrayList<AudioItem>();

		PlaylistExpander(Context context) {
		}

		// The id of a playlist is the asset folder of its tracks, its title the owner's name.
		PlaylistExpander(String id, String title) {
			filePath = id;
			ownerName = title;
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			tracks = new ArrayList<AudioItem>();
			for (int n = 0; n < files.length && !isCancelled(); n++) {
				tracks.add(new AudioItem(files[n], at(titles, n), at(descriptions, n), AudioItem.Type.fromName(at(types, n))));
			}
		}

		private static String at(String[] values, int index) {
			return values != null && index < values.length ? values[index] : "";
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.RUNNING;
			setTracks(files, titles, descriptions, types);
			if (!isCancelled()) {
				state = ExpandState.EXPANDED;
			}
			return this;
		}

		Playlist toPlaylist() { return build(); }

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.name = ownerName;
			playlist.playlistId = filePath;
			playlist.sourcePath = filePath;
			playlist.folder = filePath;
			playlist.expandMode = expandMode;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			playlist.expandState = state;
			playlist.autoAdvance = autoAdvance;
			playlist.startIndex = startIndex;
			playlist.items = new ArrayList<AudioItem>(tracks);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		void cancel() { state = ExpandState.CANCELLED; }

		boolean isCancelled() { return state == ExpandState.CANCELLED; }
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's files folder, with the
	 * time it was saved.
	 */
	static class PlaylistLoader {

		enum LoadState { PENDING, RUNNING, LOADED, SAVED, CANCELLED, FAILED }

		volatile LoadState state = LoadState.PENDING;
		long timestamp;
		Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() { return state == LoadState.CANCELLED; }

		void load(Context context, String filename) throws IOException {
			File file = context.getFileStreamPath(filename);
			if (!file.exists()) {
				state = LoadState.FAILED;
				throw new FileNotFoundException(file.getPath());
			}
			state = LoadState.RUNNING;
			try {
				JSONObject json = new JSONObject(readText(file));
				Playlist loaded = new Playlist();
				loaded.name = json.optString("name", null);
				loaded.playlistId = json.optString("id", null);
				loaded.sourcePath = json.optString("sourcePath", null);
				loaded.folder = json.optString("folder", null);
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				loaded.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
				loaded.autoAdvance = json.optBoolean("autoAdvance", true);
				loaded.startIndex = json.optInt("startIndex");
				JSONArray items = json.getJSONArray("items");
				for (int n = 0; n < items.length() && !isCancelled(); n++) {
					JSONObject entry = items.getJSONObject(n);
					AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
							entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					loaded.items.add(item);
				}
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					loaded.shuffleOrder = new ArrayList<Integer>();
					for (int n = 0; n < order.length(); n++) {
						loaded.shuffleOrder.add(order.getInt(n));
					}
				}
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				if (!isCancelled()) {
					state = LoadState.LOADED;
				}
			}
			catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				JSONObject json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("name", playlist.name);
				json.put("id", playlist.playlistId);
				json.put("sourcePath", playlist.sourcePath);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("expandMode", playlist.expandMode.name());
				json.put("expandState", playlist.expandState.name());
				json.put("autoAdvance", playlist.autoAdvance);
				json.put("startIndex", playlist.startIndex);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("url", item.url);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("type", item.type.name());
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					items.put(entry);
				}
				json.put("items", items);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
				try {
					out.write(json.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				state = LoadState.SAVED;
			}
			catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write playlist " + filename, e);
			}
		}

		private static String readText(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int read = 0;
				while (read < data.length) {
					int count = in.read(data, read, data.length - read);
					if (count < 0) {
						break;
					}
					read += count;
				}
				return new String(data, 0, read, "UTF-8");
			}
			finally {
				in.close();
			}
		}
	}
}
