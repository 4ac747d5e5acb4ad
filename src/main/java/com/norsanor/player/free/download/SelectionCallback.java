package com.norsanor.player.free.download;

/**
 * The activity given to SongSelectionPanel must implement this.
 */
public interface SelectionCallback {

	/** select all {@link Song}s in the current list.*/
	void selectAll();

	/**
	 * Deselects all {@link Song}s in the current list. 
	 */
	void deselectAll();

	/** called after the selection has changed. */
	void refreshSelectionMode();

}
