package com.norsanor.player.free.download;

/**
 * Callbacks keyed by list position: select, move and delete.
 */
interface PositionListener
{
	public void onPositionSelected(int i);
	public void onPositionMoved(int i);
	public void onPositionDeleted(int i);
}
