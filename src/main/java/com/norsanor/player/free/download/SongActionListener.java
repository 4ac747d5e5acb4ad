package com.norsanor.player.free.download;

/**
 * Callbacks for a selected song, a changed list entry with a change type, and a removed position.
 */
interface SongActionListener
{
	public void onSongSelected(Song s);
	public void onEntryChanged(ListEntry e,int changeType);
	void onPositionRemoved(int i);
}
