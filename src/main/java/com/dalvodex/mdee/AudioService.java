package com.dalvodex.mdee;

// Placeholder: only what the playlist managers call. The playback issue replaces this file with
// the real AudioService (the player, its intents, broadcasts and notification).
public class AudioService {

	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	static void onPlaylistLoaded(Playlist playlist) {
	}

	static void onPlaylistExpanded(Playlist beforeExpansion) {
	}
}
