/*
 * Holds a file path and its last "/"-separated segment as the name.
 */
package com.norsanor.player.free.download;

public class FileEntry {

    String path;
    String name;

    public FileEntry(String path) {
        this.path = path;
        String[] s = path.split( "/" );
        this.name = s[ s.length - 1 ];
    }
}
