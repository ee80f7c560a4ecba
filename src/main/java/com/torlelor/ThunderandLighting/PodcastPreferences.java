package com.torlelor.ThunderandLighting;

import android.content.Context;

final class PodcastPreferences {
	private PodcastPreferences() {
	}

	// The player type saved under "player_type" in the default preferences; STREAM when unset.
	static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("player_type", PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		}
		catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
