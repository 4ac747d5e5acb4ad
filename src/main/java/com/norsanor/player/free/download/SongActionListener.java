package com.norsanor.player.free.download;

/**
 * Callbacks for a selected song, a tapped position and a long-pressed position.
 */
interface SongActionListener
{
	public void onSongSelected(Song s);
	public void onItemLongClicked(ListEntry e,int position);
	void onItemClicked(int position);
}
