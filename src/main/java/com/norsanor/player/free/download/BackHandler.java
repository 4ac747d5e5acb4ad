package com.norsanor.player.free.download;

/**
 * Callback invoked when the user navigates back.
 */
public interface BackHandler {
    boolean goBack();
}
