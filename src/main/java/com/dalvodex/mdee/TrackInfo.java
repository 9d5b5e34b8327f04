package com.dalvodex.mdee;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from an audio file; a missing tag is null.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/** The tags of the retriever's data source. */
	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
