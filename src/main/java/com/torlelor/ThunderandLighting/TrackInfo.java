package com.torlelor.ThunderandLighting;

// The tags of a track file.
final class TrackInfo {
	String artist;
	String album;
	String year;
}
