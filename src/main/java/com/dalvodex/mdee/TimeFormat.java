package com.dalvodex.mdee;

import java.util.Locale;

/**
 * Formats player times for the time labels.
 */
public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Milliseconds as "m:ss", e.g. 65000 gives "1:05". Minutes are not split into hours (an
	 * 80-minute podcast shows "80:00"), and a negative time, as a player without a position
	 * reports, shows "0:00".
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
