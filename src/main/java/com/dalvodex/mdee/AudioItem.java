package com.dalvodex.mdee;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist's folder, or an
 * http(s) URL; it is also the track's offline-cache key.
 */
public class AudioItem implements Parcelable {

	/** The words of the per-track type arrays: {@code asset}, {@code url}, {@code stream}, {@code podcast}. */
	public enum TrackType {
		ASSET, URL, STREAM, PODCAST;

		/** A live stream: no download, no ringtone, Shoutcast status instead of file tags. */
		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, null, null, null);

	public TrackType trackType;
	public String uri;
	public String title, artist, album, year, description;

	AudioItem(TrackType trackType, String uri, String title, String description) {
		this.trackType = trackType;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** The "no item" sentinel; it matches no track, not even itself. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when both are given and are the same track. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	/** Same track: same type and same uri. */
	public boolean matches(AudioItem other) {
		return other != null && uri != null && trackType == other.trackType && uri.equals(other.uri);
	}

	public boolean isUrl() {
		String u = uri == null ? "" : uri.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** A remote file (not a live stream) that may be downloaded into the offline cache. */
	public boolean isCacheable() {
		return trackType == TrackType.URL && isUrl();
	}

	/** Bundled in the APK's assets under the playlist's folder. */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(trackType.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
