/*
 * Names the remote-control keys, both navigation and playback controls, as plain constants.
 */
package com.vallenex.android.constants;

public enum RemoteKey {
	UP, DOWN, LEFT, RIGHT, OK, INFO, CANCEL, JUMP_BACK, REW, PAUSE, PLAY, FF, JUMP_FWD 
}
