package com.norsanor.player.free.download;

/**
 * Callbacks keyed by list position: select, options and long press.
 */
interface PositionListener
{
	public void onPositionSelected(int i);
	public void onOptionsClicked(int i);
	public void onPositionLongClicked(int i);
}
