package com.dalvodex.mdee;

import android.content.Context;

/**
 * Player settings of the podcast sections.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type to use; streaming is the only one there is. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
