package com.norsanor.player.free.download;

/**
 * An entry of a library list that SongActionListener.onItemLongClicked may name with its position.
 */
interface ListEntry {
}
