/*
 * A one-constant enum, so any switch on it has only STREAM.
 */
package com.elravia.new_music_marwa_loud;

/** How a screen's tracks are played; STREAM is the only kind. */
public enum PlayerType {
	STREAM
}
