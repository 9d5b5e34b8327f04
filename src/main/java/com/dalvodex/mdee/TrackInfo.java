package com.dalvodex.mdee;

/**
 * Tags read from an audio file; a missing tag is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
