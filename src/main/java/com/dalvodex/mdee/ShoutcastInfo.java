package com.dalvodex.mdee;

/**
 * A SHOUTcast server's status, as its 7.html page gives it. empty() stands for "no stream info"
 * and is compared by identity.
 */
final class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String streamName;

	ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamName) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamName = streamName != null ? streamName : "";
	}

	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song title field of the status page; never null. */
	String getStreamName() {
		return streamName;
	}
}
