package com.norsanor.player.free.download;

/**
 * An entry of a library list whose change SongActionListener.onEntryChanged reports.
 */
interface ListEntry {
}
