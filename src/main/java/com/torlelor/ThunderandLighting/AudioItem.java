package com.torlelor.ThunderandLighting;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file under the playlist's folder, a remote file or a live
 * stream. The type comes from the track types array ("asset", "remote" or "live").
 */
public class AudioItem implements Parcelable {

	public enum Type {
		ASSET, REMOTE, LIVE;

		boolean isLive() { return this == LIVE; }

		// An unknown or missing name reads as an asset.
		static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.ASSET);

	String title;
	String description;
	String url;
	String artist;
	String album;
	String year;
	Type type;

	AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty() { return EMPTY; }

	boolean isAsset() { return type == Type.ASSET; }

	// A live stream is remote too.
	boolean isRemote() { return type != Type.ASSET; }

	// An asset's url is only its file name, so only a remote item has a url to show.
	boolean hasUrl() { return isRemote() && url != null && url.length() > 0; }

	static boolean isSameItem(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.equals(b));
	}

	// Example: " HTTP://host/a.mp3/ " gives "HTTP://host/a.mp3".
	static String normalizeUrl(String url) {
		String normalized = url == null ? "" : url.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return EqualsUtil.areEqual(url, other.url) && EqualsUtil.areEqual(title, other.title)
				&& EqualsUtil.areEqual(description, other.description) && EqualsUtil.areEqual(artist, other.artist)
				&& EqualsUtil.areEqual(album, other.album) && EqualsUtil.areEqual(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) { return new AudioItem[size]; }
	};
}
