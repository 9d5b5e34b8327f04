package com.dalvodex.mdee;

/**
 * How the audio player plays remote tracks. Streaming is the only kind; the screens read it on
 * every start and pass 0 as the player type.
 */
public enum PlayerType {
	STREAM
}
