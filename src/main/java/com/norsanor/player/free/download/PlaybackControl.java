/*
 * Lets repeat-option code refresh the player's icons without knowing its class.
 */
package com.norsanor.player.free.download;

/**
 * The player as the repeat options see it: after RSM, RQM or R_SFFQ change, its repeat icons are
 * redrawn.
 */
public interface PlaybackControl {
	void updateRepeatIcons();
}
