package com.torlelor.ThunderandLighting;

final class TimeFormat {
	private TimeFormat() {
	}

	// Example: 65000 ms gives "1:05", 3725000 ms gives "1:02:05"; a negative time gives "0:00".
	static String formatTime(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
